package com.dralavio.mobileworker.printing.tsc;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Override class for printing function
 */
public class TSCLib implements CommThread.InputListener {
    private static final String TAG = "TSCLib";

    public static final int RESULT_SUCCESS = 0;

    public static final int RESULT_FAILED = 1;

    public static final int RESULT_TIMEOUT = 2;

    private CommThread commThread;

    private OutputStream outputStream = null;

    private InputStream inputStream = null;

    private volatile byte currentStatus = 0x00;

    private byte lastFailureStatus = 0x00;

    public TSCLib(InputStream inputStream, OutputStream outputStream) {
        Log.v(TAG, "constructor");
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    /**
     * init()
     */
    public void init() {
        Log.v(TAG, "init()");
        startCommThread();
    }

    /**
     * Start comm thread.
     */
    private void startCommThread() {
        Log.d(TAG, "attempting to start comm thread...");
        // print and waitPrintEnd both use commThread, so init must run before either of them.
        commThread = new CommThread(this, this.inputStream, this.outputStream);
        commThread.start();
    }

    @Override
    public void processInput(final byte[] buffer, final int readCount) {
        // This runs on the comm thread. Only the first byte of each read is kept as the status,
        // and any other bytes in the same read are dropped.
        currentStatus = buffer[0];
    }

    @Override
    public void exceptionEncountered(final Exception exception) {
        Log.e(TAG, "encountered exception: " + exception.getMessage());
        exception.printStackTrace();
    }

    /**
     * PrinterFunction()
     */
    public void print(String data) {
        String commandString = "";
        commandString += "SIZE 2.30,3.9\r\n";
        commandString += "GAP 0,0\r\n";
        commandString += "CLS\r\n";
        commandString += "SET REPRINT OFF\r\n";
        commandString += "SET TEAR ON\r\n";
        // a double quote inside the quoted text is written as \["]
        commandString += "BLOCK 0, 50, 580, 750, \"1\", 0, 1, 2, \"" + data.replace("\"", "\\[\"]") + "\"\r\n";
        commandString += "PRINT 1\r\n";
        Log.v(TAG, "command string: " + commandString);
        commThread.write(commandString.getBytes());
    }

    /**
     * Put this into an async task or whatever. wait for printing to start and end, checking every 200ms. If it doesn't
     * finish within specified wait time, give up.
     * <hr>
     * Wait for printing to finish.
     * 
     * @param timeout
     *            - Wait time in sec.
     */
    public int waitPrintEnd(int timeout) {
        boolean printHasStarted = false;
        // This makes timeout × 5 checks, each with a 200 ms sleep. For example, 10 gives 50
        // checks, about 10 s. A timeout of zero or less returns RESULT_TIMEOUT at once.
        for (int i = 0; i < timeout * 5; i++) {
            // The reply arrives asynchronously through processInput, so it may only be seen on a
            // later pass.
            requestPrinterStatus();

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // status is updated by the comm thread, so read it once per check
            byte status = currentStatus;
            // 0x00 counts as finished only after 0x20 has been seen. Before that, 0x00 (also the
            // initial value) means the job has not started.
            if (status == 0x00) {
                if (!printHasStarted) {
                    Log.v(TAG, "waiting for print to start...");
                } else {
                    return RESULT_SUCCESS; // print complete
                }
            } else if (status == 0x20) {
                printHasStarted = true;
            } else {
                Log.w(TAG, "print failed");
                lastFailureStatus = status;
                return RESULT_FAILED;
            }
        }
        return RESULT_TIMEOUT;
    }

    private void requestPrinterStatus() {
        // The first byte of the printer's reply becomes currentStatus through processInput.
        byte[] command = new byte[] { 0x1B, 0x21, 0x3F };
        commThread.write(command);
    }

    public byte getLastFailureStatus() {
        return lastFailureStatus;
    }

}
