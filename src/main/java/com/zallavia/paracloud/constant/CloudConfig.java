/*
 * Holds one cloud's settings in layers. The constructor reads server-wide defaults from the
 * environment, applyCloudProperties then overwrites policy names, multi-tenancy, token validation,
 * admin-only mail, the crawl limit and the mount point with the cloud's stored values, and
 * applyProxy fills the proxy only when the environment gave no proxy host. Most other fields are
 * set one by one through setters. The getters for the mount point, the folders under it and the
 * crawl limit fall back to the constructor's defaults when no usable value is stored.
 */
package com.zallavia.paracloud.constant;

import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.Proxy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.env.Environment;

/**
 * Settings of one cloud as kept by {@link CloudConfigRegistry}: default policy names, folder
 * paths, outbound proxy, Microsoft application credentials, feature switches and the copies of
 * the stored cloud properties that the cloud settings service pushes in. Values not stored for
 * the cloud start from the server-wide properties cloud.config.*.
 */
public class CloudConfig {

	private static final Logger logger = LogManager.getLogger(CloudConfig.class);

	/**
	 * Every server-wide key the constructor reads is this prefix plus a dashed name, e.g.
	 * cloud.config.proxy-host.
	 */
	private static final String PREFIX = "cloud.config.";
	/**
	 * Used when cloud.config.mount-point is not set; it already ends with a separator.
	 */
	private static final String DEFAULT_MOUNT_POINT = "/zallavia/";
	private static final String PATH_SEPARATOR = "/";

	/**
	 * Both are final: fixed at construction and used only as fallbacks, so a stored value can
	 * change what the getters return but never the fallback itself.
	 */
	private final int defaultMaxCrawlHitCount;
	private final String defaultMountPoint;

	/**
	 * Set only by the constructor; there is no setter.
	 */
	private String propertyValueComponentName;

	/**
	 * multiTenancy and validateAuthToken are overwritten by applyCloudProperties; the other
	 * switches keep their environment values for the object's lifetime.
	 */
	private boolean multiTenancy;
	private boolean validateAuthToken;
	private boolean brevityLogging;
	private boolean cpAsIdp;
	private boolean localAD;
	private boolean winDeviceDisplayNameUpdate;
	private boolean macDeviceDisplayNameUpdate;
	private boolean showMultipleLoginWarning;

	/**
	 * The proxy fields start from the environment and applyProxy replaces them together, only when
	 * no host was configured.
	 */
	private String proxyHost;
	private int proxyPort;
	private String proxyUserName;
	private String proxyPassword;

	/**
	 * The Microsoft credentials have no default; they stay null until their setters are called.
	 */
	private String msClientId;
	private String msClientSecret;
	private String msTenantId;

	/**
	 * The default policy names start null and come only from applyCloudProperties or the setters.
	 */
	private String propertyFileValueDefaultBkpPolicy;
	private String propertyFileValueDefaultSyncPolicy;
	private String propertyFileValueDefaultOdbPolicy;
	private String propertyFileValueDefaultExchangePolicy;
	private String propertyFileDefaultSharepointPolicy;
	private String defaultGmailPolicy;
	private String defaultGdrivePolicyName;

	private String propertyFileValueParacloudMountPoint;
	private boolean propertyFileValueEmailsToadminsOnly;
	/**
	 * Kept as text and parsed only when getMaxCrawlHitCount is called, so a bad stored value never
	 * fails here.
	 */
	private String propertyFileValueMaxCrawlHit;

