/*
 * Gives controllers shared request checks that turn results from the authorization, license,
 * access-control and device services into HTTP status codes on the response, plus a boolean
 * telling the caller whether to continue. It also registers directory users on first use: it
 * checks the overall and per-product license limits, then calls the user-management service and
 * writes an audit record. The class holds only injected services and constants, and per-cloud
 * settings are read from the registry by cloud id on each call. getAuthToken runs the internal
 * token check and falls back to JWT validation. getTokenValidationResponseStatusCode must run
 * after an authorization check, because it reads the status that check wrote.
 */
package com.zallavia.bluvault.udc.controller;

import com.zallavia.auth.token.AzureJwtValidator;
import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.sync.element.BluKryptElement;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.bluvault.udc.service.AlertHistoryService;
import com.zallavia.bluvault.udc.service.EventHubManagementService;
import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.response.ResponseHandler;
import com.zallavia.helper.utils.Base64TextDecoder;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.IdentityProviderSettingsElement;
import com.zallavia.paracloud.element.LdapUserElement;
import com.zallavia.paracloud.util.DateUtil;
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.FileInfo;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * common functionalities for all Controller
 *
 *
 */
public abstract class BaseController extends ResponseHandler {

	/**
	 * Static because the static printLogs writes through it as well as the instance methods.
	 */
	private static Logger logger = LogManager.getLogger(BaseController.class);

	/**
	 * Format templates with one %s each. validToken fills the issuer and key-set templates with
	 * the gateway tenant id and the audience template with the gateway client id.
	 */
	private static final String ISSUER = "https://sts.windows.net/%s/";
	private static final String JWKS_URI = "https://login.microsoftonline.com/%s/discovery/v2.0/keys";
	private static final String AUDIENCE = "api://%s";

	/**
	 * Injected collaborators. The class keeps no per-request fields, so every helper works only
	 * from its arguments, these services and the registry.
	 */
	@Autowired
	protected AuthorizationService authorizationService;

	@Autowired
	private MiniCloudAccessControlService miniCloudAccessControlService;

	@Autowired
	protected AlertHistoryService ahservice;

	@Autowired
	private AADManagementService aadManagementService;

	@Autowired
	private DeviceAndUserSecurityService deviceAndUserSecurityService;

	@Autowired
	private UserManagementService managementService;

	@Autowired
	private AuditHistoryService auditHistoryService;

	@Autowired
	private CloudMailService cloudMailService;

	/**
	 * Per-cloud configuration looked up with get(cloudId). It supplies the brevity-logging flag,
	 * the auth-token validation switch, the base folder path and the default policy names used
	 * below.
	 */
	@Autowired
	CloudConfigRegistry registry;

	@Autowired
	private EventHubManagementService eventHubManagementService;

	protected static final String XML_VIEW = "xmlview";
	protected static final String HTTP_ERROR_MESSAGE = "errorMessage";
	/**
	 * Values for the type argument of checkIfUserIsValid. Any other value falls through to a 401.
	 */
	protected static final int BACKUP_USER = 0;
	protected static final int SYNC_USER = 1;

	protected static final String GZIP_VIEW = "xmlview";
	protected static final String JSON_VIEW = "jsonview";

	protected static final String APLLICATION_XML = "application/xml";
	/**
	 * Prefix for exception log lines in the migration and email helpers.
	 */
	private static final String EXCEPTION = " Exception  :";
	/**
	 * Compared without case against CloudCustomisableDetails names to switch on sync or backup
	 * licensing for a migrated user.
	 */
	private static final String SYNC_ENABLED = "Sync Enabled";

	private static final String BACKUP_ENABLED = "Backup Enabled";

	protected static final String PORTAL = "Portal";
	protected static final String CMDLINE = "command line";

	/**
	 * Closes the request body stream. An IOException is only logged at debug level, so callers
	 * never see it.
	 */
	protected void closeInputStreamIfExists(HttpServletRequest request) {
		try {
			if (request.getInputStream() != null) {
				request.getInputStream().close();
			}
		} catch (IOException e) {
			logger.debug("", e);
		}
	}

	/**
	 * Access is granted at once when sourceParams holds a single element. Otherwise
	 * sourceParams[1] names the operation checked by the access-control service, and a refusal
	 * sets 453 and returns false. An empty array is not allowed: with length 0 the shortcut is
	 * skipped and indexing [1] throws ArrayIndexOutOfBoundsException.
	 */
	protected boolean validateMiniCloudByName(HttpServletResponse response, int cloudId, String cloudName, User user,
			String[] sourceParams) {

		if (sourceParams.length == 1
				|| miniCloudAccessControlService.validateMiniCloudOperationAccessForUser(cloudId, cloudName, user,
						sourceParams[1])) {

			return true;
		} else {

			response.setStatus(453);
			return false;
		}

	}

	/**
	 * Same rule as the User overload; the user is passed to the access-control service as a plain
	 * string.
	 */
	protected boolean validateMiniCloudByName(HttpServletResponse response, int cloudId, String cloudName,
			String user, String[] sourceParams) {

		if (sourceParams.length == 1
				|| miniCloudAccessControlService.validateMiniCloudOperationAccessForUser(cloudId, cloudName, user,
						sourceParams[1])) {

			return true;
		} else {

			response.setStatus(453);
			return false;
		}

	}

