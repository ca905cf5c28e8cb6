/*
 * Lets a workflow app's page keep string key and value state, report the results of its init and
 * logout, set its description and switch to another enabled workflow app. State and enable calls
 * go through the inherited workflowAppStatus(), while logout and switching use the workflow app
 * manager from the service connection. On load the native side calls the page's init(), and the
 * page replies through initCompleted, which enables the app only on success.
 */
package com.dralavio.mobileworker.view.api;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.comms.JsonUtils;
import com.dralavio.mobileworker.manager.workflowapp.WorkflowAppStatus;
import com.dralavio.mobileworker.service.ActivityRegister;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

import java.util.List;
import java.util.Map;

public class WorkflowAppStateApi extends AbstractMobileWorkerApi {
	
	public static final String TAG = "WorkflowAppStateApi";
	
	public WorkflowAppStateApi(WorkflowAppWebView workflowAppWebView) {
		super(workflowAppWebView);
	}
	
	@JavascriptInterface
	public void setStateProperty(String statePropertyName, String statePropertyValue) {
        Log.v(TAG, "setStateProperty statePropertyName " + statePropertyName + " statePropertyValue" + statePropertyValue);
		// Values are stored as the page passes them; any structure has to be serialized by the
		// page itself.
		workflowAppStatus().saveStateProperty(statePropertyName, statePropertyValue);
	}

	
	@JavascriptInterface
	public String getStateProperty(String statePropertyName) {
		return workflowAppStatus().getSavedStateProperty(statePropertyName);		
	}
	
	@JavascriptInterface
	public String getStateProperties() {
		Map<String, String> statePropertyMap =  workflowAppStatus().getSavedStateMap();
		
		// The whole saved map comes back as one JSON string rendered by JsonUtils.toJson.
		return JsonUtils.toJson(statePropertyMap);				
	}
	
	
	@JavascriptInterface
	public void clearStateProperty(String statePropertyName) {
		Log.v(TAG, "clearStateProperty = "  + statePropertyName);
		
		workflowAppStatus().removeStateProperty(statePropertyName);
	}
	
	@JavascriptInterface
	public void initCompleted(boolean success) {
		// A false result changes nothing; in particular it does not disable an app that is already
		// enabled.
		if(success) {
			workflowAppStatus().enable();
		}
	}
	
	@JavascriptInterface
	public void initCompleted(boolean success, String listDescription) {
		initCompleted(success);
		
		// The description is set whatever the success flag, after any enabling.
		workflowAppStatus().setDescription(listDescription);
	}
	
	@JavascriptInterface
	public void setDescription(String listDescription) {
		workflowAppStatus().setDescription(listDescription);
	}
	
	@JavascriptInterface
	public void disableSelf() {
		// Within this class, only initCompleted(true) enables the app again.
		workflowAppStatus().disable();
	}
	
	
	@JavascriptInterface
	public void pageLoaded() {
		Log.d(TAG, workflowAppStatus().getWorkflowApp().getName() + " page loaded");
		// Starts the page's init(), whose outcome returns through initCompleted.
		workflowAppWebView.runJavascript("init()");
	}
	
	@JavascriptInterface
	public void logoutCompleted(boolean success) {
		if(success) {
			// Only a successful logout is reported to the manager; false is ignored.
			serviceConnection.getWorkflowAppManager().notifyWaLoggedOut(workflowAppWebView.getWorkflowAppStatus());
		}
	}
	
	@JavascriptInterface
	public boolean switchToWorkflowApp(String workflowAppId) {
	    // A null params means the target page is switched to without an onSwitch call.
	    return switchToWorkflowApp(workflowAppId, null);
	}
	
	@JavascriptInterface
	public boolean switchToWorkflowApp(final String workflowAppId, final String params) {
	    
	    List<WorkflowAppStatus> workflowApps = serviceConnection.getWorkflowAppManager().listWorkflowAppsStatus();
	    // The first app that is enabled and has exactly this id wins; a disabled or unknown id
	    // falls through to false.
	    for(WorkflowAppStatus eachWorkflowApp : workflowApps) {
	        if(eachWorkflowApp.isEnabled() &&
	                (eachWorkflowApp.getWorkflowApp().getId().equals(workflowAppId))) {
	           final MainActivity mainActivity = (MainActivity) ActivityRegister.getActivity(MainActivity.class);
        	   if (mainActivity == null) { 
        	       Log.e(TAG, "Cannot connect to Main Activity");
        	       return false;
        	   }
        	   // The caller's id is read here, before the UI thread runs the switch, and becomes
        	   // the first argument of the target page's onSwitch.
        	   final String callingAppId = this.getAppId();
           	   mainActivity.runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       // Switching and loadUrl run on the UI thread because WebView methods must
                       // be called there.
                       mainActivity.switchToApp(workflowAppId);
                       if(params != null) {
                           final WorkflowAppWebView workflowAppWebView = mainActivity.getMapAppsWebViews().get(workflowAppId);
                           // The call is built as source text, e.g. a caller id app1 gives
                           // javascript:onSwitch("app1", ...) followed by params as
                           // JsonUtils.toJson renders them.
                           workflowAppWebView.loadUrl("javascript:onSwitch(\"" + callingAppId + "\", " + JsonUtils.toJson(params) + ")");
                       }
                       
                   }
               });
        	   // True means the switch has been posted to the UI thread, not that it has already
        	   // happened.
        	   return true;
	        }
	    }
	    return false;
	}
	
}
