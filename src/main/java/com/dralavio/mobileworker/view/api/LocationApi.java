/*
 * Gives page script the device's last known location as JSON and lets it turn GPS on or off for
 * the calling app.
 */
package com.dralavio.mobileworker.view.api;

import android.location.Location;
import android.webkit.JavascriptInterface;

import com.dralavio.mobileworker.common.model.comm.track.WorkerLocation;
import com.dralavio.mobileworker.comms.JsonUtils;
import com.dralavio.mobileworker.manager.location.MwLocationManager;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

import java.util.Collections;

public class LocationApi extends AbstractMobileWorkerApi {

	public static final String TAG = "LocationApi";

	public LocationApi(WorkflowAppWebView workflowAppWebView) {
		super(workflowAppWebView);
	}

	@JavascriptInterface
	public String getLastLocation(){
		// FALLBACK mode is passed to the connection. With no fix the result is null, and JSON for
		// null is returned to script.
		Location lastLocation = serviceConnection.getLastLocation(MwLocationManager.Mode.FALLBACK);

		WorkerLocation workerLocation = null;
		if(lastLocation != null){
			workerLocation = new WorkerLocation();
			workerLocation.setLatitude(lastLocation.getLatitude());
			workerLocation.setLongitude(lastLocation.getLongitude());
			// gpsTime keeps the fix's own time, while locationTime below records when this call
			// built the object, so the two can differ.
			workerLocation.setGpsTime(lastLocation.getTime());
			workerLocation.setSpeed(lastLocation.getSpeed());
			workerLocation.setHorizontalAccuracy(lastLocation.getAccuracy());
			// The provider is stored twice, in the extra-info map and in its own field.
			workerLocation.setExtraInfo(Collections.singletonMap("provider",lastLocation.getProvider()));
			workerLocation.setLocationTime(System.currentTimeMillis());
			workerLocation.setProvider(lastLocation.getProvider());			
		}

		return JsonUtils.toJson(workerLocation);
	}

	@JavascriptInterface
	public void toggleGpsState(boolean active) {
		// The caller's app id goes with the request.
		serviceConnection.getMwLocationManager().toggleGpsState(active,getAppId());
	}

}
