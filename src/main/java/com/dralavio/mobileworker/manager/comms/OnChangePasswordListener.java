/*
 * Callbacks reporting a password change as success, failure or error with a message.
 */
package com.dralavio.mobileworker.manager.comms;

public interface OnChangePasswordListener {
	public void onChangePasswordSuccess();
	public void onChangePasswordFailure(String errorMessage);
	public void onChangePasswordError(String errorMessage);
}
