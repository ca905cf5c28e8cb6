package com.dralavio.mobileworker.printing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

abstract public class AbstractPrinter implements Printer {
	private PrintMode printMode = PrintMode.PRINT_MODE_DEFAULT;

	private InputStream printerInputStream;
	private OutputStream printerOutputStream;
	private PrinterListener listener;

	/**
	 * Value of each uppercase hex digit; lowercase input is uppercased before the lookup.
	 */
	private static final Map<Character,Byte> hexToByteMap = new HashMap<Character, Byte>();
	static {
		hexToByteMap.put('0', (byte)0x0);
		hexToByteMap.put('1', (byte)0x1);
		hexToByteMap.put('2', (byte)0x2);
		hexToByteMap.put('3', (byte)0x3);
		hexToByteMap.put('4', (byte)0x4);
		hexToByteMap.put('5', (byte)0x5);
		hexToByteMap.put('6', (byte)0x6);
		hexToByteMap.put('7', (byte)0x7);
		hexToByteMap.put('8', (byte)0x8);
		hexToByteMap.put('9', (byte)0x9);
		hexToByteMap.put('A', (byte)0xA);
		hexToByteMap.put('B', (byte)0xB);
		hexToByteMap.put('C', (byte)0xC);
		hexToByteMap.put('D', (byte)0xD);
		hexToByteMap.put('E', (byte)0xE);
		hexToByteMap.put('F', (byte)0xF);
	}

	public AbstractPrinter(InputStream printerInputStream,
			OutputStream printerOutputStream) {
		super();
		this.printerInputStream = printerInputStream;
		this.printerOutputStream = printerOutputStream;
	}

	public AbstractPrinter (InputStream printerInputStream,
			OutputStream printerOutputStream, PrinterListener listener) {
		super();
		this.printerInputStream = printerInputStream;
		this.printerOutputStream = printerOutputStream;

		this.listener = listener;
	}

	public InputStream getPrinterInputStream() {
		return printerInputStream;
	}

	public OutputStream getPrinterOutputStream() {
		return printerOutputStream;
	}

	@Override
	public void setPrintMode(PrintMode printMode) {
		this.printMode = printMode;
	}

	public PrintMode getPrintMode() {
		return printMode;
	}

	@Override
	public void init() throws PrinterException {
		if(this.listener != null) {
			listener.initCompleted(this);
		}
	}

	@Override
	public void setPrinterListener(PrinterListener listener) {
		this.listener = listener;
	}

	public PrinterListener getListener() {
		return listener;
	}

	abstract protected void toggleBold(boolean value) throws IOException;

	abstract protected void toggleItalic(boolean value) throws IOException;

	abstract protected void toggleUnderline(boolean value) throws IOException;

	protected void processInputStream(InputStream inputStream, OutputStream outputStream)
			throws IOException, PrinterException {
		byte data[] = new byte[1];
		int b;
		// The formatting flags last across the whole stream. Each escape flips its flag and passes
		// the new value to the subclass.
		boolean isUnderline = false, isItalic = false, isBold = false, isCaret = false;
		StringBuffer binarySB = null;

		while((b = inputStream.read()) != -1) {
			data[0] = (byte) b;

			if(isCaret) {
				isCaret = false;

				// A caret followed by any other byte drops both bytes.
				switch(data[0]) {
				case (byte)'!':
					// The first ^! opens a hex section and the second decodes it, so ^!0A41^!
					// writes the two bytes 0x0A and 0x41.
					if(binarySB == null) {
						binarySB = new StringBuffer();
					} else {
						processBinaryData(binarySB, outputStream);
						binarySB = null;
					}
					break;
				case (byte)'^':
					// Inside an open hex section, ^^ still goes straight to the output rather than
					// into the buffer.
					outputStream.write(data[0]);
					break;
				case (byte)'B':
					isBold = !isBold;
					toggleBold(isBold);
					break;
				case (byte)'I':
					isItalic = !isItalic;
					toggleItalic(isItalic);
					break;
				case (byte)'U':
					isUnderline = !isUnderline;
					toggleUnderline(isUnderline);
					break;
				}
			} else {
				if(data[0] == (byte)'^') {
					isCaret = true;
				} else {
					// While a hex section is open, bytes are buffered as characters instead of
					// written. A section still open at the end of the stream is dropped.
					if(binarySB != null) {
						binarySB.append((char)data[0]);
					} else {
						outputStream.write(data[0]);
					}
				}
			}
		}
	}

	private void processBinaryData(StringBuffer binaryData, OutputStream outputStream)
			throws PrinterException, IOException {

		// Throws NumberFormatException for an empty section, a non-hex character or an odd digit
		// count. Any bytes before the section have already been written.
		if(!binaryData.toString().matches("^[\\da-fA-F]+$") || binaryData.toString().length()%2 != 0) {
			throw new NumberFormatException();
		}

		char[] hexPair = binaryData.toString().toCharArray();
		byte[] rawData = new byte[hexPair.length/2];

		for(int i=0; i<rawData.length; i++) {
			char c1 = hexPair[2*i];
			char c2 = hexPair[2*i+1];

			byte b1 = hexToByteMap.get(Character.toUpperCase(c1));
			byte b2 = hexToByteMap.get(Character.toUpperCase(c2));

			// The first digit fills the top four bits, so 'a' followed by '5' gives 0xA5.
			rawData[i] = (byte)((b1 << 4) | (b2 & 0x0f));
		}

		outputStream.write(rawData);
	}
}
