package com.zallavia.bluvault.udc.dto;

public class DeleteDto {
	private int cloudId;
	private String deviceUUID;
	private String host;
	private DeleteDto.TYPE type;
	private String userName;

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setType(DeleteDto.TYPE type) {
		this.type = type;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public enum TYPE {
		DEVICE
	}
}
