package com.zallavia.paracloud.element;

public class UserLicenseElement {
	private boolean admin;
	private boolean backupEnabled;
	private String emailId;
	private boolean readOnlyAdmin;
	private boolean restoreEnabled;
	private boolean syncEnabled;
	private String token;

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public void setBackupEnabled(boolean backupEnabled) {
		this.backupEnabled = backupEnabled;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public void setReadOnlyAdmin(boolean readOnlyAdmin) {
		this.readOnlyAdmin = readOnlyAdmin;
	}

	public void setRestoreEnabled(boolean restoreEnabled) {
		this.restoreEnabled = restoreEnabled;
	}

	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
