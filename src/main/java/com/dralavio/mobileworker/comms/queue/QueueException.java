/*
 * Queue-specific CommsException declared by MessageQueuePool.queue and extended by the full-queue
 * exception; carries a message or a cause.
 */
package com.dralavio.mobileworker.comms.queue;

import com.dralavio.mobileworker.comms.CommsException;

public class QueueException extends CommsException {

    private static final long serialVersionUID = -5204280828037089215L;

    public QueueException(String detailMessage) {
        super(detailMessage);
    }

    public QueueException(Throwable throwable) {
        super(throwable);
    }
}
