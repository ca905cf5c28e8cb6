/*
 * Runs one socket connection on its own thread. The constructor wraps the socket's streams in a
 * line reader and writer, run() reads lines until end of stream or an I/O error, and writeLine()
 * sends from the caller's thread. Each received line, and the way the connection ended, is
 * reported to the listener with this socket's ID, after the socket has been closed.
 */
package com.dralavio.mobileworker.manager.socket;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * A Socket Comms Thread - encapsulation of all network I/O for a given
 * socket connection.
 */
public class SocketCommsThread extends Thread {

    private static final String TAG = "SocketCommsThread";

    /**
     * Passed back on every listener call so the listener can tell sockets apart.
     */
    private final String socketUID;

    private final Socket socket;
    private final BufferedWriter out;
    private final BufferedReader in;

    private SocketCommsListener listener;

    public SocketCommsThread(String socketUID , Socket socket , SocketCommsListener listener) {
        this.socketUID = socketUID;
        this.socket = socket;
        this.listener = listener;
        BufferedWriter soutBuffer = null;
        BufferedReader sinBuffer = null;
        try {
            soutBuffer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            sinBuffer = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        } catch (IOException ioe) {
            Log.e(TAG, "failed to initialise i/o streams for socket " + socketUID);
        }
        out = soutBuffer;
        in = sinBuffer;
        // Without either stream the thread cannot work, so the socket is closed and the listener
        // told at once, before run() ever starts.
        if (out == null || in == null) {
            Log.w(TAG, "failed to initialise I/O buffers");
            disconnect();
            listener.socketStopped(socketUID);
        }
        Log.d(TAG, "comms thread constructed");
    }

    @Override
    public void run() {
        Log.v(TAG , "starting thread");
        try {
            // Without the streams the constructor could not open, the thread ends as on a failed read.
            if (in == null) {
                throw new IOException("no i/o streams for socket " + socketUID);
            }
            String line;
            // readLine() blocks until a full line arrives; null means the remote host closed its
            // side.
            while ((line = in.readLine()) != null) {
                // Runs on this comms thread, so lines reach the listener one at a time in arrival
                // order.
                listener.handleSocketInput(socketUID , line);
            }
            Log.d(TAG, "socket: " + socketUID + " - end of stream");
            disconnect();
            listener.disconnectedByRemoteHost(socketUID);
        } catch (IOException ioe) {
            Log.w(TAG, "IOException in socket thread " + socketUID);
            disconnect();
            listener.socketStopped(socketUID);
        }
        Log.v(TAG , "stopping thread");
    }

    /**
     * Any thread may call this; closing an already closed socket has no effect, and a close error
     * is only logged.
     */
    public void disconnect() {
        try {
            socket.close();
        } catch (IOException e) {
            Log.v(TAG, "socket already closed");
        }
    }

    public boolean writeLine(String line) {
        Log.v(TAG, "socket: " + socketUID + " - write line:" + line);
        try {
            // The newline ends the message as one line for the remote reader, and flush sends it
            // at once instead of waiting for the buffer to fill.
            out.write(line + "\n");
            out.flush();
            return true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        }
    }
}
