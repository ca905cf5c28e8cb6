package com.dralavio.mobileworker.common.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The activation granted to this device by the activation server, with its validity window.
 */
public class ActivationToken implements Serializable {

	private static final long serialVersionUID = 1786533217804672119L;

	private String activationCode;
	private String applicationId;
	private Date start;
	private Date expiry;
	private HashMap<String, Object> attributes;

	public String getActivationCode() {
		return activationCode;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public Date getStart() {
		return start;
	}

	public Date getExpiry() {
		return expiry;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}
}
