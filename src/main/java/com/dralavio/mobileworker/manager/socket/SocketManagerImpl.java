/*
 * Keeps every open socket in a map from a generated ID to its comms thread and the app callback
 * that owns it. openSocket connects, registers and starts the thread; sends and disconnects look
 * the thread up by ID, while the thread's listener calls route received lines and disconnect
 * notices back to the callback and drop the entry. The service is put in foreground mode when the
 * map gains its first socket and back in background mode when the last one is removed. initialize
 * must run first, since every ID needs the user manager's session.
 */
package com.dralavio.mobileworker.manager.socket;

import android.util.Log;

import com.dralavio.mobileworker.manager.user.UserManager;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of the SocketManager.
 */
public class SocketManagerImpl implements SocketManager, SocketCommsListener {

    public static final String TAG = "SocketManagerImpl";

    private MobileWorkerService mobileWorkerService;
    
    /**
     * Set in initialize(); supplies the session ID built into each socket ID.
     */
    private UserManager userManager;

    // Synchronized: the comms threads remove their sockets while the apps' threads open and use others.
    private Map<String, SocketState> socketMap = Collections.synchronizedMap(new HashMap<String, SocketState>());

    /**
     * Highest millisecond value used in an ID so far, read and advanced only inside
     * generateSocketUID.
     */
    private long lastSocketTime;

    @Override
    public void initialize(MobileWorkerService mobileWorkerService) {
        this.mobileWorkerService = mobileWorkerService;
        Log.i(TAG, "initialize");
        Log.v(TAG , "socket map size: " + socketMap.size());
        this.userManager = mobileWorkerService.getUserManager();
    }


    public String openSocket(String host , int port , SocketManager.SocketApiInterface socketApiInterface) {
        SocketCommsThread socketCommsThread;
        Log.d(TAG, "opening socket " + host + ":" + port);
        try {
            String socketUID = generateSocketUID();
            // Blocks the calling thread until the connection is made or fails; a failed connect,
            // an unknown host included, throws an IOException and ends in a null return.
            Socket socket = new Socket(host , port);
            Log.d(TAG, "socket created (" + socketUID + ")");
            Log.d(TAG, "instantianting comms thread...");
            socketCommsThread = new SocketCommsThread(socketUID , socket , this);
            Log.d(TAG, "building socket state object");
            SocketState socketState = new SocketState(socketCommsThread , socketApiInterface);
            // Checking for empty and putting under one lock keeps two openers from both seeing an
            // empty map; removeSocket takes the same lock, so foreground and background switches
            // follow the map's real state.
            synchronized (socketMap) {
                if (socketMap.isEmpty()) {
                    mobileWorkerService.putServiceInForegroundMode(this.getClass());
                }
                socketMap.put(socketUID, socketState);
            }
            Log.v(TAG, "socket state object added to socket map - starting comms thread...");
            // Started only after the state is in the map, so the first line read already finds its
            // callback.
            socketCommsThread.start();
            return socketUID;
        } catch (IOException ioe) {
            Log.w(TAG, "IOException - could not create new socket!");
        }
        return null;
    }

    @Override
    public boolean sendMessageToSocket(String socketUID , String payload) {
        Log.d(TAG, "socket: " + socketUID + " - send message: " + payload);
        SocketState socketState;
        if (socketMap != null && !socketMap.isEmpty()) {
            socketState = socketMap.get(socketUID);
            if (socketState != null) {
                // Writes on the caller's thread; the result is writeLine's, false when the write
                // failed.
                return socketState.getSocketCommsThread().writeLine(payload);
            } else {
                Log.w(TAG, "a workflow app attempted to send message on an unknown socket ID");
            }
        } else {
            Log.w(TAG, "socket map is null or empty!");
        }
        return false;
    }

