/*
 * Schedules a repeating task that fetches the last location in the given mode and hands it, with
 * the timer's name, to a listener. GPS is switched on when the task is built for FINE or FALLBACK
 * mode and switched off in stop() under the same name.
 */
package com.dralavio.mobileworker.manager.track;

import android.location.Location;
import android.util.Log;

import com.dralavio.mobileworker.manager.location.MwLocationManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class TrackTimer extends Timer {

	public static final String TAG = "TrackTimer";

	/**
	 * Wait before the first run, in milliseconds, that is 10 seconds.
	 */
	private static final int DELAY = 10000;

	private MwLocationManager.Mode mode;
	private int interval;
	private String appName;
	private TrackTimerListener listener;
	private MwLocationManager locationSupplier;

	public TrackTimer(String appName, MwLocationManager.Mode mode, int interval, MwLocationManager locationSupplier,
			TrackTimerListener listener) {
		this.appName = appName;
		this.mode = mode;
		this.interval = interval;
		this.locationSupplier = locationSupplier;
		this.listener = listener;
	}

	public void start() {
		Log.d(TAG, "start");
		// The period converts minutes to milliseconds, so 5 becomes 300000; java.util.Timer
		// rejects a period that is not positive, so interval must be at least 1.
		scheduleAtFixedRate(new LocationTimerTask(), DELAY, TimeUnit.MILLISECONDS.convert(interval, TimeUnit.MINUTES));
	}

	/**
	 * Once cancelled, this timer cannot be started again.
	 */
	public void stop() {
		super.cancel();
		super.purge();
		locationSupplier.toggleGpsState(false, appName);
	}

	private class LocationTimerTask extends TimerTask {

		public LocationTimerTask() {
			Log.d(TAG, "construct");
			// in order to speed up the obtain of a location fix, we start the
			// GPS provider and will stop it later, after the tracking is stopped
			// (i.e. in the stop() method).
			switch (mode) {
			case FINE:
			case FALLBACK:
				locationSupplier.toggleGpsState(true, appName);
				break;
			default:
				locationSupplier.toggleGpsState(false, appName);
				break;
			}
		}

		@Override
		public void run() {

			Log.d(TAG, "run");

			// The location may be null; the listener handles that case.
			Location loc = locationSupplier.getLastLocation(mode);
			TrackTimer.this.listener.trackLocationTimerRun(loc, appName);
		}
	}

}
