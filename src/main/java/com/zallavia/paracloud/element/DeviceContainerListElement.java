package com.zallavia.paracloud.element;

import java.util.List;

public class DeviceContainerListElement {
	private List<DeviceContainerElement> deviceContainerListElement;

	public void setDeviceContainerListElement(List<DeviceContainerElement> deviceContainerListElement) {
		this.deviceContainerListElement = deviceContainerListElement;
	}
}
