/*
 * A serializable record of one alarm: its id, the workflow app it belongs to, the JS callback name
 * and an optional notification title and message. It is built with the no-argument constructor and
 * filled through its setters.
 */
package com.dralavio.mobileworker.manager.scheduler;

import java.io.Serializable;

public class Alarm implements Serializable {

	/**
	 * A fixed serial version keeps stored alarms readable after the class changes; changing this
	 * value makes alarms serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = -993065223239856919L;
	private String id;
	private String jsCallbackName;
	private String workflowAppId;
	private String notificationTitle;
	private String notificationMessage;

	public Alarm() {
		super();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getJsCallbackName() {
		return jsCallbackName;
	}

	public void setJsCallbackName(String jsCallbackName) {
		this.jsCallbackName = jsCallbackName;
	}

	public String getWorkflowAppId() {
		return workflowAppId;
	}

	public void setWorkflowAppId(String workflowAppId) {
		this.workflowAppId = workflowAppId;
	}

	public String getNotificationTitle() {
		return notificationTitle;
	}

	public void setNotificationTitle(String notificationTitle) {
		this.notificationTitle = notificationTitle;
	}

	public String getNotificationMessage() {
		return notificationMessage;
	}

	public void setNotificationMessage(String notificationMessage) {
		this.notificationMessage = notificationMessage;
	}

}
