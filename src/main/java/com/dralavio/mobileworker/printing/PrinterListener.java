package com.dralavio.mobileworker.printing;

/**
 *
 * Interface used to be notified of print or connection issues.
 * 
 */
public interface PrinterListener {

	/**
	 * The Enum FailureReason.
	 */
	enum FailureReason {

		/** The paper cassette error. */
		PAPER_CASSETTE_ERROR,
		/** The out of paper. */
		OUT_OF_PAPER,
		/** The out of ribbon. */
		OUT_OF_RIBBON,
		/** The paper jam. */
		PAPER_JAM,
		/** The low battery. */
		LOW_BATTERY,
		/** The cover open. */
		COVER_OPEN,
		/** The battery error. */
		BATTERY_ERROR,
		/** The comms error. */
		COMMS_ERROR,
		/** The adapter overvoltage limit. */
		ADAPTER_OVERVOLTAGE_LIMIT,
		/** The overheated. */
		PRINT_HEAD_OVERHEATED,
		/** The feed error. */
		FEED_ERROR,
		/** The system error. */
		SYSTEM_ERROR,
		/** The program error. */
		PROGRAM_ERROR,
		/** The UNKOWN. */
		UNKNOWN,
		/** The Printer generic. */
		PRINTER_ERROR
	}

	/**
	 * Init completed.
	 *
	 * @param printer the printer
	 */
	void initCompleted(Printer printer);
	
	/**
	 * Called when the print succeeds.
	 *  
	 */
	void printSuccess();


	/**
	 * Called when the print fails.
	 * 
	 * @param failureReason the failure reason
	 */
	void printFailed(FailureReason failureReason, String errorCode, String errorMessage);
}
