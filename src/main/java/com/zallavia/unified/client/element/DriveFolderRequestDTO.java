package com.zallavia.unified.client.element;

public class DriveFolderRequestDTO {
	private int cloudId;
	private String cloudName;
	private String hostName;

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
}
