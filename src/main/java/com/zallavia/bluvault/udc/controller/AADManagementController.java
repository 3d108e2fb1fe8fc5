/*
 * Exposes REST endpoints that manage a cloud's identity-provider settings and bring
 * identity-provider users into the cloud's local users. Nearly every handler follows the same
 * gate: validate the cloud license by name, authorize the caller from request headers, require an
 * "AAD Enabled" entry among the cloud's customisable details (status 443 otherwise), then delegate
 * to AADManagementService or UserManagementService. Read handlers clear secret fields and overlay
 * the cloud's default policy names from CloudSettingsService before returning settings. Bulk
 * migration looks up each user in the provider, fills missing policies from registry defaults,
 * creates the local user and audits it, emailing admins when the user limit is hit. Sync runs on a
 * background thread, and the static activeJobs map is checked to refuse a new job while one for
 * the same customer key is alive.
 */
package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.bluvault.udc.service.CloudSettingsService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.exceptions.UserLimitReachedException;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.AADAuthorizationTokenElement;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.AADUserNamesList;
import com.zallavia.paracloud.element.AADUsersListElement;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.IdentityProviderSettingsElement;
import com.zallavia.paracloud.util.DateUtil;
import com.zallavia.pcbd.dao.PortalPropertiesDao;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.MigrationStatus;
import com.zallavia.pcbd.domain.User;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Handlers report outcomes through HTTP status codes rather than exceptions: each catches
 * Exception, logs it and sets a status (500 in most, 400 in the user lookup). After a failed
 * license or authorization check a handler returns at once without setting a status of its own.
 */
@Controller
public class AADManagementController extends BaseController {
	
	private static Logger logger = LogManager.getLogger(AADManagementController.class);
	
	/**
	 * Prefix for most error and trace log lines written in the catch blocks below.
	 */
	private static final String EXCEPTION = " Exception  :";
	private static final String MIGRATION = "MIGRATION";
	/**
	 * Shared by all requests: maps a customer key (cloud id followed by cloud name) to the thread
	 * running its sync job. startAADSyncJob reads it to refuse a second job, and the job removes
	 * its own key in a finally block when it ends, so a job that fails does not block later runs.
	 */
	private static final ConcurrentHashMap<String, Thread> activeJobs = new ConcurrentHashMap<>();

	
	@Autowired
    private AADManagementService aadManagementService;

	
	@Autowired
	private UserManagementService userManagementService;


	@Autowired
	private CloudMailService cloudMailService;
	
	@Autowired
	private LicenseService licenseService;
	
	@Autowired
	private AuditHistoryService auditHistoryService;
	
	@Resource
	private PortalPropertiesDao portalPropertiesDao;
	
	@Autowired
	private CloudSettingsService cloudSettingService;

	/**
	 * Hold the runner and thread most recently created by startAADSyncJob; each call overwrites
	 * them. Whether a job is running is decided by activeJobs, not by these fields.
	 */
	Runnable daemonRunner = null;
	Thread daemonThread = null;

