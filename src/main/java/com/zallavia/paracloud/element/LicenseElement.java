/*
 * Holds a cloud's licence limits: a media setting and two user counts, one for backup and one for
 * sync.
 */
package com.zallavia.paracloud.element;

/**
 * Licence limits of a cloud: users allowed with backup and with sync, media.
 */
public class LicenseElement {
	/**
	 * Kept as a string rather than a boolean, so this class gives its text no meaning.
	 */
	private String enableMedia;
	/**
	 * Both counts are primitive ints, so a limit that is never set reads as 0.
	 */
	private int noOfUsersAllowedWithBackup;
	private int noOfUsersAllowedWithSync;

	public String getEnableMedia() {
		return enableMedia;
	}

	public void setEnableMedia(String enableMedia) {
		this.enableMedia = enableMedia;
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
}
