package com.dralavio.mobileworker.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dralavio.mobileworker.R;
import com.dralavio.mobileworker.common.model.ActivationToken;
import com.dralavio.mobileworker.manager.activation.ActivationFailureReason;
import com.dralavio.mobileworker.manager.activation.ActivationListener;
import com.dralavio.mobileworker.manager.activation.ActivationManager;
import com.dralavio.mobileworker.service.MobileWorkerService;
import com.dralavio.mobileworker.service.MobileWorkerServiceConnectionBase;
import com.dralavio.mobileworker.service.ServiceIntentRegister;
import com.dralavio.mobileworker.utils.DialogFactory;
import com.dralavio.mobileworker.utils.StringProvider;

/**
 * Activation screen. Binds to the MobileWorker service, sends the typed code to the activation
 * manager and opens the login screen once the device is activated. Each failure reason gets its
 * own message.
 */
public class ActivationActivity extends Activity implements ActivationListener {

	public static final String TAG = "ActivationActivity";

	private MobileWorkerServiceConnection mwServiceConnection;

	private EditText codeEditText;
	private Button activateButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activation);
		setTitle(R.string.activationTitle);

		codeEditText = (EditText) findViewById(R.id.activationCodeEditText);
		activateButton = (Button) findViewById(R.id.activateButton);
		// Enabled once the service is bound, since activation goes through it.
		activateButton.setEnabled(false);
		activateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = codeEditText.getText().toString().trim();
				if (code.isEmpty()) {
					return;
				}
				Log.i(TAG, "activate with code " + code);
				activateButton.setEnabled(false);
				mwServiceConnection.getActivationManager().activate(code, ActivationActivity.this);
			}
		});

		if (ServiceIntentRegister.getMobileWorkerServiceIntent() == null) {
			Log.w(TAG, "There is no registered service. Starting a new one now.");
			Intent intent = new Intent(this, MobileWorkerService.class);
			startService(intent);
			ServiceIntentRegister.registerMobileWorkerServiceIntent(intent, this);
		}
		mwServiceConnection = new MobileWorkerServiceConnection();
		if (!bindService(ServiceIntentRegister.getMobileWorkerServiceIntent(), mwServiceConnection, Context.BIND_AUTO_CREATE)) {
			Log.e(TAG, "impossible to bind service");
		}
	}

	@Override
	protected void onDestroy() {
		if (mwServiceConnection != null) {
			unbindService(mwServiceConnection);
		}
		super.onDestroy();
	}

	/**
	 * Called on the activation thread.
	 */
	@Override
	public void onActivationSuccess(ActivationManager activationManager, ActivationToken activationToken) {
		Log.i(TAG, "activation success");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(ActivationActivity.this, LoginActivity.class));
				finish();
			}
		});
	}

	/**
	 * Called on the activation thread.
	 */
	@Override
	public void onActivationFailure(final ActivationFailureReason reason) {
		Log.w(TAG, "activation failure: " + reason);
		final String messageName;
		switch (reason) {
			case NO_APPLICATION:
				messageName = "activationFailedNoApplication";
				break;
			case NO_MATCH:
				messageName = "activationFailedNoMatch";
				break;
			case CODE_USED:
				messageName = "activationFailedCodeUsed";
				break;
			case CODE_EXPIRED:
				messageName = "activationFailedCodeExpired";
				break;
			case CODE_NOT_VALID_YET:
				messageName = "activationFailedCodeNotValidYet";
				break;
			default:
				messageName = "activationFailedDefault";
				break;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activateButton.setEnabled(true);
				DialogFactory.displayAlertDialog(ActivationActivity.this,
						StringProvider.getString("activationTitle", ActivationActivity.this),
						StringProvider.getString(messageName, ActivationActivity.this));
			}
		});
	}

	private class MobileWorkerServiceConnection extends MobileWorkerServiceConnectionBase {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			super.onServiceConnected(className, service);
			activateButton.setEnabled(true);
		}

		ActivationManager getActivationManager() {
			return mwService.getActivationManager();
		}
	}
}