	/* GETS ALL AAD CREDENTIALS */
    @RequestMapping(value="versions/{versionNumber}/clouds/{cloudName}/load/all", method = RequestMethod.GET)
    public ModelAndView loadAllAADCredentials(@PathVariable("cloudName") String cloudName, HttpServletRequest request,HttpServletResponse response) { 
        // Returns every stored identity-provider settings entry for the cloud with the secret key,
        // group client secret and API token cleared, and with the cloud's default policy names
        // copied onto each entry. When nothing is stored, a single placeholder entry holding only
        // those default policy names is returned instead of an empty list.
        logger.debug("versions/{versionNumber}/clouds/{cloudName}/load/all/ latest");
        try{
		CloudLicenseTo cLicenseTo = licenseService.validateLicense(cloudName);
		if (!checkLicense(cLicenseTo, response)) {
			return null;
		}
        ModelAndView andView = new ModelAndView();
        cloudName=cLicenseTo.getCloud().getCloudName();
        int cloudId=cLicenseTo.getCloud().getCloudId();
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		// The userName header is passed through decodeBase64UTFString only when it is non-empty;
		// the decoded value is what authorization sees.
		if(StringUtils.isNotEmpty(userName))
			userName=decodeBase64UTFString(userName);
		// Authorization runs only when the isInternalCall header is missing or empty; any
		// non-empty value skips performAuthorization entirely. The currentUser object handed to
		// that call is not used further here.
		String isInternalCall = request.getHeader("isInternalCall");
		if (org.springframework.util.StringUtils.isEmpty(isInternalCall)) {
			User currentUser = new User();
			if(!performAuthorization(cloudId, cloudName, token, currentUser, response, userName))
				return null;
		}

	    logger.debug("versions/{versionNumber}/clouds/{cloudName}/load/all/ latest1");


		// isAADEnabled looks for a detail named exactly "AAD Enabled"; without it the request ends
		// with status 443 and no view.
		List<CloudCustomisableDetails> list = cLicenseTo.getCloud().getCloudCustomisableDetails();
		boolean isAADEnabled = isAADEnabled(list,"AAD Enabled");
		if(!isAADEnabled) {
	        response.setStatus(443);
	        return null;
		}      
	    
	    logger.debug("versions/{versionNumber}/clouds/{cloudName}/load/all/ latest2");

       CloudPropertyElement cloudPropertyElement=cloudSettingService.getCloudPropertyElement(cloudId);
        List<IdentityProviderSettingsElement> aadCredentialsElementList=aadManagementService.getAllAADCredentials(cloudId);
        // Secrets are cleared on the service's elements before the branching below, so both
        // branches return already-stripped objects. Null entries in the list are skipped.
        if(aadCredentialsElementList!=null)
        for(IdentityProviderSettingsElement aadCredentialsElement1:aadCredentialsElementList) {
        	if(aadCredentialsElement1!=null) {
        	aadCredentialsElement1.setSecretKey(null);
        	aadCredentialsElement1.setGroupClientSecret(null);
        	aadCredentialsElement1.setApiToken(null);
        }
        }
        logger.debug("versions/{versionNumber}/clouds/{cloudName}/load/all/ latest3");
        // CollectionUtils.isEmpty is true for both null and an empty list; the null case is
        // replaced by a new list so the placeholder can be added to it.
        if(CollectionUtils.isEmpty(aadCredentialsElementList)) {
        	logger.debug("versions/{versionNumber}/clouds/{cloudName}/load/all/ latest4");
        	if(aadCredentialsElementList==null)
        		aadCredentialsElementList = new ArrayList<>();
        	IdentityProviderSettingsElement aadCredentialsElement=new IdentityProviderSettingsElement();
        	// When the cloud has no property element, the placeholder is returned with all default
        	// policy names unset.
        	if(cloudPropertyElement!=null){
        		aadCredentialsElement.setDefaultBkpPolicyName(cloudPropertyElement.getDefaultBkpPolicyName());
        		aadCredentialsElement.setDefaultExchangePolicyName(cloudPropertyElement.getDefaultExchangePolicyName());
        		aadCredentialsElement.setDefaultOdbPolicyName(cloudPropertyElement.getDefaultOdbPolicyName());
        		aadCredentialsElement.setDefaultSharepointPolicyName(cloudPropertyElement.getDefaultSharepointPolicyName());
        		aadCredentialsElement.setDefaultSyncPolicyName(cloudPropertyElement.getDefaultSyncPolicyName());
        		aadCredentialsElement.setDefaultGmailPolicyName(cloudPropertyElement.getDefaultGmailPolicyName());
        		aadCredentialsElement.setDefaultGdrivePolicyName(cloudPropertyElement.getDefaultGdrivePolicyName());
        	}
        	aadCredentialsElementList.add(aadCredentialsElement);
        	andView.addObject(aadCredentialsElementList);
        	logger.debug("......empty...................."+aadCredentialsElementList.size());
	        return andView;
        }else {
            logger.debug("versions/{versionNumber}/clouds/{cloudName}/load/all/ latest5");
            logger.debug(".............non empty............."+aadCredentialsElementList.size());
                // Each entry is added to a new list after its user principal is cleared; the same
                // element objects are reused rather than copied.
                List<IdentityProviderSettingsElement> aadCredentialsElementNewList= new ArrayList<>();	
        		for (IdentityProviderSettingsElement aadCredentialsElement : aadCredentialsElementList) {
        			if(cloudPropertyElement!=null) {
                		aadCredentialsElement.setDefaultBkpPolicyName(cloudPropertyElement.getDefaultBkpPolicyName());
                		aadCredentialsElement.setDefaultExchangePolicyName(cloudPropertyElement.getDefaultExchangePolicyName());
                		aadCredentialsElement.setDefaultOdbPolicyName(cloudPropertyElement.getDefaultOdbPolicyName());
                		aadCredentialsElement.setDefaultSharepointPolicyName(cloudPropertyElement.getDefaultSharepointPolicyName());
                		aadCredentialsElement.setDefaultSyncPolicyName(cloudPropertyElement.getDefaultSyncPolicyName());
                		aadCredentialsElement.setDefaultGmailPolicyName(cloudPropertyElement.getDefaultGmailPolicyName());
                		aadCredentialsElement.setDefaultGdrivePolicyName(cloudPropertyElement.getDefaultGdrivePolicyName());
        			}
        			aadCredentialsElement.setUser_principal(null);

        			aadCredentialsElementNewList.add(aadCredentialsElement);
				}
                andView.addObject(aadCredentialsElementNewList);
                return andView;
        }

        
        }
        catch(Exception e){
        // Any exception thrown inside the try ends as status 500 with a null view.
        logger.trace(EXCEPTION+e);
		logger.error(EXCEPTION+e.getMessage());
		response.setStatus(500);
		return null;
        }
        
	}

