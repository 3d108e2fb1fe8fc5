/*
 * Request object, not mapped as a document, that names target devices either singly or as a list,
 * together with the actions to run. Calling code decides which form is used.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

/**
 * Request naming the actions to queue for one or more devices.
 */
public class EventHubElement {
	private String actionToDeviceUUID;
	private List<String> actionToDeviceUUIDs;
	private List<String> actions;
	private String actionToUserName;

	public String getActionToDeviceUUID() {
		return actionToDeviceUUID;
	}

	public void setActionToDeviceUUID(String actionToDeviceUUID) {
		this.actionToDeviceUUID = actionToDeviceUUID;
	}

	/**
	 * Getters and setters pass list references through without copying, so changes a caller makes
	 * to a list show up in this object.
	 */
	public List<String> getActionToDeviceUUIDs() {
		return actionToDeviceUUIDs;
	}

	public void setActionToDeviceUUIDs(List<String> actionToDeviceUUIDs) {
		this.actionToDeviceUUIDs = actionToDeviceUUIDs;
	}

	public List<String> getActions() {
		return actions;
	}

	public void setActions(List<String> actions) {
		this.actions = actions;
	}

	public String getActionToUserName() {
		return actionToUserName;
	}

	public void setActionToUserName(String actionToUserName) {
		this.actionToUserName = actionToUserName;
	}
}
