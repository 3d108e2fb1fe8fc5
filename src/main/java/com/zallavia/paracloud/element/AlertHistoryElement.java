/*
 * Holds the five strings of one alert history record, each set and read unchanged with no parsing
 * or validation.
 */
package com.zallavia.paracloud.element;

/**
 * An alert history entry: action, user, device and its start and end time.
 */
public class AlertHistoryElement {
	private String action;
	private String deviceName;
	/**
	 * The start and end times are free-form strings, and nothing here orders them or checks that
	 * the end follows the start.
	 */
	private String endTime;
	private String startTime;
	private String userName;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
