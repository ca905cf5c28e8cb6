package com.dralavio.mobileworker.common.model.comm;

/**
 * A payload holding a plain text message.
 */
public class StringPayload extends Payload {

	private static final long serialVersionUID = -1148560930702618243L;

	private String message;

	public StringPayload() {}
}
