package com.zallavia.paracloud.element;

import java.util.List;

/**
 * A user and the UUIDs of the user's devices.
 */
public class UserDevicesElement {
	private List<String> devices;
	private String userName;

	public List<String> getDevices() {
		return devices;
	}

	public void setDevices(List<String> devices) {
		this.devices = devices;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
