/*
 * Connects callers to the asynchronous comms APIs. Each request method starts an async call,
 * receives an int request id and stores the caller's listener under that id in listenersMap. When
 * the async layer calls back through the AsyncCommsListener methods, the listener is found by that
 * id and handed the result or the exception. initialize must run before anything else, because it
 * builds the three sync APIs, derives their async wrappers with this object as the callback target
 * and creates the map. The session channel can also be backed by a MessageQueuePool attached by
 * initMessageQueuePool, which the queue query, disable, terminate and reset methods then act on.
 */
package com.dralavio.mobileworker.manager.comms;

import android.content.Context;
import android.util.Log;

import com.dralavio.mobileworker.common.model.WorkflowApp;
import com.dralavio.mobileworker.common.model.comm.Payload;
import com.dralavio.mobileworker.comms.CommsConfigurationProvider;
import com.dralavio.mobileworker.comms.CommsException;
import com.dralavio.mobileworker.comms.async.AbstractAsyncComms;
import com.dralavio.mobileworker.comms.async.AsyncCommsListener;
import com.dralavio.mobileworker.comms.async.device.AsyncDeviceCommsApi;
import com.dralavio.mobileworker.comms.async.enduser.AsyncEndUserCommsApi;
import com.dralavio.mobileworker.comms.async.session.AsyncSessionCommsApi;
import com.dralavio.mobileworker.comms.device.DeviceComms;
import com.dralavio.mobileworker.comms.enduser.EndUserComms;
import com.dralavio.mobileworker.comms.queue.MessageQueuePool;
import com.dralavio.mobileworker.comms.queue.QueueItem;
import com.dralavio.mobileworker.comms.session.SessionComms;
import com.dralavio.mobileworker.manager.config.ConfigManager;
import com.dralavio.mobileworker.manager.storage.InternalStorageManager;
import com.dralavio.mobileworker.manager.user.UserManager;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CommsManagerImpl implements CommsManager, AsyncCommsListener {

	// constants
	public static final String TAG = "CommsManagerImpl";

	/**
	 * These two values reach the comms APIs only through the configuration provider built in
	 * initialize.
	 */
	private static final int HTTP_CONNECT_TIMEOUT = 30000;
	private static final int HTTP_REQUEST_TIMEOUT = 60000;

	// mappings
	private Map<Integer, CommsManagerListener> listenersMap;

	// comms api's
	private SessionComms sessionCommsApi;
	private AsyncSessionCommsApi asyncSessionCommsApi;
	private DeviceComms deviceCommsApi;
	private AsyncDeviceCommsApi asyncDeviceCommsApi;
	private EndUserComms endUserCommsApi;
	private AsyncEndUserCommsApi asyncEndUserCommsApi;
	/**
	 * Stays null until initMessageQueuePool runs. getQueueSize, getQueueMap and removeQueueItem
	 * use it without a null check, so they need that call first; disableMessageQueue, terminate
	 * and onReset do check.
	 */
	private MessageQueuePool sessionMessageQueuePool;

	// managers
	private ConfigManager configManager;
	private InternalStorageManager internalStorageManager;
	private UserManager userManager;
	//comms context
	private Context context;

	@Override
	public void initialize(MobileWorkerService service) {
        this.context = service.getApplicationContext();
		this.configManager = service.getConfigManager();
		this.internalStorageManager = service.getStorageManager();
		// The server URL is looked up in ConfigManager on every getServerUrl call, not stored
		// here, while both timeouts are fixed constants.
		CommsConfigurationProvider commsConfigProvider = new CommsConfigurationProvider() {

			@Override
			public String getServerUrl() {
				return configManager.getString("server_url");
			}

			@Override
			public int getHttpConnectTimeout() {
				return HTTP_CONNECT_TIMEOUT;
			}

			@Override
			public int getHttpRequestTimeout() {
				return HTTP_REQUEST_TIMEOUT;
			}
		};

        // Must be assigned before the end-user API is built, because that constructor receives
        // this field rather than calling service.getUserManager() again.
        this.userManager = service.getUserManager();
		this.sessionCommsApi = new SessionComms(commsConfigProvider, service.getUserManager(), service, this.internalStorageManager, context);
		this.deviceCommsApi = new DeviceComms(commsConfigProvider, service, this.internalStorageManager, context);
		this.endUserCommsApi = new EndUserComms(commsConfigProvider, service, this.userManager, this.internalStorageManager, context);
		// The async wrappers are created only after all three sync APIs exist. Passing this makes
		// their completions and failures arrive at the callback methods in this class.
		this.asyncDeviceCommsApi = deviceCommsApi.asyncComms(this);
		this.asyncSessionCommsApi = sessionCommsApi.asyncComms(this);
        this.asyncEndUserCommsApi = endUserCommsApi.asyncComms(this);
        // Until this line runs the map is null, so no request method or callback may run before
        // initialize returns.
        listenersMap = new HashMap<>();
	}

	@Override
	public void commFailure(CommsException exception, int requestId) {
		Log.d(TAG, "commFailure() for request: " + requestId + " - exception: " + exception.getMessage());

		// Takes the same lock as the registration methods, which puts each listener in the map
		// within the same locked step as the async call that returns its id.
		synchronized (this) {
			CommsManagerListener listener = listenersMap.get(requestId);
			if (listener != null) {
				Log.v(TAG, "found comms listener for request: " + requestId);
				listener.onRequestFailure(exception);
			} else {
				Log.w(TAG, "commFailure() could not find listener for request: " + requestId);
			}
		}
	}

	@Override
	public void deleteMessageSuccess(int requestId) {

		synchronized (this) {
			CommsManagerListener listener = listenersMap.remove(requestId);
			if (listener != null) {
				listener.onRequestSuccess(null);
			} else {
				Log.w(TAG, "deleteMessageSuccess() could not find listener for request: " + requestId);
			}
		}
	}

	@Override
	public void getMessageSuccess(Payload payload, int requestId) {

		synchronized (this) {
			CommsManagerListener listener = listenersMap.remove(requestId);
			if (listener != null) {
				listener.onRequestSuccess(payload);
			} else {
				Log.w(TAG, "getMessageSuccess() could not find listener for request: " + requestId);
			}
		}
	}

	@Override
	public void listMessagesSuccess(Collection<Payload> payloads, int requestId) {

		synchronized (this) {
			CommsManagerListener listener = listenersMap.remove(requestId);
			if (listener != null) {
				listener.onRequestSuccess(payloads);
			} else {
				Log.w(TAG, "listMessagesSuccess() could not find listener for request: " + requestId);
			}
		}
	}

	@Override
	public void postMessageSuccess(Payload payload, int requestId) {
		Log.d(TAG, "postMessageSuccess() for request: " + requestId);

		synchronized (this) {
			CommsManagerListener listener = listenersMap.remove(requestId);
			if (listener != null) {
				Log.v(TAG, "found (and removed) comms listener for request: " + requestId);
				listener.onRequestSuccess(payload);
			} else {
				Log.w(TAG, "postMessageSuccess() could not find listener for request: " + requestId);
			}
		}
	}

	@Override
	public AsyncSessionCommsApi getAsyncSessionCommsApi() {
		return this.asyncSessionCommsApi;
	}

	@Override
	public SessionComms getSessionCommsApi() {
		return sessionCommsApi;
	}

	@Override
	public void postSessionMessage(Payload payload, String queueName, CommsManagerListener<Payload> listener) {
		// Session posts, retried or not, are stamped with the current username as owner before
		// sending; device and end-user posts are sent without stamping.
		payload.setOwner(userManager.getUsername());
		synchronized (this) {
			// The async call and the put sit inside one lock shared with the callbacks. If the
			// reply arrives at once, its callback blocks until this listener is registered, so it
			// cannot miss the id.
			int requestId = asyncSessionCommsApi.postMessage(payload, queueName);
			listenersMap.put(requestId, listener);
		}
	}

	@Override
	public synchronized void postDeviceMessage(Payload payload, String queueName, CommsManagerListener<Payload> listener) {
		int requestId = asyncDeviceCommsApi.postMessage(payload, queueName);
		listenersMap.put(requestId, listener);
	}


	@Override
	public synchronized void postEndUserMessage(Payload payload, String queueName, CommsManagerListener<Payload> listener) {
		int requestId = asyncEndUserCommsApi.postMessage(payload, queueName);
		listenersMap.put(requestId, listener);
	}


	@Override
	public synchronized void listSessionMessages(String queueName, CommsManagerListener<Collection<Payload>> listener) {
		// Registers the listener under the id returned by listMessages; listMessagesSuccess later
		// removes it and passes the payload collection.
		int requestId = asyncSessionCommsApi.listMessages(queueName);
		listenersMap.put(requestId, listener);
	}

	@Override
	public synchronized void listDeviceMessages(String queueName, CommsManagerListener<Collection<Payload>> listener) {
		int requestId = asyncDeviceCommsApi.listMessages(queueName);
		listenersMap.put(requestId, listener);

	}

	@Override
	public synchronized void listEndUserMessages(String queueName, CommsManagerListener<Collection<Payload>> listener) {
		int requestId = asyncEndUserCommsApi.listMessages(queueName);
		listenersMap.put(requestId, listener);
	}

	@Override
	public void getSessionMessage(String queueName, String messageId, CommsManagerListener<Payload> listener) {
		synchronized (this) {
			// The returned id keys the listener until getMessageSuccess removes it; a failure only
			// looks it up.
			int id = asyncSessionCommsApi.getMessage(queueName, messageId);
			listenersMap.put(id, listener);
		}
	}

	@Override
	public void getDeviceMessage(String queueName, String messageId, CommsManagerListener<Payload> listener) {
		synchronized (this) {
			int id = asyncDeviceCommsApi.getMessage(queueName, messageId);
			listenersMap.put(id, listener);
		}
	}

	@Override
	public void getEndUserMessage(String queueName, String messageId, CommsManagerListener<Payload> listener) {
		synchronized (this) {
			int id = asyncEndUserCommsApi.getMessage(queueName, messageId);
			listenersMap.put(id, listener);
		}
	}

	@Override
	public void deleteSessionMessage(String queueName, String messageId, CommsManagerListener<Void> listener) {
		synchronized (this) {
			int id = asyncSessionCommsApi.deleteMessage(queueName, messageId);
			listenersMap.put(id, listener);
		}

	}

	@Override
	public void deleteDeviceMessage(String queueName, String messageId, CommsManagerListener<Void> listener) {
		synchronized (this) {
			int id = asyncDeviceCommsApi.deleteMessage(queueName, messageId);
			listenersMap.put(id, listener);
		}
	}

	@Override
	public void deleteEndUserMessage(String queueName, String messageId, CommsManagerListener<Void> listener) {
		synchronized (this) {
			int id = asyncEndUserCommsApi.deleteMessage(queueName, messageId);
			listenersMap.put(id, listener);
		}
	}

    @Override
    public void postSessionMessageAndRetry(Payload payload, String queueName, CommsManagerListener<Payload> listener, int retryCount, long retryInterval, boolean irregularCallFailure, boolean useAsyncCall) {
		payload.setOwner(userManager.getUsername());
        synchronized (this) {
            // The retry count, interval and both flags pass through unchanged, and the async API
            // returns a single request id for the retried post. The listener is registered once
            // under that id.
            int id = asyncSessionCommsApi.postMessageAndRetry(payload, queueName, retryCount, retryInterval, irregularCallFailure, useAsyncCall);
            listenersMap.put(id, listener);
        }
    }

    @Override
    public void postDeviceMessageAndRetry(Payload payload, String queueName, CommsManagerListener<Payload> listener, int retryCount, long retryInterval, boolean irregularCallFailure, boolean useAsyncCall) {
        synchronized (this) {
            // Same as the session variant except that the owner is not stamped.
            int id = asyncDeviceCommsApi.postMessageAndRetry(payload, queueName, retryCount, retryInterval, irregularCallFailure, useAsyncCall);
            listenersMap.put(id, listener);
        }
    }

    @Override
    public synchronized void postEndUserMessageAndRetry(Payload payload, String queueName, CommsManagerListener<Payload> listener, int retryCount, long retryInterval, boolean irregularCallFailure, boolean useAsyncCall) {
        int id = asyncEndUserCommsApi.postMessageAndRetry(payload, queueName, retryCount, retryInterval, irregularCallFailure, useAsyncCall);
        listenersMap.put(id, listener);
    }

    @Override
    public void initMessageQueuePool(Collection<WorkflowApp> workflowApps, Integer queuePoolSize) {
        // The interval is read from the default_message_queue_interval config key on each call and
        // given to the new pool.
        int interval = configManager.getInt("default_message_queue_interval");
        Log.d(TAG, "initMessageQueuePool interval = " + interval);

        // The pool is built on the sync session API, then attached to the async session API
        // through a cast to AbstractAsyncComms. The cast throws ClassCastException if asyncComms
        // returned another type, and each call builds and attaches a fresh pool.
        this.sessionMessageQueuePool  = new MessageQueuePool(workflowApps, sessionCommsApi, interval, internalStorageManager, userManager, context);
        ((AbstractAsyncComms)asyncSessionCommsApi).setMessageQueuePool(sessionMessageQueuePool);
    }

    @Override
    public void disableMessageQueue() {
        // Returning early with only a warning lets terminate call this whether or not a pool was
        // ever created.
        if (sessionMessageQueuePool == null) {
            Log.w(TAG, "disableMessageQueue() : sessionMessageQueue is null");
            return;
        }

        // Only the pool's runner is stopped here. Item removal happens in terminate, which deletes
        // volatile items, and in onReset, which clears all items.
        sessionMessageQueuePool.getQueuePoolRunner().stop();
    }

    @Override
    public int getQueueSize(String queueName) {
        return sessionMessageQueuePool.getQueueSize(queueName);
    }

    @Override
    public Map<Integer, QueueItem> getQueueMap(String queueName) {
        return sessionMessageQueuePool.listQueue(queueName);
    }

    @Override
    public void removeQueueItem(String queueName, Integer queueItem) {
        sessionMessageQueuePool.deleteItem(queueName, queueItem);
    }

    @Override
	public void terminate() {
        if (sessionMessageQueuePool != null) {
            // Volatile items are deleted from the message store first, and then the runner is
            // stopped through disableMessageQueue.
            sessionMessageQueuePool.deleteAllVolatileItemsFromMessageStore();
		}
        disableMessageQueue();
	}

    @Override
    public void onReset() {
        Log.v(TAG, "onReset - clearing the queue");

        if (sessionMessageQueuePool != null) {
            // Unlike terminate, this never calls stop on the pool's runner.
            sessionMessageQueuePool.clearAllItems();
        }
    }
}
