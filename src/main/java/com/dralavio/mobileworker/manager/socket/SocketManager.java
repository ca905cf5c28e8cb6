/*
 * Socket service for workflow apps: connections are opened, used and closed by returned ID, with
 * incoming lines and disconnects sent to the app's callback.
 */
package com.dralavio.mobileworker.manager.socket;

import com.dralavio.mobileworker.manager.Manager;

public interface SocketManager extends Manager {

    String openSocket(String host , int port , SocketApiInterface socketApiInterface);

    boolean sendMessageToSocket(String socketUID , String message);

    void disconnectSocket(String socketUID);

    interface SocketApiInterface {

        boolean onMessage(String socketUID , String message);

        boolean onDisconnect(String socketUID,  boolean byRemoteHost);
    }

}
