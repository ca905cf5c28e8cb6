/*
 * Bridges a Bluetooth printer link. The constructor starts a CommThread that reads the input
 * stream and feeds each chunk to processInput, while write and writeInit send through the same
 * thread object on the caller's thread. Incoming bytes collect in a 1024-byte ring buffer and are
 * split into 4-byte status replies, 12-byte 0x7f replies and 0x5f messages ended by a zero byte,
 * each passed to the MessageListener with its own what code. sequenceNumber, the FSr use number,
 * is sent after data and init writes, wraps from 127 to 0, and decides whether a status reply is
 * reported.
 */
package com.dralavio.mobileworker.printing.fujitsu;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

class BTComm implements ReadInputThreadListener {
    private static final String TAG = "BtComm";
    /**
     * Only the first four bytes are ever read or written; they hold the latest 4-byte status
     * reply.
     */
    private byte printerState[] = new byte[10];
    private MessageListener messageListener;
    private CommThread commThread;
    private InputStream printerInputStream;
    private OutputStream printerOutputStream;
    /**
     * Ring buffer of unread input: inputBufferReadPosition is the oldest unread byte,
     * inputBufferWritePosition the next free slot, and inputBufferCount how many bytes lie between
     * them, capped at 1024.
     */
    private byte inputBuffer[] = new byte[1024];
    private int sequenceNumber, inputBufferCount, inputBufferReadPosition = 0,
            inputBufferWritePosition = 0;

    BTComm(FTPAndroidLib ftpAndroidLib, InputStream in, OutputStream out, MessageListener listener) {
        messageListener = listener;
        printerInputStream = in;
        printerOutputStream = out;
        sequenceNumber = 0;
        Arrays.fill(printerState, (byte) 0);
        // The reader thread starts here, so processInput may run before the constructor's caller
        // holds the object.
        startCommThread();
    }

    private void startCommThread() {
        Log.d(TAG, "attempting to start comm thread...");
        commThread = new CommThread(this, printerInputStream, printerOutputStream);
        commThread.start();

    }

    /**
     * Called by CommThread when a read throws or the stream ends; the thread then stops, so no
     * more input is processed.
     */
    public void exceptionEncountered(Exception ex) {
        Log.d(TAG, "CommThread encountered an exception and finished");
    }

    /**
     * Returns the use number the next writeInit or resetFSR write will send, not the one last
     * sent.
     */
    public int getFSr() {
        return sequenceNumber;
    }

    /**
     * The caller's array must hold at least four bytes; they come from the last status reply, or
     * are zero after construction or clearPrinterStatus.
     */
    public void getPrinterStatus(byte[] prtStatusBytes) {
        prtStatusBytes[0] = printerState[0];
        prtStatusBytes[1] = printerState[1];
        prtStatusBytes[2] = printerState[2];
        prtStatusBytes[3] = printerState[3];
    }

    public void setPrinterStatus(byte[] prtStatusBytes) {
        printerState[0] = prtStatusBytes[0];
        printerState[1] = prtStatusBytes[1];
        printerState[2] = prtStatusBytes[2];
        printerState[3] = prtStatusBytes[3];
    }

    public void clearPrinterStatus() {
        Arrays.fill(printerState, (byte) 0);
    }

    /**
     * Uses the same layout processInput sends for reported status replies: a result code followed
     * by the four status bytes, with length 5 although the array holds 10.
     */
    public void notifyStatus() {
        if (messageListener != null) {
            byte[] statusBytes = new byte[10];
            statusBytes[0] = checkPrinterStatus(printerState);
            statusBytes[1] = printerState[0];
            statusBytes[2] = printerState[1];
            statusBytes[3] = printerState[2];
            statusBytes[4] = printerState[3];
            messageListener.handleMessage(FTPAndroidLib.PRINTERDATA_STATUS, 5, statusBytes);
        }
    }

    /**
     * Only bit 0x08 of the first status byte is examined; for example 0x48 yields
     * ERROR_PRINTERERROR and 0x40 yields ERROR_SUCCESS.
     */
    private byte checkPrinterStatus(byte[] printerStates) {
        if ((printerStates[0] & 0x08) != 0x00) {
            return FTPAndroidLib.ERROR_PRINTERERROR;
        } else
            return FTPAndroidLib.ERROR_SUCCESS;
    }

