/*
 * Flat, mutable bag of cloud-wide settings, with one field per setting and a getter and setter
 * pair for each that only stores and returns the value. Types follow no single rule: several
 * counts, days and sizes are Strings while others are int or long, and sslAuthEnabled is a String
 * while the other on/off settings are boolean. Unset fields read as Java defaults, which are null
 * for Strings, 0 for numbers and false for flags. Nothing is validated, and no field is checked
 * against another.
 */
package com.zallavia.paracloud.element;

/**
 * Cloud settings as shown and edited in the portal.
 */
public class CloudPropertyElement {
	/**
	 * Whole minutes as an int. An unset value reads 0, the same as an explicit zero, so 0 alone
	 * can't signal "not configured".
	 */
	private int accessCodeExpiryTimeInMins;
	private String adGroupName;
	private String adfsUrl;
	private String azureVM;
	private String bkpGroupEmail;
	private String blusyncDownloadPath;
	/**
	 * A delay kept as text with no unit fixed in code; callers must parse it and handle null or
	 * non-numeric values.
	 */
	private String bulkEmailDelay;
	private boolean canAdminRestoreAll;
	/**
	 * Retry count as an int starting at 0. Nothing here bounds it, so a negative value is stored
	 * as given.
	 */
	private int chunkUpdateMaxRetry;
	/**
	 * Held as a String, so a value like "30" stays text until a reader parses it; both null and ""
	 * are possible.
	 */
	private String clamAvScanDelayInSec;
	private String clientMailName;
	private String clientSupportMailName;
	private String cloudFileName;
	private String cloudType;
	private String cppProvisioningEmailId;
	/**
	 * This day count and the next are Strings, unlike the int fields of this class; "7" stays the
	 * text "7".
	 */
	private String daysToKeepServerLogs;
	private String daysToWaitForNextBackup;
	/**
	 * The seven default policy names that follow are independent Strings. Nothing checks that any
	 * of them names an existing policy, or that they differ from each other.
	 */
	private String defaultBkpPolicyName;
	private String defaultExchangePolicyName;
	private String defaultGdrivePolicyName;
	private String defaultGmailPolicyName;
	private String defaultOdbPolicyName;
	private String defaultSharepointPolicyName;
	private String defaultSyncPolicyName;
	/**
	 * Stored and returned as the exact String passed to the setter, like every other field here;
	 * this class does no masking or encoding.
	 */
	private String dnsPassword;
	private String dnsUserName;
	/**
	 * Another day count kept as text, unlike reportRows and maxCrawlHit, which are int, so read it
	 * accordingly.
	 */
	private String downloadRetentionDays;
	/**
	 * Limit as an int defaulting to 0; this class enforces no unit or range.
	 */
	private int ebmsWriteDelayLimit;
	private String emailBkpGroupName;
	private String emailSyncGroupName;
	private boolean emailToAdminOnly;
	/**
	 * A limit stored as a String; converting it to a number and handling bad text falls to the
	 * reader.
	 */
	private String failedSearchRecLimit;
	private String graphAppName;
	private boolean isCrawlEnabled;
	private boolean isDomainCheckEnabled;
	private boolean isShareFileNameEnabled;
	/**
	 * Upper bound as an int; 0 is both the default and a possible explicit setting.
	 */
	private int maxCrawlHit;
	/**
	 * This limit and the next are Strings, so a limit of 500 is held as "500" and can only be
	 * compared after the reader parses it.
	 */
	private String maxItemsAllowedInPstExportWhileSearch;
	private String maxSizeAllowedForscanInMB;
	/**
	 * A filesystem path kept as plain text; no existence or format check happens when it is set.
	 */
	private String mntParacloudPath;
	/**
	 * Free text. The class does not restrict it to a fixed set of values, so any string, including
	 * null, is accepted.
	 */
	private String mongoReadPreference;
	/**
	 * The retention and zip download limits from here through noOfFoldersAllowedForZipDownload are
	 * Strings; neither an empty string nor null is rejected.
	 */
	private String noOfDaysToKeepRansomwareEvents;
	private String noOfFilesAllowedForZipDownload;
	private String noOfFoldersAllowedForZipDownload;
	/**
	 * Count as an int defaulting to 0, with no range check.
	 */
	private int numOfHitsToDBForContentChunkCheck;
	private String pgOverLoadLimitFreqCheck;
	/**
	 * A count and a percentage, both kept as Strings. Nothing checks that either parses, or that
	 * the percentage falls between 0 and 100.
	 */
	private String ransomwareDetectionFilesCount;
	private String ransomwareDetectionPercentage;
	/**
	 * Row count stored as an int; it reads 0 when unset.
	 */
	private int reportRows;
	private String scriptsBinDir;
	private String scriptsVideoThumbnail;
	/**
	 * A thread count kept as text, so code that sizes a pool from it must parse it and cope with
	 * null or bad input.
	 */
	private String searchJobThreads;
	private String sizeAllowedForZipDownloadInMB;
	private String smbEmailId;
	/**
	 * A single String, not a list; if it holds several names, splitting them is up to the reader.
	 */
	private String solrMultiShardCloudNames;
	/**
	 * Set independently of solrServerUrl; nothing ties the two URL fields together or checks them.
	 */
	private String solrServerUrl;
	private String solrUrl;
	/**
	 * Unlike the other on/off settings, this is a String, so a value such as "true" is stored as
	 * text and any comparison is left to the reader.
	 */
	private String sslAuthEnabled;
	private String superAdminIPAddress;
	private String supportMail;
	private String syncGroupEmail;
	/**
	 * Kept apart from addWaterMark. Setting the text does not turn that flag on, and the flag can
	 * be true while this is still null.
	 */
	private String waterMarkText;
	/**
	 * Limit as an int, 0 until set.
	 */
	private int writeConcernLimit;
	private String eCommerceId;
	/**
	 * From here on, the boolean flags use is accessors instead of get, so both styles exist in
	 * this class.
	 */
	private boolean addWaterMark;
	private boolean allowAgentUpdateWithoutDeviceUUID;
	private boolean allowEndUserTocontrolRestore;
	private boolean blobFuseEnabled;
	private boolean canAdminChangeUserPassword;
	private boolean canUserChangePassword;
	private boolean hideStorageSizeInCloud;
	private boolean hideStorageSizeOnServer;
	/**
	 * Independent of solrServerUrl and solrUrl, which are stored whatever this flag holds.
	 */
	private boolean localSolr;
	private boolean logUnaccessedFiles;
	private boolean multiTenancy;
	private boolean onlySyncFromEndpoint;
	/**
	 * This class does not apply the flag to any other field; every value is returned as stored,
	 * whatever the flag holds.
	 */
	private boolean overridePolicySettings;
	private boolean passwordChangeEnforce;
	private boolean restoreBlockedDevices;
	private boolean showBackupCompletionReport;
	private boolean showpreview;
	private boolean validateAuthToken;
	/**
	 * Passes through unchanged, as dnsPassword does; no encoding happens in this class.
	 */
	private String dbBackupPassword;
	/**
	 * The only long field here. It is 0 by default, so an unset limit and an explicit 0 look the
	 * same.
	 */
	private long noOfDevicesAllowed;
	private boolean searchEnabled;
	private boolean techsupportaccess;

