package com.dralavio.mobileworker.common.model;

import java.io.Serializable;

/**
 * A workflow app granted to the logged-in worker, as the login reply describes it: a web page
 * shown in its own web view.
 */
public class WorkflowApp implements Serializable {

	private static final long serialVersionUID = -3422471695031893746L;

	private String id;
	private String name;
	private String description;
	private String iconUrl;
	/**
	 * Address of the app's page, loaded by the main screen.
	 */
	private String url;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Apps are equal by id, since they are map keys that are saved and reloaded.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof WorkflowApp)) return false;
		String otherId = ((WorkflowApp) o).id;
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
