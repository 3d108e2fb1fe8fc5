/*
 * Wraps a list of device containers; the setter keeps the caller's list reference and the getter
 * hands the same list back, so later edits to it show through; null until set.
 */
package com.zallavia.paracloud.element;

import java.util.List;

/**
 * List of device containers.
 */
public class DeviceContainerListElement {
	private List<DeviceContainerElement> deviceContainerListElement;

	public List<DeviceContainerElement> getDeviceContainerListElement() {
		return deviceContainerListElement;
	}

	public void setDeviceContainerListElement(List<DeviceContainerElement> deviceContainerListElement) {
		this.deviceContainerListElement = deviceContainerListElement;
	}
}
