package com.zallavia.paracloud.element;

import java.util.ArrayList;

public class UserDevicesElement {
	private ArrayList devices;
	private String userName;

	public void setDevices(ArrayList devices) {
		this.devices = devices;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
