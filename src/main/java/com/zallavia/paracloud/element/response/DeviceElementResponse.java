package com.zallavia.paracloud.element.response;

import java.util.List;

import com.zallavia.paracloud.element.DeviceElement;

/**
 * A list of devices returned to the portal.
 */
public class DeviceElementResponse {
	private List<DeviceElement> devices;

	public List<DeviceElement> getDevices() {
		return devices;
	}

	public void setDevices(List<DeviceElement> devices) {
		this.devices = devices;
	}
}
