package com.zallavia.bluvault.udc.controller;
import com.zallavia.bluvault.udc.dto.AuthorizationDeviceTo;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.PCClientTypes;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.DeviceRegistrationElement;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class DeviceManagementController extends BaseController {

	private static Logger logger = LogManager
			.getLogger(DeviceManagementController.class);

	@Autowired
	private DeviceManagementService deviceManagementService;

	@Autowired
	private UserManagementService managementService;

	@Autowired
	private LicenseService licenseService;
	@Autowired
	private AuthorizationService authorizationService1;
	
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
		String username = request.getHeader("userName");
		String password = request.getHeader("password");
		String resgistration = request.getHeader("firstRegistration");
		String client = request.getHeader("clientType");
		
		User user = null;
		// Without a clientType header the client type stays 1.
		int clientType = 1;
		if(client != null){
			clientType = PCClientTypes.getClientType(client);
		}
		
		// Without a firstRegistration header registration is forced. Any value other than "true"
		// (case-insensitive) turns it off.
		boolean forceReg = true;
		if(resgistration != null){
			 forceReg = Boolean.valueOf(resgistration);
		}

		DeviceRegistrationElement deviceRegistrationElement = new DeviceRegistrationElement();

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
			// When the license check fails, no view is returned.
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

			// Authentication uses the raw userName header as received.
			user = managementService.authenticate(cloudId, cloudName,
					username, password);

			// A user with sync, backup and server backup all disabled gets status 425 and no view.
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

		// A blocked device is refused with 420 before the device limit is checked. An unknown
		// device (null) passes.
		if (device != null && device.isBlocked()) {
			ErrorElement err1 = createErrorElement(null, null);
			modelAndView.addObject(err1);
			response.setStatus(420);
			return modelAndView;
		}

		List<DeviceElement> list = deviceManagementService.getDevicesForUser(
				cloudId, cloudName, username);

		int activeDevicesForUser = activeDevicesForUser(list, cloudId,
				cloudName, username, deviceElement.getDeviceUUID());

		Cloud cloud = cl.getCloud();

		// Only a count strictly above the limit is refused. A count equal to the limit is allowed.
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
			
			List <AuthorizationTokens> existingDeviceConnections = authorizationService1.getLatestTokensByUserAndClientTypeForRegisterdDevices(
					cloudId, cloudName, user, clientType, cl.getCloud());
		
			// a non-forced registration is refused unless this device is among the user's registered connections
			if(!forceReg){

			// A null connection list skips the check. An empty list leaves the flag true and
			// yields 409.
			if(existingDeviceConnections != null){
				boolean isConfilcted = true;
				for(AuthorizationTokens tokens : existingDeviceConnections){
					// The incoming UUID is matched against each token's unique id. Tokens without
					// an id never match.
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
			AuthorizationDeviceTo authorizationDeviceTo = deviceManagementService
					.registerDevice(cloudId ,cloudName,
							deviceElement, oldTokens,user, clientType);
			
			// A null result from the service means registration was refused, with status 420.
			if(authorizationDeviceTo == null){
				ErrorElement err = createErrorElement(null, null);
				modelAndView.addObject(err);
				response.setStatus(420);
				return modelAndView;
			}
			
			// The token is stored before it is sent back in the "token" header, so the client
			// never receives a token that was not saved.
			authorizationService1.addTokenOrUpdate(cloudId,
					cloudName, authorizationDeviceTo
							.getAuthorizationTokens());

			// The response body carries only the device name, not the full device.
			DeviceElement d = new DeviceElement();
			d.setDeviceName(authorizationDeviceTo.getDevice().getDeviceName());

			deviceRegistrationElement.setDeviceElement(d);
			modelAndView.addObject(deviceRegistrationElement);
			response.setHeader("backup-enabled",
					String.valueOf(user.isBackupEnabled()));
			response.setHeader("sync-enabled",
					String.valueOf(user.isSyncEnabled()));
			boolean isRestoreEnabled = isRestoreEnabledForCloud(cl);
			response.setHeader("restore-enabled",
					String.valueOf(isRestoreEnabled));
			response.setHeader("token", authorizationDeviceTo
					.getAuthorizationTokens().getToken());

			// This header is always "true" here, whatever the cloud settings.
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
			// An error status of 0 means none was set, so the response falls back to 400. For
			// example, the invalid-input exception thrown above ends as 400 unless that exception
			// carries its own status.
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

	

}