    @Override
    public void handleSocketInput(String socketUID , String line) {
        Log.d(TAG, "socket: " + socketUID + " - received message: " + line);
        SocketState socketState;
        if (socketMap != null && !socketMap.isEmpty()) {
            socketState = socketMap.get(socketUID);
            if (socketState != null) {
                socketState.getSocketApiInterface().onMessage(socketUID, line);
            } else {
                Log.w(TAG, "socket message received for unknown socket ID!");
            }
        } else {
            Log.w(TAG, "socket map is null or empty!");
        }
    }

    @Override
    public void disconnectSocket(String socketUID) {
        Log.d(TAG, "socket: " + socketUID + " - disconnect");
        SocketState socketState;
        if (socketMap != null && !socketMap.isEmpty()) {
            socketState = socketMap.get(socketUID);
            if (socketState != null) {
                // Only closes the socket; the comms thread's blocked read then fails and calls
                // socketStopped, which tells the app with byRemoteHost false and removes the
                // entry.
                socketState.getSocketCommsThread().disconnect();
            } else {
                Log.w(TAG, "workflow app attempted to disconnect from unknown socket ID!");
            }
        } else {
            Log.w(TAG, "socket map is null or empty!");
        }
    }


    @Override
    public void socketStopped(String socketUID) {
        Log.w(TAG, "socket " + socketUID + " - thread stopped, closing socket");
        SocketState socketState;
        if (socketMap != null && !socketMap.isEmpty()) {
            socketState = socketMap.get(socketUID);
            if (socketState != null) {
                // The app is told before removal, so during the callback the ID still resolves in
                // the map.
                socketState.getSocketApiInterface().onDisconnect(socketUID , false);
                removeSocket(socketUID);
            } else {
                Log.w(TAG, "socket stopped - unknown socket ID!");
            }
        } else {
            Log.w(TAG, "socket map is null or empty!");
        }
    }


    /**
     * Called when the remote host ends the stream; the socket is already closed, and the app hears
     * byRemoteHost true.
     */
    public void disconnectedByRemoteHost(String socketUID) {
        Log.d(TAG, "socket: " + socketUID + " - disconnected by remote host");
        SocketState socketState;
        if (socketMap != null && !socketMap.isEmpty()) {
            socketState = socketMap.get(socketUID);
            if (socketState != null) {
                socketState.getSocketApiInterface().onDisconnect(socketUID , true);
                removeSocket(socketUID);
            } else {
                Log.w(TAG, "socket stopped - unknown socket ID!");
            }
        } else {
            Log.w(TAG, "socket map is null or empty!");
        }
    }

    @Override
    public void terminate() {
        Log.v(TAG, "terminate");
    }

    private synchronized String generateSocketUID() {
        // Joins S, the session ID and the current time in milliseconds; session 42 at
        // 1700000000000 ms gives S421700000000000. A second socket in the same millisecond takes
        // the next one, so no two sockets share an ID.
        lastSocketTime = Math.max(lastSocketTime + 1, System.currentTimeMillis());
        return  ("S" + userManager.getSessionToken().getSessionId() + lastSocketTime);
    }

    /**
     * Removal and the empty check share socketMap's lock with openSocket, so a socket opened at
     * the same moment cannot be left running with the service in background mode.
     */
    private void removeSocket(String socketUID) {
        synchronized (socketMap) {
            socketMap.remove(socketUID);
            if (socketMap.isEmpty()) {
                mobileWorkerService.putServiceInBackgroundMode(this.getClass());
            }
        }
    }

    /**
     * Pairs a socket's comms thread with the app callback that owns it; both are set once at
     * construction.
     */
    private class SocketState {

        private SocketCommsThread socketCommsThread;

        private SocketApiInterface socketApiInterface;

        SocketState(SocketCommsThread socketCommsThread , SocketApiInterface socketApiInterface) {
            this.socketCommsThread = socketCommsThread;
            this.socketApiInterface = socketApiInterface;
        }

        SocketCommsThread getSocketCommsThread() {
            return socketCommsThread;
        }

        SocketApiInterface getSocketApiInterface() {
            return socketApiInterface;
        }
    }

}
