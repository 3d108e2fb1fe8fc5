/*
 * Write-only outcome record: each setter stores one value and no getter exists, so the values are
 * read back only through the MongoDB mapping, which accesses fields directly.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Outcome of migrating a user to another identity.
 */
@Document
public class MigrationStatus {
	private String emailId;
	private boolean migrated;
	private String migratedBy;
	/**
	 * A long whose unit and epoch this class does not fix; 0 when never set.
	 */
	private long migratededTimestamp;
	private String reason;
	private String userName;

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public void setMigrated(boolean migrated) {
		this.migrated = migrated;
	}

	public void setMigratedBy(String migratedBy) {
		this.migratedBy = migratedBy;
	}

	public void setMigratededTimestamp(long migratededTimestamp) {
		this.migratededTimestamp = migratededTimestamp;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
