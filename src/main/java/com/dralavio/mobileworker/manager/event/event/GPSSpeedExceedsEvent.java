/*
 * Opposite of the below event: speed above the high threshold triggers and speed under the low
 * threshold resets, so with high 10 and low 5 a reading of 12 triggers and 3 resets.
 */
package com.dralavio.mobileworker.manager.event.event;

import com.dralavio.mobileworker.manager.event.Action;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.util.Map;

public class GPSSpeedExceedsEvent extends GPSSpeedEvent {
	private static final String TAG = "GPSSpeedExceedsEvent";

	public GPSSpeedExceedsEvent(Map<String, Object> parameters, Action action, MobileWorkerService mobileWorkerService) throws EventParameterMissingException {
		super(parameters, action, mobileWorkerService);
	}

	public void checkSpeed(float speed) {
		if (speed > thresholdHigh) {
			trigger();
		} else if (speed < thresholdLow) {
			reset();
		}
	}

}
