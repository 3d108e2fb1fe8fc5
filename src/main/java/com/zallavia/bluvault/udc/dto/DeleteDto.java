package com.zallavia.bluvault.udc.dto;

/**
 * Request to the gateway to delete a device's data: cloud, host, device and user.
 */
public class DeleteDto {
	private int cloudId;
	private String deviceUUID;
	private String host;
	private DeleteDto.TYPE type;
	private String userName;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public DeleteDto.TYPE getType() {
		return type;
	}

	public void setType(DeleteDto.TYPE type) {
		this.type = type;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/** What is to be deleted. */
	public enum TYPE {
		DEVICE
	}
}
