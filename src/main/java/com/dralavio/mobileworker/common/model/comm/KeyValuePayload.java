package com.dralavio.mobileworker.common.model.comm;

import java.util.Map;

/**
 * A payload holding named values.
 */
public class KeyValuePayload extends Payload {

	private static final long serialVersionUID = 6627301857219450181L;

	private Map<String, Object> message;

	public KeyValuePayload() {}

	public Map<String, Object> getMessage() {
		return message;
	}
}
