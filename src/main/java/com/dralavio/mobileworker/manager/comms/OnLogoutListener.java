/*
 * Single callback telling whether logout succeeded and whether the session had expired.
 */
package com.dralavio.mobileworker.manager.comms;

public interface OnLogoutListener {
	public void onLogoutFinished(boolean success, boolean sessionExpired);
}
