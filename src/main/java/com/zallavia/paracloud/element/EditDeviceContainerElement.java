package com.zallavia.paracloud.element;

import java.util.List;

public class EditDeviceContainerElement {
	private String backupPolicyName;
	private String containerLocation;
	private String containerName;
	private String containerType;
	private String deviceUUID;
	private String groupName;
	private List<String> groups;
	private String id;
	private String nextPolicyRefresh;
	private String nextScheduledBackup;
	private String password;
	private List<String> policies;
	private String port;
	private String username;

	public void setBackupPolicyName(String backupPolicyName) {
		this.backupPolicyName = backupPolicyName;
	}

	public void setContainerLocation(String containerLocation) {
		this.containerLocation = containerLocation;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setNextPolicyRefresh(String nextPolicyRefresh) {
		this.nextPolicyRefresh = nextPolicyRefresh;
	}

	public void setNextScheduledBackup(String nextScheduledBackup) {
		this.nextScheduledBackup = nextScheduledBackup;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPolicies(List<String> policies) {
		this.policies = policies;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
