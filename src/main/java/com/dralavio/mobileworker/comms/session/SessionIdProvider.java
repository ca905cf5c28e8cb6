/*
 * Supplies the current session id; SessionComms treats null as no session.
 */
package com.dralavio.mobileworker.comms.session;

public interface SessionIdProvider {

    public String provideSessionId();

}
