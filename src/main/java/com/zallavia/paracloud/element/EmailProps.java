package com.zallavia.paracloud.element;

import java.util.List;

public class EmailProps {
	private String action;
	private String actionBy;
	private String batchStartTime;
	private String userName;
	private String actionOn;
	private String batchEndTime;
	private String bodyData;
	private String cloudName;
	private String deviceName;
	private String deviceUUID;
	private String fileName;
	private int noOfDevices;
	private String noOfFilesRestored;
	private List<EmailRecipent> recipents;
	private String restoreSize;
	private String restoreStatus;
	private String startDate;
	private String supportDescription;
	private boolean toAdmins;
	private boolean toUser;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getBatchStartTime() {
		return batchStartTime;
	}

	public void setBatchStartTime(String batchStartTime) {
		this.batchStartTime = batchStartTime;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setActionOn(String actionOn) {
		this.actionOn = actionOn;
	}

	public void setBatchEndTime(String batchEndTime) {
		this.batchEndTime = batchEndTime;
	}

	public void setBodyData(String bodyData) {
		this.bodyData = bodyData;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setNoOfDevices(int noOfDevices) {
		this.noOfDevices = noOfDevices;
	}

	public void setNoOfFilesRestored(String noOfFilesRestored) {
		this.noOfFilesRestored = noOfFilesRestored;
	}

	public void setRecipents(List<EmailRecipent> recipents) {
		this.recipents = recipents;
	}

	public void setRestoreSize(String restoreSize) {
		this.restoreSize = restoreSize;
	}

	public void setRestoreStatus(String restoreStatus) {
		this.restoreStatus = restoreStatus;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setSupportDescription(String supportDescription) {
		this.supportDescription = supportDescription;
	}

	public void setToAdmins(boolean toAdmins) {
		this.toAdmins = toAdmins;
	}

	public void setToUser(boolean toUser) {
		this.toUser = toUser;
	}
}
