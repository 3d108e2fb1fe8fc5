package com.zallavia.paracloud.element;

public class CloudPropertyElement {
	private String accessCodeExpiryTimeInMins;
	private String adGroupName;
	private String adfsUrl;
	private String azureVM;
	private String bkpGroupEmail;
	private String blusyncDownloadPath;
	private String bulkEmailDelay;
	private boolean canAdminRestoreAll;
	private String chunkUpdateMaxRetry;
	private String clamAvScanDelayInSec;
	private String clientMailName;
	private String clientSupportMailName;
	private String cloudFileName;
	private String cloudType;
	private String cppProvisioningEmailId;
	private String daysToKeepServerLogs;
	private String daysToWaitForNextBackup;
	private String defaultBkpPolicyName;
	private String defaultExchangePolicyName;
	private String defaultGdrivePolicyName;
	private String defaultGmailPolicyName;
	private String defaultOdbPolicyName;
	private String defaultSharepointPolicyName;
	private String defaultSyncPolicyName;
	private String dnsPassword;
	private String dnsUserName;
	private String downloadRetentionDays;
	private String ebmsWriteDelayLimit;
	private String emailBkpGroupName;
	private String emailSyncGroupName;
	private String emailToAdminOnly;
	private String failedSearchRecLimit;
	private String graphAppName;
	private String isCrawlEnabled;
	private String isDomainCheckEnabled;
	private String isShareFileNameEnabled;
	private String maxCrawlHit;
	private String maxItemsAllowedInPstExportWhileSearch;
	private String maxSizeAllowedForscanInMB;
	private String mntParacloudPath;
	private String mongoReadPreference;
	private String noOfDaysToKeepRansomwareEvents;
	private String noOfFilesAllowedForZipDownload;
	private String noOfFoldersAllowedForZipDownload;
	private int numOfHitsToDBForContentChunkCheck;
	private String pgOverLoadLimitFreqCheck;
	private String ransomwareDetectionFilesCount;
	private String ransomwareDetectionPercentage;
	private String reportRows;
	private String scriptsBinDir;
	private String scriptsVideoThumbnail;
	private String searchJobThreads;
	private String sizeAllowedForZipDownloadInMB;
	private String smbEmailId;
	private String solrMultiShardCloudNames;
	private String solrServerUrl;
	private String solrUrl;
	private String sslAuthEnabled;
	private String superAdminIPAddress;
	private String supportMail;
	private String syncGroupEmail;
	private String waterMarkText;
	private String writeConcernLimit;
	private String eCommerceId;
	private boolean addWaterMark;
	private boolean allowAgentUpdateWithoutDeviceUUID;
	private boolean allowEndUserTocontrolRestore;
	private boolean blobFuseEnabled;
	private boolean canAdminChangeUserPassword;
	private boolean canUserChangePassword;
	private boolean hideStorageSizeInCloud;
	private boolean hideStorageSizeOnServer;
	private boolean localSolr;
	private boolean logUnaccessedFiles;
	private boolean multiTenancy;
	private boolean onlySyncFromEndpoint;
	private boolean overridePolicySettings;
	private boolean passwordChangeEnforce;
	private boolean restoreBlockedDevices;
	private boolean showBackupCompletionReport;
	private boolean showpreview;
	private boolean validateAuthToken;
	private String dbBackupPassword;
	private long noOfDevicesAllowed;
	private boolean searchEnabled;
	private boolean techsupportaccess;

	public String getAccessCodeExpiryTimeInMins() {
		return accessCodeExpiryTimeInMins;
	}

	public String getAdGroupName() {
		return adGroupName;
	}

	public String getAdfsUrl() {
		return adfsUrl;
	}

	public String getAzureVM() {
		return azureVM;
	}

	public String getBkpGroupEmail() {
		return bkpGroupEmail;
	}

	public String getBlusyncDownloadPath() {
		return blusyncDownloadPath;
	}

	public String getBulkEmailDelay() {
		return bulkEmailDelay;
	}

