package com.dralavio.mobileworker.view.api;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dralavio.mobileworker.manager.socket.SocketManager;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides a Java Bridge between the web view and the SocketManager.
 */
public class SocketApi extends AbstractMobileWorkerApi implements SocketManager.SocketApiInterface {

    private static final String TAG = "SocketApi";

    /**
     * A map between local socket ID and the workflow app id.
     */
    Map<String, String> socketIdToWappIdMap = new HashMap<String, String>();

    public SocketApi(WorkflowAppWebView workflowAppWebView) {
        super(workflowAppWebView);
    }

    /**
     * Opens a socket on the specified port without an explicit hostname.
     *
     * @param port the port.
     * @return the socket id used as an handle to the created socket.
     */
    @JavascriptInterface
    public String openSocket(int port) {
        return openSocket(null, port);
    }

    /**
     * Opens a socket to the specified remote hostname.
     *
     * @param hostName the remote hostname, may be null.
     * @param port the port.
     * @return the socket id used as an handle to the created socket.
     */
    @JavascriptInterface
    public String openSocket(String hostName, int port) {
        Log.d(TAG, "opening socket " + hostName + ":" + port);
        return serviceConnection.getSocketManager().openSocket(hostName, port, this);
    }

    /**
     * Sends the specified message to the remote socket.
     * @param socketId the local id of the socket, as returned by the openSocket method.
     * @param message the message to send.
     * @return true if the message has been sent, false if not.
     */
    @JavascriptInterface
    public boolean sendMessage(String socketId, String message) {
        Log.d(TAG, "sending message to socket: " + socketId + " - message: " + message);
        return serviceConnection.getSocketManager().sendMessageToSocket(socketId, message);
    }

    /**
     * Disconnects the socket locally.
     * @param socketId the local id of the socket, as returned by the openSocket method.
     */
    @JavascriptInterface
    public void disconnect(String socketId) {
        Log.d(TAG, "disconnecting from socket: " + socketId);
        serviceConnection.getSocketManager().disconnectSocket(socketId);
    }

    @Override
    public boolean onMessage(String socketId, String message) {
        Log.d(TAG, "received message for socket: " + socketId + " - message: " + message);

        // Escape the message so it can be embedded in a JavaScript string literal.
        message = message.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");

        workflowAppWebView.runJavascript("onSocketMessage(\"" + socketId + "\", \"" + message + "\")");

        return true;
    }

    @Override
    public boolean onDisconnect(String socketId, boolean remote) {
        Log.d(TAG, "socket: " + socketId + " disconnected - by remote?: " + remote);

        workflowAppWebView.runJavascript("onSocketDisconnected(\"" + socketId + "\", " + remote + ")");

        return true;
    }

}
