/*
 * Receives push notices that name an app and a message ID, downloads the matching payload through
 * CommsManager, and routes it. Payloads for the system action app ID are read as key-value
 * commands and passed straight to SystemActionManager. All others are appended to a per-app inbox,
 * forwarded to MainActivity when it is in front, and raised as a notification for apps registered
 * through registerForNotification. The inbox map is shared by the download callbacks, the read and
 * delete methods and a delayed writer, and every synchronized block locks on the map itself.
 * initialize loads the saved inbox and replaces the map, so it should run before messages arrive.
 */
package com.dralavio.mobileworker.manager.comms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.JsonParseException;
import com.dralavio.mobileworker.R;
import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.common.model.comm.KeyValuePayload;
import com.dralavio.mobileworker.common.model.comm.Payload;
import com.dralavio.mobileworker.comms.CommsException;
import com.dralavio.mobileworker.comms.JsonUtils;
import com.dralavio.mobileworker.manager.storage.InternalStorageManager;
import com.dralavio.mobileworker.manager.system.SystemActionManager;
import com.dralavio.mobileworker.service.ActivityRegister;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MessageHandler {
    public static final String TAG = "MessageHandler";

    private static final String MESSAGE_NOTIFICATION_CHANNEL_ID = "message_notification_channel";
    private static final String MESSAGE_NOTIFICATION_CHANNEL_NAME = "GCM Message Notifications";
    private static final String MESSAGE_NOTIFICATION_CHANNEL_DESC = "Notification channel for incoming GCM messages";

    /**
     * App ID reserved for device commands; messages under it skip the inbox and never raise a
     * notification.
     */
    private static final String APP_ID_SYSTEM_ACTION = "_system.action";

    /**
     * Per-app inbox of downloaded payloads in arrival order. It is also the lock object for every
     * synchronized block, and the value serialized to storage under the key appIdEnvelopesMap.
     */
    private Map<String, List<Payload>> appIdEnvelopesMap;
    private CommsManager commsManager;
    private SystemActionManager systemActionUcc;
    private InternalStorageManager storageManager;
    private Context context;
    private Uri notificationTone;
    /**
     * App IDs that get a system notification on each new message, with the title and text to show;
     * an app missing here gets no notification.
     */
    private HashMap<String, NotificationRegistration> appsThatRequireNotification = new HashMap<String, NotificationRegistration>();

    /**
     * Selects which CommsManager fetch is used for a regular message: DEVICE and END_USER have
     * their own call, and SESSION falls to the default branch. System actions ignore it and are
     * always fetched as device messages.
     */
    public enum Mode {
        SESSION, DEVICE, END_USER
    }

    public MessageHandler(CommsManager commsManager, SystemActionManager systemActionManager, InternalStorageManager storageManager, Context context) {
        this.commsManager = commsManager;
        systemActionUcc = systemActionManager;
        this.storageManager = storageManager;
        this.context = context;
        appIdEnvelopesMap = new HashMap<>();

        // Used by the builder sound further down; the channel path looks up the default tone again
        // itself.
        notificationTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Loads the persisted inbox. A missing, "NULL", empty or unparsable value leaves the
     * constructor's empty map in place. A stored object that is not a String fails the cast, and
     * the file is then erased so the next start does not hit it again.
     */
    public void initialize() {

        try {
            Map<String, List<Payload>> envelopesMap = null;
            String persistedValue = (String) storageManager.readObject("appIdEnvelopesMap");
            if (persistedValue != null && !persistedValue.equals("NULL") && !persistedValue.equals("")) {
                try {
                    envelopesMap = JsonUtils.buildMapStringListPayloads(new ByteArrayInputStream(persistedValue.getBytes()));
                } catch (IllegalStateException e) {
                    Log.w(TAG, "Cannot deserialize list envelopes" + e.getMessage(), e);
                } catch (JsonParseException e) {
                    Log.w(TAG, "Cannot deserialize list envelopes" + e.getMessage(), e);
                }

                // Only a successful parse replaces the map, so a bad file never leaves the field
                // null.
                if (envelopesMap != null) {
                    Log.v(TAG, "appIdEnvelopesMap loaded from persistence");
                    appIdEnvelopesMap = envelopesMap;
                }
            }
        } catch (ClassCastException e) {
            Log.w(TAG, "Couldn't load envelope map", e);
            try {
                storageManager.eraseFile("appIdEnvelopesMap");
            } catch (Exception ignore) {
            }
        }

    }

    /**
     * Called when a new message is received.
     */
    public void onMessage(final String appId, final String messageId, Mode mode) {

        Log.d(TAG, "onMessage app: " + appId + ", messageId: " + messageId + ", mode: " + mode.toString());

        // System actions bypass the inbox and notifications and are fetched with getDeviceMessage
        // whatever the mode.
        if (appId.equals(APP_ID_SYSTEM_ACTION)) {

            // Since this is a system action payload, we immediately run the corresponding action

            commsManager.getDeviceMessage(appId, messageId, new CommsManagerListener<Payload>() {

                @Override
                public void onRequestSuccess(Payload payload) {

                    try {

                        // A payload of another Payload subtype throws ClassCastException, which is
                        // caught below; an action string that matches no branch is ignored.
                        KeyValuePayload keyValuePayload = (KeyValuePayload) payload;
                        // a null payload has no action to run
                        if (keyValuePayload == null) {
                            Log.e(TAG, "system action payload is null");
                            return;
                        }

                        String action = (String) keyValuePayload.getMessage().get("action");

                        if (action.equals("lock")) {
                            // The password and the optional message are passed on as read; msg
                            // stays null when the message key is absent.
                            String pass = (String) keyValuePayload.getMessage().get("password");

                            String msg = null;

                            if (keyValuePayload.getMessage().containsKey("message")) {
                                msg = (String) keyValuePayload.getMessage().get("message");
                            }

                            systemActionUcc.lock(pass, msg);
                        } else if (action.equals("unlock")) {
                            systemActionUcc.unlock();
                        } else if (action.equals("locate")) {
                            systemActionUcc.locate();
                        } else if (action.equals("wipe")) {
                            systemActionUcc.wipe();
                        } else if (action.equals("clear_queue")) {
                            systemActionUcc.clearQueue();
                        }

                    } catch (ClassCastException ex) {
                        Log.e(TAG, "cannot cast system action payload into KeyValuePayload (it might be null)");
                    }
                }

                @Override
                public void onRequestFailure(CommsException exception) {
                    Log.w(TAG, "cannot get envelope : " + exception.getMessage());
                }
            });

            // END system action

        } else {
            // One listener serves all three fetch modes below; on success it queues the payload,
            // forwards it to an open app, then notifies, in that order.
            CommsManagerListener listener = new CommsManagerListener<Payload>() {

                @Override
                public void onRequestSuccess(Payload payload) {

                    Log.v(TAG, "onRequestSuccess");

                    // a null payload is not kept: the inbox holds messages only
                    if (payload == null) {
                        Log.e(TAG, "payload is null!");
                    } else {
                        // append the new message to the list of messages already downloaded
                        appendMessageInQueue(appId, payload);
                    }

                    // A non-null message is already queued at this point, so it is kept even when
                    // no activity is in front.
                    final MainActivity mainActivity = (MainActivity) ActivityRegister.getActivity(MainActivity.class);
                    // in case one of the app here is opened, we send the message via the opened webView

                    if ((mainActivity != null) && (mainActivity.isOnFront())) {

                        // sendMessageToApp reports whether the app has a webView to receive the
                        // payload; only then does the UI switch to that app, posted with
                        // runOnUiThread because it changes the visible screen.
                        boolean webViewFound = mainActivity.sendMessageToApp(payload, appId);

                        if (webViewFound) {
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mainActivity.switchToApp(appId);
                                }
                            });

                            Log.i(TAG, "message sent to the workflow app");
                        } else {
                            Log.e(TAG, "worflow app doesn't have a webView");
                        }
                    }

                    // The notification is raised whether or not the message was also delivered to
                    // an open app, and even for a null payload.
                    NotificationRegistration appNotificationRegistration = appsThatRequireNotification.get(appId);

                    if (appNotificationRegistration != null) {

                        Log.d(TAG, "push notification");

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        // Since Android 8, we need to create notification channels, since we use classic vibration patterns and vibration tones there's no need to search for new ones
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                            Log.v(TAG, "building notification channel");

                            // The channel is created again on every message under the same ID,
                            // with a green light and vibration pattern {0,500}: no delay, then 500
                            // ms of vibration. Sound is attached only when the sound_enabled
                            // preference is on.
                            NotificationChannel messageNotificationChannel = new NotificationChannel(MESSAGE_NOTIFICATION_CHANNEL_ID, MESSAGE_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                            messageNotificationChannel.setDescription(MESSAGE_NOTIFICATION_CHANNEL_DESC);

                            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

                            if (isSoundEnabled()) {
                                messageNotificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
                            }

                            messageNotificationChannel.enableLights(true);
                            messageNotificationChannel.setLightColor(Color.GREEN);
                            messageNotificationChannel.setVibrationPattern(new long[]{0,500});
                            messageNotificationChannel.enableVibration(true);

                            notificationManager.createNotificationChannel(messageNotificationChannel);
                        }

                        // On versions before Android 8 the channel ID has no effect, and these
                        // builder settings decide the sound.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MESSAGE_NOTIFICATION_CHANNEL_ID);
                        builder.setSmallIcon(R.drawable.ic_stat_notify);
                        builder.setContentTitle(appNotificationRegistration.notificationTitle);
                        builder.setContentText(appNotificationRegistration.notificationText);
                        if (isSoundEnabled()) {
                            builder.setSound(notificationTone);
                        }

                        Intent notificationIntent = new Intent(context, MainActivity.class);
                        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The extra carries the app ID for MainActivity; CLEAR_TOP brings back an
                        // existing MainActivity instead of stacking another.
                        notificationIntent.putExtra("showWorflowApp", appId);
                        // The request code is the current time in ms reduced to fit an int, e.g.
                        // 5,000,000,000 % 2,147,483,647 = 705,032,706.
                        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() % Integer.MAX_VALUE), notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                        builder.addAction(R.mipmap.launcher_icon, "Check Message", contentIntent);
                        builder.setContentIntent(contentIntent);

                        Notification notification = builder.build();
                        if (notification == null) {
                            Log.e(TAG, "Cannot build notification !");
                        } else {
                            // The ID is fixed at 1, so each new message replaces the previous
                            // notification rather than adding another.
                            notificationManager.notify(1, notification);
                        }
                    }
                }

                @Override
                public void onRequestFailure(CommsException exception) {
                    Log.w(TAG, "cannot get envelope : " + exception.getMessage());
                }
            };

            Log.d(TAG, "retrieving payload for GCM message ID: " + messageId);
            switch (mode) {
                case DEVICE: {
                    commsManager.getDeviceMessage(appId, messageId, listener);
                    break;
                }
                case END_USER: {
                    commsManager.getEndUserMessage(appId, messageId, listener);
                    break;
                }
                default: {
                    commsManager.getSessionMessage(appId, messageId, listener);
                    break;
                }
            }

        }

    }

    /**
     * Appends the payload into the queue that stores all received messages
     * separated by app ID
     */
    private void appendMessageInQueue(String appId, Payload payload) {

        // The lock covers the get, add and put together with the persist call, so a concurrent
        // delete or clear cannot interleave. persist only schedules the write, so holding the lock
        // here does not wait on storage.
        synchronized (appIdEnvelopesMap) {

            List<Payload> envelopes = appIdEnvelopesMap.get(appId);
            if (envelopes == null) {
                // On the first message for an app a new list is created, which the put below
                // stores.
                envelopes = new LinkedList<Payload>();
            }
            envelopes.add(payload);
            appIdEnvelopesMap.put(appId, envelopes);

            persist();
        }
    }

    /**
     * Returns all the messages for a given app
     */
    public Payload[] getMessagesForApp(String appId) {

        // Reads without the lock; toArray returns a new array, so later inbox changes do not alter
        // what the caller holds.
        List<Payload> envelopes = appIdEnvelopesMap.get(appId);

        if (envelopes == null) {
            // An unknown app yields an empty array, never null.
            return new Payload[0];
        }

        return envelopes.toArray(new Payload[envelopes.size()]);
    }

    /**
     * Deletes the message with specified id for the specified application
     */
    public void deleteMessage(String appId, String messageId) {
        Log.v(TAG, "deleteMessage appId=" + appId + " messageId=" + messageId);

        synchronized (appIdEnvelopesMap) {
            List<Payload> envelopes = appIdEnvelopesMap.get(appId);

            if (envelopes != null) {
                // Removes only the first payload with that ID and returns at once, so the for-each
                // iterator is never advanced after the list has changed.
                for (Payload p : envelopes) {
                    if (p.getId().equals(messageId)) {
                        envelopes.remove(p);
                        persist();
                        return;
                    }
                }
            }

            // Reached when the app has no list or no payload matches; nothing is persisted in that
            // case.
            Log.w(TAG, "Cannot find message");
        }

    }

    /**
     * Clears only the in-memory inbox. Unlike clearMessages it schedules no write, so storage
     * keeps the old contents until the next persist.
     */
    public void resetMessageQueue() {
        synchronized (appIdEnvelopesMap) {
            appIdEnvelopesMap.clear();
        }
    }

    /**
     * Defaults to true when the preference has never been set.
     */
    private boolean isSoundEnabled() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return sharedPreferences.getBoolean("sound_enabled", true);
    }

    /**
     * Persists current map of list envelopes using the storage manager.
     * This will be done delayed (in 1 second) from the call of this method
     */
    public void persist() {

        // Each call creates its own single-thread executor and schedules its own write one second
        // later. The map is serialized when the task runs, not when persist is called, so two
        // calls within a second both write the latest state.
        final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

        worker.schedule(new Thread() {
            @Override
            public void run() {

                synchronized (appIdEnvelopesMap) {
                    Log.v(TAG, "persist");
                    String persistedValue = JsonUtils.toJson(appIdEnvelopesMap);

                    // Uses the same storage key that initialize reads.
                    storageManager.writeObject(persistedValue, "appIdEnvelopesMap");
                }
            }
        }, 1, TimeUnit.SECONDS);
        // the scheduled write still runs; the worker's thread then ends
        worker.shutdown();

    }

    /**
     * Unlike resetMessageQueue, this also schedules a write, so the cleared inbox stays cleared
     * after a restart.
     */
    public void clearMessages() {
        synchronized (appIdEnvelopesMap) {
            appIdEnvelopesMap.clear();
            persist();
        }
    }

    /**
     * Sets the notification information of a certain application.
     */
    public void registerForNotification(String appId, String notificationTitle, String notificationText) {
        // Registering again for the same appId replaces the earlier title and text.
        NotificationRegistration appNotificationRegistration = new NotificationRegistration();
        appNotificationRegistration.notificationTitle = notificationTitle;
        appNotificationRegistration.notificationText = notificationText;

        appsThatRequireNotification.put(appId, appNotificationRegistration);
    }

    /**
     * Removes the notification information of a certain application.
     */
    public void unregisterForNotification(String appId) {
        appsThatRequireNotification.remove(appId);
    }

    /**
     * Holds the title and text shown in one app's notification.
     */
    private class NotificationRegistration {
        protected String notificationTitle;
        protected String notificationText;
    }
}
