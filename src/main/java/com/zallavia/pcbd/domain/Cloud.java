/*
 * Maps one cloud licence document from MongoDB, with plain getters and setters that store and
 * return values unchanged. Feature and plugin lists rely on the equals methods of
 * CloudCustomisableDetails and CloudPluginDetails, so lookups by name work with contains().
 * Several on/off settings are ints rather than booleans, and some sizes and periods are Strings,
 * so readers must convert them. The class declares no @Id, so the stored document's _id is not
 * held on the object.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A customer cloud and its licence: validity, allowed users, devices and size, status, and enabled
 * features.
 */
@Document
public class Cloud {
	/**
	 * Held as an int; the setter accepts any value, including negatives, without checking.
	 */
	private int allowedDeviceOwnershipPer;
	/**
	 * Compared by name through CloudCustomisableDetails.equals, so contains(d) is true for any
	 * entry whose name matches d's, e.g. "Backup Enabled".
	 */
	private List<CloudCustomisableDetails> cloudCustomisableDetails;
	private int cloudId;
	private String cloudName;
	/**
	 * Entries match on pluginName alone, so two entries with the same plugin name count as one for
	 * contains() and for a HashSet built from this list.
	 */
	private List<CloudPluginDetails> cloudPluginDetails;
	/**
	 * This and the other settings down to multiTenantAADEnabled are ints, so they default to 0
	 * when unset, and the setters store any int, not just 0 or 1.
	 */
	private int contentSearchEnabled;
	private int externalStorageAllowed;
	private int graphAADEnabled;
	private int isUnlimited;
	private int multiTenantAADEnabled;
	private int noOfBackupUsersAllowed;
	/**
	 * A long, unlike the int user limits around it, so a device limit above 2,147,483,647 fits;
	 * comparing a user limit with it widens the int to long.
	 */
	private long noOfDevicesAllowed;
	private int noOfExchangeUsersAllowed;
	private int noOfGdriveUsersAllowed;
	private int noOfGmailUsersAllowed;
	private int noOfOneDriveUsersAllowed;
	private int noOfSyncUsersAllowed;
	/**
	 * Defaults to 0 when the document has no such key, which a reader cannot tell apart from a
	 * stored 0.
	 */
	private int noOfUsersAllowed;
	private String cloudRegistrationUUId;
	/**
	 * A String while cloudSizeUsed is a long, so comparing the two needs Long.parseLong or similar
	 * on this value first; this class handles no null or non-numeric value.
	 */
	private String cloudSizeAllowed;
	private String enableMedia;
	private String im1;
	private String im2;
	private String im3;
	private int noOfMiniCloudsAllowed;
	private String pci;
	private String statusCode;
	/**
	 * Kept as a String; this class does no date or number parsing on it, and it stays null when
	 * unset.
	 */
	private String validityPeriod;
	private String versioningEnabled;
	/**
	 * A long: an int would cap at 2,147,483,647, which is under 2.15 GB when counted in bytes.
	 */
	private long cloudSizeUsed;
	private int noOfSitesAllowed;

	public int getAllowedDeviceOwnershipPer() {
		return allowedDeviceOwnershipPer;
	}

	public void setAllowedDeviceOwnershipPer(int allowedDeviceOwnershipPer) {
		this.allowedDeviceOwnershipPer = allowedDeviceOwnershipPer;
	}

