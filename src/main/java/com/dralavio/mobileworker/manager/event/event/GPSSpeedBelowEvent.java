/*
 * Fires its event when speed drops under the low threshold and resets it once speed rises above
 * the high one; speeds in between change nothing.
 */
package com.dralavio.mobileworker.manager.event.event;

import com.dralavio.mobileworker.manager.event.Action;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.util.Map;

public class GPSSpeedBelowEvent extends GPSSpeedEvent{

	public GPSSpeedBelowEvent(Map<String, Object> parameters, Action action, MobileWorkerService mobileWorkerService) throws EventParameterMissingException {
		super(parameters, action, mobileWorkerService);
	}

	public void checkSpeed(float speed) {
		if (speed > thresholdHigh) {
			reset();
		} else if (speed < thresholdLow) {
			trigger();
		}
		
	}

}
