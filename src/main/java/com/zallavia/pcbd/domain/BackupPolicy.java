/*
 * Maps one backup policy document from MongoDB. Apart from the two auto-day counts, each field has
 * only a getter, so values arrive through Spring Data's field-level mapping rather than through
 * setters. List getters hand out the stored list itself, so a caller's change alters the entity,
 * and a list absent from the document stays null rather than empty.
 */
package com.zallavia.pcbd.domain;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Backup policy assigned to users and devices: folders, exclusions, schedules, filters, privacy
 * gateways and limits.
 */
@Document
public class BackupPolicy {
	/**
	 * Entries compare through BackupFolders.equals, which matches path and OS, so contains() finds
	 * an entry built with the same two values.
	 */
	private List<BackupFolders> backupFolders;
	private List<CalloutScript> calloutScripts;
	private CloudCredentials cloudCredentials;
	private int crawlLimit;
	private List<String> endpointDisabledUiPreferences;
	private List<String> endpointUiPreferences;
	private List<ExceptionsToExclusionsFolders> exceptionsToExclusions;
	private List<ExcludedFolders> excludedFolders;
	/**
	 * A long, able to exceed the int limit of 2,147,483,647; this class fixes no unit for it.
	 */
	private long fileChunkableSize;
	private String filterType;
	/**
	 * Kept as a String, so turning it into a date means parsing it outside this class; null means
	 * the document had no such key.
	 */
	private String fullBackupStartDate;
	/**
	 * Null until saved; Spring Data then assigns a generated ObjectId and sets it on this field.
	 */
	@Id
	private ObjectId id;
	private List<InclusionFilter> inclusionFilter;
	private long lastModifiedTimestamp;
	private List<NetworkThrottling> networkThrottlings;
	private List<NoBkpSchedule> noBkpSchedules;
	/**
	 * An int here, while Cloud keeps its device limit as a long, so comparing the two widens this
	 * value to long.
	 */
	private int noOfDevicesAllowed;
	private String policyName;
	private String policyRefresh;
	private List<PrivacyGateway> privacyGateways;
	/**
	 * Declared as ArrayList rather than List, so Spring Data creates an ArrayList for it and the
	 * getter exposes that concrete type.
	 */
	private ArrayList<Schedule> schedules;
	private String statisticsRefresh;
	/**
	 * All five flags from here down default to false when the stored document lacks the key.
	 */
	private boolean allowEndUserTocontrolRestore;
	private boolean canAdminRestore;
	private boolean fullBackupEnabled;
	private boolean legalHoldEnabled;
	private boolean statisticsCollectorEnabled;

	public List<BackupFolders> getBackupFolders() {
		return backupFolders;
	}

	public List<CalloutScript> getCalloutScripts() {
		return calloutScripts;
	}

	public CloudCredentials getCloudCredentials() {
		return cloudCredentials;
	}

	public int getCrawlLimit() {
		return crawlLimit;
	}

	public List<String> getEndpointDisabledUiPreferences() {
		return endpointDisabledUiPreferences;
	}

	public List<String> getEndpointUiPreferences() {
		return endpointUiPreferences;
	}

	public List<ExceptionsToExclusionsFolders> getExceptionsToExclusions() {
		return exceptionsToExclusions;
	}

	public List<ExcludedFolders> getExcludedFolders() {
		return excludedFolders;
	}

	public long getFileChunkableSize() {
		return fileChunkableSize;
	}

	public String getFilterType() {
		return filterType;
	}

	public String getFullBackupStartDate() {
		return fullBackupStartDate;
	}

	public ObjectId getId() {
		return id;
	}

	public List<InclusionFilter> getInclusionFilter() {
		return inclusionFilter;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public List<NetworkThrottling> getNetworkThrottlings() {
		return networkThrottlings;
	}

	public List<NoBkpSchedule> getNoBkpSchedules() {
		return noBkpSchedules;
	}

	public int getNoOfDevicesAllowed() {
		return noOfDevicesAllowed;
	}

	public String getPolicyName() {
		return policyName;
	}

	public String getPolicyRefresh() {
		return policyRefresh;
	}

	public List<PrivacyGateway> getPrivacyGateways() {
		return privacyGateways;
	}

	public ArrayList<Schedule> getSchedules() {
		return schedules;
	}

	public String getStatisticsRefresh() {
		return statisticsRefresh;
	}

	public boolean isAllowEndUserTocontrolRestore() {
		return allowEndUserTocontrolRestore;
	}

	public boolean isCanAdminRestore() {
		return canAdminRestore;
	}

	public boolean isFullBackupEnabled() {
		return fullBackupEnabled;
	}

	public boolean isLegalHoldEnabled() {
		return legalHoldEnabled;
	}

	public boolean isStatisticsCollectorEnabled() {
		return statisticsCollectorEnabled;
	}

	/**
	 * Declared after the getters and, unlike the fields above, writable through a setter. If read
	 * as days and turned into milliseconds with int math, 10 gives 864,000,000, but from 25 upward
	 * the product passes the int maximum of 2,147,483,647.
	 */
	private int autoBlockDeviceAfterDays;

	public int getAutoBlockDeviceAfterDays() {
		return autoBlockDeviceAfterDays;
	}

	public void setAutoBlockDeviceAfterDays(int autoBlockDeviceAfterDays) {
		this.autoBlockDeviceAfterDays = autoBlockDeviceAfterDays;
	}

	/**
	 * Same shape as autoBlockDeviceAfterDays: it is settable, defaults to 0, and has no check
	 * against negative values.
	 */
	private int autoDeleteDeviceAfterDays;

	public int getAutoDeleteDeviceAfterDays() {
		return autoDeleteDeviceAfterDays;
	}

	public void setAutoDeleteDeviceAfterDays(int autoDeleteDeviceAfterDays) {
		this.autoDeleteDeviceAfterDays = autoDeleteDeviceAfterDays;
	}
}