    /**
     * Runs on the comm thread for each chunk read. Appends the chunk to the ring buffer, then
     * takes whole messages off the front until fewer than four bytes remain or the front message
     * is not yet complete, in which case the rest waits for the next call.
     */
    @Override
    public void processInput(byte[] buffer, int length) {
        int b;

        for (int i = 0; i < length; i++) {
            inputBuffer[inputBufferWritePosition] = buffer[i];
            inputBufferWritePosition++;
            if (inputBufferWritePosition >= 1024)
                inputBufferWritePosition = 0;
        }
        inputBufferCount += length;
        // The oldest bytes were overwritten, so the write position now holds the oldest surviving
        // byte. Example: 1000 bytes buffered plus a 100-byte chunk gives 1100, capped to 1024 with
        // the first 76 lost.
        if (inputBufferCount > 1024) {
            // the oldest unread bytes have been overwritten
            inputBufferReadPosition = inputBufferWritePosition;
            inputBufferCount = 1024;
        }

        // Always true by the time it is used, so the 0x1f branch always reports what code 1.
        boolean readUTF9600Data = false;
        // set when the message being read holds a 0x1f
        boolean specialFlag = false;
        while (inputBufferCount >= 4) {
            if (inputBufferCount < 4)// not enough data
                continue;

            int readPos = inputBufferReadPosition;
            byte firstBytes[] = new byte[12];
            // peek 4
            for (int i = 0; i < 4; i++) {
                firstBytes[i] = inputBuffer[readPos];
                readPos++;
                if (readPos >= 1024)
                    readPos = 0;
            }

            // check for any messages that are factory status or FSR use number
            if ((firstBytes[0] & 0x30) == 0 && inputBufferCount >= 4) {
                byte facSts[] = null;
                int whatResponse = 5;
                // Byte 3 echoes a use number; a reply equal to the current sequenceNumber is
                // stored but not reported, any other is reported with what code 5, a result code
                // from checkPrinterStatus and the four bytes.
                if (firstBytes[3] == sequenceNumber) {
                    // answer to the current FSr use number: nothing to report
                    whatResponse = 0;
                } else {
                    facSts = new byte[5];
                    facSts[0] = checkPrinterStatus(firstBytes);
                    for (int i = 0; i < 4; i++) {
                        facSts[i + 1] = firstBytes[i];
                    }
                }

                // update status in case it is read by app
                setPrinterStatus(firstBytes);
                inputBufferReadPosition += 4; // 4 = printerState length
                inputBufferReadPosition = inputBufferReadPosition % 1024;
                inputBufferCount -= 4;
                // notify android app if listener registered
                if (whatResponse != 0 && messageListener != null)
                    messageListener.handleMessage(FTPAndroidLib.PRINTERDATA_STATUS, whatResponse, facSts);
            } else {
                // A 0x7f reply is 12 bytes; with fewer buffered the final else returns and waits.
                if (firstBytes[0] == 0x7f && inputBufferCount >= 12) {
                    b = 12;// 12bytes
                    firstBytes = new byte[b];
                    readPos = inputBufferReadPosition;
                    // peek 12
                    for (int i = 0; i < 12; i++) {
                        firstBytes[i] = inputBuffer[readPos];
                        readPos++;
                        if (readPos >= 1024)
                            readPos = 0;
                    }

                    inputBufferReadPosition += 12;
                    inputBufferReadPosition = inputBufferReadPosition % 1024;
                    inputBufferCount -= 12;
                    // notify android app if listener registered
                    byte fsrSts[] = new byte[5];
                    // The listener gets bytes 4, 10, 11 and 2 of the reply in that order, with
                    // what code 2 and length 4; fsrSts[4] stays zero.
                    fsrSts[0] = firstBytes[4];
                    fsrSts[1] = firstBytes[10];
                    fsrSts[2] = firstBytes[11];
                    fsrSts[3] = firstBytes[2];
                    if (messageListener != null)
                        messageListener.handleMessage(2, 4, fsrSts);
                }
                // check for any messages that end with boundary marker
                else if (firstBytes[0] == 0x5f && inputBufferCount >= 3) {
                    // Scans the buffered bytes up to and including the first zero, noting any
                    // 0x1f; afterwards i counts the message bytes including that zero.
                    firstBytes = new byte[inputBufferCount];
                    readPos = inputBufferReadPosition;
                    int i = 0;
                    boolean nullFlag = false;
                    specialFlag = false;
                    for (; i < inputBufferCount; i++) {
                        firstBytes[i] = inputBuffer[readPos];
                        readPos++;
                        if (readPos >= 1024)
                            readPos = 0;
                        if ((firstBytes[i] & 0xff) == 0x1f) {
                            specialFlag = true;
                        }
                        if (firstBytes[i] == 0) {
                            nullFlag = true;
                            i++;
                            break;
                        }
                    }
                    // message is partial: wait for more data
                    if (!nullFlag) {
                        return;
                    }
                    // Example: 5f 41 1f 42 00 gives i = 5 and b = 3; the first byte and the zero
                    // are skipped, yielding 41 20 42, and all 5 bytes are consumed.
                    if (specialFlag == true) {// need to subtract 2 to remove
                        // start and end bytes
                        b = i - 2;
                        byte[] exChangeXml = new byte[b];
                        readPos = inputBufferReadPosition;
                        int j = 0;
                        for (i = 0; i < (b + 2); i++) {
                            if (i != 0 && i != (b + 1)) {
                                exChangeXml[j] = inputBuffer[readPos];
                                // Each 0x1f inside the message is passed on as 0x20.
                                if (exChangeXml[j] == 0x1f)
                                    exChangeXml[j] = 0x20; // replace
                                // char
                                j++;
                                readPos++;
                                if (readPos >= 1024)
                                    readPos = 0;
                            } else {
                                readPos++;
                                if (readPos >= 1024)
                                    readPos = 0;
                            }
                        }

                        // b + 2 equals i, so exactly the scanned message, first byte and zero
                        // included, leaves the buffer.
                        inputBufferReadPosition += (b + 2);
                        inputBufferReadPosition = inputBufferReadPosition % 1024;
                        inputBufferCount -= (b + 2);
                        readUTF9600Data = true;
                        if (messageListener != null) {
                            messageListener.handleMessage(readUTF9600Data ? 1 : 0, b, exChangeXml);
                        }
                    } else// char ends with null
                    {// remove first and end
                        // Example: 5f 41 42 00 gives b = 4; bytes 41 42 are copied, j = 2, four
                        // bytes are consumed, and the listener gets what code 3 with length 2 in a
                        // 4-byte array whose last two entries stay zero. The shortest message, 5f
                        // 00, yields length 0.
                        b = i;
                        byte[] exChangeXml = new byte[b];
                        readPos = inputBufferReadPosition;
                        int j = 0;
                        for (i = 0; i < b; i++) {
                            if (i != 0 && i != (b - 1)) {
                                exChangeXml[j] = inputBuffer[readPos];
                                j++;
                                readPos++;
                                if (readPos >= 1024)
                                    readPos = 0;
                            } else {
                                readPos++;
                                if (readPos >= 1024)
                                    readPos = 0;
                            }
                        }

                        // j + 2 equals b here, the full message including the first byte and the
                        // zero.
                        inputBufferReadPosition += (j + 2);
                        inputBufferReadPosition = inputBufferReadPosition % 1024;
                        inputBufferCount -= (j + 2);
                        if (messageListener != null) {
                            messageListener.handleMessage(3, b - 2, exChangeXml);
                        }
                    }
                } else {
                    // incomplete or unknown message: wait for more data
                    return;
                }
            }
        }
    }

