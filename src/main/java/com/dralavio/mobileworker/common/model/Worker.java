package com.dralavio.mobileworker.common.model;

import java.io.Serializable;

/**
 * A worker who may log in on a shared device, with the group it belongs to.
 */
public class Worker implements Serializable {

	private static final long serialVersionUID = 5104296874133570612L;

	private String workerId;
	private String workerPassword;
	private String groupName;

	public String getWorkerId() {
		return workerId;
	}

	public void setWorkerId(String workerId) {
		this.workerId = workerId;
	}

	public String getWorkerPassword() {
		return workerPassword;
	}

	public void setWorkerPassword(String workerPassword) {
		this.workerPassword = workerPassword;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
