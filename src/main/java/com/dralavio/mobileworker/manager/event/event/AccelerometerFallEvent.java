/*
 * Holds the seven settings of a fall detection event, each read from the parameter map as a string
 * and parsed to a Float or Long. Every setting is required: the constructor checks them in a fixed
 * order and throws EventParameterMissingException naming the first absent key. The getters only
 * return the stored values; this class compares nothing itself.
 */
package com.dralavio.mobileworker.manager.event.event;

import com.dralavio.mobileworker.manager.event.Action;
import com.dralavio.mobileworker.manager.event.Event;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.util.Map;

public class AccelerometerFallEvent extends Event {

	/**
	 * Keys looked up in the parameter map, one for each field below.
	 */
	private static final String REARM_DELAY = "rearm_delay";
	private static final String VERIFY_MOVEMENT_THRESHOLD = "verify_movement_threshold";
	private static final String VERIFY_MOVEMENT_TIME = "verify_movement_time";
	private static final String VERIFY_MOVEMENT_DELAY = "verify_movement_delay";
	private static final String IMPACT_THRESHOLD = "impact_threshold";
	private static final String FALL_MIN_TIME = "fall_min_time";
	private static final String FALL_THRESHOLD = "fall_threshold";
	
	/**
	 * Fields are final and set once, so the settings cannot change after construction; a value
	 * that is present but not a numeric string makes the constructor throw NumberFormatException.
	 */
	private final Float fallThreshold;
	private final Long fallMinTime;
	private final Float impactThreshold;
	private final Long verifyMovementDelay;
	private final Long verifyMovementTime;
	private final Float verifyMovementThreshold;
	private final Long rearmDelay;

	public AccelerometerFallEvent(Map<String, Object> parameters, Action action, MobileWorkerService mobileWorkerService) throws EventParameterMissingException {
		super(parameters, action, mobileWorkerService);
		
        // The String cast means a map value of any other type throws ClassCastException instead of
        // being converted.
        if (parameters.containsKey(FALL_THRESHOLD)) {
        	fallThreshold = Float.valueOf((String) parameters.get(FALL_THRESHOLD));
            
        } else {
            throw new EventParameterMissingException(FALL_THRESHOLD);
        }
        
        if (parameters.containsKey(FALL_MIN_TIME)) {
        	fallMinTime = Long.valueOf((String) parameters.get(FALL_MIN_TIME));
            
        } else {
            throw new EventParameterMissingException(FALL_MIN_TIME);
        }
        
        if (parameters.containsKey(IMPACT_THRESHOLD)) {
        	impactThreshold = Float.valueOf((String) parameters.get(IMPACT_THRESHOLD));
            
        } else {
            throw new EventParameterMissingException(IMPACT_THRESHOLD);
        }

        if (parameters.containsKey(VERIFY_MOVEMENT_DELAY)) {
        	verifyMovementDelay = Long.valueOf((String) parameters.get(VERIFY_MOVEMENT_DELAY));
            
        } else {
            throw new EventParameterMissingException(VERIFY_MOVEMENT_DELAY);
        }

        if (parameters.containsKey(VERIFY_MOVEMENT_TIME)) {
        	verifyMovementTime = Long.valueOf((String) parameters.get(VERIFY_MOVEMENT_TIME));
            
        } else {
            throw new EventParameterMissingException(VERIFY_MOVEMENT_TIME);
        }
        
        if (parameters.containsKey(VERIFY_MOVEMENT_THRESHOLD)) {
        	verifyMovementThreshold = Float.valueOf((String) parameters.get(VERIFY_MOVEMENT_THRESHOLD));
            
        } else {
            throw new EventParameterMissingException(VERIFY_MOVEMENT_THRESHOLD);
        }

        if (parameters.containsKey(REARM_DELAY)) {
        	rearmDelay = Long.valueOf((String) parameters.get(REARM_DELAY));
            
        } else {
            throw new EventParameterMissingException(REARM_DELAY);
        }
	}

	/**
	 * Once construction has succeeded, none of these boxed getters returns null, because each
	 * valueOf call yields a non-null object.
	 */
	public Float getFallThreshold() {
		return fallThreshold;
	}

	public Long getFallMinTime() {
		return fallMinTime;
	}

	public Float getImpactThreshold() {
		return impactThreshold;
	}

	public Long getVerifyMovementDelay() {
		return verifyMovementDelay;
	}

	public Long getVerifyMovementTime() {
		return verifyMovementTime;
	}

	public Float getVerifyMovementThreshold() {
		return verifyMovementThreshold;
	}

	public Long getRearmDelay() {
		return rearmDelay;
	}


	

}