	/**
	 * Fills in and returns a new ErrorElement, so concurrent requests do not share one. An empty
	 * message becomes "Invalid Request." and an empty code becomes "500".
	 */
	public ErrorElement createErrorElement(String errorCode, String message) {
		ErrorElement errorElement = new ErrorElement();

		// hasText treats null, empty and whitespace-only text alike, so "  " also falls back to
		// the default message; the same holds for the code below.
		if (StringUtils.hasText(message)) {
			errorElement.setMessage(message);
		} else {
			errorElement.setMessage("Invalid Request.");
		}

		if (StringUtils.hasText(errorCode)) {
			errorElement.setResponseCode(errorCode);
		} else {
			errorElement.setResponseCode("500");
		}

		return errorElement;

	}

	/**
	 * Default-only variant, giving the same result as createErrorElement(null, null).
	 */
	public ErrorElement createErrorElement() {
		ErrorElement errorElement = new ErrorElement();

		errorElement.setMessage("Invalid Request.");
		errorElement.setResponseCode("500");

		return errorElement;
	}

	/**
	 * set the response headers after successful execution of the request .
	 * 
	 * @param response
	 */
	public void setSuccessResponseFields(HttpServletResponse response) {
		// Only the status is set; the body and headers are left to the caller.
		response.setStatus(200);
	}

	/**
	 * Checks the cloud license and returns whether continuation required or not
	 * 
	 * @param cloudLicense
	 * @param response
	 * @return
	 */
	public boolean checkLicense(CloudLicenseTo cloudLicense, HttpServletResponse response) {
		/*
		 * 1500 LICENSE_VALID 1501 LICENSE_EXPIRED 1502 TOTAL_SPACE_UTILIZED 1503
		 * DEVICE_ALLOCATION_EXCEEDED 1504 CLOUD_BLOCKED 1509 INVALID_LICENSE
		 * 
		 */
		if (cloudLicense == null) {
			// A null license ends with 400 before the registry lookup below, which reads the cloud
			// from the license.
			logger.error("..... cloudlicense is null .... ");
			response.setStatus(400);
			return false;
		}
		int code = cloudLicense.getCloudLicenseStatus();
		// The registry lookup runs on every call. The debug line is dropped when the cloud's
		// brevity-logging flag is set.
		printLogs(
				"..... cloudlicense is not null  error code .... " + code,
				registry.get(cloudLicense.getCloud().getCloudId()).isBrevityLogging());

		// Maps each license code to an HTTP status and returns true only for 1500. Example: 1503
		// sets 417 and returns false. Any unlisted code, such as 1535, sets 400. In this overload
		// 1525 maps to 403.
		switch (code) {
		case 1500:
			return true;
		case 1501:
			response.setStatus(416);
			return false;
		case 1502:
			response.setStatus(418);
			return false;
		case 1503:
			response.setStatus(417);
			return false;
		case 1504:
			response.setStatus(419);
			return false;
		case 1509:
			response.setStatus(401);
			return false;

		case 1520:
			response.setStatus(420);
			return false;
		case 1521:
			response.setStatus(421);
			return false;
		case 1522:
			response.setStatus(423);
			return false;

		case 1525:
			response.setStatus(403);
			return false;
		default:
			response.setStatus(400);
			return false;
		}
	}

	/**
	 * Checks the cloud license and returns whether continuation required or not
	 * 
	 * @param code
	 * @param response
	 * @return
	 */
	public boolean checkLicense(int code, HttpServletResponse response) {
		/*
		 * 1500 LICENSE_VALID 1501 LICENSE_EXPIRED 1502 TOTAL_SPACE_UTILIZED 1503
		 * DEVICE_ALLOCATION_EXCEEDED 1504 CLOUD_BLOCKED 1509 INVALID_LICENSE 1522
		 * SITE_LIMIT_REACHED
		 * 
		 */

		switch (code) {
		// Same mapping as the license-object overload, except that 1525, 1535 and 1537 all set
		// 417. An unlisted code returns false without setting a status, so whatever an earlier
		// step wrote stays on the response. Example: 1522 sets 423.
		case 1500:
			return true;
		case 1501:
			response.setStatus(416);
			return false;
		case 1502:
			response.setStatus(418);
			return false;
		case 1503:
		case 1525:
			response.setStatus(417);
			return false;
		case 1504:
			response.setStatus(419);
			return false;
		case 1509:
			response.setStatus(401);
			return false;

		case 1520:
			response.setStatus(420);
			return false;
		case 1521:
			response.setStatus(421);
			return false;
		case 1522:
			response.setStatus(423);
			return false;
		case 1535:
			response.setStatus(417);
			return false;
		case 1537:
			response.setStatus(417);
			return false;
		default:
			return false;
		}
	}

	/**
	 * Adds filenames to the searchindex table , to be used in search feature only if
	 * search_enabled column in cloud table is 1
	 * 
	 * @param cloud
	 * @param searchIndexs
	 */
	protected void addSearchIndexToTable(Cloud cloud, List<SearchIndex> searchIndexs) {
		// Only the value 1 enables indexing. Any other value skips the write without a log or
		// status change.
		if (cloud.getContentSearchEnabled() == 1) {
			ahservice.addFilesToTable(searchIndexs, cloud.getCloudName());
		}
	}
	
