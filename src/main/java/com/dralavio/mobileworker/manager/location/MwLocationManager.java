package com.dralavio.mobileworker.manager.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.dralavio.mobileworker.common.model.comm.DataPayload;
import com.dralavio.mobileworker.manager.Manager;
import com.dralavio.mobileworker.manager.track.TrackPayloadFactory;
import com.dralavio.mobileworker.service.DataProvider;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Handler interface for MW Location Manager, it is an facade for {@link LocationProviderListener}s, it takes care off ensuring high accuracy GPS only when required
 * 
 * It also registers itself as {@link DataProvider} for services
 * 
 */
public class MwLocationManager implements Manager, DataProvider {

	public static final String TAG = "MwLocationManager";

	/**
	 * FINE reads the GPS listener and COARSE reads the network listener. FALLBACK picks whichever
	 * fix is newer.
	 */
	public static enum Mode {
		FINE,
		COARSE,
		FALLBACK
	};

	private static final Mode DEFAULT_GPS_MODE_DATA_PROVIDER = Mode.FALLBACK;
	/**
	 * This one name is both the data provider registry key and the payload map key.
	 */
	private static final String PROVIDER_NAME = "location";

	/** handler for the gps high accuracy provider */
	private LocationProviderListener gpsLocationListener;
	/** handler for the network provider */
	private LocationProviderListener networkLocationListener;

	/** keeps track of what apps require GPS */
	private Set<String> appsRequiringGPS = new HashSet<String>();

	/** reference to the MW service, used to switch foreground mode and to register to data providers registry */
	private MobileWorkerService mobileWorkerService;

	public MwLocationManager() {
	}

	/**
	 * inits providers for location and registers this manager as data provider
	 */
	@Override
	public void initialize(MobileWorkerService service) {
		// save reference to the service
		this.mobileWorkerService = service;
		LocationManager locationMng = (LocationManager) mobileWorkerService.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

		// prepares the location listeners, one for the network provider and one for the GPS provider
		networkLocationListener = new LocationProviderListener(service.getApplicationContext(), LocationManager.NETWORK_PROVIDER, locationMng);
		gpsLocationListener = new LocationProviderListener(service.getApplicationContext(), LocationManager.GPS_PROVIDER, locationMng);

		// Registration happens here, so populatePayload can be called before start().
		service.getDataProviderRegister().register(PROVIDER_NAME, this);
	}

	/** start listening to location updates */
	public void start() {
		Log.i(TAG, "Starting location supplier");
		// Only the network provider starts here. GPS runs only while at least one app has
		// requested it through toggleGpsState.
		networkLocationListener.start();
	}

	/**
	 * Toggles the GPS state by putting the service in foreground if required and starting provider
	 * 
	 * @param state
	 * @param currentApp
	 *            app making the request
	 */
	public void toggleGpsState(boolean state, String currentApp) {
		Log.i(TAG, "Toggling GPS on:" + state + " for app " + currentApp);

		// appsRequiringGPS is a set, so repeated requests from one app count once, and a single
		// release by that app removes it.
		if (state) {
			// start using high accuracy provider
			if (appsRequiringGPS.isEmpty()) {
				mobileWorkerService.putServiceInForegroundMode(getClass());
			}
			appsRequiringGPS.add(currentApp);
			
			for (String s : appsRequiringGPS) {
				Log.d(TAG, "appsRequiringGPS s="+s);
			}
			// This runs on every request, not only the first. It re-registers the same GPS
			// listener.
			gpsLocationListener.start();
		} else {// state == false

			appsRequiringGPS.remove(currentApp);
			// Releasing an app that never requested GPS still stops GPS and drops foreground mode
			// whenever the set is empty.
			if (appsRequiringGPS.isEmpty()) {
				gpsLocationListener.stop();
				// no app requires GPS anymore. Safe to remove foreground mode
				mobileWorkerService.putServiceInBackgroundMode(getClass());
			}
			
		}
	}

	public void stop() {
		Log.i(TAG, "Stopping location supplier");
		// Both listeners stop, including GPS while apps still require it. appsRequiringGPS is left
		// unchanged.
		networkLocationListener.stop();
		gpsLocationListener.stop();
	}

	/**
	 * fetches the latest known location from either provider or fallback providers, depending on the mode preference passed in
	 * 
	 * @param mode
	 * @return
	 */
	public Location getLastLocation(Mode mode) {
		Location location = null;
		switch (mode) {
			case COARSE:
				location = networkLocationListener.getCurrentLocation();
				break;
			case FINE:
				location = gpsLocationListener.getCurrentLocation();
				break;
			case FALLBACK:
				Location gpsLocation = gpsLocationListener.getCurrentLocation();
				Location networkLocation = networkLocationListener.getCurrentLocation();
				// GPS wins only with a strictly newer fix. If both fixes have time 1000, the
				// network fix is returned.
				if ((gpsLocation == null) || !isBetterLocation(gpsLocation, networkLocation)) {
					location = networkLocation;
				} else {
					location = gpsLocation;
				}
				break;
		}
		return location;
	}

	/**
	 * Determines whether one Location reading is better than the current Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new one
	 * @return
	 */
	private boolean isBetterLocation(Location location, Location currentBestLocation) {
		// With no network fix, any GPS fix is preferred.
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		return location.getTime() > currentBestLocation.getTime();
	}

	/** data provider methods */

	@Override
	public void populatePayload(DataPayload payload, Map<String, Object> config) {
		// default mode
		Mode mode = DEFAULT_GPS_MODE_DATA_PROVIDER;
		if ((config != null) && config.containsKey("mode")) {
			String modeName = (String) config.get("mode");
			// The match is case-sensitive. Any other value, such as "Fine", keeps the FALLBACK
			// default.
			if (modeName.equals("coarse")) {
				mode = Mode.COARSE;
			} else if (modeName.equals("fine")) {
				mode = Mode.FINE;
			}
		}
		Location loc = getLastLocation(mode);
		// With no fix from the chosen mode, the payload is left without a location entry.
		if (loc != null) {
			payload.addToMap(PROVIDER_NAME, TrackPayloadFactory.buildWorkerLocation(loc));
		} else {
			Log.w(TAG, "populatePayload : cannot populate data payload, location is null !");
		}
	}

	/**
	 * Turns GPS on for the given key, putting the service in foreground mode if it is the first one requiring it
	 * 
	 * @param key
	 * @param configuration
	 */
	@Override
	public void prepare(String key, Map<String, Object> configuration) {
		toggleGpsState(true, key);
	}

	/**
	 * Turns GPS off for the given key; foreground mode is removed if no other key needs GPS
	 * 
	 * @param key
	 */
	@Override
	public void close(String key) {
		toggleGpsState(false, key);
	}

	@Override
	public void terminate() {
		if (gpsLocationListener != null) {
			// stop any events we have registered to
			gpsLocationListener.stopListeningForAllEvents();
		}
		// iterate over a copy, toggleGpsState removes entries from the set
		for (String key : new HashSet<String>(appsRequiringGPS)) {
			toggleGpsState(false, key);
		}
	}

	/**
	 * getter for the GPS location listener
	 * 
	 * @return
	 */
	public LocationProviderListener getGpsLocationListener() {
		return gpsLocationListener;
	}

}
