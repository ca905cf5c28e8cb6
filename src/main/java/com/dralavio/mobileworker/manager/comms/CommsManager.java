/*
 * Declares the communications manager contract. Each of three channels (session, device and end
 * user) has post, get, list and delete of Payload messages on a named queue, plus a post variant
 * with retry settings. None of these returns a result; the outcome arrives later through a
 * CommsManagerListener typed to the result, with Void for deletes. The manager also exposes the
 * raw and asynchronous session APIs, and it runs a session message queue pool that must be
 * initialised before its queue queries are used.
 */
package com.dralavio.mobileworker.manager.comms;

import com.dralavio.mobileworker.common.model.WorkflowApp;
import com.dralavio.mobileworker.common.model.comm.Payload;
import com.dralavio.mobileworker.comms.async.session.AsyncSessionCommsApi;
import com.dralavio.mobileworker.comms.queue.QueueItem;
import com.dralavio.mobileworker.comms.session.SessionComms;
import com.dralavio.mobileworker.manager.Manager;

import java.util.Collection;
import java.util.Map;

public interface CommsManager extends Manager {
	/**
	 * Returns before the post completes; the listener is the only way to learn the stored Payload
	 * or the failure.
	 */
	void postSessionMessage(Payload payload, String queueName, CommsManagerListener<Payload> listener);
	void getSessionMessage(String queueName, String messageId, CommsManagerListener<Payload> listener);
	void listSessionMessages(String queueName, CommsManagerListener<Collection<Payload>> listener);
	void deleteSessionMessage(String queueName, String messageId, CommsManagerListener<Void> listener);

    /**
     * Takes the same inputs as postSessionMessage plus a retry count, a retry interval and two
     * flags, which CommsManagerImpl hands unchanged to the async session API.
     */
    void postSessionMessageAndRetry(Payload payload, String queueName, CommsManagerListener<Payload> listener, int retryCount, long retryInterval, boolean irregularCallFailure, boolean useAsyncCall);

	void postDeviceMessage(Payload payload, String queueName, CommsManagerListener<Payload> listener);
	void getDeviceMessage(String queueName, String messageId, CommsManagerListener<Payload> listener);
	void listDeviceMessages(String queueName, CommsManagerListener<Collection<Payload>> listener);
	void deleteDeviceMessage(String queueName, String messageId, CommsManagerListener<Void> listener);

    void postDeviceMessageAndRetry(Payload payload, String queueName, CommsManagerListener<Payload> listener, int retryCount, long retryInterval, boolean irregularCallFailure, boolean useAsyncCall);

	void postEndUserMessage(Payload payload, String queueName, CommsManagerListener<Payload> listener);
	void getEndUserMessage(String queueName, String messageId, CommsManagerListener<Payload> listener);
	void listEndUserMessages(String queueName, CommsManagerListener<Collection<Payload>> listener);
	void deleteEndUserMessage(String queueName, String messageId, CommsManagerListener<Void> listener);

    void postEndUserMessageAndRetry(Payload payload, String queueName, CommsManagerListener<Payload> listener, int retryCount, long retryInterval, boolean irregularCallFailure, boolean useAsyncCall);

	/**
     * Gets the session communications API.
     *
     * @return The raw session communications API.
     */
	SessionComms getSessionCommsApi();

    /**
     * Gets the asynchronous session communications API.
     *
     * @return The asynchronous session communications API.
     */
	AsyncSessionCommsApi getAsyncSessionCommsApi();

    /**
     * Must run before getQueueSize, getQueueMap or removeQueueItem, because those read the pool
     * this creates.
     */
    void initMessageQueuePool(Collection<WorkflowApp> workflowApps, Integer queuePoolSize);
    void disableMessageQueue();
    int getQueueSize(String queueName);
    Map<Integer, QueueItem> getQueueMap(String queueName);
    void removeQueueItem(String queueName, Integer queueItem);

    /**
     * Empties the session queue without stopping its runner; terminate is the call that stops it.
     */
    void onReset();
}
