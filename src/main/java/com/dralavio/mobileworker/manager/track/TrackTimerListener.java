/*
 * Receives each timer tick's location, which may be null, plus the timer's name.
 */
package com.dralavio.mobileworker.manager.track;

import android.location.Location;

public interface TrackTimerListener {
	public void trackLocationTimerRun(Location location, String appName);
}
