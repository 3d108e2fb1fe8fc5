package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.dto.AuthorizationDeviceTo;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.bluvault.udc.service.AlertHistoryService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.bluvault.udc.service.impl.UserManagementServiceImpl;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.helper.utils.MD5Generator;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.mt.service.LdapService;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.constant.PCClientTypes;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.BluSyncGroupBackupPolicyElement;
import com.zallavia.paracloud.element.BluSyncGroupSyncPolicyElement;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.DeviceContainerElement;
import com.zallavia.paracloud.element.DeviceContainerListElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.DeviceListElement;
import com.zallavia.paracloud.element.DeviceRegistrationElement;
import com.zallavia.paracloud.element.EditDeviceContainerElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.EndpointUiPreferencesElement;
import com.zallavia.paracloud.element.IdentityProviderSettingsElement;
import com.zallavia.paracloud.element.LdapUserElement;
import com.zallavia.paracloud.element.UserAnouncement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.paracloud.element.response.DeviceElementResponse;
import com.zallavia.paracloud.util.DateUtil;
import com.zallavia.pcbd.domain.AlertHistory;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.Group;
import com.zallavia.pcbd.domain.Person;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserDeviceAccessControl;
import com.zallavia.pcsd.domain.SyncPolicy;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller which deals with all activities related to device management
 * Endpoints for listing, exporting, wiping and changing ownership of devices.
 */
@Controller
public class DeviceManagementController extends BaseController
{

  /**
   * These three labels have the same text as the license-mode values that the directory
   * authentication result is compared against in registerDevice and registerDeviceNew, where the
   * strings are written out inline.
   */
  private static final String SYNC = "Sync";
  private static final String BKP = "Bkp";
  private static final String BKP_SYNC = "Bkp-Sync";
  /**
   * Same text as the marker that validateDeviceAndUser searches for with contains() in a device's
   * client version, in an MSP environment, to tell agents that must belong to a SERVER-type user
   * from those that must not.
   */
  private static final String SERVER_AGENT_PREFIX = "2.5.3.4";

  private static Logger logger = LogManager.getLogger(DeviceManagementController.class);

  /**
   * Path-variable name bound by the handlers that declare their cloud parameter through this
   * constant; those handlers treat the bound value only as a lookup key for
   * licenseService.validateLicense and then switch to the licensed name.
   */
  private static final String CLOUD_NAME = "cloudName";

  private static final String DATA_INTEGRITY_VIOLATION_EXCEPTION = " DataIntegrityViolationException  :";

  private static final String DATA_ACCESS_EXCEPTION = " DataAccessException  :";

  private static final String BASE_EXCEPTION = " BaseException  :";

  private static final String EXCEPTION = " Exception  :";

  private static final String APPLICATION_JSON = "application/json";
  
  /**
   * Message placed in the error element when a lookup raises EmptyResultDataAccessException; the
   * handlers pair it with HTTP 409 and write the literal text inline.
   */
  private static final String ASSET_NOT_FOUND = "Asset not found";

  private static final String   EMPTY_RESULT_DATA_ACCESS_EXCEPTION  = " EmptyResultDataAccessException  :";
  
  private static final String DEVICE_UUID = "deviceUUID";

  private static final String USER_NAME = "userName";

  private static final String INVALID_REQUEST = "Invalid Request.";

  private static final String AUTHENTICATION_FAILED = " Authentication failed  for user ";

  private static final String BACKUP_ENABLED = "Backup Enabled";

  private static final String SYNC_ENABLED = "Sync Enabled";
  
  private static final String BACK_UP_ENABLED = "Backup Enabled";
  
  private static final String MSP_ENV_ENABLED = "MSP Environment Enabled";
  
  
  /**
   * Owns device reads and writes: listings, registration, block state, deletion, containers,
   * export and backup-overview lookups. In almost every endpoint the real work is one or more
   * calls on this service after the license and token checks have passed.
   */
  @Autowired
  private DeviceManagementService deviceManagementService;
  
  /**
   * User-side service: lookups by name, email or AAD login id, local password authentication,
   * backup and sync policy lookups, legal-hold checks, group and admin lists. It supplies the User
   * objects whose role flags choose the listing branches below.
   */
  @Autowired
  private UserManagementService managementService;
  
  
  @Autowired
  private LicenseService licenseService;
  
  /**
   * Token service: resolves the User behind a token, finds or stores tokens keyed by device UUID
   * or user name, and lists a user's registered connections for the conflict check in
   * registerDeviceOld.
   */
  @Autowired
  private AuthorizationService authorizationService1;
  
  @Autowired
  private CloudMailService cloudMailService;
  
  @Autowired
  private AlertHistoryService alertHistoryService;
  
  /**
   * Receives one audit record per completed action through saveStatisticToDatabase; the
   * registration handlers also write failure records, but only when the client type equals 3.
   */
  @Autowired
  private AuditHistoryService auditHistoryService;
  
  /**
   * Reads the cloud's AAD configuration and resolves AAD users, either from an authorization code
   * (registerDeviceNew) or from a principal name and password (authenticateAADUser).
   */
  @Autowired
  private AADManagementService aadManagementService;
  
  /**
   * Directory access used both to authenticate, returning an Object array of a Boolean verdict and
   * a license-mode String, and to fetch the Person that checkWithADandMigrateUser turns into a
   * local user.
   */
  @Autowired
  private LdapService ldapService;
  
  /**
   * Checks license seat limits before users are created from the directory or SharePoint sites are
   * unblocked; each check returns an int code that checkLicense(int, response) turns into a yes or
   * no.
   */
  @Autowired
  private DeviceAndUserSecurityService deviceAndUserSecurityService;
  
  /**
   * Implementation class injected next to the interface above; the controller calls it for MSP
   * detection, admin lists, SharePoint site-user blocking, token deletion, marking users deleted
   * and policy-based user lists.
   */
  @Autowired
  private UserManagementServiceImpl userManagementServiceImpl;
  
  /**
   * Per-cloud settings read with registry.get(cloudId): the multiple-login warning switch, default
   * policies for directory migration, the admins-only mail switch and the Windows and Mac
   * display-name update switches.
   */
  @Autowired
  CloudConfigRegistry registry;

