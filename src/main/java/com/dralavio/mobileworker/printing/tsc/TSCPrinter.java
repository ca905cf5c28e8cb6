/*
 * Prints plain text on a TSC label printer through TSCLib. init builds TSCLib over the parent's
 * streams, starting its status-reading thread, and only then calls super.init. print drops caret
 * formatting markers, cuts the text into pages of up to 30 lines and sends each page, waiting for
 * the printer's status to show it finished before sending the next. A failed page ends the run,
 * maps TSCLib's last failure status to a listener reason and returns false. A timeout throws
 * PrinterException instead. The bold, italic and underline toggles write nothing.
 */
package com.dralavio.mobileworker.printing.tsc;

import android.util.Log;

import com.dralavio.mobileworker.printing.AbstractPrinter;
import com.dralavio.mobileworker.printing.Printer;
import com.dralavio.mobileworker.printing.PrinterException;
import com.dralavio.mobileworker.printing.PrinterListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implementation of the <code>Printer</code> interface for TSC printers.
 * 
 * 
 */
public class TSCPrinter extends AbstractPrinter implements Printer {

    private static final String TAG = "TSCPrinter";
    /**
     * Assigned only in init, so print must not be called before init.
     */
    private TSCLib tscLib;

    public TSCPrinter(InputStream inStream, OutputStream outStream) {
        super(inStream, outStream);
    }

    @Override
    public void init() throws PrinterException {
        // TSCLib shares these streams, and from here on its comm thread consumes bytes from the
        // input stream to track status.
        tscLib = new TSCLib(getPrinterInputStream(), getPrinterOutputStream());
        tscLib.init();
        super.init();
    }

    @Override
    public Printer.PrinterType type() throws PrinterException {
        return Printer.PrinterType.TSC_ALPHA_3RB;
    }

    @Override
    public boolean print(String data) throws PrinterException {
        // strip all printer commands
        String strippedData = data.replaceAll("(\\^)(B|U|I|!)", "");
        // Text such as "^Bx^!y" has already become "xy". An input of only newlines, such as
        // "\n\n", splits into no lines, so no page is sent and the listener still gets
        // printSuccess.
        ArrayList<String> pages = getPages(strippedData);

        Iterator<String> iterator = pages.iterator();
        while (iterator.hasNext()) {
            String page = iterator.next();
            // printPage returns false only for RESULT_FAILED. A timeout throws instead, leaving
            // this method without notifying the listener.
            if (printPage(page)) {
                Log.v(TAG, "page print successful");
            } else {
                Log.v(TAG, "page print failed");
                PrinterListener.FailureReason reason;
                String message;
                
                // Combined states are folded into one reason. For example, 0x0B (ribbon, jam and
                // head) is reported as PAPER_JAM. Any status not listed becomes UNKNOWN.
                switch (tscLib.getLastFailureStatus()) {
                case 0x01:
                    reason = PrinterListener.FailureReason.COVER_OPEN;
                    message = "Head opened";
                    break;
                case 0x02:
                    reason = PrinterListener.FailureReason.PAPER_JAM;
                    message = "Paper jam";
                    break;
                case 0x03:
                    reason = PrinterListener.FailureReason.PAPER_JAM;
                    message = "Paper jam and head opened";
                    break;
                case 0x04:
                    reason = PrinterListener.FailureReason.OUT_OF_PAPER;
                    message = "Out of paper";
                    break;
                case 0x05:
                    reason = PrinterListener.FailureReason.OUT_OF_PAPER;
                    message = "Out of paper and head opened";
                    break;
                case 0x08:
                    reason = PrinterListener.FailureReason.OUT_OF_RIBBON;
                    message = "Out of ribbon";
                    break;
                case 0x09:
                    reason = PrinterListener.FailureReason.COVER_OPEN;
                    message = "Out of ribbon and head opened";
                    break;
                case 0x0A:
                    reason = PrinterListener.FailureReason.PAPER_JAM;
                    message = "Out of ribbon and paper jam";
                    break;
                case 0x0B:
                    reason = PrinterListener.FailureReason.PAPER_JAM;
                    message = "Out of ribbon, paper jam and head opened";
                    break;
                case 0x0C:
                    reason = PrinterListener.FailureReason.OUT_OF_PAPER;
                    message = "Out of ribbon and out of paper";
                    break;
                case 0x0D:
                    reason = PrinterListener.FailureReason.OUT_OF_PAPER;
                    message = "Out of ribbon, out of paper and head opened";
                    break;
                default:
                    reason = PrinterListener.FailureReason.UNKNOWN;
                    message = "Error";
                }
                
                if (getListener() != null) {
                    // The same text is passed as both message arguments.
                    getListener().printFailed(reason, message, message);
                }
                
                // Later pages are never sent once one page fails.
                return false;
            }
            
            // The pause runs only between pages, so a single page returns without any extra wait.
            if (iterator.hasNext()) {
                // sleep for 3 seconds (arbitrary) to allow printer to finish last page and be ready for next page
                try {   
                    Log.v(TAG, "sleeping thread...");
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.v(TAG, "all pages printed successfully");
        
        // Reached only when every page returned true.
        if (getListener() != null) {
            getListener().printSuccess();
        }

        return true;
    }
    
    /**
     * Print a single page.
     * @param page text data to be printed.
     * @throws PrinterException if the printer does not finish in time
     */
    private boolean printPage(String page) throws PrinterException {
        Log.v(TAG, "attempting to print page...");
        // send print job to printer
        tscLib.print(page);

        // wait for print success (max timeout is 10 sec)
        int result = tscLib.waitPrintEnd(10);
        if (result == TSCLib.RESULT_SUCCESS) {
            Log.v(TAG, "page print success");
            return true;
        } else if (result == TSCLib.RESULT_TIMEOUT) {
            Log.v(TAG, "timed out waiting for print");
            // waitPrintEnd(10) polls 50 times at 200 ms before giving up.
            throw new PrinterException("timed out waiting for print to finish!");
        } else if (result == TSCLib.RESULT_FAILED) {
            Log.v(TAG, "page print failed");
        }
        return false;
    }

    @Override
    protected void toggleBold(boolean isBold) throws IOException {
        // TODO: implement
    }

    @Override
    protected void toggleItalic(boolean isItalic) throws IOException {
        // TODO: implement
    }

    @Override
    protected void toggleUnderline(boolean isUnderline) throws IOException {
        // TODO: implement
    }
    
    /**
     * Splits on newlines and trims each line, then joins the lines with the literal sequence \[R]
     * in place of each newline. Every 30 lines start a new page, so 65 lines give pages of 30, 30
     * and 5 lines. An empty string still yields one page holding just \[R].
     */
    private ArrayList<String> getPages(String data) {
        ArrayList<String> pages = new ArrayList<String>();
        String[] data_arr = data.split("\n");
        String page_data = "";
        for(int i=0; i<data_arr.length; i++){
            // The i > 0 check keeps an empty page from being added before the first line.
            if(i > 0 && i%30 == 0) {
                pages.add(page_data.trim());
                page_data="";
            }
            page_data += data_arr[i].trim()+"\\[R]";
        }
        // Adds the last, possibly partial, page. It is skipped only when the split produced no
        // lines at all.
        if (!page_data.isEmpty()) {
            pages.add(page_data.trim());
        }
        
        return pages;
    }
}