	public int getAccessCodeExpiryTimeInMins() {
		return accessCodeExpiryTimeInMins;
	}

	public void setAccessCodeExpiryTimeInMins(int accessCodeExpiryTimeInMins) {
		this.accessCodeExpiryTimeInMins = accessCodeExpiryTimeInMins;
	}

	public String getAdGroupName() {
		return adGroupName;
	}

	public void setAdGroupName(String adGroupName) {
		this.adGroupName = adGroupName;
	}

	public String getAdfsUrl() {
		return adfsUrl;
	}

	public void setAdfsUrl(String adfsUrl) {
		this.adfsUrl = adfsUrl;
	}

	public String getAzureVM() {
		return azureVM;
	}

	public void setAzureVM(String azureVM) {
		this.azureVM = azureVM;
	}

	public String getBkpGroupEmail() {
		return bkpGroupEmail;
	}

	public void setBkpGroupEmail(String bkpGroupEmail) {
		this.bkpGroupEmail = bkpGroupEmail;
	}

	public String getBlusyncDownloadPath() {
		return blusyncDownloadPath;
	}

	public void setBlusyncDownloadPath(String blusyncDownloadPath) {
		this.blusyncDownloadPath = blusyncDownloadPath;
	}

	public String getBulkEmailDelay() {
		return bulkEmailDelay;
	}

