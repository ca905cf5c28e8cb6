/*
 * Base for the objects whose @JavascriptInterface methods a WorkflowAppWebView exposes to page
 * script; it keeps the view and its service connection, and reads the app id through the view's
 * current workflow app status on every call.
 */
package com.dralavio.mobileworker.view.api;

import android.webkit.JavascriptInterface;

import com.dralavio.mobileworker.activity.MobileWorkerServiceConnectionMainActivity;
import com.dralavio.mobileworker.manager.workflowapp.WorkflowAppStatus;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

public class AbstractMobileWorkerApi {

	public static final String TAG = "AbstractMobileWorkerApi";
	
	protected MobileWorkerServiceConnectionMainActivity serviceConnection;
	protected WorkflowAppWebView workflowAppWebView;

	public AbstractMobileWorkerApi(WorkflowAppWebView workflowAppWebView) {
		this.workflowAppWebView = workflowAppWebView;
		// Read once here, so every subclass call goes through this stored connection rather than
		// asking the view again.
		this.serviceConnection = workflowAppWebView.getServiceConnection();
	}

	@JavascriptInterface
	public String getAppId(){
		return workflowAppStatus().getWorkflowApp().getId();
	}

	protected WorkflowAppStatus workflowAppStatus() {
		return workflowAppWebView.getWorkflowAppStatus();
	}
}