	/**
	 * Adds filenames to the searchindex table , to be used in search feature only if
	 * search_enabled column in cloud table is 1
	 * 
	 * @param cloud
	 * @param searchIndexs
	 */
	protected void addSearchIndexToTable(Cloud cloud, SearchIndex searchIndexs) {
		if (cloud.getContentSearchEnabled() == 1) {
			ahservice.addFileToTable(searchIndexs, cloud.getCloudName());
		}
	}

	/**
	 * validates the token of supplied username and cloudName from scsf
	 * 
	 * @param cloudId
	 * @param cloudName
	 * @param token
	 * @param response
	 * @param userName
	 * @return
	 */
	protected boolean performAuthorization(int cloudId, String cloudName, String token, HttpServletResponse response,
			String userName) {
		// The token service returns a small integer status, which the switch below turns into an
		// HTTP status. getTokenValidationResponseStatusCode can later read the status written
		// here.
		int status = authorizationService.validateToken(cloudId, cloudName, token, userName);

		printLogs(cloudName + "  Validate ######  status " + status,
				registry.get(cloudId).isBrevityLogging());
		// 0 passes. 1 gives 401, 2 gives 421, 3 gives 424 and 4 gives 420. Anything else gives
		// 401.
		switch (status) {
		case 1:
			logger.debug("  Validate ######  UNAUTHORIZED ");
			response.setStatus(401);
			return false;
		case 2:
			logger.debug("  Validate ######  TOKEN_EXPIRED ");
			response.setStatus(421);
			return false;
		case 0:
			return true;
		case 3:
			logger.debug("  Validate ######  MULTIPLE_USER_LOGIN ");
			response.setStatus(424);
			return false;
		case 4:
			logger.debug("  Validate ######  USER_BLOCKED ");
			response.setStatus(420);
			return false;
		default:
			logger.debug("  Validate ######  HTTP_UNAUTHORIZED ");
			response.setStatus(401);
			return false;
		}

	}

	/**
	 * Variant that also passes the loaded User to the token service. It adds status 5, which maps
	 * to 400, and logs only in the default branch.
	 */
	protected boolean performAuthorization(int cloudId, String cloudName, String token, User user,
			HttpServletResponse response, String userName) {
		int status = authorizationService.validateToken(cloudId, cloudName, token, user, userName);

		switch (status) {
		case 0:
			return true;
		case 1:
			response.setStatus(401);
			return false;
		case 2:
			response.setStatus(421);
			return false;
		case 3:
			response.setStatus(424);
			return false;
		case 4:
			response.setStatus(420);
			return false;
		case 5:
			response.setStatus(400);
			return false;
		default:
			response.setStatus(401);
			logger.debug("HTTP Authorization error");
			return false;
		}

	}

	/**
	 * Variant taking an AuthorizationTokens object. Only codes 0 to 3 are distinguished, so a 4
	 * here falls to the default 401 rather than 420.
	 */
	protected boolean performAuthorization(int cloudId, String cloudName, AuthorizationTokens token,
			HttpServletResponse response, String userName) {
		int status = authorizationService.validateToken(cloudId, cloudName, token, userName);

		switch (status) {
		case 0:
			return true;
		case 1:
			response.setStatus(401);
			return false;
		case 2:
			response.setStatus(421);
			return false;
		case 3:
			response.setStatus(424);
			return false;
		default:
			response.setStatus(401);
			logger.debug("HTTP Authorization error");
			return false;
		}

	}

	/**
	 * Check if the user is valid for respective operation based on type
	 * 
	 * @param user
	 * @param type
	 * @param response
	 * @return
	 */

	protected boolean checkIfUserIsValid(User user, int type, HttpServletResponse response) {

		// Super admins pass every type before the type is examined.
		if (user.isSuperAdmin()) {
			return true;
		}

		if (type == BACKUP_USER) {

			// Any one backup product or the admin flag is enough for the backup type. A backup
			// user matching none of them reaches the 401 after the if-chain.
			if (user.isBackupEnabled() || user.isServerBackupEnabled() || user.isOnedriveBkpEnabled()
					|| user.isExchangeBkpEnabled() || user.isAdmin() || user.isGmailBkpEnabled()) {
				return true;
			}

		} else if (type == SYNC_USER) {
			if (user.isSyncEnabled()) {
				return true;
			} else {
				logger.debug("Invalid user type");
				response.setStatus(401);
				return false;
			}
		}
		// Reached by a backup user with no qualifying flag and by any type other than BACKUP_USER
		// or SYNC_USER.
		response.setStatus(401);
		return false;

	}

	protected boolean checkIfDeviceIsAttached(int cloudId, String cloudName, HttpServletResponse response) {
		// The device counts as attached when the cloud's configured base folder for cloudName
		// exists on the local file system. If it does not, the method sets 427.
		if (new File(registry.get(cloudId).getPropertyFileValueZallaviaFolderBasePath(cloudName))
				.exists()) {
			return true;
		} else {
			response.setStatus(427);
			return false;
		}
	}

