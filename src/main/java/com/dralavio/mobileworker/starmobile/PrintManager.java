/*
 * Prints text through an external print app, driven entirely by intents. print starts a new thread
 * that sends GetPrinterProperties; each response callback then sends the next request,
 * StartPrintJob and then AddLine. ExecutePrintJob is launched with a PendingIntent broadcast, and
 * this receiver handles that result. Every request takes a fresh correlation id from one shared
 * counter, and an answer whose id does not match is reported as an error. All outcomes go to the
 * PrintListener. The receiver is registered just before the last step and unregistered when its
 * broadcast arrives.
 */
package com.dralavio.mobileworker.starmobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.printing.PrinterListener;

public class PrintManager extends BroadcastReceiver {

	public static final String TAG = "STARMobilePrintManager";
	private static final String INTENT_ACTION_NAME = "com.dralavio.mobileworker.starmobile.PRINT_RESULT";
	/**
	 * Shared id counter. sendRequest and executePrintJob each take the next value, so the ids
	 * issued by one instance never repeat.
	 */
	private int requestCid = 1;
	/**
	 * Id of the latest ExecutePrintJob request, which onReceive checks. It stays 0 until a print
	 * reaches that step.
	 */
	private int lastPrintCid;
	private MainActivity mainActivity;
	private int appId;
	private String token;
	private PrintListener listener;
	/**
	 * Set by print and read later by addLine, from inside the StartPrintJob response callback.
	 */
	private String textToPrint;

	public PrintManager(MainActivity mainActivity, int appId, String token, PrintListener listener) {
		this.mainActivity = mainActivity;
		this.appId = appId;
		this.token = token;
		this.listener = listener;
		Log.v(TAG, "instance " + hashCode() + " created");
	}

	/**
	 * Returns at once. Nothing is reported to the listener until the first response arrives.
	 */
	public void print(String textToPrint) {
		Log.d(TAG, "starting print thread...");
		this.textToPrint = textToPrint;
		new Thread(new Runnable() {
			public void run() {
				getPrinterProperties();
			}
		}).start();
	}

	private void getPrinterProperties() {
		Log.d(TAG, "get printer properties...");
		// The properties are only logged. Even a bitmaps-only printer gets a warning and the job
		// goes on with text.
		sendRequest("GetPrinterProperties", null, new OnResponseListener() {
			public void onResponse(Intent data) {
				Log.d(TAG, "printer properties received");
				int textColumns = data.getIntExtra("TextColumns", -1);
				int bitmapHorizontalPixels = data.getIntExtra("BitmapMaxHorizontalPixels", -1);
				int bitmapVerticalPixels = data.getIntExtra("BitmapMaxVerticalPixels", -1);
				String printerModel = data.getStringExtra("PrinterModel");
				boolean bitmapsOnly = data.getBooleanExtra("BitmapsOnly", false);
				Log.i(TAG, "printer type: " + data.getStringExtra("Type"));
				Log.i(TAG, "printer model: " + printerModel);
				Log.d(TAG, "number of text columns: " + textColumns);
				Log.d(TAG, "bitmaps only: " + bitmapsOnly);
				Log.d(TAG, "bitmap pixel dimensions: (" + bitmapHorizontalPixels + "," + bitmapVerticalPixels + ")");
				if (bitmapsOnly) {
					Log.w(TAG, "this printer is for bitmaps only!");
				}
				startPrintJob();
			}
		});
	}

	private void startPrintJob() {
		Log.d(TAG, "start print job...");
		sendRequest("StartPrintJob", null, new OnResponseListener() {
			public void onResponse(Intent data) {
				Log.d(TAG, "print job started");
				// Fires before any text has been sent, so it does not mean the print worked.
				listener.initCompleted();
				addLine();
			}
		});
	}

	private void addLine() {
		Log.d(TAG, "add line...");
		Bundle bundle = new Bundle();
		bundle.putString("Line", textToPrint.replaceAll("(\\^)(B|U|I|!)", ""));
		sendRequest("AddLine", bundle, new OnResponseListener() {
			public void onResponse(Intent data) {
				Log.d(TAG, "line added");
				executePrintJob();
			}
		});
	}

	private void executePrintJob() {
		Log.d(TAG, "execute print job");
		// Registered before the print app is launched, so the result broadcast has a receiver.
		// onReceive unregisters it again.
		mainActivity.registerReceiver(this, new IntentFilter(INTENT_ACTION_NAME));
		
		Intent intent = new Intent(INTENT_ACTION_NAME);
		// The fixed request code 126 with FLAG_UPDATE_CURRENT means every print reuses one
		// PendingIntent rather than creating a new one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mainActivity, 126, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// For example, after requests 1 to 3 in the chain, this print uses id 4 and remembers it
		// for onReceive.
		lastPrintCid = requestCid++;
		String uri = "PrintAPI://PrintOps/ExecutePrintJob?appId=" + appId
				+ "&token=" + token + "&correlationId=" + lastPrintCid;
		Log.d(TAG, "launch URI: " + uri.replace("&token=" + token, "&token=***"));
		Intent req = new Intent();
		req.setAction("com.fujitsu.starmobile.ACTION_PRINT");
		req.setData(Uri.parse(uri));
		
		// The broadcast sent through this PendingIntent carries INTENT_ACTION_NAME, which the
		// receiver registered above matches.
		req.putExtra("PendingIntent", pendingIntent);
		mainActivity.startActivity(req);
	}

