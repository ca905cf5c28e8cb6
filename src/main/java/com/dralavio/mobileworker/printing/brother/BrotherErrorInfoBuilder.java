/*
 * Translates a printer error number into a listener FailureReason and a vendor text. It uses two
 * static SparseArray tables that the static initializer fills once, both keyed by the same
 * constants. ERROR1 constants sit in the low byte and ERROR2 constants in the high byte, matching
 * the number BrotherPrinter.print builds from the two status error bytes. Lookups are exact-key
 * matches with fixed fallbacks, and the class keeps no other state.
 */
package com.dralavio.mobileworker.printing.brother;

import android.util.SparseArray;

import com.dralavio.mobileworker.printing.PrinterListener;

public class BrotherErrorInfoBuilder {
	public final static int PRINTER_ERROR1_PAPER_CASSETTE_ERROR = 0x01;
	public final static int PRINTER_ERROR1_PAPER_JAM = 0x04;
	public final static int PRINTER_ERROR1_BATTERY_EMPTY = 0x08;
	public final static int PRINTER_ERROR1_ADAPTER_OVERVOLTAGE = 0x40;

	/**
	 * Zero is a real key, so an error number of 0 resolves to SYSTEM_ERROR and its description
	 * rather than to the unknown fallback.
	 */
	public final static int PRINTER_ERROR2_PRINT_SYSTEM_ERROR = 0x00;
	public final static int PRINTER_ERROR2_PROGRAM_ERROR = 0x0400;
	public final static int PRINTER_ERROR2_COMM_FAILURE = 0x0800;
	public final static int PRINTER_ERROR2_PAPER_CASSETTE_CHANGED = 0x0100;
	public final static int PRINTER_ERROR2_PRINT_FEED_ERROR = 0x4000;
	public final static int PRINTER_ERROR2_PRINT_HEAD_OVERHEATED = 0x2000;

	/**
	 * Ten entries are put in each table; the capacity argument only presizes the array and does
	 * not cap it.
	 */
	private static SparseArray<PrinterListener.FailureReason> reasonMap =
			new SparseArray<PrinterListener.FailureReason>(10);

	private static SparseArray<String> descriptionMap = new SparseArray<String>(10);

	static {
		reasonMap.put(PRINTER_ERROR1_ADAPTER_OVERVOLTAGE, PrinterListener.FailureReason.ADAPTER_OVERVOLTAGE_LIMIT);
		reasonMap.put(PRINTER_ERROR1_BATTERY_EMPTY, PrinterListener.FailureReason.BATTERY_ERROR);
		reasonMap.put(PRINTER_ERROR1_PAPER_CASSETTE_ERROR, PrinterListener.FailureReason.PAPER_CASSETTE_ERROR);
		reasonMap.put(PRINTER_ERROR1_PAPER_JAM, PrinterListener.FailureReason.PAPER_JAM);

		reasonMap.put(PRINTER_ERROR2_COMM_FAILURE, PrinterListener.FailureReason.COMMS_ERROR);
		// Both the low-byte cassette error and this high-byte cassette change report
		// PAPER_CASSETTE_ERROR, so only the description tells them apart.
		reasonMap.put(PRINTER_ERROR2_PAPER_CASSETTE_CHANGED, PrinterListener.FailureReason.PAPER_CASSETTE_ERROR);
		reasonMap.put(PRINTER_ERROR2_PRINT_FEED_ERROR, PrinterListener.FailureReason.FEED_ERROR);
		reasonMap.put(PRINTER_ERROR2_PRINT_HEAD_OVERHEATED, PrinterListener.FailureReason.PRINT_HEAD_OVERHEATED);
		reasonMap.put(PRINTER_ERROR2_PRINT_SYSTEM_ERROR, PrinterListener.FailureReason.SYSTEM_ERROR);
		reasonMap.put(PRINTER_ERROR2_PROGRAM_ERROR, PrinterListener.FailureReason.PROGRAM_ERROR);

		descriptionMap.put(PRINTER_ERROR1_ADAPTER_OVERVOLTAGE, "Adapter overvoltage limit");
		descriptionMap.put(PRINTER_ERROR1_BATTERY_EMPTY, "Battery empty");
		descriptionMap.put(PRINTER_ERROR1_PAPER_CASSETTE_ERROR, "Paper cassette empty error (or Paper cassette wrong distance error. It is not paper empty)");
		descriptionMap.put(PRINTER_ERROR1_PAPER_JAM, "Paper Jam");

		descriptionMap.put(PRINTER_ERROR2_COMM_FAILURE, "N/A (communication error)." +
				"MW-120 and MW-140BT are available the error. MW-145BT and MW-260 are not" +
				" available (N/A).");
		descriptionMap.put(PRINTER_ERROR2_PAPER_CASSETTE_CHANGED, "Paper cassette was changed during printing");
		descriptionMap.put(PRINTER_ERROR2_PRINT_FEED_ERROR, "Feed error or paper empty");
		descriptionMap.put(PRINTER_ERROR2_PRINT_HEAD_OVERHEATED, "Print head above high temperature limit");
		descriptionMap.put(PRINTER_ERROR2_PRINT_SYSTEM_ERROR, "System error (EEPROM error and other fatal errors)");
		descriptionMap.put(PRINTER_ERROR2_PROGRAM_ERROR, "Program error (communication error or buffer full error. " +
				"ESC/P command data exceeded 64 KB limit.). MW-145BT and MW-260 are available " +
				"the error. MW-120 and MW-140BT are not available.");
	}

	/**
	 * Returns the exact match or UNKNOWN, without splitting the bits apart: 0x0004 gives
	 * PAPER_JAM, while 0x0404 (jam plus program error) is not a key and gives UNKNOWN.
	 */
	public static PrinterListener.FailureReason getFailureReason(int errorNo){
		PrinterListener.FailureReason reason = reasonMap.get(errorNo);
		if(reason==null){
			reason = PrinterListener.FailureReason.UNKNOWN;
		}
		return reason;
	}

	/**
	 * Same exact-key lookup as getFailureReason but over the description table, falling back to a
	 * fixed text; e.g. 0x2000 yields the head-temperature text and 0x2004 yields the fallback.
	 */
	public static String getVendorDescription(int errorNo){
		String description = descriptionMap.get(errorNo);
		if(description==null){
			description = "Error unknown";
		}
		return description;
	}

}
