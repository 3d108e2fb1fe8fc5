/*
 * Maps one document of cloud-wide settings to MongoDB, with a getter and a setter for each field
 * that store and return values unchanged. The settings come in mixed types: many numbers are
 * Strings that callers must parse, a few are ints, and on/off flags are primitive booleans except
 * three Boolean wrappers that can be null. Fields missing from a stored document keep the Java
 * defaults of null, false or 0, so an absent key reads the same as a stored false or 0. The class
 * declares no @Id, so the stored _id is not held on the object.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Stored settings of a cloud: defaults, security options, dashboard tiles and server tuning
 * values.
 */
@Document
public class CloudProperties {
	private String azureVM;
	/**
	 * Held as a String, so a numeric reading needs parsing: Integer.parseInt("500") gives 500,
	 * while "500ms" or an empty string throws NumberFormatException.
	 */
	private String bulkEmailDelay;
	/**
	 * Returned exactly as stored; this class applies no encoding or masking, and the value stays
	 * null when the key is absent.
	 */
	private String dbBackupPassword;
	/**
	 * The six default policy name fields here, together with defaultSyncPolicyName further down,
	 * hold names as Strings rather than ObjectIds; null means the document had no such key.
	 */
	private String defaultBkpPolicyName;
	private String defaultExchangePolicyName;
	private String defaultGdrivePolicyName;
	private String defaultGmailPolicyName;
	private String defaultOdbPolicyName;
	private String defaultSharepointPolicyName;
	private String searchExclusionExtName;
	/**
	 * A String, not a boolean, so Boolean.parseBoolean is the usual reading: only "true", in any
	 * letter case, gives true, while null, "yes" or "1" give false.
	 */
	private String sslAuthEnabled;
	private String tile8ReportType;
	/**
	 * The flags from here down to totalCompletedBackupsOnedrive are primitive booleans, so each
	 * defaults to false when unset or missing from the stored document.
	 */
	private boolean activeDevices;
	/**
	 * Per-source variants follow the pattern base, Exchange, Gdrive, Gmail, Onedrive; each is
	 * stored separately, so enabling the base flag sets none of them.
	 */
	private boolean activeDevicesExchange;
	private boolean activeDevicesGdrive;
	private boolean activeDevicesGmail;
	private boolean activeDevicesOnedrive;
	/**
	 * activeUsers and its four variants mirror the activeDevices group one for one.
	 */
	private boolean activeUsers;
	private boolean activeUsersExchange;
	private boolean activeUsersGdrive;
	private boolean activeUsersGmail;
	private boolean activeUsersOnedrive;
	/**
	 * Independent of canUserChangePassword and canAdminChangeUserPassword further down; this class
	 * derives none of them from another.
	 */
	private boolean allowPasswordReset;
	/**
	 * A single on/off switch; this class holds no rules for what counts as complex.
	 */
	private boolean complexPassword;
	private boolean enableRecaptcha;
	private boolean eyeOption;
	private boolean flipDevicesTile;
	/**
	 * The per-source flip flags are stored apart from their base flag, so turning on
	 * flipDevicesTile leaves these four false.
	 */
	private boolean flipDevicesTileExchange;
	private boolean flipDevicesTileGdrive;
	private boolean flipDevicesTileGmail;
	private boolean flipDevicesTileOnedrive;
	/**
	 * Has no per-source variants, unlike the other flip flags around it.
	 */
	private boolean flipNotProtectedTile;
	/**
	 * This group and totalActualStorageUtilized are the only ones with a Sharepoint variant;
	 * activeDevices, activeUsers, the flip tile flags and totalCompletedBackups stop at Onedrive.
	 */
	private boolean flipTotalActualStorageUtilized;
	private boolean flipTotalActualStorageUtilizedExchange;
	private boolean flipTotalActualStorageUtilizedGdrive;
	private boolean flipTotalActualStorageUtilizedGmail;
	private boolean flipTotalActualStorageUtilizedOnedrive;
	private boolean flipTotalActualStorageUtilizedSharepoint;
	private boolean flipTotalCompletedBackups;
	private boolean flipTotalCompletedBackupsExchange;
	private boolean flipTotalCompletedBackupsGdrive;
	private boolean flipTotalCompletedBackupsGmail;
	private boolean flipTotalCompletedBackupsOnedrive;
	/**
	 * The flipUsersTile group again has four per-source variants and no Sharepoint entry.
	 */
	private boolean flipUsersTile;
	private boolean flipUsersTileExchange;
	private boolean flipUsersTileGdrive;
	private boolean flipUsersTileGmail;
	private boolean flipUsersTileOnedrive;
	/**
	 * Both password flags default to false, so a settings document without these keys reads both
	 * as false.
	 */
	private boolean forceChangePasswordAtFirstTimeLogin;
	private boolean forceSessionLogoutAfterChangepassword;
	private boolean googleAuthenticator;
	/**
	 * Stored apart from accessCodeExpiryTimeInMins; this class does not require a non-zero expiry
	 * when this flag is true.
	 */
	private boolean multifactorAuthWithAccessCode;
	private boolean portalSSOutEnable;
	private boolean showSmtpSettings;
	/**
	 * Linked by name to softBlockGracePeriodInDays near the end of the class; the two are set
	 * independently, and nothing here ties them together.
	 */
	private boolean softBlockEnabled;
	/**
	 * Six variants including Sharepoint, matching the flip group above; each is stored and read on
	 * its own.
	 */
	private boolean totalActualStorageUtilized;
	private boolean totalActualStorageUtilizedExchange;
	private boolean totalActualStorageUtilizedGdrive;
	private boolean totalActualStorageUtilizedGmail;
	private boolean totalActualStorageUtilizedOnedrive;
	private boolean totalActualStorageUtilizedSharepoint;
	/**
	 * Five variants without Sharepoint, matching flipTotalCompletedBackups.
	 */
	private boolean totalCompletedBackups;
	private boolean totalCompletedBackupsExchange;
	private boolean totalCompletedBackupsGdrive;
	private boolean totalCompletedBackupsGmail;
	private boolean totalCompletedBackupsOnedrive;
	/**
	 * The three capacitySavings settings are Boolean wrappers, not primitives, so they read as
	 * null when the key is absent, which lets callers tell unset apart from false.
	 */
	private Boolean capacitySavingsExchangeScheduleEnabled;
	private Boolean capacitySavingsOneDriveScheduleEnabled;
	private Boolean capacitySavingsSharePointScheduleEnabled;
	private String cppProvisioningEmailId;
	/**
	 * A String, so reading it as a day count needs parsing: Integer.parseInt("7") returns 7, while
	 * "7 days" throws NumberFormatException.
	 */
	private String downloadRetentionDays;
	/**
	 * Held as text like the other limits in this block; Integer.parseInt("1000") returns 1000, and
	 * a value above 2,147,483,647 makes int parsing throw NumberFormatException.
	 */
	private String failedSearchRecLimit;
	private String graphAppName;
	/**
	 * A primitive boolean, unlike the Boolean wrappers just above, so it cannot be null and
	 * defaults to false.
	 */
	private boolean localSolr;
	private String pgOverLoadLimitFreqCheck;
	/**
	 * A count stored as text; parsing "4" gives 4, and "0" or a negative value parses without
	 * error, since this class checks no range.
	 */
	private String searchJobThreads;
	private String smbEmailId;
	/**
	 * Accessed through geteCommerceId and seteCommerceId; because the letter after get is
	 * lowercase, JavaBeans tools name the property eCommerceId, the same as the field.
	 */
	private String eCommerceId;
	/**
	 * Defaults to 0 when unset; the setter stores any int, including 0 or negatives.
	 */
	private int reportRows;
	/**
	 * An int; if read as minutes and turned into milliseconds, 15 gives 15 × 60,000 = 900,000, and
	 * int arithmetic overflows for values above 35,791.
	 */
	private int accessCodeExpiryTimeInMins;
	private String adGroupName;
	/**
	 * A plain String; no URL syntax check happens here, so a malformed value is stored as given.
	 */
	private String adfsUrl;
	private String bkpGroupEmail;
	/**
	 * A path held as text; this class makes no existence or format check.
	 */
	private String blusyncDownloadPath;
	/**
	 * Separate from BackupPolicy.canAdminRestore; nothing in either class decides which one
	 * applies when they differ.
	 */
	private boolean canAdminRestoreAll;
	/**
	 * Defaults to 0 when missing from the document; the setter also accepts negative values.
	 */
	private int chunkUpdateMaxRetry;
	/**
	 * A String, so a delay needs parsing; if read as seconds, "30" becomes 30 × 1000 = 30,000
	 * milliseconds.
	 */
	private String clamAvScanDelayInSec;
	/**
	 * The two mail names are separate Strings; setting one does not fill the other.
	 */
	private String clientMailName;
	private String clientSupportMailName;
	private String cloudFileName;
	/**
	 * Free text; nothing here limits it to a set of cloud types.
	 */
	private String cloudType;
	/**
	 * The two day counts here are Strings; Integer.parseInt("30") gives 30, and a null value makes
	 * parseInt throw NumberFormatException.
	 */
	private String daysToKeepServerLogs;
	private String daysToWaitForNextBackup;
	/**
	 * Sits apart from the other default policy names near the top, but has the same String form.
	 */
	private String defaultSyncPolicyName;
	private String dnsPassword;
	private String dnsUserName;
	private int ebmsWriteDelayLimit;
	/**
	 * The email group names for backup and sync are two Strings kept beside bkpGroupEmail and
	 * syncGroupEmail; this class keeps all four apart.
	 */
	private String emailBkpGroupName;
	private String emailSyncGroupName;
	/**
	 * A primitive boolean that defaults to false when absent.
	 */
	private boolean emailToAdminOnly;
	/**
	 * The field itself carries the is prefix, so the accessors become getIsCrawlEnabled and
	 * setIsCrawlEnabled, and JavaBeans tools see a property called isCrawlEnabled.
	 */
	private boolean isCrawlEnabled;
	/**
	 * Uses the same is-prefixed naming as isCrawlEnabled, with getIsDomainCheckEnabled and
	 * getIsShareFileNameEnabled as getters.
	 */
	private boolean isDomainCheckEnabled;
	private boolean isShareFileNameEnabled;
	/**
	 * An int that defaults to 0 when unset; BackupPolicy.crawlLimit is a separate int field, and
	 * nothing here relates the two.
	 */
	private int maxCrawlHit;
	/**
	 * A numeric limit held as text; Long.parseLong("5000") gives 5000, while a decimal such as
	 * "5000.5" throws NumberFormatException.
	 */
	private String maxItemsAllowedInPstExportWhileSearch;
	/**
	 * If read as megabytes, "100" becomes 100 × 1,048,576 = 104,857,600 bytes; this class does no
	 * parsing of the String itself.
	 */
	private String maxSizeAllowedForscanInMB;
	private String mntParacloudPath;
	/**
	 * Stored as a String and not checked here against any list of read preference names.
	 */
	private String mongoReadPreference;
	/**
	 * A day count as text, read through the same parsing as downloadRetentionDays.
	 */
	private String noOfDaysToKeepRansomwareEvents;
	/**
	 * The two zip counts are Strings, while numOfHitsToDBForContentChunkCheck below is an int, so
	 * these need parsing and that one does not.
	 */
	private String noOfFilesAllowedForZipDownload;
	private String noOfFoldersAllowedForZipDownload;
	/**
	 * A primitive int that defaults to 0; the setter does not reject negatives.
	 */
	private int numOfHitsToDBForContentChunkCheck;
	/**
	 * Count and percentage are both Strings; Double.parseDouble("12.5") yields 12.5, whereas
	 * Integer.parseInt("12.5") throws NumberFormatException.
	 */
	private String ransomwareDetectionFilesCount;
	private String ransomwareDetectionPercentage;
	/**
	 * Two path-like Strings with no directory check in this class.
	 */
	private String scriptsBinDir;
	private String scriptsVideoThumbnail;
	/**
	 * If read as megabytes, "500" is 524,288,000 bytes and fits an int, but "2048" is
	 * 2,147,483,648, one above the int maximum, so byte arithmetic needs a long.
	 */
	private String sizeAllowedForZipDownloadInMB;
	private String solrMultiShardCloudNames;
	/**
	 * Two separate String URL fields; this class enforces no relation between them.
	 */
	private String solrServerUrl;
	private String solrUrl;
	/**
	 * Free text; this class checks no IP address format.
	 */
	private String superAdminIPAddress;
	private String supportMail;
	private String syncGroupEmail;
	private String waterMarkText;
	/**
	 * An int that defaults to 0; the setter accepts any value.
	 */
	private int writeConcernLimit;
	/**
	 * Set independently of waterMarkText; with this flag true and the text null, this class raises
	 * no error.
	 */
	private boolean addWaterMark;
	private boolean allowAgentUpdateWithoutDeviceUUID;
	/**
	 * BackupPolicy has a field of the same name; nothing in either class decides which value wins
	 * when they differ.
	 */
	private boolean allowEndUserTocontrolRestore;
	private boolean blobFuseEnabled;
	/**
	 * The password-change permissions for admins and for users are two separate flags, both false
	 * unless set.
	 */
	private boolean canAdminChangeUserPassword;
	private boolean canUserChangePassword;
	/**
	 * The two hide flags are independent; setting one leaves the other at its own value.
	 */
	private boolean hideStorageSizeInCloud;
	private boolean hideStorageSizeOnServer;
	private boolean logUnaccessedFiles;
	private boolean multiTenancy;
	private boolean onlySyncFromEndpoint;
	/**
	 * A plain flag; this class only stores the value and applies no override itself.
	 */
	private boolean overridePolicySettings;
	private boolean passwordChangeEnforce;
	private boolean restoreBlockedDevices;
	private boolean showBackupCompletionReport;
	/**
	 * The accessor names follow the field's lowercase spelling, isShowpreview here and
	 * isTechsupportaccess below, so JavaBeans tools see properties named showpreview and
	 * techsupportaccess.
	 */
	private boolean showpreview;
	private boolean validateAuthToken;
	private boolean techsupportaccess;

