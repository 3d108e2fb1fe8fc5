/*
 * Gathers every part of a device backup policy into one bean: folder lists with their exclusions
 * and exceptions, the inclusion filter, schedules and no-backup schedules, throttling and gateway
 * mappings, callout scripts, UI settings, and refresh, statistics and version values. Each setter
 * stores its argument and each getter returns the same reference, so a list changed through a
 * getter changes the policy itself. Nothing here checks that the parts agree, for example that
 * exceptions fall inside excluded paths.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/**
 * The backup policy sent to a device: folders, filters, schedules, throttling and UI preferences.
 */
public class BluSyncGroupBackupPolicyElement {
	private List<EndpointUiPreferencesElement> endpointUiPreferencesElementList;
	/**
	 * Exceptions and exclusions are typed as ArrayList while backupFolderPaths is any List, so
	 * their setters need an ArrayList.
	 */
	private ArrayList<BackupFolderElement> exceptionsToExclusions;
	private ArrayList<BackupFolderElement> excludedFolderPaths;
	/**
	 * The field and its accessors start with two capitals, so under the JavaBeans rule the
	 * property name keeps them, as BSPrivacyGatewayMappingElement.
	 */
	private BSPrivacyGatewayMappingElement BSPrivacyGatewayMappingElement;
	private List<BackupFolderElement> backupFolderPaths;
	private List<BluVaultMappingElement> bluVaultMappingElements;
	private List<CalloutScriptElement> calloutScriptElements;
	/**
	 * The crawl limit, chunk size, refresh intervals and full backup start date are strings that
	 * this class never parses, so whoever fills the policy sets their format and units.
	 */
	private String crawlLimit;
	/**
	 * The enabled and disabled UI preference lists are separate fields, and nothing checks that an
	 * item appears in only one of them.
	 */
	private List<EndpointUiDisabledPreferencesElement> endpointUiDisabledPreferencesElementList;
	private String fileChunkableSize;
	/**
	 * Primitive flags read false until set, and enabling full backup does not require a start date
	 * here.
	 */
	private boolean fullBackupEnabled;
	private String fullBackupStartDate;
	private InclusionFilterElement inclusionFilterElement;
	/**
	 * This is a primitive long, so an unset policy reports 0, and nothing here updates it when
	 * other fields change.
	 */
	private long lastModifiedTimestamp;
	private List<NetworkThrottlingElement> networkThrottlingElements;
	/**
	 * Schedules and no-backup schedules are separate lists, and nothing here checks them for
	 * overlap.
	 */
	private List<BluSyncNoBKPScheduleElement> noBkpScheduleElements;
	private String policyRefresh;
	private String policygroupName;
	private List<BluSyncScheduleElement> scheduleElements;
	private boolean statisticsCollectorEnabled;
	private String statisticsRefresh;
	/**
	 * The UI version is a primitive int, so an unset policy reports 0.
	 */
	private int uiVersion;

	public List<EndpointUiPreferencesElement> getEndpointUiPreferencesElementList() {
		return endpointUiPreferencesElementList;
	}

	public void setEndpointUiPreferencesElementList(List<EndpointUiPreferencesElement> endpointUiPreferencesElementList) {
		this.endpointUiPreferencesElementList = endpointUiPreferencesElementList;
	}

	public ArrayList<BackupFolderElement> getExceptionsToExclusions() {
		return exceptionsToExclusions;
	}

	/**
	 * The setter stores the given list itself, and passing null clears the exceptions.
	 */
	public void setExceptionsToExclusions(ArrayList<BackupFolderElement> exceptionsToExclusions) {
		this.exceptionsToExclusions = exceptionsToExclusions;
	}

	public ArrayList<BackupFolderElement> getExcludedFolderPaths() {
		return excludedFolderPaths;
	}

	public void setExcludedFolderPaths(ArrayList<BackupFolderElement> excludedFolderPaths) {
		this.excludedFolderPaths = excludedFolderPaths;
	}

	public BSPrivacyGatewayMappingElement getBSPrivacyGatewayMappingElement() {
		return BSPrivacyGatewayMappingElement;
	}

	public void setBSPrivacyGatewayMappingElement(BSPrivacyGatewayMappingElement BSPrivacyGatewayMappingElement) {
		this.BSPrivacyGatewayMappingElement = BSPrivacyGatewayMappingElement;
	}

	public List<BackupFolderElement> getBackupFolderPaths() {
		return backupFolderPaths;
	}

