/*
 * Holds one workflow app's outgoing items in two sorted maps, volatile and persistent, keyed by a
 * counter that queue and loadFromPersistence both advance, so keys are unique across the two maps.
 * process tries the volatile map first and then the persistent one through the CommsApi, dropping
 * items whose attempts or lifetime ran out. process, delete and the remove methods end by calling
 * persist, which writes the items of both maps as one JSON list through the persistence provider
 * under the app id; queue only changes memory.
 */
package com.dralavio.mobileworker.comms.queue;

import android.content.Context;
import android.util.Log;

import com.dralavio.mobileworker.common.model.utils.Connectivity;
import com.dralavio.mobileworker.comms.AttachmentDoesNotExist;
import com.dralavio.mobileworker.comms.CommsApi;
import com.dralavio.mobileworker.comms.JsonUtils;
import com.dralavio.mobileworker.comms.UsernameProvider;
import com.dralavio.mobileworker.comms.async.AsyncCommsListener;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Basic implementation of a persistent queue.
 * The queue content is stored through the persistence provider.
 *
 */
public class MessageQueueImpl implements MessageQueue {

    public static final String TAG = "MessageQueueImpl";

	private static final long serialVersionUID = -1406791358999277299L;

	/**
	 * Comms to deliver the messages to the server
	 */
	private transient CommsApi commsApi;

	/**
	 * Next key to hand out; starts at 0 and increases on each queued or loaded item.
	 */
	private int messageQueueCount;
	
	private String workflowAppId;
	
	private StreamPersistenceProvider persistenceProvider;
	
	/**
	 * Used only for the Wi-Fi check while processing.
	 */
	private transient Context context;

	private final UsernameProvider usernameProvider;
	
	/**
	 * TreeMap ordering makes process visit items in ascending key order, which is the order they
	 * were added.
	 */
	private SortedMap<Integer, QueueItem> volatileItemsMap;

	private SortedMap<Integer, QueueItem> persistentItemsMap;

	public MessageQueueImpl(CommsApi commsApi, String workflowAppId, StreamPersistenceProvider persistenceProvider, UsernameProvider usernameProvider, Context context) {
		this.commsApi = commsApi;
		this.context=context;
		this.workflowAppId = workflowAppId;
		this.persistenceProvider=persistenceProvider;
		this.usernameProvider=usernameProvider;
		this.messageQueueCount = 0;

		this.volatileItemsMap=new TreeMap<Integer, QueueItem>();
		this.persistentItemsMap=new TreeMap<Integer, QueueItem>();
	}

    @Override
    public synchronized int queue(QueueItem queueItem, AsyncCommsListener asyncCommsListener) {

        Log.d(TAG, "queuing item for workflow app: " + queueItem.getWorkflowAppId());
        // Starts the lifetime clock that isExpired measures against.
        queueItem.setQueueSubmissionTime(System.currentTimeMillis());

        // Post-increment: the first item gets key 0, the next 1; this key is what get and delete
        // take.
        int requestNumber = messageQueueCount++;

        if (queueItem.isPersistent()) {
            Log.d(TAG, "item is persistent");
            persistentItemsMap.put(requestNumber, queueItem);
        } else {
            Log.d(TAG, "item is not persistent");
            volatileItemsMap.put(requestNumber, queueItem);
        }

        dumpQueueInfo();

        return requestNumber;
    }

    @Override
    public synchronized int process() {
        int count = 0;
        Log.v(TAG, "processing volatile items...");
        // Volatile items go first, so each run attempts them before persistent ones.
        count+=process(volatileItemsMap);
        Log.v(TAG, "processing persistent items...");
        count+=process(persistentItemsMap);
        // One write per run covers the removals made in both maps.
        persist();
        return count;
    }

    @Override
    public boolean isEmpty() {
        return volatileItemsMap.isEmpty() && persistentItemsMap.isEmpty();
    }

	/**
	 * Checks the volatile map first; since keys are unique across both maps, at most one holds the
	 * index.
	 */
	public QueueItem get(int index) {
        QueueItem item = volatileItemsMap.get(index);
        if(item == null) {
            item = persistentItemsMap.get(index);
        }
		return item;
	}

    @Override
    public synchronized Map<Integer, QueueItem> list() {
        // A new TreeMap merging both maps gives a key-ordered copy; the items in it are the same
        // objects the queue holds.
        final SortedMap<Integer, QueueItem> integerQueueItemSortedMap = new TreeMap<Integer, QueueItem>(volatileItemsMap);
        integerQueueItemSortedMap.putAll(persistentItemsMap);
        return integerQueueItemSortedMap;
    }

    @Override
    public synchronized void removeAllItems() {
		volatileItemsMap.clear();
		persistentItemsMap.clear();
		persist();
	}

	@Override
	public synchronized void removeVolatileItems() {
		volatileItemsMap.clear();
		persist();
	}

