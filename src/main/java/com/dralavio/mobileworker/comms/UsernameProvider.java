/*
 * Supplies a username string to callers through its one method.
 */
package com.dralavio.mobileworker.comms;

public interface UsernameProvider
{
	String getUsername();
}
