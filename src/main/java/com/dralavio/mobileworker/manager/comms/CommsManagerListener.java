/*
 * Receives a request's outcome: a typed result, or a CommsException on failure.
 */
package com.dralavio.mobileworker.manager.comms;

import com.dralavio.mobileworker.comms.CommsException;

public interface CommsManagerListener<T> {
	void onRequestSuccess(T result);

	void onRequestFailure(CommsException exception);
}
