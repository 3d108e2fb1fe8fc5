package com.zallavia.paracloud.element;

public class UserGroupElement {
	private String assignedUsers;
	private String groupName;

	public void setAssignedUsers(String assignedUsers) {
		this.assignedUsers = assignedUsers;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
