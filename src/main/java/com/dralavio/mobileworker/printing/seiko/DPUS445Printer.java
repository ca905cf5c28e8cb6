package com.dralavio.mobileworker.printing.seiko;

import com.dralavio.mobileworker.printing.AbstractPrinter;
import com.dralavio.mobileworker.printing.Printer;
import com.dralavio.mobileworker.printing.PrinterException;
import com.dralavio.mobileworker.printing.PrinterListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of the {@link com.dralavio.mobileworker.printing.Printer} interface for the DPUS445 Seiko
 * model printer.
 *
 */
public class DPUS445Printer extends AbstractPrinter {
    /**
     * Select double strike one display printing
     */
    public static final byte[] ESCP_SELECT_EMPHASIZED = { 0x1B, 0x45 };

    /**
     * Deselect double strike one display printing mode
     */
    public static final byte[] ESCP_DESELECT_EMPHASIZED = { 0x1B, 0x46 };

    /**
     * Select Undelrline controls
     */
    private static final byte[] ESCP_SELECT_UNDERLINE = { 0x1B, 0x2D };


    /**
     * Create an instance of the Seiko DPUS445 printer implementation.
     *
     * @param inStream
     *            printer input stream
     * @param outStream
     *            printer output stream
     */
    public DPUS445Printer(final InputStream inStream, final OutputStream outStream) {
        super(inStream, outStream);
    }

    /**
     * Create an instance of the Seiko DPUS445 printer implementation.
     *
     * @param inStream
     *            printer input stream
     * @param outStream
     *            printer output stream
     * @param listener
     *            printer listener instance
     */
    public DPUS445Printer(final InputStream inStream, final OutputStream outStream, final PrinterListener listener) {
        super(inStream, outStream, listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Printer.PrinterType type() throws PrinterException {
        return Printer.PrinterType.SEIKO_DPUS445;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init() throws PrinterException {
        // Base initialisation runs before any mode command is written to the printer.
        super.init();

        try {
            OutputStream outStream = getPrinterOutputStream();
            InputStream inStream = getPrinterInputStream();


            // Select ESC/P mode
            final byte[] escPMode = { 0x1B, 0x40 };
            // This is sent first so that the VFU and page-length settings that follow apply in
            // ESC/P mode.
            outStream.write(escPMode);


            // Set bit image mode to VFU driven
            final byte[] vfuDriven = { 0x12, 0x76 };
            outStream.write(vfuDriven);

            //read response
            byte response[] = new byte[3];
            // The reply is read only to take it off the input stream so it does not sit ahead of
            // later replies. Its content is not inspected.
            inStream.read(response);

            // go to previous line using VFU command
            final byte[] previousLine = { 0x12, 0x72 };
            outStream.write(previousLine);

            //read response
            response = new byte[6];
            // This takes this command's reply off the stream before the next command. The bytes
            // are not checked.
            inStream.read(response);


            // page length use 1/8 inch units is required when vfu driven is on
            final byte[] useEighthInchUnits = { 0x1B, 0x52, 0x03 };
            // This must come after the VFU-driven setting, because the page length depends on that
            // mode being on.
            outStream.write(useEighthInchUnits);

        } catch (IOException e) {
            throw new PrinterException(e);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean print(final String openESCPData) throws PrinterException {
        // The text is encoded with the platform default charset before it is sent.
        InputStream printerDataStream = new ByteArrayInputStream(openESCPData.getBytes());
        try {
            // transmit to printer
            processInputStream(printerDataStream, getPrinterOutputStream());

            printerDataStream.close();
            // Flushing before the wait makes sure the whole job has left the stream before the
            // fixed delay starts.
            getPrinterOutputStream().flush();
            try {
                // This is a fixed 5 s pause, and no status is read from the printer. An interrupt
                // ends the pause early and is kept for the caller.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            
            if (getListener() != null) {
                getListener().printSuccess();
            }
            
            // True means the data was written and flushed. It does not mean the printer confirmed
            // the print.
            return true;
        } catch (IOException e) {
            if (getListener() != null) {
                getListener().printFailed(PrinterListener.FailureReason.PRINTER_ERROR, null,
                        "Error Occurred while printing.");
            }
        }
        
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void toggleBold(final boolean isBold) throws IOException {
        if (isBold) {
            getPrinterOutputStream().write(ESCP_SELECT_EMPHASIZED);
        } else {
            getPrinterOutputStream().write(ESCP_DESELECT_EMPHASIZED);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void toggleUnderline(final boolean isUnderline) throws IOException {
        // The underline command takes a one-byte argument: 1 turns underline on and 0 turns it
        // off. Only the low byte of the int is written.
        getPrinterOutputStream().write(ESCP_SELECT_UNDERLINE);
        getPrinterOutputStream().write(isUnderline ? 0x1 : 0x0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void toggleItalic(final boolean isItalic) throws IOException {
        // not implemented yet

    }
}