	public String getAzureVM() {
		return azureVM;
	}

	public void setAzureVM(String azureVM) {
		this.azureVM = azureVM;
	}

	public String getBulkEmailDelay() {
		return bulkEmailDelay;
	}

	public void setBulkEmailDelay(String bulkEmailDelay) {
		this.bulkEmailDelay = bulkEmailDelay;
	}

	public String getDbBackupPassword() {
		return dbBackupPassword;
	}

	public void setDbBackupPassword(String dbBackupPassword) {
		this.dbBackupPassword = dbBackupPassword;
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

	public String getSearchExclusionExtName() {
		return searchExclusionExtName;
	}

	public void setSearchExclusionExtName(String searchExclusionExtName) {
		this.searchExclusionExtName = searchExclusionExtName;
	}

	public String getSslAuthEnabled() {
		return sslAuthEnabled;
	}

	public void setSslAuthEnabled(String sslAuthEnabled) {
		this.sslAuthEnabled = sslAuthEnabled;
	}

	public String getTile8ReportType() {
		return tile8ReportType;
	}

	public void setTile8ReportType(String tile8ReportType) {
		this.tile8ReportType = tile8ReportType;
	}

	public boolean isActiveDevices() {
		return activeDevices;
	}

	public void setActiveDevices(boolean activeDevices) {
		this.activeDevices = activeDevices;
	}

	public boolean isActiveDevicesExchange() {
		return activeDevicesExchange;
	}

	public void setActiveDevicesExchange(boolean activeDevicesExchange) {
		this.activeDevicesExchange = activeDevicesExchange;
	}

	public boolean isActiveDevicesGdrive() {
		return activeDevicesGdrive;
	}

	public void setActiveDevicesGdrive(boolean activeDevicesGdrive) {
		this.activeDevicesGdrive = activeDevicesGdrive;
	}

	public boolean isActiveDevicesGmail() {
		return activeDevicesGmail;
	}

	public void setActiveDevicesGmail(boolean activeDevicesGmail) {
		this.activeDevicesGmail = activeDevicesGmail;
	}

	public boolean isActiveDevicesOnedrive() {
		return activeDevicesOnedrive;
	}

	public void setActiveDevicesOnedrive(boolean activeDevicesOnedrive) {
		this.activeDevicesOnedrive = activeDevicesOnedrive;
	}

	public boolean isActiveUsers() {
		return activeUsers;
	}

	public void setActiveUsers(boolean activeUsers) {
		this.activeUsers = activeUsers;
	}

	public boolean isActiveUsersExchange() {
		return activeUsersExchange;
	}

	public void setActiveUsersExchange(boolean activeUsersExchange) {
		this.activeUsersExchange = activeUsersExchange;
	}

	public boolean isActiveUsersGdrive() {
		return activeUsersGdrive;
	}

	public void setActiveUsersGdrive(boolean activeUsersGdrive) {
		this.activeUsersGdrive = activeUsersGdrive;
	}

	public boolean isActiveUsersGmail() {
		return activeUsersGmail;
	}

	public void setActiveUsersGmail(boolean activeUsersGmail) {
		this.activeUsersGmail = activeUsersGmail;
	}

	public boolean isActiveUsersOnedrive() {
		return activeUsersOnedrive;
	}

	public void setActiveUsersOnedrive(boolean activeUsersOnedrive) {
		this.activeUsersOnedrive = activeUsersOnedrive;
	}

	public boolean isAllowPasswordReset() {
		return allowPasswordReset;
	}

	public void setAllowPasswordReset(boolean allowPasswordReset) {
		this.allowPasswordReset = allowPasswordReset;
	}

	public boolean isComplexPassword() {
		return complexPassword;
	}

	public void setComplexPassword(boolean complexPassword) {
		this.complexPassword = complexPassword;
	}

	public boolean isEnableRecaptcha() {
		return enableRecaptcha;
	}

	public void setEnableRecaptcha(boolean enableRecaptcha) {
		this.enableRecaptcha = enableRecaptcha;
	}

	public boolean isEyeOption() {
		return eyeOption;
	}

	public void setEyeOption(boolean eyeOption) {
		this.eyeOption = eyeOption;
	}

	public boolean isFlipDevicesTile() {
		return flipDevicesTile;
	}

	public void setFlipDevicesTile(boolean flipDevicesTile) {
		this.flipDevicesTile = flipDevicesTile;
	}

	public boolean isFlipDevicesTileExchange() {
		return flipDevicesTileExchange;
	}

	public void setFlipDevicesTileExchange(boolean flipDevicesTileExchange) {
		this.flipDevicesTileExchange = flipDevicesTileExchange;
	}

	public boolean isFlipDevicesTileGdrive() {
		return flipDevicesTileGdrive;
	}

	public void setFlipDevicesTileGdrive(boolean flipDevicesTileGdrive) {
		this.flipDevicesTileGdrive = flipDevicesTileGdrive;
	}

	public boolean isFlipDevicesTileGmail() {
		return flipDevicesTileGmail;
	}

	public void setFlipDevicesTileGmail(boolean flipDevicesTileGmail) {
		this.flipDevicesTileGmail = flipDevicesTileGmail;
	}

	public boolean isFlipDevicesTileOnedrive() {
		return flipDevicesTileOnedrive;
	}

	public void setFlipDevicesTileOnedrive(boolean flipDevicesTileOnedrive) {
		this.flipDevicesTileOnedrive = flipDevicesTileOnedrive;
	}

	public boolean isFlipNotProtectedTile() {
		return flipNotProtectedTile;
	}

	public void setFlipNotProtectedTile(boolean flipNotProtectedTile) {
		this.flipNotProtectedTile = flipNotProtectedTile;
	}

	public boolean isFlipTotalActualStorageUtilized() {
		return flipTotalActualStorageUtilized;
	}

	public void setFlipTotalActualStorageUtilized(boolean flipTotalActualStorageUtilized) {
		this.flipTotalActualStorageUtilized = flipTotalActualStorageUtilized;
	}

	public boolean isFlipTotalActualStorageUtilizedExchange() {
		return flipTotalActualStorageUtilizedExchange;
	}

	public void setFlipTotalActualStorageUtilizedExchange(boolean flipTotalActualStorageUtilizedExchange) {
		this.flipTotalActualStorageUtilizedExchange = flipTotalActualStorageUtilizedExchange;
	}

	public boolean isFlipTotalActualStorageUtilizedGdrive() {
		return flipTotalActualStorageUtilizedGdrive;
	}

	public void setFlipTotalActualStorageUtilizedGdrive(boolean flipTotalActualStorageUtilizedGdrive) {
		this.flipTotalActualStorageUtilizedGdrive = flipTotalActualStorageUtilizedGdrive;
	}

	public boolean isFlipTotalActualStorageUtilizedGmail() {
		return flipTotalActualStorageUtilizedGmail;
	}

	public void setFlipTotalActualStorageUtilizedGmail(boolean flipTotalActualStorageUtilizedGmail) {
		this.flipTotalActualStorageUtilizedGmail = flipTotalActualStorageUtilizedGmail;
	}

	public boolean isFlipTotalActualStorageUtilizedOnedrive() {
		return flipTotalActualStorageUtilizedOnedrive;
	}

	public void setFlipTotalActualStorageUtilizedOnedrive(boolean flipTotalActualStorageUtilizedOnedrive) {
		this.flipTotalActualStorageUtilizedOnedrive = flipTotalActualStorageUtilizedOnedrive;
	}

	public boolean isFlipTotalActualStorageUtilizedSharepoint() {
		return flipTotalActualStorageUtilizedSharepoint;
	}

	public void setFlipTotalActualStorageUtilizedSharepoint(boolean flipTotalActualStorageUtilizedSharepoint) {
		this.flipTotalActualStorageUtilizedSharepoint = flipTotalActualStorageUtilizedSharepoint;
	}

	public boolean isFlipTotalCompletedBackups() {
		return flipTotalCompletedBackups;
	}

	public void setFlipTotalCompletedBackups(boolean flipTotalCompletedBackups) {
		this.flipTotalCompletedBackups = flipTotalCompletedBackups;
	}

	public boolean isFlipTotalCompletedBackupsExchange() {
		return flipTotalCompletedBackupsExchange;
	}

	public void setFlipTotalCompletedBackupsExchange(boolean flipTotalCompletedBackupsExchange) {
		this.flipTotalCompletedBackupsExchange = flipTotalCompletedBackupsExchange;
	}

	public boolean isFlipTotalCompletedBackupsGdrive() {
		return flipTotalCompletedBackupsGdrive;
	}

	public void setFlipTotalCompletedBackupsGdrive(boolean flipTotalCompletedBackupsGdrive) {
		this.flipTotalCompletedBackupsGdrive = flipTotalCompletedBackupsGdrive;
	}

	public boolean isFlipTotalCompletedBackupsGmail() {
		return flipTotalCompletedBackupsGmail;
	}

	public void setFlipTotalCompletedBackupsGmail(boolean flipTotalCompletedBackupsGmail) {
		this.flipTotalCompletedBackupsGmail = flipTotalCompletedBackupsGmail;
	}

	public boolean isFlipTotalCompletedBackupsOnedrive() {
		return flipTotalCompletedBackupsOnedrive;
	}

	public void setFlipTotalCompletedBackupsOnedrive(boolean flipTotalCompletedBackupsOnedrive) {
		this.flipTotalCompletedBackupsOnedrive = flipTotalCompletedBackupsOnedrive;
	}

	public boolean isFlipUsersTile() {
		return flipUsersTile;
	}

	public void setFlipUsersTile(boolean flipUsersTile) {
		this.flipUsersTile = flipUsersTile;
	}

	public boolean isFlipUsersTileExchange() {
		return flipUsersTileExchange;
	}

	public void setFlipUsersTileExchange(boolean flipUsersTileExchange) {
		this.flipUsersTileExchange = flipUsersTileExchange;
	}

	public boolean isFlipUsersTileGdrive() {
		return flipUsersTileGdrive;
	}

	public void setFlipUsersTileGdrive(boolean flipUsersTileGdrive) {
		this.flipUsersTileGdrive = flipUsersTileGdrive;
	}

	public boolean isFlipUsersTileGmail() {
		return flipUsersTileGmail;
	}

	public void setFlipUsersTileGmail(boolean flipUsersTileGmail) {
		this.flipUsersTileGmail = flipUsersTileGmail;
	}

	public boolean isFlipUsersTileOnedrive() {
		return flipUsersTileOnedrive;
	}

	public void setFlipUsersTileOnedrive(boolean flipUsersTileOnedrive) {
		this.flipUsersTileOnedrive = flipUsersTileOnedrive;
	}

	public boolean isForceChangePasswordAtFirstTimeLogin() {
		return forceChangePasswordAtFirstTimeLogin;
	}

	public void setForceChangePasswordAtFirstTimeLogin(boolean forceChangePasswordAtFirstTimeLogin) {
		this.forceChangePasswordAtFirstTimeLogin = forceChangePasswordAtFirstTimeLogin;
	}

	public boolean isForceSessionLogoutAfterChangepassword() {
		return forceSessionLogoutAfterChangepassword;
	}

	public void setForceSessionLogoutAfterChangepassword(boolean forceSessionLogoutAfterChangepassword) {
		this.forceSessionLogoutAfterChangepassword = forceSessionLogoutAfterChangepassword;
	}

	public boolean isGoogleAuthenticator() {
		return googleAuthenticator;
	}

	public void setGoogleAuthenticator(boolean googleAuthenticator) {
		this.googleAuthenticator = googleAuthenticator;
	}

	public boolean isMultifactorAuthWithAccessCode() {
		return multifactorAuthWithAccessCode;
	}

	public void setMultifactorAuthWithAccessCode(boolean multifactorAuthWithAccessCode) {
		this.multifactorAuthWithAccessCode = multifactorAuthWithAccessCode;
	}

	public boolean isPortalSSOutEnable() {
		return portalSSOutEnable;
	}

	public void setPortalSSOutEnable(boolean portalSSOutEnable) {
		this.portalSSOutEnable = portalSSOutEnable;
	}

	public boolean isShowSmtpSettings() {
		return showSmtpSettings;
	}

	public void setShowSmtpSettings(boolean showSmtpSettings) {
		this.showSmtpSettings = showSmtpSettings;
	}

	public boolean isSoftBlockEnabled() {
		return softBlockEnabled;
	}

	public void setSoftBlockEnabled(boolean softBlockEnabled) {
		this.softBlockEnabled = softBlockEnabled;
	}

	public boolean isTotalActualStorageUtilized() {
		return totalActualStorageUtilized;
	}

	public void setTotalActualStorageUtilized(boolean totalActualStorageUtilized) {
		this.totalActualStorageUtilized = totalActualStorageUtilized;
	}

	public boolean isTotalActualStorageUtilizedExchange() {
		return totalActualStorageUtilizedExchange;
	}

	public void setTotalActualStorageUtilizedExchange(boolean totalActualStorageUtilizedExchange) {
		this.totalActualStorageUtilizedExchange = totalActualStorageUtilizedExchange;
	}

	public boolean isTotalActualStorageUtilizedGdrive() {
		return totalActualStorageUtilizedGdrive;
	}

	public void setTotalActualStorageUtilizedGdrive(boolean totalActualStorageUtilizedGdrive) {
		this.totalActualStorageUtilizedGdrive = totalActualStorageUtilizedGdrive;
	}

	public boolean isTotalActualStorageUtilizedGmail() {
		return totalActualStorageUtilizedGmail;
	}

	public void setTotalActualStorageUtilizedGmail(boolean totalActualStorageUtilizedGmail) {
		this.totalActualStorageUtilizedGmail = totalActualStorageUtilizedGmail;
	}

	public boolean isTotalActualStorageUtilizedOnedrive() {
		return totalActualStorageUtilizedOnedrive;
	}

	public void setTotalActualStorageUtilizedOnedrive(boolean totalActualStorageUtilizedOnedrive) {
		this.totalActualStorageUtilizedOnedrive = totalActualStorageUtilizedOnedrive;
	}

	public boolean isTotalActualStorageUtilizedSharepoint() {
		return totalActualStorageUtilizedSharepoint;
	}

	public void setTotalActualStorageUtilizedSharepoint(boolean totalActualStorageUtilizedSharepoint) {
		this.totalActualStorageUtilizedSharepoint = totalActualStorageUtilizedSharepoint;
	}

	public boolean isTotalCompletedBackups() {
		return totalCompletedBackups;
	}

	public void setTotalCompletedBackups(boolean totalCompletedBackups) {
		this.totalCompletedBackups = totalCompletedBackups;
	}

	public boolean isTotalCompletedBackupsExchange() {
		return totalCompletedBackupsExchange;
	}

	public void setTotalCompletedBackupsExchange(boolean totalCompletedBackupsExchange) {
		this.totalCompletedBackupsExchange = totalCompletedBackupsExchange;
	}

	public boolean isTotalCompletedBackupsGdrive() {
		return totalCompletedBackupsGdrive;
	}

	public void setTotalCompletedBackupsGdrive(boolean totalCompletedBackupsGdrive) {
		this.totalCompletedBackupsGdrive = totalCompletedBackupsGdrive;
	}

	public boolean isTotalCompletedBackupsGmail() {
		return totalCompletedBackupsGmail;
	}

	public void setTotalCompletedBackupsGmail(boolean totalCompletedBackupsGmail) {
		this.totalCompletedBackupsGmail = totalCompletedBackupsGmail;
	}

	public boolean isTotalCompletedBackupsOnedrive() {
		return totalCompletedBackupsOnedrive;
	}

	public void setTotalCompletedBackupsOnedrive(boolean totalCompletedBackupsOnedrive) {
		this.totalCompletedBackupsOnedrive = totalCompletedBackupsOnedrive;
	}

	/**
	 * Returns the wrapper as stored, possibly null; assigning it to a primitive boolean or testing
	 * it directly in an if unboxes it and throws NullPointerException when it is null.
	 */
	public Boolean getCapacitySavingsExchangeScheduleEnabled() {
		return capacitySavingsExchangeScheduleEnabled;
	}

	/**
	 * Passing null returns the setting to its unset state, which a primitive boolean field could
	 * not express.
	 */
	public void setCapacitySavingsExchangeScheduleEnabled(Boolean capacitySavingsExchangeScheduleEnabled) {
		this.capacitySavingsExchangeScheduleEnabled = capacitySavingsExchangeScheduleEnabled;
	}

	/**
	 * Has the same null behaviour as the Exchange getter above.
	 */
	public Boolean getCapacitySavingsOneDriveScheduleEnabled() {
		return capacitySavingsOneDriveScheduleEnabled;
	}

	public void setCapacitySavingsOneDriveScheduleEnabled(Boolean capacitySavingsOneDriveScheduleEnabled) {
		this.capacitySavingsOneDriveScheduleEnabled = capacitySavingsOneDriveScheduleEnabled;
	}

	public Boolean getCapacitySavingsSharePointScheduleEnabled() {
		return capacitySavingsSharePointScheduleEnabled;
	}

	public void setCapacitySavingsSharePointScheduleEnabled(Boolean capacitySavingsSharePointScheduleEnabled) {
		this.capacitySavingsSharePointScheduleEnabled = capacitySavingsSharePointScheduleEnabled;
	}

	public String getCppProvisioningEmailId() {
		return cppProvisioningEmailId;
	}

	public void setCppProvisioningEmailId(String cppProvisioningEmailId) {
		this.cppProvisioningEmailId = cppProvisioningEmailId;
	}

	public String getDownloadRetentionDays() {
		return downloadRetentionDays;
	}

	public void setDownloadRetentionDays(String downloadRetentionDays) {
		this.downloadRetentionDays = downloadRetentionDays;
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

	public boolean isLocalSolr() {
		return localSolr;
	}

	public void setLocalSolr(boolean localSolr) {
		this.localSolr = localSolr;
	}

	public String getPgOverLoadLimitFreqCheck() {
		return pgOverLoadLimitFreqCheck;
	}

	public void setPgOverLoadLimitFreqCheck(String pgOverLoadLimitFreqCheck) {
		this.pgOverLoadLimitFreqCheck = pgOverLoadLimitFreqCheck;
	}

	public String getSearchJobThreads() {
		return searchJobThreads;
	}

	public void setSearchJobThreads(String searchJobThreads) {
		this.searchJobThreads = searchJobThreads;
	}

	public String getSmbEmailId() {
		return smbEmailId;
	}

	public void setSmbEmailId(String smbEmailId) {
		this.smbEmailId = smbEmailId;
	}

	public String geteCommerceId() {
		return eCommerceId;
	}

	public void seteCommerceId(String eCommerceId) {
		this.eCommerceId = eCommerceId;
	}

	public int getReportRows() {
		return reportRows;
	}

	public void setReportRows(int reportRows) {
		this.reportRows = reportRows;
	}

	public int getAccessCodeExpiryTimeInMins() {
		return accessCodeExpiryTimeInMins;
	}

	/**
	 * Stores the value as given; this class does not reject a 0 or negative expiry.
	 */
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

	public boolean isCanAdminRestoreAll() {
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

	public int getEbmsWriteDelayLimit() {
		return ebmsWriteDelayLimit;
	}

	/**
	 * No range check: 0 and negatives are stored as given.
	 */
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

	public boolean isEmailToAdminOnly() {
		return emailToAdminOnly;
	}

	public void setEmailToAdminOnly(boolean emailToAdminOnly) {
		this.emailToAdminOnly = emailToAdminOnly;
	}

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

	/**
	 * Returns 0 when the document had no such key.
	 */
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

	public String getSizeAllowedForZipDownloadInMB() {
		return sizeAllowedForZipDownloadInMB;
	}

	public void setSizeAllowedForZipDownloadInMB(String sizeAllowedForZipDownloadInMB) {
		this.sizeAllowedForZipDownloadInMB = sizeAllowedForZipDownloadInMB;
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

	public boolean isTechsupportaccess() {
		return techsupportaccess;
	}

	public void setTechsupportaccess(boolean techsupportaccess) {
		this.techsupportaccess = techsupportaccess;
	}

	/**
	 * Declared after the accessors above. If read as days and turned into milliseconds, 7 gives 7
	 * × 86,400,000 = 604,800,000, and int arithmetic overflows above 24 days.
	 */
	private int softBlockGracePeriodInDays;

	public int getSoftBlockGracePeriodInDays() {
		return softBlockGracePeriodInDays;
	}

	public void setSoftBlockGracePeriodInDays(int softBlockGracePeriodInDays) {
		this.softBlockGracePeriodInDays = softBlockGracePeriodInDays;
	}

	/**
	 * An int like the grace period; 30 days multiplied by 86,400,000 in int arithmetic is
	 * 2,592,000,000, which wraps to -1,702,967,296, so millisecond maths on it needs a long.
	 */
	private int autoDeleteBlockedUserAfterDays;

	public int getAutoDeleteBlockedUserAfterDays() {
		return autoDeleteBlockedUserAfterDays;
	}

	public void setAutoDeleteBlockedUserAfterDays(int autoDeleteBlockedUserAfterDays) {
		// Accepts any int, including 0 or negatives; this class makes no check.
		this.autoDeleteBlockedUserAfterDays = autoDeleteBlockedUserAfterDays;
	}
}
