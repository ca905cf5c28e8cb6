/*
 * Long-running Android service that owns the app's feature managers, builds and initializes them
 * in onCreate, and hands them out through getters to components that bind through the local
 * binder. It also fetches a Firebase messaging token once and caches it in the default shared
 * preferences, where getDeviceRegId reads it back with a prefix. Foreground mode is
 * reference-counted by the set of manager classes that asked for it. stopAndClose finishes the
 * registered main and login activities, stops the service and clears the service intent register.
 */
package com.dralavio.mobileworker.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.dralavio.mobileworker.R;
import com.dralavio.mobileworker.activity.LoginActivity;
import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.comms.device.DeviceRegIdProvider;
import com.dralavio.mobileworker.manager.Manager;
import com.dralavio.mobileworker.manager.accelerometer.AccelerometerManager;
import com.dralavio.mobileworker.manager.activation.ActivationManager;
import com.dralavio.mobileworker.manager.activation.ActivationManagerImpl;
import com.dralavio.mobileworker.manager.capture.CaptureManager;
import com.dralavio.mobileworker.manager.capture.CaptureManagerImpl;
import com.dralavio.mobileworker.manager.comms.CommsManager;
import com.dralavio.mobileworker.manager.comms.CommsManagerImpl;
import com.dralavio.mobileworker.manager.comms.MessageHandler;
import com.dralavio.mobileworker.manager.config.ConfigManager;
import com.dralavio.mobileworker.manager.config.ConfigManagerImpl;
import com.dralavio.mobileworker.manager.device.DeviceInfoManager;
import com.dralavio.mobileworker.manager.device.DeviceInfoManagerImpl;
import com.dralavio.mobileworker.manager.event.EventManager;
import com.dralavio.mobileworker.manager.event.EventManagerImpl;
import com.dralavio.mobileworker.manager.key.KeyManager;
import com.dralavio.mobileworker.manager.location.MwLocationManager;
import com.dralavio.mobileworker.manager.lock.LockManager;
import com.dralavio.mobileworker.manager.lock.LockManagerImpl;
import com.dralavio.mobileworker.manager.resources.ResourcesManager;
import com.dralavio.mobileworker.manager.scheduler.SchedulerManager;
import com.dralavio.mobileworker.manager.scheduler.SchedulerManagerImpl;
import com.dralavio.mobileworker.manager.socket.SocketManager;
import com.dralavio.mobileworker.manager.socket.SocketManagerImpl;
import com.dralavio.mobileworker.manager.storage.InternalStorageManager;
import com.dralavio.mobileworker.manager.system.SystemActionManager;
import com.dralavio.mobileworker.manager.track.TrackManager;
import com.dralavio.mobileworker.manager.track.TrackManagerImpl;
import com.dralavio.mobileworker.manager.user.UserManager;
import com.dralavio.mobileworker.manager.user.UserManagerImpl;
import com.dralavio.mobileworker.manager.workflowapp.WorkflowAppManager;
import com.dralavio.mobileworker.manager.workflowapp.WorkflowAppManagerImpl;

import java.util.HashSet;
import java.util.Set;