	public boolean getCanAdminRestoreAll() {
		return canAdminRestoreAll;
	}

	public String getChunkUpdateMaxRetry() {
		return chunkUpdateMaxRetry;
	}

	public String getClamAvScanDelayInSec() {
		return clamAvScanDelayInSec;
	}

	public void setClamAvScanDelayInSec(String clamAvScanDelayInSec) {
		this.clamAvScanDelayInSec = clamAvScanDelayInSec;
	}

	public String getClientMailName() {
		return clientMailName;
	}

	public String getClientSupportMailName() {
		return clientSupportMailName;
	}

	public String getCloudFileName() {
		return cloudFileName;
	}

	public String getCloudType() {
		return cloudType;
	}

	public String getCppProvisioningEmailId() {
		return cppProvisioningEmailId;
	}

	public void setCppProvisioningEmailId(String cppProvisioningEmailId) {
		this.cppProvisioningEmailId = cppProvisioningEmailId;
	}

	public String getDaysToKeepServerLogs() {
		return daysToKeepServerLogs;
	}

	public void setDaysToKeepServerLogs(String daysToKeepServerLogs) {
		this.daysToKeepServerLogs = daysToKeepServerLogs;
	}

	public String getDaysToWaitForNextBackup() {
		return daysToWaitForNextBackup;
	}

	public String getDefaultBkpPolicyName() {
		return defaultBkpPolicyName;
	}

	public String getDefaultExchangePolicyName() {
		return defaultExchangePolicyName;
	}

	public String getDefaultGdrivePolicyName() {
		return defaultGdrivePolicyName;
	}

	public String getDefaultGmailPolicyName() {
		return defaultGmailPolicyName;
	}

	public String getDefaultOdbPolicyName() {
		return defaultOdbPolicyName;
	}

	public String getDefaultSharepointPolicyName() {
		return defaultSharepointPolicyName;
	}

	public String getDefaultSyncPolicyName() {
		return defaultSyncPolicyName;
	}

	public String getDnsPassword() {
		return dnsPassword;
	}

	public void setDnsPassword(String dnsPassword) {
		this.dnsPassword = dnsPassword;
	}

	public String getDnsUserName() {
		return dnsUserName;
	}

	public void setDnsUserName(String dnsUserName) {
		this.dnsUserName = dnsUserName;
	}

	public String getDownloadRetentionDays() {
		return downloadRetentionDays;
	}

	public String getEbmsWriteDelayLimit() {
		return ebmsWriteDelayLimit;
	}

	public String getEmailBkpGroupName() {
		return emailBkpGroupName;
	}

	public String getEmailSyncGroupName() {
		return emailSyncGroupName;
	}

	public String getEmailToAdminOnly() {
		return emailToAdminOnly;
	}

	public String getFailedSearchRecLimit() {
		return failedSearchRecLimit;
	}

	public String getGraphAppName() {
		return graphAppName;
	}

	public String getIsCrawlEnabled() {
		return isCrawlEnabled;
	}

	public String getIsDomainCheckEnabled() {
		return isDomainCheckEnabled;
	}

	public String getIsShareFileNameEnabled() {
		return isShareFileNameEnabled;
	}

	public String getMaxCrawlHit() {
		return maxCrawlHit;
	}

	public String getMaxItemsAllowedInPstExportWhileSearch() {
		return maxItemsAllowedInPstExportWhileSearch;
	}

	public void setMaxItemsAllowedInPstExportWhileSearch(String maxItemsAllowedInPstExportWhileSearch) {
		this.maxItemsAllowedInPstExportWhileSearch = maxItemsAllowedInPstExportWhileSearch;
	}

	public String getMaxSizeAllowedForscanInMB() {
		return maxSizeAllowedForscanInMB;
	}

	public void setMaxSizeAllowedForscanInMB(String maxSizeAllowedForscanInMB) {
		this.maxSizeAllowedForscanInMB = maxSizeAllowedForscanInMB;
	}

