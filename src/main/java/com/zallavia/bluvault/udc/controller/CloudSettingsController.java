/*
 * Spring MVC controller that serves HTTP endpoints for one cloud's settings: cloud lookup and
 * reload, license details, external storage credentials, cloud properties, SMTP settings and
 * sample-file records. Most handlers follow one fixed order: resolve the license from the path
 * cloud name through licenseService, stop if checkLicense rejects it, read the token and userName
 * headers, Base64-decode the user name, run performAuthorization, then call CloudSettingsService.
 * Write handlers then record an AuditHistoryService entry. Results go back mainly as status codes
 * set directly on the HttpServletResponse, and read handlers return a ModelAndView for the
 * "jsonview" view. The handlers share only the static logger, the string constants and the
 * injected services.
 */
package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.service.CloudSettingsService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.CloudDiskUsageService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.service.UpgradeService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.CloudCredentialElement;
import com.zallavia.paracloud.element.CloudCredentialListElement;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.CloudRegistrationElement;
import com.zallavia.paracloud.element.LicenseElement;
import com.zallavia.paracloud.element.RwSampleFileElement;
import com.zallavia.paracloud.element.SmtpElement;
import com.zallavia.paracloud.element.UpgradeRequestElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.CloudPluginDetails;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Handlers call checkLicense, performAuthorization, getAuthToken, decodeBase64UTFString and
 * createErrorElement without defining them, so these come through BaseController. Each handler
 * reports its outcome by setting the response status itself.
 */
@Controller
public class CloudSettingsController extends BaseController {
    
  /**
   * One logger is shared by all requests. Messages are built by string concatenation even at trace
   * and debug level, so the text is assembled whether or not that level is enabled.
   */
  private static Logger logger = LogManager.getLogger(CloudSettingsController.class);
  /**
   * The value that the "key" request header must match exactly, with case-sensitive equals, for
   * loadCloud and pingCloud to go ahead.
   */
  private  static final String HEADER_KEY = "reloadKey"; 
  
  @Autowired
  private LicenseService licenseService;
  
  @Autowired
  private CloudSettingsService cloudSettingService;
  
  @Autowired
  private UserManagementService managementService;
  
  @Autowired
  CloudDiskUsageService cloudDiskUsageService;
  
  @Autowired UpgradeService upgradeService;
  
  @Autowired
  private AuthorizationService authorizationServices;
  
  @Autowired
  private AuditHistoryService auditHistoryService;
  
  @Autowired
  CloudConfigRegistry registry;
  
  /**
   * Prefix for exception log lines, followed either by the exception's toString (at trace level)
   * or by only its message (at error level).
   */
  private static final String EXCEPTION = " Exception  :";
  
  /**
   * Reload trigger for one cloud. It checks the key header, resolves the cloud by name,
   * reinitialises the license service's cloud mappings and then validates the caller's token.
   * Reinitialisation runs as soon as the name resolves, before the token check, so a request with
   * the right key but a rejected token still causes it.
   */
  @RequestMapping(value = "/load/all/cloud/{cloud}", method = RequestMethod.POST)  
  public void loadCloud(@PathVariable("cloud") String cloud, HttpServletRequest request,
      HttpServletResponse response) {
    logger.trace("Entering CloudSettingsController.loadCloud");
    // A missing header gives null here. Calling equals on the constant handles that null and turns
    // it into a 400.
    String key = request.getHeader("key");
    if(!HEADER_KEY.equals(key)){
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }
    // An unknown cloud name gives null and a 400, and nothing is reinitialised.
    Cloud cloud2 = licenseService.getCloudDetails(cloud);
    if(cloud2 == null) {
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }
    // This call is outside the try block, so an exception from it is not turned into a 500 here
    // and passes up to Spring.
    licenseService.reInitialiseCloudMappings();
    try {
      int cloudId = cloud2.getCloudId();
      String cloudName = cloud2.getCloudName();
      String token = request.getHeader("token");
      String userName = request.getHeader("userName");
      // The header name is used exactly as spelled. All three header values are passed unchanged,
      // null when absent, to getAuthToken.
      String azrToken = request.getHeader("azuretToken");
      // When getAuthToken returns false the handler returns at once without setting any status in
      // this method.
      if(!getAuthToken(cloudName, cloudId, token, response, userName,azrToken)) {
        return;
      }
    } catch (Exception e) {
      logger.error(" @@@@@ Exception inside loadcloud forceReinitialiseDiskSpace "+e);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }
    
    
      // Reached only when the key, the cloud lookup and the token check have all passed.
      response.setStatus(HttpServletResponse.SC_OK);
  } 
    
    /**
     * Retired endpoint: it ignores the request body and always answers 410 Gone.
     */
    @RequestMapping(value = "/cloud/clients/version", method = RequestMethod.POST)
    public void updateVersion(@RequestBody UpgradeRequestElement upgradeRequestElement,
	   HttpServletRequest request, HttpServletResponse response) {
	logger.trace("Entering CloudSettingsController.updateVersion");
	logger.debug("calling updateVersion ...");
	response.setStatus(HttpServletResponse.SC_GONE);
  }  

  /**
   * Plain liveness check: it only compares the key header against HEADER_KEY and answers 200 or
   * 400, without touching any service.
   */
  @RequestMapping(value = "/ping/", method = RequestMethod.GET)  
  public void pingCloud(HttpServletRequest request, HttpServletResponse response) {
    logger.debug("Entering CloudSettingsController.pingCloud");
    try {
      String key = request.getHeader("key");
      // StringUtils.isEmpty is true for both null and "", so a missing header and a blank header
      // both give 400.
      if(StringUtils.isEmpty(key) || (!key.equals(HEADER_KEY))){
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }
      
        response.setStatus(HttpServletResponse.SC_OK);
        
    }catch (Exception e) {
      logger.trace(EXCEPTION + e);
      logger.error(EXCEPTION + e.getMessage());
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    }
  }
 