	public void setBulkEmailDelay(String bulkEmailDelay) {
		this.bulkEmailDelay = bulkEmailDelay;
	}

	/**
	 * A boolean read through a get accessor rather than is; JavaBeans accepts either for boolean,
	 * and the property name stays canAdminRestoreAll.
	 */
	public boolean getCanAdminRestoreAll() {
		return canAdminRestoreAll;
	}

	public void setCanAdminRestoreAll(boolean canAdminRestoreAll) {
		this.canAdminRestoreAll = canAdminRestoreAll;
	}

	public int getChunkUpdateMaxRetry() {
		return chunkUpdateMaxRetry;
	}

	public void setChunkUpdateMaxRetry(int chunkUpdateMaxRetry) {
		this.chunkUpdateMaxRetry = chunkUpdateMaxRetry;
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

	public void setClientMailName(String clientMailName) {
		this.clientMailName = clientMailName;
	}

	public String getClientSupportMailName() {
		return clientSupportMailName;
	}

	public void setClientSupportMailName(String clientSupportMailName) {
		this.clientSupportMailName = clientSupportMailName;
	}

	public String getCloudFileName() {
		return cloudFileName;
	}

	public void setCloudFileName(String cloudFileName) {
		this.cloudFileName = cloudFileName;
	}

	public String getCloudType() {
		return cloudType;
	}

	public void setCloudType(String cloudType) {
		this.cloudType = cloudType;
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

	public void setDaysToWaitForNextBackup(String daysToWaitForNextBackup) {
		this.daysToWaitForNextBackup = daysToWaitForNextBackup;
	}

	public String getDefaultBkpPolicyName() {
		return defaultBkpPolicyName;
	}

	public void setDefaultBkpPolicyName(String defaultBkpPolicyName) {
		this.defaultBkpPolicyName = defaultBkpPolicyName;
	}

	public String getDefaultExchangePolicyName() {
		return defaultExchangePolicyName;
	}

	public void setDefaultExchangePolicyName(String defaultExchangePolicyName) {
		this.defaultExchangePolicyName = defaultExchangePolicyName;
	}

	public String getDefaultGdrivePolicyName() {
		return defaultGdrivePolicyName;
	}

	public void setDefaultGdrivePolicyName(String defaultGdrivePolicyName) {
		this.defaultGdrivePolicyName = defaultGdrivePolicyName;
	}

	public String getDefaultGmailPolicyName() {
		return defaultGmailPolicyName;
	}

	public void setDefaultGmailPolicyName(String defaultGmailPolicyName) {
		this.defaultGmailPolicyName = defaultGmailPolicyName;
	}

	public String getDefaultOdbPolicyName() {
		return defaultOdbPolicyName;
	}

	public void setDefaultOdbPolicyName(String defaultOdbPolicyName) {
		this.defaultOdbPolicyName = defaultOdbPolicyName;
	}

	public String getDefaultSharepointPolicyName() {
		return defaultSharepointPolicyName;
	}

	public void setDefaultSharepointPolicyName(String defaultSharepointPolicyName) {
		this.defaultSharepointPolicyName = defaultSharepointPolicyName;
	}

	public String getDefaultSyncPolicyName() {
		return defaultSyncPolicyName;
	}

	public void setDefaultSyncPolicyName(String defaultSyncPolicyName) {
		this.defaultSyncPolicyName = defaultSyncPolicyName;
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

	public void setDownloadRetentionDays(String downloadRetentionDays) {
		this.downloadRetentionDays = downloadRetentionDays;
	}

	public int getEbmsWriteDelayLimit() {
		return ebmsWriteDelayLimit;
	}

	public void setEbmsWriteDelayLimit(int ebmsWriteDelayLimit) {
		this.ebmsWriteDelayLimit = ebmsWriteDelayLimit;
	}

	public String getEmailBkpGroupName() {
		return emailBkpGroupName;
	}

	public void setEmailBkpGroupName(String emailBkpGroupName) {
		this.emailBkpGroupName = emailBkpGroupName;
	}

	public String getEmailSyncGroupName() {
		return emailSyncGroupName;
	}

	public void setEmailSyncGroupName(String emailSyncGroupName) {
		this.emailSyncGroupName = emailSyncGroupName;
	}

	/**
	 * Named getEmailToAdminOnly, not isEmailToAdminOnly, so code that looks only for an is
	 * accessor on booleans won't find it.
	 */
	public boolean getEmailToAdminOnly() {
		return emailToAdminOnly;
	}

	public void setEmailToAdminOnly(boolean emailToAdminOnly) {
		this.emailToAdminOnly = emailToAdminOnly;
	}

	public String getFailedSearchRecLimit() {
		return failedSearchRecLimit;
	}

	public void setFailedSearchRecLimit(String failedSearchRecLimit) {
		this.failedSearchRecLimit = failedSearchRecLimit;
	}

	public String getGraphAppName() {
		return graphAppName;
	}

	public void setGraphAppName(String graphAppName) {
		this.graphAppName = graphAppName;
	}

	/**
	 * Because the field itself starts with is, the accessors become getIsCrawlEnabled and
	 * setIsCrawlEnabled. Under JavaBeans naming the property is therefore isCrawlEnabled, not
	 * crawlEnabled, and the same holds for the next two flags.
	 */
	public boolean getIsCrawlEnabled() {
		return isCrawlEnabled;
	}

	public void setIsCrawlEnabled(boolean isCrawlEnabled) {
		this.isCrawlEnabled = isCrawlEnabled;
	}

	public boolean getIsDomainCheckEnabled() {
		return isDomainCheckEnabled;
	}

	public void setIsDomainCheckEnabled(boolean isDomainCheckEnabled) {
		this.isDomainCheckEnabled = isDomainCheckEnabled;
	}

	public boolean getIsShareFileNameEnabled() {
		return isShareFileNameEnabled;
	}

	public void setIsShareFileNameEnabled(boolean isShareFileNameEnabled) {
		this.isShareFileNameEnabled = isShareFileNameEnabled;
	}

	public int getMaxCrawlHit() {
		return maxCrawlHit;
	}

	public void setMaxCrawlHit(int maxCrawlHit) {
		this.maxCrawlHit = maxCrawlHit;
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

	public void setMntParacloudPath(String mntParacloudPath) {
		this.mntParacloudPath = mntParacloudPath;
	}

	public String getMongoReadPreference() {
		return mongoReadPreference;
	}

	public void setMongoReadPreference(String mongoReadPreference) {
		this.mongoReadPreference = mongoReadPreference;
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

	public void setPgOverLoadLimitFreqCheck(String pgOverLoadLimitFreqCheck) {
		this.pgOverLoadLimitFreqCheck = pgOverLoadLimitFreqCheck;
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

	public int getReportRows() {
		return reportRows;
	}

	public void setReportRows(int reportRows) {
		this.reportRows = reportRows;
	}

	public String getScriptsBinDir() {
		return scriptsBinDir;
	}

	public void setScriptsBinDir(String scriptsBinDir) {
		this.scriptsBinDir = scriptsBinDir;
	}

	public String getScriptsVideoThumbnail() {
		return scriptsVideoThumbnail;
	}

	public void setScriptsVideoThumbnail(String scriptsVideoThumbnail) {
		this.scriptsVideoThumbnail = scriptsVideoThumbnail;
	}

	public String getSearchJobThreads() {
		return searchJobThreads;
	}

	public void setSearchJobThreads(String searchJobThreads) {
		this.searchJobThreads = searchJobThreads;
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

	public void setSolrServerUrl(String solrServerUrl) {
		this.solrServerUrl = solrServerUrl;
	}

	public String getSolrUrl() {
		return solrUrl;
	}

	public void setSolrUrl(String solrUrl) {
		this.solrUrl = solrUrl;
	}

	public String getSslAuthEnabled() {
		return sslAuthEnabled;
	}

	public void setSslAuthEnabled(String sslAuthEnabled) {
		this.sslAuthEnabled = sslAuthEnabled;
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

	public void setSupportMail(String supportMail) {
		this.supportMail = supportMail;
	}

	public String getSyncGroupEmail() {
		return syncGroupEmail;
	}

	public void setSyncGroupEmail(String syncGroupEmail) {
		this.syncGroupEmail = syncGroupEmail;
	}

	public String getWaterMarkText() {
		return waterMarkText;
	}

	public void setWaterMarkText(String waterMarkText) {
		this.waterMarkText = waterMarkText;
	}

	public int getWriteConcernLimit() {
		return writeConcernLimit;
	}

	public void setWriteConcernLimit(int writeConcernLimit) {
		this.writeConcernLimit = writeConcernLimit;
	}

	/**
	 * The accessor keeps the lowercase e after get, so JavaBeans derives the property name
	 * eCommerceId, matching the field. Renaming it to getECommerceId would change the derived name
	 * to ECommerceId.
	 */
	public String geteCommerceId() {
		return eCommerceId;
	}

	public void seteCommerceId(String eCommerceId) {
		this.eCommerceId = eCommerceId;
	}

	/**
	 * Reads only the flag; whether waterMarkText is set has no effect on the value returned.
	 */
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

	public void setAllowEndUserTocontrolRestore(boolean allowEndUserTocontrolRestore) {
		this.allowEndUserTocontrolRestore = allowEndUserTocontrolRestore;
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

	public void setCanAdminChangeUserPassword(boolean canAdminChangeUserPassword) {
		this.canAdminChangeUserPassword = canAdminChangeUserPassword;
	}

	public boolean isCanUserChangePassword() {
		return canUserChangePassword;
	}

	public void setCanUserChangePassword(boolean canUserChangePassword) {
		this.canUserChangePassword = canUserChangePassword;
	}

	public boolean isHideStorageSizeInCloud() {
		return hideStorageSizeInCloud;
	}

	public void setHideStorageSizeInCloud(boolean hideStorageSizeInCloud) {
		this.hideStorageSizeInCloud = hideStorageSizeInCloud;
	}

	public boolean isHideStorageSizeOnServer() {
		return hideStorageSizeOnServer;
	}

	public void setHideStorageSizeOnServer(boolean hideStorageSizeOnServer) {
		this.hideStorageSizeOnServer = hideStorageSizeOnServer;
	}

	public boolean isLocalSolr() {
		return localSolr;
	}

	public void setLocalSolr(boolean localSolr) {
		this.localSolr = localSolr;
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

	public void setOverridePolicySettings(boolean overridePolicySettings) {
		this.overridePolicySettings = overridePolicySettings;
	}

	public boolean isPasswordChangeEnforce() {
		return passwordChangeEnforce;
	}

	public void setPasswordChangeEnforce(boolean passwordChangeEnforce) {
		this.passwordChangeEnforce = passwordChangeEnforce;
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

	public String getDbBackupPassword() {
		return dbBackupPassword;
	}

	public void setDbBackupPassword(String dbBackupPassword) {
		this.dbBackupPassword = dbBackupPassword;
	}

	/**
	 * Returns the stored long as is; no cap or sign check was applied when it was set.
	 */
	public long getNoOfDevicesAllowed() {
		return noOfDevicesAllowed;
	}

	public void setNoOfDevicesAllowed(long noOfDevicesAllowed) {
		this.noOfDevicesAllowed = noOfDevicesAllowed;
	}

	public boolean isSearchEnabled() {
		return searchEnabled;
	}

	public void setSearchEnabled(boolean searchEnabled) {
		this.searchEnabled = searchEnabled;
	}

	/**
	 * Last flag in the class; like the other is accessors, it returns false until the setter is
	 * called.
	 */
	public boolean isTechsupportaccess() {
		return techsupportaccess;
	}

	public void setTechsupportaccess(boolean techsupportaccess) {
		this.techsupportaccess = techsupportaccess;
	}
}
