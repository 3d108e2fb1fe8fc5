package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.dto.AuthorizationDeviceTo;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.bluvault.udc.service.AlertHistoryService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.bluvault.udc.service.impl.UserManagementServiceImpl;
import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.helper.utils.MD5Generator;
import com.zallavia.mt.service.LdapService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.LdapUserElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.AlertHistory;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.Person;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcsd.domain.SyncPolicy;
import jakarta.servlet.http.HttpServletResponse;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class DeviceManagementController extends BaseController {

	private static Logger logger = LogManager.getLogger(DeviceManagementController.class);

	@Autowired
	private DeviceManagementService deviceManagementService;

	@Autowired
	private UserManagementService managementService;
	
	@Autowired
	private AlertHistoryService alertHistoryService;

	@Autowired
	private AuditHistoryService auditHistoryService;

	@Autowired
	private AADManagementService aadManagementService;

	@Autowired
	private LdapService ldapService;

	@Autowired
	private DeviceAndUserSecurityService deviceAndUserSecurityService;

	@Autowired
	private UserManagementServiceImpl userManagementServiceImpl;
	
	@Autowired
	CloudConfigRegistry registry;
	
	/**
	 * The UUID is an MD5 of the device name followed by the lower-cased user name, with spaces
	 * turned into underscores, so user name case never changes the result but device name case
	 * does. For example, "My PC" with "Bob" hashes "My_PCbob".
	 */
	private String generateDeviceUIID(String deviceName, String userName) {
		StringBuilder compleUUID = new StringBuilder();
		compleUUID.append(deviceName);
		compleUUID.append(userName.toLowerCase());
		String completeUUIDString = compleUUID.toString().replace(' ', '_');
		return MD5Generator.generateMD5OfString(completeUUIDString);
	}

	/**
	 * Feature flags are matched by exact, case-sensitive name here, whereas the migration flags
	 * and the LDAP flag are compared without regard to case.
	 */
	private boolean isAADEnabled(List<CloudCustomisableDetails> list) {
		boolean isAADEnabled = false;
		for (CloudCustomisableDetails customisableDetails : list) {
			if (("AAD Enabled").equals(customisableDetails.getName())) {
				isAADEnabled = true;
				break;
			}
		}

		return isAADEnabled;
	}

	/**
	 * Authentication succeeds only if the lookup returns a user with a product type. The AAD login
	 * id is used as the principal when present, otherwise the user name. Any exception from the
	 * lookup counts as a failed login.
	 */
	private boolean authenticateAADUser(Cloud cloud, UserElement userElement, String password) {
		boolean success = false;
		String userPrincipleName = "";

		AADUserElement aaDUserRequestElement = new AADUserElement();

		userPrincipleName = userElement.getUserName();
		if (!StringUtils.isEmpty(userElement.getAadLoginId())) {
			userPrincipleName = userElement.getAadLoginId();
		}
		aaDUserRequestElement.setPassword(password);
		aaDUserRequestElement.setUserName(userPrincipleName);
		logger.debug("...userPrincipleName..." + userPrincipleName);

		AADUserElement aadUser = null;
		try {
			aadUser = (AADUserElement) aadManagementService.getAADUser(cloud, userPrincipleName, password);
		} catch (Exception e) {
			logger.debug("Fail to login for " + userPrincipleName);
			return false;
		}
		if (aadUser != null && !StringUtils.isEmpty(aadUser.getProductType())) {
			logger.debug("login sucees in aad for " + userPrincipleName);
			return true;
		}

		return success;
	}

	/**
	 * Creates a local user from the directory entry on first login. Returns true only when the
	 * person exists, has an email, is active, all license limits pass and the user is created. A
	 * missing person or any exception sets status 401; a person without email or with an inactive
	 * account returns false with no status set.
	 */
	private boolean checkWithADandMigrateUser(CloudLicenseTo cl, int cloudId, String cloudName, String userName,
			HttpServletResponse response) {
		boolean success = false;
		boolean isSyncEnabled = false;
		boolean isBackupEnabled = false;
		boolean odbBkpEnabled = false;
		boolean exchangeBkpEnabled = false;
		boolean gmailBkpEnabled = false;
		boolean gdriveBkpEnabled = false;
		
		List<CloudCustomisableDetails> list = cl.getCloud().getCloudCustomisableDetails();
		try {
			Person personWithADType = ldapService.getPersonByUserName(cloudId, userName);

			// A person who is found but has no email or is inactive falls through and returns
			// false without setting a response status.
			if (personWithADType != null) {
				if (!StringUtils.isEmpty(personWithADType.getEmailId()) && personWithADType.isAccountStatus()) {
					for (CloudCustomisableDetails customisableDetails : list) {
						if (customisableDetails.getName().equalsIgnoreCase("Sync Enabled")) {
							isSyncEnabled = true;
						}
						if (customisableDetails.getName().equalsIgnoreCase("Backup Enabled")) {
							isBackupEnabled = true;
						}
						if("OneDrive Backup Enabled".equalsIgnoreCase(customisableDetails.getName())){
							odbBkpEnabled = true;
						}
						if("Exchange Backup Enabled".equalsIgnoreCase(customisableDetails.getName())){
							exchangeBkpEnabled = true;
						}
						if("GMAIL Backup Enabled".equalsIgnoreCase(customisableDetails.getName())){
							gmailBkpEnabled = true;
						}
						if("GDRIVE Backup Enabled".equalsIgnoreCase(customisableDetails.getName())){
							gdriveBkpEnabled = true;
						}
					}
					// Restriction for same user
					if (isBackupEnabled && "sync".equalsIgnoreCase(personWithADType.getAdGroupType())) {
						isBackupEnabled = false;
					}
					if (isSyncEnabled && "backup".equalsIgnoreCase(personWithADType.getAdGroupType())) {
						isSyncEnabled = false;
					}

					// The overall user limit is checked first, then the sync and backup limits
					// only for the features this user will actually get. The first limit reached
					// stops the migration and sends a notification email.
					int code = deviceAndUserSecurityService.validateUserRestrictions(cloudId, cloudName, cl.getCloud());
					if (!checkLicense(code, response)) {
						logger.debug("USER LIMIT REACHED........");
						sendEmailForUserLimitExceded(cl.getCloud(), cloudName, userName, "User");
						return success;
					}

					if (isSyncEnabled) {
						code = deviceAndUserSecurityService.validateSyncUserRestrictions(cloudId, cloudName,
								cl.getCloud());
						if (!checkLicense(code, response)) {
							logger.debug(" SYNC USER LIMIT REACHED........");
							sendEmailForUserLimitExceded(cl.getCloud(), cloudName, userName, "Sync User");
							return success;
						}
					}
					if (isBackupEnabled) {
						code = deviceAndUserSecurityService.validateBackupUserRestrictions(cloudId, cloudName,
								cl.getCloud());
						if (!checkLicense(code, response)) {
							logger.debug("BACKUP USER LIMIT REACHED........");
							sendEmailForUserLimitExceded(cl.getCloud(), cloudName, userName, "Backup User");
							return success;
						}
					}

					LdapUserElement ldapUserElement = new LdapUserElement();
					ldapUserElement.setUserName(personWithADType.getFullName());
					ldapUserElement.setEmailId(personWithADType.getEmailId());
					ldapUserElement.setOrganizationUnit(personWithADType.getOrganizationalUnit());
					ldapUserElement.setDisplayName(personWithADType.getDisplayName());
					// set default policy
					ldapUserElement.setDefaultPolicy(registry.get(cloudId).getPropertyFileValueDefaultBkpPolicy());
					ldapUserElement.setDefaultSyncPolicy(registry.get(cloudId).getPropertyFileValueDefaultSyncPolicy());
					
					ldapUserElement.setDefaultGmailPolicy(registry.get(cloudId).getDefaultGmailPolicy());
					ldapUserElement.setDefaultGdrivePolicyName(registry.get(cloudId).getDefaultGdrivePolicyName());
					
					boolean userCreated = managementService.createUserFromLdap(cloudId, cloudName, ldapUserElement,
							"AUTO", isSyncEnabled, isBackupEnabled, odbBkpEnabled, exchangeBkpEnabled, gmailBkpEnabled, gdriveBkpEnabled);
					if (userCreated) {
						auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "migrated", "Auto", userName,
								"Agent", System.currentTimeMillis(),
								PCActionTypes.AD_USER_MIGRATION.getActionTypeValue());
						success = true;
					}

				}
			} else {
				response.setStatus(401);
				logger.debug(" PERSON NOT FOUND  ..... " + userName);
				success = false;
			}

		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
			response.setStatus(401);
			success = false;
		}
		return success;
	}

	private void setValuesInResponseHeader(HttpServletResponse response, User user, CloudLicenseTo cl,
			AuthorizationDeviceTo authorizationDeviceTo) {
		boolean isRestoreEnabled = isRestoreEnabledForCloud(cl);
		response.setHeader("restore-enabled", String.valueOf(isRestoreEnabled));
		response.setHeader("backup-enabled", String.valueOf(user.isBackupEnabled()));
		response.setHeader("serverbackup-enabled", String.valueOf(user.isServerBackupEnabled()));
		// Sync is reported as enabled only for the "WEBANDENDPOINT" access type; any other access
		// type reports false.
		if (user.isSyncEnabled() && org.apache.commons.lang3.StringUtils.isNoneEmpty(user.getSyncAccessType())
				&& user.getSyncAccessType().equals("WEBANDENDPOINT")) {
			response.setHeader("sync-enabled", "true");
		} else {
			response.setHeader("sync-enabled", "false");
		}
		response.setHeader("token", authorizationDeviceTo.getAuthorizationTokens().getToken());
		response.setHeader("isLdapEnabled", "true");
		response.setHeader("admin", String.valueOf(user.isAdmin()));
		response.setHeader("readOnlyAdmin", String.valueOf(user.isReadOnlyAdmin()));
		response.setHeader("emailId", user.getEmailId());
		// The consent header is always sent, with "NA" when no consent value is stored.
		if(org.apache.commons.lang3.StringUtils.isNotEmpty(user.getConsentGiven())) {
			response.setHeader("user-consent-given", user.getConsentGiven());
		} else {
			response.setHeader("user-consent-given", "NA");
		}

	}

	private int validateDeviceAndUser(int cloudId, String cloudName, String username, CloudLicenseTo cl,
			DeviceElement deviceElement, User user, String deviceUUID, boolean isDeviceBlocked,
			HttpServletResponse response) {
		// Check active device of user
		int statuCode = 0;
		boolean isMSPEnv = userManagementServiceImpl.checkIfMspEnvironment(cloudName);
		 if(isMSPEnv && ((deviceElement.getClientVersion().contains("2.5.3.4") && !User.TYPE.SERVER.toString().equalsIgnoreCase(user.getUserType()))||(!deviceElement.getClientVersion().contains("2.5.3.4") && User.TYPE.SERVER.toString().equalsIgnoreCase(user.getUserType()))))
		 {
			  statuCode=401;
			  logger.error("Error: trying to register Server/user device with user/server credentials");
			  return statuCode;
		 }
		if (isDeviceBlocked) {
			statuCode = 420;
			logger.error("Device Blocked for user ..... ");
		} else {
			List<DeviceElement> list = deviceManagementService.getDevicesForUser(cloudId, cloudName, username);
			int activeDevicesForUser = activeDevicesForUser(list, cloudId, cloudName, username, deviceUUID);
			String activeDevicesListForUser = activeDevicesListForUser(list, cloudId, cloudName, username, deviceUUID);
			int maxDeviceAllowed = getMaxDeviceAllowed(cl.getCloud(), user);
			logger.debug("maxDeviceAllowed.........." + maxDeviceAllowed);

			// Registering this device would exceed the number of devices the policy allows
			if (activeDevicesForUser >= maxDeviceAllowed) {
				statuCode = 418;
				logger.error("Device limit exceeded for user ..... " + activeDevicesForUser);
				logger.error("Device limit exceeded for user ..... " + activeDevicesListForUser);
				logger.error("Device limit exceeded for user ..... " + user.getPolicyName());
				response.addHeader("deviceList", activeDevicesListForUser);
				if (org.apache.commons.lang3.StringUtils.isNotEmpty(user.getPolicyName())) {
					response.addHeader("policyName", user.getPolicyName());
				}
				if (deviceElement != null) {
					logger.error("EMAIL Device limit exceeded for user ..... " + deviceElement.getDeviceName());
					sendEmailForUserDeviceLimitExceeded(cl.getCloud(), cl.getCloud().getCloudName(), user,
							activeDevicesForUser, deviceElement.getDeviceName());
					Device device = null;
					// The alert is tied to the first device in the list, whatever its type or
					// blocked state. When the user has no devices, the alert is saved without a
					// device.
					if (!list.isEmpty()) {
						DeviceElement element = list.get(0);
						device = deviceManagementService.getDeviceByName(cloudId, cloudName,
								element.getDeviceName());
					}
					AlertHistory alertHistory = new AlertHistory();
					alertHistory.setUser(user);
					alertHistory.setDevice(device);
					alertHistory.setJobType("Device Limit Reached"); 
					alertHistory.setBatchStartTimestamp(System.currentTimeMillis());
					alertHistory.setBatchEndTimestamp(System.currentTimeMillis());
					alertHistory.setAction(
							user.getUserName() + " already has " + activeDevicesForUser + " active devices. ");
					alertHistoryService.saveAlertHistory(cloudId, cloudName, alertHistory);

				}
			}
		}
		// This check runs after the device checks and overwrites their status code, so a 420 or
		// 418 is replaced with 425 when the user has neither sync (web and endpoint) nor any
		// backup type enabled.
		if (user != null) {
			if (!user.isSyncEnabled() || !org.apache.commons.lang3.StringUtils.isNoneEmpty(user.getSyncAccessType())
					|| !user.getSyncAccessType().equals("WEBANDENDPOINT")) {
				if (!(user.isBackupEnabled() || user.isServerBackupEnabled() || user.isExchangeBkpEnabled() || user.isOnedriveBkpEnabled())) {
					statuCode = 425;
					logger.error("User does not have backup/server-backup and Sync Enabled ...");
				}
			}
		}
		return statuCode;
	}

	/**
	 * Unlike the count, this list leaves out only OneDrive and Outlook entries, so Gmail and
	 * Google Drive devices can appear in the header even though they are not counted. Returns null
	 * when no device qualifies.
	 */
	private String activeDevicesListForUser(List<DeviceElement> list, int cloudId, String cloudName, String username,
			String deviceUUID) {
		String activeDevicesForUser = null;
		for (DeviceElement element : list) {
			if (!Device.TYPE.ONEDRIVE.getProduct().equalsIgnoreCase(element.getDeviceType())
					&& !Device.TYPE.OUTLOOK.getProduct().equalsIgnoreCase(element.getDeviceType())) {
				if (!element.isBlocked() && !element.getDeviceUUID().equals(deviceUUID)) {
					if (!org.apache.commons.lang3.StringUtils.isEmpty(activeDevicesForUser)) {
						activeDevicesForUser += "," + element.getDeviceName();
					} else
						activeDevicesForUser = element.getDeviceName();
				}
			}
		}
		return activeDevicesForUser;
	}

	/**
	 * Backup takes precedence: when backup is enabled the sync policy is never consulted. Returns
	 * 0 when the user has neither backup nor sync, or when the named policy does not exist.
	 */
	private int getMaxDeviceAllowed(Cloud cloud, User user) {
		int maxDeviceAllowed = 0;
		if (user.isBackupEnabled()) {
			BackupPolicy bkpPolicy = managementService.getBackupPolicy(cloud.getCloudId(), user.getPolicyName());
			if (bkpPolicy != null) {
				maxDeviceAllowed = bkpPolicy.getNoOfDevicesAllowed();
			}
			else {
				logger.debug("Bkp policy not found for userName " + user.getUserName() + " and policyName :" + user.getPolicyName());
			}
		} else if (user.isSyncEnabled()) {
			SyncPolicy syncPolicy = managementService.getSyncPolicyByPolicyName(cloud.getCloudId(), user.getSyncPolicyName());
			if (syncPolicy != null) {
				maxDeviceAllowed = syncPolicy.getNoOfDevicesAllowed();
			}
			else {
				logger.debug("SyncPolicy not found for userName " + user.getUserName() + " and policyName :" + user.getSyncPolicyName());
			}
		}
		logger.debug("maxDeviceAllowedInPolicy..." + maxDeviceAllowed);
		return maxDeviceAllowed;
	}

	/**
	 * OneDrive, Outlook, Gmail and Google Drive entries are cloud backups rather than endpoint
	 * devices, so they do not count towards the policy limit. Blocked devices and the device being
	 * registered are also excluded.
	 */
	private int activeDevicesForUser(List<DeviceElement> list, int cloudId, String cloudName, String username,
			String deviceUUID) {
		int activeDevicesForUser = 0;
		for (DeviceElement element : list) {
			if (!Device.TYPE.ONEDRIVE.getProduct().equalsIgnoreCase(element.getDeviceType())
					&& !Device.TYPE.OUTLOOK.getProduct().equalsIgnoreCase(element.getDeviceType())
					 && !Device.TYPE.GMAIL.getProduct().equalsIgnoreCase(element.getDeviceType())
					 && !Device.TYPE.GOOGLEDRIVE.getProduct().equalsIgnoreCase(element.getDeviceType())) {
				if (!element.isBlocked() && !element.getDeviceUUID().equals(deviceUUID)) {
					activeDevicesForUser++;
				}
			}
		}
		return activeDevicesForUser;
	}

	/**
	 * Sets the HTTP status from the exception's status and attaches the error code and message to
	 * the model.
	 */
	private ModelAndView errorMessage(HttpServletResponse response, ModelAndView modelAndView, BaseException e) {
		ErrorElement err = createErrorElement(e.getErrorCode(), e.getMessage());
		modelAndView.addObject(err);
		logger.debug("status message:" + e.getMessage());
		response.setStatus(e.getErrorStatus());
		return modelAndView;
	}

	private boolean isRestoreEnabledForCloud(CloudLicenseTo cl) {
		boolean isRestoreEnabled = false;
		List<CloudCustomisableDetails> list = cl.getCloud().getCloudCustomisableDetails();

		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (("Restore Enabled").equals(cloudPluginDetails.getName())) {
					isRestoreEnabled = true;
					break;
				}
			}
		}
		return isRestoreEnabled;
	}

	private boolean isLdapEnabledForCloud(Cloud cl) {
		boolean isLdapEnabled = false;
		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (("LDAP Enabled").equalsIgnoreCase(cloudPluginDetails.getName())) {
					isLdapEnabled = true;
					break;
				}
			}
		}
		return isLdapEnabled;
	}

}
