/*
 * Handles the device ("asset") lifecycle for one cloud at a time: registering and renewing agent
 * devices with new tokens, blocking, soft deletion, remote wipe, owner assignment, and keeping the
 * per-device backup overview records that reports read. Nearly every method takes a cloudId, often
 * with a cloudName, and passes storage work to the injected DAOs; domain objects become Element
 * transfer objects through BeanUtils.copyProperties plus explicit setters. Each registration
 * method looks the device up by UUID first; when it creates a device it registers it and then
 * saves a DeviceBackupOverView, some only when none exists yet. Policy payloads for agents are
 * built from the user's assigned backup or sync policy, and device lists are exported as .xlsx
 * workbooks that are written locally and then uploaded to blob storage. Times are stored as epoch
 * milliseconds and shown through SimpleDateFormat patterns such as dd-MMM-yyyy HH:mm:ss.
 */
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
import com.zallavia.bluvault.sas.helper.BlobStorageHelper;
import com.zallavia.bluvault.sas.helper.ContainerNames;
import com.zallavia.bluvault.udc.dto.AuthorizationDeviceTo;
import com.zallavia.bluvault.udc.dto.DeleteDto;
import com.zallavia.bluvault.udc.service.CloudSettingsService;
import com.zallavia.bluvault.udc.service.DataAgingService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.helper.utils.MD5Generator;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.BSDeviceInfoElement;
import com.zallavia.paracloud.element.BSPrivacyGatewayElement;
import com.zallavia.paracloud.element.BSPrivacyGatewayMappingElement;
import com.zallavia.paracloud.element.BackupFolderElement;
import com.zallavia.paracloud.element.BluSyncGroupBackupPolicyElement;
import com.zallavia.paracloud.element.BluSyncGroupSyncPolicyElement;
import com.zallavia.paracloud.element.BluSyncNoBKPScheduleElement;
import com.zallavia.paracloud.element.BluSyncScheduleElement;
import com.zallavia.paracloud.element.BluVaultMappingElement;
import com.zallavia.paracloud.element.CalloutScriptElement;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.DeviceContainerElement;
import com.zallavia.paracloud.element.DeviceContainerListElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.EditDeviceContainerElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.EndpointUiDisabledPreferencesElement;
import com.zallavia.paracloud.element.EndpointUiPreferencesElement;
import com.zallavia.paracloud.element.GroupMapping;
import com.zallavia.paracloud.element.InclusionFilterElement;
import com.zallavia.paracloud.element.NetworkThrottlingElement;
import com.zallavia.paracloud.element.ScheduleDaysArrayElement;
import com.zallavia.paracloud.element.UserAnouncement;
import com.zallavia.paracloud.element.UserDevicesElement;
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
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupFolders;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.BluVault;
import com.zallavia.pcbd.domain.CalloutScript;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.DeletedSearchIndex;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.DeviceContainer;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.ExceptionsToExclusionsFolders;
import com.zallavia.pcbd.domain.ExcludedFolders;
import com.zallavia.pcbd.domain.GmailBackupPolicy;
import com.zallavia.pcbd.domain.GmailBlackListUser;
import com.zallavia.pcbd.domain.Group;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.InclusionFilter;
import com.zallavia.pcbd.domain.LatestDeviceBackupInfo;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.NetworkThrottling;
import com.zallavia.pcbd.domain.NoBkpSchedule;
import com.zallavia.pcbd.domain.O365BlackListUser;
import com.zallavia.pcbd.domain.OdbFolderNameTODeviceUUIDMapping;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.Release;
import com.zallavia.pcbd.domain.Schedule;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserDefinedFolders;
import com.zallavia.pcbd.domain.UserDeviceAccessControl;
import com.zallavia.pcsd.domain.SyncPolicy;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletResponse;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring registers this class as a service bean. All collaborators are field-injected, and the
 * public setters let callers or tests replace several of them after construction.
 */
@Service
public class DeviceManagementServiceImpl implements DeviceManagementService {
	
	/**
	 * Static and non-final so that setLogger can replace it; all instances share this one logger.
	 */
	private static Logger logger = LogManager.getLogger(DeviceManagementServiceImpl.class);
	
	/**
	 * Checked with String.contains against the client version sent at registration. In an MSP
	 * environment a match makes a new device a SERVER device instead of a BACKUP device.
	 */
	private static final String SERVER_AGENT_PREFIX = "2.5.3.4";
	
	/**
	 * Shared Gson factory, used only when registerGmailBkpDevice builds the Directory client.
	 */
	private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
	
	@Autowired
	private UserDao userDao;
	
	@Autowired
	private DeviceDao deviceDao;
	
	@Autowired
	private AuditHistoryDao auditHistoryDao;
	
	@Autowired
	private BackupPolicyDao backupPolicyDao;
	
	@Autowired
	private AuthorizationDao authorizationDao;
	
	@Autowired
	private BackupBatchDao backupBatchDao;
	
	@Autowired
	private BackUpImageDao backUpImageDao;
	
	@Autowired
	private ReleaseDao releaseDao;
	
	@Autowired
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

	/**
	 * Injected as the concrete class. It supplies MSP detection, user and policy lookups, admin
	 * lists and the mark-as-deleted step used by deleteDevice.
	 */
	@Autowired
	private UserManagementServiceImpl userManagementServiceImpl;
	
	@Autowired
	private CloudSettingsService cloudSettingsService;
	
	@Autowired
	private CloudMailService cloudMailService;
	
	@Autowired
	private DataAgingService dataAgingService;
	
	/**
	 * Package-private, unlike the other collaborators. It is looked up per cloudId for the upload
	 * base path and for the multi-tenancy flag that decides whether device directories are created
	 * on local disk.
	 */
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
	
	@Autowired
	private SearchIndexDao searchIndexDao;
	
	private static final String GATEWAY = "GATEWAY";
	private static final String NO_SUCH_ALOGORITHM_EXCEPTION=" NoSuchAlgorithmException  :";
	private static final String INVLAID_KEY_SPEC_EXCEPTION=" InvalidKeySpecException  :";

	public void setDataAgingService(DataAgingService dataAgingService) {
		this.dataAgingService = dataAgingService;
	}

	/**
	 * Replaces the logger for every instance, because the field is static.
	 */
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
	
	/**
	 * Added to p and to q in validateRSAKeyPair to form p-1 and q-1.
	 */
	private static final BigInteger NEAGATIVE_ONE = new BigInteger("-1");
	
	private static final String EXCEPTION=" Exception  :";
	/**
	 * Same pattern that getDateInFormat, getDate and getTime write as literals. A string produced
	 * in this format parses back through getTime, truncated to whole seconds.
	 */
	public static final String DD_MMM_YYYY_HH_MM_SS = "dd-MMM-yyyy HH:mm:ss";
	public static final String DEVICES_EXPORT="Assets_Export";
	public static final String DEVICES_BLOCK_FAIL_EXPORT="Asset_Block_Fail";

	/**
	 * Product-type label passed to both report uploads in this class. It is resolved once, when
	 * the class loads.
	 */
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
	
