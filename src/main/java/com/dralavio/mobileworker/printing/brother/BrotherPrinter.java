/*
 * Controls a Brother printer over an input/output stream pair, using ESC/P commands from
 * EscpCommand. init() must run first: it requests a 32-byte status block and rejects the printer
 * unless the status-kind byte is 0. It then selects ESC/P mode, resets and sets portrait before
 * handing on to AbstractPrinter.init. print() sends the receipt through a buffered stream, lets
 * processInputStream write the text, feeds the page, then reads a second status block and reports
 * success or a decoded failure to the listener. The escpCommand and currentCharStyle fields are
 * set by print() and reused by the toggle methods, so the toggles depend on print() having created
 * the command object first.
 */
package com.dralavio.mobileworker.printing.brother;

import android.util.Log;

import com.dralavio.mobileworker.printing.AbstractPrinter;
import com.dralavio.mobileworker.printing.Printer;
import com.dralavio.mobileworker.printing.PrinterException;
import com.dralavio.mobileworker.printing.PrinterListener;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BrotherPrinter  extends AbstractPrinter implements Printer {

	private static final String TAG = "BrotherPrinter";

	/**
	 * Byte offsets inside the 32-byte status block returned by readStatus.
	 */
	private static final int STATUS_PRINTER_KIND_POS = 4;
	private static final int STATUS_STATUS_KIND_POS = 18;
	private static final int STATUS_ERROR_INFO1_POS = 8;
	private static final int STATUS_ERROR_INFO2_POS = 9;

	/**
	 * Shift that moves error byte 2 above error byte 1 when print() forms the lookup number.
	 */
	private static final int LENGTH_OF_BYTE = 8;

	/**
	 * Milliseconds; init waits this long after the status request, and print waits ten times as
	 * long (5000 ms) before reading the result.
	 */
	private static final int PRINTER_STATUS_WAIT = 500;

    //global formatting
    public static final byte GLOBAL_FORMATTING_BOLD = 0x08;
    public static final byte GLOBAL_FORMATTING_ITALIC = 0x40;
    public static final byte GLOBAL_FORMATTING_UNDERLINE = (byte) 0x80;
    //global formatting configurations
    private static final int GLOBAL_FORMATTING_12CPI = 0x01;
    private static final int GLOBAL_FORMATTING_PROPORTIONAL = 0x02;


	/**
	 * Zero-filled until init stores the printer's reply, so calling type() before init reports
	 * UNKNOWN.
	 */
	private byte[] printerStatus = new byte[32];

	private EscpCommand escpCommand;
	
	/**
	 * Current ESC ! flag byte; the bold and italic toggles change one bit and resend the whole
	 * byte so the other flags survive.
	 */
	private byte currentCharStyle = 0x00;

	public BrotherPrinter(InputStream printerInput, OutputStream printerOutput) {
		super(printerInput, printerOutput);
	}

	public BrotherPrinter(InputStream printerInput, OutputStream printerOutput, PrinterListener listener) {
		super(printerInput, printerOutput, listener);
	}

	@Override
	public PrinterType type() throws PrinterException {
		// Printer-kind byte of the status read during init; only codes 0x33 and 0x34 are
		// recognised.
		byte typeCode = printerStatus[STATUS_PRINTER_KIND_POS];
		switch (typeCode) {
			case 0x33:
				return PrinterType.BROTHER_MW140BT;
			case 0x34:
				return PrinterType.BROTHER_MW260;
			default:
				return PrinterType.UNKNOWN;
		}
	}

	@Override
	public void init() throws PrinterException {
		Log.v(TAG, "init()");
		try {
			Log.v(TAG, "request printer status...");
			// Local command object writing to the printer output stream, separate from the
			// escpCommand field that print() creates.
			EscpCommand command = new EscpCommand(getPrinterOutputStream());
			command.escpRequestPrinterStatus();
			Log.v(TAG, "thread sleep...");
			try {
				// Gives the printer time to answer before readStatus starts polling; an interrupt
				// just shortens the wait.
				Thread.sleep(PRINTER_STATUS_WAIT);
			} catch (InterruptedException e) {}
			Log.v(TAG, "read status...");
			// Ten-second timeout, polled in 100 ms steps.
			printerStatus = readStatus(10);
			Log.v(TAG, "status read: " + new String(printerStatus));

			//check status
			if (printerStatus[STATUS_STATUS_KIND_POS] != 0) {
				String message = String.format(
					"Printer not ready. Error table 1:code %02x, error table 2: %02x",
					printerStatus[STATUS_ERROR_INFO1_POS],
					printerStatus[STATUS_ERROR_INFO2_POS]);
				throw new PrinterException(message);
			}
			Log.v(TAG, "escape - initialise...");
			// The mode must be ESC/P before the ESC/P initialise and orientation commands that
			// follow are sent.
			command.escpCommandMode(EscpCommand.COMMAND_MODE_ESC_P);
			command.escpInitialize();
            command.escpOrientation(EscpCommand.ORIENTATION_PORTRAIT);
			Log.v(TAG, "init finished");
			// Reached only when the status check passed and every setup command was written.
			super.init();
		} catch (IOException e) {
			throw new PrinterException(e);
		}
	}

	/**
	 * With a non-zero timeout, polls available() every 100 ms for up to timeOutInSeconds*1000/100
	 * rounds (10 s gives 100) and throws if nothing arrived; with zero it goes straight to
	 * reading. It then reads exactly 32 bytes with blocking read() calls, and on end of stream
	 * throws an exception reporting how many bytes were read.
	 */
	private byte[] readStatus(int timeOutInSeconds) throws IOException, PrinterException {
		byte[] result = new byte[32];
		if(timeOutInSeconds!=0) {
			Log.v(TAG, "wait for available bytes...");
			int interval = 100;
			int iterations = timeOutInSeconds * 1000 / interval;
			int counter = 0;
			int availableBytes = 0;
			while ((availableBytes = getPrinterInputStream().available()) == 0 && counter < iterations) {
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
				}
				counter++;
			}
			Log.v(TAG, "bytes available: " + availableBytes);
			Log.v(TAG, "timeout retries: " + counter);
			if(availableBytes==0){
				Log.v(TAG, "timed out while waiting for printer to respond");
				throw new PrinterException("timed out while waiting for status response!");
			}
		} else {
			Log.v(TAG,"timeout disabled - skipping to read bytes");
		}
		Log.v(TAG, "reading status...");
		for (int i = 0; i < 32; i++) {
			int data = getPrinterInputStream().read();
			if(data==-1){
				throw new PrinterException("Reached end of stream before reading print state, bytes read " + i);
			}
			result[i] = (byte) data;
		}
		Log.v(TAG, "full status read");
		return result;
	}

	@Override
	public boolean print(String receiptText) throws PrinterException {
		// Uses the platform default charset to turn the receipt into bytes.
		ByteArrayInputStream receiptInputStream = new ByteArrayInputStream(receiptText.getBytes());
		try {
			// The stream is buffered, so the flush after the page feed is what pushes the job out
			// before the status wait.
			BufferedOutputStream receiptOutputStream = new BufferedOutputStream(getPrinterOutputStream());
			escpCommand = new EscpCommand(receiptOutputStream);

			// Cancels the outline and shadow styles.
			escpCommand.escpCharacterStyle(0);
            // 0x01 | 0x02 = 0x03, selecting 12 cpi with proportional spacing as the base for later
            // bold and italic bits.
            currentCharStyle = GLOBAL_FORMATTING_12CPI | GLOBAL_FORMATTING_PROPORTIONAL;
			escpCommand.escpGlobalFormatting(currentCharStyle);
			
			escpCommand.escpSpecifyAbsoluteVerticalPosition(0);
			escpCommand.escpSpecifyAbsoluteHorizontalPosition(0);
			
			// Text and inline formatting go out through the same buffered stream here, so they sit
			// between the setup commands and the page feed.
			processInputStream(receiptInputStream, receiptOutputStream);

			escpCommand.escpPageFeed();
			receiptOutputStream.flush();
			try {
				Thread.sleep(PRINTER_STATUS_WAIT * 10);
			} catch (InterruptedException e) {}

			// Timeout 0 skips polling; the 5 s sleep above is the only wait before the blocking
			// reads.
			byte[] status = readStatus(0);
			// Success needs status-kind 1 here, whereas init requires 0.
			boolean result = status[STATUS_STATUS_KIND_POS] == 1;
			if (result) {
				if (getListener() != null) {
					getListener().printSuccess();
				}	
			} else {
				Log.w(TAG, "Print failed, error 1 0x" + Integer.toHexString(status[STATUS_ERROR_INFO1_POS])
						+ " error 2 0x" + Integer.toHexString(status[STATUS_ERROR_INFO2_POS]));
				if (getListener() != null) {
                    // Masks each byte with 0xff to stop sign extension, then puts byte 2 high;
                    // info2 0x40 and info1 0x00 give 0x4000, which maps to FEED_ERROR.
                    int errNo = (((status[STATUS_ERROR_INFO2_POS] & 0xff) << LENGTH_OF_BYTE) |  (status[STATUS_ERROR_INFO1_POS] & 0xff));
					// Zero-padded four hex digits, e.g. 0x0400 becomes "0400".
					String userErrorInfo = String.format("%04x", errNo);
                    String vendorErrorInfo = BrotherErrorInfoBuilder.getVendorDescription(errNo);
                    PrinterListener.FailureReason failureReason = BrotherErrorInfoBuilder.getFailureReason(errNo);
					getListener().printFailed(failureReason, userErrorInfo, vendorErrorInfo);
				}
			}
			return result;
		} catch (IOException e) {
			throw new PrinterException(e);
		}
	}

	@Override
	protected void toggleBold(boolean bold) throws IOException {
		if (bold) {
			currentCharStyle |= GLOBAL_FORMATTING_BOLD;
		} else {
			currentCharStyle &= ~GLOBAL_FORMATTING_BOLD;
		}
		escpCommand.escpGlobalFormatting(currentCharStyle);
	}

	@Override
	protected void toggleItalic(boolean italic) throws IOException {
		if (italic) {
			currentCharStyle |= GLOBAL_FORMATTING_ITALIC;
		} else {
			currentCharStyle &= ~GLOBAL_FORMATTING_ITALIC;
		}
        escpCommand.escpGlobalFormatting(currentCharStyle);
	}

	@Override
	protected void toggleUnderline(boolean underline) throws IOException {
		if (underline) {
            escpCommand.escpUnderlining(EscpCommand.UNDERLINING_TWO_DOTS);
		} else {
            escpCommand.escpUnderlining(EscpCommand.UNDERLINING_CANCELLED);
		}
	}

}
