package com.zallavia.paracloud.element;

public class CloudRegistrationElement {
	private String cloudName;
	private String cloudSizeAllowed;
	private String cloudUUID;
	private String contentSearchAllowed;
	private String enableMedia;
	private String externalStorageAllowed;
	private String im1;
	private String im2;
	private String im3;
	private String maxDevicePerUser;
	private String noOfMiniCloudsAllowed;
	private String noOfUsersAllowedWithBackup;
	private String noOfUsersAllowedWithSync;
	private String pci;
	private String status;
	private String totalNoOfUsers;
	private String validityPeriod;
	private String versionsAllowed;

	public String getCloudName() {
		return cloudName;
	}

	public String getCloudSizeAllowed() {
		return cloudSizeAllowed;
	}

	public String getCloudUUID() {
		return cloudUUID;
	}

	public String getContentSearchAllowed() {
		return contentSearchAllowed;
	}

	public String getEnableMedia() {
		return enableMedia;
	}

	public String getExternalStorageAllowed() {
		return externalStorageAllowed;
	}

	public String getIm1() {
		return im1;
	}

	public String getIm2() {
		return im2;
	}

	public String getIm3() {
		return im3;
	}

	public String getMaxDevicePerUser() {
		return maxDevicePerUser;
	}

	public String getNoOfMiniCloudsAllowed() {
		return noOfMiniCloudsAllowed;
	}

	public String getNoOfUsersAllowedWithBackup() {
		return noOfUsersAllowedWithBackup;
	}

	public String getNoOfUsersAllowedWithSync() {
		return noOfUsersAllowedWithSync;
	}

	public String getPci() {
		return pci;
	}

	public String getStatus() {
		return status;
	}

	public String getTotalNoOfUsers() {
		return totalNoOfUsers;
	}

	public String getValidityPeriod() {
		return validityPeriod;
	}

	public String getVersionsAllowed() {
		return versionsAllowed;
	}
}
