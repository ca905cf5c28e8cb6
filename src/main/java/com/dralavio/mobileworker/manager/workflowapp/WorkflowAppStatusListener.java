/*
 * Callback a workflow app status fires after its state or description changes.
 */
package com.dralavio.mobileworker.manager.workflowapp;

public interface WorkflowAppStatusListener {
	public void onWorkflowAppStateChanged();
}
