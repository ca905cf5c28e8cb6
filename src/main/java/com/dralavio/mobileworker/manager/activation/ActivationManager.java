/*
 * Contract for activating the app with a code, holding the resulting token and clearing it again,
 * on top of the common Manager lifecycle.
 */
package com.dralavio.mobileworker.manager.activation;

import com.dralavio.mobileworker.common.model.ActivationToken;
import com.dralavio.mobileworker.manager.Manager;

public interface ActivationManager extends Manager {
	void activate(String activationCode, ActivationListener listener);
	ActivationToken getActivationToken();
	void resetActivation();
	boolean isActivationTokenExpired();
	boolean isActivated();
}