    /**
     * Sends len bytes of b, then with resetFSR follows them with 0x1c 'r' and the current use
     * number and advances it; with sequenceNumber 127 the command carries 127 and the next value
     * is 0. Stream exceptions reach the caller, and the result is ERROR_SUCCESS whenever no
     * exception is thrown.
     */
    public int write(byte[] b, int len, boolean resetFSR) throws IOException {
        Log.v(TAG, "write data (current FSr = " + sequenceNumber + ")");
        commThread.write(b, len);
        if (resetFSR) {
            byte cmd[] = new byte[3];
            cmd[0] = 0x1c;
            cmd[1] = 'r';
            cmd[2] = (byte) sequenceNumber; // set
            // current FSr
            // use no.
            commThread.write(cmd, 3);
            // update the FSr use number
            sequenceNumber++;
            if (sequenceNumber >= 128)
                sequenceNumber = 0;
        }
        return FTPAndroidLib.ERROR_SUCCESS;
    }

    /**
     * Sends one 5-byte command: 0x1b 0x40 followed by the same three bytes write adds for resetFSR
     * (0x72 is 'r'), then advances the use number with the same wrap at 128.
     */
    public int writeInit() throws IOException {
        Log.v(TAG, "write initialisation data (current FSr = " + sequenceNumber + ")");
        byte cmd[] = new byte[5];// 2+2+1=5
        cmd[0] = 0x1b;
        cmd[1] = 0x40;
        cmd[2] = 0x1c;
        cmd[3] = 0x72;
        cmd[4] = (byte) sequenceNumber; // set current FSr use no.

        commThread.write(cmd, 5);
        // update the FSr use number
        sequenceNumber++;
        if (sequenceNumber >= 128)
            sequenceNumber = 0;

        return FTPAndroidLib.ERROR_SUCCESS; // status
    }
}
