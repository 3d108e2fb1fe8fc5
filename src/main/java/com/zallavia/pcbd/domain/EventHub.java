/*
 * Holds one queued device action as a mutable bean whose String fields name the action, its target
 * device and user, its sender and its status. No @Id field is mapped, so the stored _id is not
 * visible here.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Action queued for a device (backup, restore, logs, policy refresh), picked up when the device
 * checks in.
 */
@Document
public class EventHub {
	private String action;
	private String actionToUserName;
	private String actionBy;
	private String actionStatus;
	/**
	 * The target device is identified by its UUID string, not by an ObjectId.
	 */
	private String actionToDeviceUUID;
	private String deviceType;
	private String odStatus;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionToUserName() {
		return actionToUserName;
	}

	public void setActionToUserName(String actionToUserName) {
		this.actionToUserName = actionToUserName;
	}

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getActionStatus() {
		return actionStatus;
	}

	public void setActionStatus(String actionStatus) {
		this.actionStatus = actionStatus;
	}

	public String getActionToDeviceUUID() {
		return actionToDeviceUUID;
	}

	public void setActionToDeviceUUID(String actionToDeviceUUID) {
		this.actionToDeviceUUID = actionToDeviceUUID;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getOdStatus() {
		return odStatus;
	}

	public void setOdStatus(String odStatus) {
		this.odStatus = odStatus;
	}

	/**
	 * ODSTATUS.STARTED.name() yields "STARTED". odStatus is a plain String, so the enum does not
	 * limit what the setter stores.
	 */
	public enum ODSTATUS {
		STARTED
	}
}
