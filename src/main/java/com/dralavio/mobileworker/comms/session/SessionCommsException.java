/*
 * CommsException subtype for session-level failures, built from a message or a wrapped cause.
 */
package com.dralavio.mobileworker.comms.session;

import com.dralavio.mobileworker.comms.CommsException;

public class SessionCommsException extends CommsException {

    private static final long serialVersionUID = -1759943209305922886L;

    public SessionCommsException(String message) {
        super(message);
    }

    public SessionCommsException(Throwable e) {
        super(e);
    }

}
