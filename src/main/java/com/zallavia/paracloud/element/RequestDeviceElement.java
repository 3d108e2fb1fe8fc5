package com.zallavia.paracloud.element;

/**
 * A device as an agent sends it to register or log in, with the credentials of its user.
 */
public class RequestDeviceElement extends DeviceElement {
	private String clientType;
	private String encPwd;
	private String password;
	private String productVersion;

	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public String getEncPwd() {
		return encPwd;
	}

	public void setEncPwd(String encPwd) {
		this.encPwd = encPwd;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}
}
