package com.dralavio.mobileworker.comms.async.session;

import com.dralavio.mobileworker.common.model.SessionToken;
import com.dralavio.mobileworker.comms.session.LoginException;

/**
 *  Handling callbacks for the login and logout operations.
 */
public interface AsyncLoginCommsListener {

    /**
     * Called from a non-ui thread after a successful logout has been performed.
     */
     void logoutSuccess();

    /**
     * Called from a non-ui thread after a failed logout has been performed.
     * The internal state should be set so that the next device login is treated as the
     * first block, meaning that a new session token has to be retrieved.
     */
     void logoutFailure();

    /**
     * Called from a non-ui thread after a successful login has been performed.
     *
     * @param persistentSessionToken persistent session token enabling further session logins. Can be null!
     * @param username user that is logged in
     * @param password password associated with the user name
     */
     void loginSuccess(SessionToken persistentSessionToken, String username, String password);

    /**
     * Called from a non-ui thread after a failed login has been performed.
     * The internal state should be set so that the next device login is treated as the
     * first block, meaning that a new session token has to be retrieved.
     *
     * @param reason reason as to why the login has failed.
     * @param username user that is not successfully logged in
     * @param password password associated with the user name
     */
     void loginFailure(String username, String password, LoginException.Reason reason);


    /**
     * Called from the non-ui thread when the reset password call has succeeded.
     */
     void changePasswordSuccess();

    /**
     * Called from the non-ui thread when the reset password call has failed.
     * @param message failure message
     */
     void changePasswordFailure(String message);

    /**
     * Called from the non-ui thread when a comms error occurred during reset password.
     *
     * @param message Message about error
     */
     void changePasswordError(String message);
}
