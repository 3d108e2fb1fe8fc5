package com.zallavia.bluvault.udc.service.impl;

import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.Member;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
import com.zallavia.bluvault.udc.dto.DeleteDto;
import com.zallavia.bluvault.udc.service.DataAgingService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.BluSyncNoBKPScheduleElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.GroupMapping;
import com.zallavia.paracloud.element.ScheduleDaysArrayElement;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.dao.BackupBatchDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.GmailBlackListUser;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.NoBkpSchedule;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserDeviceAccessControl;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

public class DeviceManagementServiceImpl implements DeviceManagementService {

	private static Logger logger = LogManager.getLogger(DeviceManagementServiceImpl.class);


	private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

	private UserDao userDao;
	private DeviceDao deviceDao;
	private AuditHistoryDao auditHistoryDao;
	private BackupBatchDao backupBatchDao;

	@Resource
	private AADDao aadDao;

	@Autowired
	private UserManagementServiceImpl userManagementServiceImpl;

	@Autowired
	private CloudMailService cloudMailService;
	 @Autowired
	 private DataAgingService dataAgingService;
	
	@Autowired
	CloudConfigRegistry registry;
	@Autowired
	private AADManagementServiceImpl aadManagementService;

	@Override
	public boolean registerSharepointBkpDevice(Cloud cloud, DeviceElement deviceElement, String loggedInUserName) {
		boolean deviceCreated = false;
		try {
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceElement.getDeviceUUID());
			// A blocked device is treated like a missing one: a fresh Device replaces it and is
			// registered again, so re-enabling a blocked device goes through full registration,
			// not an update.
			if (device == null || device.isBlocked()) {

				device = new Device();
				BeanUtils.copyProperties(deviceElement, device);
				// BeanUtils has already copied the UUID, and it is appended to the upload path
				// below, so a value with a slash, backslash, "." or ".." would point the device
				// folder outside the upload root; such a UUID is rejected before any directory is
				// made.
				if (!isSingleNameComponent(device.getDeviceUUID())) {
					throw new BaseException("Invalid device UUID.");
				}
				String path = registry.get(cloudId).getPropertyFileValueDefaultUploadPath(cloudName) + device.getDeviceUUID();
				logger.debug(" ************* Device Management path " + path);
				// In multi-tenant mode no local folder is created, yet the computed path is still
				// stored as the device temp path.
				if (!registry.get(cloudId).isMultiTenancy()) {
					File f = new File(path);
					//Create the directory only if it doesn't already exists.
					 if ( !f.exists()) {
						 boolean success = f.mkdirs();
						 if (!success)
							 throw new BaseException("Failed to create the directory for device.");
					 }
				}
				device.setDeviceTempPath(path);
				device.setBlocked(false);
				device.setLastModifiedTimestamp(System.currentTimeMillis());
				device.setDecoupled(false);
				device.setDeviceType(Device.TYPE.SHAREPOINT.name());
				device.setUserName(deviceElement.getUserName());
				User user = userDao.getUserByName(cloudId,deviceElement.getUserName());
				logger.debug("....user name for device registration...."+deviceElement.getUserName());
				// A missing user is created on the fly as a site user with an empty second
				// argument, so registration never fails for lack of a user record.
				if(user==null) {
					user = userDao.createUserSite(cloudId, deviceElement.getUserName(), "");
				}
				// The device name is copied only when it differs from the user name, ignoring
				// case; otherwise it keeps whatever BeanUtils copied from the element.
				if(!user.getUserName().equalsIgnoreCase(deviceElement.getDeviceName())) {
					device.setDeviceName(deviceElement.getDeviceName());
				}
				device.setDeviceCreatedDate("" + System.currentTimeMillis());
				device.setOsType(Device.TYPE.SHAREPOINT.name());
				deviceDao.register(cloudId, cloudName, device);
				// Registering the device also lifts any O365 blacklist entry for this user, so the
				// order matters: the device is saved first, then the user is cleared.
				deviceDao.removeO365BlackListUser(cloudId, deviceElement.getUserName());
				saveOdbFolderNameTODeviceUUIDMapping(cloudId, deviceElement);
				saveLatestDeviceBkpInfo(cloudId,device.getDeviceUUID());

				saveDeviceBackupOverView(cloudId, device);
				deviceCreated = true;
				//email send
				sendCreateSiteMail(cloud, cloudName, device.getUserName(),loggedInUserName);
			} else {
				logger.debug("..... device already exists...sp...");
				deviceCreated = false;
			}
		} catch (Exception e) {
			deviceCreated = false;
			e.printStackTrace();
			logger.error("...... unable to create device ........");
		}
		return deviceCreated;
	}
	
	@Override
	public boolean registerGmailBkpDevice(Cloud cloud, DeviceElement deviceElement, String loggedInUserName, String emailID) {
		boolean deviceCreated = false;
		try {
			String userEmail = emailID;
			String userName = deviceElement.getUserName();
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			String deviceType = deviceElement.getDeviceType();
			int errorCode = 0;

			Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceElement.getDeviceUUID());
			// Only a missing or blocked device goes on to identity checks; an existing active
			// device returns false at once without contacting any provider.
			if (device == null || device.isBlocked()) {
				IdentityProviderSettings workspaceSettings = aadDao.getGworkspaceSettings(cloudId);

				// The login mode selects the check: Google uses the Directory API, Microsoft and
				// Okta use the AAD service. Any other mode skips validation and registers the
				// device.
				if (workspaceSettings.getLoginMode().equalsIgnoreCase("Google")) {
					logger.debug("admin email name:" + workspaceSettings.getAdminMail());
					NetHttpTransport HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
					Collection<String> collection = new ArrayList<>();
					collection.add("https://www.googleapis.com/auth/admin.directory.group.readonly");
					collection.add("https://www.googleapis.com/auth/admin.directory.user.readonly");

					// The service account key is read from this fixed path and delegated to the
					// workspace admin mail, so the admin must be allowed domain-wide read access
					// to users and groups.
					InputStream keyFileStream = new FileInputStream("/zallavia/Serviceaccount/serviceaccount.json");
					List<String> SCOPES = new ArrayList<>();
					GoogleCredentials credentials = GoogleCredentials.fromStream(keyFileStream).createScoped(collection)
							.createDelegated(workspaceSettings.getAdminMail());

					HttpCredentialsAdapter requestInitializer = new HttpCredentialsAdapter(credentials);
					Directory service = new Directory.Builder(HTTP_TRANSPORT, JSON_FACTORY, requestInitializer)
							.setApplicationName("Directory API Service Account").build();

					// With group mappings, the user must belong to a group whose product type
					// matches the device type; without any, existence in the directory is enough.
					if (workspaceSettings != null && !CollectionUtils.isEmpty(workspaceSettings.getGroupMapping())) {
						boolean isUserexist = false;
						for (GroupMapping group : workspaceSettings.getGroupMapping()) {
							// A mapping with an empty group name means "any directory user": a 404
							// fails quietly, other API errors record code 457, and success ends
							// the loop.
							if (StringUtils.isEmpty(group.getGroupName())) {
								try {
									service.users().get(userEmail).execute();
									isUserexist = true;
								} catch (GoogleJsonResponseException e) {
									if (e.getStatusCode() == 404) {
										return false;
									}
									errorCode = 457;
									userDao.updateGsuiteDeviceFailStatus(cloudId, userName, errorCode, deviceType);
									return false;
								}
								break;
							}
							// Mappings for other product types are skipped, so if none match,
							// isUserexist stays false and the failure below is recorded with
							// errorCode 0.
							if (!group.getProductType().equalsIgnoreCase(deviceType))
								continue;
							Member member = null;
							try {
								member = service.members().get(group.getGroupName(), userName).execute();
								logger.debug("member present:" + member.getEmail());
								isUserexist = true;
								break;
							} catch (GoogleJsonResponseException e) {
								errorCode = 456;
								logger.error("error:", e);
								if (e.getStatusCode() == 404) {
									logger.error("User not part of the group:" + userName);
								}
								continue;
							}
						}

						if (!isUserexist) {
							userDao.updateGsuiteDeviceFailStatus(cloudId, userName, errorCode, deviceType);
							return false;
						}

					} else {
						try {
							service.users().get(userEmail).execute();
						} catch (GoogleJsonResponseException e) {
							// A 404 means the user does not exist and returns without writing any
							// fail status; other errors are stored as 457.
							if (e.getStatusCode() == 404) {
								return false;
							}
							errorCode = 457;
							userDao.updateGsuiteDeviceFailStatus(cloudId, userName, errorCode, deviceType);
							return false;
						}
					}
				}


				else if (workspaceSettings.getLoginMode().equalsIgnoreCase("Microsoft")) {
					boolean isUserValid = aadManagementService.isAADUserValid(userName, cloudId, workspaceSettings);
					if (!isUserValid) {
						return false;
					}
				} else if (workspaceSettings.getLoginMode().equalsIgnoreCase("Okta")) {
					boolean isUserValid = aadManagementService.checkIFokataUserIsValid(userName, workspaceSettings,cloudId);
					if (!isUserValid) {
						return false;
					}

				}
				// This point is reached only after validation passes or the login mode matched
				// none of the checks.
				device = new Device();
				BeanUtils.copyProperties(deviceElement, device);

				device.setBlocked(false);
				device.setLastModifiedTimestamp(System.currentTimeMillis());
				device.setDecoupled(false);
				device.setDeviceType(deviceElement.getDeviceType());
				device.setUserName(deviceElement.getUserName());
				device.setDeviceName(deviceElement.getDeviceName());
				device.setDeviceCreatedDate("" + System.currentTimeMillis());
				device.setOsType(deviceElement.getOsType());
				deviceDao.register(cloudId, cloudName, device);

				saveDeviceBackupOverView(cloudId, device);
				deviceCreated = true;
			} else {
				logger.debug("..... device already exists .....");
				deviceCreated = false;
			}

		} catch (Exception e) {
			deviceCreated = false;
			e.printStackTrace();
			logger.error("...... unable to create device ........");
		}
		return deviceCreated;
	}


	
	/**
	 * True for a plain name such as "abc-123"; false for "a/b", "a\\b", "." or "..". A null name
	 * passes, since containsAny returns false for null.
	 */
	private static boolean isSingleNameComponent(String name) {
		return !StringUtils.containsAny(name, '/', '\\') && !"..".equals(name) && !".".equals(name);
	}

	public void sendCreateSiteMail(Cloud cloud,	String cloudName, String siteName, String loggedInUser) {
		EmailProps email = new EmailProps();
		email.setCloudName(cloud.getCloudName());
		List<EmailRecipent> emailRecipents = new ArrayList<>();
		email.setAction("create-site");
		EmailRecipent emailRecipent = new EmailRecipent();
		try {

			List<User> allAdmins = userDao.getAllAdmins(cloud.getCloudId(),cloudName);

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
		email.setActionBy(loggedInUser);
		email.setRecipents(emailRecipents);
		email.setUserName(siteName);
		email.setToUser(true);
		email.setToAdmins(true);
		email.setCloudName(cloudName);
		cloudMailService.sendMail(cloud, email);

	}

	@Override
	public List<DeviceElement> getAllDevicesForReadOnlyWithPaginationForType(int cloudId, int pagNum,
			String type, String pagination) {
		List<Device> devices = deviceDao.getAllDevicesForReadOnlyWithPaginationForType(cloudId, pagNum, type, pagination);
		List<DeviceElement> devElementList = getConvertedElementList(cloudId, devices,false);

		return devElementList;
	}
	/**
	 * Deleted devices are dropped. Each device is converted on a parallel stream, so the result
	 * list is a CopyOnWriteArrayList and its order need not match the input order.
	 */
	private List<DeviceElement> getConvertedElementList(int cloudId, List<Device> devices,
			boolean includeLastSuccessfulBackup) {
		List<DeviceElement> devElementList = new CopyOnWriteArrayList<DeviceElement>();
		devices.parallelStream().forEach(d -> {
			if (d.isDeleted()) {
				return;
			}
			DeviceElement deviceElement = new DeviceElement();
			BeanUtils.copyProperties(d, deviceElement);
			deviceElement.setDeviceId(d.getId().toString());
			deviceElement.setUserName(d.getUserName());
			if(includeLastSuccessfulBackup)
				setLastSuccessfullbackup(cloudId, d.getUserName(), d, deviceElement);
			// Only SharePoint devices get a policy name, taken from their backup overview when one
			// exists.
			if(Device.TYPE.SHAREPOINT.name().equalsIgnoreCase(d.getDeviceType())) {
				logger.debug("...sp device...."+d.getDeviceName());
			DeviceBackupOverView bkpOverView = getDeviceBkpOverviewForDeviceUUID(cloudId, d.getDeviceUUID());
			if(bkpOverView!=null) {
				deviceElement.setDevPolicyName(bkpOverView.getSpPolicyName());
			}
			}
			List<UserDeviceAccessControl> userDeviceAccessControl = deviceDao.getUserDeviceAccessControl(cloudId, d.getId());
			// Owners are looked up from access-control rows with a non-null user key; devices
			// without such rows leave the owner list unset.
			if (!CollectionUtils.isEmpty(userDeviceAccessControl)) {
				List<String> existingOwnersIds = userDeviceAccessControl.stream()
						.filter(line -> Objects.nonNull(line.getUserFK()))
						.map(line -> line.getUserFK().toString())
						.collect(Collectors.toList());

				List<User> existingOwnerList = userDao.getAllUsers(cloudId, "", existingOwnersIds);
				deviceElement.setOwnerList(
						existingOwnerList.stream().filter(line -> Objects.nonNull(line.getUserName()))
								.map(line -> line.getUserName())
								.collect(Collectors.toList()));
			}
			devElementList.add(deviceElement);
		});
		return devElementList;
	}
	
	@Override
	public List<DeviceElement> getAllDevicesWithPaginationForType(int cloudId, int pagNum, String type,
			String isPagination ,boolean includeLastSuccessfulBackup) {
		List<Device> devices = deviceDao.getAllDevicesWithPaginationForType(cloudId, pagNum, type, isPagination);
		logger.debug("After getting all devices from the db");
		List<DeviceElement> devElementList = getConvertedElementList(cloudId, devices ,includeLastSuccessfulBackup);

		return devElementList;
	}

	@Override
	public List<DeviceElement> getDevicesForUserForType(int cloudId, String userName, int pagNum, String type, String pagination) {
		List<Device> devices = deviceDao.getDevicesForUserForType(cloudId, userName, pagNum, type, pagination);
		List<DeviceElement> devElementList = getConvertedElementList(cloudId, devices,false);

		return devElementList;
	}

	@Override
	public long getAllReadOnlyAdminDeviceCountForType(int cloudId, String type) {
		return deviceDao.getAllReadOnlyAdminDeviceCountForType(cloudId, type);
	}

	@Override
	public long getAllDeviceCountForType(int cloudId, String type) {
		return deviceDao.getAllDeviceCountForType(cloudId, type);
	}

	@Override
	public Device getSPDeviceForUserName(int cloudId, String userName) {
		return deviceDao.getSPDeviceForUserName(cloudId, userName);
	}

	@Override
	public List<DeviceElement> getAllDevicesForReadOnlyWithOutPaginationForType(int cloudId, String type) {
		List<Device> devices = deviceDao.getAllDevicesForReadOnlyWithOutPaginationForType(cloudId, type);
		List<DeviceElement> devElementList = getConvertedElementList(cloudId, devices,false);

		return devElementList;
	}

	@Override
	public List<DeviceElement> getAllDevicesWithOutPaginationForType(int cloudId, String type) {
		List<Device> devices = deviceDao.getAllDevicesWithOutPaginationForType(cloudId, type);
		List<DeviceElement> devElementList = getConvertedElementList(cloudId, devices,false);

		return devElementList;
	}

	@Override
	public List<DeviceElement> getDevicesForUserWithOutPaginationForType(int cloudId, String userName,
			String type) {
		List<Device> devices = deviceDao.getDevicesForUserWithOutPaginationForType(cloudId, userName, type);
		List<DeviceElement> devElementList = getConvertedElementList(cloudId, devices,false);

		return devElementList;
	}

	@Override
	public Device getDeviceFromDbInfoByUUID(int cloudId, String cloudName, String deviceUUID) {
		return deviceDao.getDeviceFromDbInfoByUUID(cloudId,cloudName, deviceUUID);
	}

	@Override
	public void updateOsVersion(int cloudId, String osType, String osVersion, String deviceUUID) {
		try {
			deviceDao.updateOsVersion(cloudId, osType, osVersion, deviceUUID);	
			deviceDao.updateOsVersionInOverview(cloudId, osType, osVersion, deviceUUID);
		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception in " + e.getMessage());
		}
	}

	private List<BluSyncNoBKPScheduleElement> getNoBKPScheduleElements(BackupPolicy backupPolicy) {
		List<NoBkpSchedule> schedules = backupPolicy.getNoBkpSchedules();
		List<BluSyncNoBKPScheduleElement> scheduleElements = new ArrayList<>();
		if (!CollectionUtils.isEmpty(schedules)) {
			for (NoBkpSchedule schedule : schedules) {
				BluSyncNoBKPScheduleElement scheduleElement = new BluSyncNoBKPScheduleElement();
				BeanUtils.copyProperties(schedule, scheduleElement);
				List<ScheduleDaysArrayElement> arrayElements = getNoBkpScheduleDays(schedule, scheduleElement);
				scheduleElement.setDayArray(arrayElements);
				scheduleElement.setBackupType(schedule.getBackupType());
				scheduleElements.add(scheduleElement);
			}
		}
		return scheduleElements;
	}

	private List<ScheduleDaysArrayElement> getNoBkpScheduleDays(NoBkpSchedule schedule,
			BluSyncNoBKPScheduleElement scheduleElement) {
		List<ScheduleDaysArrayElement> scheduleDaysArrayElements = new ArrayList<>();
		for (Integer dayArray : schedule.getDayArray()) {
			ScheduleDaysArrayElement daysArrayElement = new ScheduleDaysArrayElement();
			daysArrayElement.setDay(dayArray);
			scheduleDaysArrayElements.add(daysArrayElement);
		}
		return scheduleDaysArrayElements;
	}

	@Override
	public List<DeviceElement> getAllDevicesForReadOnlyWithPaginationForTypeForUser(int cloudId,  String type,
			List<String> userNames) {
		List<Device> devices = deviceDao.getAllDevicesForReadOnlyWithPaginationForTypeForUser(cloudId,  type, userNames);
		List<DeviceElement> devElementList = getConvertedElementList(cloudId, devices,false);

		return devElementList;
	}


	@Override
	public void stopCapacitySavings(int cloudId,String productType, String status,String loggedInUserName) {
		backupBatchDao.stopCapacitySavings(cloudId,productType,status);
		AuditHistory audit = new AuditHistory();
		// Matching uses contains, so any status holding "stop" is audited as stopped before
		// "pause" is checked; every other value is audited as started.
		if(status.contains("stop")) {
			audit.setAction("stopped capacity savings job");
		}
		else if(status.contains("pause")){
			audit.setAction("paused capacity savings job");
		}
		else{
			audit.setAction("started capacity savings job");
		}
		audit.setActionByUserName(loggedInUserName);
		audit.setActionOnObject("");
		audit.setTimestamp(System.currentTimeMillis());
		audit.setActionUsingObject("");
		// Every capacity-savings action is saved under audit type 210, whatever the status.
		audit.setActionType(210);
		auditHistoryDao.saveAudit(cloudId, "", audit);	
	}

	@Override
	public void saveGmailBlackListUser(int cloudId, GmailBlackListUser gmailBlackListUser) {
		deviceDao.saveGmailBlackListUser(cloudId, gmailBlackListUser);
		
	}
	@Override
	public void deleteDeviceWithUnified(int cloudId, String cloudName, String deviceUUID,
			HttpServletResponse response, Cloud cloud, String userName, String host) {
		Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceUUID);

		// An unknown UUID does nothing. Otherwise the device is flagged deleted and saved before
		// data aging is asked to remove its user and device details.
		if (device != null) {
			device.setDeleted(true);
			deviceDao.updateDeviceInfo(cloudId, cloudName, device);
			DeleteDto deleteDto = new DeleteDto();
			deleteDto.setDeviceUUID(deviceUUID);
			deleteDto.setHost(host);
			deleteDto.setUserName(userName);
			deleteDto.setType(DeleteDto.TYPE.DEVICE);
			deleteDto.setCloudId(cloudId);
			dataAgingService.deleteDetailsFromUserAndDevice(cloudId, deleteDto);
		}
	}

	
	/**
	 * Unlike sendCreateSiteMail, admins come from the user management service with an empty cloud
	 * name, and the action is given by the caller.
	 */
	private void sendEmailSP(Cloud cloud, String action, String siteName, String userName, String cloudName) {
		EmailProps email = new EmailProps();
		email.setCloudName(cloud.getCloudName());
		List<EmailRecipent> emailRecipents = new ArrayList<>();
		email.setAction(action);
		EmailRecipent emailRecipent = new EmailRecipent();
		try {

			List<User> allAdmins = userManagementServiceImpl.getAllAdmins(cloud.getCloudId(),"");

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

	
}
