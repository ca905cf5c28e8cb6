/*
 * Gives main-activity screens access to the bound MobileWorker service, with each method
 * forwarding to one of the service's managers read from mwService at call time. Some methods call
 * checkServiceState first and either turn its ServiceDisconnectedException into a callback failure
 * or a null result, or declare it to the caller. Other methods dereference mwService with no
 * check, so they should be used only while the binding is up. The message methods pick the device,
 * end-user or session variant of a CommsManager call from a MessageHandler.Mode value.
 */
package com.dralavio.mobileworker.activity;

import android.location.Location;
import android.util.Log;

import com.dralavio.mobileworker.common.model.SessionToken;
import com.dralavio.mobileworker.common.model.comm.Payload;
import com.dralavio.mobileworker.comms.CommsException;
import com.dralavio.mobileworker.comms.queue.QueueItem;
import com.dralavio.mobileworker.manager.capture.CaptureManager;
import com.dralavio.mobileworker.manager.comms.CommsManagerListener;
import com.dralavio.mobileworker.manager.comms.MessageHandler;
import com.dralavio.mobileworker.manager.comms.OnLogoutListener;
import com.dralavio.mobileworker.manager.event.EventManager;
import com.dralavio.mobileworker.manager.key.KeyManager;
import com.dralavio.mobileworker.manager.location.MwLocationManager;
import com.dralavio.mobileworker.manager.lock.LockManager;
import com.dralavio.mobileworker.manager.scheduler.SchedulerManager;
import com.dralavio.mobileworker.manager.socket.SocketManager;
import com.dralavio.mobileworker.manager.storage.InternalStorageManager;
import com.dralavio.mobileworker.manager.workflowapp.WorkflowAppManager;
import com.dralavio.mobileworker.service.DataProviderRegister;
import com.dralavio.mobileworker.service.MobileWorkerServiceConnectionBase;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * Holds no state of its own; all calls go through mwService inherited from
 * MobileWorkerServiceConnectionBase.
 */
public class MobileWorkerServiceConnectionMainActivity extends MobileWorkerServiceConnectionBase {
    /**
     * Log tag
     */
    public static final String TAG = "MWServiceConnectionMain";

    /**
     * Returns true once the call to the TrackManager returns. Use isTrackingStarted to learn the
     * tracking state.
     */
    public boolean startTracking(int samplingRate, MwLocationManager.Mode mode) {
        mwService.getTrackManager().startTracking(samplingRate, mode);
        return true;
    }

    public void stopTracking() {
        mwService.getTrackManager().stopTracking();
    }

    public boolean isTrackingStarted() {
        return mwService.getTrackManager().isTracking();
    }

    /**
     * Get the last location collected for the given mode.
     *
     * @return the last known location
     */
    public Location getCurrentLocation(MwLocationManager.Mode mode) {
        // Performs no service check, unlike getLastLocation, which makes the same call but returns
        // null when checkServiceState fails.
        return mwService.getMwLocationManager().getLastLocation(mode);
    }


    /**
     * Like startTracking, returns true once the call to startSos returns.
     */
    public boolean startSOS(int samplingRate, MwLocationManager.Mode mode) {
        mwService.getTrackManager().startSos(samplingRate, mode);
        return true;
    }


    public void stopSOS() {
        mwService.getTrackManager().stopSos();
    }

    public boolean isSOSStarted() {
        return mwService.getTrackManager().isSOS();
    }

    /**
     * Reads from the service's MessageHandler, while the fetchServer methods go through
     * CommsManager. A ServiceDisconnectedException from checkServiceState reaches the caller.
     */
    public Payload[] getInboxMessagesForApp(String appKey) throws ServiceDisconnectedException {
        checkServiceState();
        return mwService.getMessageHandler().getMessagesForApp(appKey);
    }

    public void deleteInboxMessage(String appKey, String messageId)
            throws ServiceDisconnectedException {
        checkServiceState();
        mwService.getMessageHandler().deleteMessage(appKey, messageId);
    }