	private String propertyFileValueAdfsUrl;
	private String propertyFileValueAllowAdminToRestoreAll;
	private String propertyFileValueBkpEmailGroupName;
	private String propertyFileValueBkpSupportEmail;
	private String propertyFileValueBkpSyncEmailGroupName;
	private String propertyFileValueBkpSyncSupportEmail;
	private String propertyFileValueClientDownloadPath;
	private String propertyFileValueClientMailName;
	private String propertyFileValueClientSupportMailName;
	private String propertyFileValueEmailDomainCheck;
	private String propertyFileValueIsCrawlEnabled;
	private String propertyFileValueIsShareFileNameEnabled;
	private String propertyFileValueMaxRetryChunkUpdate;
	private String propertyFileValueMigrationOu;
	private String propertyFileValueParacloudCloudnameFile;
	private String propertyFileValueParacloudType;
	private String propertyFileValuePgWriteDelayLimit;
	private String propertyFileValueReadPreference;
	private String propertyFileValueReplicaSafeLimit;
	private String propertyFileValueReportDisplayRecords;
	private String propertyFileValueScriptsBinDir;
	private String propertyFileValueSolrBaseUrl;
	private String solrServerUrl;
	private String propertyFileValueSslAuthEnabled;
	private String propertyFileValueSupportMail;
	private String propertyFileValueSyncEmailGroupName;
	private String propertyFileValueVideoThumbnailScript;
	private String bulkEmailDelay;
	private String daysToWaitForNextBackup;
	/**
	 * These switches and the access code expiry start at false and 0 and change only through their
	 * setters.
	 */
	private boolean canUserChangePassword;
	private boolean canAdminChangeUserPassword;
	private boolean passwordChangeEnforce;
	private boolean hideStorageSizeInCloud;
	private boolean hideStorageSizeOnServer;
	private int accessCodeExpiryTimeInMins;

	/** Starts from the server-wide defaults in the environment. */
	CloudConfig(Environment environment) {
		// A missing key gives 100, which getMaxCrawlHitCount returns whenever no usable value is
		// stored.
		defaultMaxCrawlHitCount = environment.getProperty(PREFIX + "max-crawl-hit-count", Integer.class, 100);
		defaultMountPoint = environment.getProperty(PREFIX + "mount-point", DEFAULT_MOUNT_POINT);
		// The component name falls back to spring.application.name and then to "udc".
		propertyValueComponentName = environment.getProperty(PREFIX + "component-name",
				environment.getProperty("spring.application.name", "udc"));
		multiTenancy = environment.getProperty(PREFIX + "multi-tenancy", Boolean.class, false);
		// validate-auth-token, the two display name switches and the login warning default to
		// true; the other switches default to false.
		validateAuthToken = environment.getProperty(PREFIX + "validate-auth-token", Boolean.class, true);
		brevityLogging = environment.getProperty(PREFIX + "brevity-logging", Boolean.class, false);
		cpAsIdp = environment.getProperty(PREFIX + "cp-as-idp", Boolean.class, false);
		localAD = environment.getProperty(PREFIX + "local-ad", Boolean.class, false);
		winDeviceDisplayNameUpdate = environment.getProperty(PREFIX + "win-device-display-name-update",
				Boolean.class, true);
		macDeviceDisplayNameUpdate = environment.getProperty(PREFIX + "mac-device-display-name-update",
				Boolean.class, true);
		showMultipleLoginWarning = environment.getProperty(PREFIX + "show-multiple-login-warning", Boolean.class,
				true);
		proxyHost = environment.getProperty(PREFIX + "proxy-host");
		// A port of 0 stands for no port configured, here and in applyProxy.
		proxyPort = environment.getProperty(PREFIX + "proxy-port", Integer.class, 0);
		proxyUserName = environment.getProperty(PREFIX + "proxy-user-name");
		proxyPassword = environment.getProperty(PREFIX + "proxy-password");
	}

	/** Takes the values read here from the cloud's stored properties. */
	void applyCloudProperties(CloudProperties cloudProperties) {
		// cloudProperties must not be null; each stored value replaces the current one even when
		// it is null, so a setter's earlier value is lost once this runs.
		propertyFileValueDefaultBkpPolicy = cloudProperties.getDefaultBkpPolicyName();
		propertyFileValueDefaultSyncPolicy = cloudProperties.getDefaultSyncPolicyName();
		propertyFileValueDefaultOdbPolicy = cloudProperties.getDefaultOdbPolicyName();
		propertyFileValueDefaultExchangePolicy = cloudProperties.getDefaultExchangePolicyName();
		propertyFileDefaultSharepointPolicy = cloudProperties.getDefaultSharepointPolicyName();
		defaultGmailPolicy = cloudProperties.getDefaultGmailPolicyName();
		defaultGdrivePolicyName = cloudProperties.getDefaultGdrivePolicyName();
		// These two replace the constructor's environment values, so after this the stored cloud
		// value wins.
		multiTenancy = cloudProperties.isMultiTenancy();
		validateAuthToken = cloudProperties.isValidateAuthToken();
		propertyFileValueEmailsToadminsOnly = cloudProperties.isEmailToAdminOnly();
		// The stored number is kept as its text, e.g. a stored 0 gives "0", which
		// getMaxCrawlHitCount treats as not usable and replaces with the default.
		propertyFileValueMaxCrawlHit = String.valueOf(cloudProperties.getMaxCrawlHit());
		propertyFileValueParacloudMountPoint = cloudProperties.getMntParacloudPath();
	}