	public synchronized void delete(int index) {
        // Tries volatile then persistent; a missing index only logs a warning, and the store is
        // rewritten either way.
        QueueItem item = volatileItemsMap.remove(index);
        if(item == null) {
            item =  persistentItemsMap.remove(index);
        }
		if(item==null) {
			Log.w(TAG, "Couldn't remove queue item : " + index);
		}
		persist();
	}

    @Override
    public int getQueueSize() {
        return volatileItemsMap.size() + persistentItemsMap.size();
    }

    public CommsApi getCommsApi() {
		return commsApi;
	}
	
	public void setCommsApi(CommsApi commsApi) {
		this.commsApi = commsApi;
	}



    public String getWorkflowAppId() {
        return workflowAppId;
    }
	
	// *************** private methods go here **********************************
	


	/**
	 * Internal method that processes the queue
	 *
	 * @return the number of items delivered
	 */
	private int process(SortedMap<Integer, QueueItem> messageQueue) {
		Log.d(TAG, "queue contains " + messageQueue.size() + " items");
		int numberSuccessfullyProcessed = 0;


		// Read once per map, so one pass treats all items alike even if the network changes
		// midway.
		boolean connectedWifi = Connectivity.isConnectedWifi(context);
		if(messageQueue.size() > 0) {
			Iterator<Map.Entry<Integer, QueueItem>> messages = messageQueue.entrySet().iterator();
			while (messages.hasNext()) {
				Map.Entry<Integer, QueueItem> entry = messages.next();
				Log.v(TAG, "processing item " + entry.getKey());
				QueueItem queueItem = entry.getValue();
				// Checks run in order: attempt limit, lifetime, Wi-Fi, owner, delivery; only the
				// first two and a successful delivery remove the item, while skipped items stay
				// for a later run.
				if (queueItem.hasReachedDeliveryAttempts()) {
					Log.i(TAG, "item exceeded the number of retries");
                    // TODO: at this point we could have an error listener
					messages.remove();
				} else if (queueItem.isExpired()) {
					Log.i(TAG, "item has been expired");
					messages.remove();
					//TODO : need to notify agent that item expired
				} else {
					Log.d(TAG, "attempting to deliver item...");
					try {
						//Handle WIFI Only item
						if (!connectedWifi && queueItem.isSendOnlyOnWifi()) {
							Log.d(TAG, "Item is skipped as it is wifiOnly");
						} else if (queueItem.getPayload().getOwner() != null && !queueItem.getPayload().getOwner().equals(usernameProvider.getUsername())) {
							Log.d(TAG, "Item is skipped as owner is different");
						} else if (queueItem.deliver(commsApi)) {
							Log.d(TAG, "item delivered");
							numberSuccessfullyProcessed++;
							// Removing through the iterator keeps the loop over the entry set
							// valid.
							messages.remove();
						} else {
							Log.w(TAG, "failed to deliver item!");
							// leave item alone, we'll try again later.
						}
					} catch (AttachmentDoesNotExist e) {
						// The item stays queued, with the attempt already counted inside deliver.
						Log.e(TAG, "Attachment does not exist !", e);
					}
				}
				// don't persist in the middle of a run
				// we'll do it at the end.
			}


			Log.v(TAG, "queue processed - " + messageQueue.size() + " messages remaining in queue");

		}

		return numberSuccessfullyProcessed;
	}

	/**
	 * Debugging
	 */
	private void dumpQueueInfo() {
		Log.d(TAG, "persistent queue length: " + persistentItemsMap.size());
		Log.d(TAG, "volatile queue length: " + volatileItemsMap.size());
	}


    @Override
    public void loadFromPersistence() {
        QueueItem[] queueItemArray;
        try {
            // Each restored item goes into a map by its own persistent flag and gets a fresh key
            // from the counter, so keys from earlier runs are not kept.
            queueItemArray = JsonUtils.buildQueueItemArray(persistenceProvider.openPersistenceInputStream(workflowAppId));
            if(queueItemArray != null) {
                for (QueueItem queueItem:queueItemArray) {
                    if (queueItem.isPersistent()) {
                        persistentItemsMap.put(messageQueueCount++, queueItem);
                    } else {
                        volatileItemsMap.put(messageQueueCount++, queueItem);
                    }
                }
            } else {
                Log.e(TAG, "Recorded array is null");
            }
        } catch (IOException e) {
            // A store that cannot be opened is logged and leaves the maps unchanged.
            Log.i(TAG,"Failed to open message store",e);
        }
    }

    @Override
    public void persist(){
        // try-with-resources closes the stream even when writing fails.
        try (OutputStream outputStream = persistenceProvider.openPersistenceOutputStream(workflowAppId)) {
            List<QueueItem> queue = new ArrayList<QueueItem>(list().values());
            // Probably not necessary to dump empty list but why not
            String jsonStore = JsonUtils.toJson(isEmpty() ? Collections.emptyList() : queue);
            Log.d(TAG, "Persisting message store content: " + jsonStore);
            // Encoded with the platform default charset.
            outputStream.write(jsonStore.getBytes());
        } catch (IOException e) {
            Log.e(TAG,"Couldn't persist message queue !");
            e.printStackTrace();
        }
    }
}
