/*
 * Adds login, logout and password change to the shared asynchronous message operations and runs
 * each of them on the shared thread pool. Results of these three operations go to a separate
 * AsyncLoginCommsListener rather than the inherited AsyncCommsListener, so setLoginListener must
 * be called before any of their tasks run. Each task maps the backend's exceptions onto that
 * listener's success, failure or error callbacks.
 */
package com.dralavio.mobileworker.comms.async.session;

import com.dralavio.mobileworker.common.model.SessionToken;
import com.dralavio.mobileworker.comms.ChangePasswordException;
import com.dralavio.mobileworker.comms.CommsException;
import com.dralavio.mobileworker.comms.async.AbstractAsyncComms;
import com.dralavio.mobileworker.comms.async.AsyncCommsListener;
import com.dralavio.mobileworker.comms.session.LoginException;
import com.dralavio.mobileworker.comms.session.SessionCommsApi;

import java.util.Map;

public class AsyncSessionComms extends AbstractAsyncComms implements AsyncSessionCommsApi {


    /**
     * Read on pool threads when a task runs; it is set only through setLoginListener, not through
     * the constructor.
     */
    private AsyncLoginCommsListener loginListener;

    public AsyncSessionComms(AsyncCommsListener listener, SessionCommsApi backendComms) {
        super(listener, backendComms);
    }

    @Override
    public void performLogin(final String username, final String password, final Map<String, String> deviceIdentifiers) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // The cast relies on the constructor having received a SessionCommsApi as the
                    // backend.
                    SessionToken token = ((SessionCommsApi) comms).login(username, password, deviceIdentifiers);
                    loginListener.loginSuccess(token, username, password);
                } catch (CommsException e) {
                    // A network error becomes a login failure with reason COMMS_FAILURE, while a
                    // LoginException keeps its own reason.
                    loginListener.loginFailure(username, password, LoginException.Reason.COMMS_FAILURE);
                } catch (LoginException e) {
                    loginListener.loginFailure(username, password, e.getReason());
                }
            }
        });
    }


    @Override
    public void performLogout() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    ((SessionCommsApi) comms).logout();
                    loginListener.logoutSuccess();
                } catch (CommsException e) {
                    loginListener.logoutFailure();
                }
            }
        });
    }

    @Override
    public void setLoginListener(AsyncLoginCommsListener loginListener) {
        this.loginListener = loginListener;
    }


    @Override
    public void resetPassword(final String username, final String currentPassword, final String newPassword) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A ChangePasswordException goes to changePasswordFailure and any other
                // CommsException to changePasswordError, each with the exception's message.
                try {
                    ((SessionCommsApi) comms).resetPassword(username, currentPassword, newPassword);
                    loginListener.changePasswordSuccess();
                } catch (ChangePasswordException ch) {
                    loginListener.changePasswordFailure(ch.getMessage());
                } catch (CommsException ce) {
                    loginListener.changePasswordError(ce.getMessage());
                }
            }
        });
    }
}
