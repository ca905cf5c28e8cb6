/*
 * Reports an absent event parameter by naming its key in the message.
 */
package com.dralavio.mobileworker.manager.event.event;

public class EventParameterMissingException extends Exception {

	public EventParameterMissingException(String parameter) {
		super("Missing parameter: " + parameter);
	}
}
