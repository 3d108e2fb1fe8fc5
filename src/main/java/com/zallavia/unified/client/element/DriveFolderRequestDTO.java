package com.zallavia.unified.client.element;

/**
 * Request to the gateway for the mail folders of a user.
 */
public class DriveFolderRequestDTO {
	private int cloudId;
	private String cloudName;
	private String hostName;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
}
