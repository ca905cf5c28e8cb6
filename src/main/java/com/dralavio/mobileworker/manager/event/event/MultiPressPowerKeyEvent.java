/*
 * Holds the three required settings of a repeated power key press event, each parsed from a string
 * in the parameter map, with EventParameterMissingException naming any absent key. The event
 * itself detects nothing: PowerButtonKeyReceiver reads these values to size its buffer of screen
 * cycles, to bound the time window those cycles must fall in, and to hold off a new trigger after
 * the last one.
 */
package com.dralavio.mobileworker.manager.event.event;

import com.dralavio.mobileworker.manager.event.Action;
import com.dralavio.mobileworker.manager.event.Event;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.util.Map;

public class MultiPressPowerKeyEvent extends Event {
	
    private static final String TIME_INTERVAL_REQUIRED = "time_interval_required";

    private static final String NUMBER_OF_CYCLES_REQUIRED = "number_of_cycles_required";
    
    private static final String REACTIVATION_DELAY = "reactivation_delay";
    
    
	/**
	 * Milliseconds, compared by the receiver against differences of System.currentTimeMillis
	 * values.
	 */
	private final long timeIntervalRequired;
	/**
	 * Number of screen on/off cycles needed, which is also the capacity of the receiver's
	 * timestamp buffer.
	 */
	private final int numberOfCyclesRequired;
	private final long reactivationDelay;

	public MultiPressPowerKeyEvent(Map<String, Object> parameters, Action action, MobileWorkerService mobileWorkerService) throws EventParameterMissingException {
		super(parameters, action, mobileWorkerService);
		
        if (parameters.containsKey(TIME_INTERVAL_REQUIRED)) {
        	timeIntervalRequired = Long.valueOf((String) parameters.get(TIME_INTERVAL_REQUIRED));
            
        } else {
            throw new EventParameterMissingException(TIME_INTERVAL_REQUIRED);
        }
        
        
        if (parameters.containsKey(NUMBER_OF_CYCLES_REQUIRED)) {
        	numberOfCyclesRequired = Integer.valueOf((String) parameters.get(NUMBER_OF_CYCLES_REQUIRED));
            
        } else {
            throw new EventParameterMissingException(NUMBER_OF_CYCLES_REQUIRED);
        }
        
        if (parameters.containsKey(REACTIVATION_DELAY)) {
        	// Parsed as an Integer and widened to long, so the value must fit in the int range.
        	reactivationDelay = Integer.valueOf((String) parameters.get(REACTIVATION_DELAY));
            
        } else {
            throw new EventParameterMissingException(REACTIVATION_DELAY);
        }
        
	}

	/**
	 * @return the timeIntervalRequired
	 */
	public long getTimeIntervalRequired() {
		return timeIntervalRequired;
	}

	/**
	 * @return the numberOfCyclesRequired
	 */
	public int getNumberOfCyclesRequired() {
		return numberOfCyclesRequired;
	}

	/**
	 * @return the reactivationDelay
	 */
	public long getReactivationDelay() {
		return reactivationDelay;
	}
	
	

}
