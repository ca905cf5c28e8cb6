package com.dralavio.mobileworker.printing.tsc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A thread for communicate with printer.
 */
final class CommThread extends Thread {
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private InputListener listener;

    /**
     * Initialize Thread.
     * 
     * @param listener
     *            - An instance for {@link InputListener}.
     * @param in
     *            - InputStream to printer
     * @param out
     *            - OutputStream to printer
     */
    public CommThread(final InputListener listener, final InputStream in, final OutputStream out) {
        this.listener = listener;
        inputStream = in;
        outputStream = out;
    }

    @Override
    public final void run() {
        byte[] buffer = new byte[1024];
        int bytes;
        // The only way out of this loop is an IOException. The listener is always called on this
        // thread.
        while (true) {
            try {
                bytes = inputStream.read(buffer);
                // Only the first bytes entries of buffer are valid. The same array is reused on
                // the next read, so the listener must copy what it keeps before returning.
                if (bytes > 0) {
                    listener.processInput(buffer, bytes);
                }
            } catch (IOException e) {
                // The error is reported once, and then the thread ends.
                listener.exceptionEncountered(e);
                break;
            }
        }
    }

    /**
     * Write data to printer.
     * 
     * @param buffer
     *            - Data to write.
     */
    public final void write(final byte[] buffer) {
        try {
            // Write errors are printed and swallowed, so callers never learn that a write failed.
            outputStream.write(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /***
     * An interface for InputStream Listener
     */
    interface InputListener {
        /**
         * The method which invoke by {@link Thread} while reading data from
         * printer.
         * 
         * @param buffer
         *            - Data read from printer.
         * @param readCount
         *            - Data number.
         */
        void processInput(final byte[] buffer, final int readCount);

        /**
         * Function invoke while encountering exceptions.
         * 
         * @param e
         *            - occurred exception.
         */
        void exceptionEncountered(final Exception e);
    }
    
}
