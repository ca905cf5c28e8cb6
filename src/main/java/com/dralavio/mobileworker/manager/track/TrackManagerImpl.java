/*
 * Runs two independent periodic location reporters, tracking and SOS, each a TrackTimer that calls
 * trackLocationTimerRun with a location and a destination name, "track" or "protect". One partial
 * wake lock is held while either timer exists and is released only when both are gone. Stopping
 * one reporter returns the service to background mode only if the other is not running. Each fix
 * is posted as a session message, and a session-not-found failure is passed to MainActivity.
 */
package com.dralavio.mobileworker.manager.track;

import android.content.Context;
import android.location.Location;
import android.os.PowerManager;
import android.util.Log;

import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.common.model.comm.Payload;
import com.dralavio.mobileworker.common.model.comm.track.TrackPayload;
import com.dralavio.mobileworker.comms.CommsException;
import com.dralavio.mobileworker.comms.session.SessionNotFoundException;
import com.dralavio.mobileworker.manager.comms.CommsManager;
import com.dralavio.mobileworker.manager.comms.CommsManagerListener;
import com.dralavio.mobileworker.manager.location.MwLocationManager;
import com.dralavio.mobileworker.service.ActivityRegister;
import com.dralavio.mobileworker.service.MobileWorkerService;

public class TrackManagerImpl implements TrackManager, TrackTimerListener {

	public static final String TAG = "TrackManagerImpl";

	private static final int FOREGROUND_NOTIFICATION_ID = 4445;

	/**
	 * Null when that reporter is off; isTracking and isSOS read these fields.
	 */
	private TrackTimer trackTimer;
	private TrackTimer sosTimer;

	private MwLocationManager mwLocationManager;

	private CommsManager commsManager;

	private MobileWorkerService mobileWorkerService;

	/**
	 * Shared partial wake lock, non-null exactly while it is held.
	 */
	private PowerManager.WakeLock wl;
	private PowerManager pm;

	@Override
	public void initialize(MobileWorkerService mobileWorkerService) {
		this.mobileWorkerService = mobileWorkerService;
		this.pm = (PowerManager) mobileWorkerService.getSystemService(Context.POWER_SERVICE);
		this.mwLocationManager = mobileWorkerService.getMwLocationManager();
		this.commsManager = mobileWorkerService.getCommsManager();
	}

	@Override
	public void startTracking(int min, MwLocationManager.Mode mode) {

		Log.i(TAG, "start Tracking  interval = " + min + " mode = " + mode);

		if (trackTimer == null) {
			acquireWakeLock();
			trackTimer = new TrackTimer("track", mode, min, mwLocationManager, this);
			trackTimer.start();
		}
	}

	@Override
	public void stopTracking() {
		if (trackTimer != null) {
			trackTimer.stop();
			trackTimer = null;

			releaseWakeLock();
		}

		// The service leaves the foreground only if SOS is not also running and no other manager
		// needs it.
		if (!isSOS()) {
			mobileWorkerService.putServiceInBackgroundMode(getClass());
		}

	}

	@Override
	public boolean isTracking() {
		return trackTimer != null;
	}

	@Override
	public void startSos(int min, MwLocationManager.Mode mode) {

		Log.i(TAG, "start SOS ...");

		if (sosTimer == null) {
			acquireWakeLock();
			sosTimer = new TrackTimer("protect", mode, min, mwLocationManager, this);
			sosTimer.start();
		}
	}

	@Override
	public void stopSos() {
		if (sosTimer != null) {
			sosTimer.stop();
			sosTimer = null;

			releaseWakeLock();
		}

		if (!isTracking()) {
			mobileWorkerService.putServiceInBackgroundMode(getClass());
		}

	}

	@Override
	public boolean isSOS() {
		return sosTimer != null;
	}

	private void acquireWakeLock() {
		// one wake lock is shared by tracking and SOS
		if (wl == null) {
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MobileWorker");
			wl.acquire();
		}
	}

	private void releaseWakeLock() {
		// Checked after the caller nulls its timer, so the lock stays held while the other
		// reporter still runs.
		if (wl != null && !isTracking() && !isSOS()) {
			wl.release();
			wl = null;
		}
	}

	@Override
	public void trackLocationTimerRun(Location location, String destination) {
		if (location != null) {

			Log.d(TAG, "location is not null");

			TrackPayload payload = TrackPayloadFactory.buildLocationPayload(location);
			commsManager.postSessionMessage(payload, destination, new CommsManagerListener<Payload>() {

				@Override
				public void onRequestSuccess(Payload response) {
				}

				@Override
				public void onRequestFailure(CommsException exception) {
					Log.w(TAG, "trackLocationTimerRun -> onRequestFailure", exception);
					// notify the main activity that the session expired
					if (exception instanceof SessionNotFoundException) {
						MainActivity activity = (MainActivity) ActivityRegister.getActivity(MainActivity.class);
						if (activity != null) {
							activity.onSessionExpired();
						} else {
							Log.wtf(TAG, "no main activity !!");
						}
					}
				}
			});
		} else {
			Log.w(TAG, "location is null");
		}
	}

	/**
	 * Stops whichever reporters are running, which also releases the wake lock.
	 */
	@Override
	public void terminate() {
		if (isTracking()) {
			stopTracking();
		}

		if (isSOS()) {
			stopSos();
		}
	}
}
