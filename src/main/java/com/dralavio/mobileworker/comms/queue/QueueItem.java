/*
 * Serializable record of one pending message: payload, app id, delivery options and attempt
 * bookkeeping. MessageQueueImpl stamps the submission time on queuing, checks isExpired and
 * hasReachedDeliveryAttempts before each try, then calls deliver. deliver counts the attempt,
 * posts the payload and reports the result to the listener if one is set.
 */
package com.dralavio.mobileworker.comms.queue;

import android.util.Log;

import com.dralavio.mobileworker.common.model.comm.Payload;
import com.dralavio.mobileworker.comms.AttachmentDoesNotExist;
import com.dralavio.mobileworker.comms.CommsApi;
import com.dralavio.mobileworker.comms.CommsException;
import com.dralavio.mobileworker.comms.async.AsyncCommsListener;

import java.io.Serializable;

public class QueueItem implements Serializable {

    private static final String TAG = "QueueItem";

	private static final long serialVersionUID = -1417644242809885950L;

    private String workflowAppId;

    private Payload payload;
	
	private long queueSubmissionTime;
	
	private long lastRetryTime;
	
	private int maxNumberOfRetries;
	
	private long maxLifetime;
	
	private int numberOfRetries;

    /**
     * Transient, so Java serialization leaves it out; deliver then only logs instead of calling
     * back.
     */
    private transient AsyncCommsListener asyncCommsListener;

    private boolean persistent;
    
    /**
     * Passed back in listener callbacks; separate from the key the queue assigns.
     */
    private int requestNumber;
    
    private boolean sendOnlyOnWifi;
    
	public QueueItem(int maxNumberOfRetries, Payload payload, String workflowAppId, long maxLifetime, AsyncCommsListener asyncCommsListener, boolean persistent, int requestNumber,boolean sendOnlyOnWifi ) {
		super();
		this.maxNumberOfRetries=maxNumberOfRetries;
		
		this.payload=payload;
		this.workflowAppId = workflowAppId;
		this.maxLifetime=maxLifetime;
		// Counts attempts, not only retries: the first deliver call raises it to 1.
		this.numberOfRetries=0;
        this.asyncCommsListener = asyncCommsListener;
        this.persistent = persistent;
        this.requestNumber=requestNumber;
        this.sendOnlyOnWifi=sendOnlyOnWifi;
	}

	public int getNumberOfRetries() {
		return numberOfRetries;
	}

	public void setNumberOfRetries(int numberOfRetries) {
		this.numberOfRetries = numberOfRetries;
	}

	public int getMaxNumberOfRetries() {
		return maxNumberOfRetries;
	}

	public void setMaxNumberOfRetries(int maxNumberOfRetries) {
		this.maxNumberOfRetries = maxNumberOfRetries;
	}

	public long getQueueSubmissionTime() {
		return queueSubmissionTime;
	}

    public AsyncCommsListener getAsyncCommsListener() {
        return asyncCommsListener;
    }

    public void setQueueSubmissionTime(long queueSubmissionTime) {
		this.queueSubmissionTime = queueSubmissionTime;
	}

	public long getLastRetryTime() {
		return lastRetryTime;
	}

	public void setLastRetryTime(long lastRetryTime) {
		this.lastRetryTime = lastRetryTime;
	}

	public Payload getPayload() {
		return payload;
	}

	public void setPayload(Payload payload) {
		this.payload = payload;
	}

	public String getWorkflowAppId() {
		return workflowAppId;
	}

	public void setWorkflowAppId(String workflowAppId) {
		this.workflowAppId = workflowAppId;
	}

	public long getMaxLifetime() {
		return maxLifetime;
	}

	public void setMaxLifetime(int maxLifetime) {
		this.maxLifetime = maxLifetime;
	}

    public boolean isPersistent() {
        return persistent;
    }

	public boolean isSendOnlyOnWifi() {
		return sendOnlyOnWifi;
	}
	

    /**
     * ony retry message for a specific amount of time
     * @return true if item has exceeded lifetime
     */
	public boolean isExpired() {
		// Zero or less never expires; with submission time t and lifetime 60000 the item expires
		// once the clock passes t+60000.
		return (maxLifetime>0) && (System.currentTimeMillis() > getQueueSubmissionTime() + maxLifetime);
	}
	
	public boolean hasReachedDeliveryAttempts() {
		// Zero or less allows unlimited attempts; with 3, the item is out after its third attempt.
		return ((maxNumberOfRetries > 0) && (numberOfRetries >= maxNumberOfRetries));
	}

	public boolean deliver(CommsApi commsApi) throws AttachmentDoesNotExist {
        Log.d(TAG, "attempting to deliver queued message - retries: " + numberOfRetries);
        boolean messageDelivered = false;
        // Counted before posting, so an attempt that throws still counts.
        numberOfRetries++;
        try {
            Payload response = commsApi.postMessage(payload, workflowAppId, persistent);
            // Only reached when postMessage returns without CommsException.
            messageDelivered = true;
            Log.d(TAG, "message delivered");
            if (asyncCommsListener != null) {
                asyncCommsListener.postMessageSuccess(response, requestNumber);
            } else {
                Log.w(TAG, "asyncCommsListener is null");
            }
        } catch (CommsException e) {
            Log.v(TAG, "failed to deliver message with exception: " + e.getMessage());
            if (asyncCommsListener != null) {
                // The failure is reported on every failed attempt, not only the last one.
                asyncCommsListener.commFailure(e, requestNumber);
            } else {
                Log.w(TAG, "asyncCommsListener is null");
            }
        }
        return messageDelivered;
    }

	
}
