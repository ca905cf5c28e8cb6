package com.dralavio.mobileworker.common.model.comm.track;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A location fix of the worker's device.
 */
public class WorkerLocation implements Serializable {

	private static final long serialVersionUID = 3920572235710935861L;

	private double latitude;
	private double longitude;
	/**
	 * Time of the fix, in milliseconds since the Unix epoch.
	 */
	private long gpsTime;
	private float horizontalAccuracy;
	private HashMap<String, Object> extraInfo;
	/**
	 * Device time when the fix was taken, in milliseconds since the Unix epoch.
	 */
	private long locationTime;
	private float speed;
	private String provider;

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setGpsTime(long gpsTime) {
		this.gpsTime = gpsTime;
	}

	public void setHorizontalAccuracy(float horizontalAccuracy) {
		this.horizontalAccuracy = horizontalAccuracy;
	}

	public void setExtraInfo(Map<String, ?> extraInfo) {
		this.extraInfo = extraInfo == null ? null : new HashMap<String, Object>(extraInfo);
	}

	public void setLocationTime(long locationTime) {
		this.locationTime = locationTime;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}
}
