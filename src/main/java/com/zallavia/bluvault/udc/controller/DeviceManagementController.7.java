package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.bluvault.udc.service.impl.UserManagementServiceImpl;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserDeviceAccessControl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Controller;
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
	private DeviceAndUserSecurityService deviceAndUserSecurityService;

	@Autowired
	private UserManagementServiceImpl userManagementServiceImpl;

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
			if (StringUtils.hasText(deviceElement.getDeviceUUID()) && StringUtils.hasText(deviceElement.getDeviceName())
					&& StringUtils.hasText(userName)) {
				CloudLicenseTo cl = licenseService.validateLicense(cloudName);

				if (!checkLicense(cl, response))
					return null;
				cloudName = cl.getCloud().getCloudName();
				int cloudId = cl.getCloud().getCloudId();
				String token = request.getHeader("token");
				if (!performAuthorization(cloudId, cloudName, token, response, userName))
					return null;
				// fetch the max device allowed for the user
				User user = managementService.getUserDetails(cloudId, cloudName, userName);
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
				if (!deviceElement.isBlocked() && noOfDevicesConnectedForUser >= maxDeviceAllowed) {
					response.setStatus(418);
					return null;
				}
				// update device block status
				DeviceElement devElement = deviceManagementService.updateInfo(cloudId, cloudName, deviceElement, user);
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
			String userName = request.getHeader("user-name");
			String deviceName = request.getHeader("device-name");
			String revokeOwners = request.getHeader("revokeOwners");

			User currentUser = new User();

			if (!performAuthorization(cloudId, cloudName, token, currentUser, response, userName))
				return null;

			logger.debug(deviceName + "calling /blockDevice val11 222..." + deviceUUID);
			Device device = deviceManagementService.getDeviceByDeviceUUID(cloudId, cloudName, deviceUUID);

			if (device == null)
				device = deviceManagementService.getDeviceByName(cloudId, cloudName, deviceName);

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
			if (device.getDeviceType().equals(Device.TYPE.SHAREPOINT.toString())) {
				userManagementServiceImpl.blockOrUnblockUser(cloudId, device.getUserName(), !toBlock,
						userUnderLegalHold);
				userManagementServiceImpl.deleteSPToken(cloudId, user.getSiteId());
				user = managementService.getUserDetails(cloudId, cloudName, device.getUserName());
			}
			
			if (device.getDeviceType().equals(Device.TYPE.ONEDRIVE.toString())) {
				userManagementServiceImpl.deleteODToken(cloudId, device.getDeviceUUID());
				device.setDeltaToken("");
				device.setPrevDeltaToken("");
			}
			
			if (device.getDeviceType().equals(Device.TYPE.OUTLOOK.toString())) {
				userManagementServiceImpl.deleteMailToken(cloudId, device.getUserName());
			}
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
					response.setStatus(418);
					return null;
				}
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
			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken))
				return;
			cloudName = cl.getCloud().getCloudName();
			Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName, deviceUUID);
			if (device == null) {
				response.setStatus(HttpServletResponse.SC_OK);
				return;
			}
			AuthorizationTokens authorizationTokens = authorizationService1.getAuthorizationTokenForDeviceUUID(cloudId,
					cloudName, deviceUUID);
			User userObj = authorizationTokens.getUser();
			User user = userObj;
			logger.debug(device + "*****************auditDeviceDecoupled*************************************" + user);
			auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "decoupled device", user.getUserName(),
					device.getDeviceName(), "EndPoint", System.currentTimeMillis(),
					PCActionTypes.DEVICE_DECOUPLE.getActionTypeValue());
			sendEmail(cl.getCloud(), "decoupled-device", user.getUserName(), user.getUserName(), device.getDeviceName());
			deviceManagementService.updateDeviceDecoupled(cloudId, cloudName, deviceUUID);
			createAlertHistory(cloudId, cloudName, device, userObj);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		logger.debug("End of DeviceManagementController.auditDeviceDecoupled ....  ");
	}

}
