/*
 * Plain mutable bean pairing a group name with its assigned users; both fields start null and the
 * setters store what they are given.
 */
package com.zallavia.paracloud.element;

/**
 * A user group and its assigned users.
 */
public class UserGroupElement {
	/**
	 * Held as one string, not as a list.
	 */
	private String assignedUsers;
	private String groupName;

	public String getAssignedUsers() {
		return assignedUsers;
	}

	public void setAssignedUsers(String assignedUsers) {
		this.assignedUsers = assignedUsers;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
