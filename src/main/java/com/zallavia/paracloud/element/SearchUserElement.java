package com.zallavia.paracloud.element;

import java.util.List;

/**
 * A user found by a search, with the names of the user's devices.
 */
public class SearchUserElement extends UserElement {
	private List<String> deviceNameList;

	public List<String> getDeviceNameList() {
		return deviceNameList;
	}

	public void setDeviceNameList(List<String> deviceNameList) {
		this.deviceNameList = deviceNameList;
	}
}
