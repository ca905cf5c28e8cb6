package com.dralavio.mobileworker.comms;

/**
 * Thrown when an action is tried to be executed while the device
 * is not active on the network.
 *
 */
public class NotOnlineException
        extends Exception
{

    /**
     * AbstractComms throws this before opening a connection and always wraps it in CommsException.
     */
    private static final long serialVersionUID = -5288719226256669968L;

}