    /* GETS AAD CREDENTIALS BY ID */
    @RequestMapping(value="versions/{versionNumber}/clouds/{cloudName}/IDPCredentials", method =  RequestMethod.GET)
    public ModelAndView getAADCredentials(@PathVariable("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response) {
        // Returns one settings entry chosen by the aadCredId header, after the same license,
        // authorization and "AAD Enabled" gates as the list endpoint. A null result from the
        // service gives 404. The group client secret and API token are cleared and the cloud's
        // default policy names are overlaid before the element is returned.
        logger.debug("versions/{versionNumber}/clouds/{cloudName}/IDPCredentials/ ...."+request.getHeader("aadCredId"));
        try{
		CloudLicenseTo cLicenseTo = licenseService.validateLicense(cloudName);
		if (!checkLicense(cLicenseTo, response)) {
			return null;
		}
		// The id comes from a header, not the path; a missing header is passed to the service as
		// null.
		String aadCredId = request.getHeader("aadCredId");
        ModelAndView andView = new ModelAndView();
        cloudName=cLicenseTo.getCloud().getCloudName();
        int cloudId=cLicenseTo.getCloud().getCloudId();
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if(StringUtils.isNotEmpty(userName))
			userName=decodeBase64UTFString(userName);
		String isInternalCall = request.getHeader("isInternalCall");
		if (org.springframework.util.StringUtils.isEmpty(isInternalCall)) {
			User currentUser = new User();
			if(!performAuthorization(cloudId, cloudName, token, currentUser, response, userName))
				return null;
		}
		
		List<CloudCustomisableDetails> list = cLicenseTo.getCloud().getCloudCustomisableDetails();
		boolean isAADEnabled = isAADEnabled(list,"AAD Enabled");
		if(!isAADEnabled) {
	        response.setStatus(443);
	        return null;
		}      

        IdentityProviderSettingsElement aadCredentialsElement=aadManagementService.getAADCredentials(cloudId, aadCredId);
        if(aadCredentialsElement==null) {
        	response.setStatus(404);
	        return null;
        }
        aadCredentialsElement.setGroupClientSecret(null);
        aadCredentialsElement.setApiToken(null);
        CloudPropertyElement cloudPropertyElement=cloudSettingService.getCloudPropertyElement(cloudId);
        if(cloudPropertyElement!=null) {
	        	aadCredentialsElement.setDefaultBkpPolicyName(cloudPropertyElement.getDefaultBkpPolicyName());
	        	aadCredentialsElement.setDefaultExchangePolicyName(cloudPropertyElement.getDefaultExchangePolicyName());
	        	aadCredentialsElement.setDefaultOdbPolicyName(cloudPropertyElement.getDefaultOdbPolicyName());
	        	aadCredentialsElement.setDefaultSharepointPolicyName(cloudPropertyElement.getDefaultSharepointPolicyName());
	        	aadCredentialsElement.setDefaultSyncPolicyName(cloudPropertyElement.getDefaultSyncPolicyName());
	        	aadCredentialsElement.setDefaultGmailPolicyName(cloudPropertyElement.getDefaultGmailPolicyName());
	        	aadCredentialsElement.setDefaultGdrivePolicyName(cloudPropertyElement.getDefaultGdrivePolicyName());
        }
        logger.debug("............end of loading versions/{versionNumber}/clouds/{cloudName}/AADCredentials/ .................."+aadCredentialsElement.getId());
        andView.addObject(aadCredentialsElement);
        return andView;
    
        }
        catch(Exception e){
        logger.trace(EXCEPTION+e);
		logger.error(EXCEPTION+e.getMessage());
		response.setStatus(500);
		return null;
        }
	}


    /* SAVES AAD CREDENTIALS */
    @RequestMapping(value="versions/{versionNumber}/clouds/{cloudName}/IDPCredentials", method =  RequestMethod.POST)
    public void saveAADCredentials(@PathVariable("cloudName") String cloudName,
            @RequestBody IdentityProviderSettingsElement aadCredentials , HttpServletRequest request, HttpServletResponse response) { 
        // Stores identity-provider settings posted as JSON for the licensed cloud. Unlike the read
        // handlers, there is no internal-call bypass: performAuthorization always runs, and the
        // user name on currentUser after that call is what the service records as the saver. The
        // service's boolean result maps to 200 on true and 400 on false; an exception gives 500.
        logger.debug("versions/{versionNumber}/clouds/{cloudName}/IDPCredentials/ ...."+aadCredentials.getDefaultBkpPolicyName());
        try{
		CloudLicenseTo cLicenseTo = licenseService.validateLicense(cloudName);
		if (!checkLicense(cLicenseTo, response)) {
			return ;
		}
        cloudName=cLicenseTo.getCloud().getCloudName();
        int cloudId=cLicenseTo.getCloud().getCloudId();
		User currentUser = new User();
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");		
		if(StringUtils.isNotEmpty(userName))
			userName=decodeBase64UTFString(userName);
		if(!performAuthorization(cloudId, cloudName, token, currentUser, response,userName))
			return ;

		List<CloudCustomisableDetails> list = cLicenseTo.getCloud().getCloudCustomisableDetails();
		boolean isAADEnabled = isAADEnabled(list,"AAD Enabled");
		if(!isAADEnabled) {
	        response.setStatus(443);
	        return ;
		}      

        boolean isSuccess  = aadManagementService.saveAADCredentials(cLicenseTo.getCloud(),aadCredentials,currentUser.getUserName());
    	if(!isSuccess){
        	response.setStatus(400);
        }else{
        	response.setStatus(200);
        }
        }
        catch(Exception e){
        logger.trace(EXCEPTION+e);
		logger.error(EXCEPTION+e.getMessage());
		response.setStatus(500);
        
        }
	
	}


    /**
     * Runs synUserAttributes synchronously on the request thread after license validation and
     * getAuthToken, and sets no status on success. startAADSyncJob is the threaded path that also
     * chooses between the Graph and the other attribute sync and handles other login modes.
     */
    @Deprecated
  /* SYNCS AAD USER ATTRIBUTES */
    @RequestMapping(value="versions/{versionNumber}/clouds/{cloudName}/synAADUsers/", method =  RequestMethod.POST)
    public void syncAADUsers(@PathVariable("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response) { 
        logger.debug("versions/{versionNumber}/clouds/{cloudName}/synAADUsers/ ....");
        try {
		CloudLicenseTo cLicenseTo = licenseService.validateLicense(cloudName);
		if (!checkLicense(cLicenseTo, response)) {
			return ;
		}
		int cloudId=cLicenseTo.getCloud().getCloudId();
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");
		// getAuthToken receives the raw userName header together with the azuretToken header; on
		// false the handler returns at once.
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken))
			return;
		aadManagementService.synUserAttributes(cLicenseTo.getCloud());
		
		} catch (Exception e) {
		logger.trace(EXCEPTION+e);
		logger.error(EXCEPTION+e.getMessage());
		response.setStatus(500);
		}
	}


