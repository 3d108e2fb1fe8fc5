/*
 * Mutable holder of a cloud id, a file path, a list of users and a list of mapping entries; the
 * setters keep the lists they are given and the getters return those same lists.
 */
package com.zallavia.paracloud.element;

import java.util.List;

/**
 * List of users sent by the portal.
 */
public class UserListElement {

	/**
	 * Starts at 0 until set.
	 */
	private int cloudId;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	private String filePath;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	private List<UserElement> users;

	public List<UserElement> getUsers() {
		return users;
	}

	public void setUsers(List<UserElement> users) {
		this.users = users;
	}

	private List<OdbMappingList> odbMappingList;

	public List<OdbMappingList> getOdbMappingList() {
		return odbMappingList;
	}

	public void setOdbMappingList(List<OdbMappingList> odbMappingList) {
		this.odbMappingList = odbMappingList;
	}
}
