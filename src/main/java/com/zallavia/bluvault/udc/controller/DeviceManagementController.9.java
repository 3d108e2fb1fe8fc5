package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.bluvault.udc.service.impl.UserManagementServiceImpl;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.DeviceListElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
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

	private static Logger logger = LogManager
			.getLogger(DeviceManagementController.class);

	@Autowired
	private DeviceManagementService deviceManagementService;

	@Autowired
	private UserManagementService managementService;

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private AuditHistoryService auditHistoryService;

	@Autowired
	private UserManagementServiceImpl userManagementServiceImpl;

	@Autowired
	CloudConfigRegistry registry;

	
	@RequestMapping(value = "cloud/{cloudName}/device/delete/bulk/user/{userName}/", method = RequestMethod.PUT)
	public void deleteDevicesInBulk(
			@PathVariable("cloudName") String cloudName,
			@RequestBody List<DeviceElement> deviceElementList,
			@PathVariable("userName") String userName,
			HttpServletRequest request, HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");

		logger.debug("calling /delete Device..." + userName);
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

				if (userUnderLegalHold) {
					// custom status: the device owner is under legal hold
					response.setStatus(447);
					continue;
				}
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
			}

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");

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
					if (clientVersion != null) {
						if (!clientVersion.contentEquals(productVersion)) {
							deviceManagementService.updateClientVersion(cloudId,
									productVersion, deviceUUID, clientVersion);
						}
					} else {
						deviceManagementService.updateClientVersion(cloudId,
								productVersion, deviceUUID, clientVersion);
					}
					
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
					
					userName = deviceElement.getUserName();
					// getting user information to check consent for the user
					user = userManagementServiceImpl.getUserByUserNameOrEmail(
							cl.getCloud(), userName);

				} else {
					logger.error("device element is nulll...........");
				}
			} catch (Exception e) {
				logger.trace("check version and update is Failed..." + e);
				logger.error("check version and update is Failed..."
						+ e.getMessage());
			}

			response.setStatus(HttpServletResponse.SC_OK);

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


}