    /* SAVES AAD AUTHORIZATION TOKEN */
    @RequestMapping(value="versions/{versionNumber}/clouds/{cloudName}/aadauthorizationtoken", method =  RequestMethod.POST)
    public void saveAADAuthorizationtoken(@PathVariable("cloudName") String cloudName,
            @RequestBody AADAuthorizationTokenElement authorizationTokenElement ,  HttpServletRequest request, HttpServletResponse response) { 
        // Stores the posted authorization token element and writes an audit entry about the
        // consent. The actor recorded in the audit is the user principal from the posted element,
        // while the consent text uses the principal on the element the service returns. If the
        // service returns null, the audit call throws and the handler answers 500 after the save
        // was attempted. No success status is set here.
        logger.debug("versions/{versionNumber}/clouds/{cloudName}/aadauthorizationtoken ....");
        try{
		CloudLicenseTo cLicenseTo = licenseService.validateLicense(cloudName);
		if (!checkLicense(cLicenseTo, response)) {
			return ;
		}
		Cloud cloud = cLicenseTo.getCloud();
        cloudName=cloud.getCloudName();
        int cloudId=cLicenseTo.getCloud().getCloudId();
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");		
		if(StringUtils.isNotEmpty(userName))
			userName=decodeBase64UTFString(userName);
		String isInternalCall = request.getHeader("isInternalCall");
		if (org.springframework.util.StringUtils.isEmpty(isInternalCall)) {
			User currentUser = new User();
			if(!performAuthorization(cloudId, cloudName, token, currentUser, response, userName))
				return ;
		}
		List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();
		boolean isAADEnabled = isAADEnabled(list,"AAD Enabled");
		if(!isAADEnabled) {
	        response.setStatus(443);
	        return ;
		}      
		String loggedInUser = authorizationTokenElement.getUser_principal();
		logger.debug(authorizationTokenElement.getUser_principal()+ "..AADAuthorizationTokenElement vals ............"+loggedInUser);
         AADAuthorizationTokenElement  savedElement=aadManagementService.saveAADAuthorizationtoken(cloudId,authorizationTokenElement);
            auditHistoryService.saveStatisticToDatabase(cloudId, cloud.getCloudName(), 
					" IdP mapping consent given by " + savedElement.getUser_principal(), loggedInUser, "", "Portal",
					System.currentTimeMillis(), PCActionTypes.AAD_USER_MIGRATION.getActionTypeValue());
         
        }catch(Exception e){
        logger.trace(EXCEPTION+e);
		logger.error(EXCEPTION+e.getMessage());
		response.setStatus(500);
        }
	}



