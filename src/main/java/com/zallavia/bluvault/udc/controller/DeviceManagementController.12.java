package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.bluvault.udc.service.impl.UserManagementServiceImpl;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.response.DeviceElementResponse;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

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
	private CloudMailService cloudMailService;
	@Autowired
	private UserManagementServiceImpl userManagementServiceImpl;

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
				boolean isInternalCall = Boolean
						.parseBoolean(request.getHeader("isInternalCall"));
				if (isInternalCall
						|| performAuthorization(cloudId, cloudName, token,
								response, userName)) {
					List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
					email.setAction(email.getAction());
					EmailRecipent emailRecipent = new EmailRecipent();

					try {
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
