/*
 * Holds one workflow app's serializable status: its load state, a login flag, an optional
 * description override and a map of saved string properties. A new status starts as LOADING and
 * logged in. startLoading posts a delayed task on its own handler thread that sets FAILED_TO_LOAD
 * unless enable() or disable() cancels it first. State and description changes notify the
 * registered listener, and saved-property changes ask the owning manager to persist. The handler,
 * listener and manager are transient, so after deserialization the manager must be set again.
 */
package com.dralavio.mobileworker.manager.workflowapp;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dralavio.mobileworker.common.model.WorkflowApp;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class WorkflowAppStatus implements Serializable {
	private static final long serialVersionUID = -7398849993892104525L;

	public static final String TAG = "WorkflowAppStatus";

	public enum WorkflowAppState {
        LOADING, DISABLED, ENABLED, FAILED_TO_LOAD
    }

	private WorkflowApp workflowApp;

    private boolean loggedIn;
    /**
     * When null, getDescription falls back to the app's own description.
     */
    String description;

    private WorkflowAppState state;

	/**
	 * Holds plain strings so that it serializes with the status. Changes made through
	 * saveStateProperty and removeStateProperty are persisted at once.
	 */
	private HashMap<String, String> savedStateMap;

	private transient Handler timer;

	private transient WorkflowAppStatusListener listener;

	private transient WorkflowAppManager workflowAppManager;

	public WorkflowAppStatus(WorkflowApp workflowApp,
                             WorkflowAppManager workflowAppManager) {
		this.workflowApp = workflowApp;
		this.savedStateMap = new HashMap<String, String>();
        // Every app counts as logged in until logout marks it out.
        this.loggedIn = true;
        this.state = WorkflowAppState.LOADING;
        this.workflowAppManager = workflowAppManager;
	}

	public void enable() {
		state = WorkflowAppState.ENABLED;

		if(timer != null) {
			// Cancels the pending FAILED_TO_LOAD callback; otherwise the timeout would later
			// overwrite ENABLED. Its handler thread then ends.
			timer.removeCallbacksAndMessages(null);
			timer.getLooper().quit();
		} else {
			Log.e(TAG, "Error while loading workflow apps");
		}

        notifyListener();
	}

	public void disable() {
		state = WorkflowAppState.DISABLED;

		// As in enable(), the timeout no longer applies.
		if(timer != null) {
			timer.removeCallbacksAndMessages(null);
			timer.getLooper().quit();
		}

        notifyListener();
	}

	public String getSavedStateProperty(String property) {
		return savedStateMap.get(property);
	}

	public void saveStateProperty(String property, String value) {
		savedStateMap.put(property, value);
        // Needs the manager, set by the constructor or, after a restore, by setWorkflowAppManager;
        // otherwise workflowAppManager is null here.
        workflowAppManager.persist();
	}

    public void removeStateProperty(String property) {
        savedStateMap.remove(property);
        workflowAppManager.persist();
    }

	public Map<String, String> getSavedStateMap() {
		return savedStateMap;
	}

	public WorkflowApp getWorkflowApp() {
		return workflowApp;
	}

	public boolean isEnabled() {
		return state == WorkflowAppState.ENABLED;
	}

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public String getDescription() {
        return description == null ? workflowApp.getDescription() : description;
    }

    public void setDescription(String description) {
        this.description = description;

        notifyListener();
    }

    public WorkflowAppState getState() {
        return state;
    }

    public void setState(WorkflowAppState state) {
        this.state = state;

        notifyListener();
    }

    public void setWorkflowAppManager(WorkflowAppManager workflowAppManager) {
        this.workflowAppManager = workflowAppManager;
    }

    public void startLoading(int loadTimeout) {
        // Each call starts a separate thread, which ends when the timeout fires or the timer is
        // cancelled.
        HandlerThread handlerThread = new HandlerThread("background-thread");

        handlerThread.start();

        // The timeout is given in seconds and converted to milliseconds for postDelayed, so 30
        // becomes 30000. A timeout of 0 marks the app as failed as soon as the thread runs the
        // task.
        timer = new Handler(handlerThread.getLooper());

        // Marks the app as failed if it is not enabled before the timeout
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "Workflow app could not be initialised : "
                        + workflowApp.getId());
                // Runs on the handler thread, which ends after it. enable() and disable() cancel
                // it.
                state = WorkflowAppState.FAILED_TO_LOAD;

                // The listener is called on the handler thread, not the main thread.
                notifyListener();
                handlerThread.quit();
            }
        }, TimeUnit.MILLISECONDS.convert(loadTimeout, TimeUnit.SECONDS));
    }

	public void setListener(WorkflowAppStatusListener listener) {
		this.listener = listener;
	}

	private void notifyListener() {
		// After a restore, no listener is set until setListener is called, so changes made before
		// then go unreported.
		if(listener != null) {
			listener.onWorkflowAppStateChanged();
		}
	}
}