  /**
   * Per-cloud ping. Unlike pingCloud it ignores the key header and instead requires the cloud to
   * exist and the token headers to pass getAuthToken.
   */
  @RequestMapping(value = "/{cloudName}/ping/", method = RequestMethod.GET)  
  public void pingLatestCloud(@PathVariable("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response) {
    logger.debug("Entering CloudSettingsController.pingCloudLatest..."+cloudName);
    try {
      //get cloud id from cloud name
      Cloud cloud2 = licenseService.getCloudDetails(cloudName);
      if(cloud2 == null) {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }
      int cloudId = cloud2.getCloudId();
      
      String token = request.getHeader("token");
      String userName = request.getHeader("userName");
      String azrToken = request.getHeader("azuretToken");
      // Validate
      if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
        return;
      }
      
      // success
      response.setStatus(HttpServletResponse.SC_OK);
        
    }catch (Exception e) {
      logger.trace(EXCEPTION + e);
      logger.error(EXCEPTION + e.getMessage());
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    }
  }
  
  
/**
 * Returns the cloud's license element. It needs a non-empty name, a license element, a passing
 * checkLicense and a valid token, in that order. It picks an XML or JSON view and copies three
 * license limits into response headers.
 */
@Deprecated
@RequestMapping(value = "/api/license/info/{cloudName}", method = RequestMethod.GET)  
  public ModelAndView getLicenseDetailsForCloud(@PathVariable("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response) {
    logger.trace("Inside getLicenseDetailsForCloud");
    ModelAndView modelAndView = null;
    LicenseElement licenseElement = null;
    try {
      // A BaseException carries its own HTTP status, which the catch block below copies to the
      // response through getErrorStatus.
      if(StringUtils.isEmpty(cloudName)) {
	throw new BaseException("Invalid cloudname", HttpServletResponse.SC_BAD_REQUEST);
      }
      licenseElement  = licenseService.getLicenceElementForCloud(cloudName);
      if(licenseElement == null) {
	throw new BaseException("Invalid license element", HttpServletResponse.SC_BAD_REQUEST);
      }
      
	// validateLicense is called after getLicenceElementForCloud. An invalid license therefore
	// still costs one lookup first, and it ends in whatever status checkLicense sets.
	CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if(!checkLicense(cl, response)){
        // Returning a null ModelAndView tells Spring MVC the response is already complete, so no
        // view is rendered.
        return null;
      }
      
      // The cloud id is taken from the validated license, not from a separate cloud lookup as in
      // pingLatestCloud.
      int cloudId = cl.getCloud().getCloudId();

      
      String token = request.getHeader("token");
      String userName = request.getHeader("userName");
      String azrToken = request.getHeader("azuretToken");
      
      // Validate
      if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
        return null;
      }
      
      // success
      response.setStatus(HttpServletResponse.SC_OK);    

      modelAndView = new ModelAndView();

		// The view is chosen from the request's Content-Type, not from Accept, with a
		// case-insensitive exact match. "APPLICATION/XML" selects xmlview, but "application/xml;
		// charset=UTF-8" does not match and falls back to jsonview.
		if ("application/xml".equalsIgnoreCase(request.getHeader("Content-Type"))) {
			logger.trace("since the Content-Type is application/xml so will return XML");
			modelAndView.setViewName("xmlview");
		} else {
			logger.trace("since the Content-Type is NOT application/xml so will return JSON");
			modelAndView.setViewName("jsonview");
		}
      
      // The limits are also sent as headers in their String.valueOf form. For example, a sync
      // limit of 25 gives the header noOfUsersAllowedWithSync: 25.
      response.setHeader("noOfUsersAllowedWithSync", String.valueOf(licenseElement.getNoOfUsersAllowedWithSync()));
      response.setHeader("noOfUsersAllowedWithBackup", String.valueOf(licenseElement.getNoOfUsersAllowedWithBackup()));
      response.setHeader("enableMedia", String.valueOf(licenseElement.getEnableMedia()));
      modelAndView.addObject(licenseElement);
      

    }catch(BaseException baseException) {
      logger.trace(" BaseException  :" + baseException);
      logger.error("Inside getLicenseDetailsForCloud baseexception " + baseException.getMessage());
      response.setStatus(baseException.getErrorStatus());
    }catch(Exception e) {
      logger.trace("Inside getLicenseDetailsForCloud exception : " + e);
      logger.error(EXCEPTION + e.getMessage());
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    // Null when the failure came before the ModelAndView was created, so an error response carries
    // no view body.
    return modelAndView;
  }

  /**
   * Builds one CloudPluginDetails per name and attaches them to the cloud. Duplicate names
   * collapse only if CloudPluginDetails defines equals and hashCode over its fields. An empty
   * input list leaves the cloud's existing plugin list untouched, while a non-empty one replaces
   * it with a fresh list in HashSet iteration order, not input order.
   */
  private void addPluginDetails(List<String> pluginDetails, Cloud cloud) {
    Set<CloudPluginDetails> cloudPluginDetailsSet = new HashSet<CloudPluginDetails>();
    CloudPluginDetails cloudPluginDetails;
    for (String pluginName : pluginDetails) {
      cloudPluginDetails = new CloudPluginDetails();
      cloudPluginDetails.setPluginName(pluginName);
      cloudPluginDetailsSet.add(cloudPluginDetails);
    }
    if (!cloudPluginDetailsSet.isEmpty()) {
      cloud.setCloudPluginDetails(new ArrayList<CloudPluginDetails>());
      cloud.getCloudPluginDetails().addAll(cloudPluginDetailsSet);
    }
  }

  /**
   * Same pattern as addPluginDetails, for customisable-detail names: the result goes through a
   * set, and the cloud's list is replaced only when at least one name was given.
   */
  private void addCustomisableDetails(List<String> customisableDetails, Cloud cloud) {
    Set<CloudCustomisableDetails> cloudPluginDetailsSet = new HashSet<CloudCustomisableDetails>();
    CloudCustomisableDetails cloudCustomisableDetails;
    for (String customizableName : customisableDetails) {
      cloudCustomisableDetails = new CloudCustomisableDetails();
      cloudCustomisableDetails.setName(customizableName);
      cloudPluginDetailsSet.add(cloudCustomisableDetails);
    }
    if (!cloudPluginDetailsSet.isEmpty()) {
      cloud.setCloudCustomisableDetails(new ArrayList<CloudCustomisableDetails>());
      cloud.getCloudCustomisableDetails().addAll(cloudPluginDetailsSet);
    }
  }

  /**
   * Builds an active administrator User. The last-modified timestamp is the current epoch
   * milliseconds as a decimal string; for example, 1700000000000 is stored as "1700000000000". The
   * password argument is put into the hash field exactly as received, with no hashing in this
   * method.
   */
  protected User createFirstUser(String userName, String password, boolean syncEnabled,
      boolean backupEnabled, String emailId, boolean shareEnabled) {
    User user = new User();
    user.setActive(true);
    user.setAdmin(true);

    user.setEmailId(emailId);
    user.setLastModifiedTimestamp(String.valueOf(System.currentTimeMillis()));
    user.setUserName(userName);
    user.setPasswdHash(password);
    user.setBackupEnabled(true);
    user.setSyncEnabled(true);
    user.setShareEnabled(true);
    return user;
  }
 

  /**
   * Maps a registration element field by field onto a new Cloud marked with status code "ACTIVE".
   * It returns the new object without saving it.
   */
  private Cloud convertElementToCloudAndAssociateDB(CloudRegistrationElement cloudRegistrationElement) {
    Cloud cloud = new Cloud();
    cloud.setCloudName(cloudRegistrationElement.getCloudName());
    
    cloud.setCloudRegistrationUUId(cloudRegistrationElement.getCloudUUID());
    
    cloud.setCloudSizeAllowed(cloudRegistrationElement.getCloudSizeAllowed());
    cloud.setNoOfBackupUsersAllowed(cloudRegistrationElement.getNoOfUsersAllowedWithBackup());
    cloud.setNoOfSyncUsersAllowed(cloudRegistrationElement.getNoOfUsersAllowedWithSync());
    
    cloud.setVersioningEnabled(cloudRegistrationElement.getVersionsAllowed());
    cloud.setContentSearchEnabled(cloudRegistrationElement.getContentSearchAllowed());
    
    cloud.setNoOfMiniCloudsAllowed(cloudRegistrationElement.getNoOfMiniCloudsAllowed());
    cloud.setNoOfUsersAllowed(cloudRegistrationElement.getTotalNoOfUsers());
    
    cloud.setStatusCode("ACTIVE");
    
    // A failure while copying the validity period is only logged, so the cloud is still returned
    // without that value.
    try {
    	cloud.setValidityPeriod(cloudRegistrationElement.getValidityPeriod());
    	
    } catch (Exception e) {
      logger.trace(EXCEPTION + e);
      logger.error(EXCEPTION + e.getMessage());
    }
    String devicesAllowed = "NEED TO CLEAN API";
    int devices = Integer.parseInt(devicesAllowed);
    cloud.setNoOfDevicesAllowed(devices);
    
    cloud.setExternalStorageAllowed(cloudRegistrationElement.getExternalStorageAllowed());
    
    cloud.setNoOfDevicesAllowed(cloudRegistrationElement.getMaxDevicePerUser());
    cloud.setEnableMedia(cloudRegistrationElement.getEnableMedia());
    
    
    cloud.setPci(cloudRegistrationElement.getPci());
    cloud.setIm1(cloudRegistrationElement.getIm1());
    cloud.setIm2(cloudRegistrationElement.getIm2());
    cloud.setIm3(cloudRegistrationElement.getIm3());
    return cloud;
  }

  
  /**
   * Older credential-save endpoint. After the license and authorization checks it copies the
   * request element into a CloudCredentials, derives the provider from the credential's own cloud
   * name and saves it. On success it writes a CLOUD_CREATE audit entry.
   */
  @Deprecated
  @RequestMapping(value = "cloud/{cloudName}/save/cloudCredentials/", method = RequestMethod.POST)
	public void saveCloudCredentials(@PathVariable("cloudName") String cloudName,
			@RequestBody CloudCredentialElement cloudCredentialElement, HttpServletRequest request,
			HttpServletResponse response) {
    
	  logger.debug("calling savecloudCredentials ..." + cloudCredentialElement.getCloudName());
	  try{
	    CloudLicenseTo cl = licenseService.validateLicense(cloudName);
	    if(!checkLicense(cl, response)){
	      return;
	    }
	    
	    // An empty User is handed to the six-argument performAuthorization, and its user name is
	    // read afterwards for the audit entry.
	    User currentUser = new User();
	      //get cloud id from cloud name
	      int cloudId = cl.getCloud().getCloudId();
	      
	      String token = request.getHeader("token");
	      String userName = request.getHeader("userName");
	      // Only a non-empty header is decoded, so a missing userName reaches performAuthorization
	      // as null.
	      if(StringUtils.isNotEmpty(userName)) {
	        userName = decodeBase64UTFString(userName);
	      }
	      
	      if (!performAuthorization(cloudId, cloudName, token, currentUser, response, userName)) {
	        return;
	      }
	      CloudCredentials cloudCredentials = new CloudCredentials();
	      // Spring BeanUtils copies every property whose name and type match between the two
	      // classes. The provider is then derived from the copied cloudName field, which is the
	      // storage type, not the path cloud name.
	      BeanUtils.copyProperties(cloudCredentialElement, cloudCredentials);
	      String provider = getProvider(cloudCredentials.getCloudName());
	      cloudCredentials.setProvider(provider);
	      logger.info("displayName: {}" , cloudCredentials.getStorageDisplayName());
	      // The fallback display name only feeds the audit text. The saved credentials keep
	      // whatever display name was copied, including an empty one.
	      String displayName = cloudCredentials.getStorageDisplayName();
	      if(StringUtils.isEmpty(displayName)) {
	        logger.info("displayName is empty, so setting it to cloud name: {}" , cloudCredentials.getCloudName());
	        displayName = cloudCredentials.getCloudName();
	      }
	      // The save uses the path cloudName as received, not the name stored on the license's
	      // cloud.
	      boolean isSaveSuccess = cloudSettingService.saveCloudCredentials(cloudName, cloudId, cloudCredentials);
	      if(isSaveSuccess){
	        // The audit detail joins the display name and the identity. For example, display name
	        // "Archive" with identity "acct1" is recorded as "Archive, identity: acct1".
	        auditHistoryService.saveStatisticToDatabase(cl.getCloud().getCloudId(), cloudName, "created cloud type: ",
	              currentUser.getUserName(), displayName+", identity: "+cloudCredentials.getIdentity(), "Portal", System.currentTimeMillis(), PCActionTypes.CLOUD_CREATE.getActionTypeValue());
          response.setStatus(HttpServletResponse.SC_OK);
	      }else{
	        // A false result from the service is reported as 500. The versioned create endpoint
	        // reports the same case as 406.
	        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	      }
	      
	  }catch (Exception e) {
	    logger.trace(EXCEPTION + e);
	    logger.error("Error failed to save external storage authentication ..." + e.getMessage());
	    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	  }
	  logger.debug("end of calling savecloudCredentials ");
	}

  /**
   * Maps a storage type name to its provider string by case-insensitive comparison. For example,
   * "S3" gives "s3" and "B2" gives "b2". Any name not in the chain, null included, gives the empty
   * string, because equalsIgnoreCase returns false for null.
   */
  private String getProvider(String cloudName) {
    String provider = "";
    if("azureblob".equalsIgnoreCase(cloudName)) {
      provider = "azureblob";
    }else if("amazon".equalsIgnoreCase(cloudName)) {
      provider = "aws-s3";
    }else if("ibmCloud".equalsIgnoreCase(cloudName)) {
      provider = "swift";
    }else if("s3".equalsIgnoreCase(cloudName)) {
      provider = "s3";
    }else if("b2".equalsIgnoreCase(cloudName)){
      provider = "b2";
    }
    return provider;
  }
  
  /**
   * Older listing endpoint. It returns every stored credential for the cloud, sorted by storage
   * type name, and answers 200 even when the list is empty.
   */
  @Deprecated
  @RequestMapping(value = "cloud/{cloudName}/cc/all", method = RequestMethod.GET)
	public ModelAndView getAllCloudCredentials(@PathVariable("cloudName") String cloudName1, 
	    HttpServletRequest request, HttpServletResponse response) {
    String cloudName = cloudName1;
	  
	  ModelAndView modelAndView = new ModelAndView();
	  CloudCredentialListElement cc = new CloudCredentialListElement();
	  modelAndView.setViewName("jsonview");
	  try {
	    CloudLicenseTo cl = licenseService.validateLicense(cloudName);
	    if (!checkLicense(cl, response)) {
	      return null;
	    }
	     // From here on the stored cloud name replaces the path value, so authorization sees the
	     // canonical name even if the path used different case.
	     cloudName = cl.getCloud().getCloudName();
	    int cloudId = cl.getCloud().getCloudId();
	    
	    String token = request.getHeader("token");
	    String userName = request.getHeader("userName");
	    if(StringUtils.isNotEmpty(userName)) {
	      userName = decodeBase64UTFString(userName);
	    }
	    
	    if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
	      return null;
	    }
	    List<CloudCredentialElement> list = cloudSettingService.getAllCloudCredentials(cloudId);
	    // Removes every null element. The service's list must be modifiable; otherwise this throws
	    // and the request ends in the 500 branch.
	    list.removeAll(Collections.singleton(null));
	    // Sorts by lower-cased storage type name. For example, "b2", "S3" and "local" come out as
	    // "b2", "local", "S3". Null elements were removed above, so the -1 branch only covers
	    // elements whose cloud name is null.
	    Collections.sort(list, new Comparator<CloudCredentialElement>(){
        @Override
        public int compare(CloudCredentialElement u1, CloudCredentialElement u2) {
          if(u1 == null || u2 == null || u1.getCloudName() == null || u2.getCloudName() == null) {
            return -1;
          }
          return  new CompareToBuilder().append(u1.getCloudName().toLowerCase(),u2.getCloudName().toLowerCase()).toComparison();
        }
      });
      cc.setCloudCredentialElements(list);
      modelAndView.addObject(cc);
	    response.setStatus(HttpServletResponse.SC_OK);
	  } catch (Exception e) {
	    logger.trace(EXCEPTION + e);
	    logger.error(EXCEPTION + e.getMessage());
	    // On failure the body holds an error element built with no code or message, alongside the
	    // 500 status.
	    ErrorElement err = createErrorElement(null, null);
	    modelAndView.addObject(err);
	    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	  }
	  return modelAndView;
	}
	
	
	
	  
	/**
	 * Older delete endpoint that takes the identity from a request header. The identity is checked
	 * before authorization, so a missing header gives 400 even for an unauthenticated caller. The
	 * service result is not checked, so the audit entry and 200 follow any call that does not
	 * throw.
	 */
	@Deprecated
	  @RequestMapping(value = "cloud/{cloudName}/cc/delete/", method = RequestMethod.POST)
	  public void deleteCloudCredentials(@PathVariable("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response) {
	    logger.debug("calling deletecloudCredentials test ...");
	    try{
	      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
	        if(!checkLicense(cl, response)){
	          return;
	        }
	        logger.debug("calling deletecloudCredentials test1 ..." +request.getHeader("identity"));
	        String identity = request.getHeader("identity");
	        if(StringUtils.isEmpty(identity)){
	          response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
	          return;
	        }
	        
	        User currentUser = new User();
	          //get cloud id from cloud name
	          int cloudId = cl.getCloud().getCloudId();
	          
	          String token = request.getHeader("token");
	          String userName = request.getHeader("userName");
	          if(StringUtils.isNotEmpty(userName)) {
  	          userName = decodeBase64UTFString(userName);
  	        }
	          
	          if (!performAuthorization(cloudId, cloudName, token, currentUser, response, userName)) {
	            return;
	          }
	          logger.debug("befor deletecloudCredentials ..."+identity);
	          // The service receives the stored cloud name. The audit entry on the next line
	          // records the path cloudName instead.
	          cloudSettingService.deleteCloudCredentials(cl.getCloud().getCloudName(), cl.getCloud().getCloudId(), identity);
	          auditHistoryService.saveStatisticToDatabase(cl.getCloud().getCloudId(), cloudName, "deleted cloud for identity:",
	              currentUser.getUserName(), identity, "Portal", System.currentTimeMillis(), PCActionTypes.CLOUD_DELETE.getActionTypeValue());
	          
            response.setStatus(HttpServletResponse.SC_OK);
	    }catch (Exception e) {
	      logger.trace(EXCEPTION + e);
	      logger.error(EXCEPTION + e.getMessage());
	            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	    }
	  }
	
	/**
	 * Saves cloud properties without an admin check and without an audit entry, unlike the PUT
	 * editCloudProperties. Only BaseException is caught here, so other runtime exceptions leave
	 * the method to Spring's own handling.
	 */
	@RequestMapping(value = "cloud/{cloudName}/save/cloudprops/", method = RequestMethod.POST)
	  public void saveCloudProperties(@PathVariable("cloudName") String cloudName1, @RequestBody CloudPropertyElement cloudPropElement, HttpServletRequest request, HttpServletResponse response) {
	    String cloudName = cloudName1;
	    logger.debug("calling cloudprop/save..."+cloudPropElement.getAzureVM());
	    try{
	      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
	      if (!checkLicense(cl, response)) {
	        return;
	      }
  	      int cloudId = cl.getCloud().getCloudId();
	        
	        String token = request.getHeader("token");
	        String userName = request.getHeader("userName");
	        
	        if(StringUtils.isNotEmpty(userName)) {
                userName = decodeBase64UTFString(userName);
            }
	        // The name is switched to the stored one before authorization, the same as in the
	        // other versioned handlers.
	        cloudName = cl.getCloud().getCloudName();
	        if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
	          return;
	        }
    	  cloudSettingService.saveCloudProperties(cloudId, cloudPropElement);
        response.setStatus(HttpServletResponse.SC_OK);
	      
	    }catch(BaseException e) {
	      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	      logger.error("Error failed to cloudprop/save ..."+e);
          logger.debug("Error failed to save cloud props ..." + e.getMessage());
	    }
	    logger.debug("end of calling save cloud props ...");
	  }
	
	
	/**
	 * Reads the cloud's properties through a POST request. When the service returns null the
	 * response is 500 with an empty jsonview model; otherwise the element is returned as loaded.
	 */
	@RequestMapping(value = "cloud/{cloudName}/get/cloudprops/", method = RequestMethod.POST)
	  public ModelAndView getCloudProperties(@PathVariable("cloudName") String cloudName1, HttpServletRequest request, HttpServletResponse response) {
	    String cloudName = cloudName1;
	    logger.debug("calling cloudprop/get...");
	    ModelAndView modelAndView = new ModelAndView();
	    modelAndView.setViewName("jsonview");
	    try{
	       CloudLicenseTo cl = licenseService.validateLicense(cloudName);
	       if (!checkLicense(cl, response)) {
               return null;
           }
	       int cloudId = cl.getCloud().getCloudId();
	         
	         String token = request.getHeader("token");
	         String userName = request.getHeader("userName");
	         
	         if(StringUtils.isNotEmpty(userName)) {
	             userName = decodeBase64UTFString(userName);
	         }
	         cloudName = cl.getCloud().getCloudName();
	         
	         if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
	           return null;
	         }
      CloudPropertyElement cloudPropertyElement = cloudSettingService.getCloudPropertyElement(cloudId);
      if(cloudPropertyElement != null) {
        response.setStatus(HttpServletResponse.SC_OK);
        modelAndView.addObject(cloudPropertyElement);
      }else {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
	      
	    }catch(BaseException e) {
	      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	      logger.error("Error failed to getcloud props ..."+e);
          logger.debug("Error failed to /cloudprop/get ..." + e.getMessage());
	    }
	    logger.debug("end of calling save cloudprop ...");
	    return modelAndView;
	  }
	

