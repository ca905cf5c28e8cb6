/*
 * Keeps one MessageQueueImpl per workflow app, keyed by app id, and owns the AlarmQueuePoolRunner
 * that retries them. The constructor builds the queues, creates the runner, then loads each
 * queue's saved items and starts the runner if any queue is non-empty. queue stores an item and
 * starts the runner; processAll, called by the runner, processes every queue and stops the runner
 * once all are empty. Lookups by unknown app id in getQueueSize, listQueue and deleteItem log a
 * warning instead of failing.
 */
package com.dralavio.mobileworker.comms.queue;

import android.content.Context;
import android.util.Log;

import com.dralavio.mobileworker.common.model.WorkflowApp;
import com.dralavio.mobileworker.common.model.comm.Payload;
import com.dralavio.mobileworker.comms.CommsApi;
import com.dralavio.mobileworker.comms.UsernameProvider;
import com.dralavio.mobileworker.comms.async.AsyncCommsListener;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MessageQueuePool implements Serializable {

    private static final long serialVersionUID = -1119278069166644281L;

    private static final String TAG = "MessageQueuePool";

    private Map<String, MessageQueue> messageQueues;
    private transient QueuePoolRunner queuePoolRunner;

    /**
     * The int interval is widened to the runner's long milliseconds.
     */
    public MessageQueuePool(Collection<WorkflowApp> workflowApps, CommsApi commsApi, int runnerIntervalMillis, StreamPersistenceProvider persistenceProvider, UsernameProvider usernameProvider, Context applicationContext) {

        messageQueues = new HashMap<String, MessageQueue>();
        for (WorkflowApp application : workflowApps) {
            final MessageQueueImpl queue = new MessageQueueImpl(commsApi, application.getId(), persistenceProvider, usernameProvider, applicationContext);
            messageQueues.put(application.getId(), queue);
        }

        // The runner must exist before loadPersistence, which may start it.
        queuePoolRunner = new AlarmQueuePoolRunner(this, runnerIntervalMillis, applicationContext);

        loadPersistence(persistenceProvider);
    }

    public boolean processAll() {
        Log.d(TAG, "process all message queues...");
        boolean flushed = true;
        for (MessageQueue messageQueue : messageQueues.values()) {
            Log.i(TAG, "processing message queue for: " + messageQueue.getWorkflowAppId());
            messageQueue.process();
            // Every queue is processed even after one fails to drain; flushed stays true only if
            // all end empty.
            flushed &= messageQueue.isEmpty();
        }
        
        if(flushed) {
        	Log.i(TAG, "all queues flushed successfully");
        	if(queuePoolRunner.isRunning()) {
        		queuePoolRunner.stop();
        	}
        } else {
        	Log.w(TAG, "message queues not flushed!");
        }
        return flushed;
    }

    public boolean areAllEmpty() {
    	boolean empty = true;
    	for (MessageQueue messageQueue : messageQueues.values()) {
    		empty &= messageQueue.isEmpty();
    	}
    	return empty;
    }
    
    /**
     * Queues an item for delivery
     * @param workflowAppId
     * @param payload
     * @param maxNumberOfRetry
     * @param maxLifetime
     * @param persistent
     * @param requestNumber
     * @param wifiOnly
     * @param asyncCommsListener
     * @throws QueueException
     */
    public int queue(String workflowAppId, Payload payload, int maxNumberOfRetry,
                     long maxLifetime, boolean persistent, int requestNumber, boolean wifiOnly, AsyncCommsListener asyncCommsListener) throws QueueException {

        // The caller's requestNumber rides in the item for listener callbacks, unlike the queue
        // key returned below.
        QueueItem queueItem = new QueueItem(maxNumberOfRetry, payload, workflowAppId, maxLifetime, asyncCommsListener, persistent,requestNumber, wifiOnly);

    	// An app id with no queue makes get return null, and this call then throws
    	// NullPointerException.
    	int itemNumber = messageQueues.get(workflowAppId).queue(queueItem, asyncCommsListener);

        // start the queue now if not started already
        if (!queuePoolRunner.isRunning()) {
            queuePoolRunner.start();
        }
        return itemNumber;
    }



    public QueuePoolRunner getQueuePoolRunner() {
        return queuePoolRunner;
    }

    public int getQueueSize(String workflowAppId) {
        MessageQueue queue = messageQueues.get(workflowAppId);
        if (queue == null) {
            Log.w(TAG,"getQueueSize : null queue for workflow app :"+workflowAppId);
            // -1 marks an unknown app id, distinct from 0 for an empty queue.
            return -1;
        } else {
            return queue.getQueueSize();
        }
    }

    public Map<Integer, QueueItem> listQueue(String workflowAppId) {
        MessageQueue messageQueue = messageQueues.get(workflowAppId);
        if (messageQueue == null) {
            Log.w(TAG,"getQueueMap : null queue for workflow app :"+workflowAppId);
            return Collections.emptyMap();
        } else {
            return messageQueue.list();
        }
    }

    public void deleteItem(String workflowAppId, Integer id) {
        MessageQueue messageQueue = messageQueues.get(workflowAppId);
        if (messageQueue == null) {
            Log.w(TAG,"deleteItem : null queue for workflow app :"+workflowAppId);
        } else {
            messageQueue.delete(id);
        }
    }

    public void deleteAllVolatileItemsFromMessageStore() {
        for(Map.Entry<String,MessageQueue> messageQueueEntry : messageQueues.entrySet()) {
            // Each queue persists itself after clearing.
            messageQueueEntry.getValue().removeVolatileItems();
        }
    }
    
    public void clearAllItems() {
        for(Map.Entry<String,MessageQueue> messageQueueEntry : messageQueues.entrySet()) {
          messageQueueEntry.getValue().removeAllItems();
        }
    }

    private void loadPersistence(StreamPersistenceProvider persistenceProvider) {
        for (Map.Entry<String,MessageQueue> messageQueueEntry : messageQueues.entrySet()) {
            final MessageQueue messageQueue = messageQueueEntry.getValue();
            messageQueue.loadFromPersistence();

            // start the queue now if not started already
            if (!messageQueue.isEmpty()) {
                if (!queuePoolRunner.isRunning()) {
                    queuePoolRunner.start();
                }
            }
        }
    }



}