	public void setBackupFolderPaths(List<BackupFolderElement> backupFolderPaths) {
		this.backupFolderPaths = backupFolderPaths;
	}

	public List<BluVaultMappingElement> getBluVaultMappingElements() {
		return bluVaultMappingElements;
	}

	public void setBluVaultMappingElements(List<BluVaultMappingElement> bluVaultMappingElements) {
		this.bluVaultMappingElements = bluVaultMappingElements;
	}

	public List<CalloutScriptElement> getCalloutScriptElements() {
		return calloutScriptElements;
	}

	/**
	 * Callout scripts are kept in the given order as a list, and nothing here removes duplicates.
	 */
	public void setCalloutScriptElements(List<CalloutScriptElement> calloutScriptElements) {
		this.calloutScriptElements = calloutScriptElements;
	}

	public String getCrawlLimit() {
		return crawlLimit;
	}

	public void setCrawlLimit(String crawlLimit) {
		this.crawlLimit = crawlLimit;
	}

	public List<EndpointUiDisabledPreferencesElement> getEndpointUiDisabledPreferencesElementList() {
		return endpointUiDisabledPreferencesElementList;
	}

	public void setEndpointUiDisabledPreferencesElementList(List<EndpointUiDisabledPreferencesElement> endpointUiDisabledPreferencesElementList) {
		this.endpointUiDisabledPreferencesElementList = endpointUiDisabledPreferencesElementList;
	}

	public String getFileChunkableSize() {
		return fileChunkableSize;
	}

	public void setFileChunkableSize(String fileChunkableSize) {
		this.fileChunkableSize = fileChunkableSize;
	}

	public boolean isFullBackupEnabled() {
		return fullBackupEnabled;
	}

	public void setFullBackupEnabled(boolean fullBackupEnabled) {
		this.fullBackupEnabled = fullBackupEnabled;
	}

	public String getFullBackupStartDate() {
		return fullBackupStartDate;
	}

	public void setFullBackupStartDate(String fullBackupStartDate) {
		this.fullBackupStartDate = fullBackupStartDate;
	}

	public InclusionFilterElement getInclusionFilterElement() {
		return inclusionFilterElement;
	}

	/**
	 * A single inclusion filter is held rather than a list, so setting it replaces any earlier
	 * filter.
	 */
	public void setInclusionFilterElement(InclusionFilterElement inclusionFilterElement) {
		this.inclusionFilterElement = inclusionFilterElement;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public List<NetworkThrottlingElement> getNetworkThrottlingElements() {
		return networkThrottlingElements;
	}

	public void setNetworkThrottlingElements(List<NetworkThrottlingElement> networkThrottlingElements) {
		this.networkThrottlingElements = networkThrottlingElements;
	}

	public List<BluSyncNoBKPScheduleElement> getNoBkpScheduleElements() {
		return noBkpScheduleElements;
	}

	public void setNoBkpScheduleElements(List<BluSyncNoBKPScheduleElement> noBkpScheduleElements) {
		this.noBkpScheduleElements = noBkpScheduleElements;
	}

	public String getPolicyRefresh() {
		return policyRefresh;
	}

	public void setPolicyRefresh(String policyRefresh) {
		this.policyRefresh = policyRefresh;
	}

	public String getPolicygroupName() {
		return policygroupName;
	}

	public void setPolicygroupName(String policygroupName) {
		this.policygroupName = policygroupName;
	}

	public List<BluSyncScheduleElement> getScheduleElements() {
		return scheduleElements;
	}

	/**
	 * This replaces the whole schedule list. There is no add method, so a caller adding one
	 * schedule must change the getter's list or build a new one.
	 */
	public void setScheduleElements(List<BluSyncScheduleElement> scheduleElements) {
		this.scheduleElements = scheduleElements;
	}

	public boolean isStatisticsCollectorEnabled() {
		return statisticsCollectorEnabled;
	}

	public void setStatisticsCollectorEnabled(boolean statisticsCollectorEnabled) {
		this.statisticsCollectorEnabled = statisticsCollectorEnabled;
	}

	public String getStatisticsRefresh() {
		return statisticsRefresh;
	}

	public void setStatisticsRefresh(String statisticsRefresh) {
		this.statisticsRefresh = statisticsRefresh;
	}

	public int getUiVersion() {
		return uiVersion;
	}

	public void setUiVersion(int uiVersion) {
		this.uiVersion = uiVersion;
	}
}
