/*
 * Holds one device container's location, type, owning device, group, backup policy name and
 * connection credentials as a plain mutable bean with no logic; every field is a String and reads
 * as null until set.
 */
package com.zallavia.paracloud.element;

/**
 * A device container (database location) as sent by the portal.
 */
public class DeviceContainerElement {
	private String backupPolicyName;
	private String containerLocation;
	private String containerName;
	private String containerType;
	private String deviceUUID;
	private String groupName;
	private String id;
	/**
	 * The getter returns exactly the string that was set; nothing in this class transforms it.
	 */
	private String password;
	/**
	 * A String rather than an int, so a numeric port must be parsed by the user of this value, and
	 * that parse fails on non-digit text.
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

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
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
