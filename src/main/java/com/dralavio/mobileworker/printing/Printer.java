/*
 * Interface for printer drivers: each reports its type, initializes, takes a listener and a print
 * mode, and prints a template string, returning a boolean.
 */
package com.dralavio.mobileworker.printing;

public interface Printer {

	enum PrinterType {
		BROTHER_MW140BT, BROTHER_MW260, SEIKO_DPUS445, ZEBRA_CPCL, FUJITSU_FTP638WSL110, TSC_ALPHA_3RB, UNKNOWN
	}

	enum PrinterPaperSize {
		PAPER_SIZE_A6, PAPER_SIZE_A7, UNKNOWN
	};

	enum PrintMode {
		PRINT_MODE_DEFAULT, /* Use default printer value */
		PRINT_MODE_PAGE, /* Page printing mode */
		PRINT_MODE_ROLL /* Roll printing mode */
	}

	PrinterType type() throws PrinterException;

	void init() throws PrinterException;

	void setPrinterListener(PrinterListener listener);

	void setPrintMode(PrintMode printMode);

	boolean print(String template) throws PrinterException;
}