    /**
	 * ldapconnectivityUser() is used for getting the given users from the identity provider
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/aad/users", method = RequestMethod.POST)
	public ModelAndView ldapconnectivityUser(@PathVariable("cloudName") String cloudName,@RequestBody AADUserNamesList aadUserNamesList,HttpServletRequest request,  HttpServletResponse response) {
		// Looks up the posted user names in the identity provider and returns the matching user
		// elements in the json view. Authorization uses getAuthToken with the token and
		// azuretToken headers; the userName header is passed as received, without decoding. An
		// empty or null result gives 204 with a null view; an exception gives 400 but still
		// returns the json view with no data.
		logger.debug("....calling versions/{versionNumber}/clouds/{cloudName}/aad/users ... ");
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		try {
			CloudLicenseTo cLicenseTo = licenseService.validateLicense(cloudName);
			if (!checkLicense(cLicenseTo, response)) {
				return null;
			}
			int cloudId=cLicenseTo.getCloud().getCloudId();		
			String token = request.getHeader("token");
			String azrToken = request.getHeader("azuretToken");
			String userName = request.getHeader("userName");
			if(!getAuthToken(cloudName, cloudId, token, response, userName, azrToken))
				return null;
		List<CloudCustomisableDetails> list = cLicenseTo.getCloud().getCloudCustomisableDetails();
		boolean isAADEnabled = isAADEnabled(list,"AAD Enabled");
		if(!isAADEnabled) {
	        response.setStatus(443);
	        return null;
		}      

			// This empty list is always replaced by the service result in one of the two branches
			// below; graphAADEnabled equal to 1 selects the Graph lookup, any other value the
			// other lookup.
			List<AADUserElement>  aadUsersListElement= new ArrayList<>() ;
			if(cLicenseTo.getCloud().getGraphAADEnabled()==1) {
				logger.debug("...graph enabled....");
				aadUsersListElement = aadManagementService.getGraphAADUsersFromUserNames(cLicenseTo.getCloud(), aadUserNamesList);
			}else {
				logger.debug("...graph enabled no....");
				aadUsersListElement = aadManagementService.getAADUsersFromUserNames(cLicenseTo.getCloud(), aadUserNamesList);
			}
			if(CollectionUtils.isEmpty(aadUsersListElement)) {
				response.setStatus(204);
				return null;
			}
			response.setStatus(200);
			modelAndView.addObject(aadUsersListElement);
		} catch (Exception e) {
			logger.trace("error trying to load elements  ..........." + e);
			response.setStatus(400);
			logger.error(EXCEPTION + e.getMessage());
		}
		logger.debug("....end of calling versions/{versionNumber}/clouds/{cloudName}/aad/users ... ");
		return modelAndView;
	}

    /**
	 * Bulk migration of users from the identity provider to local users
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/aad/users/migrate", method = RequestMethod.POST)
	public ModelAndView ldapconnectivityUser(@PathVariable("cloudName") String cloudName1,@RequestBody AADUsersListElement aadUsersListElement,HttpServletRequest request,  HttpServletResponse response) {
		// Migrates each posted user into the cloud's local users one at a time and summarizes the
		// outcome in the status: 417 when none migrated, 206 with totalUsersMigrated and
		// totalUsersCount in the model when only some did, 200 when all did. A failure for one
		// user is logged and the loop moves on to the next.
		String cloudName=cloudName1;
		logger.debug(request.getHeader("o365BackupEnabled")+" Inside migrate users ........ sync enabled>>"+request.getHeader("syncEnabled"));
		// The total is taken from the posted list before the try, so it counts users that later
		// fail or are skipped.
		int totalUsersCount = aadUsersListElement.getAadUsersList().size();
		int totalUsersMigrated = 0;
		logger.debug(" Inside migrate users ........ backup enabled>>"+request.getHeader("backupEnabled"));
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		try {
			CloudLicenseTo cLicenseTo = licenseService.validateLicense(cloudName);
	        cloudName=cLicenseTo.getCloud().getCloudName();
	        int cloudId=cLicenseTo.getCloud().getCloudId();		
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			if(!getAuthToken(cloudName, cloudId, token, response, userName, azrToken))
				return null;
			String adminName = request.getHeader("adminName");
			// Header flags are parsed once per request; Boolean.parseBoolean treats a missing
			// header or any text other than "true" (any case) as false.
			boolean isSyncEnabled = Boolean.parseBoolean(request.getHeader("syncEnabled"));
			boolean isBackupEnabled = Boolean.parseBoolean(request.getHeader("backupEnabled"));
			boolean isOdbBackupEnabled = Boolean.parseBoolean(request.getHeader("odbBackupEnabled"));
			boolean isExchangeEnabled = Boolean.parseBoolean(request.getHeader("exchangeEnabled"));
			boolean isSharepointEnabled = Boolean.parseBoolean(request.getHeader("sharepointEnabled"));      
		List<String> users = new ArrayList<>();
		for (AADUserElement aadUserElement : aadUsersListElement.getAadUsersList()) {
		try{         
			logger.debug(".... odb policy name... "+aadUserElement.getUserName()+"..getDefaultO365Policy.."+aadUserElement.getDefaultOdbPolicy());
			boolean userMigrated = false ;
			try {
			// A user's own policy switches the matching flag on, and the flags live outside the
			// loop, so once set they stay true for every later user in the request. Example: with
			// backupEnabled=false, user A carrying a default policy sets isBackupEnabled; user B
			// with none is then migrated with backup on and receives the registry default backup
			// policy.
			if(!org.springframework.util.StringUtils.isEmpty(aadUserElement.getDefaultOdbPolicy()))
				isOdbBackupEnabled = true;
			if(!org.springframework.util.StringUtils.isEmpty(aadUserElement.getDefaultPolicy()))
				isBackupEnabled= true;
			if(!org.springframework.util.StringUtils.isEmpty(aadUserElement.getDefaultSyncPolicy()))
				isSyncEnabled= true;
			if(!org.springframework.util.StringUtils.isEmpty(aadUserElement.getDefaultExchangePolicy()))
				isExchangeEnabled= true;
			if(!org.springframework.util.StringUtils.isEmpty(aadUserElement.getDefaultSharepointPolicy()))
				isSharepointEnabled= true;
			userMigrated = migrateUserFromAAD(cLicenseTo.getCloud(), aadUserElement, isSyncEnabled, isBackupEnabled, isOdbBackupEnabled, isExchangeEnabled, isSharepointEnabled, adminName);
			}catch(UserLimitReachedException e) {
				logger.error("...user limit reached during migration... ");
				sendEmailForUserLimitExceded(cLicenseTo.getCloud(), cloudName, aadUserElement.getUserName(), "User");
			}
			if(userMigrated) {
				totalUsersMigrated++;
			}
			
		}catch(Exception e) {
			logger.error(" USERS CANNOT BE MIGRATED ................."+e);
			logger.debug("USERS CANNOT BE MIGRATED ................."+e.getMessage());
		} 	
		users.add(aadUserElement.getUserName());

		}

        
    	// Example with 4 posted users: 0 migrated gives 417, 1 to 3 give 206 with both totals in
    	// the model, 4 give 200.
    	if(totalUsersMigrated==0) {

        	response.setStatus(417);    	

    	}else if(totalUsersMigrated!=totalUsersCount){
    		modelAndView.addObject("totalUsersMigrated", totalUsersMigrated);
    		modelAndView.addObject("totalUsersCount", totalUsersCount);
        	response.setStatus(206);    	

    	}else {
    		response.setStatus(200);    	
    	}

		} catch (Exception e) {
			logger.trace("error trying to load elements  ..........." + e);
			logger.error(EXCEPTION + e.getMessage());
			response.setStatus(500);
		}
		logger.debug("End of Inside migrate users ........ ");
		return modelAndView;
	}

	/**
	 * Builds a "user-limit-reached" mail for the cloud and sends it through CloudMailService to
	 * each admin returned by UserManagementService. If loading admins throws, the error is logged
	 * and the mail is still sent with the recipients gathered so far, possibly none. The affected
	 * user name fills the device name, user name and action-on fields, and userLicense is carried
	 * in the support description; the caller passes "User".
	 */
	private void sendEmailForUserLimitExceded(Cloud cloud, String cloudName, String userName, String userLicense) {
		// Sending mail for user limit exceded alert
		EmailProps email = new EmailProps();
		email.setCloudName(cloud.getCloudName());
		List<EmailRecipent> emailRecipents = new ArrayList<>();
		email.setAction("user-limit-reached");

		EmailRecipent emailRecipent = new EmailRecipent();
		try {
			List<User> allAdmins = userManagementService.getAllAdmins(cloud.getCloudId(), cloudName);
			for (User adminUser : allAdmins) {

				// A fresh recipient is made for each admin so every list entry is a separate
				// object; the one created before the try is never added.
				emailRecipent = new EmailRecipent();
				emailRecipent.setUserName(adminUser.getUserName());
				emailRecipent.setEmail(adminUser.getEmailId());
				emailRecipents.add(emailRecipent);
			}
		} catch (Exception e1) {
			logger.trace(EXCEPTION + e1);
			logger.error(EXCEPTION + e1.getMessage());
		}
		
		
		logger.debug("Toatal email recipents count...:" + emailRecipents.size());
		email.setActionBy("");
		// The start date is the current time formatted by DateUtil.getDateInddMMMyyyy.
		email.setStartDate(DateUtil.getDateInddMMMyyyy(System.currentTimeMillis()));

		email.setDeviceName(userName);
		email.setRecipents(emailRecipents);
		email.setToUser(true);
		email.setBodyData("Portal");
		email.setSupportDescription(userLicense);
		email.setUserName(userName);
		email.setActionOn(userName);
		email.setUserName(userName);
		cloudMailService.sendMail(cloud, email);
	}

	/**
	 * Returns true as soon as a detail's name equals licenseName exactly, including case; an empty
	 * list gives false. The literal is the receiver of equals, so a detail with a null name is
	 * just skipped, while a null list makes the loop throw, which the calling handlers' catch
	 * blocks turn into an error status.
	 */
	private boolean isAADEnabled(List<CloudCustomisableDetails> list,String licenseName) {
		boolean isAADEnabled = false;
		for (CloudCustomisableDetails customisableDetails : list) {
			if(licenseName.equals(customisableDetails.getName())) {
				isAADEnabled = true;
				break;
			}
		}
		return isAADEnabled;
	}