	protected String decodeBase64UTFString(String encodedString) {
		// getAuthToken uses this to decode the Base64 user name before authorization.
		return Base64TextDecoder.decodeBase64Auto(encodedString);

	}

	protected String encodeBase64UTFString(String plainText) {
		// Starts as the input, so if UTF-8 encoding fails the plain text is returned unencoded. A
		// null input throws NullPointerException at getBytes.
		String encodedString = plainText;
		try {
			encodedString = Base64.encodeBase64String(plainText.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			logger.debug("UnsupportedEncodingException", e);
		}
		return encodedString;
	}

	protected int getTokenValidationResponseStatusCode(HttpServletResponse response) {
		// Reads the status that a preceding authorization check wrote and turns it into an
		// application code. 401 gives 1210, 420 gives 1520, 421 gives 1201, and any other status
		// gives 1210. A raw status of 3 is rewritten to 424 and yields 1213.
		int status = response.getStatus();
		switch (status) {
		case 3:
			logger.debug("  Validate ######  MULTIPLE_USER_LOGIN ");
			response.setStatus(424);
			return 1213;
		case 401:
			return 1210;
		case 420:
			return 1520;
		case 421:
			return 1201;
		default:
			return 1210;

		}

	}

	public static void printLogs(String log, boolean isBrevityLogging) {
		// When isBrevityLogging is true the message is dropped; otherwise it goes to debug.
		if (!isBrevityLogging) {
			logger.debug(log);
		}

	}

	/**
	 * Looks up the directory user with the supplied credentials, works out which products they may
	 * get, and checks each one against license limits. It then registers the user through
	 * createUserFromLdap. It returns true only when a user was created. A failed lookup or an
	 * empty product type returns false without setting a status.
	 */
	public boolean migrateUserFromAAD(String userPrincipleName, String password, CloudLicenseTo cl, Cloud cloud,
			String cloudName, HttpServletResponse response) {
		
		boolean success = false;
		AADUserElement aaDUserRequestElement = new AADUserElement();
		aaDUserRequestElement.setPassword(password);
		aaDUserRequestElement.setUserName(userPrincipleName);

		//finding user from aad using logged in credentials
		AADUserElement aadUser = (AADUserElement) aadManagementService.getAADUser(cloud, userPrincipleName, password);

		// A null user or an empty product type goes to the else branch at the end and is logged as
		// a failed login.
		if (aadUser != null && !StringUtils.isEmpty(aadUser.getProductType())) {
			if (StringUtils.isEmpty(aadUser.getProductType())) {
				logger.debug("User not part of any product");
				return success;
			}

			// here checking user license
			int cloudId = cloud.getCloudId();
			boolean isSyncEnabled = false;
			boolean isBackupEnabled = false;
			boolean odbBkpEnabled = false;
			boolean exchangeBkpEnabled = false;
			boolean site = false;
			boolean gmailBkpEnabled = false;
			boolean gdriveBkpEnabled = false;

			// Each product flag turns on when the cloud's customisable details contain its name,
			// compared without case. Duplicate entries just set the same flag again. Example:
			// details "Sync Enabled" and "GMAIL Backup Enabled" switch on only isSyncEnabled and
			// gmailBkpEnabled.
			List<CloudCustomisableDetails> list = cl.getCloud().getCloudCustomisableDetails();
			for (CloudCustomisableDetails customisableDetails : list) {

				if (customisableDetails.getName().equalsIgnoreCase(SYNC_ENABLED)) {
					isSyncEnabled = true;
				}
				if (customisableDetails.getName().equalsIgnoreCase(BACKUP_ENABLED)) {
					isBackupEnabled = true;
				}

				if ("OneDrive Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
					odbBkpEnabled = true;
				}

				if ("Exchange Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
					exchangeBkpEnabled = true;
				}

				if ("GMAIL Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
					gmailBkpEnabled = true;
				}

				if ("GDRIVE Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
					gdriveBkpEnabled = true;
				}

				if ("Sharepoint Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
					site = true;
				}
			}

			// The user's product type narrows the cloud flags. SYNC clears backup, BACKUP clears
			// sync, and any other non-empty type keeps both. Example: type "SYNC" with both
			// details present leaves only sync to be checked.
			if ("SYNC".equalsIgnoreCase(aadUser.getProductType())) {
				isBackupEnabled = false;
			}

			if ("BACKUP".equalsIgnoreCase(aadUser.getProductType())) {
				isSyncEnabled = false;
			}

			// The overall user limit is checked first. If it fails, the admins are emailed, the
			// method returns false at once and no per-product check runs. checkLicense has already
			// written the HTTP status for the code.
			int code = deviceAndUserSecurityService.validateUserRestrictions(cloud.getCloudId(),
					cloudName, cl.getCloud());

			if (!checkLicense(code, response)) {
				logger.debug("USER LIMIT REACHED........");
				sendEmailForUserLimitExceded(cloud, cloudName, userPrincipleName, "User");
				return success;
			}

			// Each per-product limit below only clears its own flag instead of aborting, so a user
			// can still be created with the products that fit. Gmail and Google Drive failures
			// send no email.
			if (isSyncEnabled) {
				code = deviceAndUserSecurityService.validateSyncUserRestrictions(cloud.getCloudId(),
						cloudName, cl.getCloud());

				if (!checkLicense(code, response)) {
					logger.debug(" SYNC USER LIMIT REACHED........");
					sendEmailForUserLimitExceded(cloud, cloudName, userPrincipleName, "Sync User");
					isSyncEnabled = false;
				}
			}
			if (isBackupEnabled) {
				code = deviceAndUserSecurityService.validateBackupUserRestrictions(cloud.getCloudId(),
						cloudName, cl.getCloud());

				if (!checkLicense(code, response)) {
					logger.debug("BACKUP USER LIMIT REACHED........");
					sendEmailForUserLimitExceded(cloud, cloudName, userPrincipleName, "Backup User");
					isBackupEnabled = false;
				}
			}

			if (exchangeBkpEnabled) {
				code = deviceAndUserSecurityService.validateExchangeUserRestrictions(cloud.getCloudId(),
						cl.getCloud());

				if (!checkLicense(code, response)) {
					logger.debug("Office USER LIMIT REACHED........");
					sendEmailForUserLimitExceded(cloud, cloudName, userPrincipleName, "Office Backup User");
					exchangeBkpEnabled = false;
				}
			}

			if (odbBkpEnabled) {
				code = deviceAndUserSecurityService.validateOnedriveUserRestrictions(cloud.getCloudId(),
						cl.getCloud());

				if (!checkLicense(code, response)) {
					logger.debug("Office USER LIMIT REACHED........");
					sendEmailForUserLimitExceded(cloud, cloudName, userPrincipleName, "Office Backup User");
					odbBkpEnabled = false;
				}
			}

			if (gmailBkpEnabled) {
				code = deviceAndUserSecurityService.validateGmailUserRestrictions(cloud.getCloudId(),
						cl.getCloud());

				if (!checkLicense(code, response)) {
					logger.debug("GMAIL BACKUP USER LIMIT REACHED........");
					gmailBkpEnabled = false;
				}
			}

			if (gdriveBkpEnabled) {
				code = deviceAndUserSecurityService.validateGdriveUserRestrictions(cloud.getCloudId(),
						cl.getCloud());

				if (!checkLicense(code, response)) {
					logger.debug("GDRIVE BACKUP USER LIMIT REACHED........");
					gdriveBkpEnabled = false;
				}
			}

			if (site) {
				code = deviceAndUserSecurityService.validateSPUserRestrictions(cloud.getCloudId(),
						cl.getCloud());

				if (!checkLicense(code, response)) {
					logger.debug("SITE LIMIT REACHED........");
					sendEmailForUserLimitExceded(cloud, cloudName, userPrincipleName, "Office Backup User");
					site = false;
				}
			}

			// Once every flag has been cleared, whether by the cloud details, the product type or
			// the limits, no user is created. The response keeps whatever status the last failing
			// checkLicense set, if any.
			if (!isSyncEnabled && !isBackupEnabled && !exchangeBkpEnabled && !odbBkpEnabled && !site && !gmailBkpEnabled && !gdriveBkpEnabled) {
				logger.debug("..USER LIMIT REACHED........");
				return false;
			}

			// setting logged in user into LdapUserElement for register in udc
			LdapUserElement ldapUserElement = new LdapUserElement();
			ldapUserElement.setUserName(aadUser.getUserPrincipalName());
			if (StringUtils.isEmpty(aadUser.getMail())) {
				ldapUserElement.setEmailId(aadUser.getUserPrincipalName());
			} else {
				ldapUserElement.setEmailId(aadUser.getMail());
			}

			ldapUserElement.setDisplayName(aadUser.getDisplayName());

			// Backup and sync policies from the directory user win when they are non-null;
			// otherwise the cloud's configured defaults apply. The Office 365, Gmail and Google
			// Drive policies here always come from configuration.
			ldapUserElement.setDefaultPolicy(
					aadUser.getDefaultPolicy() != null ? aadUser.getDefaultPolicy() : registry.get(cloudId).getPropertyFileValueDefaultBkpPolicy());
			ldapUserElement.setDefaultSyncPolicy(aadUser.getDefaultSyncPolicy() != null ? aadUser.getDefaultSyncPolicy()
					: registry.get(cloudId).getPropertyFileValueDefaultSyncPolicy());
			ldapUserElement.setDefaultO365Policy(
					registry.get(cloudId).getPropertyFileValueDefaultO365PolicyName());

			ldapUserElement.setLocation(aadUser.getOfficeLocation());
			ldapUserElement.setDepartment(aadUser.getDepartment());

			ldapUserElement.setDefaultGmailPolicy(registry.get(cloudId).getDefaultGmailPolicy());
			ldapUserElement.setDefaultGdrivePolicyName(
					registry.get(cloudId).getDefaultGdrivePolicyName());
			ldapUserElement.setAccountStatus(true);

			// Logged in user is Registering in UDC
			boolean userCreated = false;
			try {
				// A thrown exception sets 401 and leaves userCreated false, so the method returns
				// false and writes no audit record.
				userCreated = managementService.createUserFromLdap(cloud.getCloudId(), cloudName,
						ldapUserElement, "AUTO", isSyncEnabled, isBackupEnabled, odbBkpEnabled, exchangeBkpEnabled,  gmailBkpEnabled, gdriveBkpEnabled);

			} catch (Exception e) {
				logger.trace(EXCEPTION + e);
				logger.error(EXCEPTION + e.getMessage());
				response.setStatus(401);
				success = false;
			}

			if (userCreated) {

				// The audit statistic is written only after a successful creation and is stamped
				// with the current time.
				auditHistoryService.saveStatisticToDatabase(cloud.getCloudId(), cloudName, "migrated", "Auto",
						ldapUserElement.getUserName(), "Agent",System.currentTimeMillis());
				success = true;
			}
		} else {
			logger.debug("Fail to login for " + userPrincipleName);
		}
		return success;
	}

	/**
	 * Builds one mail addressed to every admin of the cloud. If loading the admins fails, the
	 * error is logged and the mail is still sent with an empty recipient list. userLicense names
	 * the limit that was hit and is sent as the support description.
	 */
	private void sendEmailForUserLimitExceded(Cloud cloud, String cloudName, String userName, String userLicense) {
		EmailProps email = new EmailProps();
		email.setCloudName(cloud.getCloudName());
		int cloudId = cloud.getCloudId();

		List<EmailRecipent> emailRecipents = new ArrayList<>();
		email.setAction("user-limit-reached");
		// sending email for user limit exceeded
		EmailRecipent emailRecipent = new EmailRecipent();
		try {
			List<User> allAdmins = managementService.getAllAdmins(cloudId, cloudName);

			for (User adminUser : allAdmins) {
				emailRecipent = new EmailRecipent();
				emailRecipent.setUserName(adminUser.getUserName());
				emailRecipent.setEmail(adminUser.getEmailId());
				emailRecipents.add(emailRecipent);
			}
		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
		}
		logger.debug("Toatal email recipents count...:" + emailRecipents.size());
		email.setActionBy("");
		// The start date is the current time, formatted by DateUtil.getDateInddMMMyyyy.
		email.setStartDate(DateUtil.getDateInddMMMyyyy(System.currentTimeMillis()));
		email.setDeviceName(userName);
		email.setRecipents(emailRecipents);
		email.setToUser(true);
		email.setBodyData("EndPoint");
		email.setSupportDescription(userLicense);
		email.setUserName(userName);
		email.setActionOn(userName);
		email.setUserName(userName);
		cloudMailService.sendMail(cloud, email);
	}

	/**
	 * Registers a directory user the caller has already fetched. When
	 * isCheckForCustomizabledetails is true, products come from the cloud's customisable details
	 * narrowed by product type. When it is false, they come straight from the user's own flags.
	 * Unlike the credential overload, limit failures send no emails.
	 */
	public boolean migrateUserFromAAD(AADUserElement aadUser,  CloudLicenseTo cl,
			Cloud cloud, String cloudName, HttpServletResponse response, IdentityProviderSettingsElement aadCredentialsElement, boolean isCheckForCustomizabledetails) {
		
		boolean success = false;
		if (aadUser == null) {
			logger.debug("aadUser user is null ");
			return success;
		}
		boolean isSyncEnabled = false;
		boolean isBackupEnabled = false;
		boolean odbBkpEnabled = false;
		boolean exchangeBkpEnabled = false;
		boolean gmailBkpEnabled = false;
		boolean gdriveBkpEnabled = false;
		boolean sharePointEnabled = false;
		
		if (isCheckForCustomizabledetails) {
			// The product-type requirement applies only on this branch; with the flag false, a
			// user without a product type can still be registered.
			if (StringUtils.isEmpty(aadUser.getProductType())) {
				logger.debug("User not part of any product");
				return success;
			}
			List<CloudCustomisableDetails> list = cl.getCloud().getCloudCustomisableDetails();
			for (CloudCustomisableDetails customisableDetails : list) {

				if (customisableDetails.getName().equalsIgnoreCase(SYNC_ENABLED)) {
					isSyncEnabled = true;
				}
				if (customisableDetails.getName().equalsIgnoreCase(BACKUP_ENABLED)) {
					isBackupEnabled = true;
				}

				
				// OneDrive and Exchange are offered only when the identity-provider settings carry
				// at least one group mapping. A null settings element leaves both off even if the
				// details list them.
				if (aadCredentialsElement != null && !CollectionUtils.isEmpty(aadCredentialsElement.getGroupMapping())) {
					if ("OneDrive Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
						odbBkpEnabled = true;
					}

					if ("Exchange Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
						exchangeBkpEnabled = true;
					}
				}

				if ("GMAIL Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
					gmailBkpEnabled = true;
				}

				if ("GDRIVE Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
					gdriveBkpEnabled = true;
				}
				
				if ("Sharepoint Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
					sharePointEnabled = true;
				}
			}

			if ("SYNC".equalsIgnoreCase(aadUser.getProductType())) {
				isBackupEnabled = false;
			}

			if ("BACKUP".equalsIgnoreCase(aadUser.getProductType())) {
				isSyncEnabled = false;
			}
		}else {
			isSyncEnabled = aadUser.isSyncEnabled();
			isBackupEnabled = aadUser.isBackupEnabled();
			odbBkpEnabled = aadUser.isOnedriveBkpEnabled();
			exchangeBkpEnabled = aadUser.isExchangeBkpEnabled();
			gmailBkpEnabled = aadUser.isGmailBkpEnabled();
			gdriveBkpEnabled = aadUser.isGdriveBkpEnabled();
			sharePointEnabled = aadUser.isSharePointBkpEnabled();
		}

		// A cloud whose getIsUnlimited() is 1 skips every limit check below, so only the
		// none-enabled test can stop registration.
		boolean userCheckRelaxed = cl.getCloud().getIsUnlimited() == 1;

		if (!userCheckRelaxed) {
			// Same order as the credential overload: a failed overall limit aborts, and a failed
			// per-product limit only clears that product's flag.
			int code = deviceAndUserSecurityService.validateUserRestrictions(cloud.getCloudId(),
					cloudName, cl.getCloud());

			if (!checkLicense(code, response)) {
				logger.debug("USER LIMIT REACHED........");
				return success;
			}

			if (isSyncEnabled) {
				code = deviceAndUserSecurityService.validateSyncUserRestrictions(cloud.getCloudId(),
						cloudName, cl.getCloud());

				if (!checkLicense(code, response)) {
					logger.debug(" SYNC USER LIMIT REACHED........");
					isSyncEnabled = false;
				}
			}
			if (isBackupEnabled) {
				code = deviceAndUserSecurityService.validateBackupUserRestrictions(cloud.getCloudId(),
						cloudName, cl.getCloud());

				if (!checkLicense(code, response)) {
					logger.debug("BACKUP USER LIMIT REACHED........");
					isBackupEnabled = false;
				}
			}

			if (exchangeBkpEnabled) {
				code = deviceAndUserSecurityService.validateExchangeUserRestrictions(cloud.getCloudId(),
						cl.getCloud());

				if (!checkLicense(code, response)) {
					logger.debug("Office USER LIMIT REACHED........");
					exchangeBkpEnabled = false;
				}
			}

			if (odbBkpEnabled) {
				code = deviceAndUserSecurityService.validateOnedriveUserRestrictions(cloud.getCloudId(),
						cl.getCloud());

				if (!checkLicense(code, response)) {
					logger.debug("Office USER LIMIT REACHED........");
					odbBkpEnabled = false;
				}
			}

			if (gmailBkpEnabled) {
				code = deviceAndUserSecurityService.validateGmailUserRestrictions(cloud.getCloudId(),
						cl.getCloud());

				if (!checkLicense(code, response)) {
					logger.debug("GMAIL BACKUP USER LIMIT REACHED........");
					gmailBkpEnabled = false;
				}
			}

			if (gdriveBkpEnabled) {
				code = deviceAndUserSecurityService.validateGdriveUserRestrictions(cloud.getCloudId(),
						cl.getCloud());

				if (!checkLicense(code, response)) {
					logger.debug("GDRIVE BACKUP USER LIMIT REACHED........");
					gdriveBkpEnabled = false;
				}
			}

			if (sharePointEnabled) {
				code = deviceAndUserSecurityService.validateSPUserRestrictions(cloud.getCloudId(),
						cl.getCloud());

				if (!checkLicense(code, response)) {
					logger.debug("SITE LIMIT REACHED........");
					sharePointEnabled = false;
				}
			}
		}

		// Reached with all flags false either because none were granted or because every granted
		// one hit its limit. Either way, no user is created.
		if (!isSyncEnabled && !isBackupEnabled && !exchangeBkpEnabled && !odbBkpEnabled  && !gmailBkpEnabled && !gdriveBkpEnabled && !sharePointEnabled) {
			logger.debug("..USER LIMIT REACHED........");
			return false;
		}

		// setting logged in user into LdapUserElement for register in udc
		LdapUserElement ldapUserElement = new LdapUserElement();
		ldapUserElement.setUserName(aadUser.getUserPrincipalName());
		if (StringUtils.isEmpty(aadUser.getMail())) {
			ldapUserElement.setEmailId(aadUser.getUserPrincipalName());
		} else {
			ldapUserElement.setEmailId(aadUser.getMail());
		}

		int cloudId = cloud.getCloudId();
		ldapUserElement.setDisplayName(aadUser.getDisplayName());
		// Every policy here prefers the user's non-null value and falls back to the cloud default,
		// including OneDrive, Exchange, SharePoint, Gmail and Google Drive. Only the Office 365
		// policy always comes from configuration.
		ldapUserElement.setDefaultPolicy(
				aadUser.getDefaultPolicy() != null ? aadUser.getDefaultPolicy() : registry.get(cloudId).getPropertyFileValueDefaultBkpPolicy());
		ldapUserElement.setDefaultSyncPolicy(aadUser.getDefaultSyncPolicy() != null ? aadUser.getDefaultSyncPolicy()
				: registry.get(cloudId).getPropertyFileValueDefaultSyncPolicy());
		ldapUserElement.setDefaultO365Policy(
				registry.get(cloudId).getPropertyFileValueDefaultO365PolicyName());
		ldapUserElement.setDefaultODBPolicy(aadUser.getDefaultOdbPolicy() != null ? aadUser.getDefaultOdbPolicy()
				: registry.get(cloudId).getPropertyFileValueDefaultOdbPolicy());
		ldapUserElement.setDefaultExchangePolicy(aadUser.getDefaultExchangePolicy() != null
				? aadUser.getDefaultExchangePolicy()
				: registry.get(cloudId).getPropertyFileValueDefaultExchangePolicy());
		ldapUserElement.setDefaultSharePointPolicy(aadUser.getDefaultSharepointPolicy() != null
				? aadUser.getDefaultSharepointPolicy()
				: registry.get(cloudId).getPropertyFileValueDefaultSpPolicy());
		ldapUserElement.setDefaultGmailPolicy(aadUser.getDefaultGmailPolicy() != null
				? aadUser.getDefaultGmailPolicy()
				: registry.get(cloudId).getDefaultGmailPolicy());
		ldapUserElement.setDefaultGdrivePolicyName(aadUser.getDefaultGdrivePolicy() != null
				? aadUser.getDefaultGdrivePolicy()
				: registry.get(cloudId).getDefaultGdrivePolicyName());
		ldapUserElement.setLocation(aadUser.getOfficeLocation());
		ldapUserElement.setDepartment(aadUser.getDepartment());
		ldapUserElement.setAccountStatus(true);

		// Logged in user is Registering in UDC
		boolean userCreated = false;
		try {
			// As in the credential overload, an exception sets 401 and the method returns false
			// with no audit record.
			userCreated = managementService.createUserFromLdap(cloud.getCloudId(), cloudName,
					ldapUserElement, "AUTO", isSyncEnabled, isBackupEnabled, odbBkpEnabled, exchangeBkpEnabled, gmailBkpEnabled, gdriveBkpEnabled);

		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			response.setStatus(401);
			success = false;
		}

		if (userCreated) {

			auditHistoryService.saveStatisticToDatabase(cloud.getCloudId(), cloudName, "migrated", "Auto",
					ldapUserElement.getUserName(), "Agent",System.currentTimeMillis());
			success = true;
		}
		return success;
	}

	/**
	 * Copies the element's file metadata into a new FileInfo and uses backupId as its id. The
	 * chunk names are added to a fresh list, so later changes to the list argument do not reach
	 * the FileInfo. A null list throws NullPointerException at addAll.
	 */
	protected FileInfo getFileInfo(BluKryptElement bluKryptElement, String backupId, List<String> list) {
		FileInfo fileInfo = new FileInfo();
		fileInfo.setChunkFiles(new ArrayList<>());
		fileInfo.setFileName(bluKryptElement.getFileName());
		fileInfo.setId(backupId);
		fileInfo.setFilePath(bluKryptElement.getFilePath());
		fileInfo.setDeviceUUID(bluKryptElement.getDeviceUUID());
		fileInfo.setOsType(bluKryptElement.getOsType());
		fileInfo.setUserName(bluKryptElement.getUserName());
		fileInfo.setSize(bluKryptElement.getFileSize());
		fileInfo.getChunkFiles().addAll(list);
		return fileInfo;
	}

	public boolean validToken(String token, int cloudId, HttpServletResponse response) {

		try {

			// Any exception here or below sets 401 and returns false. This covers a null
			// properties object as well as a rejected token.
			ApiGateWayProperties apiGateWayProperties = eventHubManagementService.getApiGateWayProperties(cloudId);
			String issuer = String.format(ISSUER, apiGateWayProperties.getTenantId());
			String jwks_uri = String.format(JWKS_URI, apiGateWayProperties.getTenantId());
			String audience = String.format(AUDIENCE, apiGateWayProperties.getClientId());

			// A validator is built on each call from the three derived values. A rejected token is
			// reported by an exception, which the catch turns into the 401.
			AzureJwtValidator validator = new AzureJwtValidator(jwks_uri, issuer, audience);
			validator.validate(token);
			return true;
		} catch (Exception e) {
			response.setStatus(401);
			e.printStackTrace();
			logger.debug("Failed to validate token....", e);
			return false;
		}
	}
	
	/**
	 * Returns true outright when the cloud's validateAuthToken setting is off. Otherwise the
	 * internal token is tried first, and the Azure token only when that fails, so either one is
	 * enough. Example: the token service returns 1, which sets 401, but a valid azureToken still
	 * gives true.
	 */
	public boolean getAuthToken(String cloudName, int cloudId, String token, HttpServletResponse response,
			String userName, String azureToken) {
		boolean tokenAuthSuccess = true;

		if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
			// The user name arrives Base64-encoded and is decoded before it is passed to
			// performAuthorization. A null or empty name is left as it is.
			userName = decodeBase64UTFString(userName);
		}

		if (registry.get(cloudId).isValidateAuthToken()) {
			if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
				tokenAuthSuccess = false;
			}

			if (!tokenAuthSuccess) {
				if (!validToken(azureToken, cloudId, response)) {
					tokenAuthSuccess = false;
				} else {
					tokenAuthSuccess = true;
				}
			}
		}
		return tokenAuthSuccess;
	}
}
