/*
 * Callbacks that report a print job starting, succeeding, failing with details, erroring, or being
 * refused for session.
 */
package com.dralavio.mobileworker.starmobile;

import com.dralavio.mobileworker.printing.PrinterListener;

public interface PrintListener {
	
	void initCompleted();
	
	void printSuccess();
	
	void printFailed(PrinterListener.FailureReason failureReason, String errorCode, String errorDetails);
	
	void printError();
	
	void invalidSession();

}
