package com.zallavia.paracloud.element;

public class RequestDeviceElement {
	private String clientType;
	private String deviceName;
	private String deviceUUID;
	private String encPwd;
	private String password;
	private String productVersion;
	private String userName;
	private String clientVersion;

	public String getClientType() {
		return clientType;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public String getEncPwd() {
		return encPwd;
	}

	public String getPassword() {
		return password;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public String getUserName() {
		return userName;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}
}
