package com.dralavio.mobileworker.comms.async;

import com.dralavio.mobileworker.common.model.comm.Payload;
import com.dralavio.mobileworker.comms.CommsException;

import java.util.Collection;

/**
 * Responsible for handling the result of an asynchronous
 * interaction with the remote server.
 *
 */
public interface AsyncCommsListener {

    void postMessageSuccess(Payload payload, int requestId);

    void listMessagesSuccess(Collection<Payload> messages, int requestId);

    void getMessageSuccess(Payload payload, int requestId);

    void deleteMessageSuccess(int requestId);

    /**
     * Receives failures from every request kind, including queueing errors from
     * postMessageAndRetry. requestId tells which call failed.
     */
    void commFailure(CommsException e, int requestId);
}
