/*
 * Settings loaded from MongoDB and read through getters; only legalHoldEnabled has a setter, so
 * the other fields change only through the mapping.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Backup policy for Office 365 products (OneDrive, Exchange, SharePoint).
 */
@Document
public class OfficeBackupPolicy {
	private int noOfDevicesAllowed;
	private String policyName;
	private String policyRefresh;
	private List<Schedule> schedules;
	private boolean active;
	private String policyType;

	public int getNoOfDevicesAllowed() {
		return noOfDevicesAllowed;
	}

	public String getPolicyName() {
		return policyName;
	}

	public String getPolicyRefresh() {
		return policyRefresh;
	}

	/**
	 * Returns the stored list itself, not a copy, and null when the document lacks the field.
	 */
	public List<Schedule> getSchedules() {
		return schedules;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Declared after the methods; field order does not affect mapping, and the flag is false until
	 * set or loaded.
	 */
	private boolean legalHoldEnabled;

	public boolean isLegalHoldEnabled() {
		return legalHoldEnabled;
	}

	public void setLegalHoldEnabled(boolean legalHoldEnabled) {
		this.legalHoldEnabled = legalHoldEnabled;
	}
}
