/*
 * Callbacks for a login attempt: the username on success, or a LoginException.Reason on failure.
 */
package com.dralavio.mobileworker.manager.comms;

import com.dralavio.mobileworker.comms.session.LoginException;

public interface OnLoginListener {
	public void onLoginSuccess(String username);
	public void onLoginFailure(LoginException.Reason reason);
}
