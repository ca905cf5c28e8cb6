package com.dralavio.mobileworker.comms.queue;

import com.dralavio.mobileworker.comms.async.AsyncCommsListener;

import java.io.Serializable;
import java.util.Map;

/**
 * Per-workflow-app queue of items awaiting delivery, keyed by the number that queue returns.
 */
public interface MessageQueue extends Serializable {

    /**
     * Enqueues a message to be delivered.
     *
     * @param queueItem       the queue item to be processed.
     * @param asyncCommsListener
     * @return the number assigned to the item in the queue
     */
    int queue(QueueItem queueItem, AsyncCommsListener asyncCommsListener);

    /**
     * Attempts to deliver the queued items.
     * @return the number of items delivered
     */
    int process();

    boolean isEmpty();

    /**
     * Retrieves Queue Item from queue
     */
    QueueItem get(int id);

    /**
     * Lists all the item in the queue
     */
    Map<Integer, QueueItem> list();

    /**
     * Removes all the items from the queue
     */
    void removeAllItems();

    /**
     * Removes all volatile items from the queue
     */
    void removeVolatileItems();

    /**
     * Removes the item with that number. An unknown number leaves the items unchanged.
     */
    void delete(int id);

    /**
     * Adds stored items to those already held.
     */
    void loadFromPersistence();

    void persist();

    String getWorkflowAppId();

    int getQueueSize();
}
