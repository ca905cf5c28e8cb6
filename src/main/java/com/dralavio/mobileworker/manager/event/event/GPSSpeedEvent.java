/*
 * Base for speed events with two thresholds, both required and parsed from strings in the
 * constructor, with EventParameterMissingException naming an absent key. Subclasses implement
 * checkSpeed to trigger on one side and reset on the other, so the gap between the thresholds is a
 * dead band: with low 5 and high 10, a speed of 7 neither triggers nor resets.
 */
package com.dralavio.mobileworker.manager.event.event;

import com.dralavio.mobileworker.manager.event.Action;
import com.dralavio.mobileworker.manager.event.Event;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.util.Map;

public abstract class GPSSpeedEvent extends Event {
	
	protected static final String THRESHOLD_LOW = "threshold_low";
	protected static final String THRESHOLD_HIGH = "threshold_high";
	
	protected float thresholdHigh;
	protected float thresholdLow;

	public GPSSpeedEvent(Map<String, Object> parameters, Action action, MobileWorkerService mobileWorkerService) throws EventParameterMissingException {	
		super(parameters, action, mobileWorkerService);

        if (parameters.containsKey(THRESHOLD_HIGH)) {
        	thresholdHigh = Float.valueOf((String) parameters.get(THRESHOLD_HIGH));
            
        } else {
            throw new EventParameterMissingException(THRESHOLD_HIGH);
        }

        if (parameters.containsKey(THRESHOLD_LOW)) {
        	thresholdLow = Float.valueOf((String) parameters.get(THRESHOLD_LOW));
            
        } else {
            throw new EventParameterMissingException(THRESHOLD_LOW);
        }
	}

	public abstract void checkSpeed(float speed); 
}
