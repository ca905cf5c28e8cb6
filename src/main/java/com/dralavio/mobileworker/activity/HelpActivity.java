/*
 * Shows the help page in a WebView and offers an About dialog. onCreate binds to the service
 * through the intent in ServiceIntentRegister. When the connection arrives, the help HTML is read
 * from the service's resources manager and loaded, or a fallback string is shown if it is null or
 * empty. onDestroy unbinds the same connection.
 */
package com.dralavio.mobileworker.activity;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.dralavio.mobileworker.R;
import com.dralavio.mobileworker.service.MobileWorkerServiceConnectionBase;
import com.dralavio.mobileworker.service.ServiceIntentRegister;
import com.dralavio.mobileworker.utils.StringProvider;

public class HelpActivity extends MobileWorkerActivity {

	public static final String TAG = "HelpActivity";

	MobileWorkerServiceConnection mwServiceConnection = new MobileWorkerServiceConnection();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		mwServiceConnection = new MobileWorkerServiceConnection();

		// Uses the intent that ServiceIntentRegister holds, which EntryPointActivity.startService
		// registers.
		if (!bindService(ServiceIntentRegister.getMobileWorkerServiceIntent(), mwServiceConnection, Context.BIND_AUTO_CREATE)) {
			Log.e(TAG, "impossible to bind service");
		}

		final Button aboutButton = findViewById(R.id.aboutButton);
		aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog gets the same connection this activity bound.
				new AboutDialog(HelpActivity.this, mwServiceConnection).show();
			}
		});
	}


	@Override
	protected void onDestroy() {
		unbindService(mwServiceConnection);
		super.onDestroy();
	}

	/**
	 * Lets the inner connection class reach this activity as a Context.
	 */
	private Context getContext() {
		return this;
	}

	private class MobileWorkerServiceConnection extends MobileWorkerServiceConnectionBase {


		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			super.onServiceConnected(className, service);

			String helpPageString = mwService.getResourcesManager().getHelpPageString();
			Log.d("MobileWorkerServiceConn", "help page string 2: " + helpPageString);

			WebView browser = (WebView) findViewById(R.id.webViewHelpPage);

			// Null and empty both count as missing, so the fallback page is shown instead.
			if (helpPageString == null || helpPageString.equals("")) {
				Log.w("MobileWorkerServiceConn", "helpPageString is null/blank");
				browser.loadData(StringProvider.getString("helpPageContentIfBadOrNoUrl", getContext()), "text/html", null);
			} else {
				Log.d("MobileWorkerServiceConn", "everything is fine - loading");
				// Loaded as plain text, not percent-encoded data, so '#' and '%' in the page stay
				browser.loadDataWithBaseURL(null, helpPageString, "text/html", "UTF-8", null);
			}
		}

	}

}
