/*
 * SOS key event with no settings of its own; KeyManager triggers and then resets it each time an
 * SOS key action arrives.
 */
package com.dralavio.mobileworker.manager.event.event;

import com.dralavio.mobileworker.manager.event.Action;
import com.dralavio.mobileworker.manager.event.Event;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.util.Map;

public class SosKeyEvent extends Event {
	
	public SosKeyEvent(Map<String, Object> parameters, Action action, MobileWorkerService mobileWorkerService) throws EventParameterMissingException {
		super(parameters, action, mobileWorkerService);
		
	}

}
