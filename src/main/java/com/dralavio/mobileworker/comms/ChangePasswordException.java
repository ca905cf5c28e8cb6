/*
 * Checked exception that carries either a text message or a wrapped cause, and nothing more.
 */
package com.dralavio.mobileworker.comms;

public class ChangePasswordException extends Exception
{

	private static final long serialVersionUID = -1550603290937952523L;

	public ChangePasswordException(String message) {
		super(message);
	}

	public ChangePasswordException(Throwable cause) {
		super(cause);
	}

}
