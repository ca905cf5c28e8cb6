package com.dralavio.mobileworker.comms.queue;

/**
 * Thrown when an attempt is made to enqueue an object and the queue size is exceeded.
 */
public class QueueFullException extends QueueException {

    private static final long serialVersionUID = 8418899408742568976L;

    /**
     * Carries only a message; there is no cause constructor.
     */
    public QueueFullException(String detailMessage) {
        super(detailMessage);
    }
}
