/*
 * Holds a device container for an edit view. It carries the same connection, group and policy
 * fields as the plain container, plus the lists of groups and policies to choose from, and the
 * next refresh and backup times as text. It is a plain mutable bean with no logic, and both lists
 * are stored and returned as the very references passed in.
 */
package com.zallavia.paracloud.element;

import java.util.List;

/**
 * A device container with the groups and policies it can be given, for editing.
 */
public class EditDeviceContainerElement {
	private String backupPolicyName;
	private String containerLocation;
	private String containerName;
	private String containerType;
	private String deviceUUID;
	/**
	 * Nothing here checks that groupName appears in groups, or that backupPolicyName appears in
	 * policies; a caller that needs them to match must check it itself.
	 */
	private String groupName;
	private List<String> groups;
	private String id;
	/**
	 * Both schedule times are kept as Strings, so no date parsing or ordering happens in this
	 * class.
	 */
	private String nextPolicyRefresh;
	private String nextScheduledBackup;
	private String password;
	private List<String> policies;
	/**
	 * Text, not an int, as in the plain container.
	 */
	private String port;
	private String username;

	public String getBackupPolicyName() {
		return backupPolicyName;
	}

	public void setBackupPolicyName(String backupPolicyName) {
		this.backupPolicyName = backupPolicyName;
	}

	public String getContainerLocation() {
		return containerLocation;
	}

	public void setContainerLocation(String containerLocation) {
		this.containerLocation = containerLocation;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getContainerType() {
		return containerType;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public List<String> getGroups() {
		return groups;
	}

	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNextPolicyRefresh() {
		return nextPolicyRefresh;
	}

	public void setNextPolicyRefresh(String nextPolicyRefresh) {
		this.nextPolicyRefresh = nextPolicyRefresh;
	}

	public String getNextScheduledBackup() {
		return nextScheduledBackup;
	}

	public void setNextScheduledBackup(String nextScheduledBackup) {
		this.nextScheduledBackup = nextScheduledBackup;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public List<String> getPolicies() {
		return policies;
	}

	public void setPolicies(List<String> policies) {
		this.policies = policies;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
