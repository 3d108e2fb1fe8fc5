package com.zallavia.paracloud.element;

import java.util.List;

public class DeviceListElement {
	private List<DeviceElement> deviceList;

	public List<DeviceElement> getDeviceList() {
		return deviceList;
	}
}
