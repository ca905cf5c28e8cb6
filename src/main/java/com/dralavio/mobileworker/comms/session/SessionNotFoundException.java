/*
 * Signals a 403 reply to a session-scoped request in SessionComms.verifyResponse.
 */
package com.dralavio.mobileworker.comms.session;

public class SessionNotFoundException extends SessionCommsException {

	private static final long serialVersionUID = 8799345118000612599L;

	public SessionNotFoundException(String message) {
		super(message);
	}

}