      /**
       * Saves SMTP settings. It first requires the token's user to be an administrator, answering
       * 403 otherwise, and then runs the normal authorization. The acting user's name is passed to
       * the service.
       */
      @RequestMapping(value = "cloud/{cloudName}/save/smtp/", method = RequestMethod.POST)
      public void saveSmtpCredentials(@PathVariable("cloudName") String cloudName1, @RequestBody SmtpElement smtpElement,
              HttpServletRequest request, HttpServletResponse response) {
          String cloudName = cloudName1;
          logger.debug("calling smtp/save..." + smtpElement.getFromEmail());
          try {
              CloudLicenseTo cl = licenseService.validateLicense(cloudName);
              if (!checkLicense(cl, response)) {
                  return;
              }

              User currentUser = new User();
              int cloudId = cl.getCloud().getCloudId();

              String token = request.getHeader("token");
              String userName = request.getHeader("userName");
              if (StringUtils.isNotEmpty(userName)) {
                  userName = decodeBase64UTFString(userName);
              }
              cloudName = cl.getCloud().getCloudName();
              // The admin check looks up the token directly through AuthorizationService, before
              // performAuthorization has run.
              if(!authorizationServices.getTokenDetailsForToken(cloudId, cloudName, token).getUser().isAdmin()){
                  logger.debug("not a  admin user so return");
                  response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                  return;
             }
              
              if (!performAuthorization(cloudId, cloudName, token, currentUser, response, userName)) {
              return;
              }
          // currentUser was filled during performAuthorization, so its name is available here and
          // is handed to the service as the acting user.
          logger.debug(smtpElement.getSmtpAuth()+" currentUser >>>>>>>>>>>"+currentUser.getUserName());
              cloudSettingService.saveSmtpCredentials(cloudId, smtpElement, currentUser.getUserName());
              response.setStatus(HttpServletResponse.SC_OK);

              
            }catch (BaseException e) {
              response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
              logger.error("Error failed to save smtp ..."+e);
              logger.debug("Error failed to /smtp/save ..." + e.getMessage());
            }
          logger.debug("end of calling /smtp/save ...");
      }


