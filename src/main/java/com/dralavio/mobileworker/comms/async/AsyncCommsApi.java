package com.dralavio.mobileworker.comms.async;

import com.dralavio.mobileworker.common.model.comm.Payload;

/**
 * Every method returns at once and the work runs on a pool thread. Results therefore reach the
 * listener off the calling thread. A callback can fire before the method has returned its id to
 * the caller, so callers should be ready to match a callback to an id they have not stored yet.
 * Each callback carries the id of the request it answers, and failures of any kind come through
 * commFailure.
 */
public interface AsyncCommsApi {

    /**
     * A low level asynchronous method to exchange an outgoing message
     * for incoming message.
     *
     * This method works together with AsyncCommsListener interface, and
     * whenever successful, the postMessageSuccess() of the listener
     * interface will be called with the response message.
     *
     * In case there was a network communication exception, the
     * AsyncCommsListener.commFailure() will be called.
     *
     * @param payload Message that is sent to the server.
     * @param workflowappId The workflowapp id
     * @return request int uniquely identifying the request when returned.
     */
    int postMessage(Payload payload, String workflowappId);


    /**
     * Put the supplied message on the message queue and process
     * the queue. Messages that fail will be retried later.
     *
     * In case the message cannot be queued, the
     * AsyncCommsListener.commFailure() will be called.
     *
     * @param payload Message that is sent to the server.
     * @param workflowappId The workflowapp id
     * @param maxNumberOfRetries Maximum number of retries
     * @param maxLifetime Maximum lifetime in ms after the message will be discarded.
     * @param persistent If true, after the restart of the app, the retying messages will be persisted and retried. If false, only for this session.
     * @param sendOnlyOnWifi If true, the retries will only be sent over wifi.
     * @return request int uniquely identifying the request when returned.
     */
    int postMessageAndRetry(Payload payload, String workflowappId, int maxNumberOfRetries, long maxLifetime, boolean persistent, boolean sendOnlyOnWifi);

    /**
     * A low level asynchronous method to return the message metadata
     * This method works together with AsyncCommsListener interface, and
     * whenever successful, the listMessagesSuccess() of the listener
     * interface will be called with the response message.
     *
     * @param workflowappId The workflowapp id
     * @return request int uniquely identifying the request when returned.
     */
    int listMessages(String workflowappId);

    /**
     * A low level asynchronous method to return a message.
     * This method works together with AsyncCommsListener interface, and
     * whenever successful, the getMessageSuccess() of the listener
     * interface will be called with the response message.
     *
     * @param workflowappId The workflowapp id
     * @param messageId message id to be returned
     * @return requestId int uniquely identifying the request when returned.
     */
    int getMessage(String workflowappId, String messageId);

    /**
     * A low level asynchronous method to delete a message.
     * This method works together with AsyncCommsListener interface, and
     * whenever successful, the deleteMessageSuccess() of the listener
     * interface will be called.
     *
     * @param workflowappId The workflowapp id
     * @param messageId message id to be deleted
     * @return request int uniquely identifying the request when returned.
     */
    int deleteMessage(String workflowappId, String messageId);



}