	public String getMntParacloudPath() {
		return mntParacloudPath;
	}

	public String getMongoReadPreference() {
		return mongoReadPreference;
	}

	public String getNoOfDaysToKeepRansomwareEvents() {
		return noOfDaysToKeepRansomwareEvents;
	}

	public void setNoOfDaysToKeepRansomwareEvents(String noOfDaysToKeepRansomwareEvents) {
		this.noOfDaysToKeepRansomwareEvents = noOfDaysToKeepRansomwareEvents;
	}

	public String getNoOfFilesAllowedForZipDownload() {
		return noOfFilesAllowedForZipDownload;
	}

	public void setNoOfFilesAllowedForZipDownload(String noOfFilesAllowedForZipDownload) {
		this.noOfFilesAllowedForZipDownload = noOfFilesAllowedForZipDownload;
	}

	public String getNoOfFoldersAllowedForZipDownload() {
		return noOfFoldersAllowedForZipDownload;
	}

	public void setNoOfFoldersAllowedForZipDownload(String noOfFoldersAllowedForZipDownload) {
		this.noOfFoldersAllowedForZipDownload = noOfFoldersAllowedForZipDownload;
	}

	public int getNumOfHitsToDBForContentChunkCheck() {
		return numOfHitsToDBForContentChunkCheck;
	}

	public void setNumOfHitsToDBForContentChunkCheck(int numOfHitsToDBForContentChunkCheck) {
		this.numOfHitsToDBForContentChunkCheck = numOfHitsToDBForContentChunkCheck;
	}

	public String getPgOverLoadLimitFreqCheck() {
		return pgOverLoadLimitFreqCheck;
	}

	public String getRansomwareDetectionFilesCount() {
		return ransomwareDetectionFilesCount;
	}

	public void setRansomwareDetectionFilesCount(String ransomwareDetectionFilesCount) {
		this.ransomwareDetectionFilesCount = ransomwareDetectionFilesCount;
	}

	public String getRansomwareDetectionPercentage() {
		return ransomwareDetectionPercentage;
	}

	public void setRansomwareDetectionPercentage(String ransomwareDetectionPercentage) {
		this.ransomwareDetectionPercentage = ransomwareDetectionPercentage;
	}

	public String getReportRows() {
		return reportRows;
	}

	public String getScriptsBinDir() {
		return scriptsBinDir;
	}

	public String getScriptsVideoThumbnail() {
		return scriptsVideoThumbnail;
	}

	public String getSearchJobThreads() {
		return searchJobThreads;
	}

	public String getSizeAllowedForZipDownloadInMB() {
		return sizeAllowedForZipDownloadInMB;
	}

	public void setSizeAllowedForZipDownloadInMB(String sizeAllowedForZipDownloadInMB) {
		this.sizeAllowedForZipDownloadInMB = sizeAllowedForZipDownloadInMB;
	}

	public String getSmbEmailId() {
		return smbEmailId;
	}

	public void setSmbEmailId(String smbEmailId) {
		this.smbEmailId = smbEmailId;
	}

	public String getSolrMultiShardCloudNames() {
		return solrMultiShardCloudNames;
	}

	public void setSolrMultiShardCloudNames(String solrMultiShardCloudNames) {
		this.solrMultiShardCloudNames = solrMultiShardCloudNames;
	}

	public String getSolrServerUrl() {
		return solrServerUrl;
	}

	public String getSolrUrl() {
		return solrUrl;
	}

	public String getSslAuthEnabled() {
		return sslAuthEnabled;
	}

	public String getSuperAdminIPAddress() {
		return superAdminIPAddress;
	}

	public void setSuperAdminIPAddress(String superAdminIPAddress) {
		this.superAdminIPAddress = superAdminIPAddress;
	}

	public String getSupportMail() {
		return supportMail;
	}

	public String getSyncGroupEmail() {
		return syncGroupEmail;
	}

	public String getWaterMarkText() {
		return waterMarkText;
	}

