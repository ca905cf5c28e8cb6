/*
 * Supplies the server URL and the connect and read timeouts, in milliseconds.
 */
package com.dralavio.mobileworker.comms;

public interface CommsConfigurationProvider
{
	String getServerUrl();
	int getHttpRequestTimeout();
	int getHttpConnectTimeout();
}