	/**
	 * Reads the broadcast result code. RESULT_OK reports success. RESULT_CANCELED maps error 100
	 * or 101 to invalidSession, 202 to printFailed with reason UNKNOWN and the label "Print
	 * failed", and anything else to printError.
	 */
	public void onReceive(Context context, Intent data) {
		Log.d(TAG, "onReceive - instance: " + hashCode());
		int errorCode;
		String errorDetails;
		int correlationId = data.getIntExtra("CorrelationId", -1);
		if (correlationId == -1) {
			// fall back to the lower-case extra name
			correlationId = data.getIntExtra("correlationId", -1);
		}
		// A missing id stays -1 and never matches, because lastPrintCid is at least 1 once a print
		// has been launched.
		if (lastPrintCid == correlationId) {
			if (getResultCode() == Activity.RESULT_OK) {
				Log.i(TAG, "print successful");
				listener.printSuccess();
			} else if (getResultCode() == Activity.RESULT_CANCELED) {
				Log.d(TAG, "print error");
				errorCode = data.getIntExtra("ErrorCode", -1);
				errorDetails = data.getStringExtra("ErrorDetails");
				Log.w(TAG, "error code " + errorCode + " ("
						+ getErrorName(errorCode) + ") - " + errorDetails);
				if (errorCode == 100 || errorCode == 101) {
					listener.invalidSession();
				} else if (errorCode==202){
					listener.printFailed(PrinterListener.FailureReason.UNKNOWN, getErrorName(errorCode), errorDetails);
				} else {
					listener.printError();
				}
			}
		} else {
			Log.w(TAG, "correlation IDs do not match!");
			listener.printError();
		}
		
		Log.v(TAG, "unregister broadcast receiver");
		mainActivity.unregisterReceiver(this);
	}

	/**
	 * Builds a PrintAPI URI holding appId, token and a fresh id, adds any extras, and launches it
	 * through the activity for a result. responseListener runs only on RESULT_OK with a matching
	 * id, so every other answer reports to the listener and ends the chain.
	 */
	private void sendRequest(String requestName, Bundle extra, OnResponseListener responseListener) {
		// Captured by the callback, so each response is checked against its own request's id.
		final int rcid = requestCid++;
		String uri = "PrintAPI://PrintOps/" + requestName + "?appId=" + appId
				+ "&token=" + token + "&correlationId=" + rcid;
		// The token is replaced with asterisks in the logged URI.
		Log.d(TAG, "launch URI: " + uri.replace("&token=" + token, "&token=***"));
		Intent req = new Intent();
		req.setAction("com.fujitsu.starmobile.ACTION_PRINT");
		req.setData(Uri.parse(uri));
		if (extra != null) {
			req.putExtras(extra);
		}
		Log.d(TAG, "send request...");
		mainActivity.runActivityForResult(req, new PreferenceManager.OnActivityResultListener() {
			@Override
			public boolean onActivityResult(int requestCode, int resultCode, final Intent data) {
				int errorCode;
				String errorDetails;
				Log.d(TAG, "response received");
				if (data == null) {
					// no print app answered (a back-out comes as an empty intent and fails the check below)
					listener.printError();
					return true;
				}
				int correlationId = data.getIntExtra("CorrelationId", -1);
				if (correlationId == -1) {
					// fall back to the lower-case extra name
					correlationId = data.getIntExtra("correlationId", -1);
				}
				if (rcid == correlationId) {
					if (resultCode == Activity.RESULT_OK) {
						Log.d(TAG, "result OK");
						responseListener.onResponse(data);
					} else if (resultCode == Activity.RESULT_CANCELED) {
						Log.d(TAG, "result CANCELLED");
						errorCode = data.getIntExtra("ErrorCode", -1);
						errorDetails = data.getStringExtra("ErrorDetails");
						Log.w(TAG, "error code " + errorCode + " ("
								+ getErrorName(errorCode) + ") - "
								+ errorDetails);
						// invalid token or application ID
						if (errorCode == 100 || errorCode == 101) {
							listener.invalidSession();
						} else { 
							listener.printError();
						}
					}
				} else {
					Log.w(TAG, "correlation IDs do not match!");
					listener.printError();
				}
				return true;
			}
		});
	}

	/**
	 * Turns error codes into labels for logs and for printFailed. Any other value, including -1
	 * from a missing ErrorCode extra, gives "Unknown".
	 */
	private String getErrorName(int errorCode) {
		switch (errorCode) {
		case 100:
			return "Invalid token";
		case 101:
			return "Invalid application ID";
		case 200:
			return "Printer in use";
		case 201:
			return "Printer broken";
		case 202:
			return "Print failed";
		case 203:
			return "Bitmap not found";
		case 204:
			return "Add line not supported";
		default:
			return "Unknown";
		}
	}

	/**
	 * The next step of the chain, called only after a matching successful response.
	 */
	private interface OnResponseListener {
		void onResponse(Intent data);
	}
	
}
