/*
 * Describes one database container on a device, with its location, port and credentials, plus its
 * group and backup policy held as nested objects. Both nested objects are stored inline rather
 * than as references. They are therefore a copy taken at save time, and a later change to the
 * group elsewhere does not appear here.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Database container registered for a device, with its group and backup policy.
 */
@Document
public class DeviceContainer {
	private BackupPolicy backupPolicy;
	private String containerName;
	private String containerType;
	private String dbLocation;
	/**
	 * Links the container to its device by UUID string, not by the device's ObjectId.
	 */
	private String deviceUUID;
	private Group group;
	/**
	 * No setter; the id comes from insert or from a loaded document.
	 */
	@Id
	private ObjectId id;
	private String password;
	/**
	 * The port is held as a String, so numeric checks or conversion happen in calling code.
	 */
	private String port;
	private String userName;

	public BackupPolicy getBackupPolicy() {
		return backupPolicy;
	}

	public void setBackupPolicy(BackupPolicy backupPolicy) {
		this.backupPolicy = backupPolicy;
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

	public String getDbLocation() {
		return dbLocation;
	}

	public void setDbLocation(String dbLocation) {
		this.dbLocation = dbLocation;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public ObjectId getId() {
		return id;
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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
