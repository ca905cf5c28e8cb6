package com.dralavio.mobileworker.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.dralavio.mobileworker.R;
import com.dralavio.mobileworker.manager.comms.OnChangePasswordListener;
import com.dralavio.mobileworker.manager.user.UserManager;
import com.dralavio.mobileworker.service.MobileWorkerServiceConnectionBase;
import com.dralavio.mobileworker.service.ServiceIntentRegister;
import com.dralavio.mobileworker.utils.DialogFactory;

/**
 * Screen that checks the new password locally, then hands the change to UserManager through the
 * bound service. The OnChangePasswordListener callbacks may arrive off the UI thread, so each one
 * posts its dialog with runOnUiThread.
 */
public class ChangePasswordActivity extends Activity implements View.OnClickListener, OnChangePasswordListener {

	private static final String TAG = "ChangePasswordActivity";
	private ProgressDialog changePasswordProgressDialog;
	private EditText currentPassword, newPassword, confirmPassword;
	
	private MobileWorkerServiceConnection mwServiceConnection = new MobileWorkerServiceConnection();
	private boolean serviceBound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The connection object must exist before bindService. onDestroy unbinds this same
		// instance, if bindService was called.
		mwServiceConnection = new MobileWorkerServiceConnection();
		if (ServiceIntentRegister.getMobileWorkerServiceIntent() != null) {
			serviceBound = true;
			if (!bindService(ServiceIntentRegister.getMobileWorkerServiceIntent(), mwServiceConnection, Context.BIND_AUTO_CREATE)) {
				Log.e(TAG, "impossible to bind service");
			}
		} else {
			Log.e(TAG, "No service intent registered.");
		}

		setContentView(R.layout.change_password);

		currentPassword = (EditText) findViewById(R.id.currentPasswordEditText);
		newPassword = (EditText) findViewById(R.id.newPasswordEditText);
		confirmPassword = (EditText) findViewById(R.id.confirmPasswordEditText);

		Button changePasswordButton = (Button) findViewById(R.id.changePasswordButton);
		changePasswordButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		DialogFactory.displayConfirmDialog(ChangePasswordActivity.this, R.string.changePasswordConfirmTitle,
				R.string.changePasswordConfirmMessage, new Runnable() {

					@Override
					public void run() {
						String newPasswordString = newPassword.getText().toString();
						// The blank check runs before the match check, so two empty matching
						// fields are reported as blank. The current password is not checked here.
						if (newPasswordString.equals("")) {
							// if the new password is blank
							DialogFactory.displayAlertDialog(ChangePasswordActivity.this, R.string.changePasswordInvalidTitle, R.string.changePasswordCannotBeBlank);
						} else if (!newPasswordString.equals(confirmPassword.getText().toString())) {
							// if the new password doesn't match the confirm password
							DialogFactory.displayAlertDialog(ChangePasswordActivity.this, R.string.changePasswordInvalidTitle, R.string.changePasswordConfirmInvalidMessage);
						} else {
							// The progress dialog is shown first so that a callback arriving
							// quickly can dismiss it.
							displayProgressDialog();
							// getUserManager reads mwService directly, so the service must already
							// be connected when the user confirms.
							mwServiceConnection.getUserManager().changePassword(currentPassword.getText().toString(), newPasswordString, ChangePasswordActivity.this);
						}
					}
				});
	}

	@Override
	public void onChangePasswordSuccess() {
		// Callback method on a successful password change
		// display success dialog
		// return to the previous activity
		dismissProgressDialog();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The blocking dialog delays finish() until the user acknowledges success.
				DialogFactory.displayBlockingAlertDialog(ChangePasswordActivity.this, R.string.changePasswordSuccessTitle, R.string.changePasswordSuccessMessage, new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		});
	}

	@Override
	public void onChangePasswordFailure(final String reason) {
		dismissProgressDialog();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A failure shows the reason text supplied by the listener caller.
				DialogFactory.displayAlertDialog(ChangePasswordActivity.this, getString(R.string.changePasswordFailureTitle), reason);
			}
		});
	}

	@Override
	public void onChangePasswordError(String reason) {
		dismissProgressDialog();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An error ignores the supplied reason and always shows the fixed error message.
				DialogFactory.displayAlertDialog(ChangePasswordActivity.this, R.string.changePasswordErrorTitle, R.string.changePasswordErrorMessage);
			}
		});
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed here so it does not outlive the activity's window.
		if (changePasswordProgressDialog != null) {
			changePasswordProgressDialog.dismiss();
			changePasswordProgressDialog = null;
		}
		if (serviceBound) {
			unbindService(mwServiceConnection);
		}

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.change_password, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class MobileWorkerServiceConnection extends MobileWorkerServiceConnectionBase {

		public UserManager getUserManager() {
			return mwService.getUserManager();
		}
	}

	/**
	 * Keeps the screen on while waiting for the result. A dialog is created only if none is
	 * showing, so repeated calls never stack dialogs.
	 */
	public void displayProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ChangePasswordActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				if (changePasswordProgressDialog == null || !changePasswordProgressDialog.isShowing()) {
					changePasswordProgressDialog = ProgressDialog.show(ChangePasswordActivity.this, null, getString(R.string.please_wait));
				}
			}
		});
	}

	/**
	 * Clears the keep-screen-on flag and always drops the reference, so the next display creates a
	 * fresh dialog.
	 */
	public void dismissProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ChangePasswordActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				if (changePasswordProgressDialog != null) {
					if (changePasswordProgressDialog.isShowing()) {
						changePasswordProgressDialog.dismiss();
					}
					changePasswordProgressDialog = null;
				}
			}
		});
	}

}
