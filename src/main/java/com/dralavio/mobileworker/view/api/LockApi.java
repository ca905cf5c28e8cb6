/*
 * Lets page script lock and unlock the screen; each call updates the main activity's screen first
 * and then the lock manager, whose state isLocked reports.
 */
package com.dralavio.mobileworker.view.api;

import android.webkit.JavascriptInterface;

import com.dralavio.mobileworker.view.WorkflowAppWebView;

public class LockApi extends AbstractMobileWorkerApi {

	public LockApi(WorkflowAppWebView workflowAppWebView) {
		super(workflowAppWebView);
	}

	@JavascriptInterface
	public void lock() {
		workflowAppWebView.getMainActivity().setLockScreen();
		serviceConnection.getLockManager().enterLockMode();
	}

	@JavascriptInterface
	public void unlock() {
		workflowAppWebView.getMainActivity().unsetLockScreen();
		serviceConnection.getLockManager().leaveLockMode();
	}

	@JavascriptInterface
	public boolean isLocked() {
		return serviceConnection.getLockManager().isInLockMode();
	}

}
