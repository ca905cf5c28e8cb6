/*
 * Contract for tracking each workflow app's load and login status. Apps are loaded into status
 * entries and listed, and a logout is prepared, told of each app's logout and checked before it
 * may start.
 */
package com.dralavio.mobileworker.manager.workflowapp;

import com.dralavio.mobileworker.common.model.WorkflowApp;
import com.dralavio.mobileworker.manager.Manager;
import com.dralavio.mobileworker.manager.PersistentManager;

import java.util.Collection;
import java.util.List;

public interface WorkflowAppManager extends Manager, PersistentManager {
	void loadWorkflowApps(Collection<WorkflowApp> workflowAppList);
	void clearWorkflowApps();

	WorkflowAppStatus getWorkflowAppStatus(WorkflowApp workflowApp);
	List<WorkflowApp> listWorkflowApps();
	List<WorkflowAppStatus> listWorkflowAppsStatus();

	void prepareLogout();
	void notifyWaLoggedOut(WorkflowAppStatus waStatus);
    boolean allowedToLogout();

}
