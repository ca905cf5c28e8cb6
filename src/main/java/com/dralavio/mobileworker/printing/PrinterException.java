package com.dralavio.mobileworker.printing;

import java.io.IOException;

/**
 * The Class PrinterException.
 * 
 */
public class PrinterException extends Exception {
	private static final long serialVersionUID = 5236212899713297430L;

	/**
	 * Instantiates a new printer exception.
	 *
	 * @param ioException
	 *            the io exception
	 */
	public PrinterException(IOException ioException) {
		// Keeps the IOException as cause, so stream failures surface as printer errors.
		super(ioException);
	}

	public PrinterException(String message) {
		super(message);
	}
}
