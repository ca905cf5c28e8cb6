/*
 * Adapts the shared FTPAndroidLib instance to AbstractPrinter, turning text templates into printer
 * output and reporting the outcome to the PrinterListener. init starts the library with this
 * object as its MessageListener, then waits until the printer reports the latest frame. print
 * either streams the whole template in roll mode, or splits it into 30-line pages, each framed by
 * startPage and printPage(END_PAGEMODE). The style toggles write escape bytes into
 * bufferedOutputStream, which print and printPage assign before calling processInputStream.
 * handleMessage records failureReason and errorMessage from status messages, and the listener
 * receives these when a wait returns ERROR_FAILED.
 */
package com.dralavio.mobileworker.printing.fujitsu;

import android.graphics.Point;
import android.graphics.Rect;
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
import java.util.ArrayList;
import java.util.Iterator;

public class FujitsuPrinter extends AbstractPrinter implements Printer, MessageListener {

    private static final String TAG = "FujitsuPrinter";
    private FTPAndroidLib ftpAndroidLib;
    /**
     * Set by handleMessage and read when a print fails. A value stays until a later status message
     * overwrites it.
     */
    private PrinterListener.FailureReason failureReason = PrinterListener.FailureReason.UNKNOWN;
    private String errorMessage = "unknown";

    /**
     * Recreated for each roll-mode print and for each page, and null before the first print, so
     * the toggle methods work only after it has been set.
     */
    OutputStream bufferedOutputStream;

    public FujitsuPrinter(InputStream in, OutputStream out) {
        super(in, out);
    }

