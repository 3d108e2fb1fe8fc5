package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.bluvault.udc.service.impl.UserManagementServiceImpl;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.response.DeviceElementResponse;
import com.zallavia.paracloud.util.DateUtil;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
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
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller which deals with all activities related to device management
 */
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
			Device device = deviceManagementService
					.getDeviceByDeviceUUID(cloudId, cloudName,
							deviceElement.getDeviceUUID());
			if (device == null) {
				return;
			}
			boolean isCanAdminRestoreold = device.isCanAdminRestore();
			device.setCanAdminRestore(deviceElement.isCanAdminRestore());
			deviceManagementService.updateDevice(cloudId, device);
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
			@PathVariable("type") String requestedType,
			HttpServletRequest request, HttpServletResponse response,
			@RequestParam("pageNumber") int requestedPageNumber) {
		String cloudName = requestedCloudName;
		String type = requestedType;
		boolean isMSPEnv = false;
		logger.debug("calling cloud/{cloudName}/device/all/{type} ... " + requestedType);

		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				response.setStatus(400);
				return null;
			}
			Cloud cloud = cl.getCloud();
			int cloudId = cloud.getCloudId();
			cloudName = cloud.getCloudName();
			int pageNumber = requestedPageNumber;
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			String isPagination = request.getHeader("pagination");
			boolean includeLastSuccessfulBackup = !StringUtils.isEmpty(request.getHeader("includeLastSuccessfulBackup"))
					? Boolean.parseBoolean(request.getHeader("includeLastSuccessfulBackup")) : false;
			User user = new User();
			if (!performAuthorization(cloudId, cloudName, token,
					user, response, userName)) {
				return toJSON(1201);
			}
			isMSPEnv = managementService.checkIfMspEnvironment(cloudName);
			logger.debug("check if it is MSP environment={}",isMSPEnv);
			CloudPropertyElement cloudPropertyElement = licenseService
					.getCloudPropertyElement(cloudId);
			int pagNum = 0;
			if (pageNumber > 0) {
				pagNum = pageNumber - 1;
			}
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
			if (user.isReadOnlyAdmin()) {
				totalRecordsCount = deviceManagementService
						.getAllReadOnlyAdminDeviceCountForType(cloudId, type);
			} else if (user.isAdmin()) {
				totalRecordsCount = deviceManagementService
						.getAllDeviceCountForType(cloudId, type);
			} else {
				totalRecordsCount = devList.size();
			}
			logger.debug("....end of calling cloud/{cloudName}/device/all/{type} ... " + requestedType);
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
}
