package com.dralavio.mobileworker.printing.fujitsu;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This thread does all the reading of the data from the BlueTooth
 */
final class CommThread extends Thread {
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private ReadInputThreadListener readInputThreadListener;

    public CommThread(ReadInputThreadListener readInputThreadListener,
                      InputStream inputStream, OutputStream outputStream) {
        this.readInputThreadListener = readInputThreadListener;
        this.inputStream = inputStream;

        this.outputStream = outputStream;
    }

    public final void run() {
        byte[] buffer = new byte[1024];
        int bytes = 0;

        for (; ; ) {
            try {
                // Read from the InputStream
                bytes = inputStream.read(buffer);
                // End of stream: the printer has closed the link
                if (bytes < 0)
                    throw new EOFException("end of stream");
                // If some bytes have been read, pass them to the listener
                if (bytes <= 0)
                    continue;
                readInputThreadListener.processInput(buffer, bytes);
            } catch (IOException e) {
                readInputThreadListener.exceptionEncountered(e);
                break;
            }
        }
    }


    /**
     * Writes the data in chunks of at most 1024 bytes.
     */
    public final void write(byte[] buffer, int length) throws IOException {
        int writeLenBuffertoWrite = 0, prevCount = 0;
        int sizeBuf = 1024;
        while (length > 0) {
            if (length <= sizeBuf)
                writeLenBuffertoWrite = length;
            else
                writeLenBuffertoWrite = sizeBuf;
            try {
                outputStream.write(buffer, prevCount, writeLenBuffertoWrite);

            } catch (IOException t) {
                t.printStackTrace();
                throw t;
            }
            prevCount += writeLenBuffertoWrite;
            length -= writeLenBuffertoWrite;
        }
    }

}
