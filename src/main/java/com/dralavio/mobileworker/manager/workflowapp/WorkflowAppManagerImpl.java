/*
 * Keeps an insertion-ordered map from each workflow app to its status. The map is built by
 * loadWorkflowApps or restored by load() during initialize, and persist() writes it to internal
 * storage. Status objects call back into persist() when their saved state changes, which is why
 * load() re-attaches this manager to each restored entry. Logout runs in two steps.
 * prepareLogout() marks disabled apps as logged out and asks enabled ones to run onLogout() in
 * their web views. Each later notifyWaLoggedOut() call then checks whether any enabled app is
 * still logged in, and once none is, ends the logout through the user manager.
 */
package com.dralavio.mobileworker.manager.workflowapp;

import android.util.Log;

import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.common.model.WorkflowApp;
import com.dralavio.mobileworker.manager.config.ConfigManager;
import com.dralavio.mobileworker.manager.storage.InternalStorageManager;
import com.dralavio.mobileworker.manager.user.UserManager;
import com.dralavio.mobileworker.service.ActivityRegister;
import com.dralavio.mobileworker.service.MobileWorkerService;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WorkflowAppManagerImpl implements WorkflowAppManager {

	public static final String TAG = "WorkflowAppManagerImpl";

	public static final String WORKFLOW_APP_STATUS_MAP_FILENAME = "wapps_status_map.data";

	private UserManager userManager;

	private InternalStorageManager internalStorageManager;

    private ConfigManager configManager;

	/**
	 * Null means not loaded. Until then the getters return null or an empty list, and
	 * loadWorkflowApps builds the map only while it is null. Insertion order keeps apps listed in
	 * the order they were given.
	 */
	LinkedHashMap<WorkflowApp, WorkflowAppStatus> workflowAppsStatusMap;

	@Override
	public void initialize(MobileWorkerService mobileWorkerService) {
		this.userManager = mobileWorkerService.getUserManager();
		this.internalStorageManager = mobileWorkerService.getInternalStorageManager();
        this.configManager = mobileWorkerService.getConfigManager();

        // Restores a map from a previous run, so a later loadWorkflowApps call keeps that map
        // instead of rebuilding it.
        if(load()) {
            Log.i(TAG, "Workflow app status map loaded from persistence");
        }
	}

	@Override
	public void loadWorkflowApps(Collection<WorkflowApp> workflowAppList) {
		Log.v(TAG, "loadWorkflowApps");

        int loadTimeout = this.configManager.getInt("workflow_app_load_timeout_seconds");

		// The map is built only once. While a map exists, including one restored at startup, the
		// given collection is ignored until clearWorkflowApps() nulls it. Each new status starts
		// in LOADING with a timer that turns it to FAILED_TO_LOAD after loadTimeout seconds unless
		// it is enabled or disabled first.
		if(workflowAppsStatusMap == null) {
			workflowAppsStatusMap =
				new LinkedHashMap<WorkflowApp, WorkflowAppStatus>();
			for(WorkflowApp workflowApp : workflowAppList) {
                WorkflowAppStatus workflowAppStatus = new WorkflowAppStatus(workflowApp, this);
                workflowAppStatus.startLoading(loadTimeout);

                workflowAppsStatusMap.put(
                        workflowApp,
                        workflowAppStatus);
			}

			persist();
		}
	}

	@Override
	public WorkflowAppStatus getWorkflowAppStatus(WorkflowApp workflowApp) {
		if(this.workflowAppsStatusMap == null) {
			Log.w(TAG, "The workflow app list has not been loaded !!");
			return null;
		}
		return this.workflowAppsStatusMap.get(workflowApp);
	}

	@Override
	public List<WorkflowApp> listWorkflowApps() {
		if(this.workflowAppsStatusMap == null) {
			return null;
		}
		// Returns a copy, so callers cannot change the map's keys through it.
		return new ArrayList<WorkflowApp>(this.workflowAppsStatusMap.keySet());
	}

	@Override
	public List<WorkflowAppStatus> listWorkflowAppsStatus() {
		if(this.workflowAppsStatusMap == null) {
			// Unlike listWorkflowApps, this returns an empty list rather than null before loading.
			return new ArrayList<WorkflowAppStatus>();
		}
		return new ArrayList<WorkflowAppStatus>(this.workflowAppsStatusMap.values());
	}

	@Override
	public void clearWorkflowApps() {
		Log.v(TAG, "clearWorkflowApps()");

		if(this.workflowAppsStatusMap != null) {
			workflowAppsStatusMap.clear();
			workflowAppsStatusMap = null;
		} else {
			Log.w(TAG, "clearWorkflowApps() : workflowAppsStatusMap is null.");
		}

		// The file is erased even when no map was held, so a later initialize finds nothing to
		// restore.
		internalStorageManager.eraseFile(WORKFLOW_APP_STATUS_MAP_FILENAME);
	}

    @Override
    public void prepareLogout() {
        MainActivity mainActivity = (MainActivity) ActivityRegister.getActivity(MainActivity.class);

        if(mainActivity == null || workflowAppsStatusMap == null) {
            Log.e(TAG, "No MainActivity or workflowAppsStatusMap !");
            return;
        }

        // Disabled apps are marked logged out at once, and end the logout once if no enabled app
        // is still logged in. Enabled apps are sent onLogout() in their web view. An app without a
        // web view is skipped and stays logged in.
        boolean disabledLoggedOut = false;
        for(WorkflowAppStatus waStatus : workflowAppsStatusMap.values()) {

            if(!waStatus.isEnabled()) {
                waStatus.setLoggedIn(false);
                disabledLoggedOut = true;
                continue;
            }

            WorkflowAppWebView webView = mainActivity.getMapAppsWebViews().get(waStatus.getWorkflowApp().getId());
            if(webView == null) {
                Log.w(TAG, "Cannot find webView : " + waStatus.getWorkflowApp().getId());
                continue;
            }
            webView.runJavascript("onLogout()");
        }
        // If every app is disabled, the logout ends here, since no onLogout() reply would come.
        // With one disabled app and two enabled, logged-in apps, nothing ends here, and the logout
        // ends only after both enabled apps report through notifyWaLoggedOut.
        if(disabledLoggedOut && !isAWorkflowAppLoggedIn()) {
            userManager.endLogout();
        }

    }

    @Override
    public void notifyWaLoggedOut(WorkflowAppStatus waStatus) {
        waStatus.setLoggedIn(false);
        // Disabled apps count as logged out here whatever their flag, so the logout ends when the
        // last enabled app reports.
        if(!isAWorkflowAppLoggedIn()) {
            userManager.endLogout();
        }
    }

    /**
     * Reads the map without a null check, so the map must be loaded. prepareLogout calls this only
     * after its own null check.
     */
    private boolean isAWorkflowAppLoggedIn() {
        for(WorkflowAppStatus waStatus : workflowAppsStatusMap.values()) {
            if(waStatus.isEnabled() && waStatus.isLoggedIn()) {
                return true;
            }
        }
        return false;
    }

	@Override
	public boolean allowedToLogout() {

        // Logout is refused before any apps are loaded and while any app is still LOADING. Apps
        // that are ENABLED, DISABLED or FAILED_TO_LOAD do not block it.
        if(workflowAppsStatusMap == null) return false;

        for(WorkflowAppStatus waStatus : workflowAppsStatusMap.values()) {
            if(waStatus.getState() == WorkflowAppStatus.WorkflowAppState.LOADING) return false;
        }

        return true;
    }

	@Override
	public synchronized void persist() {
		Log.d(TAG, "persist");
        try {
            internalStorageManager.writeObject(workflowAppsStatusMap, WORKFLOW_APP_STATUS_MAP_FILENAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	@Override
	public boolean load() {
		Log.d(TAG, "load");

		// Replaces any current map, and leaves it null when readObject returns null.
		workflowAppsStatusMap = (LinkedHashMap<WorkflowApp, WorkflowAppStatus>)
                internalStorageManager.readObject(WORKFLOW_APP_STATUS_MAP_FILENAME);

        if(workflowAppsStatusMap != null) {
            for(Map.Entry<WorkflowApp, WorkflowAppStatus> waStatusEntry : workflowAppsStatusMap.entrySet()) {
                // The manager and timer fields are transient, so a restored status needs the
                // manager set again before saveStateProperty can persist. No timer is restarted.
                waStatusEntry.getValue().setWorkflowAppManager(this);

                // A restored entry with no state is treated as LOADING, which blocks
                // allowedToLogout until the state changes.
                if(waStatusEntry.getValue().getState() == null) {
                    waStatusEntry.getValue().setState(WorkflowAppStatus.WorkflowAppState.LOADING);
                }
            }
        }

		return workflowAppsStatusMap != null;
	}

	@Override
	public void terminate() {
		// Terminating drops both the in-memory map and its stored file.
		clearWorkflowApps();
	}
}
