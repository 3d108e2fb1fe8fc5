package com.zallavia.cloud.security.to;

/**
 * Outcome of a device session check: the licence status and the user the device belongs to.
 */
public class DeviceStatusTo {
	private CloudLicenseTo status;
	private String userName;

	public CloudLicenseTo getStatus() {
		return status;
	}

	public void setStatus(CloudLicenseTo status) {
		this.status = status;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
