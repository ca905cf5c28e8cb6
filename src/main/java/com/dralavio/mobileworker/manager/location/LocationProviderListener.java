/*
 * Wraps one Android location provider. start() checks that the provider exists and, if it is
 * disabled, asks the user through a dialog on MainActivity to enable it. It then registers this
 * object for updates and seeds currentLocation from the last known fix. Each onLocationChanged
 * stores the new fix and runs checkEvents, which passes its speed to every GPSSpeedEvent
 * registered under any key through listenForEvent. stop() only unregisters updates, so registered
 * events and the last location stay in place.
 */
package com.dralavio.mobileworker.manager.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.manager.event.Event;
import com.dralavio.mobileworker.manager.event.EventListener;
import com.dralavio.mobileworker.manager.event.event.GPSSpeedEvent;
import com.dralavio.mobileworker.service.ActivityRegister;
import com.dralavio.mobileworker.utils.DialogFactory;
import com.dralavio.mobileworker.utils.StringProvider;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/*
 * Class that handles listening to availability of a single location provider and delivers location updates as reported by the call back function onLocationChanged().
 * 
 */

public class LocationProviderListener implements LocationListener, EventListener {

	public static final String TAG = "LocationProvideListener";

	/**
	 * Passed to requestLocationUpdates as the minimum time, in milliseconds, and distance, in
	 * meters, between updates: at most one fix every 500 ms and only after 2 m of movement.
	 */
	private static final long MIN_UPDATE_TIME = 500;
	private static final float MIN_UPDATE_DISTANCE = 2;

	private LocationManager locationManager;
	private String provider;

	/**
	 * Maps each key to its events; a HashSet keeps one copy of equal events added under the same
	 * key.
	 */
	private Map<String, Set<GPSSpeedEvent>> eventsToListenTo;

	/**
	 * this field can be used by anyone that needs to access up to date location data stored in it
	 */
	private Location currentLocation;

	public LocationProviderListener(Context context, String provider, LocationManager locationManager) {
		this.provider = provider;
		this.locationManager = locationManager;
		this.eventsToListenTo = new HashMap<String, Set<GPSSpeedEvent>>();
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	/**
	 * starts listening to location updates from the given provider and asks the user to enable it if it is disabled
	 */
	public void start() {
		Log.i(TAG, "Starting provider listener for " + provider);
		// Without the provider on the device no updates are requested, so currentLocation keeps
		// its previous value (null before any start).
		if (!locationManager.getAllProviders().contains(provider)) {
			Log.w(TAG, "Location provider [" + provider + "] is not available");
			return;
		}

		if (!locationManager.isProviderEnabled(provider)) {
			Log.d(TAG, "Provider " + provider + " is not enabled");

			// Prompt the user to open location settings
			final MainActivity mainActivity = (MainActivity) ActivityRegister.getActivity(MainActivity.class);
			// The prompt is only shown when the main activity is registered and in front; updates
			// are still requested below, so fixes arrive once the user enables the provider.
			if (mainActivity != null && mainActivity.isOnFront()) {
				// Dialog creation is posted to the UI thread, since start runs on whatever thread
				// calls it.
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String title = StringProvider.getString("locationProviderDisabledDialogTitle", mainActivity);
						String text = StringProvider.getString("locationProviderDisabledDialogText", mainActivity);
						// The dialog text is a MessageFormat pattern, with the provider name as
						// argument 0.
						DialogFactory.displayConfirmDialog(mainActivity, title, MessageFormat.format(text, provider), new Runnable() {

							public void run() {
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								mainActivity.startActivity(intent);
							}

						});
					}
				});
			}
		}
		locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, this);
		// Gives getCurrentLocation a value before the first update arrives; this can be null if
		// the provider has no cached fix.
		currentLocation = locationManager.getLastKnownLocation(provider);
	}

	/**
	 * stops listening to location updates from the given provider
	 */
	public void stop() {
		locationManager.removeUpdates(this);
	}

	/**
	 * location listener methods
	 */

	public void onLocationChanged(Location location) {
		currentLocation = location;
		checkEvents();
	}

	public void onProviderDisabled(String provider) {}

	public void onProviderEnabled(String provider) {}

	public void onStatusChanged(String provider, int status, Bundle extras) {}

	/**
	 * EventListener methods
	 */

	@Override
	public void listenForEvent(String key, Event event, String workflowAppId) {
		Log.v(TAG, "listenForEvent - eventName: " + key);
		Set<GPSSpeedEvent> events = eventsToListenTo.get(key);
		// On the first event for a key a new set is made, and the put below stores it in the map.
		if (events == null) {
			events = new HashSet<GPSSpeedEvent>();
		}
		// Any Event that is not a GPSSpeedEvent fails here with a ClassCastException.
		events.add((GPSSpeedEvent) event);
		eventsToListenTo.put(key, events);
	}

	@Override
	public void stopListeningForEvent(String key) {
		Log.v(TAG, "stopListeningForEvent - eventName: " + key);
		// Drops every event registered under the key at once.
		eventsToListenTo.remove(key);
	}

	@Override
	public void stopListeningForAllEvents() {
		eventsToListenTo.clear();
	}

	@Override
	public void checkEvents() {
		// Each fix is checked against the events of all keys, with the speed read from
		// currentLocation, which must be non-null when this runs.
		for (Set<GPSSpeedEvent> events : eventsToListenTo.values()) {
			for (GPSSpeedEvent event : events) {
				event.checkSpeed(currentLocation.getSpeed());
			}
		}
	}

}
