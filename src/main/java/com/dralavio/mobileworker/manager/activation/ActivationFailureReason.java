/*
 * Causes of a failed activation, reported through ActivationException and ActivationListener.
 */
package com.dralavio.mobileworker.manager.activation;

public enum ActivationFailureReason {
	DEFAULT, NO_APPLICATION, NO_MATCH, CODE_USED, CODE_EXPIRED, CODE_NOT_VALID_YET;
}
