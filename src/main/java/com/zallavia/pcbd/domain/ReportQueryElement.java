/*
 * Plain object, not a MongoDB document, carrying one device name as a report filter.
 */
package com.zallavia.pcbd.domain;

/**
 * Query for a devices report.
 */
public class ReportQueryElement {
	private String deviceName;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
}
