/*
 * Read-only lookups for page script: the calling app's configuration as JSON, the user name, and
 * device facts from the device info manager, several of which need the main activity from the web
 * view.
 */
package com.dralavio.mobileworker.view.api;

import android.webkit.JavascriptInterface;

import com.dralavio.mobileworker.comms.JsonUtils;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

public class ConfigApi extends AbstractMobileWorkerApi {

	public ConfigApi(WorkflowAppWebView workflowAppWebView) {
		super(workflowAppWebView);
	}

	public final static String TAG = "ConfigApi";
	
	@JavascriptInterface
	public String getWAConfig() {
		// The config is fetched by the calling app's id and serialized, so script receives a JSON
		// string.
		return JsonUtils.toJson(serviceConnection.getWAConfig(this.getAppId()));
	}

	@JavascriptInterface
	public String getUsername() {
		return serviceConnection.getUsername();
	}

	@JavascriptInterface
	public String getAndroidId(){
		return serviceConnection.getDeviceInfoManager().getAndroidId();
	}

	@JavascriptInterface
	public String getDeviceName(){
		return serviceConnection.getDeviceInfoManager().getDeviceName();
	}

	@JavascriptInterface
	public String getAndroidVersion(){
		return serviceConnection.getDeviceInfoManager().getFormattedAndroidVersion();
	}

	@JavascriptInterface
	public String getMWVersion(){
		// The version and the screen width and height need the main activity, taken from the view
		// on each call.
		return serviceConnection.getDeviceInfoManager().getMWVersion(this.workflowAppWebView.getMainActivity());
	}

	@JavascriptInterface
	public int getScreenWidth(){
		return serviceConnection.getDeviceInfoManager().getScreenWidth(this.workflowAppWebView.getMainActivity());
	}

	@JavascriptInterface
	public int getScreenHeight(){
		return serviceConnection.getDeviceInfoManager().getScreenHeight(this.workflowAppWebView.getMainActivity());
	}

}
