/*
 * Runs the worker session: login requests go out through the async session comms API, and results
 * come back to this object as an AsyncLoginCommsListener. On success it stores the token, user
 * name, password and login time, loads help, icons and workflow apps, builds the message queue
 * pool, and writes the session to internal storage so initialize can restore it. Logout runs on
 * its own thread, which can wait up to MAX_LOGOUT_TIME seconds for endLogout before clearing
 * alarms, jobs and notifications, optionally logging out remotely and terminating the managers.
 * Worker change chains that logout with a new login, and initialize must run before the other
 * methods because it fetches the managers they use.
 */
package com.dralavio.mobileworker.manager.user;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.dralavio.mobileworker.common.model.SessionToken;
import com.dralavio.mobileworker.common.model.Worker;
import com.dralavio.mobileworker.comms.CommsException;
import com.dralavio.mobileworker.comms.async.session.AsyncLoginCommsListener;
import com.dralavio.mobileworker.comms.session.LoginException;
import com.dralavio.mobileworker.manager.activation.ActivationManager;
import com.dralavio.mobileworker.manager.capture.CaptureManager;
import com.dralavio.mobileworker.manager.comms.CommsManager;
import com.dralavio.mobileworker.manager.comms.MessageHandler;
import com.dralavio.mobileworker.manager.comms.OnChangePasswordListener;
import com.dralavio.mobileworker.manager.comms.OnLoginListener;
import com.dralavio.mobileworker.manager.comms.OnLogoutListener;
import com.dralavio.mobileworker.manager.config.ConfigManager;
import com.dralavio.mobileworker.manager.resources.ResourcesManager;
import com.dralavio.mobileworker.manager.scheduler.SchedulerManager;
import com.dralavio.mobileworker.manager.storage.InternalStorageManager;
import com.dralavio.mobileworker.manager.workflowapp.WorkflowAppManager;
import com.dralavio.mobileworker.service.MobileWorkerService;
import com.dralavio.mobileworker.utils.StringProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class UserManagerImpl implements UserManager, AsyncLoginCommsListener {

    public static final String TAG = "UserManagerImpl";
    public static final String SESSION_STATE_FILENAME = "session_state.data";
    /**
     * Session config key read by listWorkers; its value is a comma-separated list of entries, each
     * either "id" or "id:group".
     */
    private static final String SESSION_TOKEN_MULTI_WORKER_KEY = "workermanager.app._system.multi_worker_logins";
    private static final String SESSION_TOKEN_HELP_URL_KEY = "workermanager.app._system.help_page_url";
    private static final String SESSION_TOKEN_STRING_PREFIX = "workermanager.app._system.string.";

    /**
     * Seconds the logout thread waits for endLogout before continuing anyway; TimeUnit turns 60
     * into 60000 ms for wait.
     */
    private static final int MAX_LOGOUT_TIME = 60;

    /**
     * Used by fetchMaxQueueSizeParameter when the session config is null or has no max_queue_size
     * entry.
     */
    private static final int DEFAULT_MAX_QUEUE_SIZE = 25;
    private static final String MAX_QUEUE_SIZE_PARAMETER_NAME = "max_queue_size";

    private Context context;
    /**
     * Set by startLogout and set back to null by the thread itself near the end of run; endLogout
     * and loggingOut copy it into a local first because another thread can change it between the
     * check and the use.
     */
    private Thread loggingOutThread;

    private MobileWorkerService service;
    private ResourcesManager resourcesManager;
    private MessageHandler messageHandler;
    private CommsManager commsManager;
    private SchedulerManager schedulerManager;
    private OnLoginListener onLoginListener;
    private OnLogoutListener onLogoutListener;
    private SessionToken sessionToken;
    private Date loggedInTime;
    private WorkflowAppManager workflowAppManager;
    private ActivationManager activationManager;
    private InternalStorageManager internalStorageManager;
    private CaptureManager captureManager;

    private String currentUsername;
    private String currentPassword;

    private OnChangePasswordListener onChangePasswordListener;

    private ConfigManager configManager;

    /**
     * Set true by the logout thread just before it waits and false after; endLogout polls it so
     * its notify is not sent before the wait starts, when it would be lost. It is volatile so the
     * polling thread sees the change.
     */
    volatile boolean canNotifyLogout = false;

    /**
     * initialize
     *
     * @param service
     */
    @Override
    public void initialize(MobileWorkerService service) {
        this.service = service;
        this.context = service.getApplicationContext();
        this.resourcesManager = service.getResourcesManager();
        this.messageHandler = service.getMessageHandler();
        this.commsManager = service.getCommsManager();
        this.workflowAppManager = service.getWorkflowAppManager();
        this.schedulerManager = service.getSchedulerManager();
        // Registers this object so the async API reports login results to loginSuccess and
        // loginFailure.
        this.commsManager.getAsyncSessionCommsApi().setLoginListener(this);
        this.activationManager = service.getActivationManager();
        this.internalStorageManager = service.getStorageManager();
        this.configManager = service.getConfigManager();
        this.captureManager = service.getCaptureManager();
        //try load Session if Possible
        if (load()) {
            Log.i(TAG, "Loaded persisted state");
            // A restored session gets the same queue pool as a fresh login; this runs after load
            // has set sessionToken, which fetchMaxQueueSizeParameter reads.
            commsManager.initMessageQueuePool(sessionToken.getWorkFlowApps(), fetchMaxQueueSizeParameter());
        }
    }

    /**
     * login
     *
     * @param username
     * @param password
     * @param deviceIdInfo
     */
    @Override
    public void login(String username, String password, Map<String, String> deviceIdInfo) {
        // Returns at once; the outcome arrives later in loginSuccess or loginFailure. Both call
        // onLoginListener without a null check, so a listener must be set before each call.
        commsManager.getAsyncSessionCommsApi().performLogin(username, password, deviceIdInfo);
    }

    /**
     * Needs a session token, since it is read without a null check. Example: a value of
     * "w2:north,,w3" gives the current user first, then w2 with group north, then w3 with no
     * group; the empty entry between the commas is skipped. Every worker in the list gets the
     * current password.
     */
    @Override
    public List<Worker> listWorkers() {
        List<Worker> workers;
        if (sessionToken.getConfig() != null && sessionToken.getConfig().containsKey(SESSION_TOKEN_MULTI_WORKER_KEY)) {
            workers = new ArrayList<>();
            Worker firstWorker = new Worker();
            firstWorker.setWorkerId(getUsername());
            firstWorker.setWorkerPassword(currentPassword);
            workers.add(firstWorker);

            String workersAttr = (String) sessionToken.getConfig().get(SESSION_TOKEN_MULTI_WORKER_KEY);
            String[] workersArray = workersAttr.split(",");
            for (String workerStr : workersArray) {
                if (workerStr.isEmpty()) {
                    continue;
                }
                String[] workerSplit = workerStr.split(":");
                Worker worker = new Worker();
                worker.setWorkerId(workerSplit[0]);
                worker.setWorkerPassword(currentPassword);
                if (workerSplit.length > 1) {
                    worker.setGroupName(workerSplit[1]);
                }
                workers.add(worker);
            }
        } else {
            Log.v(TAG, "attribute multi_worker_logins not present");
            // Collections.emptyList is immutable, so callers cannot add to the result when
            // multi-worker logins are not configured.
            workers = Collections.emptyList();
        }
        return workers;
    }

    /**
     * startLogout
     *
     * @param waitWorkflowApps
     * @param network
     * @param launchLogin
     */
    @Override
    public void startLogout(boolean waitWorkflowApps, final boolean network,
                            final boolean launchLogin) {
        // The public form has no follow-up action and is not a worker change.
        startLogout(waitWorkflowApps, network, launchLogin, null, false);
    }

    /**
     * startLogout
     *
     * @param waitWorkflowApps
     * @param network
     * @param launchLogin
     */
    private void startLogout(boolean waitWorkflowApps, final boolean network,
                             final boolean launchLogin, final Runnable runAfterLogout, final boolean workerChange) {
        // A final copy is needed because the anonymous Thread reads it and the parameter is not
        // final.
        final boolean waitWorkflow = waitWorkflowApps;
        loggingOutThread = new Thread() {
            // run is synchronized on the thread object, so it owns that monitor for wait;
            // endLogout synchronizes on the same object to notify. wait releases the monitor, and
            // only then can endLogout enter its synchronized block.
            @Override
            public synchronized void run() {
                if (waitWorkflow) {
                    Log.d(TAG + ".Thread", "before wait");
                    try {
                        canNotifyLogout = true;
                        // Returns after a notify from endLogout, after the 60-second timeout, or
                        // on interrupt; in every case logout carries on.
                        wait(TimeUnit.SECONDS.toMillis(MAX_LOGOUT_TIME));
                    } catch (InterruptedException e) {
                        Log.v(TAG + ".Thread", "InterruptedException");
                    }
                    canNotifyLogout = false;
                    Log.d(TAG + ".Thread", "after wait");
                }
                // clear the notification manager
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Removes every notification this app has posted.
                notificationManager.cancelAll();

                // cancel all local
                schedulerManager.cancelAllAlarms();

                // cancel all Scheduled Jobs
                schedulerManager.cancelAllScheduledJobs();

                if (network) {
                    // perform remote logout here, before terminateManagers clears the session id it sends
                    try {
                        // The result goes to logoutSuccess or logoutFailure, and both clear the
                        // token, user name and login time, so the local session ends either way.
                        commsManager.getSessionCommsApi().logout();
                        logoutSuccess();
                    } catch (CommsException e) {
                        logoutFailure();
                    }
                }

                // call the listener
                if (onLogoutListener != null) {
                    // Tells the listener whether to show the login screen and whether this logout
                    // is part of a worker change.
                    onLogoutListener.onLogoutFinished(launchLogin, workerChange);
                }
                // stop the services
                service.terminateManagers();
                // Cleared before runAfterLogout so loggingOut reports false and a later endLogout
                // only logs a warning, even while the follow-up login runs on this same thread.
                loggingOutThread = null;
                if (runAfterLogout != null) {
                    // Runs on the logout thread after terminateManagers has been called.
                    runAfterLogout.run();
                }
            }
        };
        loggingOutThread.start();

        // The thread is started first; if endLogout follows prepareLogout, it still polls
        // canNotifyLogout, so its notify is not sent before the thread reaches wait.
        if (waitWorkflowApps) {
            workflowAppManager.prepareLogout();
        }
    }

    @Override
    public void changeWorker(final Worker worker, final OnLoginListener listener, final Map<String, String> deviceIdInfo) {
        // Waits for workflow apps, logs out remotely and skips the login screen; once the managers
        // are terminated, the Runnable installs the new listener and logs in with the chosen
        // worker's id and password.
        startLogout(true, true, false, new Runnable() {
            @Override
            public void run() {
                setOnLoginListener(listener);
                login(worker.getWorkerId(), worker.getWorkerPassword(), deviceIdInfo);
            }
        }, true);
    }

    /**
     * endLogout
     */
    @Override
    public void endLogout() {
        Log.d(TAG, "ending logout");
        Thread thread = loggingOutThread;
        if (thread != null) {
            // wait until the other thread is ready, or has ended once its wait ran out
            while (!canNotifyLogout && thread.isAlive()) {
                try {
                    Log.d(TAG, "Sleeping while waiting for logout thread to startup");
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
            // Blocks until run releases the monitor inside wait, which guarantees the notify
            // reaches the waiting thread.
            synchronized (thread) {
                Log.d(TAG, "Notifying logout thread");
                thread.notify();
            }
        } else {
            Log.w(TAG, "endLogout : no active logging out thread");
        }
    }

    /**
     * loginFailure
     *
     * @param username
     * @param password
     * @param reason
     */
    @Override
    public void loginFailure(String username, String password, LoginException.Reason reason) {
        // The listener is dropped after one result, so each login attempt needs setOnLoginListener
        // first.
        onLoginListener.onLoginFailure(reason);
        onLoginListener = null;
    }

    /**
     * loginSuccess
     *
     * @param sessionToken
     * @param username
     * @param password
     */
    @Override
    public void loginSuccess(SessionToken sessionToken, String username, String password) {
        // The password is kept in memory only; persist writes the token, user name and time but
        // not the password.
        this.sessionToken = sessionToken;
        this.currentUsername = username;
        this.currentPassword = password;
        this.loggedInTime = new Date();

        Serializable helpUrlObj = null;

        if (sessionToken.getConfig() != null) {
            // Keys starting with SESSION_TOKEN_STRING_PREFIX go to StringProvider with their first
            // 33 characters, the prefix length, removed. For example,
            // "workermanager.app._system.string.ok" is stored as "ok". Keys and values must be
            // Strings.
            for (Map.Entry entry : sessionToken.getConfig().entrySet()) {
				/* retrieve all system strings
				 */
                if (((String) entry.getKey()).startsWith(SESSION_TOKEN_STRING_PREFIX)) {
                    //store system string with its key in String provider
                    String sysStringKey = ((String) entry.getKey()).substring(33);
                    Log.d(TAG, "string key = " + sysStringKey + "value = " + (String) entry.getValue());
                    StringProvider.addStringToCustomMap(sysStringKey, (String) entry.getValue());
                }
            }
            helpUrlObj = sessionToken.getConfig().get(SESSION_TOKEN_HELP_URL_KEY);
        }

        Log.d(TAG, "sessionToken.getConfig() = " + sessionToken.getConfig());
        Log.d(TAG, "helpUrlObj = " + helpUrlObj);

        // Help URL order: session config first, then the activation token's help_page_url
        // attribute, then the configured default_help_url.
        String url = null;
        if (helpUrlObj == null) {
            // try to get the help_url from activation
            Serializable attData = (String) activationManager.getActivationToken().getAttributes().get("help_page_url");
            if (attData == null) {
                // try to get it from default config
                url = configManager.getString("default_help_url");
            } else {
                url = (String) attData;
            }
        } else {
            url = (String) helpUrlObj;
        }

        // start loading the help page in background
        if (url != null && !url.isEmpty()) {
            Log.d(TAG, "Loading help from " + url);
            resourcesManager.loadHelp(url);
        }

        // Message queue, icons and capture state are reset for the new session before workflow
        // apps load.
        this.messageHandler.resetMessageQueue();
        resourcesManager.loadWAIcons(sessionToken);
        this.captureManager.resetState();

        // Workflow apps load before the listener hears of success, so the main screen finds them,
        // and the queue pool below needs them loaded.
        workflowAppManager.loadWorkflowApps(sessionToken.getWorkFlowApps());

        //Initialize message queue pool after WAs are loaded
        commsManager.initMessageQueuePool(sessionToken.getWorkFlowApps(), fetchMaxQueueSizeParameter());
        // Called after the queue pool exists; the listener is then cleared as in loginFailure.
        onLoginListener.onLoginSuccess(username);
        onLoginListener = null;

        //persist session information
        persist();
    }

    /**
     * Clears the same fields as logoutSuccess, so isLoggedIn turns false even when the remote
     * logout failed.
     */
    @Override
    public void logoutFailure() {
        this.loggedInTime = null;
        this.currentUsername = null;
        this.sessionToken = null;
    }

    /**
     * logoutSuccess
     */
    @Override
    public void logoutSuccess() {
        this.loggedInTime = null;
        this.currentUsername = null;
        this.sessionToken = null;
    }

    /**
     * setOnLoginListener
     *
     * @param onLoginListener
     */
    @Override
    public void setOnLoginListener(OnLoginListener onLoginListener) {
        this.onLoginListener = onLoginListener;
    }

    @Override
    public void setOnLogoutListener(OnLogoutListener onLogoutListener) {
        this.onLogoutListener = onLogoutListener;
    }

    /**
     * getSessionToken
     *
     * @return
     */
    @Override
    public SessionToken getSessionToken() {
        return sessionToken;
    }

    @Override
    public String provideSessionId() {
        // Reads the field once so a logout setting it to null between the check and getSessionId
        // cannot cause a NullPointerException.
        SessionToken token = sessionToken;
        if (token == null) {
            Log.w(TAG, "session token is null");
            return null;
        }
        return token.getSessionId();
    }

    @Override
    public Date getLoggedInTime() {
        return loggedInTime;
    }

    @Override
    public boolean isLoggedIn() {
        // A session restored by load at initialize also counts as logged in.
        return (sessionToken != null);
    }

    @Override
    public void persist() {
        // loggedInTime must be non-null here; it is stored as epoch milliseconds.
        SessionStateRecord record = new SessionStateRecord(sessionToken, currentUsername, loggedInTime.getTime());
        internalStorageManager.writeObject(record, SESSION_STATE_FILENAME);
    }

    @Override
    public boolean load() {
        // Null from storage means nothing was saved, and initialize then skips the queue pool
        // setup.
        SessionStateRecord record = (SessionStateRecord) internalStorageManager.readObject(SESSION_STATE_FILENAME);

        if (record == null) {
            return false;
        }

        sessionToken = record.getSessionToken();
        currentUsername = record.getCurrentUsername();
        // Rebuilds the Date from the stored milliseconds; currentPassword is not restored.
        loggedInTime = new Date(record.getLoggedInTime());
        return true;
    }

    @Override
    public boolean loggingOut() {
        Thread thread = loggingOutThread;
        // True only while the thread runs and before it clears the field near the end of run.
        return (thread != null && thread.isAlive());
    }

    @Override
    public boolean changePassword(String oldPass, String newPass, OnChangePasswordListener onChangePassword) {
        // Replaces any earlier listener; the outcome comes later through changePasswordSuccess,
        // changePasswordFailure or changePasswordError. The method returns false regardless.
        onChangePasswordListener = onChangePassword;
        commsManager.getAsyncSessionCommsApi().resetPassword(currentUsername, oldPass, newPass);
        return false;
    }

    private int fetchMaxQueueSizeParameter() {
        // The value must be an Integer or the cast throws. Example: max_queue_size=40 gives 40; a
        // missing key or a null config gives 25.
        if (sessionToken.getConfig() == null) {
            Log.w(TAG, "fetchMaxQueueSizeParameter - Config is null");
            return DEFAULT_MAX_QUEUE_SIZE;
        }

        Integer size = (Integer) sessionToken.getConfig().get(MAX_QUEUE_SIZE_PARAMETER_NAME);
        return (size != null) ? size : DEFAULT_MAX_QUEUE_SIZE;
    }

    @Override
    public String getUsername() {
        return currentUsername;
    }

    @Override
    public void changePasswordSuccess() {
        // The wtf log only records the case; the method returns without throwing.
        if (onChangePasswordListener == null) {
            Log.wtf(TAG, "onChangePasswordListener is null");
            return;
        }
        onChangePasswordListener.onChangePasswordSuccess();
    }

    @Override
    public void changePasswordFailure(String message) {
        // Same null guard as changePasswordSuccess.
        if (onChangePasswordListener == null) {
            Log.wtf(TAG, "onChangePasswordListener is null");
            return;
        }
        onChangePasswordListener.onChangePasswordFailure(message);
    }

    @Override
    public void changePasswordError(String message) {
        // Same null guard; errors are reported apart from failures through onChangePasswordError.
        if (onChangePasswordListener == null) {
            Log.wtf(TAG, "onChangePasswordListener is null");
            return;
        }
        onChangePasswordListener.onChangePasswordError(message);
    }

    @Override
    public void terminate() {
        // Clears only in-memory session fields; listeners and the session_state.data file stay as
        // they are.
        loggedInTime = null;
        currentUsername = null;
        sessionToken = null;
    }

    /**
     * Serializable snapshot written to session_state.data by persist and read back by load.
     */
    public static class SessionStateRecord implements Serializable {

        /**
         * A fixed id lets files written earlier deserialize while the class stays compatible.
         */
        private static final long serialVersionUID = 4922479374418927346L;

        private SessionToken sessionToken;
        private String currentUsername;
        private long loggedInTimeTS;

        /**
         * constructor
         *
         * @param sessionToken
         * @param currentUsername
         * @param loggedInTimeTS
         */
        public SessionStateRecord(SessionToken sessionToken, String currentUsername, long loggedInTimeTS) {
            this.sessionToken = sessionToken;
            this.currentUsername = currentUsername;
            this.loggedInTimeTS = loggedInTimeTS;
        }

        /**
         * getSessionToken
         *
         * @return
         */
        public SessionToken getSessionToken() {
            return sessionToken;
        }

        /**
         * getCurrentUsername
         *
         * @return
         */
        public String getCurrentUsername() {
            return currentUsername;
        }

        /**
         * getLoggedInTime
         *
         * @return
         */
        public long getLoggedInTime() {
            return loggedInTimeTS;
        }
    }
}
