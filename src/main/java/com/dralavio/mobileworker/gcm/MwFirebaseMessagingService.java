package com.dralavio.mobileworker.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dralavio.mobileworker.manager.comms.MessageHandler;
import com.dralavio.mobileworker.service.MobileWorkerService;
import com.dralavio.mobileworker.service.MobileWorkerServiceConnectionBase;
import com.dralavio.mobileworker.service.ServiceIntentRegister;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * Firebase Cloud Messaging (FCM) service of MobileWorker
 * The service listens for incoming messages and forwards them to the MobileWorker service
 */
public class MwFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCMService";

    private MobileWorkerServiceConnection mwServiceConnection;
    /**
     * Messages held until the MobileWorker service is bound; onServiceConnected replays them in
     * order, and each is removed only after the handler accepted it.
     */
    private final List<RemoteMessage> waitingRemoteMessages = new ArrayList<RemoteMessage>();


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Unbind only when initServiceConnection created a connection, which happens on the first
        // received message.
        if (mwServiceConnection != null)
            unbindService(mwServiceConnection);
        super.onDestroy();
    }


    private void initServiceConnection() {
        Log.d(TAG, "initServiceConnection()");
        // connection between this service and mobile worker service
        mwServiceConnection = new MobileWorkerServiceConnection();

        // If necessary (first message received), start the service
        if (ServiceIntentRegister.getMobileWorkerServiceIntent() == null) {
            Log.w(TAG, "onCreate - No service intent registered !");
            Intent intent = new Intent(this, MobileWorkerService.class);
            startService(intent);
            ServiceIntentRegister.registerMobileWorkerServiceIntent(intent, this);
        }

        // bind to MobileWorker service
        Log.v(TAG, "bind to MW service...");
        // BIND_AUTO_CREATE creates the service if needed; the connected service arrives later in
        // onServiceConnected, not here.
        if (!bindService(ServiceIntentRegister.getMobileWorkerServiceIntent(), mwServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "impossible to bind service");
        }
    }


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Cloud Messaging.
     */
    @Override
    public synchronized void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "received FCM message from: " + remoteMessage.getFrom());

        if (mwServiceConnection == null) {
            Log.w(TAG, "initServiceConnection was not called.");
            // First message: keep it and start binding; it is processed when onServiceConnected
            // replays it.
            waitingRemoteMessages.add(remoteMessage);
            initServiceConnection();
            return;
        }
        // Notification-only messages carry no data and never reach the handler.
        if (remoteMessage.getData().size() > 0) {
            Log.v(TAG, "received data message");

            // parse data
            Map<String, String> data = remoteMessage.getData();
            String appId = data.get("appId");
            String messageId = data.get("messageId");
            String mode = data.get("mode");
            Log.d(TAG, "message data - appId: " + appId + ", messageId: " + messageId + ", mode: " + mode);

            // trigger handler
            try {
                // Kept before the call so that, if the service is disconnected, the message stays
                // waiting and is replayed after the rebind.
                if (!waitingRemoteMessages.contains(remoteMessage)) {
                    waitingRemoteMessages.add(remoteMessage);
                }
                MessageHandler messageHandler = mwServiceConnection.getMessageHandler();
                // mode must name a MessageHandler.Mode constant; valueOf throws for a null or
                // unknown name.
                messageHandler.onMessage(appId, messageId, MessageHandler.Mode.valueOf(String.valueOf(mode)));
                waitingRemoteMessages.remove(remoteMessage);
            } catch (IllegalArgumentException e) {
                // a message without a known mode cannot be fetched: it is dropped
                Log.e(TAG, "unknown message mode: " + mode);
                waitingRemoteMessages.remove(remoteMessage);
            } catch (MobileWorkerServiceConnectionBase.ServiceDisconnectedException e) {
                Log.w(TAG, "service not connected yet");
                // service is disconnected: bind again, the message is handled once connected
                if (!bindService(ServiceIntentRegister.getMobileWorkerServiceIntent(), mwServiceConnection, Context.BIND_AUTO_CREATE)) {
                    Log.e(TAG, "impossible to bind service");
                }
            }
        }

        // possibility to handle notification if necessary
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            Log.d(TAG, "message contains notification");
        }
    }


    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "on new token: " + token);

        // get shared preferences
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(this);

        // store new token
        mPref.edit().putString("gcm_registration_token", token).apply();
    }




    // for bind
    private class MobileWorkerServiceConnection extends MobileWorkerServiceConnectionBase {

        /**
         * checkServiceState throws ServiceDisconnectedException before mwService is used.
         */
        public MessageHandler getMessageHandler() throws ServiceDisconnectedException {
            checkServiceState();
            return this.mwService.getMessageHandler();
        }

        @Override
        public void onServiceConnected(ComponentName cls, IBinder b) {
            super.onServiceConnected(cls, b);
            Log.v("MobileWorkerServiceConn", "MW service connected");

            // FCM messages are waiting... do them now, under the lock their intake holds
            synchronized (MwFirebaseMessagingService.this) {
                for (RemoteMessage waitingRemoteMessage : new ArrayList<RemoteMessage>(waitingRemoteMessages)) {
                    Log.v("MobileWorkerServiceConn", "message waiting... handle now");
                    onMessageReceived(waitingRemoteMessage);
                }
            }
        }
    }


}
