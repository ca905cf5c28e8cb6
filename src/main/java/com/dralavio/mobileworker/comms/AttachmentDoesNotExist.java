package com.dralavio.mobileworker.comms;

/**
  Thrown when an attachment does not return a backing binary.
 *
 */
public class AttachmentDoesNotExist extends Exception
{
	/**
	 * A fixed serialVersionUID keeps serialized instances compatible across builds. AbstractComms
	 * reports a null attachment stream as CommsException, so this reaches postMessage callers only
	 * when AttachmentResourceProvider throws it.
	 */
	private static final long serialVersionUID = 1305479339314748494L;

/**
 * Simple constructor of AttachmentDoesNotExist instances.
 */
	public AttachmentDoesNotExist() {
		super();
	}

/**
 * Simple constructor of AttachmentDoesNotExist instances.
 *
 * @param message the detail message. The detail message is saved for later retrieval
         *             by the {@link #getMessage()} method.
 * @param cause the cause (which is saved for later retrieval by the
         *             {@link #getCause()} method).  (A <tt>null</tt> value is
         *             permitted, and indicates that the cause is nonexistent or
         *             unknown.)
 */
	public AttachmentDoesNotExist(String message, Throwable cause) {
		super(message, cause);
	}

/**
 * Simple constructor of AttachmentDoesNotExist instances.
 *
 * @param message the detail message. The detail message is saved for later retrieval
         *             by the {@link #getMessage()} method.
 */
	public AttachmentDoesNotExist(String message) {
		super(message);
	}

/**
 * Simple constructor of AttachmentDoesNotExist instances.
 *
 * @param cause the cause (which is saved for later retrieval by the
         *             {@link #getCause()} method).  (A <tt>null</tt> value is
         *             permitted, and indicates that the cause is nonexistent or
         *             unknown.)
         *
 */
	public AttachmentDoesNotExist(Throwable cause) {
		super(cause);
	}

}