      /**
       * Returns the stored SMTP settings to any caller that passes authorization, with no admin
       * check. A null result from the service gives 500.
       */
      @RequestMapping(value = "cloud/{cloudName}/get/smtp/", method = RequestMethod.POST)
      public ModelAndView getSmtpCredentials(@PathVariable("cloudName") String cloudName1, HttpServletRequest request, HttpServletResponse response) {
          String cloudName = cloudName1;
          logger.debug("calling smtp/get...");
          ModelAndView modelAndView = new ModelAndView();
          modelAndView.setViewName("jsonview");
          try{
             CloudLicenseTo cl = licenseService.validateLicense(cloudName);
             if (!checkLicense(cl, response)) {
                 return null;
             }
             int cloudId = cl.getCloud().getCloudId();
               
               String token = request.getHeader("token");
               String userName = request.getHeader("userName");
               
               if(StringUtils.isNotEmpty(userName)) {
                   userName = decodeBase64UTFString(userName);
               }
               cloudName = cl.getCloud().getCloudName();
               
               if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
                 return null;
               }
              SmtpElement smtpElement = cloudSettingService.getSmtpElement(cloudId);
            if(smtpElement != null) {
              response.setStatus(HttpServletResponse.SC_OK);
              modelAndView.addObject(smtpElement);
            }else {
              response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }

          }catch(BaseException e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            logger.error("Error failed to gettingsmtp ..."+e);
            logger.debug("Error failed to gettingSmtp ..." + e.getMessage());
          }
          logger.debug("end of calling gettin smtp ...");
          return modelAndView;
      }

      
  /**
   * Versioned credential creation. It follows the same steps as saveCloudCredentials but calls
   * createCloudCredentials, answers 406 when the service refuses, and records the storage type
   * name in the audit entry.
   */
  @RequestMapping(value = "{version}/cloud/{cloudName}/cloudCredentials/", method = RequestMethod.POST)
  public void createCloudCredentials(@PathVariable("version") String version, @PathVariable("cloudName") String cloudName1,
      @RequestBody CloudCredentialElement cloudCredentialElement, HttpServletRequest request, HttpServletResponse response) {

    logger.debug("calling savecloudCredentials ..." + cloudCredentialElement.getCloudName());
    String cloudName = cloudName1;
    try {
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        return;
      }

      User currentUser = new User();
      int cloudId = cl.getCloud().getCloudId();
      String token = request.getHeader("token");
      String userName = request.getHeader("userName");
      if (StringUtils.isNotEmpty(userName)) {
        userName = decodeBase64UTFString(userName);
      }
      cloudName = cl.getCloud().getCloudName();
      if (!performAuthorization(cloudId, cloudName, token, currentUser, response, userName)) {
        return;
      }
      CloudCredentials cloudCredentials = new CloudCredentials();
      BeanUtils.copyProperties(cloudCredentialElement, cloudCredentials);
      String provider = getProvider(cloudCredentials.getCloudName());
      cloudCredentials.setProvider(provider);
      boolean isSaveSuccess = cloudSettingService.createCloudCredentials(cloudId, cloudCredentials);
      if (isSaveSuccess) {
        // The 200 is set before the audit write. If the audit call throws, the catch below changes
        // the status to 500 even though the credentials are already stored.
        response.setStatus(HttpServletResponse.SC_OK);
        auditHistoryService.saveStatisticToDatabase(cl.getCloud().getCloudId(), cloudName, "created cloud ",
            currentUser.getUserName(), cloudCredentials.getCloudName(), "Portal", System.currentTimeMillis(), PCActionTypes.CLOUD_CREATE.getActionTypeValue());
      } else {
        response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
      }

    } catch (Exception e) {
      logger.trace(EXCEPTION + e);
      logger.error("Error failed to save external storage authentication ..." + e.getMessage());
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    logger.debug("end of calling savecloudCredentials ");
  }
    
    
    /**
     * Versioned credential update. The request body is copied into a CloudCredentials with its
     * provider derived as for creation. A true result from editCloudCredentials gives 200 and a
     * CLOUD_UPDATE audit entry, and false gives 406.
     */
    @RequestMapping(value = "{version}/cloud/{cloudName}/cloudCredentials/{identity}", method = RequestMethod.PUT)
    public void edditCloudCredentials(@PathVariable("version") String version,
	  @PathVariable("identity") String identity,
	  @PathVariable("cloudName") String cloudName1, @RequestBody CloudCredentialElement cloudCredentialElement,
	  HttpServletRequest request, HttpServletResponse response) {

	logger.debug("calling editcloudCredentials ..." + cloudCredentialElement.getCloudName());
	String cloudName= cloudName1;
	try {
	    CloudLicenseTo cl = licenseService.validateLicense(cloudName);
	    if (!checkLicense(cl, response)) {
		return;
	    }

	    User currentUser = new User();
	    // get cloud id from cloud name
	    int cloudId = cl.getCloud().getCloudId();

	    String token = request.getHeader("token");
	    String userName = request.getHeader("userName");
	    if (StringUtils.isNotEmpty(userName)) {
		userName = decodeBase64UTFString(userName);
	    }
	    cloudName = cl.getCloud().getCloudName();
	    if (!performAuthorization(cloudId, cloudName, token, currentUser, response, userName)) {
		return;
	    }
	    CloudCredentials cloudCredentials = new CloudCredentials();
	    BeanUtils.copyProperties(cloudCredentialElement, cloudCredentials);
	    String provider = getProvider(cloudCredentials.getCloudName());
	    cloudCredentials.setProvider(provider);
	    boolean isSaveSuccess = cloudSettingService.editCloudCredentials(cloudId, cloudCredentials);
	    if (isSaveSuccess) {
		response.setStatus(HttpServletResponse.SC_OK);
		auditHistoryService.saveStatisticToDatabase(cl.getCloud().getCloudId(), cloudName, "edited cloud ",
			currentUser.getUserName(), cloudCredentials.getCloudName(), "Portal", System.currentTimeMillis(), PCActionTypes.CLOUD_UPDATE.getActionTypeValue());
	    } else {
		response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
	    }

	} catch (Exception e) {
	    logger.trace(EXCEPTION + e);
	    logger.error("Error failed to edit external storage authentication ..." + e.getMessage());
	    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}
	logger.debug("end of calling editcloudCredentials ");
    }
    
    
    
    /**
     * Versioned listing. It sorts like getAllCloudCredentials, but an empty or all-null list gives
     * 406 with no body object instead of 200.
     */
    @RequestMapping(value = "{version}/cloud/{cloudName}/cloudCredentials/", method = RequestMethod.GET)
    public ModelAndView getAllCloudCredentialList(@PathVariable("cloudName") String cloudName1, HttpServletRequest request,
	  HttpServletResponse response) {
	String cloudName= cloudName1;
	ModelAndView modelAndView = new ModelAndView();
	CloudCredentialListElement cc = new CloudCredentialListElement();
	modelAndView.setViewName("jsonview");
	try {
	    CloudLicenseTo cl = licenseService.validateLicense(cloudName);
	    if (!checkLicense(cl, response)) {
		return null;
	    }
	    cloudName= cl.getCloud().getCloudName();
	    int cloudId = cl.getCloud().getCloudId();

	    String token = request.getHeader("token");
	    String userName = request.getHeader("userName");
	    if (StringUtils.isNotEmpty(userName)) {
		userName = decodeBase64UTFString(userName);
	    }

	    if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
		return null;
	    }
	    List<CloudCredentialElement> list = cloudSettingService.getAllCloudCredentials(cloudId);
	    // Nulls are stripped before the emptiness test. For example, a list holding only one null
	    // counts as empty and returns 406.
	    list.removeAll(Collections.singleton(null));
	    if (!CollectionUtils.isEmpty(list)) {
		Collections.sort(list, new Comparator<CloudCredentialElement>() {
		    @Override
		    public int compare(CloudCredentialElement u1, CloudCredentialElement u2) {
			if (u1 == null || u2 == null || u1.getCloudName() == null || u2.getCloudName() == null) {
			    return -1;
			}
			return new CompareToBuilder()
				.append(u1.getCloudName().toLowerCase(), u2.getCloudName().toLowerCase()).toComparison();
		    }
		});
		cc.setCloudCredentialElements(list);
		modelAndView.addObject(cc);
		response.setStatus(HttpServletResponse.SC_OK);

	    } else {
		response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
	    }

	} catch (Exception e) {
	    logger.trace(EXCEPTION + e);
	    logger.error(EXCEPTION + e.getMessage());
	    ErrorElement err = createErrorElement(null, null);
	    modelAndView.addObject(err);
	    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}
	return modelAndView;
    }

    
    
    /**
     * Versioned delete with the identity in the path. An empty identity gives 400. A false result
     * from the service gives 404, and only a successful delete is audited.
     */
    @RequestMapping(value = "{version}/cloud/{cloudName}/cloudCredentials/{identity}", method = RequestMethod.DELETE)
    public void removeCloudCredentials(@PathVariable("cloudName") String cloudName,
	  @PathVariable("identity") String identity, HttpServletRequest request, HttpServletResponse response) {
	logger.debug("calling deletecloudCredentials test ...");
	try {
	    CloudLicenseTo cl = licenseService.validateLicense(cloudName);
	    if (!checkLicense(cl, response)) {
		return;
	    }
	    logger.debug("calling deletecloudCredentials test1 ...");
	    if (StringUtils.isEmpty(identity)) {
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		return;
	    }

	    User currentUser = new User();
	    // get cloud id from cloud name
	    int cloudId = cl.getCloud().getCloudId();

	    String token = request.getHeader("token");
	    String userName = request.getHeader("userName");
	    if (StringUtils.isNotEmpty(userName)) {
		userName = decodeBase64UTFString(userName);
	    }
	    // The stored cloud name is kept in its own local and used for both authorization and the
	    // audit entry. The path value is only used for the license lookup.
	    String cloudName1 = cl.getCloud().getCloudName();
	    if (!performAuthorization(cloudId, cloudName1, token, currentUser, response, userName)) {
		return;
	    }
	    logger.debug("befor deletecloudCredentials ..." + identity);
	    boolean isSuccess = cloudSettingService.deleteCloudCredentials(cl.getCloud().getCloudName(),
		    cl.getCloud().getCloudId(), identity);
	    if (isSuccess) {
		response.setStatus(HttpServletResponse.SC_OK);
		auditHistoryService.saveStatisticToDatabase(cl.getCloud().getCloudId(), cloudName1,
			"deleted cloud ", currentUser.getUserName(), identity, "Portal",
			System.currentTimeMillis(), PCActionTypes.CLOUD_DELETE.getActionTypeValue());
	    } else {
		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
	    }

	} catch (Exception e) {
	    logger.trace(EXCEPTION + e);
	    logger.error(EXCEPTION + e.getMessage());
	    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}
    }
  
    
    
    /**
     * Admin-only update of the cloud's global properties. The service returns the names of the
     * changed fields, and an audit entry is written only when that text is non-empty.
     */
    @RequestMapping(value = "{version}/cloud/{cloudName}/cloudProperties/", method = RequestMethod.PUT)
    public void editCloudProperties(@PathVariable("cloudName") String cloudName1, @RequestBody CloudPropertyElement cloudPropElement, HttpServletRequest request, HttpServletResponse response) {
      String cloudName = cloudName1;
      logger.debug("calling cloudprop/save..."+cloudPropElement.getAzureVM());
      try{
        CloudLicenseTo cl = licenseService.validateLicense(cloudName);
        if (!checkLicense(cl, response)) {
          return;
        }
          int cloudId = cl.getCloud().getCloudId();
          
          String token = request.getHeader("token");
          String userName = request.getHeader("userName");
          
          if(StringUtils.isNotEmpty(userName)) {
                  userName = decodeBase64UTFString(userName);
              }
          cloudName = cl.getCloud().getCloudName();
          
            // The token's user serves both for the admin check and as the user name in the audit
            // entry. The userName header plays no part in either.
            User currentUser = authorizationServices.getTokenDetailsForToken(cloudId, cloudName, token).getUser();
            if(!currentUser.isAdmin()){
                logger.debug("not a admin user so return");
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            
          if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
            return;
          }
        // The returned text is appended to the audit message. For example, "a,b" is recorded as "
        // modified Global Settings. The changed fields are a,b".
        String fieldChanged = cloudSettingService.saveCloudProperties(cloudId, cloudPropElement);
        response.setStatus(HttpServletResponse.SC_OK);
        if(!StringUtils.isEmpty(fieldChanged))
          auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, " modified Global Settings. The changed fields are "+fieldChanged, 
              currentUser.getUserName(), "", "Portal", System.currentTimeMillis(), PCActionTypes.CLOUD_PROPERTIES_UPDATE.getActionTypeValue());
        
      }catch(BaseException e) {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        logger.error("Error failed to cloudprop/save ..."+e);
            logger.debug("Error failed to save cloud props ..." + e.getMessage());
      }
      logger.debug("end of calling save cloud props ...");
    }
    
    
    /**
     * Returns the cloud properties for display. It clears the DNS user name, DNS password and
     * super-admin IP address, overrides the device limit with the value stored on the Cloud, and
     * sets the search flag from the cloud's content-search setting.
     */
    @RequestMapping(value = "{version}/cloud/{cloudName}/cloudProperties/", method = RequestMethod.GET)
    public ModelAndView getNewCloudProperties(@PathVariable("cloudName") String cloudName1, HttpServletRequest request, HttpServletResponse response) {
      String cloudName = cloudName1;
      ModelAndView modelAndView = new ModelAndView();
      modelAndView.setViewName("jsonview");
      try{
         CloudLicenseTo cl = licenseService.validateLicense(cloudName);
         if (!checkLicense(cl, response)) {
             return null;
         }
         Cloud cloud = cl.getCloud();
         logger.debug("calling cloudprop/get............"+cloud.getContentSearchEnabled());
         int cloudId = cloud.getCloudId();
           
           String token = request.getHeader("token");
           String userName = request.getHeader("userName");
           
           if(StringUtils.isNotEmpty(userName)) {
               userName = decodeBase64UTFString(userName);
           }
           cloudName = cloud.getCloudName();
           // Any non-empty isInternalCall header skips performAuthorization completely. Without
           // the header the normal token check applies.
           if(StringUtils.isEmpty(request.getHeader("isInternalCall")) && !performAuthorization(cloudId, cloudName, token, response, userName)) {
             return null;
           }
           
      CloudPropertyElement cloudPropertyElement = cloudSettingService.getCloudPropertyElement(cloudId);
      if(cloudPropertyElement != null) {
        //Clean entries before sending 
        cloudPropertyElement.setDnsPassword(null);
        cloudPropertyElement.setDnsUserName(null);
        cloudPropertyElement.setSuperAdminIPAddress(null);
        // The device limit shown comes from the Cloud record, not from the stored properties.
        cloudPropertyElement.setNoOfDevicesAllowed(cloud.getNoOfDevicesAllowed());
        // Only the value 1 forces search on. Any other value leaves the flag as the properties
        // element already had it, rather than forcing it to false.
        if(cloud.getContentSearchEnabled() == 1) {
        	cloudPropertyElement.setSearchEnabled(true);
        }
        response.setStatus(HttpServletResponse.SC_OK);
        modelAndView.addObject(cloudPropertyElement);
      }else {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
        
      }catch(BaseException e) {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        logger.error("Error failed to getcloud props ..."+e);
            logger.debug("Error failed to /cloudprop/get ..." + e.getMessage());
      }
      logger.debug("end of calling save cloudprop ...");
      return modelAndView;
    }
    
    /**
     * Retired health check that always answers 410 Gone.
     */
    @RequestMapping(value = "/healthcheck/", method = RequestMethod.GET)  
    public void pingCloudNew(HttpServletRequest request, HttpServletResponse response) {
      logger.debug("Entering CloudSettingsController healthcheck...");
      response.setStatus(HttpServletResponse.SC_GONE);
  }
    
    
    /**
     * Lists the sample-file records for the cloud after the license and authorization checks. It
     * also reports their number in a file-count header; for example, three records give
     * file-count: 3.
     */
    @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/RwSampleFiles/",  method = RequestMethod.GET)
    public ModelAndView getRwSampleFiles(@PathVariable("cloudName") String cloudName1, HttpServletRequest request, HttpServletResponse response) {
        String cloudName = cloudName1;
      ModelAndView modelAndView = new ModelAndView();
      modelAndView.setViewName("jsonview");
      List<RwSampleFileElement> rwSampleFileInfo = new ArrayList<RwSampleFileElement>();
      try{
         CloudLicenseTo cl = licenseService.validateLicense(cloudName);
         if (!checkLicense(cl, response)) {
             return null;
         }
           Cloud cloud = cl.getCloud();
           logger.debug("calling /RwSampleFiles..........."+cloud.getContentSearchEnabled());
           int cloudId = cloud.getCloudId();
           
           String token = request.getHeader("token");
           String userName = request.getHeader("userName");
           
           if(StringUtils.isNotEmpty(userName)) {
               userName = decodeBase64UTFString(userName);
           }
           cloudName = cloud.getCloudName();
           if(!performAuthorization(cloudId, cloudName, token, response, userName)) {
             return null;
           }
         rwSampleFileInfo = cloudSettingService.getRWSampleFilesCount(cloudId);
         logger.debug(" end of RwSampleFiles.files-count..........");
      modelAndView.addObject(rwSampleFileInfo);
      response.setHeader("file-count", String.valueOf(rwSampleFileInfo.size()));
      response.setStatus(HttpServletResponse.SC_OK);
      return modelAndView;
        
      }catch(BaseException e) {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        logger.error("Error failed to getcloud props ..."+e);
            logger.debug("Error failed to /cloudprop/get ..." + e.getMessage());
            return null;
      }
    }
    
    
    /**
     * Removes one sample-file record, chosen by the id request header, after the license and
     * authorization checks.
     */
    @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/RwSampleFiles/remove",  method = RequestMethod.DELETE)
    public void removeRwSampleFiles(@PathVariable("cloudName") String cloudName1, HttpServletRequest request, HttpServletResponse response) {
        String cloudName = cloudName1;
    	ModelAndView modelAndView = new ModelAndView();
    	modelAndView.setViewName("jsonview");
    	try{
          CloudLicenseTo cl = licenseService.validateLicense(cloudName);
          if (!checkLicense(cl, response)) {
        	  return;
          }
           Cloud cloud = cl.getCloud();
           logger.debug("calling /RwSampleFiles.....delete......"+cloud.getContentSearchEnabled());
           int cloudId = cloud.getCloudId();
           
           String token = request.getHeader("token");
           String userName = request.getHeader("userName");
           
           if(StringUtils.isNotEmpty(userName)) {
               userName = decodeBase64UTFString(userName);
           }
           cloudName = cloud.getCloudName();
           if(!performAuthorization(cloudId, cloudName, token, response, userName)) {
        	   return;
           }
           String id = request.getHeader("id");
           // The id is checked only after authorization. A missing id is reported as 500, not 400.
           if(StringUtils.isEmpty(id)) {
        	   response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        	   return;
           }
         cloudSettingService.removeRWSampleFilesCount(cloudId, id);
         logger.debug("end of calling /RwSampleFiles.....delete......"+cloud.getContentSearchEnabled());
         response.setStatus(HttpServletResponse.SC_OK);
        return;
      }catch(BaseException e) {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        logger.error("Error failed to getcloud props ..."+e);
            logger.debug("Error failed to /cloudprop/get ..." + e.getMessage());
            return;
      }
    }
    
    
    
    /**
     * Sets only the tech-support access flag in the cloud properties. It loads the current
     * properties, overwrites that one flag from a header and saves the whole element back. An
     * audit entry is written when the service reports changed fields.
     */
    @RequestMapping(value = "cloud/{cloudName}/save/cloudprops/", method = RequestMethod.PUT)
    public void editCloudCredentials(@PathVariable("cloudName") String cloudName1, HttpServletRequest request,
 	  HttpServletResponse response) {
 	String cloudName = cloudName1;
 	try {
 	    CloudLicenseTo cl = licenseService.validateLicense(cloudName);
 	    if (!checkLicense(cl, response)) {
 		return;
 	    }

 	    User currentUser = new User();
 	    // get cloud id from cloud name
 	    int cloudId = cl.getCloud().getCloudId();

 	    String token = request.getHeader("token");
 	    String userName = request.getHeader("userName");
 	    String techsupportaccessString = request.getHeader("techsupportaccess");
 	    logger.debug("techsupportaccessString"+techsupportaccessString);
 	    boolean techsupportaccess = false;
 	    if (StringUtils.isNotEmpty(userName)) {
 		userName = decodeBase64UTFString(userName);
 	    }
 	    
 	    // Only a case-insensitive "true" turns access on. For example, "TRUE" gives true, while
 	    // "yes" or a missing header gives false, so a request without the header switches access
 	    // off.
 	    if(StringUtils.isNotEmpty(techsupportaccessString) && techsupportaccessString.equalsIgnoreCase("true"))
 	    	techsupportaccess = true;
 	    
 	    cloudName = cl.getCloud().getCloudName();
 	    if (!performAuthorization(cloudId, cloudName, token, currentUser, response, userName)) {
 		return;
 	    }
 	    // If no properties are stored this is null. The next line then throws, and the generic
 	    // catch turns that into 500.
 	    CloudPropertyElement cloudPropertiesElement = cloudSettingService.getCloudPropertyElement(cloudId);
 	    cloudPropertiesElement.setTechsupportaccess(techsupportaccess);
 	    String fieldChanged = cloudSettingService.saveCloudProperties(cloudId, cloudPropertiesElement);
 	    response.setStatus(HttpServletResponse.SC_OK);
 	    if(!StringUtils.isEmpty(fieldChanged))
 	      auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, " modified Global Settings. The changed fields are "+fieldChanged, 
 	              currentUser.getUserName(), "", "Portal", System.currentTimeMillis(), PCActionTypes.CLOUD_PROPERTIES_UPDATE.getActionTypeValue());
 	    

 	} catch (Exception e) {
 	    logger.trace(EXCEPTION + e);
 	    logger.error("Error failed to save external storage authentication ..." + e.getMessage());
 	    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
 	}
 	logger.debug("end of calling savecloudCredentials ");
     }
  
}
