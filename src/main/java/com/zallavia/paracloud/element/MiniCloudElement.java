/*
 * Describes one mini cloud by id, name and owner, plus its assigned users, each a string stored
 * and returned as given.
 */
package com.zallavia.paracloud.element;

/**
 * A mini cloud: name, owner and assigned users.
 */
public class MiniCloudElement {
	/**
	 * The assigned users are held as one string, not a list; this class neither splits nor checks
	 * it.
	 */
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

	public void setMiniCloudName(String miniCloudName) {
		this.miniCloudName = miniCloudName;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
