package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

public class BluSyncGroupBackupPolicyElement {
	private List<EndpointUiPreferencesElement> endpointUiPreferencesElementList;
	private ArrayList<BackupFolderElement> exceptionsToExclusions;
	private ArrayList<BackupFolderElement> excludedFolderPaths;
	private BSPrivacyGatewayMappingElement BSPrivacyGatewayMappingElement;
	private List<BackupFolderElement> backupFolderPaths;
	private List<BluVaultMappingElement> bluVaultMappingElements;
	private List<CalloutScriptElement> calloutScriptElements;
	private String crawlLimit;
	private List<EndpointUiDisabledPreferencesElement> endpointUiDisabledPreferencesElementList;
	private String fileChunkableSize;
	private String fullBackupEnabled;
	private String fullBackupStartDate;
	private InclusionFilterElement inclusionFilterElement;
	private long lastModifiedTimestamp;
	private List<NetworkThrottlingElement> networkThrottlingElements;
	private List<BluSyncNoBKPScheduleElement> noBkpScheduleElements;
	private String policyRefresh;
	private String policygroupName;
	private List<BluSyncScheduleElement> scheduleElements;
	private String statisticsCollectorEnabled;
	private String statisticsRefresh;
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

	public void setExceptionsToExclusions(ArrayList<BackupFolderElement> exceptionsToExclusions) {
		this.exceptionsToExclusions = exceptionsToExclusions;
	}

	public ArrayList<BackupFolderElement> getExcludedFolderPaths() {
		return excludedFolderPaths;
	}

	public void setExcludedFolderPaths(ArrayList<BackupFolderElement> excludedFolderPaths) {
		this.excludedFolderPaths = excludedFolderPaths;
	}

	public void setBSPrivacyGatewayMappingElement(BSPrivacyGatewayMappingElement BSPrivacyGatewayMappingElement) {
		this.BSPrivacyGatewayMappingElement = BSPrivacyGatewayMappingElement;
	}

	public void setBackupFolderPaths(List<BackupFolderElement> backupFolderPaths) {
		this.backupFolderPaths = backupFolderPaths;
	}

	public void setBluVaultMappingElements(List<BluVaultMappingElement> bluVaultMappingElements) {
		this.bluVaultMappingElements = bluVaultMappingElements;
	}

	public void setCalloutScriptElements(List<CalloutScriptElement> calloutScriptElements) {
		this.calloutScriptElements = calloutScriptElements;
	}

	public void setCrawlLimit(String crawlLimit) {
		this.crawlLimit = crawlLimit;
	}

	public void setEndpointUiDisabledPreferencesElementList(List<EndpointUiDisabledPreferencesElement> endpointUiDisabledPreferencesElementList) {
		this.endpointUiDisabledPreferencesElementList = endpointUiDisabledPreferencesElementList;
	}

	public void setFileChunkableSize(String fileChunkableSize) {
		this.fileChunkableSize = fileChunkableSize;
	}

	public void setFullBackupEnabled(String fullBackupEnabled) {
		this.fullBackupEnabled = fullBackupEnabled;
	}

	public void setFullBackupStartDate(String fullBackupStartDate) {
		this.fullBackupStartDate = fullBackupStartDate;
	}

	public void setInclusionFilterElement(InclusionFilterElement inclusionFilterElement) {
		this.inclusionFilterElement = inclusionFilterElement;
	}

	public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public void setNetworkThrottlingElements(List<NetworkThrottlingElement> networkThrottlingElements) {
		this.networkThrottlingElements = networkThrottlingElements;
	}

	public void setNoBkpScheduleElements(List<BluSyncNoBKPScheduleElement> noBkpScheduleElements) {
		this.noBkpScheduleElements = noBkpScheduleElements;
	}

	public void setPolicyRefresh(String policyRefresh) {
		this.policyRefresh = policyRefresh;
	}

	public void setPolicygroupName(String policygroupName) {
		this.policygroupName = policygroupName;
	}

	public void setScheduleElements(List<BluSyncScheduleElement> scheduleElements) {
		this.scheduleElements = scheduleElements;
	}

	public void setStatisticsCollectorEnabled(String statisticsCollectorEnabled) {
		this.statisticsCollectorEnabled = statisticsCollectorEnabled;
	}

	public void setStatisticsRefresh(String statisticsRefresh) {
		this.statisticsRefresh = statisticsRefresh;
	}

	public void setUiVersion(int uiVersion) {
		this.uiVersion = uiVersion;
	}
}
