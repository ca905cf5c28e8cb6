/*
 * Callbacks a socket's comms thread makes, each naming its socket ID.
 */
package com.dralavio.mobileworker.manager.socket;

public interface SocketCommsListener {

    void handleSocketInput(String socketUID , String line);

    void disconnectedByRemoteHost(String socketUID);

    void socketStopped(String socketUID);

}
