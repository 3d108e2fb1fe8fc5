/*
 * Carries a cloud's licence limits and registration details as a mutable bean. A caller fills it
 * through the setters and readers take the values back through the getters, with no logic,
 * validation or cross-field checks in between. Counts and limits are held as int or long, while
 * sizes, periods, status and several flags are kept as text, so any parsing or comparison happens
 * in the code that uses them. Unset fields read as 0 for numbers and null for text.
 */
package com.zallavia.paracloud.element;

/**
 * Licence and registration data of a cloud.
 */
public class CloudRegistrationElement {
	private String cloudName;
	/**
	 * Held as text, not a number, so a size limit must be parsed by whoever compares it against
	 * usage; nothing here checks its unit or format.
	 */
	private String cloudSizeAllowed;
	private String cloudUUID;
	/**
	 * An int rather than a boolean, stored as given with no range check; the same holds for
	 * externalStorageAllowed below.
	 */
	private int contentSearchAllowed;
	private String enableMedia;
	private int externalStorageAllowed;
	private String im1;
	private String im2;
	private String im3;
	/**
	 * The only long among the limits while the others are int, so moving a value from here into
	 * one of them needs an explicit narrowing cast.
	 */
	private long maxDevicePerUser;
	private int noOfMiniCloudsAllowed;
	private int noOfUsersAllowedWithBackup;
	private int noOfUsersAllowedWithSync;
	private String pci;
	/**
	 * Free text; no fixed set of values is enforced here.
	 */
	private String status;
	private int totalNoOfUsers;
	/**
	 * Kept as a String, so no date or duration arithmetic happens in this class.
	 */
	private String validityPeriod;
	private String versionsAllowed;

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getCloudSizeAllowed() {
		return cloudSizeAllowed;
	}

	public void setCloudSizeAllowed(String cloudSizeAllowed) {
		this.cloudSizeAllowed = cloudSizeAllowed;
	}

	public String getCloudUUID() {
		return cloudUUID;
	}

	public void setCloudUUID(String cloudUUID) {
		this.cloudUUID = cloudUUID;
	}

	public int getContentSearchAllowed() {
		return contentSearchAllowed;
	}

	public void setContentSearchAllowed(int contentSearchAllowed) {
		this.contentSearchAllowed = contentSearchAllowed;
	}

	public String getEnableMedia() {
		return enableMedia;
	}

	public void setEnableMedia(String enableMedia) {
		this.enableMedia = enableMedia;
	}

	public int getExternalStorageAllowed() {
		return externalStorageAllowed;
	}

	public void setExternalStorageAllowed(int externalStorageAllowed) {
		this.externalStorageAllowed = externalStorageAllowed;
	}

	public String getIm1() {
		return im1;
	}

	public void setIm1(String im1) {
		this.im1 = im1;
	}

	public String getIm2() {
		return im2;
	}

	public void setIm2(String im2) {
		this.im2 = im2;
	}

	public String getIm3() {
		return im3;
	}

	public void setIm3(String im3) {
		this.im3 = im3;
	}

	public long getMaxDevicePerUser() {
		return maxDevicePerUser;
	}

	public void setMaxDevicePerUser(long maxDevicePerUser) {
		this.maxDevicePerUser = maxDevicePerUser;
	}

	public int getNoOfMiniCloudsAllowed() {
		return noOfMiniCloudsAllowed;
	}

	public void setNoOfMiniCloudsAllowed(int noOfMiniCloudsAllowed) {
		this.noOfMiniCloudsAllowed = noOfMiniCloudsAllowed;
	}

	public int getNoOfUsersAllowedWithBackup() {
		return noOfUsersAllowedWithBackup;
	}

	public void setNoOfUsersAllowedWithBackup(int noOfUsersAllowedWithBackup) {
		this.noOfUsersAllowedWithBackup = noOfUsersAllowedWithBackup;
	}

	public int getNoOfUsersAllowedWithSync() {
		return noOfUsersAllowedWithSync;
	}

	public void setNoOfUsersAllowedWithSync(int noOfUsersAllowedWithSync) {
		this.noOfUsersAllowedWithSync = noOfUsersAllowedWithSync;
	}

	public String getPci() {
		return pci;
	}

	public void setPci(String pci) {
		this.pci = pci;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getTotalNoOfUsers() {
		return totalNoOfUsers;
	}

	public void setTotalNoOfUsers(int totalNoOfUsers) {
		this.totalNoOfUsers = totalNoOfUsers;
	}

	public String getValidityPeriod() {
		return validityPeriod;
	}

	public void setValidityPeriod(String validityPeriod) {
		this.validityPeriod = validityPeriod;
	}

	public String getVersionsAllowed() {
		return versionsAllowed;
	}

	public void setVersionsAllowed(String versionsAllowed) {
		this.versionsAllowed = versionsAllowed;
	}
}
