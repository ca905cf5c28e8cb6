/*
 * Checked exception for a failed login that carries a Reason category alongside the usual message
 * and cause. Every constructor records a reason, so getReason lets callers branch on the kind of
 * failure without parsing messages.
 */
package com.dralavio.mobileworker.comms.session;

public class LoginException extends Exception {
    private static final long serialVersionUID = 3346276312667653056L;

    /**
     * SessionComms.login maps the server's reason header to BAD_DEVICE, BAD_LOGIN or MAX_SESSIONS,
     * and any other header value to UNKNOWN.
     */
    public enum Reason {
        BAD_LOGIN,
        BAD_DEVICE,
        MAX_SESSIONS,
        COMMS_FAILURE,
        UNKNOWN;
    }

    private Reason reason;

    public LoginException(Reason reason) {
        this.reason = reason;
    }

    public LoginException(Reason reason, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.reason = reason;
    }

    public LoginException(Reason reason, String detailMessage) {
        super(detailMessage);
        this.reason = reason;
    }

    public LoginException(Reason reason, Throwable throwable) {
        super(throwable);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }

}