	public void setWaterMarkText(String waterMarkText) {
		this.waterMarkText = waterMarkText;
	}

	public String getWriteConcernLimit() {
		return writeConcernLimit;
	}

	public String geteCommerceId() {
		return eCommerceId;
	}

	public void seteCommerceId(String eCommerceId) {
		this.eCommerceId = eCommerceId;
	}

	public boolean isAddWaterMark() {
		return addWaterMark;
	}

	public void setAddWaterMark(boolean addWaterMark) {
		this.addWaterMark = addWaterMark;
	}

	public boolean isAllowAgentUpdateWithoutDeviceUUID() {
		return allowAgentUpdateWithoutDeviceUUID;
	}

	public void setAllowAgentUpdateWithoutDeviceUUID(boolean allowAgentUpdateWithoutDeviceUUID) {
		this.allowAgentUpdateWithoutDeviceUUID = allowAgentUpdateWithoutDeviceUUID;
	}

	public boolean isAllowEndUserTocontrolRestore() {
		return allowEndUserTocontrolRestore;
	}

	public boolean isBlobFuseEnabled() {
		return blobFuseEnabled;
	}

	public void setBlobFuseEnabled(boolean blobFuseEnabled) {
		this.blobFuseEnabled = blobFuseEnabled;
	}

	public boolean isCanAdminChangeUserPassword() {
		return canAdminChangeUserPassword;
	}

	public boolean isCanUserChangePassword() {
		return canUserChangePassword;
	}

	public boolean isHideStorageSizeInCloud() {
		return hideStorageSizeInCloud;
	}

	public boolean isHideStorageSizeOnServer() {
		return hideStorageSizeOnServer;
	}

	public boolean isLocalSolr() {
		return localSolr;
	}

	public boolean isLogUnaccessedFiles() {
		return logUnaccessedFiles;
	}

	public void setLogUnaccessedFiles(boolean logUnaccessedFiles) {
		this.logUnaccessedFiles = logUnaccessedFiles;
	}

	public boolean isMultiTenancy() {
		return multiTenancy;
	}

	public void setMultiTenancy(boolean multiTenancy) {
		this.multiTenancy = multiTenancy;
	}

	public boolean isOnlySyncFromEndpoint() {
		return onlySyncFromEndpoint;
	}

	public void setOnlySyncFromEndpoint(boolean onlySyncFromEndpoint) {
		this.onlySyncFromEndpoint = onlySyncFromEndpoint;
	}

	public boolean isOverridePolicySettings() {
		return overridePolicySettings;
	}

	public boolean isPasswordChangeEnforce() {
		return passwordChangeEnforce;
	}

	public boolean isRestoreBlockedDevices() {
		return restoreBlockedDevices;
	}

	public void setRestoreBlockedDevices(boolean restoreBlockedDevices) {
		this.restoreBlockedDevices = restoreBlockedDevices;
	}

	public boolean isShowBackupCompletionReport() {
		return showBackupCompletionReport;
	}

	public void setShowBackupCompletionReport(boolean showBackupCompletionReport) {
		this.showBackupCompletionReport = showBackupCompletionReport;
	}

	public boolean isShowpreview() {
		return showpreview;
	}

	public void setShowpreview(boolean showpreview) {
		this.showpreview = showpreview;
	}

	public boolean isValidateAuthToken() {
		return validateAuthToken;
	}

	public void setValidateAuthToken(boolean validateAuthToken) {
		this.validateAuthToken = validateAuthToken;
	}

	public void setDbBackupPassword(String dbBackupPassword) {
		this.dbBackupPassword = dbBackupPassword;
	}

	public void setNoOfDevicesAllowed(long noOfDevicesAllowed) {
		this.noOfDevicesAllowed = noOfDevicesAllowed;
	}

	public void setSearchEnabled(boolean searchEnabled) {
		this.searchEnabled = searchEnabled;
	}

	public void setTechsupportaccess(boolean techsupportaccess) {
		this.techsupportaccess = techsupportaccess;
	}
}
