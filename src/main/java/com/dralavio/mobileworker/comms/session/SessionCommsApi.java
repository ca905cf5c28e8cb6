/*
 * Contract for session calls: a blocking login that returns a SessionToken or a categorised
 * LoginException, logout, password reset, and a factory for an asynchronous variant that reports
 * results to an AsyncCommsListener.
 */
package com.dralavio.mobileworker.comms.session;

import com.dralavio.mobileworker.common.model.SessionToken;
import com.dralavio.mobileworker.comms.ChangePasswordException;
import com.dralavio.mobileworker.comms.CommsApi;
import com.dralavio.mobileworker.comms.CommsException;
import com.dralavio.mobileworker.comms.async.AsyncCommsListener;
import com.dralavio.mobileworker.comms.async.session.AsyncSessionCommsApi;

import java.util.Map;

public interface SessionCommsApi extends CommsApi {

    /**
     * deviceIdentifiers holds name-value pairs sent to the server along with the credentials.
     */
    public SessionToken login(String username, String password, Map<String, String> deviceIdentifiers) throws CommsException, LoginException;

    public void logout() throws CommsException;

    public AsyncSessionCommsApi asyncComms(AsyncCommsListener asyncCommsListener);

    public boolean resetPassword(String username, String currentPassword, String newPassword) throws CommsException, ChangePasswordException;

}
