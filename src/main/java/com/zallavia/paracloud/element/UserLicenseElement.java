/*
 * Mutable holder of one user's license flags and session token; every boolean starts false, so a
 * new instance grants nothing until its setters turn flags on.
 */
package com.zallavia.paracloud.element;

/**
 * What a user is licensed for: backup, sync, restore, admin rights, and the session token.
 */
public class UserLicenseElement {
	/**
	 * Independent of readOnlyAdmin; nothing here stops both from being true at once.
	 */
	private boolean admin;
	private boolean backupEnabled;
	/**
	 * Identifies the user these flags belong to; null until set.
	 */
	private String emailId;
	private boolean readOnlyAdmin;
	private boolean restoreEnabled;
	private boolean syncEnabled;
	/**
	 * Stored as given; this class neither creates nor checks it.
	 */
	private String token;

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public boolean isBackupEnabled() {
		return backupEnabled;
	}

	public void setBackupEnabled(boolean backupEnabled) {
		this.backupEnabled = backupEnabled;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public boolean isReadOnlyAdmin() {
		return readOnlyAdmin;
	}

	public void setReadOnlyAdmin(boolean readOnlyAdmin) {
		this.readOnlyAdmin = readOnlyAdmin;
	}

	public boolean isRestoreEnabled() {
		return restoreEnabled;
	}

	public void setRestoreEnabled(boolean restoreEnabled) {
		this.restoreEnabled = restoreEnabled;
	}

	public boolean isSyncEnabled() {
		return syncEnabled;
	}

	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
