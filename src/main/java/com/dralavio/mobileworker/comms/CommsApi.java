package com.dralavio.mobileworker.comms;

import com.dralavio.mobileworker.common.model.comm.Payload;

import java.util.Collection;

/**
 * API contract for performing comms with the portal.
 *
 */
public interface CommsApi {

    /**
     * Calls {@link CommsApi#postMessage(Payload, String, boolean)} with the
     * <code>force</code> argument set to <code>false</code>.
     *
     * @param payload Payload.
     * @param workflowApplication Target workflow application on the portal.
     * @return Payload.
     * @throws CommsException If an error occurs.
     * @throws AttachmentDoesNotExist If the payload has an attachment but no
     * bytes can be extracted for the same.
     */
    Payload postMessage(Payload payload, String workflowApplication)
            throws CommsException, AttachmentDoesNotExist;

    /**
     * Sends a payload to the portal. If the the passed in payload has
     * attachments, then these must be sent as well, before the actual payload
     * is sent to the portal.
     * 
     * @param payload
     *            Payload to send.
     * @param workflowApplication
     *            Target workflow application on the portal.
     * @param force
     *            Whether the message is posted as persistent.
     * @return The payload returned by the portal.
     * @throws CommsException
     *             If an error occurs.
     * @throws AttachmentDoesNotExist
     *             If the payload has an attachment but no bytes can be
     *             extracted for the same.
     */
    Payload postMessage(Payload payload, String workflowApplication, boolean force)
            throws CommsException, AttachmentDoesNotExist;

    /**
     * 
     * Fetches the messages of a workflow application.
     * 
     * @param workflowApplication
     *            Workflow application name.
     * @return List of message payloads.
     * @throws CommsException
     *             If an error occurs.
     */
    Collection<Payload> listMessages(String workflowApplication) throws CommsException;

    /**
     * Fetches a certain message.
     * 
     * @param workflowApplication
     *            Workflow application name.
     * @param messageId
     *            Message unique identifier.
     * @throws CommsException
     *             If an error occurs while performing the network call.
     */
    Payload getMessage(String workflowApplication, String messageId) throws CommsException;

    /**
     * Deletes a message based on its <code>messageId</code>.
     * 
     * @param workflowApplication
     *            Workflow application name.
     * @param messageId
     *            Message unique identifier.
     * @throws CommsException
     *             If an error occurs while performing the network call.
     */
    void deleteMessage(String workflowApplication, String messageId) throws CommsException;

}