public class MobileWorkerService extends Service implements DeviceRegIdProvider {
    public static final String APP_ID = "mobile_worker";
    /**
     * Prepended to the cached token by getDeviceRegId, so a stored token abc is reported as
     * __fcm__abc.
     */
    private static final String FCM_TOKEN_PREFIX = "__fcm__";
    /**
     * Shared preferences key holding the Firebase token; an empty or missing value means no token
     * is known yet and triggers a new request in checkFcmRegistration.
     */
    public static final String PREF_GCM_REG_TOKEN = "gcm_registration_token";
    /**
     * Notification id passed to startForeground for the foreground notification.
     */
    public static final int SERVICE_FOREGROUND_ID = 443;
    public static final String TAG = "MobileWorkerService";
    private AccelerometerManager accelerometerManager;
    /**
     * Returned from every onBind call; in-process clients cast it to LocalBinder to reach this
     * service object directly.
     */
    private final IBinder mBinder = new LocalBinder();
    private ActivationManager activationManager;
    private CaptureManager captureManager;
    private CommsManager commsManager;
    private ConfigManager configManager;
    private DataProviderRegister dataProviderRegister;
    private DeviceInfoManager deviceInfoManager;
    private EventManager eventManager;
    /**
     * Manager classes that currently want the service in the foreground. Being a set, repeated
     * requests from one class count once, and a single background request from that class removes
     * it.
     */
    Set<Class<? extends Manager>> foregroundRequests = new HashSet();
    private InternalStorageManager internalStorageManager;
    private KeyManager keyManager;
    private LockManager lockManager;
    private MessageHandler messageHandler;
    private MwLocationManager mwLocationManager;
    private ResourcesManager resourcesManager;
    private SchedulerManager schedulerManager;
    private SharedPreferences sharedPreferences;
    private SocketManager socketManager;
    private SystemActionManager systemActionManager;
    private TrackManager trackManager;
    private UserManager userManager;
    private WorkflowAppManager workflowAppManager;

    /**
     * Gives same-process clients the service object itself, so they call the manager getters
     * directly instead of through interprocess calls.
     */
    public class LocalBinder extends Binder {
        public MobileWorkerService getService() {
            return MobileWorkerService.this;
        }
    }

