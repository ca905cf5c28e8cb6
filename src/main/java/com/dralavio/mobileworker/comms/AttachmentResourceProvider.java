package com.dralavio.mobileworker.comms;

import java.io.InputStream;

/**
 * Interface for components willing to provide bytes for a given attachment ID.
 *
 */
public interface AttachmentResourceProvider
{

/**
 * Fetches bytes for the attachment with the given attachmentID.
 *
 *
 * @param attachmentId Attachment unique identifier.
 * @param workflowApplication Workflow application name.
 * @return byte[]
 * @throws AttachmentDoesNotExist
 */
	byte[] getAttachmentBytes(String attachmentId, String workflowApplication)
			throws AttachmentDoesNotExist;
	/**
	 * AbstractComms streams attachments from this method. A null return makes postMessage fail
	 * with CommsException before the payload is sent.
	 */
	InputStream getAttachmentInputStream(String attachmentId, String workflowApplication) throws AttachmentDoesNotExist;

	/**
	 * Called only after the payload post has succeeded.
	 */
	void onAttachmentSent(String attachmentId, String workflowName);
	boolean saveAttachmentInPersistence(String attachmentId, String workflowApplication);
}
