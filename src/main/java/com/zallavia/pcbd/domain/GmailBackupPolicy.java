package com.zallavia.pcbd.domain;

import java.util.List;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Backup policy for Gmail or Google Drive accounts.
 */
@Document
public class GmailBackupPolicy {
	private String policyName;
	private String policyRefresh;
	private List<Schedule> schedules;
	private boolean active;
	private String policyType;

	public String getPolicyName() {
		return policyName;
	}

	public String getPolicyRefresh() {
		return policyRefresh;
	}

	public List<Schedule> getSchedules() {
		return schedules;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Google products a policy of this kind covers. The product type is the policy type the
	 * policy is stored and looked up with, the same string as the device type of the product.
	 */
	public enum TYPE {
		GMAIL, GOOGLEDRIVE;

		public String getProductType() {
			return name();
		}
	}
}
