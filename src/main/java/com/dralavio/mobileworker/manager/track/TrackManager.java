/*
 * Contract for two independent periodic location reporters, regular tracking and SOS, each started
 * with a minute interval and a location mode and stopped separately.
 */
package com.dralavio.mobileworker.manager.track;

import com.dralavio.mobileworker.manager.Manager;
import com.dralavio.mobileworker.manager.location.MwLocationManager;

public interface TrackManager extends Manager {

	public abstract void startTracking(int minutes, MwLocationManager.Mode mode);

	public abstract void stopTracking();

	public abstract boolean isTracking();

	public abstract void startSos(int minutes, MwLocationManager.Mode mode);

	public abstract void stopSos();

	public abstract boolean isSOS();
}
