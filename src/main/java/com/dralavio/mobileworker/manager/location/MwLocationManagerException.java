/*
 * Checked exception that carries only a message string, adding no fields or cause of its own.
 */
package com.dralavio.mobileworker.manager.location;

public class MwLocationManagerException extends Exception {

	public static final String TAG = "MwLocationManagerException";
	
	private static final long serialVersionUID = -3344921832855425746L;

	public MwLocationManagerException(String message) {
	    super(message);
    }

}
