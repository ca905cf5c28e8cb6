/*
 * Signals a bad action parameter, with a message naming the missing parameter or none.
 */
package com.dralavio.mobileworker.manager.event.action;

public class ActionParameterException extends Exception {

	public ActionParameterException(String parameter) {
		super("Missing parameter: " + parameter);
	}

	public ActionParameterException() {
		
	}
}
