/*
 * Collects the values a notification mail needs (who acted, on what, for which user, device and
 * cloud, restore figures, free-form body text and recipients) into one mutable bean. It holds no
 * logic: nothing here chooses recipients, formats times or checks that restore fields are set only
 * for restore actions. Recipients live in a list while toAdmins and toUser are separate flags, and
 * the class does not reconcile the two.
 */
package com.zallavia.paracloud.element;

import java.util.List;

/**
 * Content of a notification mail: action, user, device, cloud, restore details and recipients.
 */
public class EmailProps {
	private String action;
	private String actionBy;
	/**
	 * Batch start and end times and startDate are all Strings, so their format is whatever the
	 * caller put in, and no check that start comes before end is made.
	 */
	private String batchStartTime;
	private String userName;
	private String actionOn;
	private String batchEndTime;
	private String bodyData;
	private String cloudName;
	private String deviceName;
	private String deviceUUID;
	private String fileName;
	/**
	 * The device count is an int while noOfFilesRestored and restoreSize are text; moving a value
	 * between them needs an explicit parse or String.valueOf.
	 */
	private int noOfDevices;
	private String noOfFilesRestored;
	/**
	 * Set by reference: the list passed in is the list returned, and it is null until set, so
	 * readers must handle a null recipient list.
	 */
	private List<EmailRecipent> recipents;
	private String restoreSize;
	private String restoreStatus;
	private String startDate;
	private String supportDescription;
	/**
	 * Both flags default to false, so a mail built without setting them has neither flag set.
	 */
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

	public String getActionOn() {
		return actionOn;
	}

	public void setActionOn(String actionOn) {
		this.actionOn = actionOn;
	}

	public String getBatchEndTime() {
		return batchEndTime;
	}

	public void setBatchEndTime(String batchEndTime) {
		this.batchEndTime = batchEndTime;
	}

	public String getBodyData() {
		return bodyData;
	}

	public void setBodyData(String bodyData) {
		this.bodyData = bodyData;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getNoOfDevices() {
		return noOfDevices;
	}

	public void setNoOfDevices(int noOfDevices) {
		this.noOfDevices = noOfDevices;
	}

	public String getNoOfFilesRestored() {
		return noOfFilesRestored;
	}

	public void setNoOfFilesRestored(String noOfFilesRestored) {
		this.noOfFilesRestored = noOfFilesRestored;
	}

	public List<EmailRecipent> getRecipents() {
		return recipents;
	}

	public void setRecipents(List<EmailRecipent> recipents) {
		this.recipents = recipents;
	}

	public String getRestoreSize() {
		return restoreSize;
	}

	public void setRestoreSize(String restoreSize) {
		this.restoreSize = restoreSize;
	}

	public String getRestoreStatus() {
		return restoreStatus;
	}

	public void setRestoreStatus(String restoreStatus) {
		this.restoreStatus = restoreStatus;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getSupportDescription() {
		return supportDescription;
	}

	public void setSupportDescription(String supportDescription) {
		this.supportDescription = supportDescription;
	}

	public boolean isToAdmins() {
		return toAdmins;
	}

	public void setToAdmins(boolean toAdmins) {
		this.toAdmins = toAdmins;
	}

	public boolean isToUser() {
		return toUser;
	}

	public void setToUser(boolean toUser) {
		this.toUser = toUser;
	}
}