	/**
	 * Returns the stored list itself, so adding or removing entries through it changes this Cloud;
	 * the result is null if the list was never set.
	 */
	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}

	/**
	 * Keeps the caller's list reference, so later changes the caller makes to that list show up
	 * here.
	 */
	public void setCloudCustomisableDetails(List<CloudCustomisableDetails> cloudCustomisableDetails) {
		this.cloudCustomisableDetails = cloudCustomisableDetails;
	}

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public List<CloudPluginDetails> getCloudPluginDetails() {
		return cloudPluginDetails;
	}

	public void setCloudPluginDetails(List<CloudPluginDetails> cloudPluginDetails) {
		this.cloudPluginDetails = cloudPluginDetails;
	}

	public int getContentSearchEnabled() {
		return contentSearchEnabled;
	}

	public void setContentSearchEnabled(int contentSearchEnabled) {
		this.contentSearchEnabled = contentSearchEnabled;
	}

	public int getExternalStorageAllowed() {
		return externalStorageAllowed;
	}

	public void setExternalStorageAllowed(int externalStorageAllowed) {
		this.externalStorageAllowed = externalStorageAllowed;
	}

	public int getGraphAADEnabled() {
		return graphAADEnabled;
	}

	public void setGraphAADEnabled(int graphAADEnabled) {
		this.graphAADEnabled = graphAADEnabled;
	}

	/**
	 * Named getIsUnlimited rather than isUnlimited because the field is an int, not a boolean, so
	 * JavaBeans tools see the property as isUnlimited.
	 */
	public int getIsUnlimited() {
		return isUnlimited;
	}

	public void setIsUnlimited(int isUnlimited) {
		this.isUnlimited = isUnlimited;
	}

	public int getMultiTenantAADEnabled() {
		return multiTenantAADEnabled;
	}

	public void setMultiTenantAADEnabled(int multiTenantAADEnabled) {
		this.multiTenantAADEnabled = multiTenantAADEnabled;
	}

	public int getNoOfBackupUsersAllowed() {
		return noOfBackupUsersAllowed;
	}

	public void setNoOfBackupUsersAllowed(int noOfBackupUsersAllowed) {
		this.noOfBackupUsersAllowed = noOfBackupUsersAllowed;
	}

	public long getNoOfDevicesAllowed() {
		return noOfDevicesAllowed;
	}

	public void setNoOfDevicesAllowed(long noOfDevicesAllowed) {
		this.noOfDevicesAllowed = noOfDevicesAllowed;
	}

	public int getNoOfExchangeUsersAllowed() {
		return noOfExchangeUsersAllowed;
	}

	public void setNoOfExchangeUsersAllowed(int noOfExchangeUsersAllowed) {
		this.noOfExchangeUsersAllowed = noOfExchangeUsersAllowed;
	}

	public int getNoOfGdriveUsersAllowed() {
		return noOfGdriveUsersAllowed;
	}

	public void setNoOfGdriveUsersAllowed(int noOfGdriveUsersAllowed) {
		this.noOfGdriveUsersAllowed = noOfGdriveUsersAllowed;
	}

	public int getNoOfGmailUsersAllowed() {
		return noOfGmailUsersAllowed;
	}

	public void setNoOfGmailUsersAllowed(int noOfGmailUsersAllowed) {
		this.noOfGmailUsersAllowed = noOfGmailUsersAllowed;
	}

	public int getNoOfOneDriveUsersAllowed() {
		return noOfOneDriveUsersAllowed;
	}

	public void setNoOfOneDriveUsersAllowed(int noOfOneDriveUsersAllowed) {
		this.noOfOneDriveUsersAllowed = noOfOneDriveUsersAllowed;
	}

	public int getNoOfSyncUsersAllowed() {
		return noOfSyncUsersAllowed;
	}

	public void setNoOfSyncUsersAllowed(int noOfSyncUsersAllowed) {
		this.noOfSyncUsersAllowed = noOfSyncUsersAllowed;
	}

	public int getNoOfUsersAllowed() {
		return noOfUsersAllowed;
	}

	public void setNoOfUsersAllowed(int noOfUsersAllowed) {
		this.noOfUsersAllowed = noOfUsersAllowed;
	}

	public String getCloudRegistrationUUId() {
		return cloudRegistrationUUId;
	}

	public void setCloudRegistrationUUId(String cloudRegistrationUUId) {
		this.cloudRegistrationUUId = cloudRegistrationUUId;
	}

	public String getCloudSizeAllowed() {
		return cloudSizeAllowed;
	}

	public void setCloudSizeAllowed(String cloudSizeAllowed) {
		this.cloudSizeAllowed = cloudSizeAllowed;
	}

	public String getEnableMedia() {
		return enableMedia;
	}

	public void setEnableMedia(String enableMedia) {
		this.enableMedia = enableMedia;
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

	public int getNoOfMiniCloudsAllowed() {
		return noOfMiniCloudsAllowed;
	}

	public void setNoOfMiniCloudsAllowed(int noOfMiniCloudsAllowed) {
		this.noOfMiniCloudsAllowed = noOfMiniCloudsAllowed;
	}

	public String getPci() {
		return pci;
	}

	public void setPci(String pci) {
		this.pci = pci;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getValidityPeriod() {
		return validityPeriod;
	}

	public void setValidityPeriod(String validityPeriod) {
		this.validityPeriod = validityPeriod;
	}

	public String getVersioningEnabled() {
		return versioningEnabled;
	}

	public void setVersioningEnabled(String versioningEnabled) {
		this.versioningEnabled = versioningEnabled;
	}

	/** Storage used by the cloud, in bytes, counted against cloudSizeAllowed. */
	public long getCloudSizeUsed() {
		return cloudSizeUsed;
	}

	public void setCloudSizeUsed(long cloudSizeUsed) {
		this.cloudSizeUsed = cloudSizeUsed;
	}

	/** SharePoint sites the licence allows. */
	public int getNoOfSitesAllowed() {
		return noOfSitesAllowed;
	}

	public void setNoOfSitesAllowed(int noOfSitesAllowed) {
		this.noOfSitesAllowed = noOfSitesAllowed;
	}
}