    public void fetchServerMessagesForApp(String appKey,
                                          CommsManagerListener<Collection<Payload>> callback, MessageHandler.Mode mode) {

        // The catch covers only the checkServiceState failure. It is reported through
        // callback.onRequestFailure as a CommsException, so callers handle a disconnect the same
        // way as a request failure.
        try {
            checkServiceState();
            switch (mode) {
                case DEVICE:
                    mwService.getCommsManager().listDeviceMessages(appKey, callback);
                    break;
                case END_USER:
                    mwService.getCommsManager().listEndUserMessages(appKey, callback);
                    break;
                // Any mode other than DEVICE or END_USER, SESSION included, lists session
                // messages.
                default:
                    mwService.getCommsManager().listSessionMessages(appKey, callback);
            }
        } catch (ServiceDisconnectedException e) {
            Log.e(TAG, "Service disconnected", e);
            callback.onRequestFailure(new CommsException(e.getMessage()));
        }
    }

    public void fetchServerMessageForApp(String appKey, String messageId,
                                         CommsManagerListener<Payload> callback, MessageHandler.Mode mode) {
        try {
            checkServiceState();
            switch (mode) {
                case DEVICE:
                    // The get calls take messageId before appKey, while the delete calls take
                    // appKey first.
                    mwService.getCommsManager().getDeviceMessage(messageId, appKey, callback);
                    break;
                case END_USER:
                    mwService.getCommsManager().getEndUserMessage(messageId, appKey, callback);
                    break;
                default:
                    mwService.getCommsManager().getSessionMessage(messageId, appKey, callback);
            }
        } catch (ServiceDisconnectedException e) {
            Log.e(TAG, "Service disconnected", e);
            callback.onRequestFailure(new CommsException(e.getMessage()));
        }
    }

    public void deleteServerMessage(String appKey, String messageId,
                                    CommsManagerListener<Void> callback, MessageHandler.Mode mode) {

        try {
            checkServiceState();
            switch (mode) {
                case DEVICE:
                    mwService.getCommsManager().deleteDeviceMessage(appKey, messageId, callback);
                    break;
                case END_USER:
                    mwService.getCommsManager().deleteEndUserMessage(appKey, messageId, callback);
                    break;
                default:
                    mwService.getCommsManager().deleteSessionMessage(appKey, messageId, callback);
            }
        } catch (ServiceDisconnectedException e) {
            // Same conversion to a callback failure as the fetch methods, but without logging.
            callback.onRequestFailure(new CommsException(e.getMessage()));
        }
    }

    /**
     * Unlike the fetch and delete methods, this one lets ServiceDisconnectedException reach the
     * caller instead of calling the callback.
     */
    public void sendMessage(Payload payload, String appKey, CommsManagerListener<Payload> callback, MessageHandler.Mode mode)
            throws ServiceDisconnectedException {
        checkServiceState();
        switch (mode) {
            case DEVICE:
                mwService.getCommsManager().postDeviceMessage(payload, appKey, callback);
                break;
            case END_USER:
                mwService.getCommsManager().postEndUserMessage(payload, appKey, callback);
                break;
            case SESSION:
                mwService.getCommsManager().postSessionMessage(payload, appKey, callback);
        }
    }

    /**
     * The retry count, delay, keepUserInfo and persistent flags are passed unchanged; their
     * meaning is set by the CommsManager post methods.
     */
    public void sendMessageAndRetry(Payload payload, String appKey,
                                    CommsManagerListener<Payload> callback, int retryCount,
                                    int retriesDelay, boolean keepUserInfo, boolean persistent, MessageHandler.Mode mode)
            throws ServiceDisconnectedException {
        checkServiceState();
        switch (mode) {
            case DEVICE:
                mwService.getCommsManager().postDeviceMessageAndRetry(payload, appKey, callback,
                        retryCount, retriesDelay, keepUserInfo, persistent);
                break;
            case END_USER:
                mwService.getCommsManager().postEndUserMessageAndRetry(payload, appKey, callback,
                        retryCount, retriesDelay, keepUserInfo, persistent);
                break;
            case SESSION:
                mwService.getCommsManager().postSessionMessageAndRetry(payload, appKey, callback,
                        retryCount, retriesDelay, keepUserInfo, persistent);
        }
    }

    /**
     * Performs no service check and reads mwService directly.
     */
    public int getCurrentQueueSize(String appKey) {
        return mwService.getCommsManager().getQueueSize(appKey);
    }

    // Login Logout
    public void logout(boolean destroyWholeLocalState, boolean clearCache, boolean notifyServer,
                       OnLogoutListener runnerAfterLogout) throws ServiceDisconnectedException {

        // The listener is set before startLogout, so it is in place when the logout finishes. The
        // three flags are forwarded unchanged.
        checkServiceState();
        mwService.getUserManager().setOnLogoutListener(runnerAfterLogout);
        mwService.getUserManager().startLogout(destroyWholeLocalState, clearCache, notifyServer);
    }