	/**
	 * Maps every device the DAO returns and filters nothing here. The ObjectId becomes its hex
	 * string, and the user id and name are set again after the bean copy.
	 */
	@Override
	public List<DeviceElement> getAllDevices(int cloudId, String cloudName, String policyType) {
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
	
	/**
	 * Same mapping as getAllDevices, applied to the DAO's quarantined-device query.
	 */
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

		

	/**
	 * Returns the device with a freshly generated token, or null for a blocked device. A non-null
	 * authorizationTokens means the caller already holds a token for this installation: the device
	 * must then exist by UUID, its owner and OS fields are overwritten, a rename is audited, and
	 * the caller's token object receives the new token string. Otherwise the name must be free, a
	 * missing device is created and registered, and a new token object is built. A device that
	 * exists but has no token changes owner only in memory.
	 */
	@Override
	public AuthorizationDeviceTo registerDevice(int cloudId, String cloudName, DeviceElement deviceElement,
			AuthorizationTokens authorizationTokens, User user, int clientType) {
		// Generated before any lookup; whichever branch returns puts it on the token it hands
		// back.
		String newToken = TokenGenerator.generateToken();
		AuthorizationDeviceTo authorizationDeviceTo = new AuthorizationDeviceTo();
		//check if installation id exists
		Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceElement.getDeviceUUID());
		if (authorizationTokens != null) { // device already registered status check.
			logger.debug(" ************* Device Management  registerDevice authorizationTokens not null " + deviceElement.getDeviceUUID());
			// A token with no matching device record is rejected rather than re-creating the
			// device.
			if (device == null) {
				throw new BaseException("Bad request, Device not registered");
			}
			if (device.isBlocked()) {// if device is blocked by admin
				return null;
			}
			// Owner and OS details follow the latest registration request, so a device registered
			// by another user changes owner here.
			device.setUserName(user.getUserName());
			device.setUserId(user.getUserId());
			device.setOsType(deviceElement.getOsType());
			device.setOsVersion(deviceElement.getOsVersion());
			// The DAO gets the trimmed name, the user and this device's UUID. A hit carrying a
			// different UUID means another device of this user already has the name, and this is
			// refused with status 426.
			Device existingDevice = deviceDao.getDeviceByName(cloudId, cloudName, deviceElement.getDeviceName().trim(),
					user.getUserName(), deviceElement.getDeviceUUID());
			if (existingDevice != null && !existingDevice.getDeviceUUID().equals(deviceElement.getDeviceUUID())) {
				throw new BaseException("Duplicate Device Name", 426);
			}
			// Compared with the untrimmed requested name. The rename is audited and applied to the
			// in-memory device, and the update that follows persists it.
			if (!device.getDeviceName().equals(deviceElement.getDeviceName())) {
				updateDeviceNameAndSaveAudit(cloudId, cloudName, deviceElement, device);
			}
			// A single write stores the owner, the OS fields and any rename made above.
			deviceDao.updateDeviceInfo(cloudId, cloudName, device);
			// The caller's token object is changed in place. Only the token string, owner, client
			// type, modified time and unique id are replaced.
			authorizationTokens.setToken(newToken);
			authorizationTokens.setUser(user);
			authorizationTokens.setClientType(clientType);
			authorizationTokens.setModifiedTime(System.currentTimeMillis());
			authorizationTokens.setUniqueId(deviceElement.getDeviceUUID());
			authorizationDeviceTo.setAuthorizationTokens(authorizationTokens);
			authorizationDeviceTo.setDevice(device);
			return authorizationDeviceTo;

		} else {// device is not regsitered already
			// For a first registration, any DAO hit for this name and user counts as a conflict,
			// whatever UUID it has.
			if (deviceDao.getDeviceByName(cloudId, cloudName, deviceElement.getDeviceName().trim(), user.getUserName(),
					deviceElement.getDeviceUUID()) != null) {
				throw new BaseException("Duplicate Device Name", 426);
			}
			// No device has this UUID, so one is built from the request.
			if (device == null) {
				logger.debug(" ************* Device Management  device null " + deviceElement.getDeviceUUID());
				device = new Device();
				BeanUtils.copyProperties(deviceElement, device);
				// getDeviceUploadPath rejects a UUID that would leave the upload base, so
				// validation happens before any directory is made.
				String path = getDeviceUploadPath(cloudId, cloudName, device.getDeviceUUID());
				// In a multi-tenant cloud no local directory is created, but the computed path is
				// still stored as the device's temp path.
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
				// Registered before the overview is built, because saveDeviceBackupOverView reads
				// the device's id and writes the device back at its end.
				deviceDao.register(cloudId, cloudName, device);
				// Looked up by UUID, so an overview left from an earlier registration of the same
				// UUID is reused instead of duplicated.
				DeviceBackupOverView overView = getDeviceBkpOverviewForDeviceUUID(cloudId, deviceElement.getDeviceUUID());
				if (overView == null) {
					logger.debug(" First time saving device backup ....");
					saveDeviceBackupOverView(cloudId, device);
				}

			} else {
				// Known device without a token: the new owner is set only on this object, and no
				// DAO write follows in this branch.
				device.setUserName(user.getUserName());
				device.setUserId(user.getUserId());
			}
			// A device created just above has blocked=false, so null is returned here only for an
			// existing blocked device.
			if (device.isBlocked()) {
				return null;
			}
			AuthorizationTokens newAuthorizationTokens = new AuthorizationTokens();
			// The same fixed validity value that createAuthToken uses.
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
		// The UUID lookup reads the database directly. When it finds nothing, a device with the
		// same name and user is taken over together with its stored token, so a request with a new
		// UUID but a known name and user continues that device's record.
		String newToken = TokenGenerator.generateToken();
		AuthorizationDeviceTo authorizationDeviceTo = new AuthorizationDeviceTo();
		//check if installation id exists
		Device device = deviceDao.getDeviceFromDbInfoByUUID(cloudId, cloudName, deviceElement.getDeviceUUID());
		// Failures in the fallback lookup are only logged; processing continues with whatever
		// device and token were found.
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
		
		// A device is created only when neither a device nor a token was found. A token without a
		// device goes to the else branch and is rejected there.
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
			// A SERVER device needs both an MSP environment and a client version containing
			// SERVER_AGENT_PREFIX; every other new device is BACKUP.
			if (deviceElement.getClientVersion().contains(SERVER_AGENT_PREFIX) && isMSPEnv) {
				device.setDeviceType(Device.TYPE.SERVER.name());
			} else {
				device.setDeviceType(Device.TYPE.BACKUP.name());
			}
			// Registered before saveLatestDeviceBkpInfo and the overview, so both refer to a
			// stored device.
			deviceDao.register(cloudId, cloudName, device);
			saveLatestDeviceBkpInfo(cloudId, device.getDeviceUUID());
			DeviceBackupOverView overView = getDeviceBkpOverviewForDeviceUUID(cloudId, device.getDeviceUUID());
			if (overView == null) {
				logger.debug(" First time saving device backup ....");
				saveDeviceBackupOverView(cloudId, device);
			}
			// A device created in this branch has blocked=false, so this branch always returns a
			// token.
			if (device.isBlocked()) {
				return null;
			}
			// The new-device branch returns here, so the cleanup after the if/else runs only for
			// devices that already existed.
			AuthorizationTokens newAuthorizationTokens = createAuthToken(device, clientType, newToken, user);
			authorizationDeviceTo.setAuthorizationTokens(newAuthorizationTokens);
			authorizationDeviceTo.setDevice(device);
			return authorizationDeviceTo;

		} else {// device already registered: update it and renew its token
			logger.debug(" ************* Device Management  registerDevice authorizationTokens not null " + deviceElement.getDeviceUUID());
			// Reached when a token was passed for a UUID with no device and no name match.
			if (device == null) {
				throw new BaseException("Bad request, Devic not registered");
			}
			// A blocked device is left unchanged and gets no token; renewal does not unblock it.
			if(device.isBlocked()) {
				return null;
			}
			
			// Renewal takes owner, OS and client version from the request and clears the decoupled
			// flag.
			device.setUserName(user.getUserName());
			device.setUserId(user.getUserId());
			device.setOsType(deviceElement.getOsType());
			device.setOsVersion(deviceElement.getOsVersion());
			device.setClientVersion(deviceElement.getClientVersion());
			device.setBlocked(false);
			device.setDecoupled(false);
			// A device without a display name gets its device name as display name before the
			// update is written.
			if(device != null && StringUtils.isEmpty(device.getDisplayName())) {
				device.setDisplayName(device.getDeviceName());
			}
			deviceDao.updateDeviceInfo(cloudId, cloudName, device);
			// The overview's copy of the device is refreshed only when an overview exists; a
			// missing overview is created after the if/else.
			DeviceBackupOverView deviceBackupOverView = getDeviceBkpOverviewForDeviceUUID(cloudId, device.getDeviceUUID());
			if(deviceBackupOverView != null ) {
				deviceDao.updatedeviceInfoInDeviceBkpOverview(cloudId, device);
			}
			// A device taken over by name may have no stored token, and then a new one is built.
			// Otherwise the stored token object is renewed in place and keeps its validity and
			// unique id.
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
		// Older LatestDeviceBackupInfo rows for this UUID go through blockOldDeviceBkpInfo before
		// a fresh row is saved for this renewal.
		deviceDao.blockOldDeviceBkpInfo(cloudId, device.getDeviceUUID());
		saveLatestDeviceBkpInfo(cloudId, device.getDeviceUUID());
		// keep a single backup overview per device
		DeviceBackupOverView overView = getDeviceBkpOverviewForDeviceUUID(cloudId,device.getDeviceUUID());
		if (overView == null) {
			logger.debug(" First time saving device backup ....");
			saveDeviceBackupOverView(cloudId, device);
		} else {
			// Duplicates are removed by id: every overview for the UUID other than the one the
			// single lookup returned is deleted. For example, overviews A, B and C with the lookup
			// returning B leave only B.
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
	 * Joins the configured base and the UUID by plain string concatenation, then checks that the
	 * normalized absolute result lies strictly inside the allowed base. With base "/data/up/" and
	 * UUID "abc" the path is "/data/up/abc", which passes. "../x" normalizes to "/data/x" and an
	 * empty UUID resolves to the base itself; both throw "Invalid device UUID".
	 */
	private String getDeviceUploadPath(int cloudId, String cloudName, String deviceUUID) {
		String basePath = registry.get(cloudId).getPropertyFileValueDefaultUploadPath(cloudName);
		String path = basePath + deviceUUID;
		// A null base becomes empty so that Paths.get does not fail; an empty base then resolves
		// to the working directory.
		String baseText = StringUtils.defaultString(basePath);
		Path base = Paths.get(baseText).toAbsolutePath().normalize();
		// Without a trailing separator the UUID is glued onto the last name: "/data/up" plus "abc"
		// gives "/data/upabc", a sibling of "up". The UUID must then be a single name component,
		// and containment is checked against the parent "/data".
		if (!baseText.isEmpty() && !baseText.endsWith("/") && !baseText.endsWith(File.separator)
				&& base.getParent() != null) {
			if (!isSingleNameComponent(deviceUUID)) {
				throw new BaseException("Invalid device UUID");
			}
			base = base.getParent();
		}
		Path target = Paths.get(path).toAbsolutePath().normalize();
		// Path.startsWith compares whole name components after normalization, so ".." segments are
		// resolved first and "/data/upx" does not count as inside "/data/up".
		if (target.equals(base) || !target.startsWith(base)) {
			throw new BaseException("Invalid device UUID");
		}
		return path;
	}

	/**
	 * Saves a new LatestDeviceBackupInfo row for the UUID, stamped with the current time and not
	 * decoupled. Every caller here registers or renews the device first.
	 */
	private void saveLatestDeviceBkpInfo(int cloudId, String deviceUUID) {
		LatestDeviceBackupInfo deviceBackupInfo = new LatestDeviceBackupInfo();
		deviceBackupInfo.setDecoupled(false);
		deviceBackupInfo.setCreatedTimeStamp(System.currentTimeMillis());
		deviceBackupInfo.setDeviceUUID(deviceUUID);
		deviceDao.saveLatestDeviceBkpInfo(cloudId, deviceBackupInfo);
	}

	/**
	 * Builds a token for the device's UUID with the fixed validity -10. Nothing here saves it; it
	 * is returned inside AuthorizationDeviceTo.
	 */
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
	 * Writes an audit entry with the old and new names, then renames the device object in memory;
	 * the caller persists the rename. The audit must be built first because it reads the old name
	 * from the device.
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

	/**
	 * Throws when no device has the UUID. deviceCreatedDate is stored as epoch milliseconds in a
	 * string; it is rewritten as "dd-MM-yyyy HH:mm:ss" in the default zone and the millis are
	 * copied alongside, so "0" becomes "01-01-1970 00:00:00" under UTC. A null or non-numeric
	 * value is left as it is, the millis stay unset, and the device id is already set by then.
	 */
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

		// Decision table. The device's own user may always restore. For anyone else, with the
		// cloud override on and restore-all set, restore is allowed unless end users control
		// restore and the device has not opted in. With the override off, the owner's backup
		// policy must allow admin restore, and if it lets end users control restore the device
		// must opt in too. With the override on but restore-all not set, the result is false.
		CloudPropertyElement cloudPropertyElement = cloudSettingsService.getCloudPropertyElement(cloudId);
		// The policy comes from the device owner's user record, not from the caller.
		UserElement user = userManagementServiceImpl.getUserByUserNameOrEmail(cloudId, devElement.getUserName());
		BackupPolicy backupPolicy = backupPolicyDao.getBackupPolicy(cloudId, cloudName, user.getPolicyName());
		boolean canAdminRestore = false;
		// User names are compared case-insensitively.
		if (currentUser.getUserName().equalsIgnoreCase(devElement.getUserName())) {
			canAdminRestore = true;
		} else {
			if (cloudPropertyElement.isOverridePolicySettings() && cloudPropertyElement.getCanAdminRestoreAll()) {
				if (cloudPropertyElement.isAllowEndUserTocontrolRestore() && devElement.isCanAdminRestore()) {
					canAdminRestore = true;
				} else if (!cloudPropertyElement.isAllowEndUserTocontrolRestore()) {
					canAdminRestore = true;
				}
			} else {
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

	/**
	 * The block state is written to the device and its overview first, then the side effects
	 * follow. A SHAREPOINT device also updates its user with the inverse of toBlock and drops the
	 * site token. Blocking deletes the device's auth tokens, and unblocking a SHAREPOINT device
	 * checks the cloud's site restrictions.
	 */
	@Override
	public void blockUnblockDevice(int cloudId, String cloudName, Device device, boolean toBlock) {
		if (device == null)
			throw new BaseException("Device doesn't exists.");
		deviceDao.blockUnblockDevice(cloudId, cloudName, device, toBlock);
		deviceDao.updateDeviceStatusInOverview(cloudId, device.getDeviceUUID(), toBlock);
		// for sharepoint block the user also
		if (device.getDeviceType().equals(Device.TYPE.SHAREPOINT.toString())) {
			userDao.blockOrUnblockUser(cloudId, device.getUserName(), !toBlock, false);
			User user = userDao.getUserInfoByName(cloudId, cloudName, device.getUserName());
			userDao.deleteSPToken(cloudId, user.getSiteId());
		}
		// The owner's user record is loaded so that tokens for that user and this UUID can be
		// deleted.
		if (toBlock) {
			User user = userDao.getUserByName(cloudId, device.getUserName());
			// Delete device auth tokens
			authorizationDao.deleteAuthTokenByUserAndUniqueID(cloudId, user, device.getDeviceUUID());
		}

		if (!toBlock) {
			logger.debug("....device type...." + device.getDeviceName() + "....." + device.getDeviceType());

			// check for site limit when unblocking sharepoint device
			if (device.getDeviceType().equals(Device.TYPE.SHAREPOINT.toString())) {
				// The unblock is already stored when this check runs. Code 1536 from the
				// restriction check sends the "site-limit-reached" mail to admins and then throws.
				Cloud cloud = licenseService.getCloudByCloudId(cloudId);
				int code = deviceAndUserSecurityService.validateSPUserRestrictions(cloudId, cloud);
				logger.debug("..user ste code...." + code);
				if (code == 1536) {
					sendEmailSP(cloud, "site-limit-reached", device.getDeviceName(), device.getUserName(), cloudName);
					logger.error("...device site limit reached...");
					throw new BaseException("site limit reached");
				}
			}
		}
	}

	/**
	 * Stores a device that has only a UUID and a timestamp. A null result from the DAO is reported
	 * as an existing UUID.
	 */
	@Override
	public DeviceElement registerUUID(int cloudId, String cloudName, String uuid) {
		DeviceElement devElement = new DeviceElement();
		Device device = new Device();
		device.setDeviceUUID(uuid);
		device.setLastModifiedTimestamp(System.currentTimeMillis());
		Device d = deviceDao.saveUUID(cloudId, cloudName, device);
		if (d == null)
			throw new BaseException("UUID already exists.");
		BeanUtils.copyProperties(d, devElement);
		return devElement;

	}

	/**
	 * Only the blocked flag of the element is applied, to the device and its overview by UUID. The
	 * return value is a copy of the input, not reloaded data.
	 */
	@Override
	public DeviceElement updateInfo(int cloudId, String cloudName, DeviceElement deviceElement, User user) {
		DeviceElement devElement = new DeviceElement();
		deviceDao.blockUnblockDevice(cloudId, cloudName, deviceElement.getDeviceUUID(), deviceElement.isBlocked());
		deviceDao.updateDeviceStatusInOverview(cloudId, deviceElement.getDeviceUUID(), deviceElement.isBlocked());
		BeanUtils.copyProperties(deviceElement, devElement);
		return devElement;

	}

	/**
	 * Parses "dd-MM-yyyy HH:mm:ss" in the default zone. Null or empty input returns the current
	 * time, and an unparseable string is logged and returns 0; "01-01-1970 00:00:00" returns 0
	 * under UTC.
	 */
	public static long getDayInMilliSeconds(String createdDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		Date date = null;
		long getMili = 0l;
		if (createdDate != null && !createdDate.isEmpty()) {
			try {
				date = sdf.parse(createdDate);
			} catch (Exception e) {
				logger.trace(" Exception  :" + e);
				logger.error(" Exception  :" + e.getMessage());
			}
			if (date != null) {
				getMili = date.getTime();
			}
		} else {
			getMili = System.currentTimeMillis();
		}

		return getMili;
	}

	/**
	 * Returns an empty list, not null, when the user has no devices. Each element gets the last
	 * successful backup date, the restore and quarantine flags, and an unusual-activity flag.
	 */
	@Override
	public List<DeviceElement> getDevicesForUser(int cloudId, String cloudName, String userName) {
		List<DeviceElement> deviceElements = new ArrayList<DeviceElement>();
		List<Device> devices = deviceDao.getAllDeviceByUserName(cloudId, userName);
		if (CollectionUtils.isEmpty(devices)) {
			logger.debug(" ******* DEVICE DOES NOT EXISTS...");
			return deviceElements;
		}
		for (Device d : devices) {
			DeviceElement deviceElement = new DeviceElement();
			BeanUtils.copyProperties(d, deviceElement);
			deviceElement.setDeviceId(d.getId().toString());
			deviceElement.setUserName(d.getUserName());
			setLastSuccessfullbackup(cloudId, userName, d, deviceElement);
			deviceElement.setDeviceType(d.getDeviceType());
			logger.debug(" ******* ......" + d.isCanAdminRestore());
			deviceElement.setCanAdminRestore(d.isCanAdminRestore());
			deviceElement.setQuarantineDevice(d.isQuarantineDevice());

			// check for un usual activity
			long UADcount = auditHistoryDao.getUnusualActivityCount(cloudId, cloudName, deviceElement.getDeviceName(), userName, true, false,
					true);
			// The audit count is queried by device name and user name rather than by UUID; any
			// count above zero sets the flag.
			if (UADcount > 0)
				deviceElement.setUnusualActivity(true);

			deviceElements.add(deviceElement);
		}
		return deviceElements;
	}

	/**
	 * Unlike getDevicesForUser, a null from the DAO is passed through and nothing is converted.
	 */
	@Override
	public List<Device> getAllDevicesForUser(int cloudId, String cloudName, String userName) {
		List<Device> devices = deviceDao.getAllActiveDeviceByUserName(cloudId, userName);
		if (devices == null) {
			logger.debug(" ******* DEVICE DOES NOT EXISTS for user ..." + userName);
			return null;
		}
		return devices;
	}

	@Override
	public Device getDeviceProperties(int cloudId, String cloudName, String deviceUUID) {
		return deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceUUID);
	}

	@Override
	public Device getDeviceByObjectId(int cloudId, String cloudName, ObjectId id) {
		return deviceDao.getDeviceById(cloudId, id);
	}

	@Override
	public Device getDeviceByDeviceUUID(int cloudId, String cloudName, String deviceUUID) {
		return deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceUUID);
	}

	@Override
	public Device getDeviceByName(int cloudId, String cloudName, String deviceName, String userName, String deviceUUID) {
		return deviceDao.getDeviceByName(cloudId, cloudName, deviceName, userName, deviceUUID);
	}

	/**
	 * A null user or no devices gives an empty list. Otherwise each element carries the last
	 * successful backup, looked up under the given user's name.
	 */
	@Override
	public List<DeviceElement> getDevicesByUser(int cloudId, String cloudName, User user) {

		List<DeviceElement> deviceElements = new ArrayList<DeviceElement>();
		if (user == null) {
			logger.debug(" ******* user DOES NOT EXISTS...");
			return deviceElements;
		}
		List<Device> devices = deviceDao.getAllDeviceByUser(cloudId, cloudName, user);
		if (CollectionUtils.isEmpty(devices)) {
			logger.debug(" ******* DEVICE DOES NOT EXISTS...");
			return deviceElements;
		}
		for (Device d : devices) {
			DeviceElement deviceElement = new DeviceElement();
			BeanUtils.copyProperties(d, deviceElement);
			deviceElement.setDeviceId(d.getId().toString());
			deviceElement.setUserName(d.getUserName());
			setLastSuccessfullbackup(cloudId, user.getUserName(), d, deviceElement);
			deviceElements.add(deviceElement);
		}
		return deviceElements;
	}

	/**
	 * Turns the user's sync flag, backup flag and the existence of any device into 1 markers,
	 * leaving 0 otherwise. An unknown user raises BaseException with 400.
	 */
	@Override
	public UserAnouncement getDeviceAndClientDetailsForUser(int cloudId, String cloudName, String userName) {

		User user = userDao.getUserInfoByName(cloudId, cloudName, userName);
		UserAnouncement userAnouncement = new UserAnouncement();
		if (user == null) {
			throw new BaseException("user not found", 400);
		}
		if (user.isSyncEnabled()) {
			userAnouncement.setSync(1);
		}
		if (user.isBackupEnabled()) {
			userAnouncement.setBackup(1);
		}
		if (deviceDao.getDeviceCountOfUser(cloudId, cloudName, user) > 0) {
			userAnouncement.setClientDownloaded(1);
		}
		return userAnouncement;

	}

	@Override
	public List<Device> getActiveDeviceByName(int cloudId, String cloudName, String deviceName,
			String userName) {
		return deviceDao.getActiveDeviceByName(cloudId, cloudName, deviceName, userName);
	}

	@Override
	public List<Device> getActiveDeviceByNameAndUser(int cloudId, String cloudName, String deviceName,
			String userName) {
		return deviceDao.getActiveDeviceByNameAndUser(cloudId,cloudName, deviceName , userName);
	}

	@Override
	public void updateDeviceDecoupled(int cloudId, String cloudName, String deviceUUID) {
		deviceDao.updateDeviceDecoupled(cloudId, cloudName, deviceUUID);
		
	}

	@Override
	public void updateDeviceName(int cloudId, String deviceUUID, String deviceName) {
		deviceDao.updateDeviceName(cloudId, deviceUUID, deviceName);
		
	}
	
	@Override
	public Device getDeviceByName(int cloudId, String userName, String deviceName) {
		
		return deviceDao.getDeviceByNameAndUser(cloudId, deviceName, userName);
	}


	/**
	 * Builds the device summary sent to the agent. Dates come from the overview and from
	 * backupBatchDao.getBSDeviceInfoElement, whose array is read here as: index 1 the first
	 * successful backup time, 2 the storage used, 3, 4 and 5 a BackupPolicy, OfficeBackupPolicy
	 * and GmailBackupPolicy. Sizes are formatted with formatFileSize.
	 */
	@Override
	public BSDeviceInfoElement getDeviceInfoForUserAndDeviceUUID(int cloudId, String cloudName, String userName,
			String deviceUUID, boolean isServiceAcct) {

		BSDeviceInfoElement bsDeviceInfoElement = new BSDeviceInfoElement();

		Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceUUID);
		DeviceBackupOverView overView = deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
		String deviceName = device.getDeviceName();
		// getTotalBackupSize for bd
		User user = userDao.getUserByName(cloudId, device.getUserName());
		Object[] arr = backupBatchDao.getBSDeviceInfoElement(cloudId, cloudName, device, user);

		// Only a positive end time is formatted; otherwise the field stays unset.
		if (overView != null && overView.getLastSuccessfulBackupEndTime() > 0) {
			String lastSuccessfulBkp = getDateInFormat(overView.getLastSuccessfulBackupEndTime());
			bsDeviceInfoElement.setLastSuccessBackup(lastSuccessfulBkp);
		}
		if (arr[1] != null) {
			String firstSuccessfulBkp = getDateInFormat((Long) arr[1]);
			bsDeviceInfoElement.setDeviceBackedUpFrom(firstSuccessfulBkp);
		}
		long storageUsed = 0l;
		if (arr[2] != null) {
			storageUsed = (Long) arr[2];
		}

		// Without an overview no latest-info lookup runs, and both current-backup size fields stay
		// unset.
		LatestDeviceBackupInfo backupInfo = overView != null
				? deviceDao.getLatestDeviceBkpInfo(cloudId, overView.getDeviceUUID())
				: null;
		if (backupInfo != null) {
			bsDeviceInfoElement.setTotalSizeOfDataInCurrentBackupSet(formatFileSize(backupInfo.getStorageUtilized()));

			long LatestVersionsSize = 0l;
			// The latest-version size is summed over every LatestDeviceBackupInfo row for the
			// UUID, while the current-set size comes from the single latest row.
			List<LatestDeviceBackupInfo> allBackupInfoList = deviceDao.getAllLatestDeviceBkpInfo(cloudId,
					overView.getDeviceUUID());
			for (LatestDeviceBackupInfo bkpInfo : allBackupInfoList) {
				LatestVersionsSize = LatestVersionsSize + bkpInfo.getLatestVersionsSize();
			}
			bsDeviceInfoElement.setTotalSizeOfDataInCurrentBackupLatestVersion(formatFileSize(LatestVersionsSize));
		}

		bsDeviceInfoElement.setStorageUsedByDevice(formatFileSize(storageUsed));
		bsDeviceInfoElement.setDeviceName(deviceName);
		bsDeviceInfoElement.setDeviceId(device.getId().toString());
		bsDeviceInfoElement.setOsType(device.getOsType());
		bsDeviceInfoElement.setDeviceUUID(deviceUUID);
		bsDeviceInfoElement.setOsVersion(device.getOsVersion());
		// The version the agent reported is used when present; otherwise the first entry of the
		// current releases is shown.
		if (!StringUtils.isEmpty(device.getClientVersion())) {
			bsDeviceInfoElement.setProductVersion(device.getClientVersion());
		} else {
			List<Release> list = releaseDao.getAllCurrentVersions();
			if (!CollectionUtils.isEmpty(list)) {
				Release release = list.get(0);
				bsDeviceInfoElement.setProductVersion(release.getProductVersion());
			}
		}
		// Case-insensitive substring match, so any OS type containing "window" is flagged as a
		// Windows device.
		if (device.getOsType().toLowerCase().contains("window")) {
			bsDeviceInfoElement.setWindowsDevice(true);
		} else {
			bsDeviceInfoElement.setWindowsDevice(false);
		}

		// The three policy slots are applied in order, so when more than one is present the last
		// non-null one sets the next backup and refresh values.
		if (arr[3] != null) {
			BackupPolicy backupPolicy = (BackupPolicy) arr[3];
			ArrayList<Schedule> schedules = backupPolicy.getSchedules();
			bsDeviceInfoElement.setNextScheduledBackup(getDate(getNextScheduledMinute(schedules)));
			bsDeviceInfoElement.setNextPolicyRefresh(backupPolicy.getPolicyRefresh());
		}
		if (arr[4] != null) {
			OfficeBackupPolicy backupPolicy = (OfficeBackupPolicy) arr[4];
			List<Schedule> schedules = backupPolicy.getSchedules();
			bsDeviceInfoElement.setNextScheduledBackup(getDate(getNextScheduledMinute(schedules)));
			bsDeviceInfoElement.setNextPolicyRefresh(backupPolicy.getPolicyRefresh());
		}
		if (arr[5] != null) {
			GmailBackupPolicy backupPolicy = (GmailBackupPolicy) arr[5];
			List<Schedule> schedules = backupPolicy.getSchedules();
			bsDeviceInfoElement.setNextScheduledBackup(getDate(getNextScheduledMinute(schedules)));
			bsDeviceInfoElement.setNextPolicyRefresh(backupPolicy.getPolicyRefresh());
		}
		// Passed through in its stored form, unlike the formatted dates above.
		bsDeviceInfoElement.setCreatedTimeStamp(device.getDeviceCreatedDate());

		return bsDeviceInfoElement;
	}

	/**
	 * Formats epoch millis as "dd-MMM-yyyy HH:mm:ss" in the default zone and locale. A new
	 * formatter is made per call, so concurrent callers such as the parallel stream in
	 * getConvertedElementList never share one instance.
	 */
	private String getDateInFormat(Long deviceCreatedDate) {
		SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		Date dateD = new Date(deviceCreatedDate);
		return df2.format(dateD);
	}

	/**
	 * Fixed value; the policy payloads built below also set uiVersion to 1.
	 */
	@Override
	public int getUIVersion() {

		return 1;
	}

	/**
	 * Same format as getDateInFormat but takes a primitive, so a 0 from getNextScheduledMinute is
	 * formatted as the epoch start rather than rejected.
	 */
	private static String getDate(long dateVal) {

		Date date = new Date(dateVal);
		SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		return df2.format(date);
	}

	/**
	 * Divides by 1024 once for the MB figure, twice for GB and three times for TB, and picks the
	 * largest unit whose value is above 1, with two decimals. 5,242,880 gives "5.00 GB". Exactly
	 * 1,048,576 gives "1024.00 MB" because the test is strictly greater than 1. Negative input
	 * prints "0.00 MB".
	 */
	public static String formatFileSize(long size) {
		double m = size / 1024.0;
		double g = size / 1024.0 / 1024.0;
		double t = size / 1024.0 / 1024.0 / 1024.0;

		// DecimalFormat rounds half-even and uses the default locale's decimal separator.
		DecimalFormat dec = new DecimalFormat("0.00");

		String hrSize;
		if (t > 1) {
			hrSize = dec.format(t).concat(" TB");

		} else if (g > 1) {
			hrSize = dec.format(g).concat(" GB");

		} else {
			if (m <= 0) {
				m = 0.0;
			}

			hrSize = dec.format(m).concat(" MB");
		}
		return hrSize;
	}

	/****************************************************************************************************************
	 * Function getNextScheduledMinute() : Method takes Schedules as input and returns
	 * nearest next schedule date in milliseconds.
	 * 
	 * @param list
	 * @return next scheduled date in milliseconds
	 *****************************************************************************************************************/
	private static long getNextScheduledMinute(List<Schedule> list) {
		// Null or empty schedules return 0, which callers pass straight to getDate.
		if (list != null && !list.isEmpty()) {
			NavigableSet<Date> dates = new TreeSet<Date>();
			// Each schedule adds one candidate date per listed day. Day numbers are compared with
			// Calendar.DAY_OF_WEEK, where Sunday is 1 and Saturday is 7.
			for (Schedule scheduleTO : list) {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				try {
					// Only hour and minute are read from the "HH:mm" string. An unparseable time
					// is logged, and that schedule adds no candidates.
					Date date1 = sdf.parse(scheduleTO.getTime());
					Calendar calendar = Calendar.getInstance();
					int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
					calendar.set(Calendar.SECOND, 0);
					int[] daysArray = getArrayInt(scheduleTO.getDayArray());
					for (int i = 0; i < daysArray.length; i++) {
						Calendar calendar1 = Calendar.getInstance();
						// A later day this week moves forward by the difference: on a Wednesday
						// (4), day 6 at 10:30 becomes Friday 10:30, two days ahead.
						if (daysArray[i] > dayOfWeek) {
							calendar1.add(Calendar.DAY_OF_MONTH, daysArray[i] - dayOfWeek);
							calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
							calendar1.set(Calendar.MINUTE, date1.getMinutes());
							calendar1.set(Calendar.SECOND, 0);
							dates.add(calendar1.getTime());
						} else if (daysArray[i] < dayOfWeek) {
							// An earlier day wraps into next week: on a Wednesday (4), day 2 is 7
							// - (4 - 2) = 5 days ahead, the next Monday.
							calendar1.add(Calendar.DAY_OF_MONTH, 7 - (dayOfWeek - daysArray[i]));
							calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
							calendar1.set(Calendar.MINUTE, date1.getMinutes());
							calendar1.set(Calendar.SECOND, 0);
							dates.add(calendar1.getTime());
						} else if (daysArray[i] == dayOfWeek) {
							// Same day: today's time is kept unless it has already passed, in
							// which case 7 - 0 = 7 days are added.
							calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
							calendar1.set(Calendar.MINUTE, date1.getMinutes());
							calendar1.set(Calendar.SECOND, 0);
							if (calendar.getTimeInMillis() > calendar1.getTimeInMillis()) {
								calendar1.add(Calendar.DAY_OF_MONTH, 7 - (dayOfWeek - daysArray[i]));
							}
							dates.add(calendar1.getTime());
						}
					}
				} catch (ParseException e) {
					logger.trace(" ParseException  :" + e);
					logger.error(" ParseException  :" + e.getMessage());
				}
			}
			// higher returns the earliest candidate strictly after now. When none exists, the
			// earliest candidate overall is used.
			Date highestDateUpUntilNow = dates.higher(Calendar.getInstance().getTime());
			Date nextScheduleDate = null;
			if (highestDateUpUntilNow == null) {
				nextScheduleDate = Collections.min(dates);
			} else {
				nextScheduleDate = highestDateUpUntilNow;
			}
			long nextScheduleMinute = 0L;
			Calendar currentTime = Calendar.getInstance();
			currentTime.set(Calendar.SECOND, 0);
			// The difference from now, with seconds cleared, is converted to whole minutes. A
			// non-positive difference is counted back from a 1440-minute day.
			long timeDiff = nextScheduleDate.getTime() - currentTime.getTime().getTime();
			if (timeDiff <= 0) {
				nextScheduleMinute = 1440 - (TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff)));
			} else {
				nextScheduleMinute = TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff));
			}
			// A result of zero minutes is recomputed by calling the method again with the same
			// schedules.
			if (nextScheduleMinute == 0) {
				nextScheduleMinute = getNextScheduledMinute(list);
			}
			// The result is a fresh "now" plus the whole minutes with seconds cleared, so it falls
			// on a minute boundary.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MINUTE, (int) nextScheduleMinute);
			calendar.set(Calendar.SECOND, 0);
			return calendar.getTimeInMillis();
		} else {
			return 0;
		}
	}

	/**
	 * Unboxes the day list into an array of the same length and order.
	 */
	private static int[] getArrayInt(List<Integer> list) {
		int[] dayArray = new int[list.size()];
		int i = 0;
		for (Integer arrayElement : list) {
			dayArray[i] = arrayElement;
			i++;
		}
		return dayArray;
	}

	@Override
	public Device getDeviceByNameForUserId(int cloudId, String cloudName, String deviceName, ObjectId userId,
			String deviceUUID) {

		return deviceDao.getDeviceByNameForUserId(cloudId, cloudName, deviceName, userId, deviceUUID);
	}

	/**
	 * Accepts the device when the X.509-encoded public key it sends pairs with the server's PKCS#8
	 * RSA private key, as checked by validateRSAKeyPair. The private key file is read again on
	 * every call.
	 */
	@Override
	public boolean checkDeviceCertAuth(int cloudId, byte[] keyBytes){

		PublicKey publicKey =  getKeyFromBytes(keyBytes);
		RSAPublicKey rsaPublicKey = (RSAPublicKey)publicKey;
	
		String deviceCertPrivKeyPath = "NEED TO CLEAN API";
		PrivateKey privateKey = getPrivateKey(deviceCertPrivKeyPath);
		RSAPrivateCrtKey rsaPrivateCrtKey = (RSAPrivateCrtKey)privateKey;
		
		boolean isDeviceValid = validateRSAKeyPair(rsaPrivateCrtKey, rsaPublicKey);
		logger.debug("isDeviceValid....." + isDeviceValid);
		if(isDeviceValid) {
			return true;
		}
		return false;
	}
	
	/**
	 * Decodes X.509 SubjectPublicKeyInfo bytes as an RSA public key. Either checked exception is
	 * logged and gives null.
	 */
	private PublicKey getKeyFromBytes(byte[] keyBytes){
		PublicKey publicKey =  null;
		try {
			 publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
		} catch (NoSuchAlgorithmException e) {
			logger.trace(" NoSuchAlgorithmException  :" + e);
			logger.error(" NoSuchAlgorithmException  :" + e.getMessage());
		} catch (InvalidKeySpecException e) {
			logger.trace(" InvalidKeySpecException  :" + e);
			logger.error(" InvalidKeySpecException  :" + e.getMessage());
		}
		
		return  publicKey;
	}

	/**
	 * Reads the file into a buffer sized by File.length and decodes it as an unencrypted PKCS#8
	 * RSA key. A missing file, a bad encoding or a missing algorithm is logged and gives null.
	 */
	private PrivateKey getPrivateKey(String privateKeyFilePath) {
		PrivateKey privKey = null;
		byte[] privKeyBytes = null;
		try (DataInputStream dis = new DataInputStream(new FileInputStream(new File(privateKeyFilePath)))) {
			privKeyBytes = new byte[(int) new File(privateKeyFilePath).length()];
			dis.read(privKeyBytes);
			dis.close();

			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privKeyBytes);

			KeyFactory kf = KeyFactory.getInstance("RSA");
			privKey = kf.generatePrivate(keySpec);
		} catch (InvalidKeySpecException e) {
			logger.trace(" InvalidKeySpecException  :" + e);
			logger.error(" InvalidKeySpecException  :" + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			logger.trace(" NoSuchAlgorithmException  :" + e);
			logger.error(" NoSuchAlgorithmException  :" + e.getMessage());
		} catch (IOException e1) {
			logger.trace(" IOException  :" + e1);
			logger.error(" IOException  :" + e1.getMessage());
		}

		return privKey;
	}

	/**
	 * Checks that the two keys form one RSA pair: the public modulus must equal p*q, and e*d must
	 * be 1 modulo lcm(p-1, q-1), which holds whether d was computed modulo that or modulo (p-1)(q-1).
	 * Example: p=5, q=11 gives n=55 and lcm(4, 10)=20; with e=3 and d=27, 3*27=81, and 81 mod 20
	 * is 1, so the pair is accepted.
	 */
	private boolean validateRSAKeyPair(RSAPrivateCrtKey privateKey, RSAPublicKey publicKey) {
		BigInteger n = publicKey.getModulus();
		BigInteger e = publicKey.getPublicExponent();
		BigInteger d = privateKey.getPrivateExponent();
		BigInteger p = privateKey.getPrimeP();
		BigInteger q = privateKey.getPrimeQ();
		BigInteger pq = p.multiply(q);
		// Carmichael's function of n, lcm(p-1, q-1), built by adding the constant -1 to each prime.
		BigInteger carmichaelLambda = (p.add(NEAGATIVE_ONE)).multiply((q.add(NEAGATIVE_ONE)))
				.divide(p.add(NEAGATIVE_ONE).gcd(q.add(NEAGATIVE_ONE)));
		BigInteger mod = (d.multiply(e)).mod(carmichaelLambda);

		// Both conditions are required: a matching exponent pair with a different modulus is
		// rejected, and so is a matching modulus whose exponents do not invert each other modulo
		// lcm(p-1, q-1).
		return (n.equals(pq) && BigInteger.ONE.equals(mod));
	}

	/**
	 * Loads one page of devices by skip value and drops those whose overview names none of the
	 * given policies; an empty policy list or a missing overview keeps the device. Each kept
	 * element gets owner names from the access-control mappings and shows assignment controls only
	 * when blocked. Filtering happens after paging, so a page can come back shorter than the DAO
	 * page, or empty.
	 */
	@Override
	public List<DeviceElement> getAllDevicesWithPagination(int cloudId, int skipValue,
			List<String> policyNames, String policyType) {

		List<DeviceElement> devElementList = new ArrayList<DeviceElement>();
		List<Device> deviceList = deviceDao.getAllWithPagination(cloudId, skipValue, policyType);
		for (Device device : deviceList) {
			
			DeviceElement ue = new DeviceElement();
			BeanUtils.copyProperties(device, ue);
			ue.setDeviceId(device.getId().toString());
			ue.setUserId(device.getUserId());
			ue.setUserName(device.getUserName());
			DeviceBackupOverView backupOverView = deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, device.getDeviceUUID());
			boolean isDeviceUnderPolicy = false;
			if(CollectionUtils.isEmpty(policyNames) || backupOverView == null){
				// no policy filter applies, the device is kept
			}else{
				// A match in any of the four overview policy fields keeps the device.
				if(!StringUtils.isEmpty(backupOverView.getPolicyName()) && policyNames.contains(backupOverView.getPolicyName())){
					isDeviceUnderPolicy = true;
				}
				if(!StringUtils.isEmpty(backupOverView.getOneDrivePolicyName()) && policyNames.contains(backupOverView.getOneDrivePolicyName())){
					isDeviceUnderPolicy = true;
				}
				if(!StringUtils.isEmpty(backupOverView.getSpPolicyName()) && policyNames.contains(backupOverView.getSpPolicyName())){
					isDeviceUnderPolicy = true;
				}
				if(!StringUtils.isEmpty(backupOverView.getExchangePolicyName()) && policyNames.contains(backupOverView.getExchangePolicyName())){
					isDeviceUnderPolicy = true;
				}
				if(!isDeviceUnderPolicy){
					logger.debug("..isDeviceUnderPolicy false so skip.."+device.getDeviceName());
					continue;
				}
			}
			
			// Owners are resolved in two steps: access-control rows give user ids as strings, then
			// getAllUsers loads those users. Rows without a user id and users without a name are
			// dropped.
			List<UserDeviceAccessControl> userDeviceAccessControl = deviceDao.getUserDeviceAccessControl(cloudId, device.getId());
			List<String> existingOwnersIds = userDeviceAccessControl.stream()
												.filter(line-> Objects.nonNull(line.getUserFK()))
												.map(line-> line.getUserFK().toString())
												.collect(Collectors.toList());
			List<User> existingOwnerList = userDao.getAllUsers(cloudId, "", existingOwnersIds);
			ue.setOwnerList(existingOwnerList.stream()
					.filter(line-> Objects.nonNull(line.getUserName()))
					.map(line-> line.getUserName())
					.collect(Collectors.toList()));
			
			if (device.isBlocked()) {
				ue.setShowAssignDevices(true);
			} else {
				ue.setShowAssignDevices(false);
			}

			devElementList.add(ue);
		}

		return devElementList;
	}

	@Override
	public long getAllDeviceCount(int cloudId, String policyType) {
		return deviceDao.getAllDeviceCount(cloudId, policyType);
	}
    
	/**
	 * Looks up devices by the given names and skips soft-deleted ones. Owners are attached as in
	 * getAllDevicesWithPagination, but no policy filter or assignment flag is applied.
	 */
	@Override
	public List<DeviceElement> getAllDevices(int cloudId, List<String> list, String policyType) {
		
		List<DeviceElement> devElementList = new ArrayList<DeviceElement>();
		List<Device> deviceList = deviceDao.findDeviceByNames(cloudId, list, policyType);
		
		for (Device device : deviceList) {

			if (device.isDeleted()) {
				continue;
			}
			DeviceElement ue = new DeviceElement();
			BeanUtils.copyProperties(device, ue);
			ue.setDeviceId(device.getId().toString());
			ue.setUserId(device.getUserId());
			ue.setUserName(device.getUserName());
			List<UserDeviceAccessControl> userDeviceAccessControl = deviceDao.getUserDeviceAccessControl(cloudId, device.getId());
			List<String> existingOwnersIds = userDeviceAccessControl.stream()
												.filter(line-> Objects.nonNull(line.getUserFK()))
												.map(line-> line.getUserFK().toString())
												.collect(Collectors.toList());
			List<User> existingOwnerList = userDao.getAllUsers(cloudId, "", existingOwnersIds);
			ue.setOwnerList(existingOwnerList.stream()
					.filter(line-> Objects.nonNull(line.getUserName()))
					.map(line-> line.getUserName())
					.collect(Collectors.toList()));
			

			devElementList.add(ue);
		}
		return devElementList;
	}

	/**
	 * Returns null, not an empty list, when the DAO returns null. Otherwise each element gets the
	 * quarantine flag and the last successful backup.
	 */
	@Override
	public List<DeviceElement> getDevicesForUser(int cloudId, String userName, List<String> list, String policyType) {
		
		List<DeviceElement> deviceElements = new ArrayList<>();
		List<Device> devices = deviceDao.getAllDeviceByUserName(cloudId, userName, list,policyType);
		
		if (devices == null) {
			logger.debug(" ******* DEVICE DOES NOT EXISTS...");
			return null;
		}

		for (Device d : devices) {
			DeviceElement deviceElement = new DeviceElement();
			BeanUtils.copyProperties(d, deviceElement);
			deviceElement.setDeviceId(d.getId().toString());
			deviceElement.setUserName(d.getUserName());
			deviceElement.setQuarantineDevice(d.isQuarantineDevice());
			setLastSuccessfullbackup(cloudId, userName, d, deviceElement);
			deviceElements.add(deviceElement);

		}
		return deviceElements;
	}

	/**
	 * Looks up the last successful batch by device name and, failing that, by display name, so
	 * batches recorded under either name are found. With no device name or no batch the element is
	 * left unchanged. The cloud name passed to the DAO is empty.
	 */
	private void setLastSuccessfullbackup(int cloudId, String userName, Device d, DeviceElement deviceElement) {

		if (d == null || StringUtils.isEmpty(d.getDeviceName()))
			return;
		
		BackupBatch backupBatch = backupBatchDao.getLastSuccessfullBackup(cloudId, "", userName, d.getDeviceName());
		
		if (backupBatch == null) {
			
			backupBatch = backupBatchDao.getLastSuccessfullBackup(cloudId, "", userName, d.getDisplayName());
			
			if (backupBatch == null) {
				return;
			}
		}
		
		deviceElement.setLastSuccessfullBackup(getDateInFormat(backupBatch.getBatchEndTimestamp()));
		logger.debug("After getting last successfull backup" + deviceElement.getLastSuccessfullBackup());
	}

	

	/**
	 * Builds a new overview from backup history, storage use, job counts and the owner's current
	 * user record, saves it, then writes the device back with the owner's id and name. It always
	 * creates a new overview; registerDevice and registerDeviceV2 look for an existing one before
	 * calling it.
	 */
	@Override
	public void saveDeviceBackupOverView(int cloudId, Device device) {
		DeviceBackupOverView backupOverView = new DeviceBackupOverView();

		User user = userDao.getUserByName(cloudId,device.getUserName());
		user.getUserId();
		ObjectId deviceId = device.getId();

		// History array indices as read here: 0 last successful backup time, 1 first backup start,
		// 2 last status, 3 reason, 4 last backup start, 5 total files, 6 files remaining.
		Object[] arr = backupBatchDao.getBackupDateHistoryElement(cloudId, "",device.getUserName(), device.getDeviceUUID());
		if (arr[0] != null) {
			String lastSuccessfulBkp = getDateInFormat((Long) arr[0]);
			backupOverView.setLastSuccessfulBkp(lastSuccessfulBkp);
		}
		if (arr[1] != null) {
			String firstSuccessfulBkp = getDateInFormat((Long) arr[1]);
			backupOverView.setFirstBkpStartTime(firstSuccessfulBkp);
		}
		if (arr[2] != null) {
			backupOverView.setLastBkpStatus(arr[2].toString());
		}
		if (arr[3] != null) {
			backupOverView.setReason(arr[3].toString());
		}

		if (arr[4] != null) {
			backupOverView.setLastBkpStartTime(getDateInFormat((Long) arr[4]));
		}
		
		if (arr[5] != null) {
			backupOverView.setTotalNoOfFiles(arr[5].toString());
		}

		if (arr[6] != null) {
			backupOverView.setNoOfFilesRemaining(arr[6].toString());
			// The decoupled flag is copied only when the remaining-files value is present.
			backupOverView.setDecoupled(device.isDecoupled());
		}
		
		String userName = user.getUserName();
		
		// Storage use is looked up by owner name and the device's ObjectId.
		long storageUsed = backUpImageDao.getTotalSizeUsedByUserForDevice(cloudId, userName, deviceId);

		backupOverView.setStorageUtilized(storageUsed);
		
		// Count array order: index 0 is successful restores, index 1 successful backups.
		Object[] countArr = backupBatchDao.getCountForJobType(cloudId, device.getDeviceUUID(), device.getUserName());
		
		if (countArr[1] != null) {
			Long noOfSuccessfulBackups = (Long)countArr[1];
			logger.debug(" ############### ....  ..... "+noOfSuccessfulBackups );
			backupOverView.setNoOfSuccessfulBackups(noOfSuccessfulBackups);
		} 
		if(countArr[0] != null) {
			Long noOfSuccessfulRestores = (Long)countArr[0];
			logger.debug(" #####@@@@@@######### ....  ..... "+noOfSuccessfulRestores );
			backupOverView.setNoOfSuccessfulRestores(noOfSuccessfulRestores);
		}
		
	    // The device's owner id and name are replaced by the user record's values, and
	    // updateDevice persists them at the end.
	    device.setUserId(user.getUserId());
		device.setUserName(user.getUserName());
		
		backupOverView.setUserName(user.getUserName());
		backupOverView.setEmailId(user.getEmailId());
		backupOverView.setUserActive(user.isActive());
		backupOverView.setUserDeleted(user.isDeleted());
		backupOverView.setAccountStatus(user.isAccountStatus());
		backupOverView.setLocation(user.getLocation());
		backupOverView.setPolicyName(user.getPolicyName());
		backupOverView.setOneDrivePolicyName(user.getOneDrivePolicyName());
		backupOverView.setDeviceBolcked(device.isBlocked());
		backupOverView.setDeviceUUID(device.getDeviceUUID());

		backupOverView.setClientVersion(device.getClientVersion());
		backupOverView.setEpaInstallationDate(device.getDeviceCreatedDate());
		backupOverView.setDeviceName(device.getDeviceName());
		backupOverView.setDeviceDeleted(device.isDeleted());
		backupOverView.setDeviceType(device.getDeviceType());
		backupOverView.setOneDrivePolicyName(user.getOneDrivePolicyName());
		backupOverView.setExchangePolicyName(user.getExchangePolicyName());
		backupOverView.setSpPolicyName(user.getSpPolicyName());
		backupOverView.setOsType(device.getOsType());
		backupOverView.setOsVersion(device.getOsVersion());
		backupOverView.setGmailPolicyName(user.getGmailPolicyName());
		backupOverView.setGdrivePolicyName(user.getGdrivePolicyName());

		backupOverViewDao.saveDeviceBackupOverView(cloudId, backupOverView);
		
		deviceDao.updateDevice(cloudId, device);
	}
	
	/**
	 * Saves the given overview as it is; the report repair passes below use this method.
	 */
	@Override
	public void updateDeviceBackupOverView(int cloudId,DeviceBackupOverView backupOverView){
		backupOverViewDao.saveDeviceBackupOverView(cloudId, backupOverView);
	}

	/**
	 * Turns the DAO's map of user name to devices into one element per user that holds only device
	 * UUIDs. Empty user names and null devices are skipped.
	 */
	@Override
	public List<UserDevicesElement> getAllUserDevices(int cloudId) {
		Map<String, List<Device>> devicesMap = deviceDao.getAllDevicesByUser(cloudId);
		List<UserDevicesElement> list = new ArrayList<>();
		for (String userNameKey : devicesMap.keySet()) {
			if (StringUtils.isEmpty(userNameKey)) {
				continue;
			}
			List<Device> devices = devicesMap.get(userNameKey);
			List<String> deviceUUIDs = new ArrayList<>();
			for (Device device : devices) {
				if (device == null) {
					continue;
				}
				deviceUUIDs.add(device.getDeviceUUID());
			}

			UserDevicesElement devicesElement = new UserDevicesElement();
			devicesElement.setUserName(userNameKey);
			devicesElement.setDevices(new ArrayList<>());
			devicesElement.setDevices(deviceUUIDs);
			list.add(devicesElement);
		}
		return list;
	}

	/**
	 * Updates the version on the device, then on its overview. If either update throws, the device
	 * is set back to oldVersion, even when the first update was the one that failed; the overview
	 * is not set back.
	 */
	@Override
	public void updateClientVersion(int cloudId, String productVersion, String deviceUUID, String oldVersion) {
		try {
			deviceDao.updateClientVersion(cloudId, productVersion, deviceUUID);
			deviceDao.updateClientVersionInOverview(cloudId, deviceUUID, productVersion);
		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception in " + e.getMessage());
			deviceDao.updateClientVersion(cloudId, oldVersion, deviceUUID);
		}
	}

	/**
	 * Same two-step update for the display name, but a failure is only logged and nothing is
	 * reverted.
	 */
	@Override
	public void updateDevDisplayName(int cloudId, String displayName, String deviceUUID) {

		try {
			deviceDao.updateDevDisplayName(cloudId, displayName, deviceUUID);
			deviceDao.updateDevDisplayNameInOverview(cloudId, deviceUUID, displayName);
		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception in " + e.getMessage());
		}
	}

	/**
	 * Creates or edits a container record: a non-empty id loads the stored container, otherwise a
	 * new one is built. All fields, the password included, are copied from the element as given,
	 * and the backup policy and group are looked up by name.
	 */
	@Override
	public void registerDeviceContainer(DeviceContainerElement deviceContainerElement, int cloudId, String cloudName) {
		logger.debug("registerDeviceContainer(DeviceContainer deviceContainer, String policyName, String groupName) > BEGIN");
		DeviceContainer deviceContainer;
		// An existing ID means an edit: load the stored container
		if (StringUtils.isNotEmpty(deviceContainerElement.getId())) {
			ObjectId objectId = new ObjectId(deviceContainerElement.getId());
			deviceContainer = deviceContainerDao.getDeviceContainerByID(cloudId, objectId);
		} else {
			deviceContainer = new DeviceContainer();
		}
		deviceContainer.setContainerName(deviceContainerElement.getContainerName());
		deviceContainer.setContainerType(deviceContainerElement.getContainerType());
		deviceContainer.setDbLocation(deviceContainerElement.getContainerLocation());
		deviceContainer.setDeviceUUID(deviceContainerElement.getDeviceUUID());
		deviceContainer.setPassword(deviceContainerElement.getPassword());
		deviceContainer.setUserName(deviceContainerElement.getUsername());
		deviceContainer.setPort(deviceContainerElement.getPort());
		BackupPolicy policy = backupPolicyDao.getBackupPolicy(cloudId, cloudName, deviceContainerElement.getBackupPolicyName());
		Group group = userGroupDao.getGroupByName(cloudId, deviceContainerElement.getGroupName());
		deviceContainer.setBackupPolicy(policy);
		deviceContainer.setGroup(group);

		deviceContainerDao.registerDeviceContainer(deviceContainer, cloudId);
		logger.debug("registerDeviceContainer(DeviceContainer deviceContainer, String policyName, String groupName) > END");
	}

	/**
	 * Maps containers to elements without their ids, using an empty string when no policy or group
	 * is linked.
	 */
	@Override
	public DeviceContainerListElement getDeviceContainerElements(int cloudId, String deviceUUID) {
		logger.debug("getDeviceContainerElements(int cloudId, String deviceUUID)  > BEGIN");
		List<DeviceContainer> containers = deviceContainerDao.getAllDeviceContainers(deviceUUID, cloudId);
		List<DeviceContainerElement> containerElements = new ArrayList<>();
		for (DeviceContainer deviceContainer : containers) {
			DeviceContainerElement containerElement = new DeviceContainerElement();
			containerElement.setDeviceUUID(deviceContainer.getDeviceUUID());
			containerElement.setContainerType(deviceContainer.getContainerType());
			containerElement.setContainerName(deviceContainer.getContainerName());
			containerElement.setContainerLocation(deviceContainer.getDbLocation());
			containerElement.setUsername(deviceContainer.getUserName());
			containerElement.setPassword(deviceContainer.getPassword());
			containerElement.setPort(deviceContainer.getPort());
			containerElement.setBackupPolicyName(deviceContainer.getBackupPolicy()==null?"":deviceContainer.getBackupPolicy().getPolicyName());
			containerElement.setGroupName(deviceContainer.getGroup()==null?"":deviceContainer.getGroup().getGroupName());
			containerElements.add(containerElement);
		}
		DeviceContainerListElement containerListElement = new DeviceContainerListElement();
		containerListElement.setDeviceContainerListElement(containerElements);
		logger.debug("getDeviceContainerElements(int cloudId, String deviceUUID)  > BEFORE RETURN");
		return containerListElement;
	}

	@Override
	public List<EditDeviceContainerElement> getAllDeviceContainers(int cloudId, String deviceUUID) {
		logger.debug("List<DeviceContainer> getAllDeviceContainers(int cloudId, String deviceUUID)  > BEGIN");
		List<DeviceContainer> containers = deviceContainerDao.getAllDeviceContainers(deviceUUID, cloudId);
		logger.debug("List<DeviceContainer> getAllDeviceContainers(int cloudId, String deviceUUID)  > BEFORE RETURN");
		return copyDeviceContainersToDeviceContainerEle(containers, cloudId);
	}

	/**
	 * Maps containers with their ids, attaches the full lists of the cloud's policy names and
	 * group names to every element, and computes the next scheduled backup from the linked
	 * policy's schedules. The two name lists are queried again for each container.
	 */
	private List<EditDeviceContainerElement> copyDeviceContainersToDeviceContainerEle(List<DeviceContainer> containers, int cloudId) {
		List<EditDeviceContainerElement> editList = new ArrayList<>();
		for (DeviceContainer deviceContainer : containers) {
			EditDeviceContainerElement editDeviceConatiner = new EditDeviceContainerElement();
			editDeviceConatiner.setId(deviceContainer.getId().toString());
			editDeviceConatiner.setDeviceUUID(deviceContainer.getDeviceUUID());
			editDeviceConatiner.setContainerType(deviceContainer.getContainerType());
			editDeviceConatiner.setContainerName(deviceContainer.getContainerName());
			editDeviceConatiner.setContainerLocation(deviceContainer.getDbLocation());
			editDeviceConatiner.setUsername(deviceContainer.getUserName());
			editDeviceConatiner.setPassword(deviceContainer.getPassword());
			editDeviceConatiner.setPort(deviceContainer.getPort());
			editDeviceConatiner.setBackupPolicyName(deviceContainer.getBackupPolicy()==null?"":deviceContainer.getBackupPolicy().getPolicyName());
			editDeviceConatiner.setGroupName(deviceContainer.getGroup()==null?"":deviceContainer.getGroup().getGroupName());
			/**
			 * Extracting All Policies and groups based on Cloud and the next scheduled backup
			 */
			editDeviceConatiner.setPolicies(this.getExistingPolicies(cloudId));
			editDeviceConatiner.setGroups(this.getExistingGroups(cloudId));
			
			BackupPolicy backupPolicy = deviceContainer.getBackupPolicy();
			if (backupPolicy != null) {
				ArrayList<Schedule> schedules = backupPolicy.getSchedules();
				logger.debug("getExistingPolicies > BEGIN > getNextScheduledMinute(schedules) : "
						+ DeviceManagementServiceImpl.getNextScheduledMinute(schedules) );
				logger.debug("getExistingPolicies > BEGIN > getDate(getNextScheduledMinute(schedules)) : "
						+ DeviceManagementServiceImpl.getDate(DeviceManagementServiceImpl.getNextScheduledMinute(schedules)) );
				editDeviceConatiner.setNextScheduledBackup(getDate(getNextScheduledMinute(schedules)));
				editDeviceConatiner.setNextPolicyRefresh(backupPolicy.getPolicyRefresh());
			}
			editList.add(editDeviceConatiner);
		}
		return editList;
	}
    
    /**
     * Names of all backup policies in the cloud, in DAO order.
     */
    private List<String> getExistingPolicies(int cloudId) {
        logger.debug("getExistingPolicies > BEGIN > CLOUDID : " + cloudId);
        List<BackupPolicy> backupPolicies = backupPolicyDao
                .getAllBackupPolicies(cloudId);
        List<String> policies = new ArrayList<String>();
        for (BackupPolicy backupPolicy : backupPolicies) {
            policies.add(backupPolicy.getPolicyName());
        }
        logger.debug("getExistingPolicies > BEFORE RETURN > CLOUDID : " + cloudId);
        return policies;
    }

    /**
     * Names of all groups in the cloud, in DAO order.
     */
    private List<String> getExistingGroups(int cloudId) {
    	logger.debug("getExistingGroups(int cloudId) > BEGIN > CLOUDID : " + cloudId);
        List<Group> userGroups = userGroupDao.getAllGroups(cloudId);
        List<String> groups = new ArrayList<String>();
        for (Group group : userGroups) {
            groups.add(group.getGroupName());
        }
        logger.debug("getExistingGroups(int cloudId) > BEFORE RETURN > CLOUDID : " + cloudId);
        return groups;
    }

	/**
	 * Returns true whenever the DAO call returns; a failure surfaces only as an exception.
	 */
	@Override
	public boolean removeContainer(
			DeviceContainerElement deviceContainerElement, int cloudId,
			String cloudName) {
		logger.debug("removeContainer(DeviceContainerElement deviceContainerElement, int cloudId, String cloudName) > BEGIN");
		deviceContainerDao.deleteContainer(cloudId, deviceContainerElement);
		logger.debug("removeContainer(DeviceContainerElement deviceContainerElement, int cloudId, String cloudName) > END");
		return true;
	}

	/**
	 * Resolves each container in the group to its device by UUID, with a null cloud name, and adds
	 * the element unless the list already contains an equal one.
	 */
	@Override
	public List<DeviceElement> getAllDevicesByGroup(int cloudId, Group group,
			String policyType) {
		logger.debug("List<DeviceElement> getAllDevicesByGroup(int cloudId, Group group) > BEGIN");
		List<DeviceContainer> deviceConatiners = deviceContainerDao
				.getAllDeviceContainersForGroup(cloudId, group);
		List<DeviceElement> devElementList = new ArrayList<DeviceElement>();
		for (DeviceContainer deviceContainer : deviceConatiners) {
			DeviceElement ue = new DeviceElement();
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, null,
					deviceContainer.getDeviceUUID());
			BeanUtils.copyProperties(device, ue);
			ue.setDeviceId( device.getId().toString());
			if (!devElementList.contains(ue)) {
				devElementList.add(ue);
			}
			// These setters run after the add but still reach the listed element, because the list
			// holds this same object; for a skipped duplicate they change nothing in the list.
			ue.setUserId(device.getUserId());
			ue.setUserName(device.getUserName());
			
		}
		logger.debug("List<DeviceElement> getAllDevicesByGroup(int cloudId, Group group) > BEFORE RETURN");
		return devElementList;
	}

	/**
	 * Same element mapping as getAllDeviceContainers, limited to the group's containers for the
	 * device.
	 */
	@Override
	public List<EditDeviceContainerElement> getAllDeviceContainersByGroup(
			int cloudId, String deviceUUID,Group group) {
		logger.debug("List<EditDeviceContainerElement> getAllDeviceContainersByGroup(int cloudId, String deviceUUID, Group group) > BEGIN");
		List<DeviceContainer> deviceConatiners = deviceContainerDao
				.getAllDeviceContainersByGroup(cloudId, deviceUUID,group);
		logger.debug("List<EditDeviceContainerElement> getAllDeviceContainersByGroup(int cloudId, String deviceUUID, Group group) > BEFORE RETURN");
		return copyDeviceContainersToDeviceContainerEle(deviceConatiners, cloudId);
	}
	
	@Override
	public boolean isContainerUnique(int cloudId,DeviceContainerElement deviceContainerElement) {
		logger.debug("boolean isContainerUnique(int cloudId, DeviceContainerElement deviceContainerElement) > BEGIN");
		return deviceContainerDao.isContainerUnique(cloudId, deviceContainerElement);
	}

	
	/**
	 * Soft-deletes a device that is already blocked and reports through the response status: 404
	 * when not found, 403 when not blocked, 200 after a deleted-search-index entry is saved, and
	 * 500 when the stored device does not come back deleted.
	 */
	@Override
	public void deleteDevice(int cloudId, String cloudName, String devUUID, HttpServletResponse response,Cloud cloud,String deletedBy){

		Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, devUUID);

		if (device == null) 
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		else if(!device.isBlocked())
		    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		else { 
		    device.setDeleted(true); 
		    logger.debug("before delete asset>>>>>>$$$$$$$"); 
		   Device d =deviceDao.updateDeviceInfo(cloudId, cloudName, device); 
		   // Office 365 devices also release the matching licence or user
		   if (d.getDeviceName().contains("Microsoft OneDrive")) {
		       // The first name marker passes true in the first flag position and the next marker
		       // in the second; a name containing several markers triggers each matching step.
		       userDao.disabledOfficeLicense(cloudId, d.getUserName(), true, false, false);
		   }
		   if (d.getDeviceName().contains("Microsoft Exchange")) {
		       userDao.disabledOfficeLicense(cloudId, d.getUserName(), false, true, false);
		   }
		   if (d.getDeviceName().contains("Microsoft SharePoint")) {
		       userManagementServiceImpl.markUserAsDelete(cloudId, cloudName, d.getUserName(), deletedBy, cloud, null);
		   }
		   // The overview is refreshed from the in-memory device, which already carries the
		   // deleted flag.
		   deviceDao.updatedeviceInfoInDeviceBkpOverview(cloudId,device);
		    if(d.isDeleted()) { 
		    	// A new DeletedSearchIndex entry with a fresh ObjectId records this device, its
		    	// UUID and owner, with the device-delete flag set.
		    	DeletedSearchIndex deletedSearchIndex = new DeletedSearchIndex();
				deletedSearchIndex.setId(new ObjectId());
				deletedSearchIndex.setCloudId(cloudId);
				deletedSearchIndex.setCloudName(cloudName);
				deletedSearchIndex.setDeviceDelete(true);
				deletedSearchIndex.setDeviceId(d.getId());
				deletedSearchIndex.setDeviceUUID(d.getDeviceUUID());
				deletedSearchIndex.setUserName(d.getUserName());

				searchIndexDao.addDeleteIndex(deletedSearchIndex);
		        response.setStatus(HttpServletResponse.SC_OK); 
		    } else {
		        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		
		
	}
	
	@Override
	public List<Device> getAllDeletedDevices(int cloudId, String cloudName){
		return deviceDao.getAllDeletedDevices(cloudId,cloudName);
	}

	@Override
	public List<Device> getAllDeletedDevicesOsTypeNotLikeGmailGdrive(int cloudId, String cloudName){
		return deviceDao.getAllDeletedDevicesOsTypeNotLikeGmailGdrive(cloudId,cloudName);
	}

	/**
	 * Builds the backup policy payload for an agent from the user's assigned policy, and returns
	 * null when that policy is not found. Policy data is combined with this device's user-defined
	 * folders, with the cloud-wide privacy gateways when the policy names none, and with all
	 * BluVault records of the cloud.
	 */
	@Override
	public BluSyncGroupBackupPolicyElement getBluSyncGroupPolicyElement(
			int cloudId, String cloudName, String userName, String deviceUUID) {
	User user = userDao.getUserByName(cloudId, userName);
	BackupPolicy backupPolicy = userDao.getBackupPolicyByPolicyName(cloudId, user.getPolicyName());
	BluSyncGroupBackupPolicyElement element = null;
	
	if(backupPolicy!=null){
	{
		element = new BluSyncGroupBackupPolicyElement();
		BeanUtils.copyProperties(backupPolicy, element);
		
		  element.setPolicygroupName(backupPolicy.getPolicyName());
	      // Crawl limit and chunk size are copied as strings only when non-zero.
	      if(backupPolicy.getCrawlLimit()!=0) {
              element.setCrawlLimit(String.valueOf(backupPolicy.getCrawlLimit()));
          }
          if(backupPolicy.getFileChunkableSize()!=0) {
              element.setFileChunkableSize(String.valueOf(backupPolicy.getFileChunkableSize()));
          }
          List<InclusionFilter> filters = backupPolicy.getInclusionFilter();
          // getFilter reads element 0, so this needs at least one inclusion filter.
          element.setInclusionFilterElement(getFilter(filters, backupPolicy.getFilterType()));
          List<BluSyncScheduleElement> scheduleElements = getScheduleElements(backupPolicy);
          List<BluSyncNoBKPScheduleElement> noBKPScheduleElements = getNoBKPScheduleElements(backupPolicy);
          BSPrivacyGatewayMappingElement mappingElement = new BSPrivacyGatewayMappingElement();
          mappingElement.setBsPrivacyGatewayElementsList(new ArrayList<BSPrivacyGatewayElement>());
          // A policy without gateways falls back to every cloud gateway whose product type is
          // empty, the backup product's value, or "both", compared case-insensitively.
          if(CollectionUtils.isEmpty(backupPolicy.getPrivacyGateways())){
              logger.debug("INSIDE PRIVACY GATEWAY EMPTY WHILE REGIDERING -----------------------");
              List<PrivacyGateway> privacygateways = privacyGateWayDao.getAllGateways(cloudId);
              for (PrivacyGateway childPrivacyGateway : privacygateways){ 
                  if(StringUtils.isEmpty(childPrivacyGateway.getProductType()) || "bluvault".equalsIgnoreCase(childPrivacyGateway.getProductType()) || "both".equalsIgnoreCase(childPrivacyGateway.getProductType())){
                  // In the fallback the mapping name is set only when a gateway is added, so an
                  // empty result leaves it unset.
                  mappingElement.setGatewayNwThrottlingName("GATEWAY");
                  BSPrivacyGatewayElement pgelement = new BSPrivacyGatewayElement();
                  pgelement.setName(childPrivacyGateway.getGatewayName());
                  pgelement.setType(childPrivacyGateway.getType());
                  mappingElement.getBsPrivacyGatewayElementsList().add(pgelement);
                  }
              }
          } else {
              for (PrivacyGateway gateway : backupPolicy.getPrivacyGateways()) {
                  // Here the name is set for every listed entry, including a null entry that is
                  // then skipped.
                  mappingElement.setGatewayNwThrottlingName("GATEWAY");
                  if(gateway==null)
                      continue;
                  BSPrivacyGatewayElement pgelement = new BSPrivacyGatewayElement();
                  pgelement.setName(gateway.getGatewayName());
                  pgelement.setType(gateway.getType());
                  mappingElement.getBsPrivacyGatewayElementsList().add(pgelement);
                  
              }
          }
          element.setBSPrivacyGatewayMappingElement(mappingElement);
          List<BackupFolderElement> backupFolderElements = getBackupFolderElements(backupPolicy);
          // User-defined inclusion folders for this device and user are added to the policy
          // folders. User-defined exclusions with a non-empty path are added to the policy
          // exclusions.
          List<UserDefinedFolders> userDefinedInclusionFolders = userDefinedFoldersDao.getAllUserDefinedInclusionFolders(cloudId, cloudName, deviceUUID, userName);
          List<ExcludedFolders> excludedFoldersList = new ArrayList<ExcludedFolders>();
          // Copied into a new list, so adding the user's exclusions leaves the policy's own list
          // unchanged.
          if(!CollectionUtils.isEmpty(backupPolicy.getExcludedFolders()))
        	  excludedFoldersList.addAll(backupPolicy.getExcludedFolders());
          List<UserDefinedFolders> userDefinedExclusionFolders = userDefinedFoldersDao.getAllUserDefinedExclusionFolders(cloudId, cloudName, deviceUUID, userName);
          List<CalloutScriptElement> calloutScriptElements = getCalloutScriptElements(backupPolicy);
          if(!CollectionUtils.isEmpty(userDefinedInclusionFolders)){
              for (UserDefinedFolders userDefinedFolders : userDefinedInclusionFolders) {
                  BackupFolderElement backupFolderElement = new BackupFolderElement();
                  backupFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
                  backupFolderElements.add(backupFolderElement);
              }
          }
          if(!CollectionUtils.isEmpty(userDefinedExclusionFolders)){
              for (UserDefinedFolders userDefinedFolders : userDefinedExclusionFolders) {
            	  if(!StringUtils.isEmpty(userDefinedFolders.getFolderPath())) {
	            	  ExcludedFolders excludedFolders = new ExcludedFolders();
	                  excludedFolders.setFolderPath(userDefinedFolders.getFolderPath());
	                  excludedFoldersList.add(excludedFolders);
            	  }
              }
          }
          // Excluded paths and exceptions are assigned only when non-empty; otherwise whatever the
          // bean copy set stays.
          if(!CollectionUtils.isEmpty(excludedFoldersList)){
          	element.setExcludedFolderPaths(new ArrayList<BackupFolderElement>());
              for (ExcludedFolders userExcludedFolders : excludedFoldersList) {
                  BackupFolderElement backupFolderElement = new BackupFolderElement();
                  backupFolderElement.setFolderPath(userExcludedFolders.getFolderPath());
                  element.getExcludedFolderPaths().add(backupFolderElement);
              }
          }
          if(!CollectionUtils.isEmpty(backupPolicy.getExceptionsToExclusions())){
            	element.setExceptionsToExclusions(new ArrayList<BackupFolderElement>());
                for (ExceptionsToExclusionsFolders userExcludedFolders : backupPolicy.getExceptionsToExclusions()) {
                    BackupFolderElement backupFolderElement = new BackupFolderElement();
                    backupFolderElement.setFolderPath(userExcludedFolders.getFolderPath());
                    element.getExceptionsToExclusions().add(backupFolderElement);
                }
            }
          logger.debug("........set ExceptionsToExclusions...");
          List<NetworkThrottlingElement> networkThrottlingElements = getNetworkThrottlingElements(backupPolicy);
          element.setScheduleElements(scheduleElements);
          element.setNoBkpScheduleElements(noBKPScheduleElements);
          element.setUiVersion(1);
          element.setStatisticsCollectorEnabled(backupPolicy.isStatisticsCollectorEnabled());
          element.setBackupFolderPaths(backupFolderElements);
          element.setCalloutScriptElements(calloutScriptElements);
          element.setNetworkThrottlingElements(networkThrottlingElements);
          if(backupPolicy.getLastModifiedTimestamp()==0L) {
              element.setLastModifiedTimestamp(0L);
          } else {
              element.setLastModifiedTimestamp(backupPolicy.getLastModifiedTimestamp());
          }
          element.setPolicyRefresh(backupPolicy.getPolicyRefresh());
          // Statistics refresh falls back to the policy refresh when empty.
          if(!StringUtils.isEmpty(backupPolicy.getStatisticsRefresh()))
              element.setStatisticsRefresh(backupPolicy.getStatisticsRefresh());
          else
            element.setStatisticsRefresh(backupPolicy.getPolicyRefresh());
          
          // All vault records of the cloud are attached without filtering, and only when there is
          // at least one.
          List<BluVault> ebmsMappingsList = bluVaultDao
                  .getAllBluVaults(cloudId, cloudName);
          List<BluVaultMappingElement> ebmsMappingElements = new ArrayList<>();
          if(!CollectionUtils.isEmpty(ebmsMappingsList))
          {
              for (BluVault ebmsMapping : ebmsMappingsList) {
                  BluVaultMappingElement ebmsMappingElement = new BluVaultMappingElement();
                  BeanUtils.copyProperties(ebmsMapping, ebmsMappingElement);
                  ebmsMappingElements.add(ebmsMappingElement);               
              }   
              element.setBluVaultMappingElements(ebmsMappingElements);
          }
          element.setFullBackupEnabled(backupPolicy.isFullBackupEnabled());
          element.setFullBackupStartDate(backupPolicy.getFullBackupStartDate());
          
          // The UI preference lists are always set, possibly empty, unlike the vault mappings
          // above.
          List <EndpointUiPreferencesElement> uiPreferenceElements = new ArrayList<>();
          if(!CollectionUtils.isEmpty(backupPolicy.getEndpointUiPreferences()))
          {
              for (String uiPreference : backupPolicy.getEndpointUiPreferences()) {
                  EndpointUiPreferencesElement endpointUiPreferencesElement = new EndpointUiPreferencesElement();
                  endpointUiPreferencesElement.setEndpointsUiPreferences(uiPreference);
                  uiPreferenceElements.add(endpointUiPreferencesElement);
              }
          }
          element.setEndpointUiPreferencesElementList(uiPreferenceElements);
          List <EndpointUiDisabledPreferencesElement> uiDisPreferenceElements = new ArrayList<>();
          if(!CollectionUtils.isEmpty(backupPolicy.getEndpointDisabledUiPreferences()))
          {     
              logger.debug("...setting setEndpointUiDisabledPreferencesElementList ");
              for (String uiPreference : backupPolicy.getEndpointDisabledUiPreferences()) 
              {
                  EndpointUiDisabledPreferencesElement endpointUiPreferencesElement = new EndpointUiDisabledPreferencesElement();
                  endpointUiPreferencesElement.setEndpointDisabledUiPreferences(uiPreference);
                  uiDisPreferenceElements.add(endpointUiPreferencesElement);
              }
          }
          element.setEndpointUiDisabledPreferencesElementList(uiDisPreferenceElements);
        }
	}
	return element;
	}

	/**
	 * Takes the filter name from the first filter and joins every extension with commas, then
	 * drops the trailing comma: extensions "pdf" and "doc" give "pdf,doc". The filter type comes
	 * from the policy, not from the filters.
	 */
	private InclusionFilterElement getFilter(List<InclusionFilter> filters,
			String filterType) {
		InclusionFilterElement filterElement=new InclusionFilterElement();
		StringBuilder fileExtensions = new StringBuilder();
		InclusionFilter inclusionFilter= new InclusionFilter();
		inclusionFilter=filters.get(0);
		filterElement.setFilterName(inclusionFilter.getFilterName());
		filterElement.setFilterType(filterType);
		for (InclusionFilter filter : filters) {
			fileExtensions.append(filter.getExtensionName());
			fileExtensions.append(",");	
		}
			logger.debug("fileExtensions ......................... "  +fileExtensions.toString().replaceAll(",$", ""));
			filterElement.setFilters(fileExtensions.toString().replaceAll(",$", ""));
		return filterElement;
	}

	/**
	 * Copies each schedule and rebuilds its day list as ScheduleDaysArrayElement objects, because
	 * the element holds wrapped days rather than integers.
	 */
	private List<BluSyncScheduleElement> getScheduleElements(
			BackupPolicy backupPolicy) {
		ArrayList<Schedule> schedules = backupPolicy.getSchedules();
		List<BluSyncScheduleElement> scheduleElements = new ArrayList<BluSyncScheduleElement>();
		for (Schedule schedule : schedules) {
			BluSyncScheduleElement scheduleElement = new BluSyncScheduleElement();
			BeanUtils.copyProperties(schedule, scheduleElement);
			List<ScheduleDaysArrayElement> arrayElements = getScheduleDays(
					schedule, scheduleElement);
			scheduleElement.setDayArray(arrayElements);
			scheduleElement.setBackupType(schedule.getBackupType());
			scheduleElements.add(scheduleElement);
		}
		return scheduleElements;
	}

	/**
	 * Copies folder path and OS of each policy folder into a new mutable list; the caller then
	 * adds user-defined folders to it.
	 */
	private List<BackupFolderElement> getBackupFolderElements(
			BackupPolicy backupPolicy) {

		List<BackupFolders> backupFolders = backupPolicy.getBackupFolders();
		List<BackupFolderElement> backupFolderElements = new ArrayList<BackupFolderElement>();

		for (BackupFolders folders : backupFolders) {
			BackupFolderElement backupFolderElement = new BackupFolderElement();
			backupFolderElement.setFolderPath(folders.getFolderPath());
			backupFolderElement.setOsType(folders.getOs());
			backupFolderElements.add(backupFolderElement);
		}
		return backupFolderElements;
	}

	/**
	 * One element per callout script, with its name, arguments and type.
	 */
	private List<CalloutScriptElement> getCalloutScriptElements(
			BackupPolicy backupPolicy) {

		List<CalloutScript> calloutScript = backupPolicy.getCalloutScripts();
		List<CalloutScriptElement> calloutScriptElements = new ArrayList<CalloutScriptElement>();

		for (CalloutScript script : calloutScript) {
			CalloutScriptElement calloutScriptElement = new CalloutScriptElement();
			calloutScriptElement.setScriptName(script.getScriptName());
			calloutScriptElement.setScriptArgs(script.getScriptArgs());
			calloutScriptElement.setScriptType(script.getScriptType());
			calloutScriptElements.add(calloutScriptElement);
		}

		return calloutScriptElements;
	}

	private List<NetworkThrottlingElement> getNetworkThrottlingElements(
			BackupPolicy backupPolicy) {

		List<NetworkThrottlingElement> networkThrottlingElements = new ArrayList<NetworkThrottlingElement>();
		List<NetworkThrottling> networkThrottlings = backupPolicy
				.getNetworkThrottlings();

		for (NetworkThrottling networkThrottling : networkThrottlings) {
			NetworkThrottlingElement networkThrottlingElement = new NetworkThrottlingElement();
			BeanUtils.copyProperties(networkThrottling,
					networkThrottlingElement);
			networkThrottlingElement.setEndTime(networkThrottling.getEndTime());
			networkThrottlingElements.add(networkThrottlingElement);
		}
		return networkThrottlingElements;
	}

	private List<ScheduleDaysArrayElement> getScheduleDays(Schedule schedule, BluSyncScheduleElement scheduleElement) {
		ScheduleDaysArrayElement daysArrayElement;
		List<ScheduleDaysArrayElement> scheduleDaysArrayElements = new ArrayList<ScheduleDaysArrayElement>();
		for (Integer dayArray : schedule.getDayArray()) {
			daysArrayElement = new ScheduleDaysArrayElement();
			daysArrayElement.setDay(dayArray);
			scheduleDaysArrayElements.add(daysArrayElement);
		}
		return scheduleDaysArrayElements;
	}


	/**
	 * Sync counterpart of getBluSyncGroupPolicyElement. It returns null when the user's sync
	 * policy is missing, falls back to cloud gateways typed for sync or "both", and takes the
	 * last-modified time from the user's sync-policy modified time rather than from the policy.
	 */
	@Override
	public BluSyncGroupSyncPolicyElement getBluSyncGroupSyncPolicyElement(int cloudId, String cloudName, String userName,
			String deviceUUID) {
		BluSyncGroupSyncPolicyElement bluSyncGroupSyncPolicyElement = null;
		User user = userDao.getUserByName(cloudId, userName);
		logger.debug("userName : "+userName);
		SyncPolicy syncPolicy = userDao.getSyncPolicyByPolicyName(cloudId, user.getSyncPolicyName());
		logger.debug("syncPolicy : :: "+syncPolicy);
		if (syncPolicy != null) {
			bluSyncGroupSyncPolicyElement = new BluSyncGroupSyncPolicyElement();
			BeanUtils.copyProperties(syncPolicy, bluSyncGroupSyncPolicyElement);
			bluSyncGroupSyncPolicyElement.setPolicygroupName(syncPolicy.getPolicyName());
			
			/* File ChunkSize */
			if (syncPolicy.getFileChunkableSize() != 0) {
				bluSyncGroupSyncPolicyElement.setFileChunkableSize(String.valueOf(syncPolicy.getFileChunkableSize()));
			}

			/* Inclusion Filter */
			List<InclusionFilter> filters = syncPolicy.getInclusionFilter();
			bluSyncGroupSyncPolicyElement.setInclusionFilterElement(getFilter(filters, syncPolicy.getFilterType()));

			/* PrivacyGateWay */
			BSPrivacyGatewayMappingElement mappingElement = new BSPrivacyGatewayMappingElement();
			mappingElement.setBsPrivacyGatewayElementsList(new ArrayList<BSPrivacyGatewayElement>());
			List<PrivacyGateway> defaultPGList = syncPolicy.getPrivacyGateways();
			
			// Same fallback rule as the backup payload, with the sync product's value in place of
			// the backup one.
			if (CollectionUtils.isEmpty(syncPolicy.getPrivacyGateways())) 
			{       
				logger.debug("INSIDE PRIVACY GATEWAY EMPTY WHILE REGIDERING FOR SYNC-----------------------");
				List<PrivacyGateway> privacygateways = privacyGateWayDao.getAllGateways(cloudId);
				for (PrivacyGateway childPrivacyGateway : privacygateways) 
				{ 
					// gateways without a product type apply to every product
					if(StringUtils.isEmpty(childPrivacyGateway.getProductType()) || "blusync".equalsIgnoreCase(childPrivacyGateway.getProductType()) || "both".equalsIgnoreCase(childPrivacyGateway.getProductType()))
					{
						mappingElement.setGatewayNwThrottlingName("GATEWAY");
						BSPrivacyGatewayElement pgelement = new BSPrivacyGatewayElement(); 
						pgelement.setName(childPrivacyGateway.getGatewayName());
						pgelement.setType(childPrivacyGateway.getType());
						mappingElement.getBsPrivacyGatewayElementsList().add(pgelement);
					}	
				}
			}
			else {
				for (PrivacyGateway gateway : defaultPGList) {
					mappingElement.setGatewayNwThrottlingName("GATEWAY");
						if(gateway==null) continue;
						BSPrivacyGatewayElement pgelement = new BSPrivacyGatewayElement(); 
						pgelement.setName(gateway.getGatewayName());
						pgelement.setType(gateway.getType());
						mappingElement.getBsPrivacyGatewayElementsList().add(pgelement);	
				}
			}
		    
			bluSyncGroupSyncPolicyElement.setBSPrivacyGatewayMappingElement(mappingElement);

			List<NetworkThrottlingElement> networkThrottlingElements = getNetworkThrottlingElements(syncPolicy);
			bluSyncGroupSyncPolicyElement.setUiVersion(1);
			bluSyncGroupSyncPolicyElement.setNetworkThrottlingElements(networkThrottlingElements);

			// The timestamp comes from the user record, not from the policy; zero is copied as
			// zero.
			if (user.getSyncPolicyModifiedTime() == 0) {
				bluSyncGroupSyncPolicyElement.setLastModifiedTimestamp(0);
			} else {
				bluSyncGroupSyncPolicyElement.setLastModifiedTimestamp(user.getSyncPolicyModifiedTime());
			}

			bluSyncGroupSyncPolicyElement.setPolicyRefresh(syncPolicy.getPolicyRefresh());

			List<BluVault> ebmsMappingsList = bluVaultDao.getAllBluVaults(cloudId, cloudName);
			List<BluVaultMappingElement> ebmsMappingElements = new ArrayList<BluVaultMappingElement>();
			if (!CollectionUtils.isEmpty(ebmsMappingsList)) {
				for (BluVault ebmsMapping : ebmsMappingsList) {
					BluVaultMappingElement ebmsMappingElement = new BluVaultMappingElement();
					BeanUtils.copyProperties(ebmsMapping, ebmsMappingElement);
					ebmsMappingElements.add(ebmsMappingElement);
				}
				bluSyncGroupSyncPolicyElement.setBluVaultMappingElements(ebmsMappingElements);
			}
			
			/* set search algorithm for PG */
            bluSyncGroupSyncPolicyElement.setSearchAlgoForPg(syncPolicy.getSearchAlgoForPg());
            
			List<EndpointUiPreferencesElement> uiPreferenceElements = new ArrayList<EndpointUiPreferencesElement>();
			if (!CollectionUtils.isEmpty(syncPolicy.getEndpointUiPreferences())) {
				for(String uiPreference : syncPolicy.getEndpointUiPreferences()) {
					EndpointUiPreferencesElement endpointUiPreferencesElement = new EndpointUiPreferencesElement();
					endpointUiPreferencesElement.setEndpointsUiPreferences(uiPreference);
					uiPreferenceElements.add(endpointUiPreferencesElement);
				}
			}
			bluSyncGroupSyncPolicyElement.setEndpointUiPreferencesElementList(uiPreferenceElements);
			
			List<EndpointUiDisabledPreferencesElement> uiDisPreferenceElements = new ArrayList<EndpointUiDisabledPreferencesElement>();
			if (!CollectionUtils.isEmpty(syncPolicy.getEndpointDisabledUiPreferences())) {
				logger.debug("...setting setEndpointUiDisabledPreferencesElementList ");
				for (String uiPreference : syncPolicy.getEndpointDisabledUiPreferences()) {
					EndpointUiDisabledPreferencesElement endpointUiPreferencesElement = new EndpointUiDisabledPreferencesElement();
					endpointUiPreferencesElement.setEndpointDisabledUiPreferences(uiPreference);
					uiDisPreferenceElements.add(endpointUiPreferencesElement);
				}
			}
		
			bluSyncGroupSyncPolicyElement.setEndpointUiDisabledPreferencesElementList(uiDisPreferenceElements);

		}
		return bluSyncGroupSyncPolicyElement;
	}

	/**
	 * Same conversion as the BackupPolicy overload, applied to a sync policy's throttling windows.
	 */
	private List<NetworkThrottlingElement> getNetworkThrottlingElements(SyncPolicy syncPolicy) {
		List<NetworkThrottlingElement> networkThrottlingElements = new ArrayList<NetworkThrottlingElement>();
		List<NetworkThrottling> networkThrottlings = syncPolicy.getNetworkThrottlings();
		for (NetworkThrottling networkThrottling : networkThrottlings) {
			NetworkThrottlingElement networkThrottlingElement = new NetworkThrottlingElement();
			BeanUtils.copyProperties(networkThrottling, networkThrottlingElement);
			networkThrottlingElement.setEndTime(networkThrottling.getEndTime());
			networkThrottlingElements.add(networkThrottlingElement);
		}
		return networkThrottlingElements;
	}

	/**
	 * Checks a batch of name and user pairs for a block or unblock request and returns one sorted
	 * status row per pair, also writing every row to a failure workbook that is uploaded as a
	 * report. Any null entry, a missing device name, or a missing user name outside site mode
	 * stops the whole call with null. Site mode ("true") looks devices up by name alone. For an
	 * unblock request (toBlock "false"), a found device's user must be active, licensed and within
	 * the device limit.
	 */
	@Override
	public List<DeviceElement> getDeviceByDeviceNameAndUserName(int cloudId, String cloudName, List<DeviceElement> userDevicesElementList, String toBlock, String site, String productType, Cloud cloud, HttpServletResponse response) throws Exception {
		List<DeviceElement> devElementList = new ArrayList<DeviceElement>();
		List<DeviceElement> failedDevElementList = new ArrayList<DeviceElement>();
		
		if (CollectionUtils.isEmpty(userDevicesElementList))
			return null;
		
		for (DeviceElement deviceElementInList : userDevicesElementList) {

			// the user name may only be missing when site is "true"
			if (deviceElementInList == null || StringUtils.isEmpty(deviceElementInList.getDeviceName()) || (StringUtils.isEmpty(deviceElementInList.getUserName()) && ( StringUtils.isEmpty(site) || !site.equalsIgnoreCase("true"))))
				return null;

			Device device = null;

			// In site mode only the device name goes to the DAO; otherwise name and user are
			// matched with an empty UUID.
			if (!StringUtils.isEmpty(site) && site.equalsIgnoreCase("true"))
				device = deviceDao.getDevicebyUserName(cloudId, deviceElementInList.getDeviceName());

			else {
				device = deviceDao.getDeviceByName(cloudId, cloudName, deviceElementInList.getDeviceName(), deviceElementInList.getUserName(), "");
			}

			DeviceElement de = new DeviceElement();

			if (device != null) {

				// Status precedence is deleted, then blocked, then decoupled, else active; later
				// checks may overwrite it.
				if (device.isDeleted())
					de.setStatus(CPHelperConstant.DEVICE_STATUS.DELETED.toString());
				else if (device.isBlocked())
					de.setStatus(CPHelperConstant.DEVICE_STATUS.BLOCKED.toString());
				else if (device.isDecoupled())
					de.setStatus(CPHelperConstant.DEVICE_STATUS.DECOUPLED.toString());
				else
					de.setStatus(CPHelperConstant.DEVICE_STATUS.ACTIVE.toString());

				deviceElementInList.setUserName(device.getUserName());

				de.setDeviceName(device.getDeviceName());
				de.setUserName(device.getUserName());
				de.setDeviceUUID(device.getDeviceUUID());
			
				
				List<UserDeviceAccessControl> userDeviceAccessControl = this.deviceDao.getUserDeviceAccessControl(cloudId, device.getId());
				List<String> existingOwnersIds = userDeviceAccessControl.stream()
						.filter(line -> Objects.nonNull(line.getUserFK()))
						.map(line -> line.getUserFK().toString())
						.collect(Collectors.toList()); 
				List<User> existingOwnerList = this.userDao.getAllUsers(cloudId, "", existingOwnersIds);
				List<String> owners = existingOwnerList.stream().filter(line -> Objects.nonNull(line.getUserName()))
						.map(line -> line.getUserName()).collect(Collectors.toList());
		
				for(String user : owners) {
					logger.debug("Asset.." +device.getDeviceName() + " user..." + user);
				}

				logger.debug(".............."+owners.size());
				// Any owner mapping replaces the status with "Asset Assigned" before the licence
				// checks, which can overwrite it again.
				if(owners.size() >0) {
					logger.debug(".inside..........."+owners.size());
					de.setDeviceAssigned(true);
					de.setStatus("Asset Assigned");
				}

				de.setDecoupled(device.isDecoupled());

				// The user's current devices feed activeDevicesForUser, which leaves out this
				// device itself.
				List<DeviceElement> list = getDevicesForUser(cloudId, cloudName, device.getUserName());
				int activeDevicesForUser = activeDevicesForUser(list, cloudId, cloudName, device.getUserName(), device.getDeviceUUID());

				User user = userManagementServiceImpl.getUserDetails(cloudId, cloudName, device.getUserName());

				if (user != null) {

					int maxDeviceAllowed = getMaxDeviceAllowed(cloudId, user);
					logger.debug("maxDeviceAllowed.........." +maxDeviceAllowed);

					// Licence and limit checks apply only to unblock requests, and the first
					// failing check sets the status. For example, an active user with backup
					// enabled, a policy limit of 2 and two other unblocked BACKUP devices gets
					// "Asset Limit exceeded".
					if(StringUtils.isNotEmpty(toBlock) && toBlock.equalsIgnoreCase("false")) {

						if (!user.isActive()) {

							de.setStatus("The user does not have proper license");
							logger.debug("..user is not active....");
						} else if (device.getDeviceType().equalsIgnoreCase("BACKUP") && !user.isBackupEnabled() && !user.isSyncEnabled()) {

							de.setStatus("The user does not have proper license");
							logger.debug("..user is not active....");
						} else if (device.getDeviceType().equalsIgnoreCase("ONEDRIVE") && !user.isOnedriveBkpEnabled()) {
							
							de.setStatus("The user does not have proper license");
							logger.debug("..user is not active....");
						} else if (device.getDeviceType().equalsIgnoreCase("OUTLOOK") && !user.isExchangeBkpEnabled()) {

							de.setStatus("The user does not have proper license");
							logger.debug("..user is not active....");
						} else if (device.getDeviceType().equalsIgnoreCase("BACKUP") && activeDevicesForUser >= maxDeviceAllowed) {

							de.setStatus("Asset Limit exceeded");
							logger.debug("..Asset limit exceeded");
						}
					}
					} else {

						// A found device with no user record is reported as invalid; when the
						// stored user name is empty, the device name also fills the user column.
						de.setStatus("User or Asset does not exist or invalid");

						if (StringUtils.isEmpty(deviceElementInList.getUserName()))
							de.setUserName(deviceElementInList.getDeviceName());
						de.setDeviceName(deviceElementInList.getDeviceName());

					}
				} else {

					// An unknown device is reported with the requested names, using an empty
					// string when no user name was given.
					de.setStatus("User or Asset does not exist or invalid");
					if (StringUtils.isEmpty(de.getUserName()))
						de.setUserName(StringUtils.defaultString(deviceElementInList.getUserName()));
					de.setDeviceName(deviceElementInList.getDeviceName());

				}
				
				// Every row, whatever its status, goes into both lists.
				devElementList.add(de);
				failedDevElementList.add(de);

			}

			// The workbook is built once, after the loop, from all rows.
			if (!CollectionUtils.isEmpty(devElementList))
			{  logger.debug("...userListWithBlockFail is exists..."+devElementList.size());
			createUsersExcelBlockFail(cloudId,failedDevElementList,cloud,response);
			}
			
			// Sorted by status, then device name, then user name, with the names compared in lower
			// case.
			Collections.sort(devElementList, new Comparator<DeviceElement>() {

				@Override
				public int compare(DeviceElement d1, DeviceElement d2) {
					return new CompareToBuilder()
							.append(d1.getStatus(), d2.getStatus())
							.append(d1.getDeviceName().toLowerCase(), d2.getDeviceName().toLowerCase())
							.append(d1.getUserName().toLowerCase(), d2.getUserName().toLowerCase())
							.toComparison();
				}
			});


			return devElementList;
		
	}

	@Override
	public Long getFirstBackupEndDate(int cloudId, String userName, String deviceUUID) {
		return backupBatchDao.getFirstBackupEndDate(cloudId, userName, deviceUUID);
	}

	/**
	 * Counts the user's unblocked devices other than the one being checked, skipping the ONEDRIVE
	 * and OUTLOOK product types. Three BACKUP devices, one of them blocked, give 1 when one of the
	 * other two is checked.
	 */
	private int activeDevicesForUser(List<DeviceElement> list, int cloudId, String cloudName, String username, String deviceUUID) {
		int activeDevicesForUser = 0;
		for (DeviceElement element : list) {
			if (Device.TYPE.ONEDRIVE.getProduct().equalsIgnoreCase(element.getDeviceType()) || Device.TYPE.OUTLOOK.getProduct().equalsIgnoreCase(element.getDeviceType())) {
				continue;
			}
			if (!element.isBlocked() && !element.getDeviceUUID().equals(deviceUUID))
				activeDevicesForUser++;
		}
		return activeDevicesForUser;
	}

	/**
	 * Takes the limit from the backup policy when backup is enabled, otherwise from the sync
	 * policy when sync is enabled. A missing policy or neither flag gives 0, and the caller's
	 * limit check then matches any BACKUP device that reaches it.
	 */
	private int getMaxDeviceAllowed(int cloudId, User user) {
		int maxDeviceAllowed = 0;

		if (user.isBackupEnabled()) {
			BackupPolicy bkpPolicy = userManagementServiceImpl.getBackupPolicy(cloudId, user.getPolicyName());
			if (bkpPolicy != null) {
				maxDeviceAllowed = bkpPolicy.getNoOfDevicesAllowed();
			} else {
				logger.debug("Bkp policy not found for userName " + user.getUserName() + " and policyName :" + user.getPolicyName());
			}
		} else if (user.isSyncEnabled()) {
			SyncPolicy syncPolicy = userManagementServiceImpl.getSyncPolicyByPolicyName(cloudId, user.getSyncPolicyName());
			if (syncPolicy != null) {
				maxDeviceAllowed = syncPolicy.getNoOfDevicesAllowed();
			} else {
				logger.debug("SyncPolicy not found for userName " + user.getUserName() + " and policyName :" + user.getSyncPolicyName());
			}
		}
		logger.debug("maxDeviceAllowedInPolicy..." +maxDeviceAllowed);
		return maxDeviceAllowed;
	}

	/**
	 * Repair pass over every device: an overview whose last successful start time is not positive
	 * is filled from the previous last backup batch. j counts updated overviews and i counts
	 * visited devices; devices without a user are skipped before i is incremented.
	 */
	@Override
	public void updateOverviewReport(int cloudId) {

		logger.debug("@@EXCEL Before getAllDevicesByUser .....");
		List<Device> deviceList = deviceDao.getAll(cloudId, "", "");
		logger.debug("@@EXCEL After getAllDevicesByUser .....");
		int i=0;
		int j=0;
		for (Device device : deviceList) {
			DeviceBackupOverView overView = deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId,
					device.getDeviceUUID());
			if (overView != null && overView.getLastSuccessfulBackupStartTime() <= 0) {
				User user = userDao.getUserByName(cloudId, device.getUserName());
				if (user == null) {
					continue;
				}
				BackupBatch prevBackup = backupBatchDao.getPrevLastBackup(cloudId, device, user);
				if (prevBackup != null) {
					overView.setLastSuccessfulBackupStartTime(prevBackup.getBatchStartTimestamp());
					overView.setLastSuccessfulBackupEndTime(prevBackup.getBatchEndTimestamp());
					updateDeviceBackupOverView(cloudId, overView);
					j++;
					logger.debug("...actual update... "+j);
				}
			}
			i++;
			logger.debug("...completed updation for devices ... "+j+"/"+i);
		}
	}
	
	/**
	 * Same pass, but any overview whose last successful end time differs from the previous last
	 * batch gets both start and end times overwritten.
	 */
	@Override
	public void updateAllDeviceOverviewReport(int cloudId) {

		logger.debug("@@ getAllDevicesByUser .....");
		List<Device> deviceList = deviceDao.getAll(cloudId, "", "");
		logger.debug("@@ getAllDevicesByUser .....");
		int i=0;
		int j=0;
		for (Device device : deviceList) {
			DeviceBackupOverView overView = deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId,device.getDeviceUUID());
			if (overView != null ) {
				User user = userDao.getUserByName(cloudId, device.getUserName());
				if (user == null) {
					continue;
				}
				BackupBatch prevBackup = backupBatchDao.getPrevLastBackup(cloudId, device, user);
				if (prevBackup != null && overView.getLastSuccessfulBackupEndTime()!=prevBackup.getBatchEndTimestamp()) {
					logger.debug("[updateWiproOverviewReport][deviceUUID]["+device.getDeviceUUID()+"][overviewbkpEndTime]["+overView.getLastSuccessfulBackupEndTime()+"][batchEndTime]["+prevBackup.getBatchEndTimestamp()+"]");
					overView.setLastSuccessfulBackupStartTime(prevBackup.getBatchStartTimestamp());
					overView.setLastSuccessfulBackupEndTime(prevBackup.getBatchEndTimestamp());
					updateDeviceBackupOverView(cloudId, overView);
					j++;
					logger.debug("...actual update... "+j);
				}
			}
			i++;
			logger.debug("...completed updation for devices ... "+j+"/"+i+" out of deviceCount "+deviceList.size());
		}
	}

	/**
	 * Fills only overviews with an empty first-backup end time, using the first backup end date
	 * for the device's user and UUID.
	 */
	@Override
	public void updateFirstBkpEndTimeOverviewReport(int cloudId) {
	    logger.debug("@@EXCEL Before getAllDevicesByUser .....");
	    List<Device> deviceList = deviceDao.getAll(cloudId, "", "");
	    logger.debug("@@EXCEL After getAllDevicesByUser .....");
	    int i = 0;
	    int j = 0;
	    
	    for (Device device : deviceList) {
	        DeviceBackupOverView overView =
	                deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, device.getDeviceUUID());
	        
	        if (overView != null && StringUtils.isEmpty(overView.getFirstBkpEndTime())) {
	            Long firstBkpEndTime = backupBatchDao.getFirstBackupEndDate(cloudId, device.getUserName(), device.getDeviceUUID());
	            if (firstBkpEndTime != null) {
	                String endDate = getDateInFormat(firstBkpEndTime);
	                overView.setFirstBkpEndTime(endDate);
	                updateDeviceBackupOverView(cloudId, overView);
	                j++;
	                logger.debug("...updateFirstBkpEndTimeOverviewReport actual update... " + j);
	            }
	        }
	        i++;
	        logger.debug("...completed updation updateFirstBkpEndTimeOverviewReport for devices ... " + j + "/" + i);
	    }
	}


	@Override
	public void updateLastHeardTime(int cloudId, ObjectId overviewId) {
		deviceDao.updateLastHeardTime(cloudId, overviewId);
	}

	@Override
	public void updateLastHeardTimeAndPolicyModifiedTime(int cloudId, ObjectId overviewId, long policyModifiedTime) {
		deviceDao.updateLastHeardTimeAndPolicyModifiedTime(cloudId, overviewId, policyModifiedTime);
	}

	@Override
	public void updateClientServiceVersion(int cloudId, String serviceVersion, String deviceUUID) {
		deviceDao.updateClientServiceVersion(cloudId, serviceVersion, deviceUUID);
	}
    
    @Override
    public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(
            int cloudId, String deviceUUID) {
        return deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
    }
    
    @Override
    public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUIDAndPolicy(
            int cloudId, String deviceUUID, List<String> policyNames) {
        return deviceDao.getDeviceBkpOverviewForDeviceUUIDAndPolicy(cloudId, deviceUUID, policyNames);
    }

    @Override
    public List<DeviceBackupOverView> getAllDeviceBkpOverviewsForDeviceUUID(
            int cloudId, String deviceUUID) {
        return deviceDao.getAllDeviceBkpOverviewsForDeviceUUID(cloudId,
                deviceUUID);
    }
    
    @Override
    public List<DeviceBackupOverView> getAllDeviceBkpOverviewsForPolicyNames(
            int cloudId, List<String> managedBackupPolicies) {
        return deviceDao.getAllDeviceBkpOverviewsForPolicyNames(cloudId,
                managedBackupPolicies);
    }

    /**
     * Maps devices for all given user names, including the quarantine flag.
     */
    @Override
    public List<DeviceElement> getDevicesByUserNames(int cloudId,
            List<String> userNames) {
        List<DeviceElement> devList = new ArrayList<>();
        List<Device> devices = deviceDao.findDeviceByUserNames(cloudId,
                userNames);
        for (Device device : devices) {
            DeviceElement ue = new DeviceElement();
            BeanUtils.copyProperties(device, ue);
            ue.setDeviceId(device.getId().toString());
            ue.setUserId(device.getUserId());
            ue.setUserName(device.getUserName());
            ue.setQuarantineDevice(device.isQuarantineDevice());
            devList.add(ue);
        }
        return devList;
    }

    @Override
    public List<Device> getDevicesByUserName(int cloudId, String userName) {
        return deviceDao.getDevicesByUserName(cloudId, userName);

    }

    /**
     * Exports devices to an .xlsx report. With no names, pages are read from 0 upward: admins get
     * every device with all overviews, and read-only admins get only devices under their policies
     * with the matching overviews. With names, only those devices are exported and no overviews
     * are loaded. Returns false when nothing is found or the export fails.
     */
    @Override
    public boolean createExcelForDevices(int cloudId, List<String> deviceNames,
            String policyType, User user, List<String> policyNames, Cloud cloud,
            HttpServletResponse response)
    {
        List<DeviceElement> devicesList = new ArrayList<>();
        List<DeviceElement> devicesListFromPagination = null;
        List<DeviceBackupOverView> deviceOverviews = null;

        if (CollectionUtils.isEmpty(deviceNames))
        {
            int i = 0;
            while (true)
            {
                // Read-only admin is tested first. A user who is neither kind leaves the page
                // null, and the loop stops at once.
                if (user.isReadOnlyAdmin()) {
                    devicesListFromPagination = getAllDevicesWithPagination(
                            cloudId, i, policyNames, policyType);
                    deviceOverviews = deviceDao
                            .getDeviceBkpOverviewForPolicyNames(cloudId,
                                    policyNames, policyType);
                } else if (user.isAdmin()) {
                    devicesListFromPagination = getAllDevicesWithPagination(
                            cloudId, i, null, policyType);
                    deviceOverviews = deviceDao.getAllOverviews(cloudId);
                }

                // Policy filtering can empty a page, so a read-only admin's export goes on while
                // the unfiltered page still has devices; the loop stops at the first page the DAO
                // itself returns empty. If page 1 has devices but none under the policies, page 2
                // is still read.
                if (CollectionUtils.isEmpty(devicesListFromPagination)) {
                    if (user.isReadOnlyAdmin()
                            && !CollectionUtils.isEmpty(deviceDao.getAllWithPagination(cloudId, i, policyType))) {
                        i++;
                        continue;
                    }
                    break;
                } else {
                    devicesList.addAll(devicesListFromPagination);
                }
                i++;
            }
        } else {
            devicesList = getAllDevices(cloudId, deviceNames, policyType);
        }

        if (CollectionUtils.isEmpty(devicesList))
        {
            logger.debug("No Devices found.....");
            return false;
        } else {
            return createExcelForDevicesXlsx(cloudId, devicesList, deviceOverviews, policyType, cloud, response);
        }
    }

    /**
     * Builds the rows, fills the "DEVICE LIST" sheet and uploads it. Try-with-resources closes the
     * workbook, and any exception gives false.
     */
    private boolean createExcelForDevicesXlsx(
            int cloudId,
            List<DeviceElement> devicesList,
            List<DeviceBackupOverView> deviceOverviews,
            String policyType,
            Cloud cloud,
            HttpServletResponse response)
    {
        if (!devicesList.isEmpty())
        {
            try (XSSFWorkbook workbook = new XSSFWorkbook()) {
                List<List> recordToAdd = updateDeviceElementValuesToExcel(
                        cloudId, devicesList, deviceOverviews, policyType);

                createExcelForDevicesXlsx(recordToAdd, workbook);

                return writeExcelForDevicesXlsx(cloudId, workbook, cloud, response);
            } catch (Exception e) {
                logger.trace(" Exception  :"+e);
                logger.error(" Exception  :"+e.getMessage());
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The first row is the header. Each device row looks up its overview by UUID in the preloaded
     * list, using an empty overview when there is no list or no match.
     */
    private List<List> updateDeviceElementValuesToExcel(int cloudId,
            List<DeviceElement> devicesList,
            List<DeviceBackupOverView> deviceBkpOverViewList,
            String policyType) {

        List<List> recordToAdd = new ArrayList<List>();

        List<String> headerRow = createHeaderRowForDevicesXlsx(policyType);

        recordToAdd.add(headerRow);

        for (DeviceElement deviceElement : devicesList) {
            DeviceBackupOverView deviceBkpOverView = new DeviceBackupOverView();
            // no overviews are loaded when specific devices are exported
            if (deviceBkpOverViewList != null) {
                deviceBkpOverView = deviceBkpOverViewList
                        .stream()
                        .filter(deviceBkp -> !StringUtils.isEmpty(deviceBkp
                                .getDeviceUUID())
                                && deviceBkp.getDeviceUUID().equals(
                                        deviceElement.getDeviceUUID()))
                        .findFirst().orElse(new DeviceBackupOverView());
            }

            String lastTimeHeard = "";

            if (deviceBkpOverView != null) {
                lastTimeHeard = getLastHeardTime(deviceBkpOverView);
            }

            // With no heard time, EpaInstallationDate is tried as epoch millis; a non-numeric
            // value is logged and the cell stays empty.
            if (StringUtils.isEmpty(lastTimeHeard)
                    && (!StringUtils.isEmpty(deviceBkpOverView
                            .getEpaInstallationDate()))) {
                try {
                    long lastHeard = Long.parseLong(deviceBkpOverView
                            .getEpaInstallationDate());
                    lastTimeHeard = getDate(lastHeard);
                } catch (Exception e) {
                    logger.error("...unable to parse date ..."
                            + deviceBkpOverView.getEpaInstallationDate());
                }
            }

            List<String> dataRow = loadDataOnRowForDevicesXlsx(cloudId,
                    deviceElement,
                    lastTimeHeard);

            recordToAdd.add(dataRow);
        }

        return recordToAdd;
    }

    /**
     * Picks the latest of three signals: the agent heard time (millis), the last backup end (a
     * formatted string) and the last successful backup end (millis). With heard 10:00, last backup
     * end 11:00 and last successful end 12:00 on one day, the result is 12:00. When none of the
     * four checked fields is set, the result is empty.
     */
    private String getLastHeardTime(DeviceBackupOverView deviceBkp) {
        String lastHeardDate = "";
        if (deviceBkp.getLastHeardTime() > 0
                || StringUtils.isNotEmpty(deviceBkp.getLastBkpEndTime())
                || deviceBkp.getLastSuccessfulBackupEndTime() != 0
                || StringUtils.isNotEmpty(deviceBkp.getFirstBkpEndTime())) {
            // A zero heard time still formats, to the epoch start, and is used as it is when no
            // backup end string exists.
            String lastAccessTime = getDateInFormat(deviceBkp
                    .getLastHeardTime());

            if (StringUtils.isEmpty(deviceBkp.getLastBkpEndTime()))

            {
                lastHeardDate = lastAccessTime;
            } else {
                if (deviceBkp.getLastHeardTime() <= 0l) {
                    lastHeardDate = deviceBkp.getLastBkpEndTime();

                } else {
                    // The end-time string and the formatted heard time are compared as dates
                    // parsed with the same pattern; a parse failure leaves the result empty.
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "dd-MMM-yyyy HH:mm:ss");
                        Date bkpEndTime = sdf.parse(deviceBkp
                                .getLastBkpEndTime());
                        Date lastAgentAccessTime = sdf.parse(lastAccessTime);

                        if (bkpEndTime.compareTo(lastAgentAccessTime) > 0) {
                            lastHeardDate = deviceBkp.getLastBkpEndTime();
                        } else {
                            lastHeardDate = lastAccessTime;
                        }
                    } catch (Exception e) {
                        logger.error("...unable to process date...... "+e.getMessage());
                        logger.trace(" Exception  :"+e);
                    }
                }
            }

            // getTime returns 0 for an empty string, so any non-zero last successful end then
            // wins.
            long lastHeardDateTime = getTime(lastHeardDate);

            if (deviceBkp.getLastSuccessfulBackupEndTime() != 0) {
                long lstsuccessBkpEndTime = deviceBkp
                        .getLastSuccessfulBackupEndTime();
                if (lastHeardDateTime < lstsuccessBkpEndTime) {
                    lastHeardDate = getDateInFormat(lstsuccessBkpEndTime);
                }
            }

        }
        return lastHeardDate;
    }

    /**
     * Builds one row in header order: name, OS, creation time, status, user, agent version, last
     * heard. The adds must stay in this order to match createHeaderRowForDevicesXlsx.
     */
    private List<String> loadDataOnRowForDevicesXlsx(int cloudId,
            DeviceElement deviceElement, String lastTimeHeard) {
        List<String> dataRow = new ArrayList<String>();

        dataRow.add(deviceElement.getDeviceName());

        String osVersionBits = "";

        if (!StringUtils.isEmpty(deviceElement.getOsVersion())) {
            // For OS types starting with "Window", a version with parentheses contributes only the
            // bracketed part: type "Windows" with version "10.0 (64-bit)" gives "Windows(64-bit)".
            // Other versions are appended whole, with no separator.
            if ((!StringUtils.isEmpty(deviceElement.getOsType()))
                    && deviceElement.getOsType().startsWith("Window")) {
                if (deviceElement.getOsVersion().contains("(")) {
                    osVersionBits = "("
                            + deviceElement.getOsVersion().substring(
                                    deviceElement.getOsVersion().indexOf("(") + 1,
                                    deviceElement.getOsVersion().indexOf(")"))
                            + ")";
                } else {
                    osVersionBits = deviceElement.getOsVersion();
                }
            } else {
                osVersionBits = deviceElement.getOsVersion();
            }

        }

        dataRow.add((deviceElement.getOsType() + osVersionBits));
        try {
            String deviceCreatedDate = deviceElement.getDeviceCreatedDate();

            if (!StringUtils.isEmpty(deviceCreatedDate)) {
                // The creation date is stored as epoch milliseconds in a string. If parsing fails,
                // the exception is caught and this column is left empty.
                long deviceCreatedDateInLong = Long.parseLong(deviceCreatedDate);
                dataRow.add(getDate(deviceCreatedDateInLong));
            } else {
                dataRow.add("");
            }

        } catch (Exception e) {
            logger.trace(" Exception  :"+e);
            logger.error(" Exception  :"+e.getMessage());
            dataRow.add("");
        }
        // Status precedence: deleted over blocked over decoupled, else "Active".
        if (deviceElement.isDecoupled() && !deviceElement.isBlocked()
                && !deviceElement.isDeleted()) {
            dataRow.add("Decoupled");
        } else if (deviceElement.isBlocked() && !deviceElement.isDeleted()) {
            dataRow.add("Blocked");
        } else if (deviceElement.isDeleted()) {
            dataRow.add("Deleted");
        } else {
            dataRow.add("Active");
        }

        try {
            dataRow.add(deviceElement.getUserName());
        } catch (Exception e) {
            logger.trace(" Exception  :"+e);
            logger.error(" Exception  :"+e.getMessage());
        }
        // A missing agent version prints as "-".
        if (!StringUtils.isEmpty(deviceElement.getClientVersion())) {
            dataRow.add(deviceElement.getClientVersion());
        } else {
            dataRow.add("-");
        }

        if (!StringUtils.isEmpty(lastTimeHeard)) {
            dataRow.add(lastTimeHeard);
        } else {
            dataRow.add("");
        }

        return dataRow;
    }

    /**
     * The same seven columns are used for every policy type.
     */
    private List<String> createHeaderRowForDevicesXlsx(String policyType) {
        List<String> headerRow = new ArrayList<String>();
        headerRow.add("Asset Name");
        headerRow.add("Os Type");
        headerRow.add("Asset Creation Timestamp");
        headerRow.add("Asset Status");
        headerRow.add("User ID");
        headerRow.add("Agent Version");
        headerRow.add("Last Time Heard");
        return headerRow;
    }

    /**
     * Writes each record list as one row of a "DEVICE LIST" sheet, with cell k holding value k.
     * Cells of row 0 get a filled header style with an Arial 10-point font, created anew for each
     * cell. Returns false after logging if writing a cell throws.
     */
    boolean createExcelForDevicesXlsx(List<List> recordToAdd, XSSFWorkbook workbook) throws Exception {
        XSSFSheet firstSheet = workbook.createSheet("DEVICE LIST");
        int rownum = 0;
        try {
            for (int j = 0; j < recordToAdd.size(); j++) {

                XSSFRow row = firstSheet.createRow(rownum);

                List<String> rowValues = recordToAdd.get(j);
                for (int k = 0; k < rowValues.size(); k++) {
                    Cell cell = row.createCell(k);
                    cell.setCellValue(rowValues.get(k));
                    if (rownum == 0) {
                        XSSFCellStyle cellStyle = workbook.createCellStyle();
                        cellStyle.setFillForegroundColor((short) 51);
                        cellStyle.setFillPattern((short) 1);
                        XSSFFont font = workbook.createFont();
                        font.setFontName("Arial");
                        font.setFontHeightInPoints((short) 10);
                        font.setBoldweight((short) 10);
                        cellStyle.setFont(font);
                        cell.setCellStyle(cellStyle);
                    }
                }
                rownum += 1;
            }
        } catch (Exception e) {
            logger.trace(" Exception  :"+e);
            logger.error(" Exception  :"+e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Writes the workbook under the fixed reports directory for the cloud, with a millisecond
     * timestamp in the file name. It then widens the POSIX permissions, uploads the file with the
     * "Assets_Export" label and returns the upload URL in the "signedUrl" response header. Any
     * failure is logged and gives false.
     */
    boolean writeExcelForDevicesXlsx(int cloudId, XSSFWorkbook workbook, Cloud cloud, HttpServletResponse response){
    	
        long millSec=System.currentTimeMillis();
        String filePath="/zallavia/"+"/reports/" + cloud.getCloudName()+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "Assets_"+millSec + ".xlsx";
    	
        File f = new File(filePath);
        // Parent directories are created before the stream opens, because FileOutputStream does
        // not create them.
        blobStorageHelper.createDirs(f.getParent());

      try (FileOutputStream fos = new FileOutputStream(f)) {
          XSSFCellStyle hsfstyle = workbook.createCellStyle();
          hsfstyle.setBorderBottom((short) 1);
          hsfstyle.setFillBackgroundColor((short) 245);
          workbook.write(fos);
          // Permissions are applied before the upload reads the file.
          SetPermission(f,Paths.get(f.getAbsolutePath()));
          
          String url=blobStorageHelper.uploadreportsToBlob(cloud, filePath, reportsLabel, "Assets_Export", false, 0);
          response.setHeader("signedUrl", url);
          
          return true;
      } catch (Exception e) {
          logger.trace(" Exception  :"+e);
          logger.error(" Exception  :"+e.getMessage());
      }
      return false;
    }
    
    /**
     * Adds owner read and write plus group and other read to the file's existing POSIX
     * permissions, keeping bits already set; readAttributes throws on a file system without POSIX
     * attributes. Permissions are read from the file and written to permissionPath, which both
     * callers here pass as the same file's path.
     */
    public void SetPermission(File file ,Path permissionPath) throws IOException
    {
    	Set<PosixFilePermission> perms =  Files.readAttributes(Paths.get(file.getAbsolutePath()), PosixFileAttributes.class).permissions();	        
        perms.add(PosixFilePermission.OWNER_WRITE);
        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.GROUP_READ);
        perms.add(PosixFilePermission.OTHERS_READ);
        Files.setPosixFilePermissions(permissionPath, perms);
        
    }

    /**
     * Returns every device of the user, blocked or not; a null from the DAO is passed through.
     */
    @Override
    public List<Device> getAllBlockedAndUnblockedDeviceForUser(int cloudId,
                                                                  String cloudName, String userName) {
          List<Device> devices = deviceDao.getAllDeviceByUserName(cloudId, userName);

          if (devices == null) {
                logger.debug(" ******* DEVICE DOES NOT EXISTS for user ..."
                            + userName);
                return null;
          }
          return devices;
    }

    /**
     * Inverse of getDateInFormat: parses "dd-MMM-yyyy HH:mm:ss" in the default zone and locale,
     * and returns 0 for empty input or a parse failure. The format has no milliseconds, so a round
     * trip truncates to the second.
     */
    private static long getTime(String strdate) {

		if (StringUtils.isEmpty(strdate)) {
			return 0;
		}
		long milliseconds = 0;
		SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		Date d;
		try {
			d = f.parse(strdate);
			milliseconds = d.getTime();
		} catch (ParseException e) {
			logger.trace(" Exception  :"+e);
			logger.error(" Exception  :"+e.getMessage());
		}
		return milliseconds;
  }
    
    
	/**
	 * Marks the device blocked with remote wipe enabled, saves it and its overview, then deletes
	 * its auth token. Any exception gives false, possibly after some of these writes.
	 */
	@Override
	public boolean remoteWipe(int cloudId, String cloudName, Device device) {

		try {

			device.setBlocked(true);
			device.setRemoteWipeEnabled(true);
			Device deviceDetail = deviceDao.updateDeviceInfo(cloudId, cloudName, device);
			deviceDao.updatedeviceInfoInDeviceBkpOverview(cloudId, device);

			deleteAuthorizationTokenForDeviceUUID(cloudId, cloudName, deviceDetail);

		} catch (Exception e) {
			logger.trace(" Exception  :"+e);
			logger.error(" Exception  :"+e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Looks the token up by UUID and deletes that row; when there is no token, nothing happens.
	 */
	private void deleteAuthorizationTokenForDeviceUUID(int cloudId, String cloudName, Device device) {

		AuthorizationTokens authorizationTokens = authorizationDao.getAuthorizationTokenForDevice(cloudId, cloudName,
				device.getDeviceUUID());
		logger.debug("@@@@Delete Authorization token Start");
		if (authorizationTokens != null) {
			authorizationDao.deleteRowFromTable(cloudId, cloudName, authorizationTokens);
			
			
			logger.debug("@@@@Delete Authorization token End");
		}
	}



	/**
	 * Creates a ONEDRIVE backup device unless an unblocked device already has the UUID, which
	 * counts as success. A blocked or missing device is replaced by a new record named "<user
	 * email> (<requested name>)". After registering, the user's blacklist entry is removed and the
	 * latest info, overview and folder-name mapping are saved. Any exception is logged and gives
	 * false.
	 */
	@Override
	public boolean registerOneDriveBkpDevice(Cloud cloud, DeviceElement deviceElement) {
		boolean deviceCreated = false;
		try {
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceElement.getDeviceUUID());
			if (device != null && !device.isBlocked()) {
				logger.debug("..... device already exists......");
				return true;
			}
			device = new Device();
			BeanUtils.copyProperties(deviceElement, device);
			// isSingleFolderName rejects separators, "." and "..", so the UUID appended to the
			// upload path stays one folder name; a null UUID passes this check.
			if (!isSingleFolderName(device.getDeviceUUID())) {
				throw new BaseException("Invalid device UUID.");
			}
			String path = registry.get(cloudId).getPropertyFileValueDefaultUploadPath(cloudName)
					+ device.getDeviceUUID();				
			logger.debug(" ************* Device Management path "+path);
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
			device.setLastModifiedTimestamp(System.currentTimeMillis());
			device.setDecoupled(false);
			device.setDeviceType(Device.TYPE.ONEDRIVE.name());
			// the device UUID forms a single folder name below the upload path
			device.setUserName(deviceElement.getUserName());
			// The user must exist, because its email is read for the device name.
			User user = userDao.getUserByName(cloudId, deviceElement.getUserName());
			String emailId = user.getEmailId();
			device.setDeviceName(emailId + " (" + deviceElement.getDeviceName() + ")");
			// The creation date is stored as epoch millis in a string, the form that getDeviceInfo
			// and the export parse.
			device.setDeviceCreatedDate(System.currentTimeMillis() + "");
			device.setOsType(Device.TYPE.ONEDRIVE.name());
			deviceDao.register(cloudId, cloudName, device);

			deviceDao.removeO365BlackListUser(cloudId, deviceElement.getUserName());

			saveLatestDeviceBkpInfo(cloudId, device.getDeviceUUID());

			saveDeviceBackupOverView(cloudId, device);

			saveOdbFolderNameTODeviceUUIDMapping(cloudId, deviceElement);

			deviceCreated = true;

		} catch (Exception e) {
			deviceCreated = false;

			logger.error("...... unable to create device ........");

		}

		return deviceCreated;
	}

	/**
	 * Same flow as registerOneDriveBkpDevice with the OUTLOOK type in place of ONEDRIVE, including
	 * the blacklist removal and the folder-name mapping; a failure also prints the stack trace.
	 */
	@Override
	public boolean registerOutlookBkpDevice(Cloud cloud, DeviceElement deviceElement) {
		boolean deviceCreated = false;
		try {
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceElement.getDeviceUUID());
			if (device != null && !device.isBlocked()) {
				logger.debug(deviceElement.getDeviceUUID()+"..... device already exists......" + device.getUserName());
				return true;
			}
			device = new Device();
			BeanUtils.copyProperties(deviceElement, device);
			if (!isSingleFolderName(device.getDeviceUUID())) {
				throw new BaseException("Invalid device UUID.");
			}
			String path = registry.get(cloudId).getPropertyFileValueDefaultUploadPath(cloudName)
					+ device.getDeviceUUID();				
			logger.debug(" ************* Device Management path "+path);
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
			device.setLastModifiedTimestamp(System.currentTimeMillis());
			device.setDecoupled(false);
			device.setDeviceType(Device.TYPE.OUTLOOK.name());
			device.setUserName(deviceElement.getUserName());
			User user = userDao.getUserByName(cloudId, deviceElement.getUserName());
			String emailId = user.getEmailId();
			device.setDeviceName(emailId + " (" + deviceElement.getDeviceName() + ")");
			device.setDeviceCreatedDate(System.currentTimeMillis() + "");
			device.setOsType(Device.TYPE.OUTLOOK.name());
			deviceDao.register(cloudId, cloudName, device);

			deviceDao.removeO365BlackListUser(cloudId, deviceElement.getUserName());

			saveLatestDeviceBkpInfo(cloudId, device.getDeviceUUID());

			saveDeviceBackupOverView(cloudId, device);

			saveOdbFolderNameTODeviceUUIDMapping(cloudId, deviceElement);

			deviceCreated = true;

		} catch (Exception e) {
			e.printStackTrace();
			deviceCreated = false;

			logger.error("...... unable to create device ........");

		}

		return deviceCreated;
	}

	
	/**
	 * True when the name contains neither "/" nor "\\" and is not "." or ".."; null counts as
	 * valid. It gives the same result as isSingleNameComponent for every input.
	 */
	private static boolean isSingleFolderName(String name) {
		if (name == null) {
			return true;
		}
		return !name.contains("/") && !name.contains("\\") && !".".equals(name) && !"..".equals(name);
	}

	@Override
    public long getDeviceBackupOverviewCountByDeviceUUID(int cloudId, String deviceUUID) {
        return deviceDao.getDeviceBackupOverviewCountByDeviceUUID(cloudId, deviceUUID);
    }

	/**
	 * Writes one audit row from the given fields; actionOnUser fills the action-on-object field.
	 */
	@Override
	public void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionByUser,
			String actionOnUser, String actionUsingObject, long timeStamp,int actionType) {

		AuditHistory audit = new AuditHistory();
		audit.setAction(action);
		audit.setActionByUserName(actionByUser);
		audit.setActionOnObject(actionOnUser);
		audit.setTimestamp(timeStamp);
		audit.setActionUsingObject(actionUsingObject);
		audit.setActionType(actionType);
		auditHistoryDao.saveAudit(cloudId, cloudName, audit);
	}

	/**
	 * Elements for every device the DAO finds under this device name, or an empty list when there
	 * are none.
	 */
	@Override
	public List<DeviceElement> getUsersForDevice(int cloudId, String cloudName, String deviceName) {
		List<DeviceElement> deviceElements = new ArrayList<>();
		List<Device> devices = deviceDao.getAllUserByDeviceName(cloudId, deviceName);
		if (CollectionUtils.isEmpty(devices)) {
			logger.debug(" ******* DEVICE DOES NOT EXISTS...");
			return deviceElements;
		} else {
			for (Device d : devices) {
				DeviceElement deviceElement = new DeviceElement();
				BeanUtils.copyProperties(d, deviceElement);
				deviceElement.setDeviceId(d.getId().toString());
				deviceElement.setUserName(d.getUserName());
				deviceElements.add(deviceElement);
			}
		}
		return deviceElements;
	}
	@Override
	public Device getDeviceByUserNameAndDeviceName(int cloudId, String userName, String deviceName) {
		return deviceDao.getDeviceByUserNameAndDeviceName(cloudId, userName, deviceName);
	}
	
	@Override
	public void saveO365BlackListUser(int cloudId,O365BlackListUser o365BlackListUser) {
		deviceDao.saveO365BlackListUser(cloudId,o365BlackListUser);
	}

	/**
	 * Replaces a device's owner set with the comma-separated names given, compared in lower case.
	 * Owners not listed lose access, and listed users without access gain it; each change is
	 * audited. Current owners a and b with input "B, c" remove a and add c. An addition refused by
	 * checkDeviceOwnershipIsAllowed makes the method return false, as does an unknown device.
	 */
	@Override
	public boolean updateDeviceOwnership(Cloud cloud, String userNames, String deviceUUID,User logedInUser) {

		boolean isAllupdated = true;
		// get device -> get list of username
		List<String> newOwners = new ArrayList<>();
		if (StringUtils.isNotEmpty(userNames)) {
			newOwners = new ArrayList<>(Arrays.asList(userNames.toLowerCase().split(",")));
		}
		// Names are trimmed after splitting, so spaces around commas are ignored; an empty input
		// removes every current owner.
		newOwners = newOwners.stream().map(String::trim).collect(Collectors.toList());

		int cloudId = cloud.getCloudId();
		Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);

		if (device == null) {
			return false;
		}
		// get list of usernames from userdeviceAccessContraol by deviceId
		List<UserDeviceAccessControl> userDeviceAccessControl = deviceDao.getUserDeviceAccessControl(cloudId,
				device.getId());

		// Cloud-wide mapping count. It is kept current below, one less per removal and one more
		// per addition, so each new assignment is checked against the running total.
		long totalDeviceMappingCount = deviceDao.getCountDeviceAccessControl(cloudId);

		List<String> existingOwnersIds = userDeviceAccessControl.stream()
				.filter(line -> Objects.nonNull(line.getUserFK())).map(line -> line.getUserFK().toString())
				.collect(Collectors.toList());
		List<User> existingOwnerList = userDao.getAllUsers(cloudId, "", existingOwnersIds);
		List<String> existingOwnerNameList = existingOwnerList.stream().filter(line -> Objects.nonNull(line.getUserName()))
						.map(line -> line.getUserName().toLowerCase()).collect(Collectors.toList());

		List<String> newAddingUserNames = new ArrayList<String>();
		newAddingUserNames.addAll(newOwners);
		// Must run before the removal list is computed: existingRemovingUserNames is the same list
		// object, and the removeAll below changes it.
		if (!CollectionUtils.isEmpty(existingOwnerNameList)) {
			// newly adding user = (original ownerlist + newly added username list ==> not
			// present in DB)
			newAddingUserNames.removeAll(existingOwnerNameList);
		}

		// removing user List = (original ownerlist ==> not present in newly added
		// username list)
		List<String> existingRemovingUserNames = existingOwnerNameList;
		if (!CollectionUtils.isEmpty(newOwners)) {
			existingRemovingUserNames.removeAll(newOwners);
		}

		// remove UserDeviceAccessControl for the above existingRemovingUserNames list.
		for (String existingOwner : existingRemovingUserNames) {
			// An owner whose user record cannot be found stays mapped.
			User user = userDao.getUserByName(cloudId, existingOwner.trim());
			if (user != null) {
				logger.debug("deleting access to " + user.getUserName());
				deviceDao.deleteUserDeviceAccess(cloudId, device.getId(), user.getUserId());
				saveStatisticToDatabase(cloudId, "", "revoke assigned asset", logedInUser.getUserName(), device.getDeviceName()+" to "+user.getUserName(), "Portal" ,
						System.currentTimeMillis(),PCActionTypes.MINI_CLOUD_ASSIGN.getActionTypeValue());
				totalDeviceMappingCount-=1;
			}
		}

		// A device whose name carries either office marker reads each new owner's limit from the
		// office backup policy, other devices from the backup policy; the value is logged.
		boolean officeProduct = false;
		if(device.getDeviceName().contains("Microsoft Exchange") || device.getDeviceName().contains("Microsoft OneDrive")) {
			officeProduct = true;
		}
		
		// add usernames
		for (String newOwner : newAddingUserNames) {
			UserDeviceAccessControl accessControl = new UserDeviceAccessControl();
			User user = userDao.getUserByName(cloudId, newOwner.trim());
			if (user != null) {
				int noOfDevicesAllowed = 0;
				if(officeProduct) {
					 OfficeBackupPolicy policy =  userDao.getOfficeBackupPolicyByPolicyName(cloudId,
							 user.getOneDrivePolicyName());
					if(policy!=null)
						noOfDevicesAllowed = policy.getNoOfDevicesAllowed();
				}else {
					BackupPolicy policy = userDao.getBackupPolicyByPolicyName(cloud.getCloudId(),
							user.getPolicyName());
					if(policy!=null)
						noOfDevicesAllowed = policy.getNoOfDevicesAllowed();
				}
				
				logger.debug(officeProduct+"...number of devices allowed ... "+noOfDevicesAllowed);

				deviceDao.getAllBackupDeviceByUserName(cloudId, user.getUserName());

				// Each addition re-checks the cloud-wide percentage with the running count.
				if(checkDeviceOwnershipIsAllowed(cloud,totalDeviceMappingCount)) {
					accessControl.setUserFK(user.getUserId());
					accessControl.setDeviceFK(device.getId());
					logger.debug("creating new access to " + user.getUserName());
					deviceDao.saveUserDeviceAccessControl(cloudId, accessControl);
					saveStatisticToDatabase(cloudId, "", "assigned asset", logedInUser.getUserName(), device.getDeviceName()+" to "+user.getUserName(), "Portal" ,
							System.currentTimeMillis(),PCActionTypes.MINI_CLOUD_ASSIGN.getActionTypeValue());
					totalDeviceMappingCount+=1;
				}else {
					logger.debug("........device limit reached..........");
					isAllupdated = false;
				}
			}
		}

		return isAllupdated;
	}

	/**
	 * Allows a new mapping when none exist yet, or when mappings are below the cloud's allowed
	 * percentage of all devices. With 100 devices and a limit of 10, a mapping is allowed at 9
	 * existing (9%) but not at 10, since 10% is not below 10. The division is in float, so zero
	 * devices with existing mappings gives an infinite ratio and a refusal.
	 */
	private  boolean checkDeviceOwnershipIsAllowed(Cloud cloud,long totalDeviceMappingCount) {
		boolean deviceOwnershipAllowed = false;
		int allowedDeviceOwnershipPer = cloud.getAllowedDeviceOwnershipPer();
		long allDeviceCount = deviceDao.getAllDeviceCount(cloud.getCloudId(), "ALL");
		logger.debug("******************  "+allDeviceCount);
		logger.debug("******************  "+totalDeviceMappingCount);
		logger.debug("******************  "+allowedDeviceOwnershipPer);
		logger.debug("******************  "+ ((float)totalDeviceMappingCount/allDeviceCount)*100);

		if((totalDeviceMappingCount == 0) || (allowedDeviceOwnershipPer > ((float)totalDeviceMappingCount/allDeviceCount)*100))
			deviceOwnershipAllowed=true;

		return deviceOwnershipAllowed;
	}

	/**
	 * Copy of the device plus its owner names; the UUID lookup uses an empty cloud name.
	 */
	@Override
	public DeviceElement getUserDeviceAccessControl(int cloudId, String deviceUUID) {

		Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
		List<UserDeviceAccessControl> userDeviceAccessControl = deviceDao.getUserDeviceAccessControl(cloudId,
				device.getId());
		List<String> existingOwnersIds = userDeviceAccessControl.stream()
				.filter(line -> Objects.nonNull(line.getUserFK())).map(line -> line.getUserFK().toString())
				.collect(Collectors.toList());
		List<User> existingOwnerList = userDao.getAllUsers(cloudId, "", existingOwnersIds);

		DeviceElement devElement = new DeviceElement();
		BeanUtils.copyProperties(device, devElement);

		devElement.setOwnerList(existingOwnerList.stream().filter(line -> Objects.nonNull(line.getUserName()))
				.map(line -> line.getUserName()).collect(Collectors.toList()));

		return devElement;
	}

	/**
	 * Devices assigned to the user through access-control rows, each with its last successful
	 * backup looked up under the device's own owner name.
	 */
	@Override
	public List<DeviceElement> getUserDeviceAccessControlByUserId(int cloudId, ObjectId userId) {
		List<DeviceElement> deviceElements = new ArrayList<>();
		List<UserDeviceAccessControl> userDeviceAccessControl = deviceDao.getUserDeviceAccessControlByUserID(cloudId,
				userId);

		List<String> assignedDeviceIds = userDeviceAccessControl.stream()
				.filter(line -> Objects.nonNull(line.getDeviceFK())).map(line -> line.getDeviceFK().toString())
				.collect(Collectors.toList());

		List<Device> devices = deviceDao.getAllDevicesByIds(cloudId, assignedDeviceIds);
		for (Device d : devices) {
			DeviceElement deviceElement = new DeviceElement();
			BeanUtils.copyProperties(d, deviceElement);

			deviceElement.setDeviceId(d.getId().toString());
			deviceElement.setUserName(d.getUserName());
			setLastSuccessfullbackup(cloudId, d.getUserName(), d, deviceElement);
			deviceElements.add(deviceElement);
		}
		return deviceElements;

	}

	@Override
	public List<UserDeviceAccessControl> getUserDeviceAccessControlbyDeviceId(int cloudId, ObjectId deviceId) {
		return deviceDao.getUserDeviceAccessControl(cloudId, deviceId);

	}

	/**
	 * Same as the id-based lookup but starting from a user name matched in lower case; when that
	 * finds nobody, the name is tried again with apostrophes replaced by the HTML entity "&#39;".
	 * Elements also carry formatted storage use and the restore, decoupled and quarantine flags.
	 */
	@Override
	public List<DeviceElement> getUserDeviceAccessControlByUserName(int cloudId, String userName) {
		List<DeviceElement> deviceElements = new ArrayList<>();
		User user = userDao.getUserInfoByName(cloudId, userName.toLowerCase());
		if (user == null) {
			logger.debug("...usercheck null....."+userName.toLowerCase());
			userName =  userName.replace("'", "&#39;");
			user = userDao.getUserInfoByName(cloudId, userName.toLowerCase());
		}
		List<UserDeviceAccessControl> userDeviceAccessControl = deviceDao.getUserDeviceAccessControlByUserID(cloudId,
				user.getUserId());

		List<String> assignedDeviceIds = userDeviceAccessControl.stream()
				.filter(line -> Objects.nonNull(line.getDeviceFK())).map(line -> line.getDeviceFK().toString())
				.collect(Collectors.toList());

		List<Device> devices = deviceDao.getAllDevicesByIds(cloudId, assignedDeviceIds);
		for (Device d : devices) {
			DeviceElement deviceElement = new DeviceElement();
			BeanUtils.copyProperties(d, deviceElement);

			deviceElement.setDeviceId(d.getId().toString());
			deviceElement.setUserName(d.getUserName());
			setLastSuccessfullbackup(cloudId, d.getUserName(), d, deviceElement);
			DeviceBackupOverView backupOverView = deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId,
					d.getDeviceUUID());
			if (backupOverView != null) {
				deviceElement.setStorageUsedByDevice(formatFileSize(backupOverView.getStorageUtilized()));
			}
			deviceElement.setCanAdminRestore(d.isCanAdminRestore());
			deviceElement.setDecoupled(d.isDecoupled());
			deviceElement.setQuarantineDevice(d.isQuarantineDevice());
			deviceElements.add(deviceElement);
		}
		return deviceElements;
	}

	@Override
	public void saveMailBackupBatch(int cloudId, MailBackupBatch backupBatch,EventHub eventHub) {
		deviceDao.saveMailBackupBatch(cloudId, backupBatch,eventHub);
	}

	@Override
	public MailBackupBatch getMailBackupBatch(int cloudId, String actionToDeviceUUID) {
		return deviceDao.getMailBackupBatch(cloudId, actionToDeviceUUID);
	}
	
    /**
     * Writes the block or unblock result rows to a workbook and uploads it. Errors are logged, not
     * thrown, so the caller still returns its list.
     */
    private void createUsersExcelBlockFail(int cloudId,List<DeviceElement> deviceResults,Cloud cloud, HttpServletResponse response) {
		
		if(!CollectionUtils.isEmpty(deviceResults)) {
			try(final XSSFWorkbook workbook = new XSSFWorkbook()) {
				List<List> recordToAdd = updateUserElementValuesToExcelForBlockFail(deviceResults); 
				createExcelForUserXlsx(recordToAdd,workbook);
				writeExcelForUserXlsxForBlackFail(cloudId,workbook,cloud,response);
			}catch (Exception e) {
				logger.trace(" Exception  :" + e);
				logger.error(" Exception  :" + e.getMessage());
			}
		}
	}
    
	/**
	 * Same upload flow as writeExcelForDevicesXlsx under the "Asset_Block_Fail" label, but nothing
	 * is returned and a failure leaves the signedUrl header unset.
	 */
	void writeExcelForUserXlsxForBlackFail(int cloudId,XSSFWorkbook workbook, Cloud cloud, HttpServletResponse response) {
		
		long millSec = System.currentTimeMillis();
		String filePath = "/zallavia//reports/" + cloud.getCloudName() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ "Asset_Block_Fail_" + millSec + ".xlsx";

		File file = new File(filePath);
		blobStorageHelper.createDirs(file.getParent());

		try (FileOutputStream fos = new FileOutputStream(file)) {
			
			XSSFCellStyle hsfstyle = workbook.createCellStyle();
			hsfstyle.setBorderBottom((short) 1);
			hsfstyle.setFillBackgroundColor((short) 245);
			workbook.write(fos);
			SetPermission(file, Paths.get(file.getAbsolutePath()));
			String url = blobStorageHelper.uploadreportsToBlob(cloud, filePath, reportsLabel, "Asset_Block_Fail",false,0L);
			
			response.setHeader("signedUrl", url);
		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
		}
	}
	
	/**
	 * A header row, then one row per device: name, user name, and the status text as the reason.
	 */
	private List<List> updateUserElementValuesToExcelForBlockFail(List<DeviceElement> deviceResults) {
		List<List> recordToAdd = new ArrayList<>();
		// header row on excel
		List<String> headerRow = createHeaderRowForUserXlsxForBlockFail();
		recordToAdd.add(headerRow);
		for (DeviceElement deviceElement : deviceResults){
			// data row on excel
			List<String> dataRow = loadDataOnRowForUserXlsxForBlackFail(deviceElement);
			recordToAdd.add(dataRow);
		}
		return recordToAdd;
	}

	List<String> createHeaderRowForUserXlsxForBlockFail() {
		List<String> headerRow = new ArrayList<>();
		headerRow.add("Asset Name");
		headerRow.add("User Name");
		headerRow.add("Reason");
		return headerRow;
	}
	
	List<String> loadDataOnRowForUserXlsxForBlackFail(DeviceElement deviceElement) {
		List<String> dataRow = new ArrayList<>();
		dataRow.add(deviceElement.getDeviceName());
		dataRow.add(deviceElement.getUserName());
		dataRow.add(deviceElement.getStatus());
		return dataRow;
	}
	
	/**
	 * Same sheet layout and header style as createExcelForDevicesXlsx, on a sheet named "FIRST
	 * SHEET"; exceptions are only logged.
	 */
	void createExcelForUserXlsx(List<List> records,XSSFWorkbook workbook) throws Exception {
		
		XSSFSheet firstSheet = workbook.createSheet("FIRST SHEET");

		int rownum = 0;
		try {
			for (int j = 0; j < records.size(); j++) {
				XSSFRow row = firstSheet.createRow(rownum);
				List<String> rowData = records.get(j);
				
				for (int k = 0; k < rowData.size(); k++) {
					Cell cell = row.createCell(k);
					cell.setCellValue(rowData.get(k));
					
					if (rownum == 0) {
						XSSFCellStyle cellStyle = workbook.createCellStyle();
						cellStyle.setFillForegroundColor((short) 51);
						cellStyle.setFillPattern((short) 1);
						XSSFFont font = workbook.createFont();
						font.setFontName("Arial");
						font.setFontHeightInPoints((short) 10);
						font.setBoldweight((short) 10);
						cellStyle.setFont(font);
						// Setting style for header on excel
						cell.setCellStyle(cellStyle);
					}
				}
				// update row for excel
				rownum++;
			}
		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
		}
	}

	/**
	 * Elements for every device the access-control query lists, each with the quarantine flag and
	 * last successful backup.
	 */
	@Override
	public List<DeviceElement> getAllUserDeviceAccessControl(int cloudId) {
		List<DeviceElement> deviceElements = new ArrayList<>();
		List<Device> devices = deviceDao.getAllUserDeviceAccessControl(cloudId);

		if (!CollectionUtils.isEmpty(devices)) {
			for (Device d : devices) {
				DeviceElement deviceElement = new DeviceElement();
				BeanUtils.copyProperties(d, deviceElement);
				deviceElement.setDeviceId(d.getId().toString());
				deviceElement.setUserName(d.getUserName());
				deviceElement.setQuarantineDevice(d.isQuarantineDevice());
				setLastSuccessfullbackup(cloudId, d.getUserName(), d, deviceElement);
				deviceElements.add(deviceElement);
			}
		}
		return deviceElements;
	}
	
	// for reporting getDevices with pagination
	@Override
	public List<DeviceElement> getAllDevicesForReadOnlyWithPagination(int cloudId,int pagNum, List<String> policyNames) {
		// Pages over policy-filtered overviews rather than over devices, then loads every device
		// for each overview's UUID, so a page can yield more or fewer devices than overviews.
		List<DeviceElement> devElementList = new ArrayList<>();
		List<Device> deviceList = new ArrayList<>();
		List<DeviceBackupOverView> deviceOverViewList = deviceDao.getAllOverViewWithPagination(cloudId,pagNum, policyNames);
		for (DeviceBackupOverView deviceBackupOverView : deviceOverViewList) {
			List<Device> allDevicesByUUID = deviceDao.getAllDevicesByUUID(cloudId, "", deviceBackupOverView.getDeviceUUID());
			deviceList.addAll(allDevicesByUUID);
		}
		for (Device device : deviceList) {
			DeviceElement ue = new DeviceElement();
			BeanUtils.copyProperties(device, ue);
			ue.setDeviceId(device.getId().toString());
			ue.setUserId(device.getUserId());
			ue.setUserName(device.getUserName());
			userDao.getUserByName(cloudId, device.getUserName());
			List<UserDeviceAccessControl> userDeviceAccessControl = deviceDao.getUserDeviceAccessControl(cloudId,
					device.getId());
			List<String> existingOwnersIds = userDeviceAccessControl.stream()
					.filter(line -> Objects.nonNull(line.getUserFK())).map(line -> line.getUserFK().toString())
					.collect(Collectors.toList());
			List<User> existingOwnerList = userDao.getAllUsers(cloudId, "", existingOwnersIds);
			ue.setOwnerList(existingOwnerList.stream().filter(line -> Objects.nonNull(line.getUserName()))
					.map(line -> line.getUserName()).collect(Collectors.toList()));
			if (device.isBlocked()) {
				ue.setShowAssignDevices(true);
			} else {
				ue.setShowAssignDevices(false);
			}

			devElementList.add(ue);
		}
		return devElementList;
	}

	@Override
	public long getAllReadOnlyAdminDeviceCount(int cloudId,List<String> policyNames, String policyType) {
		

		return deviceDao.getCountAllOverviews(cloudId,policyNames, policyType);
	}

	@Override
	public void updateDevice(int cloudId, Device device) {
		deviceDao.updateDevice(cloudId,device);
		
	}
	/**
	 * Stores the device UUID and user with a folder name derived from the UUID by
	 * getUniqueODUserFolder, so the same UUID always gets the same folder name.
	 */
	@Override
	public void saveOdbFolderNameTODeviceUUIDMapping(int cloudId, DeviceElement deviceElement) {
		
		OdbFolderNameTODeviceUUIDMapping odb = new OdbFolderNameTODeviceUUIDMapping();
		odb.setDeviceUUID(deviceElement.getDeviceUUID());
		odb.setUserName(deviceElement.getUserName());
		odb.setOdbFolderName(getUniqueODUserFolder(deviceElement.getDeviceUUID()));
		deviceDao.saveOdbFolderNameTODeviceUUIDMapping(cloudId,  odb);
		}

	/**
	 * Hashes the UUID with MD5Generator, reads the first eight bytes of the hash string's
	 * default-charset encoding as a big-endian long and writes it in base 36, so the result may
	 * start with "-". An empty or null UUID gives an empty string.
	 */
	private static String getUniqueODUserFolder(String deviceUUID) {
		String convertedString = "";
		if(!StringUtils.isEmpty(deviceUUID)){
			String md5Val = MD5Generator.generateMD5OfString(deviceUUID);
			Long value = ByteBuffer.wrap(md5Val.toString().getBytes()).getLong();
			convertedString = Long.toString(value, Character.MAX_RADIX);
		}
		return convertedString;
	}
	
	@Override
	public List<DeviceElement> getAllBlockedDevices(int cloudId) {
		return deviceDao.getAllBlockedDevices(cloudId);
	}

	/**
	 * Creates a SHAREPOINT device when no active device has the UUID, first creating a site user
	 * through createUserSite when the named user is missing. It then registers the device, removes
	 * the blacklist entry, saves the folder mapping, latest info and overview, and mails the
	 * admins. An existing active device gives false. The mail is sent after deviceCreated is set
	 * to true, so a mail failure still makes the result false.
	 */
	@Override
	public boolean registerSharepointBkpDevice(Cloud cloud, DeviceElement deviceElement, String loggedInUserName) {
		boolean deviceCreated = false;
		try {
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceElement.getDeviceUUID());
			if (device == null || device.isBlocked()) {

				device = new Device();
				BeanUtils.copyProperties(deviceElement, device);
				// Validated before the path is built, as in the other registration methods.
				if (!isSingleNameComponent(device.getDeviceUUID())) {
					throw new BaseException("Invalid device UUID.");
				}
				String path = registry.get(cloudId).getPropertyFileValueDefaultUploadPath(cloudName) + device.getDeviceUUID();
				logger.debug(" ************* Device Management path " + path);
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
				if(user==null) {
					user = userDao.createUserSite(cloudId, deviceElement.getUserName(), "");
				}
				if(!user.getUserName().equalsIgnoreCase(deviceElement.getDeviceName())) {
					device.setDeviceName(deviceElement.getDeviceName());
				}
				device.setDeviceCreatedDate("" + System.currentTimeMillis());
				device.setOsType(Device.TYPE.SHAREPOINT.name());
				deviceDao.register(cloudId, cloudName, device);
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
	
	/**
	 * Creates a device of the requested type after confirming the user with the identity provider
	 * chosen by the workspace login mode. Google mode checks the directory through a delegated
	 * service account, and the other two listed modes go to aadManagementService. A failed check
	 * returns false, in some cases after recording an error code on the user. Unlike the other
	 * registration methods, no upload directory, latest info or folder mapping is created.
	 */
	@Override
	public boolean registerGmailBkpDevice(Cloud cloud, DeviceElement deviceElement, String loggedInUserName, String userEmail) {
		boolean deviceCreated = false;
		try {
			String userName = deviceElement.getUserName();
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			String deviceType = deviceElement.getDeviceType();
			int errorCode = 0;

			Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceElement.getDeviceUUID());
			if (device == null || device.isBlocked()) {
				// A login mode other than the three handled skips verification and goes straight
				// to device creation.
				IdentityProviderSettings workspaceSettings = aadDao.getGworkspaceSettings(cloudId);

				if (workspaceSettings.getLoginMode().equalsIgnoreCase("Google")) {
					logger.debug("admin email name:" + workspaceSettings.getAdminMail());
					// Credentials come from a service-account key file at a fixed path, scoped to
					// read-only group and user directory access and delegated to the workspace
					// admin mail.
					NetHttpTransport HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
					Collection<String> collection = new ArrayList<>();
					collection.add("https://www.googleapis.com/auth/admin.directory.group.readonly");
					collection.add("https://www.googleapis.com/auth/admin.directory.user.readonly");

					List<String> SCOPES = new ArrayList<>();
					GoogleCredentials credentials;
					try (InputStream keyFileStream = new FileInputStream("/zallavia/Serviceaccount/serviceaccount.json")) {
						credentials = GoogleCredentials.fromStream(keyFileStream).createScoped(collection)
								.createDelegated(workspaceSettings.getAdminMail());
					}

					HttpCredentialsAdapter requestInitializer = new HttpCredentialsAdapter(credentials);
					Directory service = new Directory.Builder(HTTP_TRANSPORT, JSON_FACTORY, requestInitializer)
							.setApplicationName("Directory API Service Account").build();

					// With group mappings, the first mapping with an empty group name means a
					// plain user-existence check and ends the loop. Otherwise only mappings whose
					// product type equals the device type are tried, and membership in any one of
					// them is enough.
					if (workspaceSettings != null && !CollectionUtils.isEmpty(workspaceSettings.getGroupMapping())) {
						boolean isUserexist = false;
						for (GroupMapping group : workspaceSettings.getGroupMapping()) {
							if (StringUtils.isEmpty(group.getGroupName())) {
								try {
									service.users().get(userEmail).execute();
									isUserexist = true;
								} catch (GoogleJsonResponseException e) {
									// A 404 (not found) returns false without recording anything;
									// any other directory error records code 457 first.
									if (e.getStatusCode() == 404) {
										return false;
									}
									errorCode = 457;
									userDao.updateGsuiteDeviceFailStatus(cloudId, userName, errorCode, deviceType);
									return false;
								}
								break;
							}
							if (!group.getProductType().equalsIgnoreCase(deviceType))
								continue;
							Member member = null;
							try {
								member = service.members().get(group.getGroupName(), userName).execute();
								logger.debug("member present:" + member.getEmail());
								isUserexist = true;
								break;
							} catch (GoogleJsonResponseException e) {
								// A failed membership lookup sets code 456 and moves on to the
								// next mapping.
								errorCode = 456;
								logger.error("error:", e);
								if (e.getStatusCode() == 404) {
									logger.error("User not part of the group:" + userName);
								}
								continue;
							}
						}

						// When no mapping confirmed the user, the last error code is recorded,
						// which is 0 if no lookup failed.
						if (!isUserexist) {
							userDao.updateGsuiteDeviceFailStatus(cloudId, userName, errorCode, deviceType);
							return false;
						}

					} else {
						try {
							service.users().get(userEmail).execute();
						} catch (GoogleJsonResponseException e) {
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
				// Verification passed: the device is built from the request with the type, name
				// and OS it gives.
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
	 * Same rule as isSingleFolderName. StringUtils.containsAny returns false for null, so null
	 * passes here too.
	 */
	private static boolean isSingleNameComponent(String name) {
		return !StringUtils.containsAny(name, '/', '\\') && !"..".equals(name) && !".".equals(name);
	}

	/**
	 * Mails the "create-site" action to every admin of the cloud. A failed admin lookup is logged,
	 * and the mail still goes out with whatever recipients were collected. The cloudName argument
	 * replaces the cloud's own name set first.
	 */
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
	 * Converts devices in a parallel stream and collects them into a CopyOnWriteArrayList because
	 * the stream's threads add concurrently; the result order need not match the input. Deleted
	 * devices are dropped, and SHAREPOINT devices also get their overview's policy name. Owner
	 * names are set only when access-control rows exist; otherwise the owner list is whatever the
	 * bean copy left.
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
			if(Device.TYPE.SHAREPOINT.name().equalsIgnoreCase(d.getDeviceType())) {
				logger.debug("...sp device...."+d.getDeviceName());
			DeviceBackupOverView bkpOverView = getDeviceBkpOverviewForDeviceUUID(cloudId, d.getDeviceUUID());
			if(bkpOverView!=null) {
				deviceElement.setDevPolicyName(bkpOverView.getSpPolicyName());
			}
			}
			List<UserDeviceAccessControl> userDeviceAccessControl = deviceDao.getUserDeviceAccessControl(cloudId, d.getId());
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
	
	/**
	 * The only caller here that can ask for last successful backup dates, which add one batch
	 * lookup per device.
	 */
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

	/**
	 * Updates the OS on the device, then on its overview; failures are only logged.
	 */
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

	/**
	 * A policy without no-backup schedules yields an empty list.
	 */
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


	/**
	 * Passes the status to the batch DAO and audits it, choosing the action text by substring:
	 * "stop" first, then "pause", else started. "unpause" contains "pause" and is audited as
	 * paused. The audit uses action type 210 and an empty cloud name.
	 */
	@Override
	public void stopCapacitySavings(int cloudId,String productType, String status,String loggedInUserName) {
		backupBatchDao.stopCapacitySavings(cloudId,productType,status);
		AuditHistory audit = new AuditHistory();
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
		audit.setActionType(210);
		auditHistoryDao.saveAudit(cloudId, "", audit);	
	}

	@Override
	public void saveGmailBlackListUser(int cloudId, GmailBlackListUser gmailBlackListUser) {
		deviceDao.saveGmailBlackListUser(cloudId, gmailBlackListUser);
		
	}
	/**
	 * Soft-deletes the device and hands a DEVICE-type DeleteDto with host and user to the data
	 * aging service. An unknown UUID does nothing, and the response is not touched.
	 */
	@Override
	public void deleteDeviceWithUnified(int cloudId, String cloudName, String deviceUUID,
			HttpServletResponse response, Cloud cloud, String userName, String host) {
		Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceUUID);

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
	 * Same mail as sendCreateSiteMail with an action chosen by the caller. Admins are fetched
	 * through userManagementServiceImpl with an empty cloud name, and the given user name is the
	 * acting user.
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
