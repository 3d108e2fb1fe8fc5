package com.zallavia.paracloud.element;

public class GraphGroupInfo {
	private String displayName;
	private String id;

	public String getDisplayName() {
		return displayName;
	}

	public String getId() {
		return id;
	}
}