  /**
   * This method is used for registering unique device id(UUID)
   */
  @Deprecated
  @RequestMapping(value = "cloud/{cloudName}/device/uuid/{uuid}", method = RequestMethod.POST)
  public ModelAndView registerDeviceUUID(@PathVariable(CLOUD_NAME) String pathCloudName,@PathVariable("uuid") String uuid,
      HttpServletRequest request, HttpServletResponse response)
  {
    String cloudName=pathCloudName;
    ModelAndView modelAndView = new ModelAndView();
    modelAndView.setViewName("xmlview");
    logger.debug("calling /registerDeviceUUID ...");
    try
    {
      // A blank uuid is rejected before any license or token work; the BaseException lands in the
      // last catch below and produces HTTP 400 with its message in the error element.
      if(!StringUtils.hasText(uuid)){
        throw new BaseException("UUID not found.");
      }
      
      // validateLicense maps the path name to a CloudLicenseTo; when checkLicense(cl, response)
      // answers false the handler returns null, so no model is rendered and the response keeps
      // whatever status checkLicense left.
      CloudLicenseTo cl =  licenseService.validateLicense(cloudName);
			
			if(!checkLicense(cl, response)){
				return null;
			}
			// From here on the canonical name and numeric id stored on the license's Cloud replace
			// the path value; every service call below is keyed by these two.
			cloudName=cl.getCloud().getCloudName();
			int cloudId=cl.getCloud().getCloudId();      
      
      String token = request.getHeader("token");
      String userName = request.getHeader("userName");
      // The userName header travels Base64 encoded; it is decoded only when present, and a missing
      // header stays null when it is handed to performAuthorization.
      if(org.apache.commons.lang3.StringUtils.isNotEmpty(userName)){
        userName=decodeBase64UTFString(userName);
      }
      // performAuthorization checks the token header against this cloud and user; a false result
      // ends the request with null and the status it chose.
      if(performAuthorization(cloudId, cloudName, token, response, userName)==false)
      {
          return null;
      }
      
      // Success is reported as 201 with a null return, so no body is rendered. A UUID that is
      // already stored surfaces as DataIntegrityViolationException and becomes 409 below.
      deviceManagementService.registerUUID(cloudId, cloudName, uuid);
      response.setStatus(HttpServletResponse.SC_CREATED);
      return null;
    }
    catch (DataIntegrityViolationException e)
    {
      // This catch has to stay above the DataAccessException one: DataIntegrityViolationException
      // is a subtype of it, and Java rejects a subtype catch that follows its supertype.
      ErrorElement err=createErrorElement(null,"Device UUID already exists.");
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_CONFLICT);
      logger.trace(DATA_INTEGRITY_VIOLATION_EXCEPTION + e);
      logger.error(DATA_INTEGRITY_VIOLATION_EXCEPTION + e.getMessage());
    }
    catch (DataAccessException e)
    { 

      // Other data-layer failures become 500 with an error element built from a null code and
      // message.
      ErrorElement err=createErrorElement(null,null);
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      logger.trace(DATA_ACCESS_EXCEPTION + e);
      logger.error(DATA_ACCESS_EXCEPTION + e.getMessage());
    }
    catch (BaseException e)
    {
      ErrorElement err=createErrorElement(e.getErrorCode(),e.getMessage());
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      logger.trace(BASE_EXCEPTION + e);
      logger.error(BASE_EXCEPTION + e.getMessage());
    }
    return modelAndView;
  }

  

  /**
   * This method is used for retrieving registered device details
   */

  @RequestMapping(value = "cloud/{cloudName}/device/all", method = RequestMethod.GET)
  public ModelAndView getAllRegisteredDevices(@PathVariable(CLOUD_NAME) String pathCloudName,HttpServletRequest request,
      HttpServletResponse response) 
  {
    String cloudName= pathCloudName;
    ModelAndView modelAndView = new ModelAndView();
    DeviceElementResponse devices = new DeviceElementResponse();
    modelAndView.setViewName("xmlview");
    // deviceType and policyType are only logged here; this endpoint passes an empty policy type to
    // the service, while the /device/all/pt variant forwards the header value.
    String deviceType= request.getHeader("deviceType");
    String policyType = request.getHeader("policyType");
    logger.debug(policyType + "...calling /device/all ..."+deviceType);
    try
    {
      
      CloudLicenseTo cl =  licenseService.validateLicense(cloudName);
			
			if(!checkLicense(cl, response)){
				return null;
			}
			cloudName=cl.getCloud().getCloudName();
			int cloudId=cl.getCloud().getCloudId();      
      
      String token = request.getHeader("token");
      String userName = request.getHeader("userName");
      if(org.apache.commons.lang3.StringUtils.isNotEmpty(userName)){
        userName=decodeBase64UTFString(userName);
      }

      // Perform Authorization
      if(performAuthorization(cloudId, cloudName, token,response, userName)==false){
        return null;
      }      
      
      // The token is resolved again to reach the User it belongs to; the role of that user, not
      // the userName header, decides which of the three listings is built.
      AuthorizationTokens authorizationTokens = authorizationService1.getTokenDetailsForToken(cloudId, cloudName, token);
      User user = authorizationTokens.getUser(); 
      
      if(user.isAdmin())
      {
        // HttpServletRequest.getIntHeader returns -1 when skipValue is absent and throws
        // NumberFormatException for non-numeric text, which the catch below turns into 500.
        int skipValue = request.getIntHeader("skipValue");
        
        logger.debug(" Skip value for all devices .... "+skipValue);
				
        // Full admins list the whole cloud page by page; a null policy list means no policy
        // restriction is passed to the service.
        List<DeviceElement> devList = deviceManagementService.getAllDevicesWithPagination(cloudId,skipValue,null,"");
      	
	    logger.debug("device list for admin user "+devList.size());
	    // Every branch runs the list through updateDeviceNameIfEmpty and sortDeviceByName before
	    // wrapping it, so unnamed devices show their UUID as name and active devices precede
	    // blocked ones.
	    devList = updateDeviceNameIfEmpty(cloudId, devList);
	    sortDeviceByName(devList);
	    devices.setDevices(devList);
      } 

      else if (user.isReadOnlyAdmin())
      {
        // Read-only admins see the devices of the policies they administer: backup and ODB policy
        // names are merged into one list. With neither set, an empty list, not null, is what the
        // service receives.
        List<String> policyList = new ArrayList<>();

        if (!CollectionUtils.isEmpty(user.getBackupPoliciesAdmin())) 
        {
          policyList.addAll(user.getBackupPoliciesAdmin());
        }

        if (!CollectionUtils.isEmpty(user.getOdbPoliciesAdmin()))
        {
          policyList.addAll(user.getOdbPoliciesAdmin());
        }

        int skipValue = request.getIntHeader("skipValue");
        
		logger.debug(" Skip value for all devices .... "+skipValue);
		
        List<DeviceElement> devList = deviceManagementService.getAllDevicesWithPagination(cloudId,skipValue,policyList,"");
      	
	    logger.debug("device list for admin user "+devList.size());
	    devList = updateDeviceNameIfEmpty(cloudId, devList);
	    sortDeviceByName(devList);
	    devices.setDevices(devList);
	  }
	  else {
          // Everyone else gets only the devices registered under their own user name, with no
          // paging.
          List<DeviceElement> devList = deviceManagementService.getDevicesForUser(cloudId, cloudName,user.getUserName());
	      logger.debug("device list for normal user " + devList.size());
	      devList = updateDeviceNameIfEmpty(cloudId, devList);
	      sortDeviceByName(devList);
	      devices.setDevices(devList);
      }
      
      modelAndView.addObject(devices);
      response.setStatus(HttpServletResponse.SC_OK);
    }
    catch (Exception e)
    {
      // Any exception, a malformed skipValue included, ends in 500 with a generic error element;
      // no partial list is returned.
      logger.trace(EXCEPTION + e);
      logger.error(EXCEPTION + e.getMessage());
      ErrorElement err=createErrorElement();
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    return modelAndView;
  }

  /**
   * Sorts in place by status label, then lowercase device name, then lowercase user name.
   * getStatus yields "Active" or "Blocked" and "Active" sorts first, so (Active, "zeta") precedes
   * (Blocked, "alpha"). When either element, or either device name or user name, is null the
   * comparator returns -1 whatever the argument order.
   */
  private void sortDeviceByName(List<DeviceElement> devList) {
	  Collections.sort(devList, new Comparator<DeviceElement>() {
		    @Override
		    public int compare(DeviceElement d1, DeviceElement d2) {
		    	if (d1!=null && d2!=null && d1.getDeviceName() != null && d2.getDeviceName() != null && d1.getUserName() != null && d2.getUserName() != null)
		    		return new CompareToBuilder()
		    		.append(getStatus(d1.isBlocked()), getStatus(d2.isBlocked()))
		    	    .append(d1.getDeviceName().toLowerCase(), d2.getDeviceName().toLowerCase())
		    	    .append(d1.getUserName().toLowerCase(), d2.getUserName().toLowerCase())
		    	    .toComparison();
		    	
		    	return -1;
		    }
		});
  }

  /**
   * Returns a new list holding every element of devList in the same order; nothing is dropped.
   * Each device whose name is null or empty gets its UUID as name, both in storage through
   * updateDeviceName and on the element, so the listing endpoints write as well as read.
   */
  private List<DeviceElement> updateDeviceNameIfEmpty(int cloudId, List<DeviceElement> devList) {
	  List<DeviceElement> filteredDevList = new ArrayList<>();
	  
	  for(DeviceElement devElement: devList) {
		  if(StringUtils.isEmpty(devElement.getDeviceName())) {
			  logger.debug("Device Name is empty for devceUUID :"+devElement.getDeviceUUID() + " so set device Name same as deviceUUID");
			  deviceManagementService.updateDeviceName(cloudId, devElement.getDeviceUUID(), devElement.getDeviceUUID());
			  devElement.setDeviceName(devElement.getDeviceUUID());
		  }
		  
		  filteredDevList.add(devElement);
	  }
	  
	  return filteredDevList;
}

/**
   * This method is used for retrieving registered device details corresponding to a product type
   */

  @RequestMapping(value = "cloud/{cloudName}/device/all/pt", method = RequestMethod.GET)
  public ModelAndView getAllRegisteredDevicesForProductType(@PathVariable(CLOUD_NAME) String pathCloudName,HttpServletRequest request,
      HttpServletResponse response)
  {
    String cloudName=pathCloudName;
    ModelAndView modelAndView = new ModelAndView();
    DeviceElementResponse devices = new DeviceElementResponse();
    modelAndView.setViewName("xmlview");
    logger.debug("calling cloud/{cloudName}/device/all/pt...");
    try
    {
      
      CloudLicenseTo cl =  licenseService.validateLicense(cloudName);
			
			if(!checkLicense(cl, response)){
				return null;
			}
			cloudName=cl.getCloud().getCloudName();
			int cloudId=cl.getCloud().getCloudId();      
      
      String token = request.getHeader("token");
      String userName = request.getHeader("userName");
      if(org.apache.commons.lang3.StringUtils.isNotEmpty(userName)){
        userName=decodeBase64UTFString(userName);
      }
      // Unlike the /device/all handler, the policyType header is forwarded to the paged query for
      // admins and read-only admins; the per-user branch still ignores it.
      String policyType = request.getHeader("policyType");

      // Perform Authorization
    if(performAuthorization(cloudId, cloudName, token,response, userName)==false){
      return null;
    }
      
     AuthorizationTokens authorizationTokens = authorizationService1.getTokenDetailsForToken(cloudId, cloudName, token);
     User user = authorizationTokens.getUser(); 
      
     if(user.isAdmin())
     {
       int skipValue = request.getIntHeader("skipValue");
       
		logger.debug(" Skip value for all devices .... "+skipValue);
		
        List<DeviceElement> devList = deviceManagementService.getAllDevicesWithPagination(cloudId,skipValue,null,policyType);
      	
	    logger.debug("device list for admin user "+devList.size());
	    devList = updateDeviceNameIfEmpty(cloudId, devList);
	    sortDeviceByName(devList);
	    devices.setDevices(devList);
     } 
      
     else if (user.isReadOnlyAdmin())
     {
       // Same merge of backup and ODB policy names as the unfiltered listing; the service receives
       // both this list and the policy type.
       List<String> policyList = new ArrayList<>();

	   if (!CollectionUtils.isEmpty(user.getBackupPoliciesAdmin())) 
       {
         policyList.addAll(user.getBackupPoliciesAdmin());
       }

       if (!CollectionUtils.isEmpty(user.getOdbPoliciesAdmin()))
       {
         policyList.addAll(user.getOdbPoliciesAdmin());
       }

       int skipValue = request.getIntHeader("skipValue");
       
		logger.debug(" Skip value for all devices .... "+skipValue);
		
        List<DeviceElement> devList = deviceManagementService.getAllDevicesWithPagination(cloudId,skipValue,policyList,policyType);
      	
	    logger.debug("device list for admin user "+devList.size());
	    devList = updateDeviceNameIfEmpty(cloudId, devList);
	    sortDeviceByName(devList);
	    devices.setDevices(devList);
     } else {
      List<DeviceElement> devList = deviceManagementService.getDevicesForUser(cloudId, cloudName,user.getUserName());
      logger.debug("device list for normal user " + devList.size());
      devList = updateDeviceNameIfEmpty(cloudId, devList);
	  sortDeviceByName(devList);
      devices.setDevices(devList);
     }
      
      modelAndView.addObject(devices);
      response.setStatus(HttpServletResponse.SC_OK);
    }
    catch (Exception e)
    {
      logger.trace(EXCEPTION + e);
      logger.error(EXCEPTION + e.getMessage());
      ErrorElement err=createErrorElement();
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    return modelAndView;
  }

  
  /**
   * This method is used for searching device
   */
  
  @RequestMapping(value = "cloud/{cloudName}/search/device/", method = RequestMethod.GET)
  @ResponseBody
  public Object searchDevices(@PathVariable(CLOUD_NAME) String pathCloudName, HttpServletRequest request,
      HttpServletResponse response)
  {
	String cloudName=pathCloudName;
    DeviceElementResponse devices = new DeviceElementResponse();
    logger.debug("calling cloud/{cloudName}/search/device/...");
    try
    {
      
      CloudLicenseTo cl =  licenseService.validateLicense(cloudName);
			
			if(!checkLicense(cl, response)){
				return null;
			}
			cloudName=cl.getCloud().getCloudName();
			int cloudId=cl.getCloud().getCloudId();      
      
      String token = request.getHeader("token");
      String userName = request.getHeader("userName");
      if(org.apache.commons.lang3.StringUtils.isNotEmpty(userName)){
        userName=decodeBase64UTFString(userName);
      }
      
      // Perform Authorisation
    if(performAuthorization(cloudId, cloudName, token,response, userName)==false)
    {
        return null;
    }
    // deviceNames is a comma-separated header. A missing header makes split throw, ending in the
    // catch with 500. The pieces are not trimmed here; only the access-control match below trims
    // them.
    String deviceNames = request.getHeader("deviceNames");
    logger.debug(" device names .....................  "+deviceNames);
    List<String> list = new ArrayList<String>(Arrays.asList(deviceNames.split(",")));
    
    // Round-tripping through a HashSet drops repeated names, so "pc1,pc2,pc1" becomes two entries,
    // in whatever order the set iterates.
    Set<String> removeSet = new HashSet<>();
    removeSet.addAll(list);
    list.clear();
    list.addAll(removeSet);
    
    // The role comes from the token's user: admin, read-only admin holding at least one backup or
    // ODB policy, or anyone else.
    AuthorizationTokens authorizationTokens = authorizationService1.getTokenDetailsForToken(cloudId, cloudName, token);
    User user = authorizationTokens.getUser();
    if(user.isAdmin())
    {
      // Admins match names across the whole cloud with an empty policy type. After sorting, the
      // list passes through a HashSet, which drops elements equal under DeviceElement's equals and
      // hashCode, and the returned list follows the set's iteration order.
      List<DeviceElement> devList = deviceManagementService.getAllDevices(cloudId,list,"");
      logger.debug("device list for admin user "+devList.size());
     Collections.sort(devList, new Comparator<DeviceElement>() {
            @Override
            public int compare(DeviceElement d1, DeviceElement d2) {
                return new CompareToBuilder()
                	    .append(getStatus(d1.isBlocked()), getStatus(d2.isBlocked()))
                	    .append(d1.getDeviceName().toLowerCase(), d2.getDeviceName().toLowerCase())
                	    .append(d1.getUserName().toLowerCase(), d2.getUserName().toLowerCase())
                	    .toComparison();
            }
      });
     
     Set<DeviceElement> devElementSet = new HashSet<DeviceElement>(devList);
     devList = devElementSet.stream().collect(Collectors.toList());
      
      devices.setDevices(devList);
    }
    else if(user!=null && user.isReadOnlyAdmin() &&  (!CollectionUtils.isEmpty(user.getBackupPoliciesAdmin()) || !CollectionUtils.isEmpty(user.getOdbPoliciesAdmin())))
    {
      logger.debug("...inside read only admin...");
      List<String> backupPoliciesAdmin = user.getBackupPoliciesAdmin();
      List<String> odbPoliciesAdmin = user.getOdbPoliciesAdmin();
      List<DeviceElement> devicesList = deviceManagementService.getAllDevices(cloudId,list,"");
      List<DeviceElement> devList = new ArrayList<DeviceElement>();
      
      for(DeviceElement deviceElement : devicesList)
      {
        // One user lookup per matched device. A device is kept when its owner's backup policy is
        // in the admin's backup list, or its owner's OneDrive, Exchange or SP policy is in the
        // admin's ODB list; an owner that cannot be found excludes the device.
        User deviceUser = managementService.getUserDetails(cloudId,cloudName,deviceElement.getUserName());

	if(deviceUser!=null && 
	  ((!CollectionUtils.isEmpty(user.getBackupPoliciesAdmin()) && backupPoliciesAdmin.contains(deviceUser.getPolicyName())) || (!CollectionUtils.isEmpty(user.getOdbPoliciesAdmin()) && 
	  (odbPoliciesAdmin.contains(deviceUser.getOneDrivePolicyName()) || odbPoliciesAdmin.contains(deviceUser.getExchangePolicyName()) || odbPoliciesAdmin.contains(deviceUser.getSpPolicyName()))))) 
	   {
	      devList.add(deviceElement);
	   }

      }
      
      devices.getDevices().clear();
      
      Set<DeviceElement> devElementSet = new HashSet<DeviceElement>(devList);
      devList = devElementSet.stream().collect(Collectors.toList());
      devices.setDevices(devList);

    }
    else {
      // Ordinary users get their own devices matching the names, plus devices granted to them
      // through access control whose name contains a searched term, compared without case after
      // trimming.
      List<DeviceElement> devList = deviceManagementService.getDevicesForUser(cloudId, user.getUserName(),list,"");
      logger.debug(user.getUserName() +"device list for normal user " + devList.size());
      
      List<DeviceElement> devByOwner = deviceManagementService.getUserDeviceAccessControlByUserName(cloudId,user.getUserName());
      logger.debug(user.getUserName() +"device list for normal user " + devByOwner.size());
      
      if(!CollectionUtils.isEmpty(devByOwner)) {
    	  // Each search term is checked separately, so a granted device named "Work-Laptop" is
    	  // added once for "lap" and again for "work"; both additions are the same object, so the
    	  // HashSet step below keeps one.
    	  for(String deviceName : list) {
    		  String devName = deviceName.trim();
    		  logger.debug("....devName..."+devName);
    		  List<DeviceElement> filteredDevice = devByOwner.stream().
    				  filter(dev -> dev.getDeviceName().toLowerCase().contains(devName.toLowerCase())).collect(Collectors.toList());
    		  
    		  logger.debug("......filteredDevice....."+ filteredDevice.size());
    		  
    		  if(!CollectionUtils.isEmpty(filteredDevice)) {
    			  devList.addAll(filteredDevice);
    		  }
    	  }
      }
      
      Collections.sort(devList, new Comparator<DeviceElement>() {
        @Override
        public int compare(DeviceElement d1, DeviceElement d2) {
            return new CompareToBuilder()
            	    .append(getStatus(d1.isBlocked()), getStatus(d2.isBlocked()))
            	    .append(d1.getDeviceName().toLowerCase(), d2.getDeviceName().toLowerCase())
            	    .append(d1.getUserName().toLowerCase(), d2.getUserName().toLowerCase())
            	    .toComparison();
        }
  });
      
  Set<DeviceElement> devElementSet = new HashSet<DeviceElement>(devList);
  devList = devElementSet.stream().collect(Collectors.toList());
  devices.setDevices(devList);
    }
    
      logger.debug("...devices..."+devices.getDevices().size());
      response.setStatus(HttpServletResponse.SC_OK);
      
      // The body is built by toJSON from the 200 code and the response object; the setStatus call
      // before it is what the client sees as the HTTP status.
      return toJSON(HttpServletResponse.SC_OK, devices);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      logger.trace(EXCEPTION + e);
      logger.error(EXCEPTION + e.getMessage());
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return toJSON(1203);
    }
  }

	/**
	 * Searches the devices named in the "deviceNames" header that are visible to the authorized user.
	 *
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "cloud/{cloudName}/search/device/pt" , method = RequestMethod.GET)
	public @ResponseBody Object searchDevicesForPT(@PathVariable("cloudName") String cloudName,HttpServletRequest request,HttpServletResponse response)  {
		String cloudNameValue = cloudName;
		DeviceElementResponse devices = new DeviceElementResponse();
		logger.debug("calling cloud/{cloudName}/search/device/pt...");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameValue);
			if (!checkLicense(cl, response)) {
				return null;
			}
			cloudNameValue = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if(org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			// policyType is forwarded to every device query below, unlike the plain search
			// endpoint, which passes an empty string.
			String policyType = request.getHeader("policyType");
			if(!performAuthorization(cloudId,cloudNameValue,token,response,userName))return null;
			String deviceNames = request.getHeader("deviceNames");
			logger.debug(policyType + " device names .....................  " + deviceNames);
			List<String> list = new ArrayList<String>(Arrays.asList(deviceNames.split(",")));

			// preventing duplication using Set
			Set<String> removeSet = new HashSet<String>();
			removeSet.addAll(list);
			list.clear();
			list.addAll(removeSet);
			AuthorizationTokens authorizationTokens = authorizationService1.getTokenDetailsForToken(cloudId,cloudNameValue, token);
			User user = authorizationTokens.getUser();
			if (user.isAdmin()) {
				List<DeviceElement> devList = deviceManagementService.getAllDevices(cloudId,list,policyType);
				logger.debug("device list for admin user " + devList.size());
				/* sort by status, then device name, then user name */
				Collections.sort(devList, new Comparator<DeviceElement>() {
					@Override
					public int compare(DeviceElement d1, DeviceElement d2) {
						return new CompareToBuilder()
								.append(getStatus(d1.isBlocked()), getStatus(d2.isBlocked()))
								.append(d1.getDeviceName().toLowerCase(), d2.getDeviceName().toLowerCase())
								.append(d1.getUserName().toLowerCase(), d2.getUserName().toLowerCase())
								.toComparison();
					}
				});
				
				Set<DeviceElement> devElementSet = new HashSet<DeviceElement>(devList);
				devList = devElementSet.stream().collect(Collectors.toList());
				// setting the devices to response
				devices.setDevices(devList);
			}else if(user!=null && user.isReadOnlyAdmin() && !CollectionUtils.isEmpty(user.getBackupPoliciesAdmin())) {
				logger.debug("...inside read only admin...");
				List<String> backupPoliciesAdmin = user.getBackupPoliciesAdmin();
				List<DeviceElement> devicesList = deviceManagementService.getAllDevices(cloudId,list,policyType);
				List<DeviceElement> devList = new ArrayList<DeviceElement>();
				for (DeviceElement deviceElement : devicesList) {
					User deviceUser = managementService.getUserDetails(cloudId, cloudNameValue, deviceElement.getUserName());
					if(null!=deviceUser && !StringUtils.isEmpty(deviceUser.getPolicyName()) && backupPoliciesAdmin.contains(deviceUser.getPolicyName())) {
						devList.add(deviceElement);
					}
				}
				devices.getDevices().clear();
				Set<DeviceElement> devElementSet = new HashSet<DeviceElement>(devList);
				devList = devElementSet.stream().collect(Collectors.toList());
				devices.setDevices(devList);
			}else {
				// Same own-plus-granted matching as the plain search, with the policy type added
				// to the own-device query; the granted-device list is matched by name only.
				List<DeviceElement> devList = deviceManagementService.getDevicesForUser(cloudId,user.getUserName(),list,policyType);
				logger.debug(user.getUserName() + "device list for normal user " + devList.size());
				
				// include matching devices assigned to the user through access control
				List<DeviceElement> devByOwner = deviceManagementService.getUserDeviceAccessControlByUserName(cloudId, user.getUserName());
				logger.debug(user.getUserName() + "device list for normal user " + devByOwner.size());
				if (!CollectionUtils.isEmpty(devByOwner)) {
					for (String deviceName : list) {
						String devName = deviceName.trim();
						logger.debug("....devName..."+devName);
						List<DeviceElement> filteredDevice = devByOwner.stream()
								.filter(dev -> dev.getDeviceName().toLowerCase().contains(devName.toLowerCase()))
								.collect(Collectors.toList());
						logger.debug("......filteredDevice....."+filteredDevice.size());
						if (!CollectionUtils.isEmpty(filteredDevice)) {
							devList.addAll(filteredDevice);
						}
					}
				}
				/* sort by status, then device name, then user name */
				Collections.sort(devList, new Comparator<DeviceElement>() {
					@Override
					public int compare(DeviceElement d1, DeviceElement d2) {
						return new CompareToBuilder()
								.append(getStatus(d1.isBlocked()), getStatus(d2.isBlocked()))
								.append(d1.getDeviceName().toLowerCase(), d2.getDeviceName().toLowerCase())
								.append(d1.getUserName().toLowerCase(), d2.getUserName().toLowerCase())
								.toComparison();
					}
				});
				Set<DeviceElement> devElementSet = new HashSet<DeviceElement>(devList);
				devList = devElementSet.stream().collect(Collectors.toList());
				// setting the devices to response
				devices.setDevices(devList);
			}
			response.setStatus(HttpServletResponse.SC_OK);
			return toJSON(HttpServletResponse.SC_OK, devices);
		}catch (Exception e) {
			e.printStackTrace();
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
			response.setStatus(500);
			return toJSON(1203);
		}
	}
	
	@Deprecated
	@RequestMapping(value ="cloud/{cloudName}/device/user/{userName}/", method = RequestMethod.GET)
	public ModelAndView getAllRegisteredDevicesByUser(@PathVariable("cloudName") String cloudName,@PathVariable("userName") String userName,
			HttpServletRequest request, HttpServletResponse response) {
		String cloudNameValue = cloudName;
		ModelAndView modelAndView = new ModelAndView();
		DeviceElementResponse devices = new DeviceElementResponse();
		modelAndView.setViewName("xmlview");
		logger.debug("calling /getAllDeviceAllbyUser ik...");

		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameValue);
			if (!checkLicense(cl, response)) {
				return null;
			}
			// Here the user comes from the path and is decoded unconditionally, unlike the
			// header-based handlers that decode only a non-empty value; authorization is then
			// checked for the decoded name.
			userName = decodeBase64UTFString(userName);
			int cloudId = cl.getCloud().getCloudId();
			cloudNameValue = cl.getCloud().getCloudName();
			String token = request.getHeader("token");
			if(!performAuthorization(cloudId,cloudNameValue,token,response,userName))return null;
			// A user that does not exist yields 204 and a null return.
			User user = managementService.getUserDetails(cloudId, cloudNameValue, userName);
			if (user == null) {
				logger.debug("user not exists");
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
				return null;
			}
			String policyType = request.getHeader("policyType");
			List<DeviceElement> devList;
			// Server-backup users are served by role: admins see every device of the cloud for the
			// policyType header, others the devices of their group. Users without server backup
			// get their own devices plus those granted to their user id through access control.
			if (user.isServerBackupEnabled()) { 
				if (user.isAdmin()) {
					devList = deviceManagementService.getAllDevices(cloudId,cloudNameValue,policyType);
				} else {
					Group group = managementService.getUserGroup(cloudId, user);
					devList = deviceManagementService.getAllDevicesByGroup(cloudId,group,policyType);
				}
			} else {
				devList = deviceManagementService.getDevicesForUser(cloudId, cloudNameValue, userName);
				devList.addAll(deviceManagementService.getUserDeviceAccessControlByUserId(cloudId, user.getUserId()));
			}
			
			// Only a null list from the service maps to 204; an empty list is returned with 200
			// and no devices.
			if (devList == null) {
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
				return null;
			}
			logger.debug("device list >>>>>>>>>>>" + devList.size());
			devices.setDevices(devList);
			modelAndView.addObject(devices);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (DataAccessException e) {
			// Failures here answer 204 as well; only the DataAccessException path attaches an
			// error element to the model.
			logger.trace(" DataAccessException  :" + e);
			logger.error(" DataAccessException  :" + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_NO_CONTENT);
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug("...........&&&&&&&&&&&.......");
			logger.trace(" BaseException  :" + e);
			logger.error(" BaseException  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_NO_CONTENT);
		}
		return modelAndView;
	}



	   /**
     * Returns the device and client download details of the authorized user.
     * 
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "cloud/{cloudName}/device/anouncement/user", method = RequestMethod.GET)
    public ModelAndView getUserClientDownloadDetails(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
            HttpServletResponse response) {
        ModelAndView modelAndView = new ModelAndView();
        String cloudNameValue = cloudName;
        logger.debug("calling getUserClientDownloadDetails...");
        try {
            CloudLicenseTo cl = licenseService.validateLicense(cloudNameValue);
            if (!checkLicense(cl, response)) {
                return null;
            }
            String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
            // This empty User is handed to the six-argument performAuthorization, and the code
            // below reads its user name, so that overload is relied on to fill it with the
            // authorized user.
            User user = new User();
			int cloudId = cl.getCloud().getCloudId();
			cloudNameValue = cl.getCloud().getCloudName();
			if (!performAuthorization(cloudId, cloudNameValue, token, user, response, userName))
		 		return null;
            // The announcement is fetched for the user name placed in the User during
            // authorization, not for the raw header value.
            UserAnouncement anouncement = deviceManagementService.getDeviceAndClientDetailsForUser(cloudId, cloudNameValue,
                    user.getUserName());
            response.setStatus(HttpServletResponse.SC_OK);
            // The view follows the request Content-Type: only a value equal to "application/xml",
            // ignoring case, selects xmlview. A missing type defaults to JSON, and a value such as
            // "application/xml;charset=UTF-8" also falls to jsonview.
            String applicationType = request.getContentType();
            if (applicationType == null) {
                applicationType = "application/json";
            }
            if ("application/xml".equalsIgnoreCase(applicationType)) {
                response.setContentType("application/xml");
                modelAndView.setViewName("xmlview");
            } else {
                response.setContentType("application/json");
                modelAndView.setViewName("jsonview");
            }
            modelAndView.addObject(anouncement);
        } catch (DataAccessException e) {
            logger.trace("DataAccessException", e);
            ErrorElement err = createErrorElement(null, null);
            modelAndView.addObject(err);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (BaseException e) {
            // BaseException carries its own HTTP status, used as is; runtime exceptions other than
            // the two caught types are not handled here and leave the method.
            logger.trace("BaseException", e);
            ErrorElement err = createErrorElement(e.getErrorCode(), null);
            modelAndView.addObject(err);
            response.setStatus(e.getErrorStatus());
        }
        return modelAndView;
    }
	
	
	  /**
     * This method will give the Information on device.
     * 
     * @param deviceUUID
     * @return
     */
    @RequestMapping(value = "cloud/{cloudName}/getDeviceInfo/{deviceUUID}", method = RequestMethod.GET)
    public ModelAndView getDeviceInformation(@PathVariable("cloudName") String cloudName, @PathVariable("deviceUUID") String deviceUUID,
            HttpServletRequest request, HttpServletResponse response) {
        String cloudNameValue = cloudName;
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("xmlview");
        logger.debug("calling /getDeviceInfo ...");
        try {
            // A blank UUID is a BaseException, answered 400 by the last catch with its message.
            if (!StringUtils.hasText(deviceUUID)) {
                throw new BaseException("Device registeration ID not found.");
            }
            CloudLicenseTo cl = licenseService.validateLicense(cloudNameValue);
            if (!checkLicense(cl, response)) {
                return null;
            }
            cloudNameValue = cl.getCloud().getCloudName();
            int cloudId = cl.getCloud().getCloudId(); String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			if (!performAuthorization(cloudId, cloudNameValue, token, response, userName))
				return null;
            // The requesting user comes from the token record; it is needed to judge whether an
            // admin may restore this device.
            User currentUser = authorizationService1.getTokenDetailsForToken(cloudId, cloudNameValue, token).getUser();
            
            DeviceElement de = deviceManagementService.getDeviceInfo(cloudId, cloudNameValue, deviceUUID);
            // isRestoreAllowed sets the initial canAdminRestore flag; validateDevice may overwrite
            // it and sets the final HTTP status on every path.
            boolean isRestoreAllowed = deviceManagementService.isRestoreAllowed(cloudId, cloudNameValue, currentUser, de);
            // The owner is looked up by name or email from the device's user name; validateDevice
            // reads its site, active and backup flags.
            UserElement user = userManagementServiceImpl.getUserByUserNameOrEmail(cloudId, de.getUserName());
			de.setCanAdminRestore(isRestoreAllowed);
            validateDevice(response, de, user, cloudId);
            modelAndView.addObject(de);
        } catch (EmptyResultDataAccessException e) {
			// Ordered before the DataAccessException catch because EmptyResultDataAccessException
			// is a subtype; a device that cannot be found becomes 409 with "Asset not found".
			ErrorElement err = createErrorElement(null, "Asset not found");
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_CONFLICT);
			logger.trace(" EmptyResultDataAccessException  :" + e);
			logger.error(" EmptyResultDataAccessException  :" + e.getMessage());
        } catch (DataAccessException e) {
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace(" DataAccessException  :" + e);
			logger.error(" DataAccessException  :" + e.getMessage());
        } catch (BaseException e) {
			ErrorElement err = createErrorElement(e.getErrorCode(), e.getMessage());
            modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			logger.trace(" BaseException  :" + e);
			logger.error(" BaseException  :" + e.getMessage());
        }
        return modelAndView;
    }

	/**
	 * Sets the restore flag and the response status from the device's assignment and the owner's backup settings.
	 */
	private void validateDevice(HttpServletResponse response, DeviceElement de, UserElement user, int cloudId) {
		// All devices granted through access control in the cloud are loaded; the match is by
		// device name ignoring case, not by UUID, so any granted device carrying the same name
		// counts.
		List<DeviceElement> blockedAssignedDevices = deviceManagementService.getAllUserDeviceAccessControl(cloudId);
		boolean isDeviceAssigned = false;
		for (DeviceElement device : blockedAssignedDevices) {
			if (device.getDeviceName().equalsIgnoreCase(de.getDeviceName())) {
				isDeviceAssigned = true;
				de.setCanAdminRestore(true);
				response.setStatus(HttpServletResponse.SC_OK);
			}
		}
			// A granted device allows admin restore with 200, ahead of every owner check that
			// follows.
			if(isDeviceAssigned) {
				de.setCanAdminRestore(true);
				response.setStatus(HttpServletResponse.SC_OK);
			}else if (((de.getDeviceType() == null || de.getDeviceType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.getProduct()))
			&& user.isSite() && !user.isActive())) {
				// SharePoint-type or untyped devices whose owner is a site that is not active get
				// restore disabled and the non-standard status 420; the following checks cover
				// untyped or BACKUP devices without backup, and the ONEDRIVE and OUTLOOK types
				// without their feature.
				de.setCanAdminRestore(false);
				response.setStatus(420);
			} else if (((de.getDeviceType() == null || de.getDeviceType().equalsIgnoreCase("BACKUP"))
			&& !user.isBackupEnabled())) {
			/* backup is not enabled for the user */
			de.setCanAdminRestore(false);
			response.setStatus(420);
			}
			
			else if ((de.getDeviceType().equalsIgnoreCase("ONEDRIVE") && !user.isOnedriveBkpEnabled())) {
			/* OneDrive backup is not enabled for the user */
				de.setCanAdminRestore(false);
				response.setStatus(420);
			}
	
			else if ((de.getDeviceType().equalsIgnoreCase("OUTLOOK") && !user.isExchangeBkpEnabled())) {
			/* Outlook backup is not enabled for the user */
				de.setCanAdminRestore(false);
				response.setStatus(420);
			} else {
				// Reached when no rule applies, for example a BACKUP device whose owner has backup
				// enabled; the flag then keeps the value from isRestoreAllowed. A rejected case:
				// an ONEDRIVE device whose owner has OneDrive backup off gets false and 420.
				response.setStatus(HttpServletResponse.SC_OK);
			}
	}
	
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/register/deviceold", method = RequestMethod.POST)
	public ModelAndView registerDeviceOld(
			@PathVariable("cloudName") String cloudName1,
			@RequestBody DeviceElement deviceElement,
			HttpServletRequest request, HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");

		 logger.debug("$%$%  calling /registerAsNewDevice ..."+deviceElement.getDeviceUUID());
		String cloudName = cloudName1;
		// Credentials come straight from the userName and password headers, without decoding, and
		// are checked by managementService.authenticate below.
		String username = request.getHeader("userName");
		String password = request.getHeader("password");
		String resgistration = request.getHeader("firstRegistration");
		String client = request.getHeader("clientType");
		
		User user = null;
		// clientType defaults to 1 when the clientType header is absent; otherwise PCClientTypes
		// maps the header text to its number.
		int clientType = 1;
		if(client != null){
			clientType = PCClientTypes.getClientType(client);
		}
		
		// Without a firstRegistration header the registration is forced. Boolean.valueOf yields
		// true only for "true" in any case, so "yes" or "1" means a non-forced registration.
		boolean forceReg = true;
		if(resgistration != null){
			 forceReg = Boolean.valueOf(resgistration);
		}

		DeviceRegistrationElement deviceRegistrationElement = new DeviceRegistrationElement();

		// A missing user name is answered 400 with an error element before any license work.
		if (!StringUtils.hasText(username)) {
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpStatus.BAD_REQUEST.value());
			return modelAndView;
		}

		CloudLicenseTo cl;
		int cloudId;
		try {

			cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}

			cloudId = cl.getCloud()
					.getCloudId();
			request.getHeader("token");
			String userName= request.getHeader("userName");
			if (org.apache.commons.lang3.StringUtils
					.isNotEmpty(userName)) {
				userName=decodeBase64UTFString(userName);
			}
			cloudName = cl.getCloud().getCloudName();

			// authenticate throws BaseException on bad credentials; the catch below answers with
			// the exception's own status through errorMessage.
			user = managementService.authenticate(cloudId, cloudName,
					username, password);

			// A user with none of sync, backup or server backup enabled gets 425 with no body.
			if (!(user.isSyncEnabled() || user.isBackupEnabled() || user
					.isServerBackupEnabled())) {
				response.setStatus(425);
				return null;

			}
		} catch (BaseException e) {
			return errorMessage(response, modelAndView, e);
		}

		Device device = deviceManagementService.getDeviceProperties(cloudId,
				cloudName, deviceElement.getDeviceUUID());

		// A device that already exists and is blocked is refused with 420 before any counting.
		if (device != null && device.isBlocked()) {
			ErrorElement err1 = createErrorElement(null, null);
			modelAndView.addObject(err1);
			response.setStatus(420);
			return modelAndView;
		}

		List<DeviceElement> list = deviceManagementService.getDevicesForUser(
				cloudId, cloudName, username);

		// Counts the user's other active, non-cloud-service devices and compares them with the
		// cloud-wide limit using a strict greater-than: with a limit of 3, three other active
		// devices still pass and four give 418. The newer handlers use validateDeviceAndUser, with
		// the policy limit and greater-or-equal.
		int activeDevicesForUser = activeDevicesForUser(list, cloudId,
				cloudName, username, deviceElement.getDeviceUUID());

		Cloud cloud = cl.getCloud();

		if (activeDevicesForUser > cloud.getNoOfDevicesAllowed()) {

			ErrorElement err1 = createErrorElement(null, null);
			modelAndView.addObject(err1);
			response.setStatus(418);
			return modelAndView;
		}
		try {

			if (deviceElement == null
					|| !StringUtils.hasText(deviceElement.getDeviceName())
					|| !StringUtils.hasText(deviceElement.getDeviceUUID())) {

				throw new BaseException("Invalid input parameters.");
			}

			logger.debug(" check for old tokens ***************** ");
		
			AuthorizationTokens oldTokens = authorizationService1
					.getAuthorizationTokenForDeviceUUID(cloudId, cloudName,
							deviceElement.getDeviceUUID());
			
			// Fetched whatever forceReg is, but consulted only when the registration is not
			// forced.
			List <AuthorizationTokens> existingDeviceConnections = authorizationService1.getLatestTokensByUserAndClientTypeForRegisterdDevices(
					cloudId, cloudName, user, clientType, cl.getCloud());
		
			// a non-forced registration is refused unless this device is among the user's registered connections
			if(!forceReg){

			// A null connection list skips the check, whereas an empty list leaves isConfilcted
			// true and produces 409. Otherwise 409 follows unless some token's uniqueId equals
			// this device UUID.
			if(existingDeviceConnections != null){
				boolean isConfilcted = true;
				for(AuthorizationTokens tokens : existingDeviceConnections){
					if(tokens.getUniqueId() != null && tokens.getUniqueId().equals(deviceElement.getDeviceUUID())){
						isConfilcted = false;
						break;
					}
				}

				if(isConfilcted){
					response.setStatus(409);
					return null;
				}
			}
			
		}
			// The previous token for this UUID, possibly null, is handed to the service; a null
			// result is treated as a refusal and answered 420 with an error element.
			AuthorizationDeviceTo authorizationDeviceTo = deviceManagementService
					.registerDevice(cloudId ,cloudName,
							deviceElement, oldTokens,user, clientType);
			
			if(authorizationDeviceTo == null){
				ErrorElement err = createErrorElement(null, null);
				modelAndView.addObject(err);
				response.setStatus(420);
				return modelAndView;
			}
			
			// The new token is stored before the headers are written, so the token header below
			// carries the stored value.
			authorizationService1.addTokenOrUpdate(cloudId,
					cloudName, authorizationDeviceTo
							.getAuthorizationTokens());

			DeviceElement d = new DeviceElement();
			d.setDeviceName(authorizationDeviceTo.getDevice().getDeviceName());

			deviceRegistrationElement.setDeviceElement(d);
			modelAndView.addObject(deviceRegistrationElement);
			// Backup, sync and restore flags go back as headers; restore-enabled reflects the
			// cloud's "Restore Enabled" detail, not a user setting.
			response.setHeader("backup-enabled",
					String.valueOf(user.isBackupEnabled()));
			response.setHeader("sync-enabled",
					String.valueOf(user.isSyncEnabled()));
			boolean isRestoreEnabled = isRestoreEnabledForCloud(cl);
			response.setHeader("restore-enabled",
					String.valueOf(isRestoreEnabled));
			response.setHeader("token", authorizationDeviceTo
					.getAuthorizationTokens().getToken());

			response.setHeader("isLdapEnabled",
					String.valueOf(true));
			response.setStatus(201);

		} catch (DataIntegrityViolationException e) {

			ErrorElement err1 = createErrorElement(null, null);
			modelAndView.addObject(err1);
			response.setStatus(500);
			 logger.trace(" DataIntegrityViolationException  :" + e);
			logger.error(" DataIntegrityViolationException  :" + e.getMessage());

		} catch (DataAccessException e) {

			ErrorElement err1 = createErrorElement(null, null);
			modelAndView.addObject(err1);
			response.setStatus(500);
			 logger.trace(" DataAccessException  :" + e);
			logger.error(" DataAccessException  :" + e.getMessage());

		} catch (BaseException e) {

			ErrorElement err1 = createErrorElement(e.getErrorCode(),
					e.getMessage());
			modelAndView.addObject(err1);
			// A BaseException without a status (0) is mapped to 400; any other status is passed
			// through.
			if (e.getErrorStatus() == 0) {
				response.setStatus(400);
			} else {
				response.setStatus(e.getErrorStatus());
			}
			 logger.trace(" BaseException  :" + e);
			logger.error(" BaseException  :" + e.getMessage());
		}

		return modelAndView;
	}
	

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
    	// The view is chosen by the Content-Type header: exactly "application/json", ignoring
    	// case, gives jsonview, anything else xmlview.
    	String contentType=request.getHeader("Content-Type");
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
		
		// A productVersion header overwrites the client version on the incoming element;
		// validateDeviceAndUser later inspects that version in MSP environments.
		logger.debug("THE PRODUCT VERSION OF AGENT IS>>>>>>"+productVersion);
		if(productVersion!=null){
			deviceElement.setClientVersion(productVersion);
		}
		
		String client=request.getHeader("clientType");
		int clientType = 1;
		
		// clientType defaults to 1; the number is passed to the token and registration calls, and
		// failure audit records are written only when it equals 3.
		if(client !=null){
			clientType = PCClientTypes.getClientType(client);
		}
		
		// client is normalized for audit text only: empty or "portal" becomes "portal", anything
		// else is lowercased.
		if(org.apache.commons.lang3.StringUtils.isEmpty(client) || "portal".equalsIgnoreCase(client)){
			client = "portal";
		}else{
			client = client.toLowerCase();
		}

    	User user = new User();
    	UserElement userElement;
    	DeviceRegistrationElement deviceRegistrationElement = new DeviceRegistrationElement();
    	// License validation runs outside the try blocks; a failing license returns null with no
    	// body.
    	CloudLicenseTo cl=licenseService.validateLicense(cloudName);
		if(!checkLicense(cl, response)) {
			logger.error(" Invlaid cloud license ....");
			return null;
		}
		
		cloudName=cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();
		
		String token = request.getHeader("token");
		// The decoded copy goes into userName, separate from username; the raw header value in
		// username is what the lookups below use.
		String userName = request.getHeader("userName");
		
		if(org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
		
		// A missing user name, device name or UUID gives 400 with no body.
		if (!StringUtils.hasText(username) || deviceElement == null
				|| !StringUtils.hasText(deviceElement.getDeviceName())
				|| !StringUtils.hasText(deviceElement.getDeviceUUID())) {
			response.setStatus(400);
			logger.error(" Invlaid UserName or devicename or deviceUUID ....");
			return null;
		}
		
		cloudId = cl.getCloud().getCloudId();
		// The stored device, if any, is read before authentication so its blocked flag can feed
		// validateDeviceAndUser later.
		Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName, deviceElement.getDeviceUUID());
		try {
			// Get user from DB
			userElement = managementService.getUserByUserName(cl.getCloud(), username);
			
			// Lookup order is the stored user name first, then, on AAD clouds, the AAD login id
			// field.
			if(isAADEnabled(cl.getCloud().getCloudCustomisableDetails()) && userElement==null) {
				logger.debug("AAD enable and user is null for userName "+username+" so check with field aadLoginId");
				userElement = managementService.getUserByAADLoginId(cl.getCloud(), username);
			}
			
			if(userElement!=null) {
			    logger.debug("user exists ........ "+userElement.getUserName());
				// A suspended user stops here with 451 and no body.
				if(userElement.isSuspended()){
					logger.debug("User is suspended.....");
			    	response.setStatus(451);
				    return null;
				}
			}
			// An unknown user is created on demand: AAD clouds decrypt the encPwd header and
			// migrate from AAD, LDAP clouds migrate from the directory. Either way the user is
			// then reloaded by name or email.
			if (userElement == null) {
				if(isAADEnabled(cl.getCloud().getCloudCustomisableDetails())) {
					encPwd = request.getHeader("encPwd");
					// decryptBS returns an empty string when decryption fails, and that empty
					// string is what migrateUserFromAAD then receives as password.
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
			    	// checkWithADandMigrateUser sets 401 when the person cannot be found or an
			    	// error occurs; its other false results leave the status as they found it.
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
			
			// Matching properties are copied from the UserElement into the User, and username
			// becomes the stored name; for an AAD login id this swaps the typed id for the stored
			// user name.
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
			// A stored password hash means local authentication. Without one the password comes
			// from encPwd and is checked externally, AAD first, otherwise LDAP; on a cloud with
			// neither enabled isAuthenticated stays false and the answer is 401.
			if (!StringUtils.isEmpty(user.getPasswdHash())) {
				user = managementService.authenticate(cloudId, cloudName, username, password);
				
			} else {
					encPwd = request.getHeader("encPwd");
				    password = decryptBS(encPwd, "<ENC_PWD_KEY>");
				    
				boolean isAuthenticated = false;
				if (isAADEnabled(cl.getCloud().getCloudCustomisableDetails())) {
					isAuthenticated = authenticateAADUser(cl.getCloud(), userElement, password);
				}else if(isLdapEnabledForCloud(cl.getCloud())) {
					Object[] objArr = null;
					if(user.getAadLoginId() != null){
						// The directory bind uses the AAD login id when the user has one, else the
						// stored user name. The result array holds the Boolean verdict at index 0
						// and a license-mode String at index 1.
						objArr = ldapService.authenticate(cloudId, user.getAadLoginId(), password);
					}else{
						objArr = ldapService.authenticate(cloudId, username, password);
					}
					isAuthenticated = (Boolean)objArr[0];
					// licenseEnabled ("Bkp-Sync", "Bkp" or "Sync") later takes part in choosing
					// policies and overrides the user's flags in the response headers.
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
				
				 // When no token is stored for this user name yet, a random UUID is stored as one
				 // through addTokenByUser; the device token returned to the client comes from the
				 // registration below instead.
				 AuthorizationTokens authorizationTokens =
				 authorizationService1.getAuthorizationTokenForUserName(cloudId,cloudName,username);
				 if (authorizationTokens == null) {
			    	UUID uuid = UUID.randomUUID();
			    	token = String.valueOf(uuid);
			    	authorizationService1.addTokenByUser(cloudId,cloudName, token, username, clientType);
				 }
				 
				// Reloaded so the checks that follow see the stored user rather than the copied
				// element.
				user = managementService.getUserDetails(cloudId, cloudName, username);
				
				
			}
		} catch (BaseException e) {
			// A local authentication failure is audited for client type 3 and answered through
			// errorMessage with the exception's status.
			if(3 == clientType){
				auditHistoryService.saveStatisticToDatabase(cloudId, cloudName," Authentication failed  for user "+client, username, "",
					deviceElement.getDeviceName(), System.currentTimeMillis(),
					PCActionTypes.LOGIN.getActionTypeValue());
			}
			logger.trace("inside base exception status code:" + e.getErrorStatus());
			return errorMessage(response, modelAndView, e);
		}

		boolean isDeviceBlocked = false;
		if(device != null) {
			if(device.isBlocked()) {
				isDeviceBlocked = true;
			}
		}
		
		// Zero means the device and user passed; any positive value is the HTTP status to send,
		// with an audit record for client type 3.
		int statusCode = validateDeviceAndUser(cloudId, cloudName, username, cl, deviceElement, user,
				deviceElement.getDeviceUUID(), isDeviceBlocked, response);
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
			AuthorizationTokens oldTokens = authorizationService1.getAuthorizationTokenForDeviceUUID(cloudId,cloudName,
					deviceElement.getDeviceUUID());
			
			// registerDeviceV2 gets the existing token for this UUID, possibly null; a null result
			// means the registration was refused and is answered 420.
			AuthorizationDeviceTo authorizationDeviceTo = deviceManagementService.registerDeviceV2(cloudId, cloudName, deviceElement, oldTokens, user, clientType);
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
			
			
			// The device token is stored or updated before any policy is looked up; a later 901 or
			// 500 does not undo it within this method.
			authorizationService1.addTokenOrUpdate(cloudId, cloudName, authorizationDeviceTo.getAuthorizationTokens());

			
		     boolean isExternalStorageSelected = false;
		     // Only the value 1 marks external storage as selected; every other value sends
		     // "false".
		     int externalStorageAllowed = cl.getCloud().getExternalStorageAllowed();
		     if (externalStorageAllowed == 1) {
		      isExternalStorageSelected = true;
		     }
		     
		     Integer uiVersion = deviceManagementService.getUIVersion();
		     response.addHeader("uiVersion", uiVersion.toString());
		     
		     response.addHeader("isExternalStorageSelected", Boolean.toString(isExternalStorageSelected));
			
	        // The returned DeviceElement carries just the name, decoupled flag, id, UUID and user
	        // name of the registered device.
	        DeviceElement d =new DeviceElement();
	       
	        d.setDeviceName(authorizationDeviceTo.getDevice().getDeviceName());
	        d.setDecoupled(authorizationDeviceTo.getDevice().isDecoupled());
	        d.setDeviceId(authorizationDeviceTo.getDevice().getId().toString());
	        d.setDeviceUUID(authorizationDeviceTo.getDevice().getDeviceUUID());
			
	        
	        d.setUserName(username);
	        logger.debug("############################ device id::::: "+authorizationDeviceTo.getDevice().getId().toString());
			logger.debug("############################ device uuid::::: "+authorizationDeviceTo.getDevice().getDeviceUUID());
			
			
			boolean isPoliciesAvailable = false;
			
			
			// Branch order decides which policies are required. With licenseEnabled empty, backup
			// on and sync off, the second branch runs and needs only a backup policy. With
			// directory mode "Sync" but backup on, the second branch still wins because it also
			// tests user.isBackupEnabled().
			if((!StringUtils.isEmpty(licenseEnabled) && licenseEnabled.equalsIgnoreCase("Bkp-Sync")) || ((user.isBackupEnabled() && user.isSyncEnabled()))){
				
				BluSyncGroupBackupPolicyElement groupPolicyElement = deviceManagementService.getBluSyncGroupPolicyElement(cloudId, cloudName,
						user.getUserName(), d.getDeviceUUID());
				BluSyncGroupSyncPolicyElement groupSyncPolicyElement	= 
				     deviceManagementService.getBluSyncGroupSyncPolicyElement(cloudId, cloudName, user.getUserName(), d.getDeviceUUID());
				logger.debug("Sync and backup Enabled ");
				// Both policies must resolve for the combined mode; one missing leaves
				// isPoliciesAvailable false and leads to 901.
				if(groupPolicyElement != null && groupSyncPolicyElement !=null){
					// Drop the PAUSE_BACKUP preference from the returned list
					List<EndpointUiPreferencesElement> endpointUiPreferencesElementList=groupPolicyElement.getEndpointUiPreferencesElementList();
					if(!CollectionUtils.isEmpty(endpointUiPreferencesElementList)){
						List<EndpointUiPreferencesElement> responseValues =new ArrayList<EndpointUiPreferencesElement>();
						
						for(EndpointUiPreferencesElement endpointUiPreferencesElement:endpointUiPreferencesElementList){
							logger.debug(".................."+endpointUiPreferencesElement.getEndpointsUiPreferences());
							// Entries whose preference value equals the String "PAUSE_BACKUP"
							// under equals are left out, and the filtered list replaces the one
							// held by the policy element.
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

				// Without any resolved policy the device is still registered and its token stored,
				// yet the client receives 901 with an error element.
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
				
				
				// The directory license mode overwrites the backup and sync flags of this
				// in-memory User only; no save follows in this method, so the change shows up in
				// the response headers alone.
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
				
				// Headers are written from the possibly overridden flags, the cloud's restore
				// setting and the new device token.
				setValuesInResponseHeader(response, user, cl, authorizationDeviceTo);
				
				auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "registered a new device", user.getUserName(), authorizationDeviceTo.getDevice().getDeviceName(), "Endpoint", System.currentTimeMillis(),
						PCActionTypes.DEVICE_REGISTER.getActionTypeValue());
				response.addHeader("cloudName", cl.getCloud().getCloudName());
				response.setStatus(201);
				
				
		} catch (Exception e) {
			// Any failure after validation becomes 500 with an error element.
			logger.trace(" Exception " + " :" + e);
			logger.error(" Exception " + " :" + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(500);
			return modelAndView;

		}

		return modelAndView;

	}

    @RequestMapping(value = "versions/{versionNumber}/cloud/{cloudName}/register/device", method = RequestMethod.POST)
    public ModelAndView registerDeviceNew(
            @PathVariable("cloudName") String cloudName1,
            @RequestBody DeviceElement deviceElement,
            HttpServletRequest request, HttpServletResponse response) {
        String cloudName = cloudName1;
        ModelAndView modelAndView = new ModelAndView();
        // As in registerDevice, exactly "application/json" selects jsonview and anything else
        // xmlview.
        String contentType = request.getHeader("Content-Type");
        String macAddress = request.getHeader("mac-address");
        request.getHeader("checkforPopUpString");
        // checkForPopup is true only when checkforPopUpString is present and not blank. It gates
        // the 439 duplicate-token answer, the multiple-login checks and the "Google" login-name
        // shortcut.
        boolean checkForPopup = Optional.ofNullable(request.getHeader("checkforPopUpString")).filter(s -> !s.isBlank()).isPresent();
        if (contentType.equalsIgnoreCase("application/json")) {
            logger.debug("@@@ calling register device JSON_VIEW /register/device ..."+ contentType);
            modelAndView.setViewName("jsonview");
        } else {
            logger.debug("@@@ calling register device XML_VIEW  /register/device ..."+contentType);
            modelAndView.setViewName("xmlview");
        }
        String licenseEnabled = "";

        logger.debug("Mac Address and ip:" + macAddress
                + "$%$%  calling /registerAsNewDevice ..."
                + deviceElement.getDeviceUUID());
        logger.debug(" ELEMENT .... " + deviceElement.toString());

        String username = request.getHeader("userName");
        // loginUserName is decoded from Base64 when present; it serves only the comparison in
        // "Google" login mode.
        String loginUserName = request.getHeader("loginUserName");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(loginUserName)) {
            loginUserName = decodeBase64UTFString(loginUserName);
        }

        String password = request.getHeader("password");
        boolean checkForMultipleUserandDevice = false;

        String checkForMultipleUserandDevice1 = request.getHeader("checkForMultipleUserandDevice");
        String checkForToken1 = request.getHeader("checkForToken");
        // parseBoolean is true only for "true" in any case; without the header the multiple user
        // and device check stays off.
        if (!org.springframework.util.StringUtils.isEmpty(checkForMultipleUserandDevice1)) {
            checkForMultipleUserandDevice = Boolean
                    .parseBoolean(checkForMultipleUserandDevice1);
        }

        logger.debug(username + " username  password.... ");

        String productVersion = request.getHeader("productVersion");

        logger.debug("THE PRODUCT VERSION OF AGENT IS>>>>>>"+productVersion);
        
        if (productVersion != null) {
            deviceElement.setClientVersion(productVersion);
        }
        String client = request.getHeader("clientType");
        int clientType = 1;
        if (client != null) {
            clientType = PCClientTypes.getClientType(client);
        }
        if (org.apache.commons.lang3.StringUtils.isEmpty(client) || "portal".equalsIgnoreCase(client)) {
            client = "portal";

        } else {
            client = client.toLowerCase();
        }

        User user = new User();
        DeviceRegistrationElement deviceRegistrationElement = new DeviceRegistrationElement();
        // Filled only on the AAD code path; migrateUserFromAAD receives it together with the user
        // resolved from the code.
        IdentityProviderSettingsElement aadCredentials = null;

        CloudLicenseTo cl = licenseService.validateLicense(cloudName);
        if (!checkLicense(cl, response)) {
            logger.error(" Invlaid cloud license ....");
            return null;
        }
        Cloud cloud = cl.getCloud();
        cloudName = cloud.getCloudName();
        int cloudId = cloud.getCloudId();
        String token = request.getHeader("token");
        String userName = request.getHeader("userName");
        // The decoded userName is kept in a separate variable from username. username
        // stays raw and is the one used for lookups below.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
            userName = decodeBase64UTFString(userName);
        }

        List<Device> devices = null;
        AADUserElement aadUserByCode = null;

        // The AAD authorization-code flow runs only on AAD clouds when the client sent neither a
        // password nor an encPwd header.
        if (isAADEnabled(cloud.getCloudCustomisableDetails())
                && StringUtils.isEmpty(password)
                && StringUtils.isEmpty(request.getHeader("encPwd"))) {
            String aadAuthCode = request.getHeader("aadAuthCode");
            // Without an auth code the client is told how to start an AAD login: 444 with client
            // id, redirect URI, tenant, login mode and the graph flag as headers, or 450 when the
            // configuration is incomplete.
            if (StringUtils.isEmpty(aadAuthCode)) {
                logger.debug("AAD enabled and aadAuthCode in header aadAuthCode is empty so return..");
                aadCredentials = aadManagementService.getAADCredentials(cloud
                        .getCloudId());
                // If Graph AAD is disabled then check AAD credentials values
                if (cloud.getGraphAADEnabled() == 0
                        && (aadCredentials == null
                        || (!aadCredentials.getLoginMode().equalsIgnoreCase(
                        "Google") && StringUtils
                        .isEmpty(aadCredentials.getTenentId())) || StringUtils
                        .isEmpty(aadCredentials
                                .getEndpointRedirectURI()))) {
                    // With graph disabled, the configuration counts as incomplete when it is
                    // absent, has no redirect URI, or is in a mode other than "Google" without a
                    // tenant id.
                    logger.debug("AAD credentials or endpointredirect url or tenetId is empty is empty....");
                    response.setStatus(450);
                    return null;
                }
                // With graph enabled the redirect URI and client id are required, and the tenant
                // sent to the client is replaced by "common". A graph value other than 0 or 1
                // skips both checks.
                if (cloud.getGraphAADEnabled() == 1) {
                    if (aadCredentials == null
                            || StringUtils.isEmpty(aadCredentials
                            .getEndpointRedirectURI())
                            || StringUtils.isEmpty(aadCredentials
                            .getClientId())) {
                        logger.debug("AAD credentials or endpointredirect url or client id is empty....");
                        response.setStatus(450);
                        return null;
                    }
                    aadCredentials.setTenentId("common");
                }
                // 444 ends the request with a null return; the headers are the whole answer.
                response.setStatus(444);
                response.addHeader("clientId", aadCredentials.getClientId());
                response.addHeader("endpointRedirectURI",
                        aadCredentials.getEndpointRedirectURI());
                response.addHeader("tenantName", aadCredentials.getTenentId());
                response.addHeader("loginMode",
                        aadCredentials.getLoginMode());
                boolean graphAADEnabled = cloud.getGraphAADEnabled() == 1;
                response.addHeader("graphApiEnabledForAAD",
                        graphAADEnabled + "");
                return null;
            } else {
                aadCredentials = aadManagementService.getAADCredentials(cloud
                        .getCloudId());
                String accessToken = request.getHeader("aadAccessToken");

                // The code, with the optional aadAccessToken header, is exchanged for the AAD
                // user; a null result gives 436.
                aadUserByCode = aadManagementService.getAADUserByCode(aadAuthCode, cloud, false, "", accessToken);
                if (aadUserByCode == null) {
                    logger.debug("Failed to get aad user using aadAuthCode :"
                            + aadAuthCode);
                    response.setStatus(436);
                    return null;
                }

                // In "Google" mode with a popup request, a loginUserName equal to the principal
                // name, ignoring case, is kept as the user name and no token headers are added.
                // Otherwise the principal name becomes the user name, and the access token and
                // Base64-encoded login name go back as headers.
                if (aadCredentials.getLoginMode().equalsIgnoreCase("Google")
                        && !StringUtils.isEmpty(loginUserName) && checkForPopup
                        && loginUserName.equalsIgnoreCase(aadUserByCode.getUserPrincipalName())) {
                    username = loginUserName;
                } else {
                    logger.debug("Got AAD user form aadAuthCode "
                            + aadUserByCode.getUserPrincipalName());
                    username = aadUserByCode.getUserPrincipalName();
                    response.addHeader("access-token", aadUserByCode.getPassword());
                    response.addHeader("loginUserName",
                            encodeBase64UTFString(username));
                }
                response.addHeader("loginMode", aadCredentials.getLoginMode());

                // On this path the client's UUID is replaced by one derived from device name and
                // user name: "Work PC" and "Ann" become "work pcann", then "work_pcann", whose MD5
                // digest is the UUID, so the same device and account map to the same UUID.
                String deviceUUID = generateDeviceUIID(deviceElement
                        .getDeviceName().toLowerCase(), username.toLowerCase());
                logger.debug("New device uuid based on aad login user name:"
                        + deviceUUID);
                deviceElement.setDeviceUUID(deviceUUID);
            }
        }

        if (!StringUtils.hasText(username) || deviceElement == null
                || !StringUtils.hasText(deviceElement.getDeviceName())
                || !StringUtils.hasText(deviceElement.getDeviceUUID())) {

            response.setStatus(400);
            logger.error(" Invlaid UserName or devicename or deviceUUID ....");
            return null;

        } else {
            boolean isDeviceBlocked = false;

            // The stored user is resolved by name; when only the AAD login id matches, a new User
            // carrying just the stored user name is used for the steps below.
            User userDetailsByUserName = managementService.getUserDetails(
                    cloudId, cloudName, username);

            if (userDetailsByUserName == null) {
                logger.debug("AAD enable and user is null for userName "
                        + username + " so check with field aadLoginId");
                UserElement userElmnt = managementService
                        .getUserByAADLoginId(cloud, username);
                if (userElmnt != null) {
                    userDetailsByUserName = new User();
                    userDetailsByUserName.setUserName(userElmnt.getUserName());
                }
            }

            // With checkForToken set, every token of the user is examined: the device found by the
            // token's uniqueId is compared by device name or display name, ignoring case, with the
            // requested name.
            if (checkForToken1 != null && checkForToken1.equalsIgnoreCase("true")
                    && userDetailsByUserName != null) {
                username = userDetailsByUserName.getUserName();
                List<AuthorizationTokens> authorizationTokensForUser = authorizationService1
                        .getAuthorizationTokensForUserName(cloudId, cloudName,
                                username);

                boolean tokenAlredyExist = false;

                if (!CollectionUtils.isEmpty(authorizationTokensForUser)) {

                    for (AuthorizationTokens authorizationToken : authorizationTokensForUser) {
                        User userFromToken = authorizationToken
                                .getUser();
                        if (userFromToken != null
                                && authorizationToken
                                .getUniqueId() != null) {
                            Device device = deviceManagementService
                                    .getDeviceByDeviceUUID(
                                            cloudId, cloudName,
                                            authorizationToken
                                                    .getUniqueId());

                            if (device.getDeviceName().equalsIgnoreCase(deviceElement.getDeviceName())
                                    ||
                                    device.getDisplayName().equalsIgnoreCase(deviceElement.getDeviceName())
                            ) {
                                tokenAlredyExist = true;
                                break;
                            }
                        }
                    }
                    // A duplicate stops the request with 439 only when a popup was requested;
                    // otherwise it is only logged and registration continues.
                    if (tokenAlredyExist) {
                        logger.error(" alredy token exist for username "
                                + username + " DeviceName "
                                + deviceElement.getDeviceName());
                        if (checkForPopup) {
                            response.setStatus(439);
                            return null;
                        }

                    }
                }
            }

            // The user's stored devices are loaded and username becomes the stored name from here
            // on.
            if (userDetailsByUserName != null) {
                devices = deviceManagementService.getDevicesByUserName(cloudId,
                        userDetailsByUserName.getUserName());
                username = userDetailsByUserName.getUserName();
            }

            if (!CollectionUtils.isEmpty(devices)) {
                logger.debug("device for device name:" + devices.size());
                // Devices without a display name get their device name as display name in memory,
                // so the name match below can compare both fields.
                devices.forEach(device -> {
                    if (device.getDisplayName() == null) {
                        device.setDisplayName(device.getDeviceName());
                    }
                });
                // The first stored device whose name or display name equals the requested name,
                // ignoring case, is reused: its UUID and owner replace the request's, and its
                // blocked flag feeds validation. This also overrides the UUID derived on the AAD
                // path.
                Optional<Device> deviceForDeviceName = devices.stream()
                        .filter(dev -> dev.getDeviceName().equalsIgnoreCase(
                                deviceElement.getDeviceName()) || dev.getDisplayName().equalsIgnoreCase(
                                deviceElement.getDeviceName())).findFirst();

                logger.debug("device for device name:" + deviceForDeviceName);
                if (deviceForDeviceName.isPresent()) {
                    Device device = deviceForDeviceName.get();
                    if (device != null
                            && !StringUtils.isEmpty(device.getDeviceUUID())) {
                        deviceElement.setDeviceUUID(device.getDeviceUUID());
                        deviceElement.setUserName(device.getUserName());
                        if (device.isBlocked()) {
                            isDeviceBlocked = true;
                        }
                    }
                }
            }

            // The multiple-login checks run only when the request flag, the cloud's
            // isShowMultipleLoginWarning setting and the popup flag are all set.
            if (checkForMultipleUserandDevice
                    && registry.get(cloudId).isShowMultipleLoginWarning()
                    && checkForPopup) {
                // Check whether the same user is active on other devices
                List<DeviceElement> list = deviceManagementService
                        .getDevicesForUser(cloudId, cloudName, username);
                int activeDevicesForUser = activeDevicesForUser(list, cloudId,
                        cloudName, username, deviceElement.getDeviceUUID());
                logger.debug("active devices for the user " + username + "is : "
                        + activeDevicesForUser);

                // check whether same device with multiple user
                List<DeviceElement> listForUsersforDevice = deviceManagementService
                        .getUsersForDevice(cloudId, cloudName, deviceElement.getDeviceName());
                // activeuserssForDevice counts unblocked entries carrying this device name and a
                // different UUID, with no device-type filter.
                int activeUsersForDevice = activeuserssForDevice(listForUsersforDevice, cloudId,
                        cloudName, deviceElement.getDeviceUUID());
                logger.debug("active users for the Device " + deviceElement.getDeviceName() + "is : "
                        + activeUsersForDevice);

                // For example, one other active device for the user and no other user on this
                // device name gives 432; both conditions give 433, and only the device-side one
                // gives 431.
                if (activeDevicesForUser > 0 && activeUsersForDevice > 0) { //same user multiple device and same device multiple user
                    response.setStatus(433);
                    return null;
                } else if (activeDevicesForUser > 0) {//same user multiple device
                    response.setStatus(432);
                    return null;
                } else if (activeUsersForDevice > 0) { //same device multiple user
                    response.setStatus(431);
                    return null;
                }
            }
            UserElement userElement;
            try {
                // Same lookup, suspension check and on-demand migration as registerDevice, with
                // these differences: a code-based AAD user is migrated directly, an AAD failure
                // gives 436, and an LDAP miss with an empty password gives 400.
                userElement = managementService.getUserByUserName(cloud,
                        username);

                if (isAADEnabled(cloud.getCloudCustomisableDetails())
                        && userElement == null) {
                    logger.debug("AAD enable and user is null for userName "
                            + username + " so check with field aadLoginId");
                    userElement = managementService.getUserByAADLoginId(cloud,
                            username);
                }

                if (userElement != null) {
                    logger.debug("user exists ........ "
                            + userElement.getUserName());
                    if (userElement.isSuspended()) {
                        logger.debug("User is suspended.....");
                        response.setStatus(451);
                        return null;
                    }
                }
                if (userElement == null) {
                    if (isAADEnabled(cloud.getCloudCustomisableDetails())) {

                        boolean success = false;

                        logger.debug("...aad migration....");
                        if (aadUserByCode == null) {
                            String encPwd = request.getHeader("encPwd");
                            password = decryptBS(encPwd,
                                    "ENCRYPTION_KEY_PLACEHOLDER");
                            success = migrateUserFromAAD(username, password,
                                    cl, cloud, cloudName, response);
                        } else {
                            success = migrateUserFromAAD(aadUserByCode, cl,
                                    cloud, cloudName, response, aadCredentials,
                                    true);
                        }

                        logger.debug("...after aad migration...." + success);

                        if (!success) {
                            logger.error(" Authentication failed form AAD for user "
                                    + username + "............");
                            response.setStatus(436);
                            return null;
                        }
                        userElement = managementService.getUserByUserNameOrEmail(cloud, username);

                    }
                    // If LDAP is enabled then check with Active Directory
                    else if (isLdapEnabledForCloud(cloud)) {
                        logger.debug("User is not our database so check in AD");
                        boolean success = checkWithADandMigrateUser(cl,
                                cloudId, cloudName, username, response);

                        if (!success) {
                            if (StringUtils.isEmpty(password)) {
                                logger.debug("User not in AD also");
                                response.setStatus(400);
                                return null;
                            } else {
                                // With a password given, the status left by
                                // checkWithADandMigrateUser stands and no body is returned.
                                return null;
                            }

                        } else {
                            logger.debug("User Present in AD and migrated success fully.");
                            userElement = managementService.getUserByUserNameOrEmail(cloud, username);
                        }

                    }
                }
                BeanUtils.copyProperties(userElement, user);
                username = userElement.getUserName();
            } catch (BaseException e) {
                ErrorElement err = createErrorElement(e.getErrorCode(),
                        e.getMessage());
                modelAndView.addObject(err);
                response.setStatus(400);
                logger.trace(" BaseException  :" + e);
                logger.error(" BaseException  :" + e.getMessage());
                return null;
            }

            try {

                // External authentication applies when no password hash is stored. A user who
                // logged in with an AAD code is accepted without a second check.
                if (StringUtils.isEmpty(user.getPasswdHash())) {
                    String encPwd = request.getHeader("encPwd");
                    password = decryptBS(encPwd, "ENCRYPTION_KEY_PLACEHOLDER");
                    boolean isAuthenticated = false;

                    if (isAADEnabled(cloud.getCloudCustomisableDetails())) {
                        if (aadUserByCode == null) {
                            isAuthenticated = authenticateAADUser(cloud,
                                    userElement, password);
                        } else {
                            logger.debug("Since AAD login happen using code no need to authenticate...");
                            isAuthenticated = true;
                        }

                        if (!isAuthenticated) {
                            logger.debug("AAD auth is failed...");
                            response.setStatus(436);
                            return null;
                        }

                    } else if (isLdapEnabledForCloud(cloud)) {
                        Object[] objArr = null;
                        if (!StringUtils.isEmpty(user.getAadLoginId())) {
                            objArr = ldapService.authenticate(cloudId,
                                    user.getAadLoginId(), password);
                        } else {
                            objArr = ldapService.authenticate(cloudId,
                                    username, password);
                        }
                        // Index 0 is the verdict and index 1 the license mode, as in
                        // registerDevice.
                        isAuthenticated = (Boolean) objArr[0];
                        licenseEnabled = (String) objArr[1];
                    }

                    // A cloud with neither AAD nor LDAP leaves isAuthenticated false and lands
                    // here with 401.
                    if (!isAuthenticated) {
                        logger.error(" Authentication failed  for user "
                                + username + "............");
                        response.setStatus(401);
                        if (3 == clientType) {
                            auditHistoryService.saveStatisticToDatabase(
                                    cloudId,
                                    cloudName,
                                    " Authentication failed  for user " + client,
                                    username,
                                    "",
                                    deviceElement.getDeviceName(),
                                    System.currentTimeMillis(),
                                    PCActionTypes.LOGIN.getActionTypeValue());
                        }

                        return null;
                    } else {
                        // A missing per-user token is created from a random UUID, then the full
                        // user record is reloaded.
                        AuthorizationTokens authorizationTokens = authorizationService1.getAuthorizationTokenForUserName(cloudId,
                                cloudName, username);
                        if (authorizationTokens == null) {
                            UUID uuid = UUID.randomUUID();
                            token = String.valueOf(uuid);
                            authorizationService1.addTokenByUser(cloudId,
                                    cloudName, token, username, clientType);
                        }
                        user = managementService.getUserDetails(cloudId,
                                cloudName, username);
                    }
                } else {
                    // A stored password hash means local authentication; a BaseException from it
                    // is audited for client type 3 and returned with its own status.
                    user = managementService.authenticate(cloudId, cloudName,
                            username, password);
                }

            } catch (BaseException e) {

                if (3 == clientType) {
                    auditHistoryService.saveStatisticToDatabase(
                            cloudId,
                            cloudName,
                            " Authentication failed  for user " + client,
                            username,
                            "",
                            deviceElement.getDeviceName(),
                            System.currentTimeMillis(),
                            PCActionTypes.LOGIN.getActionTypeValue());
                }

                logger.trace("inside base exception status code:" + e.getErrorStatus());

                return errorMessage(response, modelAndView, e);
            }

            // Validation sees the possibly reused UUID and the blocked flag of a matched stored
            // device.
            int statusCode = validateDeviceAndUser(cloudId, cloudName,
                    username, cl, deviceElement, user,
                    deviceElement.getDeviceUUID(), isDeviceBlocked, response);

            if (statusCode > 0) {
                response.setStatus(statusCode);
                logger.error(" validation failed ............");
                if (3 == clientType) {
                    auditHistoryService.saveStatisticToDatabase(
                            cloudId,
                            cloudName,
                            "validation failed " + client,
                            username,
                            "",
                            deviceElement.getDeviceName(),
                            System.currentTimeMillis(),
                            PCActionTypes.VALIDATION_FAIL
                                    .getActionTypeValue());
                }
                return null;
            } else {
                try {
                    logger.debug("############################ BEFORE RGISTERING ");
                    AuthorizationTokens oldTokens = authorizationService1
                            .getAuthorizationTokenForDeviceUUID(cloudId, cloudName,
                                    deviceElement.getDeviceUUID());

                    // A null registration result is treated as refused and answered 420, with an
                    // audit record for client type 3.
                    AuthorizationDeviceTo authorizationDeviceTo = deviceManagementService
                            .registerDeviceV2(cloudId, cloudName, deviceElement,
                                    oldTokens, user, clientType);

                    if (authorizationDeviceTo == null) {
                        ErrorElement err = createErrorElement(null, null);
                        modelAndView.addObject(err);
                        response.setStatus(420);
                        if (3 == clientType) {
                            auditHistoryService.saveStatisticToDatabase(
                                    cloudId,
                                    cloudName,
                                    "Device blocked " + client,
                                    username,
                                    "",
                                    deviceElement.getDeviceName(),
                                    System.currentTimeMillis(),
                                    PCActionTypes.DEVICE_BLOCK
                                            .getActionTypeValue());
                        }
                        return modelAndView;
                    }

                    // save token by deviceUUID
                    authorizationService1.addTokenOrUpdate(cloudId, cloudName,
                            authorizationDeviceTo.getAuthorizationTokens());

                    boolean isExternalStorageSelected = false;
                    if (cloud.getExternalStorageAllowed() == 1) {
                        isExternalStorageSelected = true;
                    }
                    // get UI version
                    Integer uiVersion = deviceManagementService.getUIVersion();
                    response.addHeader("uiVersion", uiVersion.toString());
                    response.addHeader("isExternalStorageSelected", Boolean.toString(isExternalStorageSelected));

                    DeviceElement d = new DeviceElement();
                    d.setDeviceName(authorizationDeviceTo.getDevice()
                            .getDeviceName());
                    d.setDecoupled(authorizationDeviceTo.getDevice()
                            .isDecoupled());
                    d.setDeviceId(authorizationDeviceTo.getDevice().getId()
                            .toString());
                    d.setDeviceUUID(authorizationDeviceTo.getDevice()
                            .getDeviceUUID());
                    d.setUserName(username);
                    logger.debug("############################ device id::::: "
                            + authorizationDeviceTo.getDevice().getId()
                            .toString());
                    logger.debug("############################ device uuid::::: "
                            + authorizationDeviceTo.getDevice()
                            .getDeviceUUID());

                    boolean isPoliciesAvailable = false;

                    // Policy selection follows registerDevice, except that the PAUSE_BACKUP
                    // preference is not filtered out on this path.
                    if ((!StringUtils.isEmpty(licenseEnabled) && licenseEnabled
                            .equalsIgnoreCase("Bkp-Sync"))
                            || (user.isBackupEnabled() && user.isSyncEnabled())) {
                        BluSyncGroupBackupPolicyElement groupPolicyElement = deviceManagementService
                                .getBluSyncGroupPolicyElement(cloudId,
                                        cloudName, user.getUserName(),
                                        d.getDeviceUUID());
                        BluSyncGroupSyncPolicyElement groupSyncPolicyElement = deviceManagementService
                                .getBluSyncGroupSyncPolicyElement(cloudId,
                                        cloudName, user.getUserName(),
                                        d.getDeviceUUID());
                        logger.debug("Sync and backup Enabled ");
                        if (groupPolicyElement != null
                                && groupSyncPolicyElement != null) {
                            deviceRegistrationElement
                                    .setBackupPolicyElement(groupPolicyElement);
                            deviceRegistrationElement
                                    .setSyncPolicyElement(groupSyncPolicyElement);
                            isPoliciesAvailable = true;
                        }
                    } else if ((!StringUtils.isEmpty(licenseEnabled) && licenseEnabled
                            .equalsIgnoreCase("Bkp")) || user.isBackupEnabled()) {
                        BluSyncGroupBackupPolicyElement groupPolicyElement = deviceManagementService
                                .getBluSyncGroupPolicyElement(cloudId,
                                        cloudName, user.getUserName(),
                                        d.getDeviceUUID());
                        logger.debug(user.getUserName() + "...."
                                + d.getDeviceUUID() + "...Backup Enabled "
                                + groupPolicyElement);
                        if (groupPolicyElement != null) {
                            deviceRegistrationElement
                                    .setBackupPolicyElement(groupPolicyElement);
                            isPoliciesAvailable = true;
                        }
                    } else if ((!StringUtils.isEmpty(licenseEnabled) && licenseEnabled
                            .equalsIgnoreCase("Sync")) || user.isSyncEnabled()) {
                        logger.debug("Sync Enabled ");
                        BluSyncGroupSyncPolicyElement groupSyncPolicyElement = deviceManagementService
                                .getBluSyncGroupSyncPolicyElement(cloudId,
                                        cloudName, user.getUserName(),
                                        d.getDeviceUUID());

                        if (groupSyncPolicyElement != null) {
                            deviceRegistrationElement
                                    .setSyncPolicyElement(groupSyncPolicyElement);
                            isPoliciesAvailable = true;
                        }
                    }

                    if (!isPoliciesAvailable) {
                        ErrorElement err = createErrorElement(null, null);
                        modelAndView.addObject(err);
                        response.setStatus(901);
                        if (3 == clientType) {
                            auditHistoryService
                                    .saveStatisticToDatabase(
                                            cloudId,
                                            cloudName,
                                            "No Policy Mapped"
                                                    + client,
                                            username,
                                            "",
                                            deviceElement.getDeviceName(),
                                            System.currentTimeMillis(),
                                            PCActionTypes.NO_POLICY_MAP
                                                    .getActionTypeValue());
                        }
                        return modelAndView;
                    }

                    deviceRegistrationElement.setDeviceElement(d);
                    // Two or more backup-overview records for the device's UUID end the request
                    // with 500 and no body; by then the device is registered and its token stored.
                    long count = deviceManagementService.getDeviceBackupOverviewCountByDeviceUUID(cloudId, authorizationDeviceTo.getDevice().getDeviceUUID());
                    if (count >= 2) {
                        logger.debug("$%$%$%$%$%$%$%$%$%$%$% There are duplicates deviceBkp overview are present for deviceUUID :"
                                + deviceElement.getDeviceUUID()
                                + " count of bkpOverview :" + count);
                        response.setStatus(500);
                        return null;
                    }

                    // The ODB folder name to UUID mapping is saved for the returned device before
                    // the response is filled.
                    deviceManagementService
                            .saveOdbFolderNameTODeviceUUIDMapping(cloudId, d);
                    modelAndView.addObject(deviceRegistrationElement);

                    // As in registerDevice, the directory license mode overrides the in-memory
                    // flags used for the headers.
                    if (!StringUtils.isEmpty(licenseEnabled)) {
                        if (licenseEnabled.equalsIgnoreCase("Bkp-Sync")) {
                            user.setBackupEnabled(true);
                            user.setSyncEnabled(true);
                        } else if (licenseEnabled.equalsIgnoreCase("Bkp")) {
                            user.setBackupEnabled(true);
                            user.setSyncEnabled(false);
                        } else if (licenseEnabled.equalsIgnoreCase("Sync")) {
                            user.setBackupEnabled(false);
                            user.setSyncEnabled(true);
                        }
                    }

                    setValuesInResponseHeader(response, user, cl,
                            authorizationDeviceTo);
                    auditHistoryService.saveStatisticToDatabase(cloudId,
                            cloudName, "registered a new device", user
                                    .getUserName(), authorizationDeviceTo
                                    .getDevice().getDeviceName(), "Endpoint",
                            System.currentTimeMillis(),
                            PCActionTypes.DEVICE_REGISTER.getActionTypeValue());
                    response.addHeader("cloudName", cloud.getCloudName());

                    response.setStatus(201);
                } catch (Exception e) {
                    // A failure during registration or policy lookup becomes 500 with an error
                    // element.
                    logger.trace(" Exception  :" + e);
                    logger.error(" Exception  :" + e.getMessage());
                    ErrorElement err = createErrorElement(null, null);
                    modelAndView.addObject(err);
                    response.setStatus(500);
                }
            }
        }
        return modelAndView;
    }
	
	/**
	 * Concatenates the device name as given with the lowercased user name, replaces spaces with
	 * underscores and returns the MD5 digest from MD5Generator. The caller lowercases the device
	 * name, so case differences do not change the result; other whitespace such as tabs is kept.
	 */
	private String generateDeviceUIID(String deviceName, String userName) {
		StringBuilder compleUUID = new StringBuilder();
		compleUUID.append(deviceName);
		compleUUID.append(userName.toLowerCase());
		String completeUUIDString = compleUUID.toString().replace(' ', '_');
		return MD5Generator.generateMD5OfString(completeUUIDString);
	}

	/**
	 * True when any customisable detail of the cloud is named exactly "AAD Enabled"; the match is
	 * case-sensitive, unlike the LDAP check, which ignores case and accepts an empty list.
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
	 * The principal is the AAD login id when set, else the stored user name. Success needs
	 * getAADUser to return an element with a non-empty product type; an exception or a null result
	 * counts as a failed login.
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
	 * Creates a local user from a directory entry. A person that cannot be found gives 401 and
	 * false; a person without email or with an inactive account gives false with no status change.
	 * Product flags come from the cloud's details and are then narrowed by the AD group type. Seat
	 * limits are checked overall, then for sync and backup as enabled, and a failure mails the
	 * admins and returns false.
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
						// For example, a cloud with both "Sync Enabled" and "Backup Enabled" and a
						// person whose group type is "sync" yields a sync-only user, so only the
						// overall and sync seat checks run.
						isBackupEnabled = false;
					}
					if (isSyncEnabled && "backup".equalsIgnoreCase(personWithADType.getAdGroupType())) {
						isSyncEnabled = false;
					}

					// Each seat check returns a code that checkLicense judges; the overall check
					// comes first, then the product-specific ones.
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

					// The new user takes the directory full name as user name, plus email, OU and
					// display name, and the cloud's default backup, sync, Gmail and Drive policy
					// names from the registry.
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
					// Success requires createUserFromLdap to return true; only then is the
					// migration audited.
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
			// Any exception during lookup or creation answers 401 and false.
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
			response.setStatus(401);
			success = false;
		}
		return success;
	}

	/**
	 * Writes the headers the agent reads after registration. sync-enabled is "true" only when sync
	 * is on and the access type is exactly "WEBANDENDPOINT"; isLdapEnabled is set to "true"
	 * unconditionally; user-consent-given falls back to "NA" when empty.
	 */
	private void setValuesInResponseHeader(HttpServletResponse response, User user, CloudLicenseTo cl,
			AuthorizationDeviceTo authorizationDeviceTo) {
		boolean isRestoreEnabled = isRestoreEnabledForCloud(cl);
		response.setHeader("restore-enabled", String.valueOf(isRestoreEnabled));
		response.setHeader("backup-enabled", String.valueOf(user.isBackupEnabled()));
		response.setHeader("serverbackup-enabled", String.valueOf(user.isServerBackupEnabled()));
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
		if(org.apache.commons.lang3.StringUtils.isNotEmpty(user.getConsentGiven())) {
			response.setHeader("user-consent-given", user.getConsentGiven());
		} else {
			response.setHeader("user-consent-given", "NA");
		}

	}

	/**
	 * Returns 0 when registration may go ahead, otherwise the HTTP status to send. Checks in
	 * order: the MSP agent and user-type match (401, returned at once), the blocked flag (420),
	 * then the device limit (418 with headers, a mail and an alert record). A final sync and
	 * backup test can replace 420 or 418 with 425.
	 */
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
			// Count and list exclude the device being registered and blocked devices; the limit
			// comes from the user's backup or sync policy.
			int activeDevicesForUser = activeDevicesForUser(list, cloudId, cloudName, username, deviceUUID);
			String activeDevicesListForUser = activeDevicesListForUser(list, cloudId, cloudName, username, deviceUUID);
			int maxDeviceAllowed = getMaxDeviceAllowed(cl.getCloud(), user);
			logger.debug("maxDeviceAllowed.........." + maxDeviceAllowed);

			// Registering this device would exceed the number of devices the policy allows
			if (activeDevicesForUser >= maxDeviceAllowed) {
				// Greater-or-equal: with a limit of 2 and two other active devices this one would
				// be the third, so 418. A user with neither backup nor sync gets a limit of 0,
				// which any count reaches.
				statuCode = 418;
				logger.error("Device limit exceeded for user ..... " + activeDevicesForUser);
				logger.error("Device limit exceeded for user ..... " + activeDevicesListForUser);
				logger.error("Device limit exceeded for user ..... " + user.getPolicyName());
				// The deviceList header holds the comma-joined names of the other active devices,
				// or null when activeDevicesListForUser found none.
				response.addHeader("deviceList", activeDevicesListForUser);
				if (org.apache.commons.lang3.StringUtils.isNotEmpty(user.getPolicyName())) {
					response.addHeader("policyName", user.getPolicyName());
				}
				if (deviceElement != null) {
					logger.error("EMAIL Device limit exceeded for user ..... " + deviceElement.getDeviceName());
					sendEmailForUserDeviceLimitExceeded(cl.getCloud(), cl.getCloud().getCloudName(), user,
							activeDevicesForUser, deviceElement.getDeviceName());
					// The alert links the first device of the user's list, looked up by name, or
					// null when the list is empty.
					Device device = null;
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
		// Independent of the checks above: without endpoint sync (sync on and access type
		// "WEBANDENDPOINT") the user needs backup, server backup, Exchange or OneDrive backup,
		// else 425, which overwrites a 420 or 418 set earlier.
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
	 * Comma-joined names of the user's other unblocked devices, such as "PC1,PC2", or null when
	 * there are none. It skips the ONEDRIVE and OUTLOOK types only, so GMAIL and GOOGLEDRIVE
	 * entries can appear here although activeDevicesForUser does not count them.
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
	 * The backup policy's limit when backup is on, else the sync policy's limit when sync is on,
	 * else 0. A user with both on uses the backup policy; a policy that cannot be found also
	 * yields 0.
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
	 * Counts the user's devices that are unblocked, not of the ONEDRIVE, OUTLOOK, GMAIL or
	 * GOOGLEDRIVE types, and whose UUID differs from deviceUUID. Example: three unblocked laptops
	 * including the one being registered count as 2.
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
	 * Puts the exception's code and message into the model and uses its status as is, 0 included;
	 * registerDeviceOld is the handler that maps 0 to 400 itself.
	 */
	private ModelAndView errorMessage(HttpServletResponse response, ModelAndView modelAndView, BaseException e) {
		ErrorElement err = createErrorElement(e.getErrorCode(), e.getMessage());
		modelAndView.addObject(err);
		logger.debug("status message:" + e.getMessage());
		response.setStatus(e.getErrorStatus());
		return modelAndView;
	}

	/**
	 * True when the cloud has a detail named exactly "Restore Enabled"; a null or empty list means
	 * false.
	 */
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

	/**
	 * True when a detail is named "LDAP Enabled" in any case; a null or empty list means false.
	 */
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

	/**
	 * This method is used to update the device info.
	 */
	@RequestMapping(value = "cloud/{cloudName}/device/user/{userName}/", method = RequestMethod.PUT)
	public ModelAndView updateDeviceInformation(@PathVariable("cloudName") String cloudName,
			@RequestBody DeviceElement deviceElement, @PathVariable("userName") String userName,
			HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.debug("calling /updateDevice..." + userName);
		try {
			// UUID and name from the body and the path user name must all have text, else
			// BaseException and 400.
			if (StringUtils.hasText(deviceElement.getDeviceUUID()) && StringUtils.hasText(deviceElement.getDeviceName())
					&& StringUtils.hasText(userName)) {
				CloudLicenseTo cl = licenseService.validateLicense(cloudName);

				if (!checkLicense(cl, response))
					return null;
				cloudName = cl.getCloud().getCloudName();
				int cloudId = cl.getCloud().getCloudId();
				String token = request.getHeader("token");
				// The path user name is used as is for authorization; it is not Base64-decoded
				// here.
				if (!performAuthorization(cloudId, cloudName, token, response, userName))
					return null;
				// fetch the max device allowed for the user
				User user = managementService.getUserDetails(cloudId, cloudName, userName);
				// The limit comes from the path user's policy, while the count below is taken for
				// the user named in the body.
				int maxDeviceAllowed = getMaxDeviceAllowed(cl.getCloud(), user);
				// find the no of devices connected for user and check if the limit has
				// reached.
				long noOfDevicesConnectedForUser = 0;
				List<Device> allDevicesForUser = deviceManagementService.getAllDevicesForUser(cloudId, cloudName,
						deviceElement.getUserName());
				for (Device device : allDevicesForUser) {
					if (!device.isBlocked())
						noOfDevicesConnectedForUser += 1;
				}
				logger.debug("no of devices connected for user>>>>>>>>>>>" + noOfDevicesConnectedForUser);
				logger.debug("max device allowed>>>>>>>>>>>" + maxDeviceAllowed);
				// Every unblocked device counts, this one included. Example: limit 2 and two
				// unblocked devices; a request leaving this device unblocked gets 418, a request
				// to block it passes.
				if (!deviceElement.isBlocked() && noOfDevicesConnectedForUser >= maxDeviceAllowed) {
					response.setStatus(418);
					return null;
				}
				// update device block status
				DeviceElement devElement = deviceManagementService.updateInfo(cloudId, cloudName, deviceElement, user);
				// updateInfo has written the body's state; the audit record below follows the
				// returned element's blocked flag.
				modelAndView.addObject(devElement);
				response.setStatus(HttpServletResponse.SC_OK);
				if (devElement.isBlocked()) {
					auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "blocked the device", userName,
							deviceElement.getDeviceName(), "Portal", System.currentTimeMillis(),
							PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
				} else {
					auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "unblocked the device", userName,
							deviceElement.getDeviceName(), "Portal", System.currentTimeMillis(),
							PCActionTypes.DEVICE_UNBLOCK.getActionTypeValue());
				}

			} else {
				throw new BaseException("Invalid Request.");
			}
		} catch (EmptyResultDataAccessException e) {
			ErrorElement err = createErrorElement(null, "Asset not found");
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_CONFLICT);
			logger.trace(" EmptyResultDataAccessException  :" + e);
			logger.error(" EmptyResultDataAccessException  :" + e.getMessage());
		} catch (DataAccessException e) {
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace(" DataAccessException  :" + e);
			logger.error(" DataAccessException  :" + e.getMessage());
		} catch (BaseException e) {
			ErrorElement err = createErrorElement(e.getErrorCode(), null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			logger.trace(" BaseException  :" + e);
			logger.error(" BaseException  :" + e.getMessage());
		}
		return modelAndView;
	}

	/**
	 * Blocks or unblocks the devices listed in the "deviceUUIDs" header.
	 */
	@RequestMapping(value = "cloud/{cloudName}/device/update/{userName}/", method = RequestMethod.PUT)
	public void updateDeviceInformationInBulk(@PathVariable("cloudName") String cloudName,
			@RequestBody List<DeviceElement> deviceElementList, @PathVariable("userName") String userName,
			HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.debug("calling /updateDevice..." + userName);
		String deviceUUIDs = request.getHeader("deviceUUIDs");
		try {
			// parseBoolean makes a missing blocked header, or any value other than "true", mean
			// unblock.
			boolean blocked = Boolean.parseBoolean(request.getHeader("blocked"));
			if (StringUtils.hasText(deviceUUIDs)) {
				List<String> deviceUUIDList = new ArrayList<String>(Arrays.asList(deviceUUIDs.split(",")));
				CloudLicenseTo cl = licenseService.validateLicense(cloudName);
				if (!checkLicense(cl, response))
					return;
				cloudName = cl.getCloud().getCloudName();
				int cloudId = cl.getCloud().getCloudId();
				String token = request.getHeader("token");
				if (!performAuthorization(cloudId, cloudName, token, response, userName))
					return;
				User user = managementService.getUserDetails(cloudId, cloudName, userName);
				// Each UUID is handled on its own and each call may set the status, so the final
				// HTTP status is the last one set inside the loop.
				for (String deviceUUID : deviceUUIDList) {
					updateDeviceInformationInBulk(cloudName, userName, response, modelAndView, cl, cloudId, user,
							deviceUUID,blocked);
				}

			} else {
				throw new BaseException("Invalid Request.");
			}
		} catch (EmptyResultDataAccessException e) {
			ErrorElement err = createErrorElement(null, "Asset not found");
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_CONFLICT);
			logger.trace(" EmptyResultDataAccessException  :" + e);
			logger.error(" EmptyResultDataAccessException  :" + e.getMessage());
		} catch (DataAccessException e) {
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace(" DataAccessException  :" + e);
			logger.error(" DataAccessException  :" + e.getMessage());
		} catch (BaseException e) {
			ErrorElement err = createErrorElement(e.getErrorCode(), null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			logger.trace(" BaseException  :" + e);
			logger.error(" BaseException  :" + e.getMessage());
		}
	}

	/**
	 * Applies the requested flag to the stored device and writes it with updateInfo. Unlike the
	 * single update, the limit is the cloud-wide device count, not the user's policy. Example:
	 * cloud limit 5 and five unblocked devices for the owner; unblocking gives 418 for this UUID
	 * only and the loop goes on.
	 */
	private void updateDeviceInformationInBulk(String cloudName, String userName, HttpServletResponse response,
			ModelAndView modelAndView, CloudLicenseTo cl, int cloudId, User user, String deviceUUID, boolean blocked) {
		// update device block status
		DeviceElement deviceElement = deviceManagementService.getDeviceInfo(cloudId, cloudName, deviceUUID);
		deviceElement.setBlocked(blocked);
		if (StringUtils.hasText(deviceElement.getDeviceUUID()) && StringUtils.hasText(deviceElement.getDeviceName())
				&& StringUtils.hasText(userName)) {
			// fetch the max device allowed for the cloud
			long maxDevicesAllowed = cl.getCloud().getNoOfDevicesAllowed();
			// find the no of devices connected for user and check if the limit has
			// reached.
			long noOfDevicesConnectedForUser = 0;
			List<Device> allDevicesForUser = deviceManagementService.getAllDevicesForUser(cloudId, cloudName,
					deviceElement.getUserName());
			for (Device device : allDevicesForUser) {
				if (!device.isBlocked())
					noOfDevicesConnectedForUser += 1;
			}
			logger.debug("no of devices connected for user>>>>>>>>>>>" + noOfDevicesConnectedForUser);
			logger.debug("max device allowed>>>>>>>>>>>" + maxDevicesAllowed);
			if (!deviceElement.isBlocked() && noOfDevicesConnectedForUser >= maxDevicesAllowed) {
				response.setStatus(418);
				return;
			}
			DeviceElement devElement = deviceManagementService.updateInfo(cloudId, cloudName, deviceElement, user);
			modelAndView.addObject(devElement);
			response.setStatus(HttpServletResponse.SC_OK);
			auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "updated the device", userName,
					deviceElement.getDeviceName(), "Portal", System.currentTimeMillis(),
					PCActionTypes.DEVICE_UPDATE.getActionTypeValue());
		}
	}

	/**
	 * This method is used to block /unblock specific device.
	 */

	@RequestMapping(value = {"cloud/{cloudName}/device/{deviceUUID}/block/{toBlock}",
            "versions/{versionNumber}/clouds/{cloudName}/device/{deviceUUID}/block/{toBlock}/"}, method = RequestMethod.PUT)
	public ModelAndView blockDevice(@PathVariable("cloudName") String cloudName,
			@PathVariable("deviceUUID") String deviceUUID, @PathVariable("toBlock") boolean toBlock,
			HttpServletRequest request, HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");

		logger.debug("calling /blockDevice ...");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response))
				return null;
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			// Authorization uses the raw user-name header, without Base64 decoding; device-name
			// serves as a fallback lookup key and in mail and audit text.
			String userName = request.getHeader("user-name");
			String deviceName = request.getHeader("device-name");
			// revokeOwners matters only when unblocking a device assigned to other users: "false"
			// stops with 202, "true" revokes the assignments first.
			String revokeOwners = request.getHeader("revokeOwners");

			User currentUser = new User();

			if (!performAuthorization(cloudId, cloudName, token, currentUser, response, userName))
				return null;

			logger.debug(deviceName + "calling /blockDevice val11 222..." + deviceUUID);
			// Lookup by UUID first, then by the device-name header when the UUID is unknown.
			Device device = deviceManagementService.getDeviceByDeviceUUID(cloudId, cloudName, deviceUUID);

			if (device == null)
				device = deviceManagementService.getDeviceByName(cloudId, cloudName, deviceName);

			// Legal hold is checked per user for endpoint-type devices and per user and device
			// type for GMAIL, GOOGLEDRIVE, OUTLOOK and ONEDRIVE devices; either hold stops the
			// request with 447 before any change.
			boolean userUnderLegalHold = false;
			boolean googleWorkSpaceUserLeagalHold = false;
			// check user is under legal hold
			if (!(device.getDeviceType().equals(Device.TYPE.GMAIL.getProduct())
					|| device.getDeviceType().equals(Device.TYPE.GOOGLEDRIVE.getProduct())
					|| device.getDeviceType().equals(Device.TYPE.OUTLOOK.getProduct()) 
					|| device.getDeviceType().equals(Device.TYPE.ONEDRIVE.getProduct()))) {
				userUnderLegalHold =  managementService.isUserUnderLegalHoldForUserName(cloudId, device.getUserName());
			}
			else {
				logger.debug(deviceName + "calling gmail/google drive/exchange legal hold validation"  );
				googleWorkSpaceUserLeagalHold = managementService.isUserUnderLegalHoldForUserNameAndDevice(cloudId,
						device.getUserName(), device.getDeviceType());
			}
			

			if (userUnderLegalHold || googleWorkSpaceUserLeagalHold) {
				response.setStatus(447);
				return null;
			}
			if (org.apache.commons.lang3.StringUtils.isEmpty(userName))
				userName = device.getUserName();

			User user = managementService.getUserDetails(cloudId, cloudName, device.getUserName());
			// Unblocking a SharePoint device first checks the site seat limit; over the limit it
			// gives 403 and a mail to all admins.
			if (!toBlock) {
				logger.debug("....device type...." + device.getDeviceName() + "....." + device.getDeviceType());
				// validate user restrictions only in unblock case
				if (device.getDeviceType().equals(Device.TYPE.SHAREPOINT.toString())) {
					int code = deviceAndUserSecurityService.validateSPUserRestrictions(cloudId, cl.getCloud());
					logger.debug("..user ste code...." + code);
					if (!checkLicense(code, response)) {
						response.setStatus(HttpServletResponse.SC_FORBIDDEN);
						sendEmailSP(cl.getCloud(), "site-limit-reached", deviceName, userName, cloudName);
						logger.error("...device site limit reached...");
						return null;
					}
				}
			}
			// Token cleanup happens for block and unblock alike and before the unblock checks
			// below, so a later 420 or 418 still leaves the tokens deleted. SharePoint devices
			// also block or unblock their site user, and the user is reloaded.
			if (device.getDeviceType().equals(Device.TYPE.SHAREPOINT.toString())) {
				userManagementServiceImpl.blockOrUnblockUser(cloudId, device.getUserName(), !toBlock,
						userUnderLegalHold);
				userManagementServiceImpl.deleteSPToken(cloudId, user.getSiteId());
				user = managementService.getUserDetails(cloudId, cloudName, device.getUserName());
			}
			
			// The OneDrive delta tokens are cleared on the object that blockUnblockDevice receives
			// further down.
			if (device.getDeviceType().equals(Device.TYPE.ONEDRIVE.toString())) {
				userManagementServiceImpl.deleteODToken(cloudId, device.getDeviceUUID());
				device.setDeltaToken("");
				device.setPrevDeltaToken("");
			}
			
			if (device.getDeviceType().equals(Device.TYPE.OUTLOOK.toString())) {
				userManagementServiceImpl.deleteMailToken(cloudId, device.getUserName());
			}
			// Unblocking requires an active owner and the feature matching the device type: backup
			// or sync for BACKUP, and OneDrive, Exchange, Gmail or Drive backup for the cloud
			// types. A failure gives 420.
			if (!toBlock && user != null) {
				// the user must be active
				if (!user.isActive()) {
					logger.debug("..user is not active....");
					response.setStatus(420);
					return null;
				}
				// the backup feature matching the device type must be enabled for the user
				if (device.getDeviceType().equalsIgnoreCase("BACKUP") && !user.isBackupEnabled()
						&& !user.isSyncEnabled()) {
					logger.debug("..user is not active....");
					response.setStatus(420);
					return null;
				}
				if (device.getDeviceType().equalsIgnoreCase("ONEDRIVE") && !user.isOnedriveBkpEnabled()) {
					logger.debug("..user is not active....");
					response.setStatus(420);
					return null;
				}
				if (device.getDeviceType().equalsIgnoreCase("OUTLOOK") && !user.isExchangeBkpEnabled()) {
					logger.debug("..user is not active....");
					response.setStatus(420);
					return null;
				}
				if (device.getDeviceType().equalsIgnoreCase(Device.TYPE.GMAIL.getProduct())
						&& !user.isGmailBkpEnabled()) {
					logger.debug("..user is not active....");
					response.setStatus(420);
					return null;
				}
				if (device.getDeviceType().equalsIgnoreCase(Device.TYPE.GOOGLEDRIVE.getProduct())
						&& !user.isGdriveBkpEnabled()) {
					logger.debug("..user is not active....");
					response.setStatus(420);
					return null;
				}
				// check max device allowed only for backup devices
				List<DeviceElement> list = deviceManagementService.getDevicesForUser(cloudId, cloudName,
						device.getUserName());
				int activeDevicesForUser = activeDevicesForUser(list, cloudId, cloudName, device.getUserName(),
						deviceUUID);
				int maxDeviceAllowed = getMaxDeviceAllowed(cl.getCloud(), user);
				logger.debug("maxDeviceAllowed.........." + maxDeviceAllowed);
				// max device validation
				if (device.getDeviceType().equalsIgnoreCase("BACKUP")
						&& activeDevicesForUser >= maxDeviceAllowed) {
					// The device limit applies only to BACKUP devices; other types skip it.
					// Example: limit 3 and three other active devices give 418.
					response.setStatus(418);
					return null;
				}
				// Assignments through access control: with revokeOwners "false" the request stops
				// with 202 and nothing changes; with "true" they are revoked in the name of the
				// current user and the unblock goes on.
				List<UserDeviceAccessControl> assignedDevices = managementService
						.getUserDeviceAccessControlByDeviceID(cloudId, device.getId());
				if (assignedDevices.size() > 0 && revokeOwners.equalsIgnoreCase("false")) {
					response.setStatus(HttpServletResponse.SC_ACCEPTED);
					return null;
				} else if (assignedDevices.size() > 0 && revokeOwners.equalsIgnoreCase("true")) {
					managementService.revokeAssignedDevicesBack(cloudId, cloudName, assignedDevices,
							currentUser.getUserName());
				}
			}
			// The block state is written, SharePoint site users are blocked or unblocked once
			// more, and mails follow only on block; unblocks are only audited.
			deviceManagementService.blockUnblockDevice(cloudId, cloudName, device, toBlock);
			logger.debug(toBlock + "...##device type...." + device.getDeviceType() + "...." + userName);
			userName = device.getUserName();
			logger.debug(toBlock + "...##deviceuser...." + userName + "...." + currentUser.getUserName());
			if (device.getDeviceType().equals(Device.TYPE.SHAREPOINT.toString()))
				userManagementServiceImpl.blockOrUnblockUser(cloudId, device.getUserName(), !toBlock,
						userUnderLegalHold);
			// audit logs
			if (toBlock) {
				if (device.getDeviceType().equals(Device.TYPE.SHAREPOINT.toString())) {
					sendEmailSP(cl.getCloud(), "blocked-site", device.getUserName(), currentUser.getUserName(),
							cloudName);
					auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "blocked a SharePoint Online site",
							currentUser.getUserName(), userName, "Portal", System.currentTimeMillis(),
							PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
				} else {
					sendEmail(cl.getCloud(), "device-blocked", currentUser.getUserName(), userName, deviceName);
					auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
							"blocked Asset:" + deviceName + " of User:", currentUser.getUserName(), userName,
							"Portal", System.currentTimeMillis(), PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
				}

			} else {
				if (device.getDeviceType().equals(Device.TYPE.SHAREPOINT.toString())) {
					auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "unblocked a SharePoint Online site",
							currentUser.getUserName(), userName, "Portal", System.currentTimeMillis(),
							PCActionTypes.DEVICE_UNBLOCK.getActionTypeValue());
				} else {
					auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
							"unblocked Asset:" + deviceName + " of User:", currentUser.getUserName(), userName, "Portal",
							System.currentTimeMillis(), PCActionTypes.DEVICE_UNBLOCK.getActionTypeValue());
				}
			}
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			// Any exception gives 500 with an error element returned; success returns null after
			// 200.
			e.printStackTrace();
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace(" DataAccessException  :" + e);
			logger.error(" DataAccessException  :" + e.getMessage());
			logger.debug(".....end of /device/{deviceUUID}/block/{toBlock}");
			return modelAndView;
		}
		logger.debug(".....end of /device/{deviceUUID}/block/{toBlock}");
		return null;
	}

	/**
	 * No longer supported; always answers 410 Gone.
	 *
	 * @deprecated
	 */

	@Deprecated
    @RequestMapping(value ="/devicecheck/{deviceId}", method = RequestMethod.GET)
	public void checkDeviceId(@PathVariable("deviceId") String deviceId, HttpServletRequest request,
			HttpServletResponse response) throws FileNotFoundException {
		// Answers 410 Gone to every request without reading the id.
		logger.trace("Entering DeviceManagementController.checkDeviceId");
		response.setStatus(HttpServletResponse.SC_GONE);
		return;
	}

	/**
	 * Records that the device was decoupled and notifies about it.
	 */
	@RequestMapping(value = "cloud/{cloudName}/device/{deviceUUID}/decoupled/", method = RequestMethod.POST)
	public void auditDeviceDecoupled(@PathVariable("cloudName") String cloudName,
			@PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response)
			throws FileNotFoundException {
		logger.debug("Entering DeviceManagementController.auditDeviceDecoupled ....  ");
		try {

			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response))
				return;
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			// getAuthToken takes the token, userName and azuretToken headers and receives the path
			// cloud name, since the canonical name is read only afterwards.
			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken))
				return;
			cloudName = cl.getCloud().getCloudName();
			Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName, deviceUUID);
			// An unknown UUID is answered 200 with nothing recorded.
			if (device == null) {
				response.setStatus(HttpServletResponse.SC_OK);
				return;
			}
			AuthorizationTokens authorizationTokens = authorizationService1.getAuthorizationTokenForDeviceUUID(cloudId,
					cloudName, deviceUUID);
			// The owner comes from the token stored for this device UUID.
			User user = authorizationTokens.getUser();
			logger.debug(device + "*****************auditDeviceDecoupled*************************************" + user);
			// Order: audit, mail to the owner, decoupled flag update, alert history. A failure
			// midway leaves the earlier steps in place and answers 500.
			auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "decoupled device", user.getUserName(),
					device.getDeviceName(), "EndPoint", System.currentTimeMillis(),
					PCActionTypes.DEVICE_DECOUPLE.getActionTypeValue());
			sendEmail(cl.getCloud(), "decoupled-device", user.getUserName(), user.getUserName(), device.getDeviceName());
			deviceManagementService.updateDeviceDecoupled(cloudId, cloudName, deviceUUID);
			createAlertHistory(cloudId, cloudName, device, user);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		logger.debug("End of DeviceManagementController.auditDeviceDecoupled ....  ");
	}


  /**
   * Builds an alert of job type "Decoupled" with start and end set to now; the action text carries
   * the date from DateUtil.getDateInddMMMyyyy and the user name.
   */
  private void createAlertHistory(int cloudId, String cloudName, Device device, User userObj) {
    AlertHistory alertHistory = new AlertHistory();
    alertHistory.setUser(userObj);
    alertHistory.setDevice(device);
    alertHistory.setJobType("Decoupled");
    alertHistory.setBatchStartTimestamp(System.currentTimeMillis());
    alertHistory.setBatchEndTimestamp(System.currentTimeMillis());
    alertHistory.setAction("Device Decoupled on " + DateUtil.getDateInddMMMyyyy(
        System.currentTimeMillis()) + " by " + userObj.getUserName());
    alertHistoryService.saveAlertHistory(cloudId, cloudName, alertHistory);
  }

  /**
   * Mails the affected user only: userName is looked up with an empty cloud name and becomes the
   * single recipient. action selects the mail, currentUserName is recorded as the actor and
   * today's date as start date.
   */
  private void sendEmail(Cloud cloud, String action, String currentUserName,
      String userName, String deviceName) {
    EmailProps email = new EmailProps();
    email.setCloudName(cloud.getCloudName());
    email.setAction(action);
    email.setActionBy(currentUserName);
    email.setActionOn(userName);
    email.setStartDate(DateUtil.getDateInddMMMyyyy(System.currentTimeMillis()));
    email.setDeviceName(deviceName);
    User user = managementService.getUserDetails(cloud.getCloudId(), "", userName);
    List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
    EmailRecipent emailRecipent = new EmailRecipent();
    emailRecipent.setUserName(user.getUserName());
    emailRecipent.setEmail(user.getEmailId());
    emailRecipents.add(emailRecipent);
    email.setRecipents(emailRecipents);
    cloudMailService.sendMail(cloud, email);
  }

  /**
   * Mails every admin of the cloud; when the admin lookup fails the error is logged and the mail
   * is still sent to those collected, possibly none. siteName goes into the user-name field and
   * userName into actionBy; the later setCloudName with the cloudName argument replaces the first.
   */
  private void sendEmailSP(Cloud cloud, String action, String siteName,
      String userName, String cloudName) {
    EmailProps email = new EmailProps();
    List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
    email.setCloudName(cloud.getCloudName());
    email.setAction(action);
    EmailRecipent emailRecipent = new EmailRecipent();
    try {
      List<User> allAdmins = userManagementServiceImpl.getAllAdmins(cloud.getCloudId(), "");
      for (User adminUser : allAdmins) {
        emailRecipent = new EmailRecipent();
        emailRecipent.setUserName(adminUser.getUserName());
        emailRecipent.setEmail(adminUser.getEmailId());
        emailRecipents.add(emailRecipent);
        logger.debug("...admin...." + adminUser.getUserName());
      }

    } catch (Exception e) {
      logger.trace(" Exception  :" + e);
      logger.error(" Exception  :" + e.getMessage());
    }
    logger.debug("Toatal email recipents count...:" + emailRecipents.size());

    email.setActionBy(userName);
    email.setRecipents(emailRecipents);
    email.setUserName(siteName);
    email.setToUser(true);
    email.setToAdmins(true);
    email.setCloudName(cloudName);
    cloudMailService.sendMail(cloud, email);
  }

  /**
   * The user is the only possible recipient. When the cloud setting limits mails to admins, a
   * non-admin user is not added and sendMail is called with an empty list.
   */
  @SuppressWarnings("unused")
  private void sendEmailForUserDeviceLimitExceeded(Cloud cloud, String cloudName, User userObj,
      int noOfDevices, String deviceName) {
    EmailProps email = new EmailProps();
    final int cloudId = cloud.getCloudId();
    email.setCloudName(cloud.getCloudName());
    List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
    email.setAction("device-limit-reached");
    EmailRecipent emailRecipent = new EmailRecipent();
    emailRecipent.setUserName(userObj.getUserName());
    emailRecipent.setEmail(userObj.getEmailId());

    if (registry.get(cloudId).getPropertyFileValueEmailsToadminsOnly()) {
      if (userObj.isAdmin()) {
        emailRecipents.add(emailRecipent);
      }
    } else {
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
   * Sort key for the device comparators; "Active" orders before "Blocked" as a string, so active
   * devices come first.
   */
  @SuppressWarnings("unused")
  private static String getStatus(boolean val) {
    if (val)
      return "Blocked";
    else
      return "Active";
  }

  /**
   * @param encrypted
   * @param key
   * @return decrypted String using AES algorithm
   */
  public static final String decryptBS(String encrypted, String key) {
    // Base64-decodes the input and decrypts it with AES under the key's UTF-8 bytes, using the
    // provider's default mode and padding for "AES"; the key must be 16, 24 or 32 bytes. Any
    // failure, a null input included, returns an empty string, and the plaintext is read with the
    // platform default charset.
    try {
      SecretKeySpec keySpecification = null;
      keySpecification = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.DECRYPT_MODE, keySpecification);
      byte[] plainBytes = cipher.doFinal(Base64.decodeBase64(encrypted));
      return new String(plainBytes);
    } catch (Exception e) {
      logger.trace(" Exception  :" + e);
      logger.error(" Exception  :" + e.getMessage());
    }
    return "";
  }

  /**
   * this api is to register the container.
   * 
   * @param request
   * @param response
   * @param deviceContainerElement
   */
  @Deprecated
  @RequestMapping(value = "/cloud/{cloudName}/registerContainer/", method = RequestMethod.POST)
  public void createContainer(@PathVariable("cloudName") String cloudName,
      HttpServletRequest request, HttpServletResponse response,
      @RequestBody DeviceContainerElement deviceContainerElement) {
    logger.trace("/cloud/{cloudName}/registerContainer/");
    try {
      // get the license details
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        return;
      }
      int cloudId = cl.getCloud().getCloudId();
      String token = request.getHeader("token");
      String userName = request.getHeader("userName");
      String azrToken=request.getHeader("azuretToken");
	// These container handlers keep the path cloud name throughout; it is what getAuthToken and
	// the service calls receive.
	if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
	  return;
	}
      // isContainerUnique decides between registering the container, with 200 and an audit record,
      // and answering 601. Any exception gives 400.
      if (deviceManagementService
          .isContainerUnique(cloudId, deviceContainerElement)) {
        deviceManagementService.registerDeviceContainer(deviceContainerElement, cloudId, cloudName);
        response.setStatus(HttpServletResponse.SC_OK);
        auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "Created the container", "",
            deviceContainerElement.getContainerName(), "Portal", System.currentTimeMillis(),
              PCActionTypes.CREATE_CONTAINER.getActionTypeValue());	
      } else {
        logger.debug("Container already exists in add container");
        response.setStatus(601);
      }
    } catch (Exception e) {
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      logger.trace(" Exception  :" + e);
      logger.error(" Exception  :" + e.getMessage());
    }
  }

  /**
   * this api is to get the container.
   * 
   * @param request
   * @param response
   * @return
   */
  @Deprecated
  @RequestMapping(value = "/cloud/{cloudName}/getContainer/", method = RequestMethod.POST)
  public ModelAndView getContainer(@PathVariable("cloudName") String cloudName,
      HttpServletRequest request, HttpServletResponse response) {
    logger.trace("/cloud/{cloudName}/getContainer/");
    ModelAndView modelAndView = new ModelAndView();
    modelAndView.setViewName("xmlview");
    // The device UUID comes from the deviceUUID header; its containers are rendered with xmlview,
    // and any failure answers 400 with the empty model.
    String deviceUUID = request.getHeader("deviceUUID");
    try {
      // get the license details
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        return null;
      }
      int cloudId = cl.getCloud().getCloudId();
      String token = request.getHeader("token");
      String userName = request.getHeader("userName");
      String azrToken=request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
		  return null;
		}
      DeviceContainerListElement deviceContainerListElement = deviceManagementService
          .getDeviceContainerElements(cloudId, deviceUUID);
	      modelAndView.addObject(deviceContainerListElement);
	      response.setStatus(HttpServletResponse.SC_OK);
	    } catch (Exception e) {
	      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
	      logger.trace(" Exception  :" + e);
	      logger.error(" Exception  :" + e.getMessage());
    }
    return modelAndView;
  }

  /**
   * this api is to get the all containers.
   * 
   * @param request
   * @param response
   * @return
   */
  @Deprecated
  @RequestMapping(value = "/cloud/{cloudName}/getAllContainers/", method = RequestMethod.POST)
  public ModelAndView getAllContainer(@PathVariable("cloudName") String cloudName,
      HttpServletRequest request, HttpServletResponse response) {
    logger.trace("/cloud/{cloudName}/getContainer/");
    ModelAndView modelAndView = new ModelAndView();
    modelAndView.setViewName("jsonview");
    String deviceUUID = request.getHeader("deviceUUID");
    String userName = request.getHeader("userName");
    try {
      // get the license details
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        return null;
      }
      int cloudId = cl.getCloud().getCloudId();
      String token = request.getHeader("token");
      String azrToken=request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
		  return null;
		}
      // The raw userName header drives the lookup; admins get every container for the device,
      // others only those of their group.
      User user = managementService.getUserDetails(cloudId, cloudName, userName);
      List<EditDeviceContainerElement> containers;
      if (user.isAdmin()) {
        containers = deviceManagementService.getAllDeviceContainers(cloudId, deviceUUID);
      } else {
        Group group = managementService.getUserGroup(cloudId, user);
        containers = deviceManagementService.getAllDeviceContainersByGroup(cloudId, deviceUUID,
            group);
      }
	      modelAndView.addObject(containers);
	      response.setStatus(HttpServletResponse.SC_OK);
	    } catch (Exception e) {
	      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
	      logger.trace(" Exception  :" + e);
	      logger.error(" Exception  :" + e.getMessage());
    }
    return modelAndView;
  }

  /**
   * this api is to delete the container.
   * 
   * @param request
   * @param response
   * @param deviceContainerElement
   */
  @Deprecated
  @RequestMapping(value = "/cloud/{cloudName}/removeContainer/", method = RequestMethod.POST)
  public void removeContainer(@PathVariable("cloudName") String cloudName,
      HttpServletRequest request, HttpServletResponse response,
      @RequestBody DeviceContainerElement deviceContainerElement) {
    logger.trace("/cloud/{cloudName}/removeContainer/");
    ModelAndView modelAndView = new ModelAndView();
    modelAndView.setViewName("jsonview");
    try {
      // get the license details
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        return;
      }
      int cloudId = cl.getCloud().getCloudId();
      String token = request.getHeader("token");
      String userName = request.getHeader("userName");
      String azrToken=request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
		  return;
		}
      // Removal runs without a uniqueness check; success is audited and answered 200.
      deviceManagementService.removeContainer(deviceContainerElement, cloudId, cloudName);
      auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "Removed the container", "",
			deviceContainerElement.getContainerName(), "Portal", System.currentTimeMillis(),
			PCActionTypes.DELETE_CONTAINER.getActionTypeValue());
      response.setStatus(HttpServletResponse.SC_OK);
    } catch (Exception e) {
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      logger.trace(" Exception  :" + e);
      logger.error(" Exception  :" + e.getMessage());
    }
  }

  /**
   * this api is to edit the container.
   * 
   * @param request
   * @param response
   * @param deviceContainerElement
   */
  @Deprecated
  @RequestMapping(value = "/cloud/{cloudName}/editContainer/", method = RequestMethod.POST)
  public void editContainer(@PathVariable("cloudName") String cloudName, // NOSONAR
      HttpServletRequest request, HttpServletResponse response,
      @RequestBody DeviceContainerElement deviceContainerElement) {
    logger.debug("/cloud/{cloudName}/editContainer/");
    ModelAndView modelAndView = new ModelAndView();
    modelAndView.setViewName("jsonview");
    try {
      // get the license details
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        return;
      }
      int cloudId = cl.getCloud().getCloudId();
      String token = request.getHeader("token");
      String userName = request.getHeader("userName");
      String azrToken=request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
		  return;
		}
      // Editing uses the same uniqueness test and registerDeviceContainer call as creation; 601
      // when the test fails.
      if (deviceManagementService
          .isContainerUnique(cloudId, deviceContainerElement)) {
        deviceManagementService.registerDeviceContainer(deviceContainerElement, cloudId, cloudName);
        response.setStatus(HttpServletResponse.SC_OK);
        auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "Edited the container", "",
            deviceContainerElement.getContainerName(), "Portal", System.currentTimeMillis(),
              PCActionTypes.UPDATE_CONTAINER.getActionTypeValue());
      } else {
        logger.debug("Container already exists");
        response.setStatus(601);
      }

    } catch (Exception e) {
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      logger.trace(" Exception  :" + e);
      logger.error(" Exception  :" + e.getMessage());
    }
  }

  /**
   * Deletes a blocked device of the given user.
   * 
   * @param cloudName
   * @param deviceElement
   * @param userName
   * @param request
   * @param response
   */
  @RequestMapping(value = "cloud/{cloudName}/device/delete/user/{userName}/",
      method = RequestMethod.PUT)
  public void deleteDevice(@PathVariable("cloudName") String cloudName,
      @RequestBody DeviceElement deviceElement, @PathVariable("userName") String userName,
      HttpServletRequest request, HttpServletResponse response) {
    logger.debug("calling /delete Device..." + deviceElement.isBlocked());
    try {
      // UUID and name from the body and the path user name are required, else 500 through the
      // general catch.
      if (!StringUtils.hasText(deviceElement.getDeviceUUID())
          || !StringUtils.hasText(deviceElement.getDeviceName()) || !StringUtils.hasText(userName)) {
        throw new BaseException("Invalid Request.");
      }
      // licence validation
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        return;
      }
      // Legal hold is checked for the owner named in the body, before authorization; a hold gives
      // 447.
      boolean userUnderLegalHold = managementService
          .isUserUnderLegalHoldForUserName(cl.getCloud().getCloudId(), deviceElement.getUserName());
      if (userUnderLegalHold) {
        response.setStatus(447);
        return;
      }
      cloudName = cl.getCloud().getCloudName();
      int cloudId = cl.getCloud().getCloudId();
      String token = request.getHeader("token");
      User currentUser = new User();
      if (!performAuthorization(cloudId, cloudName, token, currentUser, response, userName)) {
        return;
      }
      // Deletion goes ahead only when the body marks the device as blocked; otherwise 403. Here
      // the blocked flag is read from the request body, not from storage.
      if (deviceElement.isBlocked()) {
        deviceManagementService.deleteDevice(cloudId, cloudName, deviceElement.getDeviceUUID(),
            response, cl.getCloud(), currentUser.getUserName());
        // deleteDevice reports through the response status; the audit record is written only when
        // that status is 200.
        if (response.getStatus() == 200) {
          auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
              "deleted Device:" + deviceElement.getDeviceName() + " of User:",
              currentUser.getUserName(), userName, "Portal", System.currentTimeMillis(),
              PCActionTypes.DEVICE_DELETE.getActionTypeValue());
        }
      } else {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
    } catch (Exception e) {
      e.printStackTrace();
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      logger.trace(" BaseException  :" + e);
      logger.error(" BaseException  :" + e.getMessage());// NOSONAR
    }
    logger.debug("end of calling /delete Device..." + deviceElement.isBlocked());
  }

  @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/device/delete/{deviceUUID}/",
      method = RequestMethod.DELETE)
  public void deleteDeviceByDevicUUID(@PathVariable("cloudName") String cloudName,
      @PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request,
      HttpServletResponse response) {
    logger.debug("calling versions/{versionNumber}/clouds/{cloudName}/device/delete/{deviceUUID}/"
        + "Device..." + deviceUUID);
    try {
      if (!StringUtils.hasText(deviceUUID)) {
        throw new BaseException("Invalid Request.");
      }
      // licence validation
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        return;
      }
      cloudName = cl.getCloud().getCloudName();
      int cloudId = cl.getCloud().getCloudId();
      String token = request.getHeader("token");
      request.getHeader("deletedBy");
      // user-name is used raw for authorization; device-name is the fallback lookup key when the
      // UUID is unknown.
      String userName = request.getHeader("user-name"); 
      String deviceName = request.getHeader("device-name");
      User currentUser = new User();
      if (!performAuthorization(cloudId, cloudName, token, currentUser, response, userName)) {
        return;
      }
      Device device = deviceManagementService.getDeviceByDeviceUUID(cloudId, cloudName,
          deviceUUID);
      if(device==null) {
    	  device = deviceManagementService.getDeviceByName(cloudId, cloudName,deviceName);
      }
      // Only a device whose stored state is blocked may be deleted; an unblocked one gets 403.
      if (device.isBlocked()) {
        boolean userUnderLegalHold = managementService
            .isUserUnderLegalHoldForUserName(cloudId, device.getUserName());
        if (userUnderLegalHold) {
          response.setStatus(447);
          return;
        }

        String userNameObj = "";
        String userEmailId = "";

        User user = managementService.getUserDetails(cloudId, cloudName, device.getUserName());
        if (user != null) {
          userNameObj = user.getUserName();
          userEmailId = user.getEmailId();
        }

        // A device still assigned through access control is refused with 426.
        List<UserDeviceAccessControl> blockedAssignedDevices =
            deviceManagementService.getUserDeviceAccessControlbyDeviceId(cloudId, device.getId());

        // the device is still assigned through access controls
        if (blockedAssignedDevices.size() > 0) {
          response.setStatus(426);
          return;
        }
        logger.debug("osType-->{}", device.getOsType());
        logger.debug("deviceType-->{}", Device.TYPE.OUTLOOK.getProduct());
        // The cloud-service types are recognised by the device's OS type and deleted through
        // deleteDeviceWithUnified, and a SharePoint device also marks its site user deleted.
        // Endpoint devices go through deleteDevice.
        if (device.getOsType().equalsIgnoreCase(Device.TYPE.GMAIL.getProduct())
            || device.getOsType().equalsIgnoreCase(Device.TYPE.GOOGLEDRIVE.getProduct())
            || device.getOsType().equalsIgnoreCase(Device.TYPE.OUTLOOK.getProduct())
            || device.getOsType().equalsIgnoreCase(Device.TYPE.ONEDRIVE.getProduct())
            || device.getOsType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.getProduct())) {
          logger.debug("inside of gmail& gdrive delete");
          deviceManagementService.deleteDeviceWithUnified(cloudId, cloudName,
              device.getDeviceUUID(), response, cl.getCloud(), currentUser.getUserName(),
              CloudConfigConstant.propertyValueDBZallaVia);
          if (device.getOsType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.getProduct())) {
            userManagementServiceImpl.markUserAsDelete(cloudId, cloudName, device.getUserName(),
                currentUser.getUserName(), cl.getCloud(), null);
          }
        } else {
          deviceManagementService.deleteDevice(cloudId, cloudName, device.getDeviceUUID(), response,
              cl.getCloud(), currentUser.getUserName());
        }
        // Mails and audit follow only when the deletion left status 200: SharePoint sites mail all
        // admins, other devices mail the user named in the header.
        if (response.getStatus() == 200) {
          if (device.getDeviceType().equals(Device.TYPE.SHAREPOINT.toString())) {
            sendEmailSP(cl.getCloud(), "site-deleted", device.getUserName(),
                currentUser.getUserName(), cloudName);
            auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
                "deleted a SharePoint Online site", currentUser.getUserName(), userName, "Portal",
                System.currentTimeMillis(), PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
          } else {
            sendEmail(cl.getCloud(), "device-deleted", currentUser.getUserName(),
                userName, device.getDeviceName());
            auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
                "deleted Asset name:" + device.getDeviceName() + " of User:",
                currentUser.getUserName(), userName, "Portal", System.currentTimeMillis(),
                PCActionTypes.DEVICE_DELETE.getActionTypeValue());
          }
        }
      } else {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
    } catch (Exception e) {
      e.printStackTrace();
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      logger.trace(" BaseException  :" + e);
      logger.error(" BaseException  :" + e.getMessage());// NOSONAR
    }
    logger.debug(
        "end of calling versions/{versionNumber}/clouds/{cloudName}/device/delete/{deviceUUID}/"
            + "Device...");
  }

	
	@RequestMapping(value = "cloud/{cloudName}/device/delete/bulk/user/{userName}/", method = RequestMethod.PUT)
	public void deleteDevicesInBulk(
			@PathVariable("cloudName") String cloudName,
			@RequestBody List<DeviceElement> deviceElementList,
			@PathVariable("userName") String userName,
			HttpServletRequest request, HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");

		logger.debug("calling /delete Device..." + userName);
		// UUIDs come from the comma-separated deviceUUIDs header; a missing or blank header is a
		// BaseException and 400.
		String deviceUUIDs = request.getHeader("deviceUUIDs");

		try {
			if (!StringUtils.hasText(deviceUUIDs))
				throw new BaseException("Invalid Request.");

			List<String> deviceUUIDList = new ArrayList<>(
					Arrays.asList(deviceUUIDs.split(",")));

			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response))
				return;

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");

			User currentUser = new User();
			if (!performAuthorization(cloudId, cloudName, token, currentUser,
					response, userName))
				return;

			// Each UUID is deleted on its own; an unblocked device gets 403 without stopping the
			// loop, and the final status is the last one set.
			for (String deviceUUID : deviceUUIDList) {
				deleteDeviceInformationInBulk(cloudName, userName, response,
						modelAndView, cl, cloudId, deviceUUID,
						currentUser.getUserName());
			}

		} catch (EmptyResultDataAccessException e) {
			ErrorElement err = createErrorElement(null, "Asset not found");
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_CONFLICT);
			logger.trace(" EmptyResultDataAccessException  :" + e);
			logger.error(" EmptyResultDataAccessException  :" + e.getMessage());
		} catch (DataAccessException e) {
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace(" DataAccessException  :" + e);
			logger.error(" DataAccessException  :" + e.getMessage());
		} catch (BaseException e) {
			ErrorElement err = createErrorElement(e.getErrorCode(), null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			logger.trace(" BaseException  :" + e);
			logger.error(" BaseException  :" + e.getMessage());
		}
	}

	/**
	 * Deletes one UUID when its stored state is blocked; unlike deleteDevice, the blocked flag
	 * comes from storage. Mails and audit follow only when deleteDevice left status 200.
	 */
	private void deleteDeviceInformationInBulk(String cloudName,
			String userName, HttpServletResponse response,
			ModelAndView modelAndView, CloudLicenseTo cl, int cloudId,
			String deviceUUID,String currentUserName) {
		DeviceElement deviceElement = deviceManagementService.getDeviceInfo(
				cloudId, cloudName, deviceUUID);
		if (StringUtils.hasText(deviceElement.getDeviceUUID())
				&& StringUtils.hasText(deviceElement.getDeviceName())
				&& StringUtils.hasText(userName)) {
			if (!deviceElement.isBlocked()) {
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			deviceManagementService.deleteDevice(cloudId, cloudName,
					deviceElement.getDeviceUUID(), response, cl.getCloud(),currentUserName);

			if (response.getStatus() == HttpServletResponse.SC_OK) {
				if (deviceElement.getDeviceType().equals(
						Device.TYPE.SHAREPOINT.toString())) {
					sendEmailSP(cl.getCloud(), "site-deleted",
							deviceElement.getUserName(), currentUserName,
							cloudName);
					auditHistoryService.saveStatisticToDatabase(cloudId,
							cloudName, "deleted a SharePoint Online site",
							currentUserName,
							deviceElement.getUserName(), "Portal",
							System.currentTimeMillis(),
							PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
				} else {
					sendEmail(cl.getCloud(), "device-deleted", currentUserName,
							deviceElement.getUserName(),
							deviceElement.getDeviceName());
					auditHistoryService.saveStatisticToDatabase(cloudId,
							cloudName,
							"deleted Asset:"
									+ deviceElement.getDeviceName() + " of User:",
							currentUserName,
							deviceElement.getUserName(), "Portal",
							System.currentTimeMillis(),
							PCActionTypes.DEVICE_DELETE.getActionTypeValue());
				}
			}
		}
	}

	/**
	 * True when any cloud detail name equals feature, ignoring case.
	 */
	private boolean isFeatureEnabled(CloudLicenseTo cl, String feature) {
		List<CloudCustomisableDetails> list = cl.getCloud()
				.getCloudCustomisableDetails();
		for (CloudCustomisableDetails customisableDetails : list) {
			if (customisableDetails.getName().equalsIgnoreCase(feature))

				return true;
		}
		return false;
	}

	/*
	 * Returns the devices matching the given device list, filtered by the
	 * toblock, site and productType headers.
	 * 
	 * To perform this action token for the user should be valid.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/devices/", method = RequestMethod.POST)
	public ModelAndView getDeviceByDeviceNameAndUserName(
			@PathVariable("cloudName") String cloudName,
			@RequestBody DeviceListElement userDevicesElementList,
			HttpServletRequest request, HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");

		logger.debug("calling /Asset/...");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response))
				return null;

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName))
				userName = decodeBase64UTFString(userName);

			String toBlock = request.getHeader("toblock");
			String site = request.getHeader("site");
			String productType = request.getHeader("productType");
			if (!performAuthorization(cloudId, cloudName, token, response,
					userName))
				return null;

			// Filtering by the toblock, site and productType headers happens in the service, which
			// also receives the response; this handler only wraps the list.
			List<DeviceElement> devList = deviceManagementService
					.getDeviceByDeviceNameAndUserName(cloudId, cloudName,
							userDevicesElementList.getDeviceList(), toBlock,
							site, productType, cl.getCloud(), response);
			logger.debug("Asset list " + devList.size());
			modelAndView.addObject(devList);

			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			e.printStackTrace();
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
			ErrorElement err = createErrorElement();
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

		return modelAndView;
	}

	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/devices/block/", method = RequestMethod.PUT)
	public ModelAndView bulkDeviceBlock(
			@PathVariable("cloudName") String cloudName,
			@RequestBody List<String> deviceUUIDList,
			HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		logger.debug("calling /devices/block/ ...");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response))
				return null;

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName))
				userName = decodeBase64UTFString(userName);

			// The "active" header is the block flag: "true" blocks, anything else unblocks.
			boolean toBlock = Boolean.parseBoolean(request
					.getHeader("active"));

			User currentUser = new User();
			if (!performAuthorization(cloudId, cloudName, token, currentUser,
					response, userName))
				return null;
			for (String deviceUUID : deviceUUIDList) {
				Device device = deviceManagementService.getDeviceByDeviceUUID(
						cloudId, cloudName, deviceUUID);
				boolean userUnderLegalHold = managementService
						.isUserUnderLegalHoldForUserName(cloudId,
								device.getUserName());

				// A held owner skips this device with 447, but the setStatus(200) after the loop
				// replaces that status.
				if (userUnderLegalHold) {
					// custom status: the device owner is under legal hold
					response.setStatus(447);
					continue;
				}
				// The state is written first; endpoint devices then mail the owner on block,
				// SharePoint sites mail all admins on block, and unblocks are only audited.
				deviceManagementService.blockUnblockDevice(cloudId, cloudName,
						device, toBlock);

				if (!device.getDeviceType().equals(
						Device.TYPE.SHAREPOINT.toString())) {
					if (toBlock) {
						sendEmail(cl.getCloud(), "device-blocked",
								currentUser.getUserName(),
								device.getUserName(), device.getDeviceName());
						auditHistoryService.saveStatisticToDatabase(cloudId,
								cloudName, "blocked asset name: "
										+ device.getDeviceName() + " of User:",
								currentUser.getUserName(),
								device.getUserName(), "Portal",
								System.currentTimeMillis(),
								PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
					} else {
						auditHistoryService.saveStatisticToDatabase(cloudId,
								cloudName,
								"unblocked asset name: "
										+ device.getDeviceName() + " of User:",
								currentUser.getUserName(),
								device.getUserName(), "Portal",
								System.currentTimeMillis(),
								PCActionTypes.DEVICE_UNBLOCK
										.getActionTypeValue());
					}
				} else {
					if (toBlock) {
						if (device.getDeviceType().equals(
								Device.TYPE.SHAREPOINT.toString())) {
							sendEmailSP(cl.getCloud(), "blocked-site",
									device.getUserName(),
									currentUser.getUserName(), cloudName);
							auditHistoryService.saveStatisticToDatabase(
									cloudId, cloudName,
									"blocked a SharePoint Online site",
									currentUser.getUserName(),
									device.getUserName(), "Portal",
									System.currentTimeMillis(),
									PCActionTypes.DEVICE_BLOCK
											.getActionTypeValue());
						}
					} else {
						auditHistoryService.saveStatisticToDatabase(cloudId,
								cloudName, "unblocked a SharePoint Online site",
								currentUser.getUserName(),
								device.getUserName(), "Portal",
								System.currentTimeMillis(),
								PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
					}

				}
			}
			response.setStatus(HttpServletResponse.SC_OK);
			return null;
		} catch (EmptyResultDataAccessException e) {
			ErrorElement err = createErrorElement(null, "Asset not found");
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_CONFLICT);
			logger.trace(" EmptyResultDataAccessException  :" + e);
			logger.error(" EmptyResultDataAccessException  :" + e.getMessage());
		} catch (DataAccessException e) {
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace(" DataAccessException  :" + e);
			logger.error(" DataAccessException  :" + e.getMessage());
		} catch (BaseException e) {
			ErrorElement err = createErrorElement(e.getErrorCode(),
					e.getMessage());
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			logger.trace(" BaseException  :" + e);
			logger.error(" BaseException  :" + e.getMessage());
		}
		return modelAndView;
	}

	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/devices/delete/", method = RequestMethod.PUT)
	public void deleteDevicesBulk(
			@PathVariable("cloudName") String cloudName,
			@RequestBody List<String> deviceUUIDList,
			HttpServletRequest request, HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");

		// The deletedBy header becomes the user name the helper checks; when it is missing or
		// blank every UUID is skipped, since the helper requires it to have text. The decoded
		// userName header is what authorization uses.
		String userName = request.getHeader("deletedBy");
		logger.debug("calling /Asset/delete/ ....." + userName);
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);

			if (!checkLicense(cl, response))
				return;

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");
			String userName1 = request.getHeader("userName");
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName1))
				userName1 = decodeBase64UTFString(userName1);

			User currentUser = new User();
			if (!performAuthorization(cloudId, cloudName, token, currentUser,
					response, userName1))
				return;

			for (String deviceUUID : deviceUUIDList) {
				deleteDeviceInformationInBulk(cloudName, userName, response,
						modelAndView, cl, cloudId, deviceUUID,
						currentUser.getUserName());
			}

		} catch (EmptyResultDataAccessException e) {
			ErrorElement err = createErrorElement(null, "Asset not found");
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_CONFLICT);
			logger.trace(" EmptyResultDataAccessException  :" + e);
			logger.error(" EmptyResultDataAccessException  :" + e.getMessage());
		} catch (DataAccessException e) {
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace(" DataAccessException  :" + e);
			logger.error(" DataAccessException  :" + e.getMessage());
		} catch (BaseException e) {
			ErrorElement err = createErrorElement(e.getErrorCode(), null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			logger.trace(" BaseException  :" + e);
			logger.error(" BaseException  :" + e.getMessage());
		}
	}

	@RequestMapping(value = "cloud/{cloudName}/update/agentProductVersion", method = RequestMethod.POST)
	public void updateAgentVersion(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {
		UserElement user = null;
		logger.debug("calling update/agentProductVersion ...");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");

			// getAuthToken checks the token, user name and azuretToken headers against the
			// canonical cloud.
			if (!getAuthToken(cloudName, cloudId, token, response, userName,
					azrToken))
				return;

			String deviceUUID = request.getHeader("deviceUUID");
			String productVersion = request.getHeader("productVersion");
			String serviceVersion = request.getHeader("serviceVersion");
			String reqDispalyName = request.getHeader("displayName");
			String osType = request.getHeader("osType");
			String osVersion = request.getHeader("osVersion");

			logger.debug(registry.get(cloudId).isWinDeviceDisplayNameUpdate()
					+ "...displayName..." + reqDispalyName);

			try {
				// A missing product version or UUID, or the literal text "null", gives 406.
				if (StringUtils.isEmpty(productVersion)
						|| StringUtils.isEmpty(deviceUUID)
						|| productVersion.equals("null")) {
					logger.debug("product version or uuid is empty.....");
					response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
					return;
				}

				Device deviceElement = deviceManagementService
						.getDeviceFromDbInfoByUUID(cloudId, cloudName,
								deviceUUID);

				logger.debug(registry.get(cloudId).isWinDeviceDisplayNameUpdate()
						+ "...deviceElement..." + deviceElement.getDisplayName());

				if (deviceElement != null) {
					// Display names are updated for Windows devices when the cloud's Windows
					// switch is on, Mac devices when the Mac switch is on, and Linux devices
					// without a switch, whenever the header differs from the stored name ignoring
					// case.
					if ((deviceElement.getOsType().contains("Windows") && registry.get(cloudId)
							.isWinDeviceDisplayNameUpdate())
							|| (deviceElement.getOsType().contains("Mac") && registry.get(cloudId)
									.isMacDeviceDisplayNameUpdate())
							|| deviceElement.getOsType().contains("Linux")
							) {
						logger.debug("...updateDevDisplayNameMac....."
								+ reqDispalyName);
						if (!StringUtils.isEmpty(reqDispalyName)
								&& !reqDispalyName.equalsIgnoreCase(
										deviceElement.getDisplayName())) {
							logger.debug("...updateDevDisplayName..."
									+ reqDispalyName);
							deviceManagementService.updateDevDisplayName(
									cloudId, reqDispalyName, deviceUUID);
							auditHistoryService.saveStatisticToDatabase(
									cloudId, cloudName,
									"updated device displayname from "
											+ deviceElement.getDisplayName()
											+ " to ",
									deviceElement.getUserName(),
									reqDispalyName, "Portal",
									System.currentTimeMillis(), PCActionTypes.UPDATED_DEVICE_DISPLAY_NAME.getActionTypeValue());
						}
					}

					// OS type and version are rewritten only when both headers are present and at
					// least one differs from storage, ignoring case.
					if (org.apache.commons.lang3.StringUtils.isNotEmpty(osType) 
							&& org.apache.commons.lang3.StringUtils.isNotEmpty(osVersion)
							&& (! deviceElement.getOsType().equalsIgnoreCase(osType) 
									|| ! deviceElement.getOsVersion().equalsIgnoreCase(osVersion))) {
						deviceManagementService.updateOsVersion(cloudId,
								osType, osVersion, deviceUUID);
						auditHistoryService.saveStatisticToDatabase(
								cloudId, cloudName,
								"updated device Operating System type and Version: "
										+ deviceElement.getOsType() + ", "
										+ deviceElement.getOsVersion() + " to ",
								deviceElement.getUserName(),
								osType + ", " + osVersion, "Portal",
								System.currentTimeMillis(),
								PCActionTypes.UPDATED_DEVICE_OS.getActionTypeValue());
					}

					String clientVersion = deviceElement.getClientVersion();
					logger.debug(
							"Device element product version..........."
									+ clientVersion);
					// The client version is written when none is stored or when it differs exactly
					// from the header, for example "5.1" stored and "5.1.2" sent.
					if (clientVersion != null) {
						if (!clientVersion.contentEquals(productVersion)) {
							deviceManagementService.updateClientVersion(cloudId,
									productVersion, deviceUUID, clientVersion);
						}
					} else {
						deviceManagementService.updateClientVersion(cloudId,
								productVersion, deviceUUID, clientVersion);
					}
					
					// The service version is written when a header is sent and the stored one is
					// empty or differs ignoring case.
					if(!StringUtils.isEmpty(serviceVersion)) {
						String clientServiceVersion = deviceElement.getClientServiceVersion();
						logger.debug(
								"Device element service version..........."
										+ clientServiceVersion + "---- service version : "+serviceVersion);
						if(StringUtils.isEmpty(clientServiceVersion) || !clientServiceVersion.equalsIgnoreCase(serviceVersion)) {
							deviceManagementService.updateClientServiceVersion(cloudId,
									serviceVersion, deviceUUID);
						}
					}
					
					// The device owner, not the header user, decides the consent header below.
					userName = deviceElement.getUserName();
					// getting user information to check consent for the user
					user = userManagementServiceImpl.getUserByUserNameOrEmail(
							cl.getCloud(), userName);

				} else {
					logger.error("device element is nulll...........");
				}
			} catch (Exception e) {
				// Failures in the update steps are logged and swallowed; the response is still
				// 200.
				logger.trace("check version and update is Failed..." + e);
				logger.error("check version and update is Failed..."
						+ e.getMessage());
			}

			response.setStatus(HttpServletResponse.SC_OK);

			// The consent header is sent only when the owner was found, with "NA" when the owner
			// has no consent value.
			if (user != null) {
				if (org.apache.commons.lang3.StringUtils
						.isNotEmpty(user.getConsentGiven())) {
					response.setHeader("user-consent-given",
							user.getConsentGiven());
				} else {
					response.setHeader("user-consent-given", "NA");
				}
			}
		} catch (BaseException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace(" BaseException  :" + e);
			logger.error(" BaseException  :" + e.getMessage());
		}
	}

    @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/devices/createExcel/", method = RequestMethod.POST)
    public void createExcel(@PathVariable("cloudName") String cloudName, HttpServletRequest request, @RequestBody ReportQueryElement deviceQueryElement, HttpServletResponse response) {
        logger.debug("versions/{versionNumber}/clouds/{cloudName}/devices/createExcel/" + cloudName);
        CloudLicenseTo cl = licenseService.validateLicense(cloudName);
        int cloudId = cl.getCloud().getCloudId();
        User currentUser = new User();
        if (!checkLicense(cl, response)) {
            logger.debug("Invalid Cloud Name.....");
            return;
        }
        String token = request.getHeader("token");
        String userName = request.getHeader("userName");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
            userName = decodeBase64UTFString(userName);
        }
        if (!performAuthorization(cloudId, cloudName, token, currentUser, response, userName)) {
            return;
        }

        // Read-only admins contribute their backup, sync and ODB policy names; other users send an
        // empty list.
        List<String> policyNames = new ArrayList<String>();
        if (currentUser != null && currentUser.isReadOnlyAdmin()) {
            logger.debug("...user is read only admin.....");
            if (!CollectionUtils.isEmpty(currentUser.getBackupPoliciesAdmin())) {
                policyNames.addAll(currentUser.getBackupPoliciesAdmin());
            }
            if (!CollectionUtils.isEmpty(currentUser.getSyncPoliciesAdmin())) {
                policyNames.addAll(currentUser.getSyncPoliciesAdmin());
            }
            if (!CollectionUtils.isEmpty(currentUser.getOdbPoliciesAdmin())) {
                policyNames.addAll(currentUser.getOdbPoliciesAdmin());
            }
        }
        try {
            String deviceNames = deviceQueryElement.getDeviceName();
            List<String> list =new ArrayList<>();
            String policyType= request.getHeader("policyType");
            logger.debug(".....versions/{versionNumber}/clouds/{cloudName}/devices/createExcel/  ...policyType...."+policyType);
            // product is only the label in the audit record: ODB, Exchange and Sharepoint have
            // their own labels, every other type gets the endpoint backup label. A missing
            // policyType header throws and ends in 500.
            String product="";
            if(policyType.equalsIgnoreCase("ODB")){
                product="OneDrive for Business";
            }
            else if(policyType.equalsIgnoreCase("Exchange")){
                product="Microsoft Exchange";
            }
            else if(policyType.equalsIgnoreCase("Sharepoint")){
                product="SharePoint Online";
            }
            else{
                product="EndPoint Backup";
            }
            if(currentUser.isReadOnlyAdmin()){
                List<String> oneDrivePolicyNames=new ArrayList<>();
                List<String> exPolicyNames=new ArrayList<>();
                List<String> spPolicyNames=new ArrayList<>();
                List<String> backupPolicyNames=new ArrayList<>();

                // Names are split by prefix: EX_, ODB_, SP_, anything else backup. Only ODB,
                // Exchange and Sharepoint narrow the list; other types keep the full combined
                // list. Example: [EX_a, ODB_b, Default] with type Exchange gives [EX_a].
                for(String policName:policyNames){
                    if(policName.startsWith("EX_")){
                        exPolicyNames.add(policName);
                    }else if(policName.startsWith("ODB_")){
                        oneDrivePolicyNames.add(policName);
                    }else if(policName.startsWith("SP_")){
                        spPolicyNames.add(policName);
                    }else{
                        backupPolicyNames.add(policName);
                    }
                }
                if(policyType.equalsIgnoreCase("ODB")){
                    policyNames=oneDrivePolicyNames;
                    product="OneDrive for Business";
                }else if(policyType.equalsIgnoreCase("Exchange")){
                    policyNames=exPolicyNames;
                    product="Microsoft Exchange";
                }else if(policyType.equalsIgnoreCase("Sharepoint")){
                    policyNames=spPolicyNames;
                    product="SharePoint Online";
                }
            }

            if (!StringUtils.isEmpty(deviceNames)) {
                list = new ArrayList<>(Arrays.asList(deviceNames.split(",")));
            }
            // The service writes the file into the response; true gives 200, false 403. The export
            // is audited in both cases.
            boolean isExcelCreated = deviceManagementService.createExcelForDevices(cloudId, list, policyType, currentUser, policyNames, cl.getCloud(), response);
            if (isExcelCreated) {
                response.setStatus(200);
            } else {
                response.setStatus(403);
            }
            auditHistoryService.saveStatisticToDatabase(cloudId,cloudName,"performed export assets for ", currentUser.getUserName(),product,"Portal", System.currentTimeMillis(),PCActionTypes.EXPORT_ALL_DEVICES.getActionTypeValue());
        } catch (Exception e) {
            logger.trace(" Exception  :"+e);
            logger.error(" Exception  :"+e.getMessage());
            response.setStatus(500);
        }

    }

    @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/device/forceDelete/{deviceUUID}", method = RequestMethod.DELETE)
    public void deleteDeviceByAdmin(@PathVariable("cloudName") String cloudName, @PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response) {
        String token = request.getHeader("token");
        String userName = request.getHeader("userName");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
            userName = decodeBase64UTFString(userName);
        }
        try {
            CloudLicenseTo cl = licenseService.validateLicense(cloudName);
            if (!checkLicense(cl, response)) {
                return;
            }
            int cloudId = cl.getCloud().getCloudId();
            User user = new User();
            if(!performAuthorization(cloudId, cloudName, token, user, response, userName)){
                return;
            }
            // remoteWipe runs only for a known UUID; an unknown UUID leaves the status as
            // authorization left it. Success is audited and gives 200, failure 500, and exceptions
            // are only logged.
            boolean isRemoteWipe = false;
            Device device = deviceManagementService.getDeviceByDeviceUUID(cloudId, cloudName, deviceUUID);
            if(device != null){
                isRemoteWipe = deviceManagementService.remoteWipe(cloudId, cloudName,device);
                if (isRemoteWipe) {
                    saveStatisticToDatabase(cloudName, cloudId, user, device);
                    response.setStatus(200);
                } else {
                    response.setStatus(500);
                }
            }
        } catch (Exception e) {
            logger.trace("Exception"+e);
            logger.error("Exception"+e.getMessage());
        }
    }

    /**
     * Audit record for a remote wipe, naming the acting user and the device.
     */
    private void saveStatisticToDatabase(String cloudName, int cloudId, User user, Device device) {
        auditHistoryService.saveStatisticToDatabase(cloudId,cloudName,"deleted the device", user.getUserName(),device.getDeviceName(),"Portal", System.currentTimeMillis(),PCActionTypes.DEVICE_DELETE.getActionTypeValue());
    }


    /**
     * Counts unblocked entries whose UUID differs from deviceUUID, with no type filter. Example:
     * entries for this UUID, one other active UUID and one blocked UUID give 1.
     */
    private int activeuserssForDevice(List<DeviceElement> list, int cloudId, String cloudName, String deviceUUID) {

        int activeuserssForDevice = 0;
        for (DeviceElement element : list) {
            if (!element.isBlocked() && !element.getDeviceUUID().equals(deviceUUID)) {
                activeuserssForDevice++;
            }
        }
        return activeuserssForDevice;
    }


    /**
     * Mails every cloud admin about a seat limit. userLicense ("User", "Sync User" or "Backup
     * User" from checkWithADandMigrateUser) goes into the support description, and the affected
     * name fills the device-name, user-name and actionOn fields. A failed admin lookup still sends
     * to whoever was collected.
     */
    private void sendEmailForUserLimitExceded(Cloud cloud, String cloudName, String userName, String userLicense) {
        int cloudId = cloud.getCloudId();

        EmailProps email = new EmailProps();
        email.setCloudName(cloud.getCloudName());
        List<EmailRecipent> emailRecipents = new ArrayList<>();
        email.setAction("user-limit-reached");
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
            logger.trace(" Exception  :"+e);
            logger.error(" Exception  :"+e.getMessage());
        }

        logger.debug("Toatal email recipents count...:" + emailRecipents.size());

        email.setActionBy("");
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

    @RequestMapping(value = "cloud/{cloudName}/device/updateOwnership/", method = RequestMethod.POST)
    public void updateDeviceOwnership(@PathVariable("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response) {
        String deviceUUID = request.getHeader("deviceUUID");
        logger.debug("calling update updateOwnership...:");
        ModelAndView modelAndView = new ModelAndView();
        User user = new User();
        String cloudNameTemp = cloudName;
        try {
            CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
            if (!checkLicense(cl, response)) {return;}
            cloudNameTemp = cl.getCloud().getCloudName();
            int cloudId = cl.getCloud().getCloudId();
            String token = request.getHeader("token");
            String userName = request.getHeader("userName");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
                userName = decodeBase64UTFString(userName);
            }
            if (!performAuthorization(cloudId, cloudNameTemp, token, user, response, userName)) {
                return;
            }
            // ownerList is passed raw to the service with the UUID and acting user; true gives
            // 200, false 206.
            String ownerList = request.getHeader("ownerList");
            boolean updateDeviceOwnership = deviceManagementService.updateDeviceOwnership(cl.getCloud(), ownerList, deviceUUID, user);
            if (updateDeviceOwnership) {
                response.setStatus(200);
            } else {
                response.setStatus(206);
            }
        } catch (Exception e) {
            logger.trace(" Exception  :"+e);
            logger.error(" Exception  :"+e.getMessage());
            ErrorElement err = createErrorElement(null, null);
            modelAndView.addObject(err);
            response.setStatus(500);
        }
        logger.debug(" end of update updateOwnership ... ");
    }
    @RequestMapping(value = "cloud/{cloudName}/device/owner/", method = RequestMethod.GET)
    public ModelAndView getDeviceOwners(@PathVariable("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response) {
        String deviceUUID = request.getHeader("deviceUUID");
        logger.debug("calling getDeviceOwners...:" + deviceUUID);
        ModelAndView modelAndView = new ModelAndView();
        User user = new User();
        String cloudNameTemp = cloudName;

        try {
            CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
            if (!checkLicense(cl, response)) {return null;}
            cloudNameTemp = cl.getCloud().getCloudName();
            int cloudId = cl.getCloud().getCloudId();
            String token = request.getHeader("token");
            String userName = request.getHeader("userName");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
                userName = decodeBase64UTFString(userName);
            }
            if (!performAuthorization(cloudId, cloudNameTemp, token, user, response, userName)) {
                return null;
            }
            // Returns the access-control data for the deviceUUID header; failures give 500 with an
            // error element.
            DeviceElement deviceElement = deviceManagementService.getUserDeviceAccessControl(cloudId, deviceUUID);
            modelAndView.addObject(deviceElement);
            response.setStatus(200);
        } catch (Exception e) {
            logger.trace(" Exception  :"+e);
            logger.error(" Exception  :"+e.getMessage());
            ErrorElement err = createErrorElement(null, null);
            modelAndView.addObject(err);
            response.setStatus(500);
        }
        logger.debug(" end of getDeviceOwners ... ");
        return modelAndView;
    }

    @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/devices/", method = RequestMethod.GET)
    public ModelAndView myDevices(@PathVariable("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response) {

        ModelAndView modelAndView = new ModelAndView();
        User user = new User();
        String cloudNameTemp = cloudName;

        try {
            CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
            if (!checkLicense(cl, response)) {return null;}
            cloudNameTemp = cl.getCloud().getCloudName();
            int cloudId = cl.getCloud().getCloudId();
            String token = request.getHeader("token");
            String userName = request.getHeader("userName");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
                userName = decodeBase64UTFString(userName);
            }
            if (!performAuthorization(cloudId, cloudNameTemp, token, user, response, userName)) {
                return null;
            }
            // Lists the devices granted through access control to the decoded userName header.
            List<DeviceElement> deviceElement = deviceManagementService.getUserDeviceAccessControlByUserName(cloudId, userName);
            modelAndView.addObject(deviceElement);
            response.setStatus(200);
        } catch (Exception e) {
            logger.trace(" Exception  :"+e);
            logger.error(" Exception  :"+e.getMessage());
            ErrorElement err = createErrorElement(null, null);
            modelAndView.addObject(err);
            response.setStatus(500);
        }
        logger.debug(" end of getDeviceOwners ... ");
        return modelAndView;
    }

    @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/device/all", method = RequestMethod.POST)
    @ResponseBody
    public Object getAllDevices(@PathVariable("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response, @RequestParam(value = "pageNumber", required = true) int pageNumber) {
        logger.debug("calling versions/{versionNumber}/clouds/{cloudName}/device/all ... ");
        try {
            CloudLicenseTo cl = licenseService.validateLicense(cloudName);
            if (!checkLicense(cl, response)) {response.setStatus(400); return null;}
            Cloud cloud = cl.getCloud();
            int cloudId = cloud.getCloudId();
            cloudName = cloud.getCloudName();
            String token = request.getHeader("token");
            String userName = request.getHeader("userName");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
                userName = decodeBase64UTFString(userName);
            }
            User user = new User();
            if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
                return toJSON(1201);
            }
            CloudPropertyElement cloudPropertyElement = licenseService.getCloudPropertyElement(cloudId);
            int pagNum = 0;
            // pageNumber is 1-based for clients and 0-based for the service: 3 becomes 2, and 0 or
            // a negative value becomes 0. The metadata below uses the original pageNumber.
            if (pageNumber > 0) {
                pagNum = pageNumber - 1;
            }
            String policyType=request.getHeader("policyType");
            List<String> policyNames = new ArrayList<String>();
            if (user != null && user.isReadOnlyAdmin()) {
                logger.debug("...user is read only admin.....");
                if (!CollectionUtils.isEmpty(user.getBackupPoliciesAdmin())) {
                    policyNames.addAll(user.getBackupPoliciesAdmin());
                }
                if (!CollectionUtils.isEmpty(user.getSyncPoliciesAdmin())) {
                    policyNames.addAll(user.getSyncPoliciesAdmin());
                }
                if (!CollectionUtils.isEmpty(user.getOdbPoliciesAdmin())) {
                    policyNames.addAll(user.getOdbPoliciesAdmin());
                }
            }
            DeviceElementResponse devices = new DeviceElementResponse();
            List<DeviceElement> devList = new ArrayList<>();
            logger.debug(user.isAdmin()+"...user policyType....."+policyType);
            // Read-only admins use their combined policy names without the policy type; admins get
            // the paged listing with the policy type and an empty name list; others get their own
            // devices.
            if (user.isReadOnlyAdmin()) {
                devList = deviceManagementService.getAllDevicesForReadOnlyWithPagination(cloudId, pagNum,policyNames);
            } else if (user.isAdmin()) {
                devList = deviceManagementService.getAllDevicesWithPagination(cloudId, pagNum,policyNames,policyType);
            } else {
                devList = deviceManagementService.getDevicesForUser(cloudId, user.getUserName(),policyNames,policyType);
            }

            logger.debug("device list for admin user "+devList.size());
            devList = updateDeviceNameIfEmpty(cloudId,devList);
            Collections.sort(devList, new Comparator<DeviceElement>() {
                public int compare(DeviceElement d1, DeviceElement d2) {
                    if (d1 != null && d2 != null && d1.getDeviceName() != null && d2.getDeviceName() != null && d1.getUserName() != null && d2.getUserName() != null) {
                        return new CompareToBuilder()
                            .append(getStatus(d1.isBlocked()), getStatus(d2.isBlocked()))
                            .append(d1.getDeviceName().toLowerCase(), d2.getDeviceName().toLowerCase())
                            .append(d1.getUserName().toLowerCase(), d2.getUserName().toLowerCase()).toComparison();
                    } else {
                        return -1;
                    }
                }
            });
            devices.setDevices(devList);
            Map<String, String[]> paramSet = request.getParameterMap();
            long totalRecordsCount = 0;
            // Admin totals come from count queries; for ordinary users the total is the size of
            // the list returned.
            if (user.isReadOnlyAdmin()) {
                totalRecordsCount = deviceManagementService.getAllReadOnlyAdminDeviceCount(cloudId,policyNames,policyType);
            } else if (user.isAdmin()) {
                totalRecordsCount = deviceManagementService.getAllDeviceCount(cloudId,policyType);
            } else {
                totalRecordsCount = devList.size();
            }
            response.setStatus(200);
                // The body combines paging metadata, built from the cloud's report row setting,
                // page number, total, URI and query parameters, with the devices.
                return toJSON(HttpServletResponse.SC_OK, getMetadataElement(cloudPropertyElement.getReportRows(), pageNumber, totalRecordsCount, request.getRequestURI(), paramSet), devices);

        } catch (Exception e) {
            // On failure the HTTP status is 500 while the body is built by toJSON(400).
            e.printStackTrace();
            logger.debug("EXception..."+e.getMessage());
            response.setStatus(500);
            return toJSON(HttpServletResponse.SC_BAD_REQUEST);
        }

    }

    @RequestMapping(value = "cloud/{cloudName}/getDeviceInfoForId/{deviceId}/", method = RequestMethod.GET)
    public ModelAndView getDeviceInformationForId(@PathVariable("cloudName") String cloudName, @PathVariable("deviceId") String deviceId, HttpServletRequest request, HttpServletResponse response) {

        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("jsonview");
        logger.debug("calling /getDeviceInfoForId ...");
        try {
            if (StringUtils.isEmpty(deviceId)) {
                throw new BaseException("Device registeration ID not found.");
            }

            CloudLicenseTo cl = licenseService.validateLicense(cloudName);
            if (!checkLicense(cl, response)) {return null;}
            cloudName = cl.getCloud().getCloudName();
            int cloudId = cl.getCloud().getCloudId();
            String token = request.getHeader("token");
            String userName = request.getHeader("userName");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
                userName = decodeBase64UTFString(userName);
            }
            logger.debug("..before authorization...");
            if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
                return null;
            }
            logger.debug("..after authorization...");
            // The path id is parsed as an ObjectId; an invalid hex string throws and, like every
            // failure here, is answered 400. The device's UUID is echoed in the deviceUUID header.
            Device de = deviceManagementService.getDeviceByObjectId(cloudId, cloudName, new ObjectId(deviceId));
            modelAndView.addObject(de);
            response.setHeader("deviceUUID", de.getDeviceUUID());
            response.setStatus(200);
        } catch (Exception e) {
            ErrorElement err = createErrorElement(null, null);
            modelAndView.addObject(err);
            response.setStatus(400);
            logger.trace(" BaseException  :"+e);
            logger.error(" BaseException  :"+e.getMessage());
        }
        logger.debug("end calling /getDeviceInfoForId ...");
        return modelAndView;
    }

	/* Updates whether the administrator may view and restore the device's data */
	@RequestMapping(value = "cloud/{cloudName}/device/{deviceId}/update", method = RequestMethod.POST)
	public void saveRestrictAdminRestores(
			@PathVariable("cloudName") String requestedCloudName,
			@PathVariable("deviceId") String deviceId,
			@RequestBody DeviceElement deviceElement,
			HttpServletRequest request, HttpServletResponse response) {
		String cloudName = requestedCloudName;
		logger.debug("calling update device table ...");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			if (!performAuthorization(cloudId, cloudName, token, response,
					userName)) {
				return;
			}
			logger.debug(">>>>>>>>>>>>" + deviceElement.isCanAdminRestore());
			logger.debug(">>>>>>>>>>>>" + deviceElement.getDeviceUUID());
			// The device is located by the body's UUID; an unknown UUID returns with no status set
			// here.
			Device device = deviceManagementService
					.getDeviceByDeviceUUID(cloudId, cloudName,
							deviceElement.getDeviceUUID());
			if (device == null) {
				return;
			}
			boolean isCanAdminRestoreold = device.isCanAdminRestore();
			device.setCanAdminRestore(deviceElement.isCanAdminRestore());
			deviceManagementService.updateDevice(cloudId, device);
			// An audit record is written only when the flag changes. Example: stored false and
			// body true records the old value "false" with the new value "true" as target.
			if (isCanAdminRestoreold != deviceElement.isCanAdminRestore()) {
				auditHistoryService.saveStatisticToDatabase(
						cloudId,
						cloudName,
						"modified Backup settings of Device "
								+ device.getDeviceName()
								+ " Allow Administrator to view and restore data \""
								+ (isCanAdminRestoreold) + "\" to ",
						device.getUserName(),
						"\""+String.valueOf(deviceElement.isCanAdminRestore())+"\"",
						
						"Portal", System.currentTimeMillis(),
						PCActionTypes.ALLOW_ADMINISTRATOR_TO_VIEW_RESTORE
								.getActionTypeValue());
			}
			logger.debug("calling update device table ...");
			response.setStatus(200);
		} catch (Exception e) {
			response.setStatus(500);
			logger.trace("Error failed to save update device  ..." + e);
			logger.error("Error failed to save update device ..."
					+ e.getMessage());
		}
		logger.debug("calling update device table ...");
	}
	@RequestMapping(value = "cloud/{cloudName}/device/all/{type}", method = RequestMethod.GET)
	@ResponseBody
	public Object getAllDevicesByType(
			@PathVariable("cloudName") String requestedCloudName,
			@PathVariable("type") String type,
			HttpServletRequest request, HttpServletResponse response,
			@RequestParam("pageNumber") int pageNumber) {
		String cloudName = requestedCloudName;
		boolean isMSPEnv = false;
		logger.debug("calling cloud/{cloudName}/device/all/{type} ... " + type);

		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				response.setStatus(400);
				return null;
			}
			Cloud cloud = cl.getCloud();
			int cloudId = cloud.getCloudId();
			cloudName = cloud.getCloudName();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			String isPagination = request.getHeader("pagination");
			// includeLastSuccessfulBackup is parsed only when the header is present; it reaches
			// only the admin query.
			boolean includeLastSuccessfulBackup = !StringUtils.isEmpty(request.getHeader("includeLastSuccessfulBackup"))
					? Boolean.parseBoolean(request.getHeader("includeLastSuccessfulBackup")) : false;
			User user = new User();
			if (!performAuthorization(cloudId, cloudName, token,
					user, response, userName)) {
				return toJSON(1201);
			}
			// MSP status decides whether read-only admins get backup-overview details below.
			isMSPEnv = managementService.checkIfMspEnvironment(cloudName);
			logger.debug("check if it is MSP environment={}",isMSPEnv);
			CloudPropertyElement cloudPropertyElement = licenseService
					.getCloudPropertyElement(cloudId);
			int pagNum = 0;
			if (pageNumber > 0) {
				pagNum = pageNumber - 1;
			}
			// Read-only admins gather names from five policy lists: backup, sync, ODB, Gmail and
			// Drive.
			List<String> policyNames = new ArrayList<String>();
			if (user != null && user.isReadOnlyAdmin()) {
				logger.debug("...user is read only admin.....");
				if (!CollectionUtils.isEmpty(user.getBackupPoliciesAdmin())) {
					policyNames.addAll(user.getBackupPoliciesAdmin());
				}
				if (!CollectionUtils.isEmpty(user.getSyncPoliciesAdmin())) {
					policyNames.addAll(user.getSyncPoliciesAdmin());
				}
				if (!CollectionUtils.isEmpty(user.getOdbPoliciesAdmin())) {
					policyNames.addAll(user.getOdbPoliciesAdmin());
				}

				if (!CollectionUtils.isEmpty(user.getGmailPoliciesAdmin())) {
					policyNames.addAll(user.getGmailPoliciesAdmin());
				}

				if (!CollectionUtils.isEmpty(user.getGdrivePoliciesAdmin())) {
					policyNames.addAll(user.getGdrivePoliciesAdmin());
				}


			}
			DeviceElementResponse devices = new DeviceElementResponse();
			List<DeviceElement> devList = new ArrayList<DeviceElement>();
            logger.debug(user.isAdmin()+"...user policyType....."+type);
            if(user.isReadOnlyAdmin()){
                List<String> oneDrivePolicyNames = new ArrayList<>();
                List<String> exPolicyNames = new ArrayList<>();
                List<String> spPolicyNames = new ArrayList<>();
                List<String> backupPolicyNames = new ArrayList<>();
                List<String> gmailPolicyNames = new ArrayList<>();
                List<String> gdrivePolicyNames = new ArrayList<>();
                List<String> serverPolicyNamesList = new ArrayList<>();
                // Split by prefix: EX_, ODB_, SP_, GMAIL_, GOOGLE_DRIVE (no trailing underscore),
                // anything else backup. Example: "GOOGLE_DRIVE_x" goes to Drive, "GMAILx" to
                // backup.
                for (String policName : policyNames) {
                  if(policName.startsWith("EX_")){
                    exPolicyNames.add(policName);
                  }
                  else if(policName.startsWith("ODB_")){
                    oneDrivePolicyNames.add(policName);
                  }
                  else if(policName.startsWith("SP_")){
                    spPolicyNames.add(policName);
                  }
                  else if (policName.startsWith("GMAIL_")) {
                    gmailPolicyNames.add(policName);
                  }
                  else if(policName.startsWith("GOOGLE_DRIVE")){
                    gdrivePolicyNames.add(policName);
                  }
                  else{
                    backupPolicyNames.add(policName);
                  }
                }
                    // The type selects one group; "Server" asks the service to keep the backup
                    // names whose policies match that product type. A type matching none of the
                    // cases keeps the full combined list.
                    if(type.equalsIgnoreCase("ODB")){
                      policyNames = oneDrivePolicyNames;
                    }else if(type.equalsIgnoreCase("Exchange")){
                      policyNames = exPolicyNames;
                    }else if(type.equalsIgnoreCase("Sharepoint")){
                      policyNames = spPolicyNames;
                    }else if(type.equalsIgnoreCase("Server")) {
						serverPolicyNamesList = managementService.filterPolicyNameByProductType(cloudId, cloudName, backupPolicyNames, type);
						policyNames = serverPolicyNamesList;
					} else if (type.equalsIgnoreCase(Device.TYPE.GMAIL.getProduct())) {
                      policyNames = gmailPolicyNames;
                    } else if(type.equalsIgnoreCase(Device.TYPE.GOOGLEDRIVE.getProduct())){
                      policyNames = gdrivePolicyNames;
                    }

            // Users holding the selected policies are found first, then their devices of this
            // type, without paging.
            List<User> users = userManagementServiceImpl.getAllUsersByPolicyNames(cloudId, policyNames, type);
                  for(User listedUser:users){
                    logger.debug("..username..."+listedUser.getUserName());
                  }
            if(!CollectionUtils.isEmpty(users)) {
                List<String> existingNames = new ArrayList<>();
                existingNames.addAll(users.stream().filter(chunk -> Objects.nonNull(chunk.getUserName()))
              .map(chunk -> chunk.getUserName()).collect(Collectors.toList()));
              logger.debug("....userlist...."+existingNames.size());
              devList = deviceManagementService
                .getAllDevicesForReadOnlyWithPaginationForTypeForUser(cloudId, type, existingNames);
              // For servers, users with devices have their policy and suspension flag copied onto
              // each of their devices; users without one get a new element holding only user name,
              // policy and suspension flag, so unregistered servers are listed too.
              if (type.equalsIgnoreCase(Device.TYPE.SERVER.getProduct())) {
                logger.debug("Mapping policy name to server and adding unregistered servers");
                for(User existingUser: users){
                  if (devList.stream().anyMatch(deviceEntry -> deviceEntry.getUserName().equals(existingUser.getUserName()))){
                    for(DeviceElement deviceElement: devList){
                      if(existingUser.getUserName().equals(deviceElement.getUserName())){
                        deviceElement.setPolicyName(existingUser.getPolicyName());
                        deviceElement.setServerUserSuspend(existingUser.isSuspended());
                      }
                    }
                  }else{
                    DeviceElement newDeviceElement = new DeviceElement();
                    newDeviceElement.setUserName(existingUser.getUserName());
                    newDeviceElement.setPolicyName(existingUser.getPolicyName());
                    newDeviceElement.setServerUserSuspend(existingUser.isSuspended());
                    devList.add(newDeviceElement);
                  }
                }
              }
            }
            }else if (user.isAdmin()) {
				devList = deviceManagementService
						.getAllDevicesWithPaginationForType(cloudId, pagNum,
								type, isPagination,
								includeLastSuccessfulBackup);
				// Admins get the paged type listing; for the server product type every server user
				// of the cloud is merged in the same way.
				if (CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SERVER.toString()
						.equalsIgnoreCase(type)) {
					List<User> allServerUsers = managementService
							.getAllUsersForProductType(cloudId, type);
					logger.debug("Mapping policy name to server and adding unregistered servers");
					for (User existingServerUser : allServerUsers) {
						if (devList
								.stream()
								.anyMatch(
										deviceEntry -> deviceEntry
												.getUserName()
												.equals(existingServerUser
														.getUserName()))) {
							for (DeviceElement deviceElement : devList) {
								if (existingServerUser
										.getUserName()
										.equals(deviceElement.getUserName())) {
									deviceElement
											.setPolicyName(existingServerUser
													.getPolicyName());
									deviceElement
											.setServerUserSuspend(existingServerUser
													.isSuspended());
								}
							}
						} else {
							DeviceElement newDeviceElement = new DeviceElement();
							newDeviceElement.setUserName(existingServerUser
									.getUserName());
							newDeviceElement
									.setPolicyName(existingServerUser
											.getPolicyName());
							newDeviceElement
									.setServerUserSuspend(existingServerUser
											.isSuspended());
							devList.add(newDeviceElement);
						}
					}
				}

			} else {
		        // Ordinary users get their own devices of this type, with the page number and
		        // pagination header.
		        devList = deviceManagementService.getDevicesForUserForType(
                  cloudId, user.getUserName(), pagNum,
                  type,isPagination);
		      
			}
			logger.debug("device list for admin user " + devList.size());
			devList = updateDeviceNameIfEmpty(cloudId, devList);
			Collections.sort(devList, new Comparator<DeviceElement>() {
				@Override
				public int compare(DeviceElement d1, DeviceElement d2) {
					if (d1 != null && d2 != null
							&& d1.getDeviceName() != null
							&& d2.getDeviceName() != null
							&& d1.getUserName() != null
							&& d2.getUserName() != null) {
						return new CompareToBuilder()
								.append(getStatus(d1.isBlocked()),
										getStatus(d2.isBlocked()))
								.append(d1.getDeviceName().toLowerCase(),
										d2.getDeviceName().toLowerCase())
								.append(d1.getUserName().toLowerCase(),
										d2.getUserName().toLowerCase())
								.toComparison();
					}
					return -1;
				}
			});
			// In an MSP environment a read-only admin's devices are enriched with storage used,
			// status and last successful backup date ("-" when its end time is 0) from the
			// overview for the admin's policies; devices without an overview stay in the list.
			if(isMSPEnv && user.isReadOnlyAdmin()) {
				logger.debug("MSP Env-- device list size={} before filter",devList.size());

				List<DeviceBackupOverView> deviceBackupOverViewList= new ArrayList<DeviceBackupOverView>();
				for(DeviceElement device : devList) {
					DeviceBackupOverView backupOverView = deviceManagementService.getDeviceBkpOverviewForDeviceUUIDAndPolicy(cloudId, device.getDeviceUUID(), policyNames);
					if(backupOverView != null)
					{
					    device.setStorageUsedByDevice(formatFileSize(backupOverView.getStorageUtilized()));
						device.setStorageValue(backupOverView.getStorageUtilized());
						device.setStatus(backupOverView.getLastBkpStatus());
						String lastSuccessfullBackup;
						if (backupOverView.getLastSuccessfulBackupEndTime() != 0) {
							   lastSuccessfullBackup = DateUtil.getDateInddMMMyyyy(backupOverView.getLastSuccessfulBackupEndTime());
						}
						else {
							   lastSuccessfullBackup = "-";
						}
							
						device.setLastSuccessfullBackup(lastSuccessfullBackup);
						logger.debug("backupOverView.getStorageUtilized()={}",backupOverView.getStorageUtilized());
						deviceBackupOverViewList.add(backupOverView);
					}
				}
				logger.debug("MSP Env-- device backup overview list size={} which has devices registered in same policy as delegated admin",deviceBackupOverViewList.size());
			}

			
			devices.setDevices(devList);
			Map<String, String[]> paramSet = request.getParameterMap();
			long totalRecordsCount = 0;
			// Totals come from type count queries for admins and from the list size for ordinary
			// users.
			if (user.isReadOnlyAdmin()) {
				totalRecordsCount = deviceManagementService
						.getAllReadOnlyAdminDeviceCountForType(cloudId, type);
			} else if (user.isAdmin()) {
				totalRecordsCount = deviceManagementService
						.getAllDeviceCountForType(cloudId, type);
			} else {
				totalRecordsCount = devList.size();
			}
			logger.debug("....end of calling cloud/{cloudName}/device/all/{type} ... " + type);
			response.setStatus(200);
			return toJSON(200, getMetadataElement(cloudPropertyElement
					.getReportRows(), pageNumber, totalRecordsCount,
					request.getRequestURI(), paramSet), devices);

		} catch (Exception e) {
			e.printStackTrace();
			logger.debug("EXception..."+e.getMessage());
			response.setStatus(500);
			return toJSON(400);
		}

	}

	@RequestMapping(value = "cloud/{cloudName}/device/cp/all/{type}", method = RequestMethod.GET)
	@ResponseBody
	public Object getAllCPMgmtDevicesByType(
			@PathVariable("cloudName") String cloudName,
			@PathVariable("type") String type,
			HttpServletRequest request, HttpServletResponse response,
			@RequestParam("pageNumber") int pageNumber) {
		logger.debug("calling cloud/{cloudName}/device/cp/all/{type} ... "
				+ type);
		boolean isMSPEnv = false;
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			// Same flow as the typed listing, nested under a successful license check; a failed
			// check answers 400 with null.
			if (checkLicense(cl, response)) {
				Cloud cloud = cl.getCloud();
				int cloudId = cloud.getCloudId();
				cloudName = cloud.getCloudName();

				String token = request.getHeader("token");
				String userName = request.getHeader("userName");
				if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
					userName = decodeBase64UTFString(userName);
				}
				String isPagination = request.getHeader("pagination");
				User user = new User();
				boolean res = performAuthorization(cloudId, cloudName, token,
						user, response, userName);
				if (!res) {
					return toJSON(1201);
				}
				CloudPropertyElement cloudPropertyElement = licenseService
						.getCloudPropertyElement(cloudId);
				int pagNum = 0;
				if (pageNumber > 0) {
					pagNum = pageNumber - 1;
				}
				// Names come from the backup, sync and ODB lists; only EX_, ODB_ and SP_ prefixes
				// are split out, and only ODB, Exchange and Sharepoint narrow the list.
				List<String> policyNames = new ArrayList<>();
				if (user != null && user.isReadOnlyAdmin()) {
					logger.debug("...user is read only admin.....");
					if(!CollectionUtils.isEmpty(user.getBackupPoliciesAdmin())) {
						policyNames.addAll(user.getBackupPoliciesAdmin());
					}
					if(!CollectionUtils.isEmpty(user.getSyncPoliciesAdmin())) {
						policyNames.addAll(user.getSyncPoliciesAdmin());
					}
					if(!CollectionUtils.isEmpty(user.getOdbPoliciesAdmin())) {
						policyNames.addAll(user.getOdbPoliciesAdmin());
					}
					
				}

				DeviceElementResponse devices = new DeviceElementResponse();
				List<DeviceElement> devList = new ArrayList<>();
				logger.debug(user.isAdmin() + "...user policyType....." + type);
				if (user.isReadOnlyAdmin()) {
					List<String> oneDrivePolicyNames = new ArrayList<>();
					List<String> exPolicyNames = new ArrayList<>();
					List<String> spPolicyNames = new ArrayList<>();
					List<String> backupPolicyNames = new ArrayList<>();
					// split the delegated admin's policies by their name prefix
					for (String policName : policyNames) {

						if (policName.startsWith("EX_")) {
							exPolicyNames.add(policName);
						} else if (policName.startsWith("ODB_")) {
							oneDrivePolicyNames.add(policName);
						} else if (policName.startsWith("SP_")) {
							spPolicyNames.add(policName);
						} else {
							backupPolicyNames.add(policName);
						}
					}

					if (type.equalsIgnoreCase("ODB")) {
						policyNames = oneDrivePolicyNames;
					} else if (type.equalsIgnoreCase("Exchange")) {
						policyNames = exPolicyNames;
					} else if (type.equalsIgnoreCase("Sharepoint")) {
						policyNames = spPolicyNames;
					}

					List<User> users = userManagementServiceImpl
							.getAllUsersByPolicyNames(cloudId, policyNames,
									type);

					for (User user2 : users) {
						logger.debug("..username..." + user2.getUserName());
					}

					if (!CollectionUtils.isEmpty(users)) {
						List<String> existingNames = new ArrayList<>();
						existingNames.addAll(users.stream()
								.filter(chunk -> Objects.nonNull(chunk.getUserName()))
								.map(chunk -> chunk.getUserName()).collect(Collectors.toList()));
						logger.debug("....userlist...." + existingNames.size());
						devList = deviceManagementService
								.getAllDevicesForReadOnlyWithPaginationForTypeForUser(
										cloudId, type, existingNames);
					}

				} else if (user.isAdmin()) {
					// Admins get the paged type listing without last-successful-backup data.
					devList = deviceManagementService
							.getAllDevicesWithPaginationForType(cloudId,
									pagNum, type, isPagination, false);
				} else {
					devList = deviceManagementService.getDevicesForUserForType(
							cloudId, user.getUserName(), pagNum, type,
							isPagination);
				}
				logger.debug("device list for admin user " + devList.size());
				devList = updateDeviceNameIfEmpty(cloudId, devList);

				Collections.sort(devList, new Comparator<DeviceElement>() {
					@Override
					public int compare(DeviceElement d1, DeviceElement d2) {
						if (d1 == null || d2 == null)
							return -1;

						if (d1.getDeviceName() == null
								|| d2.getDeviceName() == null)
							return -1;

						if (d1.getUserName() == null
								|| d2.getUserName() == null)
							return -1;

						return new CompareToBuilder()
								.append(getStatus(d1.isBlocked()),
										getStatus(d2.isBlocked()))
								.append(d1.getDeviceName().toLowerCase(),
										d2.getDeviceName().toLowerCase())
								.append(d1.getUserName().toLowerCase(),
										d2.getUserName().toLowerCase())
								.toComparison();
					}
				});
				isMSPEnv = managementService.checkIfMspEnvironment(cloudName);
				logger.debug("check if it is MSP environment={}", isMSPEnv);
				// In an MSP environment a read-only admin's devices are enriched from the overview
				// for the admin's policies, then every device without such an overview is removed.
				if (isMSPEnv && user.isReadOnlyAdmin()) {
					logger.debug("MSP Env-- device list size={} before filter",
							devList.size());
					List<DeviceBackupOverView> deviceBackupOverViewList = new ArrayList<>();
					for (DeviceElement device : devList) {
						DeviceBackupOverView backupOverView = deviceManagementService
								.getDeviceBkpOverviewForDeviceUUIDAndPolicy(
										cloudId, device.getDeviceUUID(),
										policyNames);
						if (backupOverView != null) {
							device.setStorageUsedByDevice(formatFileSize(backupOverView.getStorageUtilized()));
							device.setStorageValue((backupOverView.getStorageUtilized()));
							device.setStatus(backupOverView.getLastBkpStatus());
							logger.debug(
									"backupOverView.getStorageUtilized()={}",
									backupOverView.getStorageUtilized());
							deviceBackupOverViewList.add(backupOverView);
						}
					}
					logger.debug(
							"MSP Env-- device backup overview list size={} which has devices registered in same policy as delegated admin",
							deviceBackupOverViewList.size());
					devList = devList
							.stream()
							.filter(device -> deviceBackupOverViewList
									.stream()
									.anyMatch(
											deviceBackup -> deviceBackup
													.getDeviceUUID().equals(
															device.getDeviceUUID())))
							.collect(Collectors.toList());
					logger.debug("MSP Env-- device list size={} after filter",
							devList.size());
				}
				// A second pass enriches every remaining device, for every role, with storage,
				// status and the CP size fields from the overview for policyNames, which is empty
				// for users who are not read-only admins.
				List<DeviceBackupOverView> deviceBackupOverViewList = new ArrayList<>();
				for (DeviceElement device : devList) {
					DeviceBackupOverView backupOverView = deviceManagementService
							.getDeviceBkpOverviewForDeviceUUIDAndPolicy(
									cloudId, device.getDeviceUUID(),
									policyNames);
					if (backupOverView != null) {
						device.setStorageUsedByDevice(formatFileSize(backupOverView.getStorageUtilized()));
						device.setStorageValue((backupOverView.getStorageUtilized()));
						device.setStatus(backupOverView.getLastBkpStatus());
						device.setCpActualFileSize(backupOverView.getCpActualFileSize());
						device.setCpCompressedStorage(backupOverView.getCpActualFileSize());
						deviceBackupOverViewList.add(backupOverView);
					}
				}
				devices.setDevices(devList);

				Map<String, String[]> paramSet = request.getParameterMap();

				long totalRecordsCount = 0;
				if (user.isReadOnlyAdmin()) {
					totalRecordsCount = deviceManagementService
							.getAllReadOnlyAdminDeviceCountForType(cloudId,
									type);
				} else if (user.isAdmin()) {
					totalRecordsCount = deviceManagementService
							.getAllDeviceCountForType(cloudId, type);
				} else {
					totalRecordsCount = devList.size();
				}

				logger.debug("....end of calling cloud/{cloudName}/device/cp/all/{type}... "
						+ type);

				response.setStatus(200);
				return toJSON(200, getMetadataElement(
						cloudPropertyElement.getReportRows(), pageNumber,
						totalRecordsCount, request.getRequestURI(), paramSet),
						devices);
			} else {
				response.setStatus(400);
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.debug("EXception..." + e.getMessage());
			response.setStatus(500);
			return toJSON(400);
		}
	}

	@RequestMapping(value = "cloud/{cloudName}/device/all/wop/{type}", method = RequestMethod.GET)
	@ResponseBody
	public Object getAllDevicesByTypeWOPag(
			@PathVariable("cloudName") String cloudName,
			@PathVariable("type") String type, HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("calling cloud/{cloudName}/device/all/wop/{type} ... "
				+ type);
		boolean isMSPEnv = false;
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (checkLicense(cl, response)) {
				Cloud cloud = cl.getCloud();
				int cloudId = cloud.getCloudId();
				cloudName = cloud.getCloudName();
				String token = request.getHeader("token");
				String userName = request.getHeader("userName");
				if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
					userName = decodeBase64UTFString(userName);
				}
				User user = new User();
				boolean res = performAuthorization(cloudId, cloudName, token,
						user, response, userName);
				if (!res) {
					return toJSON(1201);
				}
				CloudPropertyElement cloudPropertyElement = licenseService
						.getCloudPropertyElement(cloudId);
				List<String> policyNames = new ArrayList<>();
				if (user != null && user.isReadOnlyAdmin()) { 
					logger.debug("...user is read only admin.....");
					if(!CollectionUtils.isEmpty(user.getBackupPoliciesAdmin())) {
						policyNames.addAll(user.getBackupPoliciesAdmin());
					}
					if(!CollectionUtils.isEmpty(user.getSyncPoliciesAdmin())) {
						policyNames.addAll(user.getSyncPoliciesAdmin());
					}
					if(!CollectionUtils.isEmpty(user.getOdbPoliciesAdmin())) {
						policyNames.addAll(user.getOdbPoliciesAdmin());
					}
				}

				DeviceElementResponse devices = new DeviceElementResponse();
				List<DeviceElement> deviceElementsToBeRemoved = new ArrayList<>();
				List<DeviceElement> devList = new ArrayList<>();
				logger.debug(user.isAdmin() + "...user policyType....." + type);
				// Read-only admins load every device of the type, then drop those whose device
				// policy name is not among their backup, sync and ODB names. Removal uses a second
				// list so the first loop does not modify devList while iterating it.
				if (user.isReadOnlyAdmin()) {
					devList = deviceManagementService
							.getAllDevicesForReadOnlyWithOutPaginationForType(
									cloudId, type);
					for (DeviceElement deviceElement : devList) {
						if (!policyNames.contains(deviceElement
								.getDevPolicyName()))
							deviceElementsToBeRemoved.add(deviceElement);
					}

					for (DeviceElement deviceElementToBeRemoved : deviceElementsToBeRemoved) {
						devList.remove(deviceElementToBeRemoved);
					}

				} else if (user.isAdmin()) {
					// Admins and ordinary users get unpaged type listings.
					devList = deviceManagementService
							.getAllDevicesWithOutPaginationForType(cloudId,
									type);
				} else {
					devList = deviceManagementService
							.getDevicesForUserWithOutPaginationForType(cloudId,
									user.getUserName(), type);
				}
				logger.debug("device list for admin user " + devList.size());
				devList = updateDeviceNameIfEmpty(cloudId, devList);

				Collections.sort(devList, new Comparator<DeviceElement>() {
					@Override
					public int compare(DeviceElement d1, DeviceElement d2) {
						if (d1 == null || d2 == null)
							return -1;

						if (d1.getDeviceName() == null
								|| d2.getDeviceName() == null)
							return -1;

						if (d1.getUserName() == null
								|| d2.getUserName() == null)
							return -1;

						return new CompareToBuilder()
								.append(getStatus(d1.isBlocked()),
										getStatus(d2.isBlocked()))
								.append(d1.getDeviceName().toLowerCase(),
										d2.getDeviceName().toLowerCase())
								.append(d1.getUserName().toLowerCase(),
										d2.getUserName().toLowerCase())
								.toComparison();
					}
				});

				isMSPEnv = managementService.checkIfMspEnvironment(cloudName);
				logger.debug("check if it is MSP environment={}", isMSPEnv);
				// The MSP filter keeps only devices with an overview for the admin's policies, as
				// in the CP listing.
				if (isMSPEnv && user.isReadOnlyAdmin()) {
					logger.debug("MSP Env-- device list size={} before filter",
							devList.size());
					List<DeviceBackupOverView> deviceBackupOverViewList = new ArrayList<>();
					for (DeviceElement device : devList) {
						DeviceBackupOverView backupOverView = deviceManagementService
								.getDeviceBkpOverviewForDeviceUUIDAndPolicy(
										cloudId, device.getDeviceUUID(),
										policyNames);
						if (backupOverView != null) {
							device.setStorageUsedByDevice(formatFileSize(backupOverView.getStorageUtilized()));
							device.setStorageValue((backupOverView.getStorageUtilized()));
							device.setStatus(backupOverView.getLastBkpStatus());
							logger.debug(
									"backupOverView.getStorageUtilized()={}",
									backupOverView.getStorageUtilized());
							deviceBackupOverViewList.add(backupOverView);
						}
					}
					logger.debug(
							"MSP Env-- device backup overview list size={} which has devices registered in same policy as delegated admin",
							deviceBackupOverViewList.size());
					devList = devList
							.stream()
							.filter(device -> deviceBackupOverViewList
									.stream()
									.anyMatch(
											deviceBackup -> deviceBackup
													.getDeviceUUID().equals(
															device.getDeviceUUID())))
							.collect(Collectors.toList());
					logger.debug("MSP Env-- device list size={} after filter",
							devList.size());
				}
				devices.setDevices(devList);
				Map<String, String[]> paramSet = request.getParameterMap();

				long totalRecordsCount = 0;
				if (user.isReadOnlyAdmin()) {
					totalRecordsCount = deviceManagementService
							.getAllReadOnlyAdminDeviceCountForType(cloudId,
									type);
				} else if (user.isAdmin()) {
					totalRecordsCount = deviceManagementService
							.getAllDeviceCountForType(cloudId, type);
				} else {
					totalRecordsCount = devList.size();
				}

				logger.debug("....end of calling cloud/{cloudName}/device/all/{type} ... "
						+ type);

				response.setStatus(200);
				// Only the devices are returned; no paging metadata is attached.
				return toJSON(200, devices);
			} else {
				response.setStatus(400);
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug("EXception..." + e.getMessage());
			response.setStatus(500);
			return toJSON(400);
		}
	}
	
    /**
     * Formats a size with two decimals. The divisors start at 1024 for "MB", so the value is read
     * as kilobytes: 1536 gives "1.50 MB" and 2147483648 gives "2.00 TB". The tests are strict, so
     * exactly 1048576 prints "1024.00 MB"; DecimalFormat takes the decimal separator from the
     * default locale.
     */
    public static String formatFileSize(long size) {
        String hrSize = null;
        final double m = 1024;
        final double g = 1024 * 1024;
        final double t = 1024 * 1024 * 1024;
        final DecimalFormat dec = new DecimalFormat("0.00");
        
        double megaBytes = size / m;
        double gigaBytes = size / g;
        double teraBytes = size / t;
        
        
         if(teraBytes>1) {
            hrSize = dec.format(teraBytes).concat(" TB");
        }
        else if(gigaBytes > 1) {
            hrSize = dec.format(gigaBytes).concat(" GB");
        }
        else
        {
            hrSize = dec.format(megaBytes).concat(" MB");
        }
        
        return hrSize;
    }
	
	@RequestMapping(value = "cloud/{cloudName}/sites/mail", method = RequestMethod.POST)
	public void sendMail(@PathVariable("cloudName") String cloudName,
			@RequestBody EmailProps email, HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("calling sites mail...");
		try {

			// A null body or blank action throws; that and every other failure answer 401.
			if (email == null
					|| org.apache.commons.lang3.StringUtils.isBlank(email
							.getAction()))
				throw new BaseException("Bad Email props");
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (checkLicense(cl, response)) {
				int cloudId = cl.getCloud().getCloudId();
				cloudName = cl.getCloud().getCloudName();
				String token = request.getHeader("token");
				String userName = request.getHeader("userName");
				if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
					userName = decodeBase64UTFString(userName);
				}
				// isInternalCall "true" skips token authorization; any other value requires
				// performAuthorization to pass, else nothing is sent.
				boolean isInternalCall = Boolean
						.parseBoolean(request.getHeader("isInternalCall"));
				if (isInternalCall
						|| performAuthorization(cloudId, cloudName, token,
								response, userName)) {
					List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
					email.setAction(email.getAction());
					EmailRecipent emailRecipent = new EmailRecipent();

					try {
						// Recipients are all cloud admins; a failed lookup is logged and the mail
						// still goes out to those collected.
						List<User> allAdmins = userManagementServiceImpl
								.getAllAdmins(cloudId, cloudName);
						for (User adminUser : allAdmins) {
							emailRecipent = new EmailRecipent();
							emailRecipent.setUserName(adminUser.getUserName());
							emailRecipent.setEmail(adminUser.getEmailId());
							emailRecipents.add(emailRecipent);
							logger.debug("...admin...."
									+ adminUser.getUserName());
						}
					} catch (Exception e) {
						logger.trace(" Exception  :" + e);
						logger.error(" Exception  :" + e.getMessage());
					}
					logger.debug(email.getBatchStartTime()+"...Toatal email recipents count...:"
							+emailRecipents.size());
					email.setActionBy(email.getActionBy());
					email.setBatchStartTime(email.getBatchStartTime());
					email.setRecipents(emailRecipents);
					email.setUserName(email.getUserName());
					// The mail is flagged for the user and the admins and carries the canonical
					// cloud name; 200 is set only after sendMail returns.
					email.setToUser(true);
					email.setToAdmins(true);
					email.setCloudName(cloudName);
					cloudMailService.sendMail(cl.getCloud(), email);
					response.setStatus(200);
				}
			}
		} catch (Exception e) {
			response.setStatus(401);
			logger.trace(" BaseException  :" + e);
			logger.error(" BaseException  :" + e.getMessage());
		}
		logger.debug("end sites mail...");
	}

  
}