    @Override
    public void init() throws PrinterException {
        ftpAndroidLib = FTPAndroidLib.getInstance();
        try {
            ftpAndroidLib.startPrinter(getPrinterInputStream(), getPrinterOutputStream(), this);
        } catch (IOException e) {
            throw new PrinterException(e);
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ftpAndroidLib.setPrintSpeed(FTPAndroidLib.PRINTSPEED_LOW);

        // The speed command is the most recent frame, so waiting for getLastFsr confirms the
        // printer has reached it, for up to about 180 seconds with DEFAULT_TIMEOUT. super.init
        // runs only on success; every other result throws.
        int res = ftpAndroidLib.waitForFsr(ftpAndroidLib.getLastFsr(), FTPAndroidLib.DEFAULT_TIMEOUT);
        switch(res) {
            case FTPAndroidLib.ERROR_SUCCESS:
                break;
            case FTPAndroidLib.ERROR_FAILED:
                throw new PrinterException("initialisation failed");
            case FTPAndroidLib.ERROR_TIMEOUT:
                throw new PrinterException("timed out waiting for printer to initialise");
            case FTPAndroidLib.ERROR_ILLEGALPARAMETER:
                throw new PrinterException("illegal parameter supplied to waitForFsr method");
            default:
                throw new PrinterException("unrecognised response code!");
        }

        super.init();
    }

    @Override
    protected void toggleBold(boolean enabled) throws IOException {
        byte[] message = new byte[3];

        message[0] = 0x1B;
        message[1] = 0x45;
        message[2] = (byte) (enabled ? 1 : 0);

        // Written into the buffered stream, so these bytes stay in order with the surrounding text
        // instead of going straight through BTComm.
        bufferedOutputStream.write(message);
    }

    @Override
    protected void toggleItalic(boolean enabled) throws IOException {
        //nothing is sent to this printer for italics
        return;
    }

    @Override
    protected void toggleUnderline(boolean enabled) throws IOException {
        byte[] message = new byte[3];
        message[0] = 0x1B;
        message[1] = 0x2D;
        message[2] = (byte) (enabled ? 1 : 0);

        bufferedOutputStream.write(message);
    }

    @Override
    public PrinterType type() throws PrinterException {
        return Printer.PrinterType.FUJITSU_FTP638WSL110;
    }

    @Override
    public boolean print(String template) throws PrinterException {
        if(getPrintMode() == Printer.PrintMode.PRINT_MODE_ROLL) {
            Log.v(TAG, "printing full page in roll mode");
            //treat data as though it were to be printed in roll mode
            try {
                // The text goes to the output stream directly rather than through BTComm. getBytes
                // uses the platform default charset.
                bufferedOutputStream = new BufferedOutputStream(getPrinterOutputStream());
                processInputStream(new ByteArrayInputStream(template.getBytes()), bufferedOutputStream);
                bufferedOutputStream.flush();

                // The four line feeds go through BTComm after the flush, so they follow the text.
                // waitPrintEnd then waits for the frame that getLastFsr would report.
                ftpAndroidLib.linefeedPaper(4);

                int res = ftpAndroidLib.waitPrintEnd(FTPAndroidLib.DEFAULT_TIMEOUT);

                // With DEFAULT_TIMEOUT, waitPrintEnd can only return these three codes. On
                // failure, the listener gets the last recorded reason, with errorMessage passed as
                // both text arguments.
                switch (res) {
                    case FTPAndroidLib.ERROR_SUCCESS:
                        if (getListener() != null) {
                            getListener().printSuccess();
                        }
                        break;
                    case FTPAndroidLib.ERROR_FAILED:
                        if (getListener() != null) {
                            getListener().printFailed(failureReason, errorMessage, errorMessage);
                        }
                        return false;
                    case FTPAndroidLib.ERROR_TIMEOUT:
                        throw new PrinterException("timed out waiting for print to finish!");
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new PrinterException(e);
            }

        } else {
            Log.v(TAG, "printing in page mode");
            ArrayList<String> pages = getPages(template);
            Iterator<String> iter = pages.iterator();
            // Pages print in order, and the first failure stops the rest. printPage has already
            // told the listener about that failure, so printSuccess is called only once, after
            // every page.
            while (iter.hasNext()) {
                if (!printPage(iter.next())) {
                    Log.v(TAG, "page print failed");
                    return false; // some error occured
                }
                Log.v(TAG, "page print successful");
                if (iter.hasNext()) {
                    //this is not the last page so leave plenty of time before continuing
                    try {
                        Log.v(TAG, "sleeping thread...");
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.v(TAG, "all pages printed successfully");
            //all done!
            if (getListener() != null) {
                getListener().printSuccess();
            }

        }

        return true;
    }

    private boolean printPage(String page) throws PrinterException {
        // Rect(5, 0, 570, 910) gives a 566 × 911 region, inside startPage's 576 × 1920 limits. The
        // print position then moves to (0, 40) inside it.
        ftpAndroidLib.startPage(new Rect(5, 0, 570, 910)); //arbitrary to some extent but does have to fit on page!
        ftpAndroidLib.setAbsolutePosition(new Point(0, 40));

        try {
            bufferedOutputStream = new BufferedOutputStream(getPrinterOutputStream());
            processInputStream(new ByteArrayInputStream(page.getBytes()), bufferedOutputStream);
            bufferedOutputStream.flush();

            // END_PAGEMODE prints the page and leaves page mode, so the next page's startPage is
            // not refused with ERROR_ALREADYPAGEMODE.
            ftpAndroidLib.printPage(FTPAndroidLib.END_PAGEMODE);

            int res = ftpAndroidLib.waitPrintEnd(FTPAndroidLib.DEFAULT_TIMEOUT);

            switch (res) {
                case FTPAndroidLib.ERROR_SUCCESS:
                    return true;
                case FTPAndroidLib.ERROR_FAILED:
                    if (getListener() != null) {
                        getListener().printFailed(failureReason, errorMessage, errorMessage);
                    }
                    return false;
                case FTPAndroidLib.ERROR_TIMEOUT:
                    throw new PrinterException("timed out waiting for print to finish!");
            }
        } catch (IOException e) {
            throw new PrinterException(e);
        }

        return false;
    }

    @Override
    public void handleMessage(int type, int message, byte[] data) {
        switch(type) {
            case FTPAndroidLib.PRINTERDATA_STATUS:
                Log.d(TAG, "printer status message received");
                // Offline is only logged; it does not set a failure reason.
                if((data[1] & 0x08) != 0) {
                    Log.d(TAG, "printer offline");
                }
                // Later checks overwrite earlier ones, so with several bits set the last match
                // wins. For example, data[2] = 0x05 reports cover open, not low battery, and no
                // paper overrides everything above it.
                if((data[2] & 0x01) != 0) {
                    failureReason = PrinterListener.FailureReason.LOW_BATTERY;
                    errorMessage = "low battery";
                }
                if((data[2] & 0x02) != 0)  {
                    failureReason = PrinterListener.FailureReason.COMMS_ERROR;
                    errorMessage = "receive data error";
                }
                if((data[2] & 0x04) != 0) {
                    failureReason = PrinterListener.FailureReason.COVER_OPEN;
                    errorMessage = "cover open";
                }
                if((data[2] & 0x20) != 0) {
                    failureReason = PrinterListener.FailureReason.PRINTER_ERROR;
                    errorMessage = "hardware error";
                }
                if((data[2] & 0x40) != 0) {
                    failureReason = PrinterListener.FailureReason.PRINT_HEAD_OVERHEATED;
                    errorMessage = "head temperature error";
                }
                if((data[2] & 0x80) != 0) {
                    failureReason = PrinterListener.FailureReason.ADAPTER_OVERVOLTAGE_LIMIT;
                    errorMessage = "power voltage error";
                }
                if((data[3] & 0x04) != 0) {
                    failureReason = PrinterListener.FailureReason.FEED_ERROR;
                    errorMessage = "no paper";
                }


                break;
            case FTPAndroidLib.PRINTERDATA_FIRMWAREVERSION:
                Log.i(TAG, "received printer firmware version");
                break;
            default:
                break;
        }
    }

    /**
     * Splits on newlines into pages of 30 lines and trims each page, so 65 lines give pages of 30,
     * 30 and 5. String.split drops trailing empty strings, and trim removes blank lines at a
     * page's edges, so a page can print fewer than 30 lines. An empty template still gives one
     * empty page.
     */
    private ArrayList<String> getPages(String input) {
        ArrayList<String> pages = new ArrayList<>();

        String[] lines = input.split("\n");

        String page = "";
        for (int lineNum=0; lineNum<lines.length; lineNum++) {
            if(lineNum>0 && lineNum % 30 == 0) {
                pages.add(page.trim());
                page = "";
            }
            page += lines[lineNum] + "\n";
        }
        if(!page.isEmpty()) {
            pages.add(page.trim());
        }
        return pages;
    }

}
