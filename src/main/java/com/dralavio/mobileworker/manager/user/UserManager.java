package com.dralavio.mobileworker.manager.user;

import com.dralavio.mobileworker.common.model.SessionToken;
import com.dralavio.mobileworker.common.model.Worker;
import com.dralavio.mobileworker.comms.UsernameProvider;
import com.dralavio.mobileworker.comms.session.SessionIdProvider;
import com.dralavio.mobileworker.manager.PersistentManager;
import com.dralavio.mobileworker.manager.comms.OnChangePasswordListener;
import com.dralavio.mobileworker.manager.comms.OnLoginListener;
import com.dralavio.mobileworker.manager.comms.OnLogoutListener;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Outcomes arrive through listeners, not return values. Login results go to the OnLoginListener,
 * which is cleared after one result, and changePassword always returns false. listWorkers needs an
 * open session and returns an empty list when the multi-worker setting is absent. A startLogout
 * with waitWorkflowApps true holds its thread for up to 60 seconds, until endLogout is called.
 */
public interface UserManager extends PersistentManager, SessionIdProvider, UsernameProvider {

    /**
     * login
     * @param username
     * @param password
     */
    void login(String username, String password, Map<String, String> deviceIdInfo);

    /**
     * List workers associated with the username on the activated device<br>
     * The first one is always the logged in user
     * @return list containing the workers
     */
    List<Worker> listWorkers();

    /**
     * startLogout
     * @param waitWorkflowApps
     * @param network
     * @param launchLogin
     */
    void startLogout(boolean waitWorkflowApps, boolean network, boolean launchLogin);

    /**
     * changeWorker
     * @param worker
     * @param loginListener
     */
    void changeWorker(Worker worker, OnLoginListener loginListener, Map<String, String> deviceIdInfo);

    /**
     * Notifies the logging out thread that it can proceed
     */
    void endLogout();

    /**
     * setOnLoginListener
     * @param onLoginListener
     */
    void setOnLoginListener(OnLoginListener onLoginListener);

    /**
     * setOnLogoutListener
     * @param onLogoutListener
     */
    void setOnLogoutListener(OnLogoutListener onLogoutListener);

    /**
     * getSessionToken
     * @return
     */
    SessionToken getSessionToken();

    /**
     * getLoggedInTime
     * @return
     */
    Date getLoggedInTime();

    /**
     * @return true if the devise has an open worker session
     */
    boolean isLoggedIn();

    /**
     * Returns true if a logout is in progress
     * @return
     */
    boolean loggingOut();


    /**
     * Changes worker password
     * If successful the onChangePasswordSuccess from OnChangePasswordListener is called
     * If unsuccessful the onChangePasswordFailure from OnChangePasswordListener is called
     * @param oldPass
     * @param newPass
     * @param onChangePassword
     */
    boolean changePassword(String oldPass, String newPass, OnChangePasswordListener onChangePassword);
}
