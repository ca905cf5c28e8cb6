/*
 * Converts an Android Location into the WorkerLocation model and wraps it in a TrackPayload for
 * sending.
 */
package com.dralavio.mobileworker.manager.track;

import android.location.Location;

import com.dralavio.mobileworker.common.model.comm.track.TrackPayload;
import com.dralavio.mobileworker.common.model.comm.track.WorkerLocation;

import java.util.HashMap;

public class TrackPayloadFactory {

	public static final String TAG = "TrackPayloadFactory";

	/**
	 * Null in gives null out; buildWorkerLocation itself does not accept null.
	 */
	public static TrackPayload buildLocationPayload(Location location) {

		if (location == null) {
			return null;
		}

		return new TrackPayload(buildWorkerLocation(location));
	}

	public static WorkerLocation buildWorkerLocation(Location location) {
		WorkerLocation workerLocationExtended = new WorkerLocation();
		workerLocationExtended.setLatitude(location.getLatitude());
		workerLocationExtended.setLongitude(location.getLongitude());
		// gpsTime is the fix's own time, while locationTime below is the device clock at build
		// time, so the two can differ by the age of a cached fix.
		workerLocationExtended.setGpsTime(location.getTime());
		workerLocationExtended.setHorizontalAccuracy(location.getAccuracy());
		workerLocationExtended.setExtraInfo(new HashMap<String, Object>());
		workerLocationExtended.setLocationTime(System.currentTimeMillis());
		workerLocationExtended.setSpeed(location.getSpeed());
		workerLocationExtended.setProvider(location.getProvider());
		return workerLocationExtended;
	}
}