    /**
     * Does no work per start request; all setup happens once in onCreate, so repeated startService
     * calls only log their flags and start id.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand flags = " + flags + " startId = " + startId);
        if (intent == null) {
            Log.d(TAG, "onStartCommand - intent is null");
        }
        // START_STICKY: after the process is killed the service is recreated, and
        // onStartCommand may get a null intent, which is only logged.
        return START_STICKY;
    }

    /**
     * Builds the managers in two passes: every manager object is constructed before any initialize
     * call, so a manager that reaches another through this service's getters during initialize
     * gets an object, not null.
     */
    public void onCreate() {
        Log.d(TAG, "onCreate");
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.activationManager = new ActivationManagerImpl();
        this.configManager = new ConfigManagerImpl();
        this.deviceInfoManager = new DeviceInfoManagerImpl();
        this.internalStorageManager = new InternalStorageManager();
        this.resourcesManager = new ResourcesManager();
        this.commsManager = new CommsManagerImpl();
        this.userManager = new UserManagerImpl();
        this.mwLocationManager = new MwLocationManager();
        this.systemActionManager = new SystemActionManager();
        this.trackManager = new TrackManagerImpl();
        this.workflowAppManager = new WorkflowAppManagerImpl();
        this.schedulerManager = new SchedulerManagerImpl();
        this.dataProviderRegister = new DataProviderRegister();
        // Needs the comms, system action and storage managers already constructed, and this
        // service as the registration id provider; the handler itself is initialized only after
        // every manager.
        this.messageHandler = new MessageHandler(this.commsManager, this.systemActionManager, this.internalStorageManager, this);
        this.lockManager = new LockManagerImpl();
        this.eventManager = new EventManagerImpl();
        this.accelerometerManager = new AccelerometerManager();
        this.keyManager = new KeyManager();
        this.socketManager = new SocketManagerImpl();
        this.captureManager = new CaptureManagerImpl();
        // Storage and configuration are initialized ahead of the other managers; initialization
        // order differs from construction order, so keep the two lists in step when adding a
        // manager.
        this.internalStorageManager.initialize(this);
        this.configManager.initialize(this);
        this.activationManager.initialize(this);
        this.deviceInfoManager.initialize(this);
        this.resourcesManager.initialize(this);
        this.commsManager.initialize(this);
        this.userManager.initialize(this);
        this.mwLocationManager.initialize(this);
        this.systemActionManager.initialize(this);
        this.trackManager.initialize(this);
        this.workflowAppManager.initialize(this);
        this.schedulerManager.initialize(this);
        this.lockManager.initialize(this);
        this.eventManager.initialize(this);
        this.accelerometerManager.initialize(this);
        this.keyManager.initialize(this);
        this.socketManager.initialize(this);
        this.captureManager.initialize(this);
        // Location updates start only after every manager, including the location manager, has
        // finished initialize.
        this.mwLocationManager.start();
        this.messageHandler.initialize();
        // The token request is asynchronous, so onCreate returns before any token arrives;
        // getDeviceRegId returns an empty string until then.
        checkFcmRegistration();
        super.onCreate();
    }

    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return this.mBinder;
    }

    /**
     * Shuts managers down in an order different from startup, starting with capture, track,
     * workflow and scheduler, and ends by clearing the message handler's messages. Nothing in this
     * class calls it, so callers decide when managers shut down.
     */
    public void terminateManagers() {
        this.captureManager.terminate();
        this.trackManager.terminate();
        this.workflowAppManager.terminate();
        this.schedulerManager.terminate();
        this.commsManager.terminate();
        this.configManager.terminate();
        this.activationManager.terminate();
        this.deviceInfoManager.terminate();
        this.resourcesManager.terminate();
        this.userManager.terminate();
        this.mwLocationManager.terminate();
        this.systemActionManager.terminate();
        this.internalStorageManager.terminate();
        this.lockManager.terminate();
        this.eventManager.terminate();
        this.accelerometerManager.terminate();
        this.keyManager.terminate();
        this.socketManager.terminate();
        this.messageHandler.clearMessages();
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Requests a token only when the preference holds no token or an empty one; a stored token is
     * not refreshed here. On success with a result the token is saved, while on failure or a null
     * result only an error is logged and the preference stays empty, so the next onCreate asks
     * again.
     */
    private void checkFcmRegistration() {
        Log.v(TAG, "checking FCM registration...");
        if (this.sharedPreferences.getString(PREF_GCM_REG_TOKEN, "").equals("")) {
            Log.w(TAG, "FCM registration token is not set!");
            Log.v(TAG, "requesting FCM token...");
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                public void onComplete(Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        Log.e(MobileWorkerService.TAG, "failed to retrieve FCM registration token", task.getException());
                    } else if (task.getResult() != null) {
                        String fcmToken = task.getResult().getToken();
                        Log.v(MobileWorkerService.TAG, "FCM token received: " + fcmToken);
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so getDeviceRegId sees the token immediately.
                        MobileWorkerService.this.sharedPreferences.edit().putString(MobileWorkerService.PREF_GCM_REG_TOKEN, fcmToken).apply();
                    } else {
                        Log.e(MobileWorkerService.TAG, "result is null!");
                    }
                }
            });
            // Returning here skips the log line meant for the case where a token is already
            // stored.
            return;
        }
        Log.v(TAG, "FCM registration token is present");
    }

    public MessageHandler getMessageHandler() {
        return this.messageHandler;
    }

    public ActivationManager getActivationManager() {
        return this.activationManager;
    }

    public UserManager getUserManager() {
        return this.userManager;
    }

    public SystemActionManager getSystemActionManager() {
        return this.systemActionManager;
    }

    public DataProviderRegister getDataProviderRegister() {
        return this.dataProviderRegister;
    }

    public EventManager getEventManager() {
        return this.eventManager;
    }

    public KeyManager getKeyManager() {
        return this.keyManager;
    }

    /**
     * Finishes whichever of the main and login activities are registered, stops the service, then
     * clears the recorded start intent and launcher context so later readers of the intent
     * register get null.
     */
    public void stopAndClose() {
        MainActivity mainActivity = (MainActivity) ActivityRegister.getActivity(MainActivity.class);
        LoginActivity loginActivity = (LoginActivity) ActivityRegister.getActivity(LoginActivity.class);
        if (mainActivity != null) {
            mainActivity.finish();
        }
        if (loginActivity != null) {
            loginActivity.finish();
        }
        stopSelf();
        ServiceIntentRegister.unRegisterMobileWorkerServiceIntent();
    }

    /**
     * Only the request that finds the set empty builds the notification and calls startForeground;
     * later callers are just added. For example, manager A then manager B: startForeground runs
     * once, for A, and the set ends up holding both classes.
     */
    public void putServiceInForegroundMode(Class<? extends Manager> caller) {
        if (this.foregroundRequests.isEmpty()) {
            Log.i(TAG, "startForeground");
            Notification notification;
            // From Android O a notification must name a channel, so a channel with no importance
            // and private lock screen visibility is created first; creating it again with the same
            // id does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel chan = new NotificationChannel("com.dralavio.mobileworker.service", "MW Background Service", NotificationManager.IMPORTANCE_NONE);
                chan.setLightColor(Color.BLUE);
                chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(chan);
                notification = new NotificationCompat.Builder(this, "com.dralavio.mobileworker.service").setOngoing(true).setSmallIcon(R.mipmap.launcher_icon).setContentTitle("Mobile Worker service is running in background").setPriority(NotificationCompat.PRIORITY_MIN).setCategory(NotificationCompat.CATEGORY_SERVICE).build();
            } else {
                // Older versions get a bare notification with no channel, title or icon set.
                notification = new Notification();
            }
            startForeground(SERVICE_FOREGROUND_ID, notification);
        }
        this.foregroundRequests.add(caller);
    }

    /**
     * Removing a class that never asked has no effect on the set. stopForeground(true) runs
     * whenever the set is empty after removal and also removes the notification. With A and B in
     * the set, A leaving keeps foreground mode and B leaving then ends it.
     */
    public void putServiceInBackgroundMode(Class<? extends Manager> caller) {
        this.foregroundRequests.remove(caller);
        if (this.foregroundRequests.isEmpty()) {
            Log.i(TAG, "putServiceInBackgroundMode - Putting the service in background");
            stopForeground(true);
        }
    }

    /**
     * Returns the cached token with the prefix, or an empty string while nothing has been saved,
     * for example before the asynchronous request started in onCreate has completed.
     */
    public String getDeviceRegId() {
        String token = this.sharedPreferences.getString(PREF_GCM_REG_TOKEN, "");
        if (!token.equals("")) {
            return FCM_TOKEN_PREFIX + token;
        }
        Log.w(TAG, "FCM registration token is null! C2D messaging may not work");
        return "";
    }

    public DeviceInfoManager getDeviceInfoManager() {
        return this.deviceInfoManager;
    }

    /**
     * Returns the same storage manager object as getInternalStorageManager.
     */
    public InternalStorageManager getStorageManager() {
        return this.internalStorageManager;
    }

    public CommsManager getCommsManager() {
        return this.commsManager;
    }

    public MwLocationManager getMwLocationManager() {
        return this.mwLocationManager;
    }

    public ResourcesManager getResourcesManager() {
        return this.resourcesManager;
    }

    public ConfigManager getConfigManager() {
        return this.configManager;
    }

    public InternalStorageManager getInternalStorageManager() {
        return this.internalStorageManager;
    }

    public TrackManager getTrackManager() {
        return this.trackManager;
    }

    public WorkflowAppManager getWorkflowAppManager() {
        return this.workflowAppManager;
    }

    public SchedulerManager getSchedulerManager() {
        return this.schedulerManager;
    }

    public LockManager getLockManager() {
        return this.lockManager;
    }

    public AccelerometerManager getAccelerometerManager() {
        return this.accelerometerManager;
    }

    public SocketManager getSocketManager() {
        return this.socketManager;
    }

    public CaptureManager getCaptureManager() {
        return this.captureManager;
    }
}
