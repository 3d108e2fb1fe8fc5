package com.zallavia.paracloud.element;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A group read from Microsoft Graph: id and display name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphGroupInfo {
	private String displayName;
	private String id;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
