/*
 * Runs the blocking calls of a CommsApi on a thread pool and reports each outcome to an
 * AsyncCommsListener. Each public method takes a new request id from a counter that all instances
 * share, hands a task to a pool that all instances share, and returns the id at once. Later, on a
 * pool thread, the task calls the matching listener success method or commFailure with that same
 * id. Retried posts go through a MessageQueuePool, which must be set first.
 */
package com.dralavio.mobileworker.comms.async;

import android.util.Log;

import com.dralavio.mobileworker.common.model.comm.Payload;
import com.dralavio.mobileworker.comms.AttachmentDoesNotExist;
import com.dralavio.mobileworker.comms.CommsApi;
import com.dralavio.mobileworker.comms.CommsException;
import com.dralavio.mobileworker.comms.queue.MessageQueuePool;
import com.dralavio.mobileworker.comms.queue.QueueException;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractAsyncComms implements AsyncCommsApi {

    public static final int DEFAULT_CORE_THREADS = 2;

    public final String TAG = "AbstractAsyncComms";

    protected AsyncCommsListener listener;

    protected CommsApi comms;

    /**
     * Static, so every instance of every subclass shares one pool, and only the first constructor
     * that finds it null creates it.
     */
    protected static ExecutorService executor;

    private MessageQueuePool messageQueuePool;

    /**
     * Static, so request ids are distinct across all instances; getAndIncrement wraps to negative
     * values after Integer.MAX_VALUE.
     */
    private static final AtomicInteger _requestCounter = new AtomicInteger();

    public AbstractAsyncComms(AsyncCommsListener listener, CommsApi comms, int coreThreads) {
        this.listener = listener;
        this.comms = comms;
        // coreThreads only takes effect for the first instance built; later instances reuse the
        // existing pool whatever value they pass.
        if (executor == null) {
            executor = Executors.newFixedThreadPool(coreThreads);
        }
    }

    public AbstractAsyncComms(AsyncCommsListener listener, CommsApi comms) {
        this(listener, comms, DEFAULT_CORE_THREADS);
    }

    public int postMessage(final Payload payload, final String workflowAppId) {
        Log.d(TAG, "postMessage()");

        // The id is taken on the calling thread and returned before the task runs, so the listener
        // callback carrying it may arrive even before this method returns.
        final int requestId = _requestCounter.getAndIncrement();
        executor.execute(new Runnable() {
            public void run() {
                try {
                    final Payload sentPayload = comms.postMessage(payload, workflowAppId);
                    Log.d(TAG, "postMessage() - success");
                    listener.postMessageSuccess(sentPayload, requestId);
                } catch (CommsException e) {
                    Log.e(TAG, "postMessage() - exception: " + e.getMessage());
                    listener.commFailure(e, requestId);
                } catch (AttachmentDoesNotExist e) {
                    Log.e(TAG, "Attachment does not exist!", e);
                    listener.commFailure(new CommsException(e), requestId);
                }
            }
        });
        return requestId;
    }

    @Override
    public int postMessageAndRetry(final Payload payload, final String workflowAppId, final int maxNumberOfRetries, final long maxLifetime, final boolean persistent, final boolean sendOnlyOnWifi) {
        Log.d(TAG, "postMessageAndRetry()");

        final int requestId = _requestCounter.getAndIncrement();
        executor.execute(new Runnable() {
            public void run() {
                // The pool is read on the worker thread; without one the request fails through
                // commFailure instead of throwing to the caller.
                if (messageQueuePool != null) {
                    try {
                        // Queueing and processAll both run on the pool thread, so the caller is
                        // not blocked by either; the listener and requestId are passed in with the
                        // message.
                        messageQueuePool.queue(workflowAppId, payload, maxNumberOfRetries, maxLifetime, persistent, requestId, sendOnlyOnWifi, listener);
                        messageQueuePool.processAll();
                    } catch (QueueException e) {
                        Log.e(TAG, "cannot queue message with exception: " + e.getMessage());
                        listener.commFailure(e, requestId);
                    }
                } else {
                    Log.e(TAG, "message queue pool is null!");
                    // Passing a QueueException to commFailure means QueueException is a kind of
                    // CommsException.
                    listener.commFailure(new QueueException("No message queue has been set. Cannot retry."), requestId);
                }
            }
        });

        return requestId;
    }

    public int listMessages(final String workflowappId) {
        final int requestId = _requestCounter.getAndIncrement();
        executor.execute(new Runnable() {
            public void run() {
                try {
                    Collection<Payload> messages = comms.listMessages(workflowappId);
                    listener.listMessagesSuccess(messages, requestId);
                } catch (CommsException e) {
                    listener.commFailure(e, requestId);
                }
            }
        });
        return requestId;
    }

    public int getMessage(final String workflowappId, final String messageId) {
        final int requestId = _requestCounter.getAndIncrement();
        executor.execute(new Runnable() {
            public void run() {
                try {
                    Payload message = comms.getMessage(workflowappId, messageId);
                    listener.getMessageSuccess(message, requestId);
                } catch (CommsException e) {
                    listener.commFailure(e, requestId);
                }
            }
        });
        return requestId;
    }

    public int deleteMessage(final String workflowappId, final String messageId) {
        final int requestId = _requestCounter.getAndIncrement();
        executor.execute(new Runnable() {
            public void run() {
                try {
                    comms.deleteMessage(workflowappId, messageId);
                    // The delete success callback carries only the request id, with no payload.
                    listener.deleteMessageSuccess(requestId);
                } catch (CommsException e) {
                    listener.commFailure(e, requestId);
                }
            }
        });
        return requestId;
    }

    /**
     * Must be called before any postMessageAndRetry task runs, because the field is read later on
     * a pool thread.
     */
    public void setMessageQueuePool(MessageQueuePool messageQueuePool) {
        this.messageQueuePool = messageQueuePool;
    }
}
