/*
 * Checked exception that carries an ActivationFailureReason so callers can tell why activation
 * failed. The message-only constructor sets the reason to DEFAULT, and getMessage never returns
 * null.
 */
package com.dralavio.mobileworker.manager.activation;

public class ActivationException extends Exception {
	private static final long serialVersionUID = 2862378563034357507L;

	public static final String TAG = "ActivationException";

	private ActivationFailureReason reason;
	
	public ActivationException(ActivationFailureReason reason)
	{
		this.reason = reason;
	}
	
	public ActivationException(ActivationFailureReason reason, String message)
	{
		super(message);
		
		this.reason = reason;
	}
	
	public ActivationException(String message) {
		super(message);
		
		this.reason = ActivationFailureReason.DEFAULT;
	}

	public ActivationFailureReason getReason() {
		return reason;
	}
	
	@Override
	public String toString() {
		// When a reason is set, the text shows only the reason and leaves out the message. The
		// fallback branch runs only if null was passed as the reason.
		return (reason != null)? "Reason : " + reason.toString() :  " " + super.toString();
	}
	
	@Override
	public String getMessage() {
		return super.getMessage() == null ? "" : super.getMessage();
	}
}
