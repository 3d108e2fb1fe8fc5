/*
 * Each document ties one user to a backup policy and a sync policy, and records two update
 * timestamps. The sync policy type comes from the separate pcsd package. Spring Data MongoDB
 * stores it as a field of this document.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

import com.zallavia.pcsd.domain.SyncPolicy;

/**
 * Backup and sync policy assigned to a user.
 */
@Document
public class UserBackupPolicyMapping {
	private BackupPolicy backupPolicy;
	private User user;
	/**
	 * These two timestamps have setters but no getters here; Spring Data MongoDB reads and writes
	 * the fields directly, so they are still stored and loaded with the document.
	 */
	private long lastUpdatedSyncTimeStamp;
	private long lastUpdatedTimeStamp;
	private SyncPolicy syncPolicy;

	public BackupPolicy getBackupPolicy() {
		return backupPolicy;
	}

	public void setBackupPolicy(BackupPolicy backupPolicy) {
		this.backupPolicy = backupPolicy;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setLastUpdatedSyncTimeStamp(long lastUpdatedSyncTimeStamp) {
		this.lastUpdatedSyncTimeStamp = lastUpdatedSyncTimeStamp;
	}

	public void setLastUpdatedTimeStamp(long lastUpdatedTimeStamp) {
		this.lastUpdatedTimeStamp = lastUpdatedTimeStamp;
	}

	public SyncPolicy getSyncPolicy() {
		return syncPolicy;
	}

	public void setSyncPolicy(SyncPolicy syncPolicy) {
		this.syncPolicy = syncPolicy;
	}
}
