package com.dralavio.mobileworker.common.model.comm;

import java.io.Serializable;

/**
 * Describes a file sent along with a payload. The id names the attachment file.
 */
public class AttachmentDescriptor implements Serializable {

	private static final long serialVersionUID = -2278416720541903317L;

	private String id;

	public AttachmentDescriptor() {}

	public AttachmentDescriptor(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
