package com.zallavia.paracloud.element;

public class AlertHistoryElement {
	private String action;
	private String deviceName;
	private String endTime;
	private String startTime;
	private String userName;

	public void setAction(String action) {
		this.action = action;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