	/** Takes the host, port and credentials of the cloud's stored proxy when no proxy host is configured. */
	void applyProxy(Proxy proxy) {
		// Any configured host, even one of only spaces, keeps the whole environment proxy; the
		// stored proxy is then not read at all.
		if (proxyHost != null && !proxyHost.isEmpty()) {
			return;
		}
		proxyHost = proxy.getHost();
		proxyUserName = proxy.getUserName();
		proxyPassword = proxy.getPassword();
		try {
			// The stored port is text: null gives 0, " 8080 " gives 8080, and text such as "80a"
			// is logged and gives 0.
			proxyPort = proxy.getPort() == null ? 0 : Integer.parseInt(proxy.getPort().trim());
		} catch (NumberFormatException e) {
			logger.debug("stored proxy port is not a number: " + proxy.getPort());
			proxyPort = 0;
		}
	}

	public String getPropertyValueComponentName() {
		return propertyValueComponentName;
	}

	public boolean isMultiTenancy() {
		return multiTenancy;
	}

	public boolean isValidateAuthToken() {
		return validateAuthToken;
	}

	public boolean isBrevityLogging() {
		return brevityLogging;
	}

	public boolean isCPasIDP() {
		return cpAsIdp;
	}

	public boolean isLocalAD() {
		return localAD;
	}

	public boolean isWinDeviceDisplayNameUpdate() {
		return winDeviceDisplayNameUpdate;
	}

	public boolean isMacDeviceDisplayNameUpdate() {
		return macDeviceDisplayNameUpdate;
	}

