package com.zallavia.paracloud.element;

public class MiniCloudElement {
	private String assignedUsers;
	private String miniCloudName;
	private String owner;
	private String id;

	public String getAssignedUsers() {
		return assignedUsers;
	}

	public void setAssignedUsers(String assignedUsers) {
		this.assignedUsers = assignedUsers;
	}

	public String getMiniCloudName() {
		return miniCloudName;
	}

	public String getOwner() {
		return owner;
	}

	public void setId(String id) {
		this.id = id;
	}
}
