/*
 * Callbacks for the outcome of activate: either the manager and token, or a failure reason.
 */
package com.dralavio.mobileworker.manager.activation;

import com.dralavio.mobileworker.common.model.ActivationToken;

public interface ActivationListener {
	void onActivationSuccess(ActivationManager activationManager, ActivationToken activationToken);
	void onActivationFailure(ActivationFailureReason reason);
}
