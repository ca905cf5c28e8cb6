/*
 * Bridges page calls for location tracking, SOS reporting and showing the current position on a
 * map to the service connection inherited from the base class. Every mode string from the page
 * passes through parseMode before it reaches the service connection. Tracking and SOS each have
 * their own start, stop and query calls, and each start call hands back the service connection's
 * boolean unchanged. viewMyLocationOnMap asks the same connection for a location and opens it with
 * a geo URI.
 */
package com.dralavio.mobileworker.view.api;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dralavio.mobileworker.manager.location.MwLocationManager;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

import java.util.Locale;

public class TrackerApi extends AbstractMobileWorkerApi {
	public static final String TAG = "TrackerApi";

	public TrackerApi(WorkflowAppWebView workflowAppWebView) {
		super(workflowAppWebView);
	}

	@JavascriptInterface
	public boolean startTracking(int reportingIntervalInSeconds, String mode) {
		return serviceConnection.startTracking(reportingIntervalInSeconds, parseMode(mode));
	}

	@JavascriptInterface
	public void stopTracking() {
		serviceConnection.stopTracking();
	}

	@JavascriptInterface
	public boolean isTrackingStarted() {
		return serviceConnection.isTrackingStarted();
	}

	@JavascriptInterface
	public boolean startSOS(int reportingIntervalInSeconds, String mode) {
		// Same argument shape as startTracking, but started, stopped and queried separately from
		// normal tracking.
		return serviceConnection.startSOS(reportingIntervalInSeconds, parseMode(mode));
	}

	@JavascriptInterface
	public void stopSOS() {
		serviceConnection.stopSOS();
	}

	@JavascriptInterface
	public boolean isSOSStarted() {
		return serviceConnection.isSOSStarted();
	}

	@JavascriptInterface
	public void viewMyLocationOnMap(String mode) {
		// A null location means none is available; then only a debug line is logged and no map is
		// opened.
		Location location = serviceConnection.getCurrentLocation(parseMode(mode));
		if (location != null) {
			// The cast to float keeps about seven significant digits of each coordinate.
			float latitude = (float) location.getLatitude();
			float longitude = (float) location.getLongitude();
			String baseUri = "geo:" + latitude + "," + longitude;
			// Uri.encode escapes the comma and space but leaves the parentheses, so latitude 1.5
			// and longitude 2.0 give geo:1.5,2.0?q=1.5%2C2.0(My%20location)&z=16, with z=16 as the
			// zoom level.
			String queryUri = "?q=" + Uri.encode(latitude + "," + longitude + "(My location)") + "&z=16";
			Uri uri = Uri.parse(baseUri + queryUri);
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
			workflowAppWebView.getContext().startActivity(mapIntent);
		} else {
			Log.d(TAG, "No available location");
		}
	}

	@JavascriptInterface
	public static MwLocationManager.Mode parseMode(String mode) {
		// The text is lowercased in the default locale and then trimmed, so " Fine " maps to FINE;
		// any string other than fine or coarse, including an empty one, yields FALLBACK.
		if (mode.toLowerCase(Locale.getDefault()).trim().equals("fine")) {
			return MwLocationManager.Mode.FINE;
		}
		if (mode.toLowerCase(Locale.getDefault()).trim().equals("coarse")) {
			return MwLocationManager.Mode.COARSE;
		}
		return MwLocationManager.Mode.FALLBACK;
	}
}