	/**
	 * Finds the user in the identity provider, fills missing policies, creates the local user and
	 * audits it, returning true only when the local user was created. A null lookup result returns
	 * false without recording anything. A UserLimitReachedException is passed on to the caller;
	 * any other exception records a failed MigrationStatus for the user and returns false.
	 */
	private boolean migrateUserFromAAD(Cloud cloud, AADUserElement aadUserElement, boolean isSyncEnabled,
			boolean isBackupEnabled, boolean isOdbBackupEnabled, boolean isExchangeEnabled, boolean isSharepointEnabled, String migratedBy) {
		boolean userMigrated = false;
		int cloudId=cloud.getCloudId();
		
		logger.debug("...flags..."+isBackupEnabled+"...."+isSyncEnabled+"...."+ isOdbBackupEnabled+"..."+ isExchangeEnabled+"...."+isSharepointEnabled);
		try {		
			AADUserElement user = null;
			// With graphAADEnabled equal to 1, the lookup uses the stored settings' client id and
			// secret key against each tenant in turn; otherwise the service resolves the user from
			// the cloud alone.
			if(cloud.getGraphAADEnabled()==1) {
				IdentityProviderSettingsElement aadCredentialsElement = aadManagementService.getAADCredentials(cloudId);
				// Multi-tenant clouds use the stored tenants list when it is non-empty; otherwise,
				// as for single-tenant clouds, only the one stored tenant id is tried. Example:
				// tenants [t1, t2] and the user exists only in t2: the t1 lookup returns null, the
				// t2 lookup returns the user.
				List<String> tenants = new ArrayList<>();
				if(cloud.getMultiTenantAADEnabled()==1) {
					if(!CollectionUtils.isEmpty(aadCredentialsElement.getTenants()))
						tenants.addAll(aadCredentialsElement.getTenants());
					else
					tenants.add(aadCredentialsElement.getTenentId());
				}else {
					tenants.add(aadCredentialsElement.getTenentId());
				}
				// stop at the first tenant that knows the user
				for(String tenantId : tenants) {
					user = aadManagementService.getNewAADUserFromUserName(aadUserElement.getUserName(), aadCredentialsElement.getClientId(), aadCredentialsElement.getSecretKey(), tenantId, cloud.getCloudId());
					if(user!=null)
						break;
				}
			}else {
			 user = aadManagementService.getAADUserFromUserName(cloud, aadUserElement.getUserName());
			}
			if(user == null)
				return userMigrated;
			// Only logged; a user with no product type is still created below.
			if(org.springframework.util.StringUtils.isEmpty(user.getProductType())) {
				logger.debug("User is not part of any type .... so skip "+user.getUserPrincipalName());
			}
			logger.debug("...productType...."+user.getProductType());
			logger.debug("...flagsafter..."+isBackupEnabled+"...."+isSyncEnabled+"...."+ isOdbBackupEnabled+"..."+ isExchangeEnabled+"...."+isSharepointEnabled);			
			// Sync and ODB policies get the registry defaults for this cloud whenever the posted
			// value is empty, independent of the flags.
			if(org.springframework.util.StringUtils.isEmpty(aadUserElement.getDefaultSyncPolicy())) {
				aadUserElement.setDefaultSyncPolicy(registry.get(cloudId).getPropertyFileValueDefaultSyncPolicy());
			}
			if(org.springframework.util.StringUtils.isEmpty(aadUserElement.getDefaultOdbPolicy())) {
				aadUserElement.setDefaultOdbPolicy(registry.get(cloudId).getPropertyFileValueDefaultOdbPolicy());
			}
			
			// The remaining policies are filled only when their flag is on and the posted value is
			// empty; a policy sent by the client is never overwritten.
			if(isBackupEnabled && org.springframework.util.StringUtils.isEmpty(aadUserElement.getDefaultPolicy()))
				aadUserElement.setDefaultPolicy(registry.get(cloudId).getPropertyFileValueDefaultBkpPolicy());
			if(isOdbBackupEnabled && org.springframework.util.StringUtils.isEmpty(aadUserElement.getDefaultOdbPolicy()))
				aadUserElement.setDefaultOdbPolicy(registry.get(cloudId).getPropertyFileValueDefaultOdbPolicy());
			if(isExchangeEnabled && org.springframework.util.StringUtils.isEmpty(aadUserElement.getDefaultExchangePolicy()))
				aadUserElement.setDefaultExchangePolicy(registry.get(cloudId).getPropertyFileValueDefaultExchangePolicy());
			if(isSharepointEnabled && org.springframework.util.StringUtils.isEmpty(aadUserElement.getDefaultSharepointPolicy()))
				aadUserElement.setDefaultSharepointPolicy(registry.get(cloudId).getPropertyFileValueDefaultSpPolicy());
			
			if(aadUserElement!=null)
				logger.debug(isOdbBackupEnabled+"...AAD User Element ...."+aadUserElement.toString());
			// The element created here is the posted one with defaults filled in; the looked-up
			// user serves only the existence check and logging.
			boolean userCreated = userManagementService.createUserFromAAD(cloudId, cloud.getCloudName(), aadUserElement, migratedBy, isSyncEnabled, isBackupEnabled, isOdbBackupEnabled, isExchangeEnabled,isSharepointEnabled,cloud);
			
			if(userCreated) {

				// The audit entry is written only after a successful create, naming the migrating
				// admin and the user's principal.
				auditHistoryService.saveStatisticToDatabase(cloudId, cloud.getCloudName(), "MIGRATION",
						  migratedBy, aadUserElement.getUserPrincipalName(),"IdP", System.currentTimeMillis(), PCActionTypes.AAD_USER_MIGRATION.getActionTypeValue());
				userMigrated= true;
			}
		}catch(UserLimitReachedException e) {
			throw new UserLimitReachedException("user limit reached");
		}
		catch (Exception e) {
			// The failure record uses the posted element's principal as user name, and its mail
			// address as email when present, falling back to the principal.
			MigrationStatus migrationStatus  = new MigrationStatus();
			migrationStatus.setMigratedBy(migratedBy);
			migrationStatus.setMigratededTimestamp(System.currentTimeMillis());
			migrationStatus.setMigrated(false);
			migrationStatus.setReason("Failed to get user form AD");
			migrationStatus.setUserName(aadUserElement.getUserPrincipalName());
			if(org.springframework.util.StringUtils.isEmpty(aadUserElement.getMail()))
				migrationStatus.setEmailId(aadUserElement.getUserPrincipalName());
			else
				migrationStatus.setEmailId(aadUserElement.getMail());
			
			userManagementService.saveMigrationStatus(cloudId, migrationStatus);
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
		}
		return userMigrated;
	}
	
	
	
	
	/* DELETES AAD CREDENTIALS */
    @RequestMapping(value="versions/{versionNumber}/clouds/{cloudName}/delete/AADCredentials/", method =  RequestMethod.DELETE)
    public void deleteAADCredentials(@PathVariable("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response) { 
        // Deletes the settings entry named by the aadCredId header after the usual license,
        // authorization and "AAD Enabled" gates; 200 is set once the service call returns without
        // throwing.
        logger.debug("..delete..versions/{versionNumber}/clouds/{cloudName}/AADCredentials/ ...."+request.getHeader("aadCredId"));
        try{
		CloudLicenseTo cLicenseTo = licenseService.validateLicense(cloudName);
		if (!checkLicense(cLicenseTo, response)) {
			return ;
		}
		String aadCredId = request.getHeader("aadCredId");
        ModelAndView andView = new ModelAndView();
        cloudName=cLicenseTo.getCloud().getCloudName();
        int cloudId=cLicenseTo.getCloud().getCloudId();
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if(StringUtils.isNotEmpty(userName))
			userName=decodeBase64UTFString(userName);
		String isInternalCall = request.getHeader("isInternalCall");
		if (org.springframework.util.StringUtils.isEmpty(isInternalCall)) {
			User currentUser = new User();
			if(!performAuthorization(cloudId, cloudName, token, currentUser, response, userName))
				return ;
		}
		List<CloudCustomisableDetails> list = cLicenseTo.getCloud().getCloudCustomisableDetails();
		boolean isAADEnabled = isAADEnabled(list,"AAD Enabled");
		if(!isAADEnabled) {
	        response.setStatus(443);
	        return ;
		}      

        aadManagementService.deleteAADCredentials(cloudId,aadCredId);
        response.setStatus(200);
        logger.debug("..end of delete..versions/{versionNumber}/clouds/{cloudName}/AADCredentials/ ....");
        }catch(Exception e){
        logger.trace(EXCEPTION+e);
		logger.error(EXCEPTION+e.getMessage());
		response.setStatus(500);
        }
        

	}
	
	
	

    /**
     * Reports which tenant a user belongs to through a tenantId response header. The user looked
     * up is the userName path variable, while the userName header names the caller being
     * authorized. The tenant is resolved only when graphAADEnabled is 1; otherwise the header
     * carries an empty string, and the returned view is always empty.
     */
    @RequestMapping(value="versions/{versionNumber}/clouds/{cloudName}/aadUser/{userName}/", method = RequestMethod.GET)
    public ModelAndView checkAADUserCredentials(@PathVariable("cloudName") String cloudName, @PathVariable("userName") String userName1, HttpServletRequest request,HttpServletResponse response) { 
        logger.debug("calling versions/{versionNumber}/clouds/{cloudName}/aadUser/{userName}/");
        try{
		CloudLicenseTo cLicenseTo = licenseService.validateLicense(cloudName);
		if (!checkLicense(cLicenseTo, response)) {
			return null;
		}
		String tenantId = "";
        ModelAndView andView = new ModelAndView();
        cloudName=cLicenseTo.getCloud().getCloudName();
        int cloudId=cLicenseTo.getCloud().getCloudId();
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if(StringUtils.isNotEmpty(userName))
			userName=decodeBase64UTFString(userName);
		String isInternalCall = request.getHeader("isInternalCall");
		if (org.springframework.util.StringUtils.isEmpty(isInternalCall)) {
			User currentUser = new User();
			if(!performAuthorization(cloudId, cloudName, token, currentUser, response, userName))
				return null;
		}
		List<CloudCustomisableDetails> list = cLicenseTo.getCloud().getCloudCustomisableDetails();
		boolean isAADEnabled = isAADEnabled(list,"AAD Enabled");
		if(!isAADEnabled) {
	        response.setStatus(443);
	        return null;
		}      

        if(cLicenseTo.getCloud().getGraphAADEnabled()==1) 
        tenantId = aadManagementService.getTenantIdForGraphAADUsersFromUserNames(cLicenseTo.getCloud(), userName1);

		logger.debug(userName1+".......user in..................."+tenantId);
		
		response.addHeader("tenantId",tenantId);
		response.setStatus(200);
		return andView;
        }
        catch(Exception e){
        logger.trace(EXCEPTION+e);
		logger.error(EXCEPTION+e.getMessage());
		response.setStatus(500);
		return null;
        }

	}
    
    /**
     * Starts an identity-provider sync for the cloud on a new background thread and returns
     * without waiting for it. A request while the customer's thread is alive gets 445. The job
     * reads the stored settings and dispatches on login mode, ignoring case: Microsoft runs the
     * Graph or the other attribute sync depending on graphAADEnabled, while Google, Okta and
     * OneLogin each sync their groups; any other mode does nothing. An audit entry then names the
     * mode and the starting user.
     */
    @RequestMapping(value="versions/{versionNumber}/clouds/{cloudName}/initiate/aadsync/", method = RequestMethod.GET)
    public void startAADSyncJob(@PathVariable("cloudName") String cloudName, HttpServletRequest request,HttpServletResponse response) { 
        logger.debug("calling versions/{versionNumber}/clouds/{cloudName}/initiate/aadsync/");

        try{
		CloudLicenseTo cLicenseTo = licenseService.validateLicense(cloudName);
		if (!checkLicense(cLicenseTo, response)) {
			return;
		}
        Cloud cloud = cLicenseTo.getCloud();
		int cloudId = cloud.getCloudId();
        cloudName=cloud.getCloudName();
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if(StringUtils.isNotEmpty(userName))
			userName=decodeBase64UTFString(userName);
		User currentUser = new User();
		if(!performAuthorization(cloud.getCloudId(), cloudName, token, currentUser, response, userName))
			return ;
		// The audit falls back to the name on currentUser when the request carried no userName
		// header.
		if (org.springframework.util.StringUtils.isEmpty(userName))
			userName = currentUser.getUserName();



		// int plus String concatenates: cloud id 12 and name "acme" give the key "12acme".
		String customerId = cloudId + cloudName;

		// A stored thread that is no longer alive does not block a new job; its entry is replaced
		// by the put below.
		Thread existing = activeJobs.get(customerId);
		if (existing != null && existing.isAlive()) {
			logger.debug("Sync already running for customer: " + customerId);
			response.setStatus(445);
			return;
		}
		daemonRunner = new Runnable() {
			@Override
			public void run() {
				try {
					IdentityProviderSettingsElement aadCredentials = aadManagementService
							.getAADCredentials(cloud.getCloudId());
					// A null login mode throws here; the exception is printed and the finally
					// block still clears the key.
					if (aadCredentials.getLoginMode().equalsIgnoreCase("Microsoft")) {
						if (cloud.getGraphAADEnabled() == 1) {
							aadManagementService.syncNewUserAttributes(cloud);
						} else {
							aadManagementService.synUserAttributes(cloud);
						}
					}
					if (aadCredentials.getLoginMode().equalsIgnoreCase("Google")) {
						aadManagementService.syncGmailGroups(cloud);
					}
					if (aadCredentials.getLoginMode().equalsIgnoreCase("Okta")) {
						aadManagementService.syncOktaGroups(cloud);
					}
					if (aadCredentials.getLoginMode().equalsIgnoreCase("OneLogin")) {
						aadManagementService.syncOneLoginGroups(cloud);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs on every exit from the job, so the customer can start a new sync once
					// this one ends.
					activeJobs.remove(customerId);
					logger.debug("Job finished for customer: " + customerId);
				}
			}
		};
		daemonThread = new Thread(daemonRunner);
		// The thread is registered before start, so the job's own remove in its finally block
		// cannot run before this put.
		activeJobs.put(customerId, daemonThread);

		daemonThread.start();

        logger.debug("aad sync job started...");
        // Status 200 is set before the audit steps; if the settings read or the audit write
        // throws, the catch changes it to 500 while the started job keeps running.
        response.setStatus(200);
		// The settings are read again on the request thread only to label the audit message.
		// "Microsoft" becomes "Microsoft Entra" and "Google" becomes "Google Identity"; other
		// modes stay as stored, so "okta" yields " initiated IdP [Type:okta] synchronization job".
		IdentityProviderSettingsElement aadCredentials = aadManagementService
				.getAADCredentials(cloud.getCloudId());
		String loginMode = aadCredentials.getLoginMode();

		if ("Microsoft".equalsIgnoreCase(loginMode)) {
			loginMode = "Microsoft Entra";
		} else if ("Google".equalsIgnoreCase(loginMode)) {
			loginMode = "Google Identity";
		}
		
		String auditMessage = " initiated IdP [Type:"+ loginMode + "] synchronization job";
		
		auditHistoryService.saveStatisticToDatabase(cloudId, cloud.getCloudName(), auditMessage,
				userName, "", "Portal", System.currentTimeMillis(),
				PCActionTypes.AAD_USER_MIGRATION.getActionTypeValue());
        
        }catch(Exception e){
	        logger.trace(EXCEPTION+e);
			logger.error(EXCEPTION,e);
			response.setStatus(500);
        }
	}
    
    
   
	
	   /**
	    * Records a service-account file for the cloud by passing the fileName header and a fixed
	    * directory path to the service; the request body is not read here. A missing or empty
	    * fileName gives 400 before any token check. Authorization uses getAuthToken with the
	    * token, userName and azuretToken headers; the service's true result gives 200, while false
	    * or an exception gives 500.
	    */
	   @RequestMapping(value ="/cloud/{cloudName}/save/serviceaccount/" , method =  RequestMethod.POST)
		public void saveserviceaccountFileToServer(@PathVariable("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response) {
			logger.debug("Inside save service account File .....");
			try {
		        CloudLicenseTo cLicenseTo = licenseService.validateLicense(cloudName);
				if (!checkLicense(cLicenseTo, response)) {
					logger.error("Error checkLicense during save service account File  ....");
					return ;
				}
				int cloudId = cLicenseTo.getCloud().getCloudId();
				String token  = request.getHeader("token");
				String userName = request.getHeader("userName");
				String currentUserName = "admin";
		        cloudName=cLicenseTo.getCloud().getCloudName();
				String fileName = request.getHeader("fileName");
				String filePath="/zallavia/Serviceaccount";
			    if(org.springframework.util.StringUtils.isEmpty(fileName)) {
					response.setStatus(400);
					return ;
				}
			    
			    String azrToken = request.getHeader("azuretToken");
			    if(!getAuthToken(cloudName, cloudId, token, response, userName, azrToken))
			    	return ;
			  
			    
			    
			    currentUserName = userName;
			    
			    	if(aadManagementService.saveServiceAccountFileInDb(cloudId, fileName, filePath)) {
				response.setStatus(200);
			    	}else{
			    		logger.debug("failed to save file in db");
			    		response.setStatus(500);	
			    	}
			    	
			   
				
			} catch (Exception e) {
				response.setStatus(500);
				logger.error("error .." + e.getMessage());
			}					

	
		}

    
    
}
