/*
 * Stores and serves per-user external-storage authorization tokens and MSG tokens for licensed
 * clouds. Handlers for a named cloud first pass the validateLicense result through the inherited
 * checkLicense, then authenticate the request headers, and return early when either check fails.
 * Saving a token resolves the user from the userName header and copies the request body into a
 * PciAuthorizationTokens entity. It then attaches a storage type found or created by name and a
 * service-account flag from the cloud's customisable details, and replaces any token the user
 * already has. The read endpoints map stored entities back to PciAuthorizationTokenElement, and
 * three listing endpoints only answer 410.
 */
package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.PciAuthorizationTokensService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.element.CloudUsersElement;
import com.zallavia.paracloud.element.PciAuthorizationTokenElement;
import com.zallavia.paracloud.element.UserDevicesElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.CloudStorageType;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class CloudStorageController extends BaseController{

	private static Logger logger = LogManager
			.getLogger(CloudStorageController.class);
	
	private static final String ERROR_FAILE_TO_SAVE_EXTERNAL_STORAGE_ATUHENTICATION = "Error failed to save external storage authentication ...";

	private static final String BASE_EXCEPTION = " BaseException  :";

	private static final String ERROR_FAILED_TO_CALL_GET_ALL_CLOUD_NAMES = "Error failed to call get all cloudNames  ...";
	
	@Autowired
	private UserManagementService managementService;
	
	@Autowired
	private PciAuthorizationTokensService pciAuthorizationTokensService;
	
	@Autowired
	private LicenseService licenseService;

	@Autowired
	private DeviceManagementService deviceManagementService;
	
	/**
	 * Saves the pci authorization tokens.
	 * @param cloudName1
	 * @param pciAuthorizationTokenElement
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = {"cloud/{cloudName}/pci/token"}, method = RequestMethod.POST)
	public void authenticateExternalStorage(@PathVariable("cloudName") String cloudName1,
			@RequestBody PciAuthorizationTokenElement pciAuthorizationTokenElement, HttpServletRequest request,
			HttpServletResponse response) {
		// The path value drives the license lookup and the auth check; afterwards it is replaced
		// by the cloud's stored name, so the user lookup and the saved token use that name.
		String cloudName = cloudName1;
		logger.debug("calling /authenticateOneDrive ...");
		try {
			// username and userName read the same header; the first is used for the user lookup,
			// the second for the auth check.
			String username = request.getHeader("userName");
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if(!checkLicense(cl,response)) {
				return;
			}
			
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			
			if(!getAuthToken(cloudName, cloudId,token,response, userName, azrToken)) {
				return;
			}
			 cloudName = cl.getCloud().getCloudName();
				
			logger.debug("&&&& STORAGE TYPE ..."+pciAuthorizationTokenElement.getCloudStorageType());
			// The user is loaded under the header name; the body is then copied into a new entity
			// whose cloudName and userId are set from server-side values rather than the request.
			UserElement element = managementService.getUserInfo(cloudId,cloudName,username);
			PciAuthorizationTokens pciAuthorizationTokens = getPciAuthorizationTokens(cloudName,
					pciAuthorizationTokenElement, element);
			pciAuthorizationTokens.setUserId(element.getUserId());
			
			CloudStorageType cloudStorageType = null;
			// Storage type is required: a missing one ends with 400 after the user lookup but
			// before anything is saved.
			if(pciAuthorizationTokenElement.getCloudStorageType() == null) {
				response.setStatus(400);
				return;
			}
			
			// The flag turns true when any customisable detail of the cloud is named exactly
			// "Service Account Enabled"; only the name is compared, never the detail's value.
			boolean isServiceAcct = false;
			List<CloudCustomisableDetails> cloudCustomisableDetailsList = cl.getCloud().getCloudCustomisableDetails();
			for (CloudCustomisableDetails customisableDetails : cloudCustomisableDetailsList) {
				if("Service Account Enabled".equals(customisableDetails.getName())) {
					isServiceAcct = true;
				}
			}
			
			// cloudStorageType is still null at this point, so the helper always looks the type up
			// by name and creates it when absent.
			cloudStorageType = getOrSaveCloudStorageType(pciAuthorizationTokenElement, cloudId, cloudName,
					cloudStorageType);
			pciAuthorizationTokens.setCloudStorageType(cloudStorageType);
			pciAuthorizationTokens.setServiceAccount(isServiceAcct);
			
			// An existing token for the user is deleted first, so the save replaces the user's
			// token rather than adding another.
			PciAuthorizationTokens authorizationToken = checkTokenAlreadyPresentForUser(cloudId, cloudName, element.getUserId());
			if(authorizationToken != null){
				pciAuthorizationTokensService.deletePciAuthorizationTokensForUserId(cloudId,cloudName,element.getUserId());
			}
			pciAuthorizationTokensService.savePciAuthorizationTokens(cloudId, cloudName,pciAuthorizationTokens);
			
			response.setStatus(200);
		} catch (Exception e) {
			// Every exception, including a missing user, becomes 500; the closing debug line after
			// the try still runs.
			logger.trace(" Exception  :" + e);
			logger.error(ERROR_FAILE_TO_SAVE_EXTERNAL_STORAGE_ATUHENTICATION
					+ e.getMessage());
			response.setStatus(500);
		}
		logger.debug("end of calling /authenticateOneDrive ..." + pciAuthorizationTokenElement.getClientId());
		
	}
	/**
	 * Returns the service result unchanged: the stored token, or null when the user has none.
	 */
	private PciAuthorizationTokens checkTokenAlreadyPresentForUser(int cloudId, String cloudName, ObjectId userId) {
		PciAuthorizationTokens tokens = pciAuthorizationTokensService.getPciAuthorizationTokensForUserId(cloudId,cloudName,userId);
		
		if(tokens != null) {
			return tokens;
		}
		return null;
	}

	/**
	 * copyProperties fills same-named properties from the body; cloudName is then set explicitly,
	 * overriding any cloud name the body carried.
	 */
	private PciAuthorizationTokens getPciAuthorizationTokens(String cloudName,
			PciAuthorizationTokenElement pciAuthorizationTokenElement, UserElement element) {
		PciAuthorizationTokens pciAuthorizationTokens = new PciAuthorizationTokens();
		BeanUtils.copyProperties(pciAuthorizationTokenElement, pciAuthorizationTokens);
		pciAuthorizationTokens.setCloudName(cloudName);
		return pciAuthorizationTokens;
	}
	
	/**
	 * A type whose name matches the request is reused; otherwise a new type carrying only that
	 * name is saved and returned, so the next request with that name finds it.
	 */
	private CloudStorageType getOrSaveCloudStorageType(PciAuthorizationTokenElement pciAuthorizationTokenElement,
			int cloudId, String cloudName, CloudStorageType initialCloudStorageType) {
		CloudStorageType cloudStorageType = initialCloudStorageType;
		if(pciAuthorizationTokenElement.getCloudStorageType() != null) {
			cloudStorageType = pciAuthorizationTokensService.getCloudStorageTypeByName(cloudId,cloudName,pciAuthorizationTokenElement.getCloudStorageType());
		}
		if(cloudStorageType == null) {
			cloudStorageType = new CloudStorageType();
			cloudStorageType.setName(pciAuthorizationTokenElement.getCloudStorageType());
			pciAuthorizationTokensService.saveCloudStorageType(cloudId, cloudName,cloudStorageType);
		}
		return cloudStorageType;
	}

	@Deprecated
	@RequestMapping(value = {"cloud/{cloudName}/pcitoken"}, method = RequestMethod.GET)
	public ResponseEntity<PciAuthorizationTokenElement> getPciAuthorizationTokenForUserName(@PathVariable("cloudName") String cloudName1, HttpServletRequest request, HttpServletResponse response)
	{
		String cloudName = cloudName1;
		logger.debug("calling getPciAuthorizationTokenForUserName ...");
		PciAuthorizationTokenElement tokenElement = null;
		try {
			String username = request.getHeader("userName");
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if(!checkLicense(cl,response)) {
				return null;
			}
			// Unlike the save handler, the stored cloud name replaces the path value before the
			// auth check, so both the check and the lookups use it.
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			if(!getAuthToken(cloudName, cloudId,token,response, userName, azrToken)) {
				return null;
			}
			
			
			
			UserElement element = managementService.getUserInfo(cloudId,cloudName,username);
			PciAuthorizationTokens pciAuthorizationTokens = pciAuthorizationTokensService.getPciAuthorizationTokensForUserId(cloudId,
					cloudName, element.getUserId());
			// A user with no token gets an empty element with status 200, not an error.
			tokenElement = getTokenElement(pciAuthorizationTokens);
			response.setStatus(200);
		} catch (BaseException e) {
			// Only BaseException is caught here; other runtime exceptions propagate to the
			// framework.
			logger.trace(" BaseException  :" + e);
			response.setStatus(500);
			logger.error(ERROR_FAILE_TO_SAVE_EXTERNAL_STORAGE_ATUHENTICATION
					+ e.getMessage());
			return new ResponseEntity(HttpStatus.INTERNAL_SERVER_ERROR);
		}
		logger.debug("end of calling getPciAuthorizationTokenForUserName ...");
		return new ResponseEntity(tokenElement, HttpStatus.OK);
	}
	@Deprecated
	@RequestMapping(value = {"cloud/get/pcitoken/all"}, method = RequestMethod.GET)
	public ResponseEntity<List<PciAuthorizationTokenElement>> getAllPciAuthorizationTokens( HttpServletRequest request, HttpServletResponse response)
	{
		logger.debug("calling getPciAuthorizationTokenForUserName ...");
		List<PciAuthorizationTokenElement> tokenElements = new ArrayList<>();
		try {
			List<Cloud> cloudsList = licenseService.getClouds() ;
			// The same request headers are checked against each cloud in turn; the first cloud
			// that rejects them ends the whole request, discarding tokens gathered from earlier
			// clouds.
			for (Cloud cl : cloudsList) {
				String cloudName = cl.getCloudName();
				int cloudId = cl.getCloudId();
				String token = request.getHeader("token");
				String userName = request.getHeader("userName");
				String azrToken = request.getHeader("azuretToken");
				if(!getAuthToken(cloudName, cloudId,token,response, userName, azrToken)) {
					return null;
				}
				
				List<PciAuthorizationTokens> pciAuthorizationTokens = pciAuthorizationTokensService.getAllPciAuthorizationTokens(cloudId, cloudName);
				// Tokens whose user no longer resolves are dropped by the converter.
				List<PciAuthorizationTokenElement> childTokenElements = convertTokenElements(pciAuthorizationTokens,cloudId);
				tokenElements.addAll(childTokenElements);
			}
			response.setStatus(200);
		} catch (BaseException e) {
			response.setStatus(500);
			logger.trace("Error failed to save external storage authentication ..." + e);
			logger.error(BASE_EXCEPTION
					+ e.getMessage());
			return new ResponseEntity(HttpStatus.INTERNAL_SERVER_ERROR);
		}
		logger.debug("end of calling getPciAuthorizationTokenForUserName ...");
		return new ResponseEntity(tokenElements, HttpStatus.OK);
	}
	
	@Deprecated
	@RequestMapping(value = { "load/all/cloudNames/" }, method = RequestMethod.GET)
	public ResponseEntity<List<String>> getAllCloudNames(
			HttpServletRequest request, HttpServletResponse response) {
		// Retired endpoint: answers 410 Gone with no body.
		response.setStatus(410);
		return null;
		
	}
	
	@Deprecated
	 @RequestMapping(value = { "load/all/userNamesForCloud/" }, method = RequestMethod.GET)
		public ResponseEntity<List<CloudUsersElement>> getAllUserNamesForCloud(
				HttpServletRequest request, HttpServletResponse response) {
		 List<CloudUsersElement> cloudNamesUserNamesForCloudList = new ArrayList<>();
			 response.setStatus(410);

			 return null;
		}
	 @Deprecated
	 @RequestMapping(value = { "load/all/deviceUUIDs/" }, method = RequestMethod.GET)
		public ResponseEntity<List<UserDevicesElement>> loadAllDeviceUUIDS(
				HttpServletRequest request, HttpServletResponse response) {
		 // Same 410 answer as the other retired listing endpoints.
		 response.setStatus(410);
		 return null;
		}
		 
	 

	
	/**
	 * A null entity yields an empty element, so callers always get a non-null object. Otherwise
	 * ten fields are copied one by one, with the storage type reduced to its name. userName and
	 * cloudName stay unset, unlike in convertTokenElements.
	 */
	private PciAuthorizationTokenElement getTokenElement(PciAuthorizationTokens pciAuthorizationTokens) {
		PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();
		if(pciAuthorizationTokens == null){
			return tokenElement;
		}
		tokenElement.setAccessToken(pciAuthorizationTokens.getAccessToken());
		tokenElement.setAuthenticationToken(pciAuthorizationTokens.getAuthenticationToken());
		tokenElement.setClientId(pciAuthorizationTokens.getClientId());
		tokenElement.setClientSecret(pciAuthorizationTokens.getClientSecret());
		tokenElement.setEmailId(pciAuthorizationTokens.getEmailId());
		tokenElement.setRedirectUri(pciAuthorizationTokens.getRedirectUri());
		tokenElement.setRefreshToken(pciAuthorizationTokens.getRefreshToken());
		tokenElement.setCloudStorageType(pciAuthorizationTokens.getCloudStorageType().getName());
		tokenElement.setAccountId(pciAuthorizationTokens.getAccountId());
		tokenElement.setSharePointUrl(pciAuthorizationTokens.getSharePointUrl());
		return tokenElement;
	}

	
	/**
	 * Each token's user is resolved by id within the token's own cloud name, and entries whose
	 * user is not found are skipped, so the output can be shorter than the input. Kept entries get
	 * the same fields as getTokenElement plus userName and cloudName.
	 */
	private List<PciAuthorizationTokenElement> convertTokenElements(List<PciAuthorizationTokens> pciAuthorizationTokens,int cloudId) {
		List<PciAuthorizationTokenElement> tokenElementList = new ArrayList<>();
		for(PciAuthorizationTokens authorizationToken : pciAuthorizationTokens) {
			PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();
			User user = managementService.getUserInfoById(cloudId, authorizationToken.getCloudName(), authorizationToken.getUserId().toString());
			if(user == null) {
				continue;
			}
			tokenElement.setUserName(user.getUserName());
			tokenElement.setAccessToken(authorizationToken.getAccessToken());
			tokenElement.setAuthenticationToken(authorizationToken.getAuthenticationToken());
			tokenElement.setClientId(authorizationToken.getClientId());
			tokenElement.setClientSecret(authorizationToken.getClientSecret());
			tokenElement.setEmailId(authorizationToken.getEmailId());
			tokenElement.setRedirectUri(authorizationToken.getRedirectUri());
			tokenElement.setRefreshToken(authorizationToken.getRefreshToken());
			tokenElement.setCloudStorageType(authorizationToken.getCloudStorageType().getName());
			tokenElement.setAccountId(authorizationToken.getAccountId());
			tokenElement.setSharePointUrl(authorizationToken.getSharePointUrl());
			tokenElement.setCloudName(authorizationToken.getCloudName());
			tokenElementList.add(tokenElement);
		}
		return tokenElementList;
	}
	
	@Deprecated
	@RequestMapping(value = {"cloud/{cloudName}/msg/token"}, method = RequestMethod.POST)
	public void saveMSGTokens(@PathVariable("cloudName") String cloudName1,
			@RequestBody PciAuthorizationTokenElement pciAuthorizationTokenElement, HttpServletRequest request,
			HttpServletResponse response) {
		String cloudName = cloudName1;
		logger.debug("calling cloud/{cloudName}/msg/token ...");
		try {
			String username = request.getHeader("userName");
			logger.debug("...user name for msg token .."+username);
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if(!checkLicense(cl,response)) {
				return;
			}
			int cloudId = cl.getCloud().getCloudId();
			// Here auth is a token-only check, run only when the cloud's registry entry asks for
			// it; the other handlers call getAuthToken every time.
			if(registry.get(cloudId).isValidateAuthToken()) {
				String token = request.getHeader("token");
				if(!validToken(token, cloudId,response)) {
					return;
				}
			}
			
			UserElement element = null;
			
			// Without a user name header, fall back to the user of the previously saved tokens
			if(StringUtils.isEmpty(username)) {
				
				// MSG tokens are fetched by cloud id alone, so the fallback takes the user of
				// whatever tokens the cloud last stored.
				MSGTokens oldmsgTokens = pciAuthorizationTokensService.getMSGTokens(cloudId);
				
				if(oldmsgTokens != null && oldmsgTokens.getUserId()!=null) {
					logger.debug("...loading inside reauthenticating token....");
					User user =	managementService.getUserInfoById(cloudId,cloudName,oldmsgTokens.getUserId().toString());
					
					if(user!=null) {
						username = user.getUserName();
					}
				}
				
			}
			// cloudName here is still the path value, never replaced, while the saved tokens carry
			// the stored name from the license.
			element = managementService.getUserInfo(cloudId,cloudName,username);
			MSGTokens msgTokens = new MSGTokens();
			// Copies matching properties of the request body, then overrides the cloud name and
			// user id with server-side values.
			BeanUtils.copyProperties(pciAuthorizationTokenElement, msgTokens);
			msgTokens.setCloudName(cl.getCloud().getCloudName());
			msgTokens.setUserId(element.getUserId());
			logger.debug("... msg tokens user id available.. ");
			pciAuthorizationTokensService.saveMSGTokens(cloudId,msgTokens);
			response.setStatus(200);
		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(ERROR_FAILE_TO_SAVE_EXTERNAL_STORAGE_ATUHENTICATION
					+ e.getMessage());
			response.setStatus(500);
		}
		logger.debug("end of calling cloud/{cloudName}/msg/token ..." + pciAuthorizationTokenElement.getClientId());
		
		
	}
}
