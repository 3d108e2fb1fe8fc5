/*
 * Spring MVC controller for a cloud's device endpoints: registering a device for a user, listing a
 * user's devices, listing quarantined devices and decoupling a device. Each endpoint first
 * validates the cloud license named in the path. From then on it uses the licensed cloud's own
 * name and id. It checks the caller's header token before touching data. Registration
 * authenticates the user through the directory when the cloud enables LDAP, or through local
 * credentials otherwise. It then checks block status, the device limit and the user's features,
 * registers the device and its token, and returns backup and/or sync policies. Replies go through
 * the inherited toJSON helper with numeric codes, and notable events go to audit history, alert
 * history and admin email.
 */
package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.dto.AuthorizationDeviceTo;
import com.zallavia.bluvault.udc.service.AlertHistoryService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.mt.service.LdapService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.constant.PCClientTypes;
import com.zallavia.paracloud.element.BluSyncGroupBackupPolicyElement;
import com.zallavia.paracloud.element.BluSyncGroupSyncPolicyElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.DeviceRegistrationElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.LdapUserElement;
import com.zallavia.paracloud.element.RequestDeviceElement;
import com.zallavia.paracloud.element.UserLicenseElement;
import com.zallavia.paracloud.element.response.DeviceElementResponse;
import com.zallavia.paracloud.util.DateUtil;
import com.zallavia.pcbd.domain.AlertHistory;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.Group;
import com.zallavia.pcbd.domain.Person;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DeviceController extends BaseController {
	
	private static Logger logger = LogManager.getLogger(DeviceController.class);
	
	/**
	 * License strings that directory authentication can return; they are compared ignoring case to
	 * pick which policies are sent and which feature flags are reported to the client.
	 */
	private static final String BKP = "Bkp";
	private static final String SYNC = "Sync";
	/**
	 * Client label used when the request names no client or names portal; it only appears inside
	 * audit messages.
	 */
	private static final String PORTAL = "portal";
	private static final String BKP_SYNC = "Bkp-Sync";
	private static final String USER_NAME = "userName";
	private static final String DEVICE_UUID = "deviceUUID";
	
	/**
	 * Log prefixes so the kind of exception can be told apart in the logs.
	 */
	private static final String EXCEPTION = " Exception  :";
	private static final String BASE_EXCEPTION = " BaseException  :";
	private static final String DATA_ACCESS_EXCEPTION = " DataAccessException  :";
	private static final String AUTHENTICATION_FAILED = " Authentication failed  for user ";
	private static final String EMPTY_RESULT_DATA_ACCESS_EXCEPTION = " EmptyResultDataAccessException  :";
	
	/**
	 * Collaborating services injected by Spring; registration uses the device, user, license,
	 * token, directory and audit services.
	 */
	@Autowired
	private DeviceManagementService deviceManagementService;
	
	@Autowired
	private UserManagementService managementService;
	
	@Autowired
	private LicenseService licenseService;
	
	/**
	 * Token service used by registration to find and create tokens by user name and by device
	 * UUID.
	 */
	@Autowired
	private AuthorizationService authorizationService1;
	
	@Autowired
	private AlertHistoryService alertHistoryService;
	
	@Autowired
	private AuditHistoryService auditHistoryService;
	
	@Autowired
	private LdapService ldapService;
	
	@Autowired
	private DeviceAndUserSecurityService deviceAndUserSecurityService;
	
	@Autowired
	private CloudMailService cloudMailService;
	
	/**
	 * Per-cloud configuration looked up by cloud id; supplies the local-AD flag, default policy
	 * names and the admins-only mail setting.
	 */
	@Autowired
	CloudConfigRegistry registry;
	
    /**
     * Registers or re-registers a device and returns the device, its policies and the user's
     * license details. The steps run in a fixed order: license, header token, input checks,
     * authentication, validation, registration and then policy lookup. Each failing step returns
     * early with its own code, so later steps never run for a rejected request. On success the
     * status is 201 and the body code 200.
     */
    @SuppressWarnings("unused")
	@Deprecated
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/devicesdeprecated", method = RequestMethod.POST)
	public @ResponseBody Object registerDevice(@PathVariable("cloudName") String cloudName,
			@RequestBody RequestDeviceElement registerDeviceElement, HttpServletRequest request,
			HttpServletResponse response) {

		// Stays empty unless directory authentication with a password succeeds; when set, it
		// steers the policy choice and overrides the user's feature flags in the reply.
		String licenseEnabled = "";
		logger.debug("$%$%%$%$  calling /registerAsNewDevice ..." + registerDeviceElement.getDeviceUUID());
		logger.debug("RegisterDeviceElement ELEMENT .... " + registerDeviceElement.toString() );
		String username = registerDeviceElement.getUserName();
		String password = registerDeviceElement.getPassword();
		logger.debug(username + " username .... ");
		String productVersion = registerDeviceElement.getProductVersion();
		logger.debug("THE PRODUCT VERSION OF AGENT IS>>>>>>" +productVersion);
		// When the agent sends a product version, it is stored as the client version so
		// registration records it.
		if(productVersion!=null){
			registerDeviceElement.setClientVersion(productVersion);
		}
		String client = registerDeviceElement.getClientType();
		// Defaults to 1 when no client type is sent; audit rows below are written only when the
		// type is 3.
		int clientType=1;
		if(client!=null){
			clientType=PCClientTypes.getClientType(client);
		}
		// Normalises the client label for audit text: empty or any case of portal becomes portal,
		// and other names are lower-cased.
		if(StringUtils.isEmpty(client) || PORTAL.equalsIgnoreCase(client)){
			client=PORTAL;
		}else{
			client=client.toLowerCase();
		}
		User user = null;
		DeviceRegistrationElement deviceRegistrationElement = new DeviceRegistrationElement();
		// After the license passes, the cloud's own name and id replace the path value for every
		// later call.
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		if (!checkLicense(cl, response)) {
			logger.error(" Invlaid cloud license ....");
			return toJSON(1202);
		}
		cloudName = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();
		// The token check uses the userName header, not the user name in the body.
		String headerToken = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");

		// getAuthToken sets the response status itself on failure, so null is returned with no
		// body.
		if (!getAuthToken(cloudName, cloudId, headerToken, response, userName, azrToken)) {
			return null;
		}
		if (!org.springframework.util.StringUtils.hasText(username)) {
			logger.error(" Invlaid UserName ....");
			return toJSON(1300);
		}
		// Device name and UUID must both contain non-whitespace text, otherwise code 1301.
		if(registerDeviceElement == null || !org.springframework.util.StringUtils.hasText(registerDeviceElement.getDeviceName())
				|| !org.springframework.util.StringUtils.hasText(registerDeviceElement.getDeviceUUID())) {
			logger.error(" Invlaid Device Name ....");
			return toJSON(1301);
		}
		int statuCode = 0;
		cloudId = cl.getCloud().getCloudId();
		// Loaded before authentication so its blocked flag can be passed to validation; null for a
		// UUID not seen before.
		Device device = deviceManagementService
				.getDeviceProperties(cloudId, cloudName, registerDeviceElement.getDeviceUUID());
		try {
            // Three paths follow. With LDAP on and local AD not skipped, an empty password makes
            // authenticateV2 look the user up by name alone. A non-empty password is instead taken
            // encrypted from the body, decrypted and checked against the directory. In every other
            // case, or when these did not authenticate, the local check with name and password
            // decides.
            boolean isLdapEnabledForCloud = isLdapEnabledForCloud(cl.getCloud());
            boolean isSkipLocalAD = registry.get(cloudId).isLocalAD();
            boolean authenticateUser= false;
            if(isLdapEnabledForCloud && !isSkipLocalAD  && org.springframework.util.StringUtils.isEmpty(password)){
                // A BaseException here is only logged, leaving authenticateUser false so the local
                // authentication below still runs.
                try {
                    user = managementService.authenticateV2(cloudId, cloudName, username);
                    if(user != null){
                        authenticateUser = true;
                    }
                } catch (BaseException baseException) {
                    /* Code would come here if the Device Authenticate Fails at Server end */
                    logger.trace("Base Exception happened....." +baseException);
                    logger.error("Base Exception happened....." +baseException.getMessage() +".."
                            + "Error Code>>" +baseException.getErrorCode());
                }
            }else if(isLdapEnabledForCloud && !isSkipLocalAD && !org.springframework.util.StringUtils.isEmpty(password)){
            			logger.debug("Before authenticating through AD....");
					 // authenticate and  get password
					  String encPwd         = registerDeviceElement.getEncPwd();
					  // decryptBS returns an empty string when decryption fails, and that value is
					  // then sent to the directory check.
					  String ldapPassword= decryptBS(encPwd,"REPLACE_WITH_KEY");
				      // The directory result is read as a pair: element 0 is the Boolean outcome
				      // and element 1 a license string such as Bkp, Sync or Bkp-Sync.
				      Object[] obj=ldapService.authenticate(cloudId, username, ldapPassword);
				      authenticateUser=(Boolean)obj[0];
				      licenseEnabled = (String)obj[1];
                if(authenticateUser){
                 /* get the authorizationTokens corresponding to userName) */
                    AuthorizationTokens authorizationTokens = authorizationService1.getAuthorizationTokenForUserName(cloudId, cloudName, username);
                          // A user without a token gets a fresh random UUID token bound to the
                          // user name and client type before the user record is loaded.
                          if(authorizationTokens==null){
                           /*  generate a token and attach it to the user */
                           UUID uuid = UUID.randomUUID();
                            String token = String.valueOf(uuid);
                            authorizationService1.addTokenByUser(cloudId, cloudName, token, username, clientType);
                          }
                    user = managementService.getUserDetails(cloudId, cloudName, username);
                }

            }
            logger.debug("...After authenticating through AD....authenticateUser>>>" +authenticateUser);
            // Local credential check; it throws BaseException on failure, which the catch below
            // turns into code 1210.
            if(!authenticateUser){
                user = managementService.authenticate(cloudId, cloudName, username, password);
            }
		} catch (BaseException e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			// Failed logins are audited only for client type 3.
			if(3==clientType){
            auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, AUTHENTICATION_FAILED + client,
					username, "", registerDeviceElement.getDeviceName(),
					System.currentTimeMillis(), PCActionTypes.LOGIN.getActionTypeValue());
			}
			logger.trace("inside base exception status code:" + e.getErrorStatus());
			return toJSON(1210);
		}
		// A device already marked blocked is refused with 420 by the validation step, before any
		// registration happens.
		boolean isDeviceBlocked = false;
		if(device != null && device.isBlocked())
			isDeviceBlocked = true;
		
		// Returns 0 when all checks pass, otherwise a status (420 blocked, 418 device limit, 425
		// no feature enabled) that is set directly on the response.
		statuCode = validateDeviceAndUser(cloudId, cloudName, username, cl,
						registerDeviceElement, user, registerDeviceElement.getDeviceUUID(), isDeviceBlocked);
		if (statuCode > 0) {
			response.setStatus(statuCode);
			logger.error(" validation failed ............");

			if(3==clientType){
            auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "validation failed " + client,
					username, "", registerDeviceElement.getDeviceName(),
					System.currentTimeMillis(), PCActionTypes.VALIDATION_FAIL.getActionTypeValue());
			}
			return toJSON(1302);
		}
		try {
			logger.debug("############################ BEFORE RGISTERING ");
			// The device's existing token, if any, is handed to registration so it can be reused
			// or replaced.
			AuthorizationTokens oldTokens = authorizationService1.getAuthorizationTokenForDeviceUUID(cloudId, cloudName,
					registerDeviceElement.getDeviceUUID());
			AuthorizationDeviceTo authorizationDeviceTo = deviceManagementService.registerDeviceV2(cloudId, cloudName,
					registerDeviceElement, oldTokens,user,clientType);
			// A null registration result is treated as a blocked device: status 420 and code 1303.
			if (authorizationDeviceTo == null) {
				response.setStatus(420);

				if(3==clientType){
					auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "Device blocked " + client, username,
						"", registerDeviceElement.getDeviceName(), System.currentTimeMillis(),
							PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
				}
				return toJSON(1303);
			}
			// Stores the token from registration; its value is sent back to the client in the
			// license element.
			authorizationService1.addTokenOrUpdate(cloudId, cloudName, authorizationDeviceTo.getAuthorizationTokens());

			boolean isExternalStorageSelected = false;
			// An external storage value of 1 means allowed; it is sent as a header next to the UI
			// version.
			if (cl.getCloud().getExternalStorageAllowed() == 1) {
				isExternalStorageSelected = true;
			}
			Integer uiVersion = deviceManagementService.getUIVersion();
			response.addHeader("uiVersion", uiVersion.toString());
			response.addHeader("isExternalStorageSelected", Boolean.toString(isExternalStorageSelected));
		
			// The device part of the reply is built from the registered device, not from the
			// request.
			com.zallavia.paracloud.element.DeviceElement d = new com.zallavia.paracloud.element.DeviceElement();
			d.setDeviceName(authorizationDeviceTo.getDevice().getDeviceName());
			d.setDecoupled(authorizationDeviceTo.getDevice().isDecoupled());
			d.setDeviceId(authorizationDeviceTo.getDevice().getId().toString());
			d.setDeviceUUID(authorizationDeviceTo.getDevice().getDeviceUUID());
			logger.debug("############################ device id::::: " + authorizationDeviceTo.getDevice().getId().toString());
			logger.debug("############################ device uuid::::: " + authorizationDeviceTo.getDevice().getDeviceUUID());
			// Policy choice checks the license string first, then the user's flags, in this
			// priority: both, backup only, sync only. For example, license Bkp with a user who has
			// sync on but backup off fails the first test and matches the second, so only the
			// backup policy is fetched. In the first branch both policies must exist, or neither
			// is attached.
			boolean isPoliciesAvailable = false;
			if (!org.springframework.util.StringUtils.isEmpty(licenseEnabled) && licenseEnabled.equalsIgnoreCase(BKP_SYNC)
					||(user.isBackupEnabled() && user.isSyncEnabled())) {

				BluSyncGroupBackupPolicyElement groupPolicyElement = deviceManagementService.getBluSyncGroupPolicyElement(
						cloudId, cloudName, user.getUserName(), d.getDeviceUUID());
				BluSyncGroupSyncPolicyElement groupSyncPolicyElement = deviceManagementService
						.getBluSyncGroupSyncPolicyElement(cloudId, cloudName, user.getUserName(), d.getDeviceUUID());
				logger.debug("Sync and backup Enabled ");
				if (groupPolicyElement != null && groupSyncPolicyElement != null) {
					deviceRegistrationElement.setBackupPolicyElement(groupPolicyElement);
					deviceRegistrationElement.setSyncPolicyElement(groupSyncPolicyElement);
					isPoliciesAvailable = true;
				}
			} else if (!org.springframework.util.StringUtils.isEmpty(licenseEnabled) && licenseEnabled.equalsIgnoreCase(BKP)
					|| user.isBackupEnabled()) {
				BluSyncGroupBackupPolicyElement groupPolicyElement = deviceManagementService.getBluSyncGroupPolicyElement(
						cloudId, cloudName, user.getUserName(), d.getDeviceUUID());
				logger.debug("Backup Enabled ");
				if (groupPolicyElement != null) {
					deviceRegistrationElement.setBackupPolicyElement(groupPolicyElement);
					isPoliciesAvailable = true;
				}
			} else if (!org.springframework.util.StringUtils.isEmpty(licenseEnabled) && licenseEnabled.equalsIgnoreCase(SYNC)
					|| user.isSyncEnabled()) {
				logger.debug("Sync Enabled ");
				BluSyncGroupSyncPolicyElement groupSyncPolicyElement = deviceManagementService
						.getBluSyncGroupSyncPolicyElement(cloudId, cloudName, user.getUserName(), d.getDeviceUUID());
				if (groupSyncPolicyElement != null) {
					deviceRegistrationElement.setSyncPolicyElement(groupSyncPolicyElement);
					isPoliciesAvailable = true;
				}
			}

			// No matching policy gives status 901 with the same code 1303 used for a blocked
			// device.
			if (!isPoliciesAvailable) {
				response.setStatus(901);
				if(3==clientType){
					auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "No Policy Mapped" + client, username,
						"", registerDeviceElement.getDeviceName(), System.currentTimeMillis(),
							PCActionTypes.NO_POLICY_MAP.getActionTypeValue());
				}
				return toJSON(1303);
			}
			deviceRegistrationElement.setDeviceElement(d);
			DeviceBackupOverView deviceBackupOverView = deviceManagementService
					.getDeviceBkpOverviewForDeviceUUID(cloudId, d.getDeviceUUID());
			// Creates the backup overview row only on the first registration of this device UUID.
			if (deviceBackupOverView == null) {
				logger.debug(" First time saving device backup ....");
				deviceManagementService.saveDeviceBackupOverView(cloudId, authorizationDeviceTo.getDevice());
			}
			if(3==clientType){
            auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "logged into  " + client, username, "",
					registerDeviceElement.getDeviceName(), System.currentTimeMillis(),
					PCActionTypes.LOGIN.getActionTypeValue());
			}
			// The directory license string overrides the flags on this in-memory user so the reply
			// reports the directory's grant; for example Sync sets backup false and sync true.
			if(!org.springframework.util.StringUtils.isEmpty(licenseEnabled)) {
				if(licenseEnabled.equalsIgnoreCase(BKP_SYNC)){
					user.setBackupEnabled(true);
					user.setSyncEnabled(true);
				}else if(licenseEnabled.equalsIgnoreCase(BKP)){
					user.setBackupEnabled(true);
					user.setSyncEnabled(false);
				}else if(licenseEnabled.equalsIgnoreCase(SYNC)){
					user.setBackupEnabled(false);
					user.setSyncEnabled(true);
				}
			}

  		// Runs after the override above because it copies the user's backup and sync flags into
  		// the reply.
  		deviceRegistrationElement.setUserLicenseElement(setUserAndLicenseDetails(response, user, cl, authorizationDeviceTo));
			response.setStatus(HttpServletResponse.SC_CREATED);

		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return toJSON(1203);
		}

		return toJSON(200, deviceRegistrationElement);
	}
    /**
     * True when any customisable detail of the cloud has the given name, ignoring case; an empty
     * list gives false.
     */
    private boolean isFeatureEnabled(CloudLicenseTo cl, String feature) {
		List<CloudCustomisableDetails> list = cl.getCloud().getCloudCustomisableDetails();
		for (CloudCustomisableDetails customisableDetails : list) {
			if (customisableDetails.getName().equalsIgnoreCase(feature))
				return true;
		}
		return false;
	}

	/**
	 * LDAP counts as enabled when the cloud lists a detail named LDAP Enabled, compared ignoring
	 * case; a null or empty list gives false.
	 */
	private boolean isLdapEnabledForCloud(Cloud cl) {
		boolean isLdapEnabled = false;
		List<CloudCustomisableDetails>  list = cl.getCloudCustomisableDetails();
		if(!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
                if ("LDAP Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
                    isLdapEnabled = true;
                    break;
                }
            }
		}
		return isLdapEnabled;
	}

	/**
	 * Creates a local user from a directory person, with feature flags taken from the cloud's
	 * customisable details, after the cloud's user limits pass. Returns true only when the user
	 * was created and audited. A missing person, a failed limit check or any exception gives
	 * false.
	 */
	private boolean checkWithADandMigrateUser(CloudLicenseTo cl,int cloudId,String cloudName,String userName) {
		boolean success = false, isSyncEnabled = false, isBackupEnabled = false, odbBkpEnabled = false,
			    exchangeBkpEnabled = false, gmailBkpEnabled = false, gdriveBkpEnabled = false;
		HttpServletResponse response = null ;
		List<CloudCustomisableDetails> list = cl.getCloud().getCloudCustomisableDetails();
		try {
			Person person = ldapService.getPerson(cloudId, userName);
			if(person != null) {
				// Each recognised detail name turns on one flag; names match ignoring case and
				// other names are skipped.
				for (CloudCustomisableDetails customisableDetails : list) {
					if ("Sync Enabled".equalsIgnoreCase(customisableDetails.getName()))
						isSyncEnabled = true;
					if ("Backup Enabled".equalsIgnoreCase(customisableDetails.getName()))
						isBackupEnabled = true;
					if("OneDrive Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
						odbBkpEnabled = true;
					}
					if("Exchange Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
						exchangeBkpEnabled = true;
					}
					if("GMAIL Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
						gmailBkpEnabled = true;
					}
					
					if("GDRIVE Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
						gdriveBkpEnabled = true;
					}
				}
				// The general user limit is checked first, then the sync and backup limits only
				// for features this cloud enables; any failing code stops before the user is
				// created.
				int code = deviceAndUserSecurityService.validateUserRestrictions(cloudId, cloudName, cl.getCloud());
				if(!checkLicense(code, response)) {
					return success;
				}
				if(isSyncEnabled) {
					code = deviceAndUserSecurityService.validateSyncUserRestrictions(cloudId, cloudName, cl.getCloud());
					if(!checkLicense(code, response)) {
						return success;
					}
				}
				if(isBackupEnabled) {
					code = deviceAndUserSecurityService.validateBackupUserRestrictions(cloudId, cloudName, cl.getCloud());
					if(!checkLicense(code, response)) {
						return success;
					}
				}	
				// Creating the user from the LDAP person
				LdapUserElement ldapUserElement = new LdapUserElement();
				ldapUserElement.setUserName(person.getFullName());
				ldapUserElement.setEmailId(person.getEmailId());
				ldapUserElement.setOrganizationUnit(person.getOrganizationalUnit());
				ldapUserElement.setDisplayName(person.getDisplayName());
				// Default policy names come from per-cloud configuration, one per feature.
				ldapUserElement.setDefaultPolicy(registry.get(cloudId).getPropertyFileValueDefaultBkpPolicy());
				ldapUserElement.setDefaultSyncPolicy(registry.get(cloudId).getPropertyFileValueDefaultSyncPolicy());
				ldapUserElement.setDefaultO365Policy(registry.get(cloudId).getPropertyFileValueDefaultO365PolicyName());
				ldapUserElement.setDefaultGmailPolicy(registry.get(cloudId).getDefaultGmailPolicy());
				ldapUserElement.setDefaultGdrivePolicyName(registry.get(cloudId).getDefaultGdrivePolicyName());
				// AUTO is passed as the creator and recorded as the audit actor.
				managementService.createUserFromLdap(cloudId, cloudName, ldapUserElement,"AUTO", isSyncEnabled, isBackupEnabled,
						odbBkpEnabled,exchangeBkpEnabled,gmailBkpEnabled,gdriveBkpEnabled);
				auditHistoryService.saveStatisticToDatabase(cloudId,cloudName,"MIGRATION",
						"AUTO", ldapUserElement.getUserName(),
						"LDAP", System.currentTimeMillis(), PCActionTypes.AD_USER_MIGRATION.getActionTypeValue());
				success = true;
			}else {
				logger.debug(" PERSON NOT FOUND  ..... " + userName);
				success = false;
			}
		} catch (Exception e) {
			success = false;
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION+ e.getMessage());
		}
		return success;
	}
	
	/**
	 * Decodes Base64 text and decrypts it with AES, using the UTF-8 bytes of the key; the plain
	 * "AES" transformation uses the provider's default mode and padding. Any failure, including a
	 * key whose length AES rejects (it needs 16, 24 or 32 bytes), is logged and yields an empty
	 * string rather than an exception. The plaintext bytes become a String in the platform's
	 * default charset.
	 */
	public final static String decryptBS(String encrypted, String key) {
		try {
			SecretKeySpec keySpecification = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, keySpecification);
			byte[] plainBytes = cipher.doFinal(Base64.decodeBase64(encrypted));
			return new String(plainBytes);
		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
		}
		return "";
	}

	/**
	 * Produces one status code, where 0 means pass. A blocked device gives 420 without counting
	 * devices. Otherwise the user's other unblocked devices are counted, and 418 results when that
	 * count reaches the cloud's allowed number. For example, with 3 allowed and 3 other active
	 * devices a new device is refused, while re-registering one of those 3 counts only 2. The
	 * feature check runs last and replaces either code with 425 when the user has none of sync,
	 * backup or server backup.
	 */
	private int validateDeviceAndUser(int cloudId, String cloudName, String username, CloudLicenseTo cl,com.zallavia.paracloud.element.DeviceElement deviceElement,
			User user, String deviceUUID,boolean isDeviceBlocked) {

		int statuCode = 0;
		if (isDeviceBlocked) {
			statuCode = 420;// Device Blocked
			logger.error("Device Blocked for user ..... ");

		} else {
			List<com.zallavia.paracloud.element.DeviceElement> list = deviceManagementService
					.getDevicesForUser(cloudId, cloudName, user.getUserName());
			int activeDevicesForUser = activeDevicesForUser(list, cloudId, cloudName, username, deviceUUID);
			if (activeDevicesForUser >= cl.getCloud().getNoOfDevicesAllowed()) {
                statuCode = 418;// Device Limit Exceed
				logger.error("Device limit exceeded for user ..... " + activeDevicesForUser);
				// Email and an alert record are produced only when a device element was passed and
				// LDAP is enabled; the alert is tied to the first device in the user's list,
				// looked up by its name.
				if (deviceElement!=null && isLdapEnabledForCloud(cl.getCloud())) {
					logger.error("EMAIL Device limit exceeded for user ..... " + deviceElement.getDeviceName());
					sendEmailForUserDeviceLimitExceeded(cl.getCloud(), cl.getCloud().getCloudName(), user,
							activeDevicesForUser, deviceElement.getDeviceName());
					com.zallavia.paracloud.element.DeviceElement element = list.get(0);
					Device device = deviceManagementService.getDeviceByName(cloudId, cloudName, element.getDeviceName());
					AlertHistory alertHistory = new AlertHistory();
					alertHistory.setUser(user);
					alertHistory.setDevice(device);
					alertHistory.setJobType("Device Limit Reached");
					alertHistory.setBatchStartTimestamp(System.currentTimeMillis());
					alertHistory.setBatchEndTimestamp(System.currentTimeMillis());
					alertHistory.setAction(user.getUserName() + " already has " + activeDevicesForUser +" active devices. ");
					alertHistoryService.saveAlertHistory(cloudId, cloudName, alertHistory);
				}
			}
		}
		if(user!= null) {
			if(!(user.isSyncEnabled() || user.isBackupEnabled() || user.isServerBackupEnabled())) {
				statuCode = 425;// User Backup not Enabled 
				logger.error("User does not have backup/server-backup and Sync Enabled ...");
			}
		}
		return statuCode;
	}

	/**
	 * Fills the reply's license part from the user's flags and the registered token; restore
	 * permission comes from the cloud, not from the user.
	 */
	private UserLicenseElement setUserAndLicenseDetails(HttpServletResponse response, User user, CloudLicenseTo cl,
			AuthorizationDeviceTo authorizationDeviceTo) {
		boolean isRestoreEnabled = isRestoreEnabledForCloud(cl);
		UserLicenseElement userLicenseElement = new UserLicenseElement();
		userLicenseElement.setRestoreEnabled(isRestoreEnabled);
		userLicenseElement.setBackupEnabled(user.isBackupEnabled());
		userLicenseElement.setSyncEnabled(user.isSyncEnabled());
		userLicenseElement.setToken(authorizationDeviceTo.getAuthorizationTokens().getToken());
		userLicenseElement.setAdmin(user.isAdmin());
		userLicenseElement.setReadOnlyAdmin(user.isReadOnlyAdmin());
		userLicenseElement.setEmailId(user.getEmailId());
		return userLicenseElement;
	}

	/**
	 * Counts devices that are not blocked, leaving out the one being registered so re-registration
	 * does not count against the limit; for example UUIDs A active, B blocked, C active with
	 * deviceUUID C gives 1.
	 */
	private int activeDevicesForUser(List<com.zallavia.paracloud.element.DeviceElement> list, int cloudId, String cloudName, String username,
			String deviceUUID) {

		int activeDevicesForUser = 0;
		for (com.zallavia.paracloud.element.DeviceElement element : list) {
			if (!element.isBlocked() && !element.getDeviceUUID().equals(deviceUUID)) {
				activeDevicesForUser++;
			}
		}
		return activeDevicesForUser;
	}

	/**
	 * Unlike the LDAP check, this match is case-sensitive: only the exact name Restore Enabled
	 * counts.
	 */
	private boolean isRestoreEnabledForCloud(CloudLicenseTo cl) {
		boolean isRestoreEnabled = false;
		List<CloudCustomisableDetails> list = cl.getCloud().getCloudCustomisableDetails();
		if(!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails  : list) {
                if ("Restore Enabled".equals(cloudPluginDetails.getName())) {
                    isRestoreEnabled = true;
                    break;
                }
            }
		}
		return isRestoreEnabled;
	}
	
	/**
	 * Builds one device-limit email whose recipients are the requesting user and every active
	 * admin, with the count of active devices and the new device name.
	 */
	private void sendEmailForUserDeviceLimitExceeded(Cloud cloud,String cloudName, User userObj, int noOfDevices,String deviceName) {
		int cloudId = cloud.getCloudId();
		EmailProps email = new EmailProps();
		email.setCloudName(cloud.getCloudName());
		List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
		email.setAction("device-limit-reached");
		EmailRecipent emailRecipent = new EmailRecipent();
		emailRecipent.setUserName(userObj.getUserName());
		emailRecipent.setEmail(userObj.getEmailId());
		
		// When the cloud mails admins only, a non-admin requesting user is left out; admins are
		// still added by the loop below.
		if (registry.get(cloudId).getPropertyFileValueEmailsToadminsOnly()) {
			if (userObj.isAdmin()) {
				emailRecipents.add(emailRecipent);
			}
		} else {
			emailRecipents.add(emailRecipent);
		}
		// Inactive admins are skipped.
		List<User> users = managementService.getAllAdmins(cloudId, cloudName);
		for (User user : users) {
			if (!user.isActive())
				continue;
			emailRecipent = new EmailRecipent();
			emailRecipent.setUserName(user.getUserName());
			emailRecipent.setEmail(user.getEmailId());
			emailRecipents.add(emailRecipent);
		}
		email.setActionBy(userObj.getUserName());
		email.setStartDate(DateUtil.getDateInddMMMyyyy(System.currentTimeMillis()));
		email.setDeviceName(deviceName);
		email.setNoOfDevices(noOfDevices);
		email.setRecipents(emailRecipents);
		cloudMailService.sendMail(cloud, email);
	}
	
	/**
	 * Lists the devices visible to a user whose name arrives Base64 encoded in the path.
	 * Server-backup users see all devices when admin, or their group's devices otherwise, filtered
	 * by the policyType header. Other users see only their own devices. Devices granted through
	 * access control are appended, and an empty result gives 204 with code 1302.
	 */
	@RequestMapping(value = "/versions/{versionnumber}/clouds/{cloudName}/users/{userName}/devices", method = RequestMethod.GET)
	public @ResponseBody Object getAllRegisteredDevicesByUser(@PathVariable("versionnumber") String versionNumber,
			@PathVariable("cloudName") String cloudName, @PathVariable("userName") String userName,
			HttpServletRequest request, HttpServletResponse response) {

		DeviceElementResponse devices = new DeviceElementResponse();
		logger.debug("calling /getAllDeviceAllbyUser..." + userName);
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			// Decoded before the token check, which receives this decoded path name rather than
			// the userName header.
			userName = decodeBase64UTFString(userName);
			if (!checkLicense(cl, response)) {
				return toJSON(1202);
			}
			int cloudId = cl.getCloud().getCloudId();
			cloudName = cl.getCloud().getCloudName();
			String token = request.getHeader("token");
			request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			if (!getAuthToken(cloudName, cloudId, token,  response, userName, azrToken)) {
				return null;
			}
			String policyType = request.getHeader("policyType");
			List<com.zallavia.paracloud.element.DeviceElement> devList;
			User user = managementService.getUserDetails(cloudId, cloudName, userName);
			// Retries with apostrophes replaced by the HTML entity &#39;, for names stored in that
			// form; for example d'x becomes d&#39;x.
			if(user==null){
				String  userNamefirstFix = userName.replace("'", "&#39;");
				logger.debug(userNamefirstFix +".... calling /getAllDeviceAllbyUser2b..." + userName);
				user = managementService.getUserDetails(cloudId, cloudName, userNamefirstFix);
			}
			logger.debug("calling /getUserDetails..." + userName + "...." + user);
			if (user == null) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return toJSON(1300);
			}
			if (user.isServerBackupEnabled()) {
				if (user.isAdmin()) {
					devList = deviceManagementService.getAllDevices(cloudId, cloudName, policyType);
				} else {
					Group group = managementService.getUserGroup(cloudId, user);
					devList = deviceManagementService.getAllDevicesByGroup(cloudId, group, policyType);
				}

			} else {
				devList = deviceManagementService.getDevicesForUser(cloudId, cloudName, user.getUserName());
			}
			
			// The access-control lookup uses the decoded path name, not the name on the matched
			// user record.
			List<DeviceElement> assignedDeviceElement = deviceManagementService.getUserDeviceAccessControlByUserName(cloudId, userName);
			if(!CollectionUtils.isEmpty(assignedDeviceElement)) {
				devList.addAll(assignedDeviceElement);
			}
			if (CollectionUtils.isEmpty(devList)) {
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
				return toJSON(1302);
			}
			logger.debug("device list " + devList.size());
			devices.setDevices(devList);
            response.setStatus(HttpServletResponse.SC_OK);
			return toJSON(200, devices);
		} catch (DataAccessException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace(DATA_ACCESS_EXCEPTION + e);
			logger.error(DATA_ACCESS_EXCEPTION + e.getMessage());
			return toJSON(1209);
		} catch (BaseException e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			logger.trace(BASE_EXCEPTION + e);
			logger.error(BASE_EXCEPTION + e.getMessage());
			return toJSON(400);
		}
	}
	
	/**
	 * Returns every quarantined device of the cloud. Unlike the per-user listing, the user name
	 * comes from the optional Base64 userName header, and an authorization failure returns code
	 * 1201 instead of null.
	 */
	@RequestMapping(value = "/versions/{versionnumber}/clouds/{cloudName}/quarantineDevices", method = RequestMethod.GET)
	public @ResponseBody Object getAllQuarantineDevices(@PathVariable("versionnumber") String versionNumber,
			@PathVariable("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response) {

		DeviceElementResponse devices = new DeviceElementResponse();
		logger.debug("calling get quarantineDevices .." );
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return toJSON(1202);
			}
			int cloudId = cl.getCloud().getCloudId();
			cloudName = cl.getCloud().getCloudName();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if(StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
				return toJSON(1201);
			}
			List<com.zallavia.paracloud.element.DeviceElement> devList = deviceManagementService
					.getAllQuarantinedDevices(cloudId, cloudName);
			
			if (CollectionUtils.isEmpty(devList)) {
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
				return toJSON(1302);
			}
			logger.debug("device list " + devList.size());
			devices.setDevices(devList);
			response.setStatus(HttpServletResponse.SC_OK);
			return toJSON(200, devices);
		} catch (DataAccessException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace(DATA_ACCESS_EXCEPTION + e);
			logger.error(DATA_ACCESS_EXCEPTION +e.getMessage());
			return toJSON(1209);
		} catch (BaseException e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			logger.trace(BASE_EXCEPTION + e);
			logger.error(BASE_EXCEPTION + e.getMessage());
			return toJSON(400);
		}
	}

	/**
	 * Handles DELETE for a device UUID; only the action DECOUPLE, in any case, changes anything.
	 * On decouple, the acting user comes from the token's record. The audit row is written before
	 * the device is marked decoupled. The admin email then decides the reply: when sent, 200 with
	 * metadata plus an alert record; when not, 206 with code 1211 while the decouple stays in
	 * effect.
	 */
	@RequestMapping(value={"versions/{versionNumber}/clouds/{cloudName}/devices/{deviceUUID}"},method={RequestMethod.DELETE})
	public @ResponseBody Object decoupleDeviceAudit(@PathVariable("cloudName") String cloudName1,@PathVariable("deviceUUID") String deviceUUID,@RequestParam("action") String action,
			HttpServletRequest request,HttpServletResponse response) throws FileNotFoundException{
		logger.debug("Entering DeviceManagementController.auditDeviceDecoupled ....  ");	
		try{
			String cloudName = cloudName1;
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if(!checkLicense(cl,response)){
				// On a license failure, the license status itself is returned as the code.
				return toJSON(cl.getCloudLicenseStatus());
			}
			int cloudId = cl.getCloud().getCloudId();
			cloudName = cl.getCloud().getCloudName();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if(StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			if(!performAuthorization(cloudId, cloudName, token, response, userName)){
				// The code is taken from the status that the authorization step set on the
				// response.
				return toJSON(getTokenValidationResponseStatusCode(response));
			}
			// Looked up before the action is checked, so an unknown UUID answers 200 for every
			// action.
			Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName, deviceUUID);
			if(device==null){
				response.setStatus(HttpServletResponse.SC_OK);
			    return toJSON(HttpServletResponse.SC_OK);
			}
			logger.debug("Action : " + action);
			if( "DECOUPLE".equalsIgnoreCase(action) ) {
				AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId, cloudName, token);
				User user = authorizationTokens.getUser();
				logger.debug(device + "*****************auditDeviceDecoupled*************************************" + user);
				auditHistoryService.saveStatisticToDatabase(cloudId,cloudName,"Decoupled the device",
						user.getUserName(), device.getDeviceName(),"BluSync", System.currentTimeMillis(),PCActionTypes.DECOUPLE.getActionTypeValue());
				deviceManagementService.updateDeviceDecoupled(cloudId, cloudName, deviceUUID);
				
				if(sendEmailForDecoupledDevice(cl.getCloud(),cloudName,user.getUserName(),device.getDeviceName())) {
					createAlertHistory(cloudId, cloudName, device, user);
					Map<String , String[]> paramMap = request.getParameterMap();
					return  toJSON(HttpServletResponse.SC_OK,
							getMetadataElement(cloudId, 1, 1L, request.getRequestURI(), paramMap),"");
				}else {
					response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
					return toJSON(1211);
				}
				
			}
			// Actions other than DECOUPLE reply with whatever status the response already carries.
			return toJSON(response.getStatus());
		} catch(Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return toJSON(1203);
		}
		
	}

	/**
	 * Records a decouple alert whose start and end are both the current time, with an action text
	 * naming the date and the user.
	 */
	private void createAlertHistory(int cloudId, String cloudName, Device device, User userObj) {
		AlertHistory alertHistory = new AlertHistory();
		alertHistory.setUser(userObj);
		alertHistory.setDevice(device);
		alertHistory.setJobType("Decoupled");
		alertHistory.setBatchStartTimestamp(System.currentTimeMillis());
		alertHistory.setBatchEndTimestamp(System.currentTimeMillis());
		alertHistory.setAction("Device Decoupled on "+DateUtil.getDateInddMMMyyyy(System.currentTimeMillis())+" by "+userObj.getUserName());
		alertHistoryService.saveAlertHistory(cloudId, cloudName, alertHistory);
	}
	
	/**
	 * Mails every active admin about the decouple; the acting user is named only as actor, not
	 * added as a recipient. Returns false instead of throwing when any step fails, and the caller
	 * turns that into a 206 reply.
	 */
	private boolean sendEmailForDecoupledDevice(Cloud cloud,String cloudName,String userName,String deviceName) {
		try {
			int cloudId = cloud.getCloudId();
			EmailProps email = new EmailProps();
			email.setCloudName(cloud.getCloudName());
			List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
			email.setAction("decoupled-device");

			List<User> users = managementService.getAllAdmins(cloudId, cloudName);
			for (User user : users) {
				if (!user.isActive())
					continue;
				EmailRecipent emailRecipent = new EmailRecipent();
				emailRecipent.setUserName(user.getUserName());
				emailRecipent.setEmail(user.getEmailId());
				emailRecipents.add(emailRecipent);
			}
			email.setActionBy(userName);
			email.setStartDate(DateUtil.getDateInddMMMyyyy(System.currentTimeMillis()));
			email.setDeviceName(deviceName);
			email.setRecipents(emailRecipents);
			cloudMailService.sendMail(cloud, email);
			return true;
		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION +e.getMessage());
		}
		return false;
	}
}
