package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.dto.AuthorizationDeviceTo;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.mt.service.LdapService;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.constant.PCClientTypes;
import com.zallavia.paracloud.element.BluSyncGroupBackupPolicyElement;
import com.zallavia.paracloud.element.BluSyncGroupSyncPolicyElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.DeviceRegistrationElement;
import com.zallavia.paracloud.element.EndpointUiPreferencesElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class DeviceManagementController extends BaseController {
	private static Logger logger = LogManager.getLogger(DeviceManagementController.class);

	@Autowired
	private DeviceManagementService deviceManagementService;

	@Autowired
	private UserManagementService managementService;
	
	@Autowired
	private LicenseService licenseService;
	
	@Autowired
	private AuthorizationService authorizationService1;
	
	@Autowired
	private AuditHistoryService auditHistoryService;

	@Autowired
	private LdapService ldapService;
	

	/**
	 * Registers a device: checks the cloud license, authenticates the user (through AAD, LDAP
	 * or the local store), validates the device and returns the backup and sync policies.
	 */
    @RequestMapping(value = "cloud/{cloudName}/register/device", method = RequestMethod.POST)
	public ModelAndView registerDevice(@PathVariable("cloudName") String pathCloudName ,@RequestBody DeviceElement deviceElement,
			HttpServletRequest request, HttpServletResponse response) {
    	
    	String cloudName = pathCloudName;
    	
    	ModelAndView modelAndView = new ModelAndView();
    	String encPwd="";
    	String contentType=request.getHeader("Content-Type");
    	// Picks the response format from the request's Content-Type; a request without that header
    	// throws here before any check.
    	if(contentType.equalsIgnoreCase("application/json")){
    		logger.debug("@@@ calling register device JSON_VIEW /register/device ..."+contentType);
    		modelAndView.setViewName("jsonview");
    	}else{
    		logger.debug("@@@ calling register device XML_VIEW  /register/device ..."+contentType);
    		modelAndView.setViewName("xmlview");
    	}
    	String licenseEnabled="";
    	logger.debug("$%$%  calling /registerAsNewDevice ..."+deviceElement.getDeviceUUID());
    	logger.debug(" ELEMENT .... "+ deviceElement.toString());
    	String username = request.getHeader("userName");
    	String password = request.getHeader("password");
    	logger.debug(username+" username ....");
    	String productVersion = request.getHeader("productVersion");
		
		logger.debug("THE PRODUCT VERSION OF AGENT IS>>>>>>"+productVersion);
		if(productVersion!=null){
			deviceElement.setClientVersion(productVersion);
		}
		
		String client=request.getHeader("clientType");
		// Defaults to type 1 when no clientType header is sent; only type 3 writes audit entries
		// on failure.
		int clientType = 1;
		
		if(client !=null){
			clientType = PCClientTypes.getClientType(client);
		}
		
		// The original header text, lower-cased, is what gets written into audit messages; a
		// missing or "portal" header is logged as "portal".
		if(org.apache.commons.lang3.StringUtils.isEmpty(client) || "portal".equalsIgnoreCase(client)){
			client = "portal";
		}else{
			client = client.toLowerCase();
		}

    	User user = new User();
    	UserElement userElement;
    	DeviceRegistrationElement deviceRegistrationElement = new DeviceRegistrationElement();
    	CloudLicenseTo cl=licenseService.validateLicense(cloudName);
		if(!checkLicense(cl, response)) {
			logger.error(" Invlaid cloud license ....");
			return null;
		}
		
		// Uses the cloud's stored name and id from the license, not the raw path value, for every
		// later lookup.
		cloudName=cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();
		
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		
		if(org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
			// This decoded userName is never used afterwards; all lookups use the raw "userName"
			// header read earlier.
			userName = decodeBase64UTFString(userName);
		}
		
		if (!StringUtils.hasText(username) || deviceElement == null
				|| !StringUtils.hasText(deviceElement.getDeviceName())
				|| !StringUtils.hasText(deviceElement.getDeviceUUID())) {
			response.setStatus(400);
			logger.error(" Invlaid UserName or devicename or deviceUUID ....");
			return null;
		}
		
		cloudId = cl.getCloud().getCloudId();
		Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName, deviceElement.getDeviceUUID());
		try {
			// Get user from DB
			userElement = managementService.getUserByUserName(cl.getCloud(), username);
			
			// Under AAD the login can be an AAD login id rather than a user name, so a second
			// lookup by that field is tried.
			if(isAADEnabled(cl.getCloud().getCloudCustomisableDetails()) && userElement==null) {
				logger.debug("AAD enable and user is null for userName "+username+" so check with field aadLoginId");
				userElement = managementService.getUserByAADLoginId(cl.getCloud(), username);
			}
			
			if(userElement!=null) {
			    logger.debug("user exists ........ "+userElement.getUserName());
				if(userElement.isSuspended()){
					logger.debug("User is suspended.....");
			    	// 451 tells the client the account is suspended, as distinct from failed
			    	// credentials.
			    	response.setStatus(451);
				    return null;
				}
			}
			if (userElement == null) {
				if(isAADEnabled(cl.getCloud().getCloudCustomisableDetails())) {
					encPwd = request.getHeader("encPwd");
					// The AAD path takes its password from the encPwd header, not the plain
					// password header, so a client sending only "password" cannot be authenticated
					// here.
					password = decryptBS(encPwd, "<ENC_PWD_KEY>");
					boolean success = migrateUserFromAAD(username, password, cl,cl.getCloud(), cloudName, response);
			    	if(!success){
						logger.error(" Authentication failed form AAD for user "+username+"............");
						return null;
					}
			    	userElement = managementService.getUserByUserNameOrEmail(cl.getCloud(), username);
				} 
				else if(isLdapEnabledForCloud(cl.getCloud())){
					logger.debug("User is not our database so check in AD");
			    	// Only the success flag decides what happens next; on failure the helper is
			    	// expected to have set the response status, since null is returned with no
			    	// status set here.
			    	boolean success  =checkWithADandMigrateUser(cl,cloudId, cloudName, username, response);
		    		if(!success){
		    			if(StringUtils.isEmpty(password)) {
		    				logger.debug("User not in AD also");
		    			}
		    			return null;
			    	}
		    		else{
		    			logger.debug("User Present in AD and migrated success fully.");
		    			userElement = managementService.getUserByUserNameOrEmail(cl.getCloud(), username);
		    		}
				}
			}
			
			// Reached with userElement still null when neither AAD nor LDAP is enabled and the
			// user is unknown; getUserName on the next line then throws, and it is not a
			// BaseException, so it is not caught here.
			BeanUtils.copyProperties(userElement, user); 
			username=userElement.getUserName();
			
			
		} catch (BaseException e) {
			ErrorElement err = createErrorElement(e.getErrorCode(), e.getMessage());
			modelAndView.addObject(err);
			response.setStatus(400);
			logger.trace(" BaseException " + " :" + e); 
			logger.error(" BaseException " + " :" + e.getMessage());
			return null;
		}

		try {
			// A stored password hash means a local account, checked against the plain password
			// header; without one the account belongs to AAD or LDAP and the decrypted encPwd
			// header is used instead.
			if (!StringUtils.isEmpty(user.getPasswdHash())) {
				user = managementService.authenticate(cloudId, cloudName, username, password);
				
			} else {
					encPwd = request.getHeader("encPwd");
				    password = decryptBS(encPwd, "<ENC_PWD_KEY>");
				    
				boolean isAuthenticated = false;
				if (isAADEnabled(cl.getCloud().getCloudCustomisableDetails())) {
					isAuthenticated = authenticateAADUser(cl.getCloud(), userElement, password);
				}else if(isLdapEnabledForCloud(cl.getCloud())) {
					// The service returns an Object array: index 0 is the Boolean auth result and
					// index 1 the license string ("Bkp-Sync", "Bkp" or "Sync") that later picks
					// which policies are returned.
					Object[] objArr = null;
					if(user.getAadLoginId() != null){
						objArr = ldapService.authenticate(cloudId, user.getAadLoginId(), password);
					}else{
						objArr = ldapService.authenticate(cloudId, username, password);
					}
					isAuthenticated = (Boolean)objArr[0];
					licenseEnabled = (String)objArr[1];
				}
				
				if (!isAuthenticated) {
					logger.error(" Authentication failed  for user "+username+"............");
					response.setStatus(401);
					if(3 == clientType){
						auditHistoryService.saveStatisticToDatabase(cloudId, cloudName," Authentication failed  for user "+client, username, "",
							deviceElement.getDeviceName(), System.currentTimeMillis(),
							PCActionTypes.LOGIN.getActionTypeValue());
					}
					
					return null;
				}
				
				 // A user token is created only when none exists for this user name, so repeated
				 // registrations reuse the first token rather than replacing it.
				 AuthorizationTokens authorizationTokens =
				 authorizationService1.getAuthorizationTokenForUserName(cloudId,cloudName,username);
				 if (authorizationTokens == null) {
			    	UUID uuid = UUID.randomUUID();
			    	token = String.valueOf(uuid);
			    	authorizationService1.addTokenByUser(cloudId,cloudName, token, username, clientType);
				 }
				 
				// The user is read again after external authentication so later checks use the
				// stored record, not the copy filled from userElement.
				user = managementService.getUserDetails(cloudId, cloudName, username);
				
				
			}
		} catch (BaseException e) {
			if(3 == clientType){
				auditHistoryService.saveStatisticToDatabase(cloudId, cloudName," Authentication failed  for user "+client, username, "",
					deviceElement.getDeviceName(), System.currentTimeMillis(),
					PCActionTypes.LOGIN.getActionTypeValue());
			}
			logger.trace("inside base exception status code:" + e.getErrorStatus());
			return errorMessage(response, modelAndView, e);
		}

		boolean isDeviceBlocked = false;
		// Only a device already known and marked blocked counts as blocked; a new device UUID is
		// never blocked here.
		if(device != null) {
			if(device.isBlocked()) {
				isDeviceBlocked = true;
			}
		}
		
		int statusCode = validateDeviceAndUser(cloudId, cloudName, username, cl, deviceElement, user,
				deviceElement.getDeviceUUID(), isDeviceBlocked, response);
		// Any positive value is an HTTP status to send back; zero or less means the device and
		// user passed.
		if (statusCode > 0) {
			response.setStatus(statusCode);
			logger.error(" validation failed ............");
			if(3 == clientType){
				auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,"validation failed "+client, username, "",
						deviceElement.getDeviceName(), System.currentTimeMillis(),
						PCActionTypes.VALIDATION_FAIL.getActionTypeValue());
			}
			
			return null;
		}
		try {

			logger.debug("############################ BEFORE RGISTERING ");
			// The device's current tokens are passed on so registerDeviceV2 can reuse or replace
			// them for a device UUID that was registered before.
			AuthorizationTokens oldTokens = authorizationService1.getAuthorizationTokenForDeviceUUID(cloudId,cloudName,
					deviceElement.getDeviceUUID());
			
			AuthorizationDeviceTo authorizationDeviceTo = deviceManagementService.registerDeviceV2(cloudId, cloudName, deviceElement, oldTokens, user, clientType);
			// A null result is reported as status 420 and audited as a blocked device.
			if(authorizationDeviceTo==null) {
				ErrorElement err = createErrorElement(null, null);
				modelAndView.addObject(err);
				response.setStatus(420);
				
				if(3 == clientType){
					auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,"Device blocked "+client, username, "",
							deviceElement.getDeviceName(), System.currentTimeMillis(),
							PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
				}
				return modelAndView;
			}
			
			
			// The device tokens are saved before any policy check, so they are stored even when
			// the request later ends with status 901 for no policy.
			authorizationService1.addTokenOrUpdate(cloudId, cloudName, authorizationDeviceTo.getAuthorizationTokens());

			
		     boolean isExternalStorageSelected = false;
		     int externalStorageAllowed = cl.getCloud().getExternalStorageAllowed();
		     if (externalStorageAllowed == 1) {
		      isExternalStorageSelected = true;
		     }
		     
		     Integer uiVersion = deviceManagementService.getUIVersion();
		     response.addHeader("uiVersion", uiVersion.toString());
		     
		     response.addHeader("isExternalStorageSelected", Boolean.toString(isExternalStorageSelected));
			
	        DeviceElement d =new DeviceElement();
	       
	        d.setDeviceName(authorizationDeviceTo.getDevice().getDeviceName());
	        d.setDecoupled(authorizationDeviceTo.getDevice().isDecoupled());
	        d.setDeviceId(authorizationDeviceTo.getDevice().getId().toString());
	        d.setDeviceUUID(authorizationDeviceTo.getDevice().getDeviceUUID());
			
	        
	        d.setUserName(username);
	        logger.debug("############################ device id::::: "+authorizationDeviceTo.getDevice().getId().toString());
			logger.debug("############################ device uuid::::: "+authorizationDeviceTo.getDevice().getDeviceUUID());
			
			
			boolean isPoliciesAvailable = false;
			
			
			// License type from LDAP takes priority when present; otherwise the user's own backup
			// and sync flags decide. With both enabled, both policies must exist or no policy is
			// returned.
			if((!StringUtils.isEmpty(licenseEnabled) && licenseEnabled.equalsIgnoreCase("Bkp-Sync")) || ((user.isBackupEnabled() && user.isSyncEnabled()))){
				
				BluSyncGroupBackupPolicyElement groupPolicyElement = deviceManagementService.getBluSyncGroupPolicyElement(cloudId, cloudName,
						user.getUserName(), d.getDeviceUUID());
				BluSyncGroupSyncPolicyElement groupSyncPolicyElement	= 
				     deviceManagementService.getBluSyncGroupSyncPolicyElement(cloudId, cloudName, user.getUserName(), d.getDeviceUUID());
				logger.debug("Sync and backup Enabled ");
				if(groupPolicyElement != null && groupSyncPolicyElement !=null){
					// Drop the PAUSE_BACKUP preference from the returned list
					List<EndpointUiPreferencesElement> endpointUiPreferencesElementList=groupPolicyElement.getEndpointUiPreferencesElementList();
					if(!CollectionUtils.isEmpty(endpointUiPreferencesElementList)){
						List<EndpointUiPreferencesElement> responseValues =new ArrayList<EndpointUiPreferencesElement>();
						
						for(EndpointUiPreferencesElement endpointUiPreferencesElement:endpointUiPreferencesElementList){
							logger.debug(".................."+endpointUiPreferencesElement.getEndpointsUiPreferences());
							// PAUSE_BACKUP is removed from the copy sent to the endpoint; the
							// filtered list replaces the original in the policy element, so every
							// other preference keeps its order.
							if(!endpointUiPreferencesElement.getEndpointsUiPreferences().equals("PAUSE_BACKUP")){
								responseValues.add(endpointUiPreferencesElement);
							}
						}
						groupPolicyElement.setEndpointUiPreferencesElementList(responseValues);
					}
					deviceRegistrationElement.setBackupPolicyElement(groupPolicyElement);
					deviceRegistrationElement.setSyncPolicyElement(groupSyncPolicyElement);
					isPoliciesAvailable = true;
				}
			}else if((!StringUtils.isEmpty(licenseEnabled) && licenseEnabled.equalsIgnoreCase("Bkp"))  || (user.isBackupEnabled())){
				
				BluSyncGroupBackupPolicyElement groupPolicyElement = deviceManagementService.getBluSyncGroupPolicyElement(cloudId, cloudName,
						user.getUserName(), d.getDeviceUUID());
				
				logger.debug(user.getUserName()+"...."+d.getDeviceUUID()+"...Backup Enabled "+groupPolicyElement);
				if(groupPolicyElement != null){
					// Drop the PAUSE_BACKUP preference from the returned list
					List<EndpointUiPreferencesElement> endpointUiPreferencesElementList=groupPolicyElement.getEndpointUiPreferencesElementList();
					if(!CollectionUtils.isEmpty(endpointUiPreferencesElementList)){
						List<EndpointUiPreferencesElement> responseValues =new ArrayList<EndpointUiPreferencesElement>();
						
						for(EndpointUiPreferencesElement endpointUiPreferencesElement:endpointUiPreferencesElementList){
							logger.debug(".................."+endpointUiPreferencesElement.getEndpointsUiPreferences());
							if(!endpointUiPreferencesElement.getEndpointsUiPreferences().equals("PAUSE_BACKUP")){
								responseValues.add(endpointUiPreferencesElement);
							}
						}
						groupPolicyElement.setEndpointUiPreferencesElementList(responseValues);
					}
					deviceRegistrationElement.setBackupPolicyElement(groupPolicyElement);
					isPoliciesAvailable = true;
				}
				
			}else if((!StringUtils.isEmpty(licenseEnabled) && licenseEnabled.equalsIgnoreCase("Sync"))  || (user.isSyncEnabled())){
				logger.debug("Sync Enabled ");
				BluSyncGroupSyncPolicyElement groupSyncPolicyElement	= 
						deviceManagementService.getBluSyncGroupSyncPolicyElement(cloudId, cloudName, user.getUserName(), d.getDeviceUUID());
				if(groupSyncPolicyElement !=null){
					deviceRegistrationElement.setSyncPolicyElement(groupSyncPolicyElement);
					isPoliciesAvailable = true;
				}
			}

				// 901 is a custom status meaning no backup or sync policy is mapped to this user
				// and device.
				if (!isPoliciesAvailable) {
					ErrorElement err = createErrorElement(null, null);
					modelAndView.addObject(err);
					response.setStatus(901);
					
					if(3 == clientType){
						auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,"No Policy Mapped"+client, username, "",
								deviceElement.getDeviceName(), System.currentTimeMillis(),
								PCActionTypes.NO_POLICY_MAP.getActionTypeValue());
					}
					
					return modelAndView;

				}
				
				deviceRegistrationElement.setDeviceElement(d);
				
				modelAndView.addObject(deviceRegistrationElement);
				
				
				// The LDAP license type overwrites the user's flags only for the response headers
				// below; this copy of the user is not saved here.
				if(!StringUtils.isEmpty(licenseEnabled)) {
					if(licenseEnabled.equalsIgnoreCase("Bkp-Sync")) {
						user.setBackupEnabled(true);
						user.setSyncEnabled(true);
					}
					else if(licenseEnabled.equalsIgnoreCase("Bkp")) {
						user.setBackupEnabled(true);
						user.setSyncEnabled(false);
					}
					else if(licenseEnabled.equalsIgnoreCase("Sync")) {
						user.setBackupEnabled(false);
						user.setSyncEnabled(true);
					}
				}
				
				setValuesInResponseHeader(response, user, cl, authorizationDeviceTo);
				
				auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "registered a new device", user.getUserName(), authorizationDeviceTo.getDevice().getDeviceName(), "Endpoint", System.currentTimeMillis(),
						PCActionTypes.DEVICE_REGISTER.getActionTypeValue());
				// Returns the cloud name as stored, which can differ in case or form from the name
				// in the request path.
				response.addHeader("cloudName", cl.getCloud().getCloudName());
				response.setStatus(201);
				
				
		} catch (Exception e) {
			logger.trace(" Exception " + " :" + e);
			logger.error(" Exception " + " :" + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(500);
			return modelAndView;

		}

		return modelAndView;

	}
}
