package com.dralavio.mobileworker.manager.event.action;

import android.util.Log;

import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.manager.event.Action;
import com.dralavio.mobileworker.service.ActivityRegister;
import com.dralavio.mobileworker.service.MobileWorkerService;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

import java.util.Map;

/**
 * Calls a JavaScript function of the page of the app that registered the action, in its web view
 * on the main screen: "callback()". Parameter (a String):
 * - "callback" (required): the name of the page's function.
 * Nothing runs when the main screen or the app's web view does not exist.
 */
public class AppCallbackAction extends Action {

	private static final String TAG = "AppCallbackAction";

	private static final String CALLBACK = "callback";

	private String callback;

	public AppCallbackAction(Map<String, Object> properties, String appId) throws ActionParameterException {
		super(properties, appId);

		if (properties.containsKey(CALLBACK)) {
			callback = (String) properties.get(CALLBACK);
		} else {
			throw new ActionParameterException(CALLBACK);
		}
	}

	@Override
	public void execute(MobileWorkerService mobileWorkerService) {
		Log.i(TAG, "execute !");
		MainActivity mainActivity = (MainActivity) ActivityRegister.getActivity(MainActivity.class);
		if (mainActivity == null) {
			Log.w(TAG, "no main activity, cannot call back app " + workflowAppId);
			return;
		}
		WorkflowAppWebView webView = mainActivity.getMapAppsWebViews().get(workflowAppId);
		if (webView == null) {
			Log.w(TAG, "no web view for app " + workflowAppId);
			return;
		}
		webView.runJavascript(callback + "()");
	}
}
