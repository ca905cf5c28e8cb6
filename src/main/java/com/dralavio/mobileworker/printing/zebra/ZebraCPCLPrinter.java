package com.dralavio.mobileworker.printing.zebra;

import com.dralavio.mobileworker.printing.AbstractPrinter;
import com.dralavio.mobileworker.printing.Printer;
import com.dralavio.mobileworker.printing.PrinterException;
import com.dralavio.mobileworker.printing.PrinterListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of the <code>AbstractPrinter</code> class for Printers which use CPCL command set.
 *
 */
public class ZebraCPCLPrinter extends AbstractPrinter {

    /**
     * Create an instance of the Zebra printer implementation.
     *
     * @param inStream
     *            printer input stream
     * @param outStream
     *            printer output stream
     */
    public ZebraCPCLPrinter(InputStream inStream, OutputStream outStream) {
        super(inStream, outStream);
    }

    /**
     * Create an instance of the Zebra printer implementation.
     *
     * @param inStream
     *            printer input stream
     * @param outStream
     *            printer output stream
     * @param listener
     *            printer listener instance
     */
    public ZebraCPCLPrinter(InputStream inStream, OutputStream outStream, PrinterListener listener) {
        super(inStream, outStream, listener);
    }

    @Override
    public Printer.PrinterType type() throws PrinterException {
        return Printer.PrinterType.ZEBRA_CPCL;
    }

    @Override
    public void init() throws PrinterException {
        // Base initialisation runs first. These settings are then sent once per init, not once per
        // print job.
        super.init();

        OutputStream outStream = getPrinterOutputStream();

        try {
            // Tell the device which regional settings to use for accented and extended characters.
            outStream.write("! U1 COUNTRY UK\r\n".getBytes());

            // Tell the page width
            outStream.write("! U1 PAGE-WIDTH 720\r\n".getBytes());
            
        } catch (IOException e) {
            throw new PrinterException(e);
        }
    }

    @Override
    public boolean print(String openESCPData) throws PrinterException {
        InputStream printerDataStream = new ByteArrayInputStream(openESCPData.getBytes());
        OutputStream outStream = getPrinterOutputStream();

        try {
            // indicates the beginning of the page
            outStream.write("! U1 BEGIN-PAGE\r\n".getBytes());

            // font and line spacing
            outStream.write("! U1 SETLP 5 0 24\r\n".getBytes());

            // transmit to printer
            processInputStream(printerDataStream, outStream);

            printerDataStream.close();

            // indicates the ending of the page
            outStream.write("! U1 END-PAGE\r\n".getBytes());

            outStream.flush();
            try {
                // This is a fixed 5 s pause, and success is reported without querying the printer.
                // An interrupt only shortens the pause.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                // do nothing
            }
            
            if (getListener() != null) {
                getListener().printSuccess();
            }
            
            return true;
        } catch (IOException e) {
            if (getListener() != null) {
                getListener().printFailed(PrinterListener.FailureReason.PRINTER_ERROR, null,
                        "Error Occurred while printing.");
            }
        }
        
        return false;
    }

    @Override
    protected void toggleBold(boolean isBold) throws IOException {
        // Each toggle is a complete CRLF-terminated command line.
        if (isBold) {
            getPrinterOutputStream().write("! U1 SETBOLD 1\r\n".getBytes());
        } else {
            getPrinterOutputStream().write("! U1 SETBOLD 0\r\n".getBytes());
        }
    }

    @Override
    protected void toggleUnderline(boolean isUnderline) throws IOException {
        if (isUnderline) {
            getPrinterOutputStream().write("! U1 UNDERLINE ON\r\n".getBytes());
        } else {
            getPrinterOutputStream().write("! U1 UNDERLINE OFF\r\n".getBytes());
        }
    }

    @Override
    protected void toggleItalic(boolean isItalic) throws IOException {
        // No-op
    }
}
