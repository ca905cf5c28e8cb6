/*
 * Lets page JavaScript drive the device UI: clearing notifications, toasts, alerts, blocking
 * dialogs whose answer becomes the call's return value, a single progress dialog, a beep and
 * opening a URI. Dialog and beep calls fetch MainActivity from ActivityRegister, while toast,
 * alert, notification and view calls use the web view's context. The progress dialog lives in one
 * static field that is touched only inside runnables posted to the UI thread. As a result, show
 * and dismiss requests take effect one after another in the order they were posted.
 */
package com.dralavio.mobileworker.view.api;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.comms.JsonUtils;
import com.dralavio.mobileworker.service.ActivityRegister;
import com.dralavio.mobileworker.utils.DialogFactory;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

import java.io.ByteArrayInputStream;

public class UserInterfaceApi extends AbstractMobileWorkerApi {
	public static final String TAG = "UserInterfaceApi";
	/**
	 * Static, so one progress dialog is shared by every instance of this class; null whenever none
	 * is showing.
	 */
	private static ProgressDialog progressDialog;

	public UserInterfaceApi(WorkflowAppWebView workflowAppWebView) {
		super(workflowAppWebView);
	}

	@JavascriptInterface
	public void clearAllNotifications() {
		Log.i(TAG, "clearing all pending notifications");
		NotificationManager mgr = (NotificationManager) workflowAppWebView.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app has posted, not only those raised by the
		// page.
		mgr.cancelAll();
	}

	@JavascriptInterface
	public void displayToast(String msg) {
		Toast.makeText(workflowAppWebView.getContext(), msg, Toast.LENGTH_LONG).show();
	}

	@JavascriptInterface
	public void displayAlert(String title, String message) {
		// Returns to the page at once; the blocking variants below hand back the user's answer
		// instead.
		DialogFactory.displayAlertDialog(workflowAppWebView.getContext(), title, message);
	}

	@JavascriptInterface
	public boolean displayBlockingConfirm(String title, String message) {
		// A JavaScript call into an interface method waits for it to return, so the page receives
		// the value of confirm as its result.
		MainActivity mainActivity = (MainActivity) ActivityRegister.getActivity(MainActivity.class);
		DialogFactory.BlockingConfirmDialog bcDialog = new DialogFactory.BlockingConfirmDialog(mainActivity);
		return bcDialog.confirm(title, message);
	}

	@JavascriptInterface
	public boolean displayBlockingYesNo(String title, String message) {
		MainActivity mainActivity = (MainActivity) ActivityRegister.getActivity(MainActivity.class);
		DialogFactory.BlockingConfirmDialog bcDialog = new DialogFactory.BlockingConfirmDialog(mainActivity);
		// The extra true argument is the only difference from displayBlockingConfirm.
		return bcDialog.confirm(title, message, true);
	}

	@JavascriptInterface
	public String displayBlockingOptions(String title, String options) {
		// The options text is read by JsonUtils.buildStringArray from a byte stream, using the
		// platform default charset, UTF-8 on Android; the resulting array fills the dialog and the
		// String from choice is returned to the page.
		ByteArrayInputStream inputStream = new ByteArrayInputStream(options.getBytes());
		String[] parts = JsonUtils.buildStringArray(inputStream);
		MainActivity mainActivity = (MainActivity) ActivityRegister.getActivity(MainActivity.class);
		DialogFactory.BlockingOptionsDialog bcDialog = new DialogFactory.BlockingOptionsDialog(mainActivity, parts);
		return bcDialog.choice(title);
	}

	@JavascriptInterface
	public String displayBlockingPromptText(String title) {
		MainActivity mainActivity = (MainActivity) ActivityRegister.getActivity(MainActivity.class);
		DialogFactory.BlockingPromptTextDialog dialog = new DialogFactory.BlockingPromptTextDialog(mainActivity);
		// The page gets back whatever text promptText returns for the given title.
		return dialog.promptText(title);
	}

	@JavascriptInterface
	public void displayProgressDialog(final String title, final String message) {
		final MainActivity mainActivity = (MainActivity) ActivityRegister.getActivity(MainActivity.class);
		// Shown and dismissed on the UI thread, in the order the page asks
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A dialog already showing is closed before the field is overwritten, so the field
				// never drops the reference to a visible dialog.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = ProgressDialog.show(mainActivity, title, message);
			}
		});

	}

	@JavascriptInterface
	public void dismissProgressDialog() {
		MainActivity mainActivity = (MainActivity) ActivityRegister.getActivity(MainActivity.class);
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					// Reset to null so a later dismiss, or the next display, finds nothing left to
					// close.
					progressDialog = null;
				}
			}
		});
	}

	@JavascriptInterface
	public void beep() {
		MainActivity mainActivity = (MainActivity) ActivityRegister.getActivity(MainActivity.class);
		// The sound itself is produced by the main activity; this call only forwards the request.
		mainActivity.playBeep();
	}

	@JavascriptInterface
	public void actionView(String urlValue) {
		Log.v(TAG, "actionView : " + urlValue);
		// The URI is parsed exactly as given, and its scheme decides which installed app the
		// ACTION_VIEW intent resolves to.
		Uri uri = Uri.parse(urlValue);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		workflowAppWebView.getContext().startActivity(intent);
	}

}
