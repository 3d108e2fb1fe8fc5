package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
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
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.mt.service.LdapService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.response.DeviceElementResponse;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class DeviceManagementController extends BaseController
{

  private static final String SYNC = "Sync";
  private static final String BKP = "Bkp";
  private static final String BKP_SYNC = "Bkp-Sync";
  private static final String SERVER_AGENT_PREFIX = "2.5.3.4";

  private static Logger logger = LogManager.getLogger(DeviceManagementController.class);

  private static final String CLOUD_NAME = "cloudName";

  private static final String DATA_INTEGRITY_VIOLATION_EXCEPTION = " DataIntegrityViolationException  :";

  private static final String DATA_ACCESS_EXCEPTION = " DataAccessException  :";

  private static final String BASE_EXCEPTION = " BaseException  :";

  private static final String EXCEPTION = " Exception  :";

  private static final String APPLICATION_JSON = "application/json";
  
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
  
  
  @Autowired
  private DeviceManagementService deviceManagementService;
  
  @Autowired
  private UserManagementService managementService;
  
  
  @Autowired
  private LicenseService licenseService;
  
  @Autowired
  private AuthorizationService authorizationService1;
  
  @Autowired
  private CloudMailService cloudMailService;
  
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
      if(!StringUtils.hasText(uuid)){
        throw new BaseException("UUID not found.");
      }
      
      CloudLicenseTo cl =  licenseService.validateLicense(cloudName);
			
			// When checkLicense fails it is expected to have set the response itself, so the
			// method returns null without building a view.
			if(!checkLicense(cl, response)){
				return null;
			}
			// The cloud name and id from the validated license replace the path value for all
			// later calls.
			cloudName=cl.getCloud().getCloudName();
			int cloudId=cl.getCloud().getCloudId();      
      
      String token = request.getHeader("token");
      String userName = request.getHeader("userName");
      // The userName header is Base64-encoded and is decoded only when it is present and
      // non-empty; a null or empty value is passed to authorization unchanged.
      if(org.apache.commons.lang3.StringUtils.isNotEmpty(userName)){
        userName=decodeBase64UTFString(userName);
      }
      if(performAuthorization(cloudId, cloudName, token, response, userName)==false)
      {
          return null;
      }
      
      // A duplicate UUID surfaces as DataIntegrityViolationException and is reported as 409
      // Conflict.
      deviceManagementService.registerUUID(cloudId, cloudName, uuid);
      response.setStatus(HttpServletResponse.SC_CREATED);
      // On success the response has no body, only status 201.
      return null;
    }
    catch (DataIntegrityViolationException e)
    {
      ErrorElement err=createErrorElement(null,"Device UUID already exists.");
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_CONFLICT);
      logger.trace(DATA_INTEGRITY_VIOLATION_EXCEPTION + e);
      logger.error(DATA_INTEGRITY_VIOLATION_EXCEPTION + e.getMessage());
    }
    catch (DataAccessException e)
    { 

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
      // Validation failures, including a blank UUID, are reported as 400 with the exception's
      // error code and message.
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
      
      // Token details are fetched again after performAuthorization has succeeded; a null result or
      // a null user here ends in the generic 500 response.
      AuthorizationTokens authorizationTokens = authorizationService1.getTokenDetailsForToken(cloudId, cloudName, token);
      User user = authorizationTokens.getUser(); 
      
      if(user.isAdmin())
      {
        // getIntHeader returns -1 when the header is absent and throws NumberFormatException when
        // it is not an integer; the exception ends in the 500 response.
        int skipValue = request.getIntHeader("skipValue");
        
        logger.debug(" Skip value for all devices .... "+skipValue);
				
        // Passing a null policy list means the results are not restricted by policy for a full
        // admin. The empty string is the policy type argument.
        List<DeviceElement> devList = deviceManagementService.getAllDevicesWithPagination(cloudId,skipValue,null,"");
      	
	    logger.debug("device list for admin user "+devList.size());
	    devList = updateDeviceNameIfEmpty(cloudId, devList);
	    sortDeviceByName(devList);
	    devices.setDevices(devList);
      } 

      else if (user.isReadOnlyAdmin())
      {
        // A read-only admin sees only devices under the union of their backup and ODB admin
        // policies; both lists may be empty, and the empty list is still passed on to the service.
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

  private void sortDeviceByName(List<DeviceElement> devList) {
	  Collections.sort(devList, new Comparator<DeviceElement>() {
		    @Override
		    public int compare(DeviceElement d1, DeviceElement d2) {
		    	// Order is blocked status first, then device name, then user name, both names
		    	// compared case-insensitively by lowercasing.
		    	if (d1!=null && d2!=null && d1.getDeviceName() != null && d2.getDeviceName() != null && d1.getUserName() != null && d2.getUserName() != null)
		    		return new CompareToBuilder()
		    		.append(getStatus(d1.isBlocked()), getStatus(d2.isBlocked()))
		    	    .append(d1.getDeviceName().toLowerCase(), d2.getDeviceName().toLowerCase())
		    	    .append(d1.getUserName().toLowerCase(), d2.getUserName().toLowerCase())
		    	    .toComparison();
		    	
		    	// Any pair with a null element, device name or user name compares as -1 in both
		    	// directions, which breaks the Comparator contract; Collections.sort may then
		    	// throw IllegalArgumentException or produce an inconsistent order for such lists.
		    	return -1;
		    }
		});
  }

  /**
   * Any device with an empty name gets its UUID as its name, both in storage and in the returned
   * element, so the comparator in sortDeviceByName never sees an empty name from this path.
   * Reading a device list can therefore write to storage. The method returns a new list with the
   * same elements in the same order.
   */
  private List<DeviceElement> updateDeviceNameIfEmpty(int cloudId, List<DeviceElement> devList) {
	  List<DeviceElement> filteredDevList = new ArrayList<>();
	  
	  for(DeviceElement devElement: devList) {
		  // StringUtils.isEmpty here is Spring's version, which treats both null and "" as empty.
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
      // policyType is passed to the service to narrow results for admins and read-only admins.
      // Normal users ignore it.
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
    String deviceNames = request.getHeader("deviceNames");
    logger.debug(" device names .....................  "+deviceNames);
    // A missing deviceNames header makes split throw NullPointerException, which the catch block
    // turns into a 500 error. Terms are split on commas without trimming, so "a, b" yields "a" and
    // " b".
    List<String> list = new ArrayList<String>(Arrays.asList(deviceNames.split(",")));
    
    // Copying the terms through a HashSet removes duplicate search terms but leaves their order
    // unspecified.
    Set<String> removeSet = new HashSet<>();
    removeSet.addAll(list);
    list.clear();
    list.addAll(removeSet);
    
    AuthorizationTokens authorizationTokens = authorizationService1.getTokenDetailsForToken(cloudId, cloudName, token);
    User user = authorizationTokens.getUser();
    if(user.isAdmin())
    {
      List<DeviceElement> devList = deviceManagementService.getAllDevices(cloudId,list,"");
      logger.debug("device list for admin user "+devList.size());
     Collections.sort(devList, new Comparator<DeviceElement>() {
            @Override
            public int compare(DeviceElement d1, DeviceElement d2) {
                // Unlike sortDeviceByName, this comparator has no null checks, so a device with a
                // null name or user name throws NullPointerException and the whole request ends in
                // the generic 500 response.
                return new CompareToBuilder()
                	    .append(getStatus(d1.isBlocked()), getStatus(d2.isBlocked()))
                	    .append(d1.getDeviceName().toLowerCase(), d2.getDeviceName().toLowerCase())
                	    .append(d1.getUserName().toLowerCase(), d2.getUserName().toLowerCase())
                	    .toComparison();
            }
      });
     
     // Collecting into a HashSet removes duplicate DeviceElements but loses the ordering produced
     // by the sort above; the response order follows the set's iteration order.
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
        User deviceUser = managementService.getUserDetails(cloudId,cloudName,deviceElement.getUserName());

	// A device is kept if its owner's backup policy is in the admin's backup policy list, or if
	// the owner's OneDrive, Exchange or SharePoint policy is in the admin's ODB policy list.
	// Devices whose owner cannot be found are dropped.
	if(deviceUser!=null && 
	  ((!CollectionUtils.isEmpty(user.getBackupPoliciesAdmin()) && backupPoliciesAdmin.contains(deviceUser.getPolicyName())) || (!CollectionUtils.isEmpty(user.getOdbPoliciesAdmin()) && 
	  (odbPoliciesAdmin.contains(deviceUser.getOneDrivePolicyName()) || odbPoliciesAdmin.contains(deviceUser.getExchangePolicyName()) || odbPoliciesAdmin.contains(deviceUser.getSpPolicyName()))))) 
	   {
	      devList.add(deviceElement);
	   }

      }
      
      // This clears the list held by the response object before it is replaced; it has no effect
      // on devList.
      devices.getDevices().clear();
      
      Set<DeviceElement> devElementSet = new HashSet<DeviceElement>(devList);
      devList = devElementSet.stream().collect(Collectors.toList());
      devices.setDevices(devList);

    }
    else {
      List<DeviceElement> devList = deviceManagementService.getDevicesForUser(cloudId, user.getUserName(),list,"");
      logger.debug(user.getUserName() +"device list for normal user " + devList.size());
      
      List<DeviceElement> devByOwner = deviceManagementService.getUserDeviceAccessControlByUserName(cloudId,user.getUserName());
      logger.debug(user.getUserName() +"device list for normal user " + devByOwner.size());
      
      if(!CollectionUtils.isEmpty(devByOwner)) {
    	  for(String deviceName : list) {
    		  String devName = deviceName.trim();
    		  logger.debug("....devName..."+devName);
    		  // Matching here is a case-insensitive substring test, so a search term such as "lap"
    		  // also returns "Laptop-01"; a device with a null name throws NullPointerException.
    		  List<DeviceElement> filteredDevice = devByOwner.stream().
    				  filter(dev -> dev.getDeviceName().toLowerCase().contains(devName.toLowerCase())).collect(Collectors.toList());
    		  
    		  logger.debug("......filteredDevice....."+ filteredDevice.size());
    		  
    		  if(!CollectionUtils.isEmpty(filteredDevice)) {
    			  // Devices the user can reach through access control are appended to the user's
    			  // own devices, so the same device can appear twice until the set conversion
    			  // below removes duplicates.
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
  // Going through a HashSet drops duplicates (per DeviceElement equals/hashCode) but also discards
  // the sort just applied, so the returned order is unspecified; sorting must come after this step
  // if order matters.
  devList = devElementSet.stream().collect(Collectors.toList());
  devices.setDevices(devList);
    }
    
      logger.debug("...devices..."+devices.getDevices().size());
      response.setStatus(HttpServletResponse.SC_OK);
      
      // The status is set both on the servlet response and inside the JSON payload.
      return toJSON(HttpServletResponse.SC_OK, devices);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      logger.trace(EXCEPTION + e);
      logger.error(EXCEPTION + e.getMessage());
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      // On failure the body is the JSON error produced for code 1203, while the HTTP status is
      // 500.
      return toJSON(1203);
    }
  }

  
}
