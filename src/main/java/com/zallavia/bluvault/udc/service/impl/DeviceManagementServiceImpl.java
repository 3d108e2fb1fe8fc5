package com.zallavia.bluvault.udc.service.impl;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.zallavia.bluvault.sas.helper.BlobStorageHelper;
import com.zallavia.bluvault.sas.helper.ContainerNames;
import com.zallavia.bluvault.udc.dto.AuthorizationDeviceTo;
import com.zallavia.bluvault.udc.service.CloudSettingsService;
import com.zallavia.bluvault.udc.service.DataAgingService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.paracloud.util.TokenGenerator;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.dao.AuthorizationDao;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.BackupBatchDao;
import com.zallavia.pcbd.dao.BackupOverViewDao;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.dao.BluVaultDao;
import com.zallavia.pcbd.dao.DeviceContainerDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.ExcludedFoldersDao;
import com.zallavia.pcbd.dao.PrivacyGateWayDao;
import com.zallavia.pcbd.dao.ReleaseDao;
import com.zallavia.pcbd.dao.SearchIndexDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserDefinedFoldersDao;
import com.zallavia.pcbd.dao.UserGroupDao;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.LatestDeviceBackupInfo;
import com.zallavia.pcbd.domain.User;

import jakarta.annotation.Resource;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class DeviceManagementServiceImpl implements DeviceManagementService {
	
	private static Logger logger = LogManager.getLogger(DeviceManagementServiceImpl.class);
	
	private static final String SERVER_AGENT_PREFIX = "2.5.3.4";
	
	private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
	
	private UserDao userDao;
	
	private DeviceDao deviceDao;
	
	private AuditHistoryDao auditHistoryDao;
	
	private BackupPolicyDao backupPolicyDao;
	
	private AuthorizationDao authorizationDao;
	
	private BackupBatchDao backupBatchDao;
	
	private BackUpImageDao backUpImageDao;
	
	private ReleaseDao releaseDao;
	
	private BackupOverViewDao backupOverViewDao;
	
	@Autowired
	private UserGroupDao userGroupDao;
	
	@Autowired
	private DeviceContainerDao deviceContainerDao;
	@Resource
	private BluVaultDao bluVaultDao;
	
	@Resource
	private com.zallavia.pcbd.dao.UserDefinedFoldersDao userDefinedFoldersDao;
	
	@Resource
	private AADDao aadDao;
	
	@Resource
	private com.zallavia.pcbd.dao.PrivacyGateWayDao privacyGateWayDao;
	
	@Resource
	private ExcludedFoldersDao userExcludedFoldersDao;

	@Autowired
	private UserManagementServiceImpl userManagementServiceImpl;
	
	@Autowired
	private CloudSettingsService cloudSettingsService;
	
	@Autowired
	private CloudMailService cloudMailService;
	
	@Autowired
	private DataAgingService dataAgingService;
	
	@Autowired
	CloudConfigRegistry registry;
	
	@Autowired
	private AADManagementServiceImpl aadManagementService;
	
	@Autowired
	private DeviceAndUserSecurityService deviceAndUserSecurityService;
	
	@Autowired
    private LicenseService licenseService;
	
	@Autowired
	private BlobStorageHelper blobStorageHelper;
	
	private SearchIndexDao searchIndexDao;
	
	private static final String GATEWAY = "GATEWAY";
	private static final String NO_SUCH_ALOGORITHM_EXCEPTION=" NoSuchAlgorithmException  :";
	private static final String INVLAID_KEY_SPEC_EXCEPTION=" InvalidKeySpecException  :";

	public void setDataAgingService(DataAgingService dataAgingService) {
		this.dataAgingService = dataAgingService;
	}

	public static void setLogger(Logger logger) {
		DeviceManagementServiceImpl.logger = logger;
	}

	public void setBluVaultDao(BluVaultDao bluVaultDao) {
		this.bluVaultDao = bluVaultDao;
	}

	public void setCloudSettingsService(CloudSettingsService cloudSettingsService) {
		this.cloudSettingsService = cloudSettingsService;
	}

	public CloudMailService getCloudMailService() {
		return cloudMailService;
	}

	public void setCloudMailService(CloudMailService cloudMailService) {
		this.cloudMailService = cloudMailService;
	}
	public void setSearchIndexDao(SearchIndexDao searchIndexDao) {
		this.searchIndexDao = searchIndexDao;
	}
	
	private static final BigInteger NEAGATIVE_ONE = new BigInteger("-1");
	
	private static final String EXCEPTION=" Exception  :";
	public static final String DD_MMM_YYYY_HH_MM_SS = "dd-MMM-yyyy HH:mm:ss";
	public static final String DEVICES_EXPORT="Assets_Export";
	public static final String DEVICES_BLOCK_FAIL_EXPORT="Asset_Block_Fail";
	
	public static final String reportsLabel = ContainerNames.TYPE.REPORTS.getProductType();
	
	public void setBackupOverViewDao(BackupOverViewDao backupOverViewDao) {
		this.backupOverViewDao = backupOverViewDao;
	}

	public void setReleaseDao(ReleaseDao releaseDao) {
		this.releaseDao = releaseDao;
	}
	
	public void setBackUpImageDao(BackUpImageDao backUpImageDao) {
		this.backUpImageDao = backUpImageDao;
	}
	
	public void setBackupBatchDao(BackupBatchDao backupBatchDao) {
		this.backupBatchDao = backupBatchDao;
	}
	
	public void setAuthorizationDao(AuthorizationDao authorizationDao) {
		this.authorizationDao = authorizationDao;
	}

	public void setAuditHistoryDao(AuditHistoryDao auditHistoryDao) {
		this.auditHistoryDao = auditHistoryDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setDeviceDao(DeviceDao dao) {
		this.deviceDao = dao;
	}

	public void setBackupPolicyDao(BackupPolicyDao backupPolicyDao) {
		this.backupPolicyDao = backupPolicyDao;
	}

	public AADDao getAadDao() {
		return aadDao;
	}
	public void setAadDao(AADDao aadDao) {
		this.aadDao = aadDao;
	}
	
	@Override
	public List<DeviceElement> getAllDevices(int cloudId, String cloudName, String policyType) {
		// Each device is copied into an element, and its id is converted to a string. A device
		// with a null id would throw.
		List<DeviceElement> devElementList = new ArrayList<DeviceElement>();
		List<Device> deviceList = deviceDao.getAll(cloudId, cloudName, policyType);
		for (Device device : deviceList) {
			DeviceElement ue = new DeviceElement();
			BeanUtils.copyProperties(device, ue);
			ue.setDeviceId(device.getId().toString());
			ue.setUserId(device.getUserId());
			ue.setUserName(device.getUserName());
			devElementList.add(ue);
		}
		return devElementList;
	}
	
	@Override
	public List<DeviceElement> getAllQuarantinedDevices(int cloudId, String cloudName) {
		List<DeviceElement> devElementList = new ArrayList<DeviceElement>();
		List<Device> deviceList = deviceDao.getAllQuarantinedDevices(cloudId, cloudName);
		for (Device device : deviceList) {
			DeviceElement ue = new DeviceElement();
			BeanUtils.copyProperties(device, ue);
			ue.setDeviceId(device.getId().toString());
			ue.setUserId(device.getUserId());
			ue.setUserName(device.getUserName());
			devElementList.add(ue);
		}
		return devElementList;
	}

		

	@Override
	public AuthorizationDeviceTo registerDevice(int cloudId, String cloudName, DeviceElement deviceElement,
			AuthorizationTokens authorizationTokens, User user, int clientType) {
		String newToken = TokenGenerator.generateToken();
		AuthorizationDeviceTo authorizationDeviceTo = new AuthorizationDeviceTo();
		//check if installation id exists
		Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceElement.getDeviceUUID());
		// A non-null token means the device is renewing its registration. The device must then
		// already exist, or the request is rejected.
		if (authorizationTokens != null) { // device already registered status check.
			logger.debug(" ************* Device Management  registerDevice authorizationTokens not null " + deviceElement.getDeviceUUID());
			if (device == null) {
				throw new BaseException("Bad request, Device not registered");
			}
			if (device.isBlocked()) {// if device is blocked by admin
				return null;
			}
			device.setUserName(user.getUserName());
			device.setUserId(user.getUserId());
			device.setOsType(deviceElement.getOsType());
			device.setOsVersion(deviceElement.getOsVersion());
			// The name is trimmed for the duplicate lookup, but the untrimmed name is used in the
			// rename comparison below. A different device with the same name for this user is
			// rejected with code 426.
			Device existingDevice = deviceDao.getDeviceByName(cloudId, cloudName, deviceElement.getDeviceName().trim(),
					user.getUserName(), deviceElement.getDeviceUUID());
			if (existingDevice != null && !existingDevice.getDeviceUUID().equals(deviceElement.getDeviceUUID())) {
				throw new BaseException("Duplicate Device Name", 426);
			}
			// A rename is audited before the record is saved, because updateDeviceNameAndSaveAudit
			// sets the new name on the device object that is then persisted.
			if (!device.getDeviceName().equals(deviceElement.getDeviceName())) {
				updateDeviceNameAndSaveAudit(cloudId, cloudName, deviceElement, device);
			}
			deviceDao.updateDeviceInfo(cloudId, cloudName, device);
			authorizationTokens.setToken(newToken);
			authorizationTokens.setUser(user);
			authorizationTokens.setClientType(clientType);
			authorizationTokens.setModifiedTime(System.currentTimeMillis());
			authorizationTokens.setUniqueId(deviceElement.getDeviceUUID());
			authorizationDeviceTo.setAuthorizationTokens(authorizationTokens);
			authorizationDeviceTo.setDevice(device);
			return authorizationDeviceTo;

		} else {// device is not regsitered already
			// For a first registration, any device already found under this name and user counts
			// as a duplicate.
			if (deviceDao.getDeviceByName(cloudId, cloudName, deviceElement.getDeviceName().trim(), user.getUserName(),
					deviceElement.getDeviceUUID()) != null) {
				throw new BaseException("Duplicate Device Name", 426);
			}
			if (device == null) {
				logger.debug(" ************* Device Management  device null " + deviceElement.getDeviceUUID());
				device = new Device();
				BeanUtils.copyProperties(deviceElement, device);
				String path = getDeviceUploadPath(cloudId, cloudName, device.getDeviceUUID());
				// A local folder is created only on single-tenant clouds. On multi-tenant clouds
				// the path is stored but no directory is made.
				if (!registry.get(cloudId).isMultiTenancy()) {
					File f = new File(path);
					if (!f.exists()) {
						boolean success = f.mkdirs();
						if (!success) {
							throw new BaseException("Failed to create the directory for device.");
						}
					}
				}
				device.setDeviceTempPath(path);
				device.setBlocked(false);
				device.setUserName(user.getUserName());
				device.setUserId(user.getUserId());
				device.setLastModifiedTimestamp(System.currentTimeMillis());
				deviceDao.register(cloudId, cloudName, device);
				DeviceBackupOverView overView = getDeviceBkpOverviewForDeviceUUID(cloudId, deviceElement.getDeviceUUID());
				if (overView == null) {
					logger.debug(" First time saving device backup ....");
					saveDeviceBackupOverView(cloudId, device);
				}

			} else {
				device.setUserName(user.getUserName());
				device.setUserId(user.getUserId());
			}
			if (device.isBlocked()) {
				return null;
			}
			AuthorizationTokens newAuthorizationTokens = new AuthorizationTokens();
			// A newly issued token gets validity period -10, the same value that createAuthToken
			// uses.
			newAuthorizationTokens.setValiditoryPeriod(-10);
			newAuthorizationTokens.setUniqueId(device.getDeviceUUID());
			newAuthorizationTokens.setModifiedTime(System.currentTimeMillis());
			newAuthorizationTokens.setToken(newToken);
			newAuthorizationTokens.setUser(user);
			newAuthorizationTokens.setClientType(clientType);
			authorizationDeviceTo.setAuthorizationTokens(newAuthorizationTokens);
			authorizationDeviceTo.setDevice(device);
			return authorizationDeviceTo;
		}
	}
	
	
	/**
	 * Method handles renewal of device registration.
	 */
	@Override
	public AuthorizationDeviceTo registerDeviceV2(int cloudId, String cloudName, DeviceElement deviceElement,
			AuthorizationTokens authorizationTokens, User user, int clientType) {
		String newToken = TokenGenerator.generateToken();
		AuthorizationDeviceTo authorizationDeviceTo = new AuthorizationDeviceTo();
		//check if installation id exists
		Device device = deviceDao.getDeviceFromDbInfoByUUID(cloudId, cloudName, deviceElement.getDeviceUUID());
		// When the UUID is unknown, the device is looked up again by name and owner. This lets a
		// reinstalled client with a new UUID take over its earlier record and token. A lookup
		// failure is only logged, and registration then treats the device as new.
		try {
			if(device == null) {
				device = deviceDao.getDeviceByNameAndUser(cloudId, deviceElement.getDeviceName(), user.getUserName());
				if(device!=null) {
					authorizationTokens = authorizationDao.getAuthorizationTokenForDevice(cloudId, cloudName,device.getDeviceUUID());
				}
			}
		} catch (Exception e) {
			logger.trace("Exception " + e);
			logger.error("Exception"+e.getMessage());
		}
		
		// A new device is created only when both the token and the device are absent. A token with
		// no device falls into the else branch, which rejects the request.
		if (authorizationTokens == null && device == null) {// device is not regsitered already
			logger.debug(" ************* Device Management  device null " + deviceElement.getDeviceUUID());
			device = new Device();
			BeanUtils.copyProperties(deviceElement, device);
			String path = getDeviceUploadPath(cloudId, cloudName, device.getDeviceUUID());
			logger.debug(" ************* Device Management path " + path);
			if (!registry.get(cloudId).isMultiTenancy()) {
				File f = new File(path);
				if (!f.exists()) {
					boolean success = f.mkdirs();
					if (!success) {
						throw new BaseException("Failed to create the directory for device.");
					}
				}
			}
			device.setDeviceTempPath(path);
			device.setBlocked(false);
			device.setUserName(user.getUserName());
			device.setUserId(user.getUserId());
			device.setLastModifiedTimestamp(System.currentTimeMillis());
			device.setDecoupled(false);
			boolean isMSPEnv = userManagementServiceImpl.checkIfMspEnvironment(cloudName);
			// A device counts as a server agent only if its client version contains the prefix and
			// the cloud is an MSP environment. Otherwise it is typed as a backup device. A null
			// client version throws here.
			if (deviceElement.getClientVersion().contains(SERVER_AGENT_PREFIX) && isMSPEnv) {
				device.setDeviceType(Device.TYPE.SERVER.name());
			} else {
				device.setDeviceType(Device.TYPE.BACKUP.name());
			}
			deviceDao.register(cloudId, cloudName, device);
			// The latest-backup info is written here and again after the branches, so a new device
			// gets two entries. The call to blockOldDeviceBkpInfo between them runs only for
			// existing devices, because the new-device branch returns early.
			saveLatestDeviceBkpInfo(cloudId, device.getDeviceUUID());
			DeviceBackupOverView overView = getDeviceBkpOverviewForDeviceUUID(cloudId, device.getDeviceUUID());
			if (overView == null) {
				logger.debug(" First time saving device backup ....");
				saveDeviceBackupOverView(cloudId, device);
			}
			// Newly created devices are never blocked, because setBlocked(false) ran above. This
			// check therefore only returns null if the stored record comes back blocked.
			if (device.isBlocked()) {
				return null;
			}
			AuthorizationTokens newAuthorizationTokens = createAuthToken(device, clientType, newToken, user);
			authorizationDeviceTo.setAuthorizationTokens(newAuthorizationTokens);
			authorizationDeviceTo.setDevice(device);
			return authorizationDeviceTo;

		} else {// device already registered: update it and renew its token
			logger.debug(" ************* Device Management  registerDevice authorizationTokens not null " + deviceElement.getDeviceUUID());
			if (device == null) {
				throw new BaseException("Bad request, Devic not registered");
			}
			// A blocked device gets no token, and its record is left unchanged. The caller
			// receives null, not an exception.
			if(device.isBlocked()) {
				return null;
			}
			
			device.setUserName(user.getUserName());
			device.setUserId(user.getUserId());
			device.setOsType(deviceElement.getOsType());
			device.setOsVersion(deviceElement.getOsVersion());
			device.setClientVersion(deviceElement.getClientVersion());
			// Renewal clears the decoupled flag, so a re-registered device is attached again.
			device.setBlocked(false);
			device.setDecoupled(false);
			if(device != null && StringUtils.isEmpty(device.getDisplayName())) {
				device.setDisplayName(device.getDeviceName());
			}
			deviceDao.updateDeviceInfo(cloudId, cloudName, device);
			DeviceBackupOverView deviceBackupOverView = getDeviceBkpOverviewForDeviceUUID(cloudId, device.getDeviceUUID());
			// The overview copy of the device details is refreshed only when an overview already
			// exists. The overview is created further down otherwise.
			if(deviceBackupOverView != null ) {
				deviceDao.updatedeviceInfoInDeviceBkpOverview(cloudId, device);
			}
			if(authorizationTokens == null) {
				authorizationTokens = createAuthToken(device, clientType, newToken, user);
			} else {
				authorizationTokens.setToken(newToken);
				authorizationTokens.setUser(user);
				authorizationTokens.setClientType(clientType);
				authorizationTokens.setModifiedTime(System.currentTimeMillis());
			}
			authorizationDeviceTo.setAuthorizationTokens(authorizationTokens);
			authorizationDeviceTo.setDevice(device);
		}
		// Older backup-info entries are blocked before a fresh one is saved, so only the newest
		// entry stays active.
		deviceDao.blockOldDeviceBkpInfo(cloudId, device.getDeviceUUID());
		saveLatestDeviceBkpInfo(cloudId, device.getDeviceUUID());
		// keep a single backup overview per device
		DeviceBackupOverView overView = getDeviceBkpOverviewForDeviceUUID(cloudId,device.getDeviceUUID());
		if (overView == null) {
			logger.debug(" First time saving device backup ....");
			saveDeviceBackupOverView(cloudId, device);
		} else {
			// Only one backup overview per device is kept. Every overview whose id differs from
			// the one returned by the single lookup is deleted. Ids are compared as strings,
			// ignoring case.
			List<DeviceBackupOverView> overViews = getAllDeviceBkpOverviewsForDeviceUUID(cloudId,device.getDeviceUUID());
			
			for (DeviceBackupOverView backupOverView : overViews) {
				if(!backupOverView.getId().toString().equalsIgnoreCase(overView.getId().toString())) {
					deviceDao.deleteDeviceBackupOverviewById(cloudId, backupOverView.getId());
				} 
			}
		}
		return authorizationDeviceTo;
	}

	/**
	 * Builds the device folder path as the configured upload base plus the UUID, and rejects any
	 * UUID that would leave that base. For example, base "/data/upload/" and UUID "abc" give
	 * "/data/upload/abc", which is accepted. UUID "../x" normalizes to "/data/x" and is rejected.
	 */
	private String getDeviceUploadPath(int cloudId, String cloudName, String deviceUUID) {
		String basePath = registry.get(cloudId).getPropertyFileValueDefaultUploadPath(cloudName);
		String path = basePath + deviceUUID;
		String baseText = StringUtils.defaultString(basePath);
		// The base is compared in absolute, normalized form, so "." and ".." segments in either
		// path cannot slip past the startsWith test below.
		Path base = Paths.get(baseText).toAbsolutePath().normalize();
		// The UUID is appended with no separator. So when the base lacks a trailing separator, the
		// folder is a sibling of the base: "/data/upload" plus "abc" gives "/data/uploadabc". The
		// check therefore widens to the parent, "/data", so that such a sibling still passes.
		if (!baseText.isEmpty() && !baseText.endsWith("/") && !baseText.endsWith(File.separator)
				&& base.getParent() != null) {
			base = base.getParent();
		}
		Path target = Paths.get(path).toAbsolutePath().normalize();
		// A target equal to the base, as with an empty UUID, is rejected as well. Otherwise a
		// device would be given the shared base folder itself.
		if (target.equals(base) || !target.startsWith(base)) {
			throw new BaseException("Invalid device UUID");
		}
		return path;
	}

	private void saveLatestDeviceBkpInfo(int cloudId, String deviceUUID) {
		LatestDeviceBackupInfo deviceBackupInfo = new LatestDeviceBackupInfo();
		deviceBackupInfo.setDecoupled(false);
		deviceBackupInfo.setCreatedTimeStamp(System.currentTimeMillis());
		deviceBackupInfo.setDeviceUUID(deviceUUID);
		deviceDao.saveLatestDeviceBkpInfo(cloudId, deviceBackupInfo);
	}

	private AuthorizationTokens createAuthToken(Device device, int clientType, String newToken, User user) {
		AuthorizationTokens newAuthorizationTokens = new AuthorizationTokens();
		newAuthorizationTokens.setValiditoryPeriod(-10);
		newAuthorizationTokens.setUniqueId(device.getDeviceUUID());
		newAuthorizationTokens.setModifiedTime(System.currentTimeMillis());
		newAuthorizationTokens.setToken(newToken);
		newAuthorizationTokens.setUser(user);
		newAuthorizationTokens.setClientType(clientType);
		return newAuthorizationTokens;
	}
	
	/**
	 * Writes an audit entry of the form "old to new", then sets the new name on the device object.
	 * The caller must persist the device for the rename to take effect.
	 */
	private void updateDeviceNameAndSaveAudit(int cloudId, String cloudName, DeviceElement deviceElement,
			Device device) {
		// Edit the device name and save
		AuditHistory deviceAuditStatistic = new AuditHistory();
		deviceAuditStatistic.setAction("updated the device name from");
		deviceAuditStatistic.setActionByUserName(device.getUserName());
		deviceAuditStatistic.setActionOnObject(device.getDeviceName() + " to " + deviceElement.getDeviceName());
		deviceAuditStatistic.setTimestamp(System.currentTimeMillis());
		deviceAuditStatistic.setActionUsingObject(device.getDeviceName());
		auditHistoryDao.saveAudit(cloudId, cloudName, deviceAuditStatistic);
		device.setDeviceName(deviceElement.getDeviceName());

	}

	@Override
	public DeviceElement getDeviceInfo(int cloudId, String cloudName,String devUUID) {
		DeviceElement devElement = new DeviceElement();
		Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, devUUID);
		if (device == null) {
			throw new BaseException("Device doesn't exists.");
		}
		BeanUtils.copyProperties(device, devElement);
		devElement.setUserName(device.getUserName());
		try {
			devElement.setDeviceId(device.getId().toString());
			SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			// The created date is stored as epoch milliseconds in text form, and here it is
			// replaced by a formatted string. If it is not numeric, the raw value is kept and the
			// millisecond field stays unset.
			Date dateD = new Date(Long.parseLong(devElement.getDeviceCreatedDate()));
			devElement.setDeviceCreatedDate(df2.format(dateD));
			devElement.setDeviceCreatedMillis(dateD.getTime());
		} catch (NumberFormatException e) {
			logger.trace("NumberFormatException  " + e);
			logger.debug("NumberFormatException  " + e.getMessage());
		}
		return devElement;
	}
	
	
	/**
	 * get cloud Property element and compare canAdminRestore property with current
	 * user this will return boolean value 
	 */
	
	@Override
	public boolean isRestoreAllowed(int cloudId, String cloudName, User currentUser, DeviceElement devElement) {

		CloudPropertyElement cloudPropertyElement = cloudSettingsService.getCloudPropertyElement(cloudId);
		UserElement user = userManagementServiceImpl.getUserByUserNameOrEmail(cloudId, devElement.getUserName());
		// The policy comes from the device owner's record. An owner that is not found makes this
		// call fail.
		BackupPolicy backupPolicy = backupPolicyDao.getBackupPolicy(cloudId, cloudName, user.getPolicyName());
		boolean canAdminRestore = false;
		// The device owner may always restore. The admin rules below apply only when another user
		// asks.
		if (currentUser.getUserName().equalsIgnoreCase(devElement.getUserName())) {
			canAdminRestore = true;
		} else {
			// When the cloud overrides policies and admins may restore everything, the admin may
			// restore. If end users control restore, the device itself must also allow it.
			if (cloudPropertyElement.isOverridePolicySettings() && cloudPropertyElement.getCanAdminRestoreAll()) {
				if (cloudPropertyElement.isAllowEndUserTocontrolRestore() && devElement.isCanAdminRestore()) {
					canAdminRestore = true;
				} else if (!cloudPropertyElement.isAllowEndUserTocontrolRestore()) {
					canAdminRestore = true;
				}
			} else {
				// Without an override, the owner's backup policy decides, using the same rule as
				// above. When the override is on but admin restore is off, the answer is always
				// false.
				if (!cloudPropertyElement.isOverridePolicySettings()) {
					if (backupPolicy != null && backupPolicy.isCanAdminRestore()) {
						if (!backupPolicy.isAllowEndUserTocontrolRestore()) {
							canAdminRestore = true;
						} else if (backupPolicy.isAllowEndUserTocontrolRestore() && devElement.isCanAdminRestore()) {
							canAdminRestore = true;

						}
					}
				}
			}
		}
		return canAdminRestore;
	}
	
}
