package com.dralavio.mobileworker.comms.async.session;

import com.dralavio.mobileworker.comms.async.AsyncCommsApi;

import java.util.Map;

/**
 * These calls return no request id. Their results go to the AsyncLoginCommsListener set through
 * setLoginListener, not to the AsyncCommsListener.
 */
public interface AsyncSessionCommsApi extends AsyncCommsApi {

    /**
     * Performs login to the server.
     *
     * @param username          username
     * @param password          password
     * @param deviceIdentifiers device identifiers needed by the config
     */
    void performLogin(String username, String password, Map<String, String> deviceIdentifiers);

    /**
     * Performs logout.
     */
    void performLogout();

    /**
     * Reset user password.
     * @param username user name
     * @param currentPassword current password
     * @param newPassword requested new password
     */
    void resetPassword(String username, String currentPassword, String newPassword);

    /**
     * Listener containing callback for the response of the login.
     *
     * @param loginListener callback interface for handling the response
     */
    void setLoginListener(AsyncLoginCommsListener loginListener);

}
