/*
 * Checked exception thrown by the comms calls, wrapping URL, offline and I/O failures as its
 * cause.
 */
package com.dralavio.mobileworker.comms;

public class CommsException extends Exception
{
	private static final long serialVersionUID = -1550604290934952119L;
	public CommsException(String message) {
		super(message);
	}

	public CommsException(Throwable cause) {
		super(cause);
	}

}