	public boolean isShowMultipleLoginWarning() {
		return showMultipleLoginWarning;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public String getProxyUserName() {
		return proxyUserName;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	/**
	 * The credentials are only held here: no default, trimming or check.
	 */
	public String getMSClientId() {
		return msClientId;
	}

	public void setMSClientId(String msClientId) {
		this.msClientId = msClientId;
	}

	public String getMSClientSecret() {
		return msClientSecret;
	}

	public void setMSClientSecret(String msClientSecret) {
		this.msClientSecret = msClientSecret;
	}

	public String getMSTenantId() {
		return msTenantId;
	}

	public void setMSTenantId(String msTenantId) {
		this.msTenantId = msTenantId;
	}

	public String getPropertyFileValueDefaultBkpPolicy() {
		return propertyFileValueDefaultBkpPolicy;
	}

	public void setPropertyFileValueDefaultBkpPolicy(String propertyFileValueDefaultBkpPolicy) {
		this.propertyFileValueDefaultBkpPolicy = propertyFileValueDefaultBkpPolicy;
	}

	public String getPropertyFileValueDefaultSyncPolicy() {
		return propertyFileValueDefaultSyncPolicy;
	}

	public void setPropertyFileValueDefaultSyncPolicy(String propertyFileValueDefaultSyncPolicy) {
		this.propertyFileValueDefaultSyncPolicy = propertyFileValueDefaultSyncPolicy;
	}

	public String getPropertyFileValueDefaultOdbPolicy() {
		return propertyFileValueDefaultOdbPolicy;
	}

	public void setPropertyFileValueDefaultOdbPolicy(String propertyFileValueDefaultOdbPolicy) {
		this.propertyFileValueDefaultOdbPolicy = propertyFileValueDefaultOdbPolicy;
	}

	/** The Office 365 (OneDrive) default policy, the same value as the ODB default policy. */
	public String getPropertyFileValueDefaultO365PolicyName() {
		return propertyFileValueDefaultOdbPolicy;
	}

	public String getPropertyFileValueDefaultExchangePolicy() {
		return propertyFileValueDefaultExchangePolicy;
	}

	public void setPropertyFileValueDefaultExchangePolicy(String propertyFileValueDefaultExchangePolicy) {
		this.propertyFileValueDefaultExchangePolicy = propertyFileValueDefaultExchangePolicy;
	}

	/**
	 * Reads the SharePoint default policy, whose setter is setPropertyFileDefaultSharepointPolicy.
	 */
	public String getPropertyFileValueDefaultSpPolicy() {
		return propertyFileDefaultSharepointPolicy;
	}

	public void setPropertyFileDefaultSharepointPolicy(String propertyFileDefaultSharepointPolicy) {
		this.propertyFileDefaultSharepointPolicy = propertyFileDefaultSharepointPolicy;
	}

	public String getDefaultGmailPolicy() {
		return defaultGmailPolicy;
	}

	public void setDefaultGmailPolicy(String defaultGmailPolicy) {
		this.defaultGmailPolicy = defaultGmailPolicy;
	}

	public String getDefaultGdrivePolicyName() {
		return defaultGdrivePolicyName;
	}

	public void setDefaultGdrivePolicyName(String defaultGdrivePolicyName) {
		this.defaultGdrivePolicyName = defaultGdrivePolicyName;
	}

	/** The mount point, ending with a separator; the server-wide one when none is stored. */
	public String getPropertyFileValueParacloudMountPoint() {
		// Null or whitespace falls back to the server-wide mount point; e.g. a stored "/data/zc"
		// becomes "/data/zc/".
		String mountPoint = propertyFileValueParacloudMountPoint;
		if (mountPoint == null || mountPoint.trim().isEmpty()) {
			mountPoint = defaultMountPoint;
		}
		// One separator is added only when missing; a stored "/data/zc/" is returned as it is.
		return mountPoint.endsWith(PATH_SEPARATOR) ? mountPoint : mountPoint + PATH_SEPARATOR;
	}

	public void setPropertyFileValueParacloudMountPoint(String propertyFileValueParacloudMountPoint) {
		this.propertyFileValueParacloudMountPoint = propertyFileValueParacloudMountPoint;
	}

	/** The cloud's own folder under the mount point, e.g. /zallavia/acme/. */
	public String getPropertyFileValueZallaviaFolderBasePath(String cloudName) {
		// The cloud name is inserted as given, without trimming or checks; the result always ends
		// with a separator.
		return getPropertyFileValueParacloudMountPoint() + cloudName + PATH_SEPARATOR;
	}

	/** Folder of the cloud's backups, e.g. /zallavia/acme/backup/. */
	public String getPropertyFileValueZallaviaBackupFolderBasePath(String cloudName) {
		// Built on the cloud folder, e.g. mount "/data/zc" and cloud acme give
		// /data/zc/acme/backup/.
		return getPropertyFileValueZallaviaFolderBasePath(cloudName) + "backup" + PATH_SEPARATOR;
	}

	/** Folder under which each device gets its upload folder, e.g. /zallavia/acme/upload/. */
	public String getPropertyFileValueDefaultUploadPath(String cloudName) {
		// Also built on the cloud folder, so it moves along when the stored mount point changes.
		return getPropertyFileValueZallaviaFolderBasePath(cloudName) + "upload" + PATH_SEPARATOR;
	}

	public boolean getPropertyFileValueEmailsToadminsOnly() {
		return propertyFileValueEmailsToadminsOnly;
	}

	public void setPropertyFileValueEmailsToadminsOnly(String propertyFileValueEmailsToadminsOnly) {
		// Any text other than "true" in any case, null included, stores false.
		this.propertyFileValueEmailsToadminsOnly = Boolean.parseBoolean(propertyFileValueEmailsToadminsOnly);
	}

	/** The stored maximum crawl hits; the server-wide default when none is stored or it is not positive. */
	public int getMaxCrawlHitCount() {
		// Null, non-numeric, zero and negative values all fall back; e.g. "250" gives 250, while
		// "0" or "abc" give the default, 100 unless configured.
		if (propertyFileValueMaxCrawlHit != null) {
			try {
				int maxCrawlHit = Integer.parseInt(propertyFileValueMaxCrawlHit.trim());
				if (maxCrawlHit > 0) {
					return maxCrawlHit;
				}
			} catch (NumberFormatException e) {
				logger.debug("max crawl hit is not a number: " + propertyFileValueMaxCrawlHit);
			}
		}
		return defaultMaxCrawlHitCount;
	}

	public void setPropertyFileValueMaxCrawlHit(String propertyFileValueMaxCrawlHit) {
		this.propertyFileValueMaxCrawlHit = propertyFileValueMaxCrawlHit;
	}

	/**
	 * The setters from here on store the given text as it is, with no parsing, trimming or
	 * default.
	 */
	public void setPropertyFileValueAdfsUrl(String propertyFileValueAdfsUrl) {
		this.propertyFileValueAdfsUrl = propertyFileValueAdfsUrl;
	}

	public void setPropertyFileValueAllowAdminToRestoreAll(String propertyFileValueAllowAdminToRestoreAll) {
		this.propertyFileValueAllowAdminToRestoreAll = propertyFileValueAllowAdminToRestoreAll;
	}

	public void setPropertyFileValueBkpEmailGroupName(String propertyFileValueBkpEmailGroupName) {
		this.propertyFileValueBkpEmailGroupName = propertyFileValueBkpEmailGroupName;
	}

	public void setPropertyFileValueBkpSupportEmail(String propertyFileValueBkpSupportEmail) {
		this.propertyFileValueBkpSupportEmail = propertyFileValueBkpSupportEmail;
	}

	public void setPropertyFileValueBkpSyncEmailGroupName(String propertyFileValueBkpSyncEmailGroupName) {
		this.propertyFileValueBkpSyncEmailGroupName = propertyFileValueBkpSyncEmailGroupName;
	}

	public void setPropertyFileValueBkpSyncSupportEmail(String propertyFileValueBkpSyncSupportEmail) {
		this.propertyFileValueBkpSyncSupportEmail = propertyFileValueBkpSyncSupportEmail;
	}

	public void setPropertyFileValueClientDownloadPath(String propertyFileValueClientDownloadPath) {
		this.propertyFileValueClientDownloadPath = propertyFileValueClientDownloadPath;
	}

	public void setPropertyFileValueClientMailName(String propertyFileValueClientMailName) {
		this.propertyFileValueClientMailName = propertyFileValueClientMailName;
	}

	public void setPropertyFileValueClientSupportMailName(String propertyFileValueClientSupportMailName) {
		this.propertyFileValueClientSupportMailName = propertyFileValueClientSupportMailName;
	}

	public void setPropertyFileValueEmailDomainCheck(String propertyFileValueEmailDomainCheck) {
		this.propertyFileValueEmailDomainCheck = propertyFileValueEmailDomainCheck;
	}

	public void setPropertyFileValueIsCrawlEnabled(String propertyFileValueIsCrawlEnabled) {
		this.propertyFileValueIsCrawlEnabled = propertyFileValueIsCrawlEnabled;
	}

	public void setPropertyFileValueIsShareFileNameEnabled(String propertyFileValueIsShareFileNameEnabled) {
		this.propertyFileValueIsShareFileNameEnabled = propertyFileValueIsShareFileNameEnabled;
	}

	public void setPropertyFileValueMaxRetryChunkUpdate(String propertyFileValueMaxRetryChunkUpdate) {
		this.propertyFileValueMaxRetryChunkUpdate = propertyFileValueMaxRetryChunkUpdate;
	}

	public void setPropertyFileValueMigrationOu(String propertyFileValueMigrationOu) {
		this.propertyFileValueMigrationOu = propertyFileValueMigrationOu;
	}

	public void setPropertyFileValueParacloudCloudnameFile(String propertyFileValueParacloudCloudnameFile) {
		this.propertyFileValueParacloudCloudnameFile = propertyFileValueParacloudCloudnameFile;
	}

	public void setPropertyFileValueParacloudType(String propertyFileValueParacloudType) {
		this.propertyFileValueParacloudType = propertyFileValueParacloudType;
	}

	public void setPropertyFileValuePgWriteDelayLimit(String propertyFileValuePgWriteDelayLimit) {
		this.propertyFileValuePgWriteDelayLimit = propertyFileValuePgWriteDelayLimit;
	}

	public void setPropertyFileValueReadPreference(String propertyFileValueReadPreference) {
		this.propertyFileValueReadPreference = propertyFileValueReadPreference;
	}

	public void setPropertyFileValueReplicaSafeLimit(String propertyFileValueReplicaSafeLimit) {
		this.propertyFileValueReplicaSafeLimit = propertyFileValueReplicaSafeLimit;
	}

	public void setPropertyFileValueReportDisplayRecords(String propertyFileValueReportDisplayRecords) {
		this.propertyFileValueReportDisplayRecords = propertyFileValueReportDisplayRecords;
	}

	public void setPropertyFileValueScriptsBinDir(String propertyFileValueScriptsBinDir) {
		this.propertyFileValueScriptsBinDir = propertyFileValueScriptsBinDir;
	}

	public void setPropertyFileValueSolrBaseUrl(String propertyFileValueSolrBaseUrl) {
		this.propertyFileValueSolrBaseUrl = propertyFileValueSolrBaseUrl;
	}

	/**
	 * Kept apart from the Solr base URL above; each has its own setter.
	 */
	public void setSolrServerUrl(String solrServerUrl) {
		this.solrServerUrl = solrServerUrl;
	}

	public void setPropertyFileValueSslAuthEnabled(String propertyFileValueSslAuthEnabled) {
		this.propertyFileValueSslAuthEnabled = propertyFileValueSslAuthEnabled;
	}

	public void setPropertyFileValueSupportMail(String propertyFileValueSupportMail) {
		this.propertyFileValueSupportMail = propertyFileValueSupportMail;
	}

	public void setPropertyFileValueSyncEmailGroupName(String propertyFileValueSyncEmailGroupName) {
		this.propertyFileValueSyncEmailGroupName = propertyFileValueSyncEmailGroupName;
	}

	public void setPropertyFileValueVideoThumbnailScript(String propertyFileValueVideoThumbnailScript) {
		this.propertyFileValueVideoThumbnailScript = propertyFileValueVideoThumbnailScript;
	}

	public void setBulkEmailDelay(String bulkEmailDelay) {
		this.bulkEmailDelay = bulkEmailDelay;
	}

	public void setDaysToWaitForNextBackup(String daysToWaitForNextBackup) {
		this.daysToWaitForNextBackup = daysToWaitForNextBackup;
	}

	/**
	 * These boolean switches take the given value directly; none of them has an environment
	 * default.
	 */
	public void setCanUserChangePassword(boolean canUserChangePassword) {
		this.canUserChangePassword = canUserChangePassword;
	}

	public void setCanAdminChangeUserPassword(boolean canAdminChangeUserPassword) {
		this.canAdminChangeUserPassword = canAdminChangeUserPassword;
	}

	public void setPasswordChangeEnforce(boolean passwordChangeEnforce) {
		this.passwordChangeEnforce = passwordChangeEnforce;
	}

	public void setHideStorageSizeInCloud(boolean hideStorageSizeInCloud) {
		this.hideStorageSizeInCloud = hideStorageSizeInCloud;
	}

	public void setHideStorageSizeOnServer(boolean hideStorageSizeOnServer) {
		this.hideStorageSizeOnServer = hideStorageSizeOnServer;
	}

	/**
	 * Minutes, stored with no range check; it stays 0 until this is called.
	 */
	public void setAccessCodeExpiryTimeInMins(int accessCodeExpiryTimeInMins) {
		this.accessCodeExpiryTimeInMins = accessCodeExpiryTimeInMins;
	}
}
