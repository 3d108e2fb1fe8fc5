/*
 * Wraps a device list; the same list reference is stored and returned, and it is null until set.
 */
package com.zallavia.paracloud.element;

import java.util.List;

/**
 * List of devices.
 */
public class DeviceListElement {
	private List<DeviceElement> deviceList;

	public List<DeviceElement> getDeviceList() {
		return deviceList;
	}

	public void setDeviceList(List<DeviceElement> deviceList) {
		this.deviceList = deviceList;
	}
}
