/*
 * Exposes phone queries and actions to JavaScript in the workflow app web view, each reading a
 * system service from the view's context or starting an activity. isCallPossible checks three
 * things in turn and answers false at the first one that fails: the connectivity service, the
 * phone type, then the mobile network entry. performCall and getMsisdn act on the telephony side
 * directly, while getConnectionType is answered by the device info manager reached through the
 * inherited service connection.
 */
package com.dralavio.mobileworker.view.api;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dralavio.mobileworker.view.WorkflowAppWebView;

public class TelephonyApi extends AbstractMobileWorkerApi {
	public static final String TAG = "TelephonyApi";

	public TelephonyApi(WorkflowAppWebView workflowAppWebView) {
		super(workflowAppWebView);
	}

	@JavascriptInterface
	public boolean isCallPossible() {
		// A missing connectivity service gives the page a plain false instead of an exception.
		ConnectivityManager cm = (ConnectivityManager) workflowAppWebView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			Log.w(TAG, "Could not get instance of ConnectivityManager");
			return false;
		}
		TelephonyManager telephonyManager = (TelephonyManager) workflowAppWebView.getContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		// Checked before any network state, so a device without telephony answers false whatever
		// its networks report.
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			Log.i(TAG, "Device is not a phone");
			return false;
		}
		NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileNetwork == null) {
			Log.w(TAG, "Could not get networkInfo for type Mobile");
			return false;
		}
		// Availability, not connection: true means a mobile network could be used right now.
		return mobileNetwork.isAvailable();
	}

	@JavascriptInterface
	public void performCall(String phoneNumber) {
		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			// The number is concatenated as given after the scheme, e.g. "5551234" becomes
			// tel:5551234.
			callIntent.setData(Uri.parse("tel:" + phoneNumber));
			workflowAppWebView.getContext().startActivity(callIntent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "Call failed", e);
		}
	}

	@JavascriptInterface
	public String getMsisdn() {
		TelephonyManager phoneMgr = (TelephonyManager) workflowAppWebView.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		return phoneMgr.getLine1Number();
	}

	@JavascriptInterface
	public String getConnectionType() {
		// The connection type is computed from the main activity, not from this view's context.
		return serviceConnection.getDeviceInfoManager().getConnectionType(workflowAppWebView.getMainActivity());
	}
}