    // Pull Notifications
    public void registerForNotification(String app_key, String client_id, String notification_id) {
        mwService.getMessageHandler().registerForNotification(app_key, client_id, notification_id);
    }

    // Workflow App Manager
    public WorkflowAppManager getWorkflowAppManager() {
        return mwService.getWorkflowAppManager();
    }

    // Workflow app configuration of the current session
    public Map<String, Serializable> getWAConfig(String propertyKey) {
        // Returns null both when the service check fails and when there is no session; only the
        // log tells the two cases apart.
        try {
            checkServiceState();
        } catch (ServiceDisconnectedException e) {
            // The service is not running anymore
            Log.w(TAG, "getWAConfig -- ServiceDisconnectedException", e);
            return null;
        }
        SessionToken session = mwService.getUserManager().getSessionToken();

        if (session == null) {
            Log.w(TAG, "There no active user session !");
            return null;
        }

        // The per-session workflow app configuration comes from the SessionToken and is looked up
        // by propertyKey.
        return session.fetchWAConfig(propertyKey);
    }

    /**
     * Returns null on a disconnect; a null from UserManager is passed through as well.
     */
    public String getUsername() {
        String username = null;
        try {
            checkServiceState();
            username = mwService.getUserManager().getUsername();
        } catch (ServiceDisconnectedException e) {
            Log.e(TAG, "Service Disconnected !", e);
            return null;
        }
        return username;
    }

    /**
     * The session token is read only when isLoggedIn is true. Otherwise this returns null with a
     * warning.
     */
    public String getCurrentSessionId() {
        if (mwService.getUserManager().isLoggedIn()) {
            return mwService.getUserManager().getSessionToken().getSessionId();
        } else {
            Log.w(TAG, "getCurrentSessionId : null (not logged in)");
            return null;
        }
    }

    public Location getLastLocation(MwLocationManager.Mode mode) {
        Location location = null;
        try {
            checkServiceState();
            location = mwService.getMwLocationManager().getLastLocation(mode);
        } catch (ServiceDisconnectedException e) {
            Log.e(TAG, "Service Disconnected !", e);
            return null;
        }
        return location;
    }

    public InternalStorageManager getInternalStorageManager() {
        return mwService.getInternalStorageManager();
    }

    /**
     * Queue items are keyed by the Integer keys that deleteQueueItem takes for the same app key.
     */
    public Map<Integer, QueueItem> listQueue(String app_key) {
        return mwService.getCommsManager().getQueueMap(app_key);
    }

    public void deleteQueueItem(String app_key, Integer item_key) {
        mwService.getCommsManager().removeQueueItem(app_key, item_key);
    }


    /**
     * Checks mwService for null directly instead of calling checkServiceState, throwing the same
     * exception type.
     */
    public boolean isInLockMode() throws ServiceDisconnectedException {
        if (mwService == null) {
            throw new ServiceDisconnectedException();
        }
        return mwService.getLockManager().isInLockMode();
    }

    public LockManager getLockManager() {
        return mwService.getLockManager();
    }

    public MwLocationManager getMwLocationManager() {
        return mwService.getMwLocationManager();
    }

    /**
     * The given activity class is passed on to the service unchanged; putServiceInBackgroundMode
     * takes it the same way.
     */
    public void putServiceInForegroundMode(Class homeScreenActivity) {
        mwService.putServiceInForegroundMode(homeScreenActivity);
    }

    public void putServiceInBackgroundMode(Class homeScreenActivity) {
        mwService.putServiceInBackgroundMode(homeScreenActivity);
    }

    /**
     * The accessors from here on return the service's managers with no service check.
     */
    public DataProviderRegister getDataProviderRegister() {
        return mwService.getDataProviderRegister();
    }

    public SchedulerManager getSchedulerManager() {
        return mwService.getSchedulerManager();
    }

    public EventManager getEventManager() {
        return mwService.getEventManager();
    }

    public KeyManager getKeyManager() {
        return mwService.getKeyManager();
    }

    public SocketManager getSocketManager() {
        return mwService.getSocketManager();
    }

    public CaptureManager getCaptureManager() {
        return mwService.getCaptureManager();
    }

}
