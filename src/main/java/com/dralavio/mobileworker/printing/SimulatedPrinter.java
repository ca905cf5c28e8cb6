/*
 * Printer that prints nothing: it ignores init and the print mode, reports an UNKNOWN type and
 * answers every print with success.
 */
package com.dralavio.mobileworker.printing;

public class SimulatedPrinter implements Printer {
    PrinterListener printerListener;

    @Override
    public PrinterType type() throws PrinterException {
        return PrinterType.UNKNOWN;
    }

    @Override
    public void setPrinterListener(PrinterListener printerListener) {
        this.printerListener = printerListener;
    }

    @Override
    public void init() throws PrinterException {

    }

    @Override
    public boolean print(String template) throws PrinterException {

        // print returns true at once, and the listener hears of success about five seconds later
        // on a new thread. The listener must be set by then, or that thread fails.
        new Thread() {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(5000);
                }
                catch(InterruptedException e)
                {
                }
                printerListener.printSuccess();
            }
        }.start();


        return true;
    }

    @Override
    public void setPrintMode(PrintMode printMode) {

    }
}
