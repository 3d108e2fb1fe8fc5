/*
 * Implements the user service of a cloud on top of many DAOs. Most methods load a User through
 * UserDao, change flags or policy names on it, save it with updateUser, and then mirror the change
 * into the device backup overviews and the audit history. Users are looked up by cloud (cluster)
 * id plus a name, id, e-mail or AAD login. Lists and counts are built with UserDao.UserFilter,
 * whose policy limits come from managedPolicies. Product names are normalized and mapped to user
 * flag, policy field and device type names by shared switch helpers. Exports are written as XLSX
 * files, uploaded to blob storage and returned as a URL in a response header.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.sas.helper.BlobStorageHelper;
import com.zallavia.bluvault.sas.helper.ContainerNames;
import com.zallavia.bluvault.sync.element.SyncOverviewElement;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.helper.exceptions.UserLimitReachedException;
import com.zallavia.helper.utils.MD5Generator;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.GraphUserElement;
import com.zallavia.paracloud.element.LdapUserElement;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.MiniCloudElementList;
import com.zallavia.paracloud.element.OdbMappingList;
import com.zallavia.paracloud.element.SearchUserElement;
import com.zallavia.paracloud.element.SiteElement;
import com.zallavia.paracloud.element.SyncPolicyElement;
import com.zallavia.paracloud.element.UserDeviceCommentsElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.paracloud.element.UserGroupElement;
import com.zallavia.paracloud.element.UserListElement;
import com.zallavia.paracloud.element.response.UserErrorReponse;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.dao.AuthorizationDao;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.DeletedUserDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.dao.MigrationStatusDao;
import com.zallavia.pcbd.dao.MiniCloudDao;
import com.zallavia.pcbd.dao.PciAuthorizationTokensDao;
import com.zallavia.pcbd.dao.PersonDao;
import com.zallavia.pcbd.dao.PortalBrandingItem;
import com.zallavia.pcbd.dao.PortalPropertiesDao;
import com.zallavia.pcbd.dao.SettingsDao;
import com.zallavia.pcbd.dao.UserBackupPolicyMappingDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserGroupDao;
import com.zallavia.pcbd.dao.UserMiniCloudMappingDao;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.DailySyncOverView;
import com.zallavia.pcbd.domain.DeletedUser;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.FailedLogin;
import com.zallavia.pcbd.domain.GmailProperties;
import com.zallavia.pcbd.domain.Group;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.MSGraphUserProperties;
import com.zallavia.pcbd.domain.MigrationStatus;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.SharePointProperties;
import com.zallavia.pcbd.domain.SyncOverView;
import com.zallavia.pcbd.domain.TenantConsentStatus;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserBackupPolicyMapping;
import com.zallavia.pcbd.domain.UserCloudAccessControl;
import com.zallavia.pcbd.domain.UserDeviceAccessControl;
import com.zallavia.pcbd.domain.UserDeviceComments;
import com.zallavia.pcbd.domain.UserGroup;
import com.zallavia.pcbd.domain.UserSyncOverView;
import com.zallavia.pcsd.dao.SyncPolicyDao;
import com.zallavia.pcsd.domain.SyncPolicy;

import jakarta.servlet.http.HttpServletResponse;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Users of a cloud: accounts and their policies, admins and delegated admins, SharePoint sites and
 * Microsoft Graph users, licence seats, blocking and deletion, tenant consent, exports and audit entries.
 */
@Service
public class UserManagementServiceImpl implements UserManagementService {

	private static Logger logger = LoggerFactory
			.getLogger(UserManagementServiceImpl.class);

	@Autowired
	private UserDao userDao;
	@Autowired
	private MiniCloudDao miniCloudDao;
	@Autowired
	private UserMiniCloudMappingDao userMiniCloudMappingDao;
	@Autowired
	private DeviceDao deviceDao;
	@Autowired
	private AuthorizationDao authorizationDao;
	@Autowired
	private PciAuthorizationTokensDao pciAuthorizationTokensDao;
	@Autowired
	private BackupPolicyDao backupPolicyDao;
	@Autowired
	private UserBackupPolicyMappingDao userBackupPolicyMappingDao;
	@Autowired
	private SyncPolicyDao syncPolicyDao;
	@Autowired
	private DeletedUserDao deletedUserDao;
	@Autowired
	private UserGroupDao userGroupDao;
	@Autowired
	private FileRevisionDao fileRevisionDao;
	@Autowired
	private PersonDao personDao;
	@Autowired
	private CloudDao cloudDao;
	@Autowired
	private SettingsDao settingsDao;
	@Autowired
	private AADDao aadDao;
	@Autowired
	private AuditHistoryDao auditHistoryDao;
	@Autowired
	private MigrationStatusDao migrationStatusDao;
	@Autowired
	private PortalPropertiesDao portalPropertiesDao;
	/**
	 * Source of the licence status codes that the methods compare with LICENSE_VALID before they
	 * enable backup, sync, OneDrive, Exchange or SharePoint for a user.
	 */
	@Autowired
	private DeviceAndUserSecurityService deviceAndUserSecurityService;
	@Autowired
	private CloudMailService cloudMailService;
	@Autowired
	private BlobStorageHelper blobStorageHelper;
	/**
	 * Per-cloud configuration. Here it is read only to find the base folder under which
	 * createTextForBlackListAndMappedUser writes each user's status file.
	 */
	@Autowired
	private CloudConfigRegistry cloudConfigRegistry;

	/**
	 * Number of times the recovery key is passed through MD5. createUser hands out the key hashed
	 * this many times, and verifyRecoveryKey hashes the stored plain key the same number of times
	 * before comparing. Changing this value makes every key already handed out fail verification.
	 */
	private static final int NO_OF_HASHES = 5;
	private static final String USER_NOT_FOUND = "User not found.";
	private static final String PERMISSION_DENIED = "permission denied for this action";
	/**
	 * Name of the cloud customisable detail whose presence marks a cloud as an MSP environment.
	 * isLicenseEnabled looks it up case-insensitively among the cloud's details.
	 */
	private static final String MSP_ENV_ENABLED = "MSP Environment Enabled";
	/** migratedBy of the users created from Microsoft Graph. */
	private static final String GRAPH_MIGRATION = "GRAPH";
	/**
	 * File name written inside each user's folder under the cloud's base path. It holds the four
	 * key=value status lines.
	 */
	private static final String USER_STATUS_FILE = "userStatus.txt";
	/**
	 * Status code the security service returns when a licence check passes. This class also
	 * returns it from its own seat checks, and from site and Graph user creation when they
	 * succeed.
	 */
	private static final int LICENSE_VALID = 1500;
	/**
	 * Returned by validateSeatsByPolicy once the number of counted backup users has reached the
	 * cloud's allowance.
	 */
	private static final int USER_LIMIT_REACHED = 1525;
	/**
	 * Value of dataMigrationStatus set by startMigration. getUsersForDataMigration looks for this
	 * value, and startMigration refuses a user who already has it.
	 */
	private static final int DATA_MIGRATION_STARTED = 1;
	/**
	 * Value of dataMigrationStatus set by updateMigrationStatusAndFolderName, together with the
	 * folder path.
	 */
	private static final int DATA_MIGRATION_COMPLETED = 2;
	/**
	 * Grace period used by autoBlockSoftBlockedUsers when the cloud has no properties, or when its
	 * configured grace period is zero or less.
	 */
	private static final int DEFAULT_SOFT_BLOCK_GRACE_DAYS = 15;

	/**
	 * @return the syncPolicyDao
	 */
	public SyncPolicyDao getSyncPolicyDao() {
		return syncPolicyDao;
	}

	/**
	 * @param syncPolicyDao
	 *            the syncPolicyDao to set
	 */
	public void setSyncPolicyDao(SyncPolicyDao syncPolicyDao) {
		this.syncPolicyDao = syncPolicyDao;
	}

	public void setFileRevisionDao(FileRevisionDao fileRevisionDao) {
		this.fileRevisionDao = fileRevisionDao;
	}

	/**
	 * @param userGroupDao
	 *            the userGroupDao to set
	 */
	public void setUserGroupDao(UserGroupDao userGroupDao) {
		this.userGroupDao = userGroupDao;
	}

	/**
	 * @return the miniCloudDao
	 */
	public MiniCloudDao getMiniCloudDao() {
		return miniCloudDao;
	}

	/**
	 * @param miniCloudDao
	 *            the miniCloudDao to set
	 */
	public void setMiniCloudDao(MiniCloudDao miniCloudDao) {
		this.miniCloudDao = miniCloudDao;
	}

	public UserMiniCloudMappingDao getUserMiniCloudMappingDao() {
		return userMiniCloudMappingDao;
	}

	public void setUserMiniCloudMappingDao(
			UserMiniCloudMappingDao userMiniCloudMappingDao) {
		this.userMiniCloudMappingDao = userMiniCloudMappingDao;
	}

	public void setDeviceDao(DeviceDao deviceDao) {
		this.deviceDao = deviceDao;
	}

	public void setAuthorizationDao(AuthorizationDao authorizationDao) {
		this.authorizationDao = authorizationDao;
	}

	/**
	 * @return the pciAuthorizationTokensDao
	 */
	public PciAuthorizationTokensDao getPciAuthorizationTokensDao() {
		return pciAuthorizationTokensDao;
	}

	/**
	 * @param pciAuthorizationTokensDao
	 *            the pciAuthorizationTokensDao to set
	 */
	public void setPciAuthorizationTokensDao(
			PciAuthorizationTokensDao pciAuthorizationTokensDao) {
		this.pciAuthorizationTokensDao = pciAuthorizationTokensDao;
	}

	public void setBackupPolicyDao(BackupPolicyDao backupPolicyDao) {

		this.backupPolicyDao = backupPolicyDao;
	}

	public void setUserBackupPolicyMappingDao(
			UserBackupPolicyMappingDao userBackupPolicyMappingDao) {

		this.userBackupPolicyMappingDao = userBackupPolicyMappingDao;
	}

	/**
	 * @param personDao
	 *            the personDao to set
	 */
	public void setPersonDao(PersonDao personDao) {
		this.personDao = personDao;
	}

	/**
	 * @param userDao
	 *            the userDao to set
	 */
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	@Override
	public UserElement createUser(int cloudId, String userName, UserElement userElement, String cloudName,
			String url, boolean addGroup, boolean isFreshSave) {
		// The lookup is by name only. A record that is found and not deleted stops creation with
		// 409. A deleted record of the same name does not stop it and can be taken over below.
		User existingUser = userDao.getUserByName(cloudId, userElement.getUserName());
		if (existingUser != null && !existingUser.isDeleted()) {
			throw new BaseException("User already exists", 409);
		}
		User user = new User();
		UserElement userResponse = new UserElement();
		// Copies every readable request property onto the new User. No ignore list is given, so
		// properties the request leaves null are copied as null too.
		BeanUtils.copyProperties(userElement, user);
		if (existingUser != null && !isFreshSave) {
			// not a fresh save: the deleted record of the same name is taken over
			user.setUserId(existingUser.getUserId());
			user.setDeleted(false);
		}
		// The plain UUID is stored on the user as the recovery key. The caller only ever receives
		// its hashed form, which is set on the response further down.
		UUID uuid = UUID.randomUUID();
		String recoveryKey = String.valueOf(uuid);
		user.setSecurityRecoveryKey(recoveryKey);
		user.setActive(true);
		user.setFirstLogin(true);
		user.setCreatedTimestamp(String.valueOf(System.currentTimeMillis()));
		user.setOdbLoginId(userElement.getOdbLoginId());
		// saveUser may return null. The response then carries no saved fields, only the hashed
		// recovery key and possibly the group name.
		User user1 = userDao.saveUser(cloudId, cloudName, user);
		if (user1 != null) {
			BeanUtils.copyProperties(user1, userResponse);
			userResponse.setShareEnabled(user1.isShareEnabled());
		}

		// Example: a key k comes out as MD5(MD5(MD5(MD5(MD5(k))))). That is exactly the value
		// verifyRecoveryKey computes from the stored plain key.
		String recoveryKeyHash = recoveryKey;
		for (int i = 0; i < NO_OF_HASHES; i++) {
			recoveryKeyHash = MD5Generator.generateMD5OfString(recoveryKeyHash);
		}
		userResponse.setSecurityRecoveryKey(recoveryKeyHash);
		// One mapping object collects both policies. When a backup policy and a sync policy are
		// both found, saveUserBackupPolicyMapping is called twice with the same object, and the
		// second call also carries the sync policy.
		UserBackupPolicyMapping userBackupPolicyMapping = new UserBackupPolicyMapping();

		if (!StringUtils.isEmpty(userElement.getPolicyName())) {
			// A backup policy is mapped only when the copied user is backupEnabled. A policy name
			// that does not exist is skipped without an error.
			if(user.isBackupEnabled()){
			BackupPolicy backupPolicy = backupPolicyDao.getBackupPolicy(cloudId, cloudName,
					userElement.getPolicyName());

			if (backupPolicy != null) {
				userBackupPolicyMapping.setBackupPolicy(backupPolicy);
				userBackupPolicyMapping.setUser(user);
				userBackupPolicyMapping.setLastUpdatedTimeStamp(System
						.currentTimeMillis());
				userBackupPolicyMappingDao.saveUserBackupPolicyMapping(cloudId,
						cloudName, userBackupPolicyMapping);
			}
		}
		}
		// The sync policy is mapped whenever a sync policy name is given, whether or not the user
		// is syncEnabled.
		if (!StringUtils.isEmpty(userElement.getSyncPolicyName())) {

			SyncPolicy syncPolicy = syncPolicyDao.getSyncPolicy(cloudId, cloudName,
					userElement.getSyncPolicyName());
			if (syncPolicy != null) {
				userBackupPolicyMapping.setSyncPolicy(syncPolicy);
				userBackupPolicyMapping.setUser(user);
				userBackupPolicyMapping
						.setLastUpdatedSyncTimeStamp(System.currentTimeMillis());

				userBackupPolicyMappingDao.saveUserBackupPolicyMapping(cloudId,
						cloudName, userBackupPolicyMapping);
			}
		}
		// An unknown group name creates a new group. saveGroup is given the new user's name as the
		// member list in both cases.
		if (addGroup && !StringUtils.isEmpty(userElement.getUserGroup())) {
			Group group = userGroupDao.getGroupByName(cloudId, userElement.getUserGroup());
			if (group == null) {
				group = new Group();
				group.setGroupName(userElement.getUserGroup());
			}
			userGroupDao.saveGroup(cloudId, group, Arrays.asList(user.getUserName()));
			userResponse.setUserGroup(group.getGroupName());
		}
		// userName here is the acting portal user, recorded as actionBy. The new user's name is
		// recorded as the object acted on.
		saveAudit(cloudId, "created a new user", userName, user.getUserName(), "Portal",
				PCActionTypes.USER_CREATE.getActionTypeValue());
		// A mail is sent only when a URL is given and the cloud exists. The URL becomes the mail's
		// body data, and the mail goes to the new user's e-mail address, if the user has one.
		if (!StringUtils.isEmpty(url)) {
			Cloud cloud = cloudDao.getCloudById(cloudId);
			if (cloud != null) {
				sendMail(cloud, mailToUser("user-created", userName, user.getUserName(), url, user));
			}
		}
		return userResponse;
	}

	@Override
	public List<UserElement> getAllUsers(int cloudId, String cloudName, boolean isParent, boolean includeMiniClouds) {
		List<UserElement> userElementList = new ArrayList<UserElement>();
		List<User> usersList = userDao.getAllUsers(cloudId, cloudName);
		for (User user : usersList) {
			// With isParent, site and guest accounts are left out of the list. Null entries
			// returned by the DAO are skipped in every case.
			if (user == null || (isParent && (user.isSite() || user.isGuest()))) {
				continue;
			}
			UserElement ue = new UserElement();
			BeanUtils.copyProperties(user, ue);
			ue.setShareEnabled(user.isShareEnabled());
			// Each of the user's mini cloud mappings costs one extra lookup, so this adds DAO
			// calls for every user in the list.
			if (includeMiniClouds) {
				ue.setMiniCloudElementList(getMiniCloudElementList(cloudId, cloudName, user));
			}
			userElementList.add(ue);
		}
		return userElementList;
	}

	/** The mini clouds the user has access to. */
	private MiniCloudElementList getMiniCloudElementList(int cloudId, String cloudName, User user) {
		List<MiniCloudElement> cloudElements = new ArrayList<MiniCloudElement>();
		for (UserCloudAccessControl ucac : userMiniCloudMappingDao.getAccessControlMappingsByUser(cloudId, cloudName,
				user.getUserId())) {
			// Mappings whose mini cloud is no longer found are left out of the list without an
			// error.
			MiniCloud miniCloud = miniCloudDao.getMiniCloudByID(cloudId, cloudName, ucac.getMiniCloudFK());
			if (miniCloud != null) {
				MiniCloudElement cloudElement = new MiniCloudElement();
				BeanUtils.copyProperties(miniCloud, cloudElement);
				cloudElements.add(cloudElement);
			}
		}
		MiniCloudElementList miniCloudElementList = new MiniCloudElementList();
		miniCloudElementList.setMiniClouds(cloudElements);
		return miniCloudElementList;
	}

	@Override
	public UserElement getUserInfo(int cloudId, String cloudName, String userName) {
		UserElement usrElement = new UserElement();
		User user = userDao.getUserInfoByName(cloudId, cloudName, userName);

		if (user != null) {
			MiniCloudElementList miniCloudElementList = getMiniCloudElementList(cloudId, cloudName, user);
			usrElement.setMiniCloudElementList(miniCloudElementList);
			BeanUtils.copyProperties(user, usrElement);
			// A user that was never modified reports its creation time as its last modified time.
			if (StringUtils.isEmpty(user.getLastModifiedTimestamp())) {
				usrElement.setLastModifiedTimestamp(user
						.getCreatedTimestamp());
			}
			usrElement.setShareEnabled(user.isShareEnabled());

			// Any stored PCI authorization token for the user counts as authorized external
			// storage. The token's content is not inspected.
			PciAuthorizationTokens authorizationTokens = pciAuthorizationTokensDao
					.getPciAuthorizationTokensForUserId(cloudId, cloudName,
							user.getUserId());
			
			if (authorizationTokens != null) {
				usrElement.setExternalStorageAuthorized(true);
			} else {
				usrElement.setExternalStorageAuthorized(false);
			}
			
			
			UserSyncOverView userSyncOverView = user.getUserSyncOverView();
			if(userSyncOverView != null){
				usrElement.setStorageUtilized(userSyncOverView.getStorageUtilized());
			}
			// An unknown name throws Spring's EmptyResultDataAccessException with an expected size
			// of 1, not the BaseException used elsewhere in this class.
			return usrElement;
		} else
			throw new EmptyResultDataAccessException(1);
	}

	public Map<String, String> getCloudCredentialsDetails(String policyType, int cloudId,
			String cloudName, String policyName) throws NullPointerException {

		CloudCredentials cloudCredentials;
		try {

			// Only the policy type SYNC (in any case) selects the sync policy; any other type
			// selects the backup policy of that name. The method returns null when the policy has
			// no credentials or no credential name. Calling this with an unknown policy name
			// raises a NullPointerException from the getter call, and that exception reaches the
			// caller unchanged.
			if (policyType.equalsIgnoreCase("SYNC")) {
				SyncPolicy syncPolicy = syncPolicyDao.getSyncPolicy(cloudId, cloudName,
						policyName);
				if (syncPolicy.getCloudCredentials() == null
						|| syncPolicy.getCloudCredentials()
								.getCloudCredentialName() == null) {
					return null;
				}
				cloudCredentials = syncPolicy.getCloudCredentials();

			} else {

				BackupPolicy backupPolicy = backupPolicyDao.getBackupPolicy(cloudId, cloudName,
						policyName);
				if (backupPolicy.getCloudCredentials() == null
						|| backupPolicy.getCloudCredentials()
								.getCloudCredentialName() == null) {
					return null;
				}
				cloudCredentials = backupPolicy.getCloudCredentials();

			}

		} catch (Exception ex) {
			throw ex;

		}

		// The map keys are fixed strings that callers read back. A null credential field becomes a
		// null value, which HashMap accepts.
		Map<String, String> responseMap = new HashMap<String, String>();

		responseMap.put("cloudCredentialName",
				cloudCredentials.getCloudCredentialName());
		responseMap.put("cloudName", cloudCredentials.getCloudName());
		responseMap.put("provider", cloudCredentials.getProvider());
		responseMap.put("identity", cloudCredentials.getIdentity());
		responseMap.put("credential", cloudCredentials.getCredential());
		responseMap.put("endPointUrl", cloudCredentials.getEndPointUrl());
		responseMap.put("containerName", cloudCredentials.getContainerName());
      responseMap.put("clientRedirectUri", cloudCredentials.getClientRedirectUri());
      responseMap.put("clientResourceUrl", cloudCredentials.getClientResourceUrl());
      responseMap.put("clientTokenUrl", cloudCredentials.getClientTokenUrl());

		return responseMap;
	}

	@Override
	public UserElement updateUserInfo(int cloudId, String userName, UserElement userElement, String cloudName) {
		UserElement usrResponse = new UserElement();
		// The user name from the path is used first. An empty one falls back to the user name in
		// the request body.
		User user = userDao.getUserInfoByName(cloudId, cloudName,
				StringUtils.isEmpty(userName) ? userElement.getUserName() : userName);
		if (user == null) {
			throw new BaseException(USER_NOT_FOUND, 404);
		}
		ObjectId userId = user.getUserId();
		// Request properties that are null, and passwdHash, are excluded from the copy, so the
		// stored values remain. Non-null request values overwrite the stored ones; primitive
		// fields are never null and are always copied.
		BeanUtils.copyProperties(userElement, user, ignoredOnCopy(userElement, "passwdHash"));
		user.setShareEnabled(userElement.isShareEnabled());
		user.setServerBackupEnabled(userElement.isServerBackupEnabled());
		// The stored id is put back after the copy. A request that carries its own non-null userId
		// would otherwise have replaced it.
		user.setUserId(userId);
		user.setLastModifiedTimestamp(String.valueOf(System.currentTimeMillis()));
		logger.debug(" @@@@@@@@@@@@@@@ before updated USER .... " + userId);

		User updatedUser = userDao.updateUser(cloudId, cloudName, user);
		logger.debug(" @@@@@@@@@@@@@@@ updated USER .... " + updatedUser);
		if (updatedUser != null) {

			// All mini cloud mappings are deleted and then rebuilt from the request. A request
			// without a list therefore leaves the user with no mappings at all.
			List<UserCloudAccessControl> ucacList = userMiniCloudMappingDao
					.getAccessControlMappingsByUser(cloudId, cloudName,
							updatedUser.getUserId());
			logger.debug("mapping found: " + ucacList.size());
			for (UserCloudAccessControl ucac : ucacList) {
				userMiniCloudMappingDao.deleteUserCloudAccessControlMapping(
						cloudId, cloudName, ucac);
			}

			MiniCloudElementList cloudElementLists = userElement
					.getMiniCloudElementList();

			List<MiniCloudElement> cloudElements = cloudElementLists == null
					|| cloudElementLists.getMiniClouds() == null ? new ArrayList<MiniCloudElement>()
							: cloudElementLists.getMiniClouds();
			for (MiniCloudElement cloudElement : cloudElements) {
				MiniCloud miniCloud = miniCloudDao.getMiniCloudByName(cloudId, cloudName,
						cloudElement.getMiniCloudName());
				// Mini cloud names that are not found are skipped without an error.
				if (miniCloud == null) {
					continue;
				}
				UserCloudAccessControl accessControl = new UserCloudAccessControl();
				accessControl.setMiniCloudFK(miniCloud.getId());
				accessControl.setUserFK(updatedUser.getUserId());

				userMiniCloudMappingDao.saveMiniCloud(cloudId, cloudName, accessControl);
			}

			BeanUtils.copyProperties(updatedUser, usrResponse);
			usrResponse.setShareEnabled(updatedUser.isShareEnabled());
			// The response echoes the request's mini cloud list, including any names that were
			// skipped above.
			usrResponse.setMiniCloudElementList(cloudElementLists);

			UserBackupPolicyMapping userBackupPolicyMapping = new UserBackupPolicyMapping();
			
			// Uses the backupEnabled value after the update. The old policy mapping is deleted
			// only after the new policy has been found, so an unknown policy name leaves the old
			// mapping in place.
			if (user.isBackupEnabled()) {
				BackupPolicy backupPolicy = backupPolicyDao.getBackupPolicy(cloudId, cloudName,userElement.getPolicyName());
				if (backupPolicy != null) {
					userBackupPolicyMappingDao.deletePolicyMappingForUser(cloudId, cloudName, user.getUserName());
					userBackupPolicyMapping.setBackupPolicy(backupPolicy);
					userBackupPolicyMapping.setUser(user);
					userBackupPolicyMapping.setLastUpdatedTimeStamp(System.currentTimeMillis());
					userBackupPolicyMappingDao.saveUserBackupPolicyMapping(cloudId, cloudName, userBackupPolicyMapping);
				}
				

				if (!StringUtils.isEmpty(userElement.getSyncPolicyName())) {

					SyncPolicy syncPolicy = syncPolicyDao.getSyncPolicy(cloudId, cloudName, userElement.getSyncPolicyName());

					if (syncPolicy != null) {
						userBackupPolicyMapping.setSyncPolicy(syncPolicy);
						userBackupPolicyMapping.setUser(user);
						userBackupPolicyMapping.setLastUpdatedSyncTimeStamp(System.currentTimeMillis());
						userBackupPolicyMappingDao.saveUserBackupPolicyMapping(cloudId, cloudName, userBackupPolicyMapping);
					}
				}

			}
		}
		return usrResponse;
	}

	@Override
	public UserElement deleteUser(int cloudId, String cloudName, String userId) {

		UserElement usrResponse = new UserElement();
		// Performs a hard delete by id. Mini cloud mappings, all devices and all tokens are
		// removed before the user record. The response is copied from the user before that record
		// is deleted.
		User user = userDao.getUserInfo(cloudId, cloudName, userId);
		
		if (user == null) {
			throw new BaseException(USER_NOT_FOUND);
		}

		List<UserCloudAccessControl> ucacList = userMiniCloudMappingDao
				.getAccessControlMappingsByUser(cloudId, cloudName,user.getUserId());
		logger.debug("mapping found: " + ucacList.size());
		for (UserCloudAccessControl ucac : ucacList) {
			userMiniCloudMappingDao.deleteUserCloudAccessControlMapping(cloudId,
					cloudName, ucac);
		}
		deviceDao.deleteAllDeviceByUser(cloudId, cloudName,user);
		authorizationDao.deleteAllTokensForUser(cloudId, cloudName,user);
		BeanUtils.copyProperties(user, usrResponse);
		usrResponse.setShareEnabled(user.isShareEnabled());

		userDao.deleteUser(cloudId, cloudName,user);

		return usrResponse;
	}

	@Override
	public User authenticate(int cloudId, String cloudName, String username,String passowrd) {

		// The stored passwdHash is compared with the given string exactly as given, with no
		// hashing here, so the caller must pass the value in the same form as it is stored. An
		// empty stored hash always ends in the 401 below. An unknown user gets 401, and a correct
		// password on an inactive user gets 403.
		User user = userDao.getUserInfoByName(cloudId, cloudName, username);
		if (user == null) {
			throw new BaseException(USER_NOT_FOUND, 401);
		} else if (!StringUtils.isEmpty(user.getPasswdHash())
				&& matchesConstantTime(user.getPasswdHash(), passowrd)) {
			if (user.isActive()) {
				return user;
			} else {
				throw new BaseException("User is not active", 403);
			}
		}
		
		throw new BaseException("Bad Credentials.", 401);
	}
	
	@Override
	public User authenticateV2(int cloudId, String cloudName, String username) {
		// Checks only that the user exists and is active. No credential is checked here.
		User user = userDao.getUserInfoByName(cloudId, cloudName, username);
		if (user == null) {
			throw new BaseException(USER_NOT_FOUND, 401);
		} else if (user.isActive()) {
			return user;
		} else {
			throw new BaseException("User is not active", 403);
		}
	}

	@Override
	public void verifyRecoveryKey(int cloudId, String cloudName, String userName,String key) {
		User user = userDao.getUserInfoByName(cloudId, cloudName, userName);
		if (user == null) {
			throw new BaseException(USER_NOT_FOUND, 401);
		}
		
		// A user without a recovery key or without a password hash is refused with 406 before any
		// hashing takes place.
		if(StringUtils.isEmpty(user.getSecurityRecoveryKey())
				|| StringUtils.isEmpty(user.getPasswdHash())){
			throw new BaseException(PERMISSION_DENIED, 406);
		}
		
		String recoveryKey = user.getSecurityRecoveryKey();

		// Hashes the stored plain key NO_OF_HASHES times, so that it matches the value createUser
		// handed out.
		for (int i = 0; i < NO_OF_HASHES; i++) {			
			recoveryKey = MD5Generator.generateMD5OfString(recoveryKey);													
		}
		
		if (matchesConstantTime(recoveryKey, key)) {
			return;
		} else {
			throw new BaseException("Bad Credentials.", 401);
		}
	}

	private static boolean matchesConstantTime(String expected, String actual) {
		// A null on either side counts as a mismatch rather than an exception.
		// MessageDigest.isEqual compares the UTF-8 bytes without stopping at the first differing
		// byte.
		if (expected == null || actual == null) {
			return false;
		}
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
				actual.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public User updateUserInfo(int cloudId, String cloudName, User user) {
		return userDao.updateUser(cloudId, cloudName, user);
	}

	@Override
	public UserElement validateRecoveryParams(int cloudId, String cloudName, UserElement userElement) {

		String userName = userElement.getUserName();
		String email = userElement.getEmailId();
		// Returns the request element filled in from the stored user when the user name and e-mail
		// both match case-insensitively and the user is active; otherwise it returns null.
		// equalsIgnoreCase is called on the request's e-mail, so that e-mail must not be null.
		User user = userDao.getUserInfoByName(cloudId, cloudName, userName);

		if (user != null && userName.equalsIgnoreCase(user.getUserName())
				&& email.equalsIgnoreCase(user.getEmailId())
				&& user.isActive()) {
			BeanUtils.copyProperties(user, userElement);
			userElement.setShareEnabled(user.isShareEnabled());
			return userElement;
		} else
			return null;
	}

	@Override
	public User getUserDetails(int cloudId, String cloudName, String userName) {
		return userDao.getUserInfoByName(cloudId, cloudName, userName);
	}

	@Override
	public List<User> getAllActiveUsers(int cloudId) {
		return userDao.getAllActiveUsers(cloudId);
	}

	@Override
	public List<User> getAllUsersDetails(int cloudId, String cloudName, boolean isParent) {
		// Same filter as getAllUsers with isParent, but it returns the entities themselves instead
		// of UserElement copies.
		List<User> users = userDao.getAllUsers(cloudId, cloudName);
		if (isParent) {
			List<User> parentUsers = new ArrayList<User>();
			for (User user : users) {
				if (!user.isSite() && !user.isGuest()) {
					parentUsers.add(user);
				}
			}
			return parentUsers;
		}
		return users;
	}

	@Override
	public List<User> getAllAdmins(int cloudId, String cloudName) {
		return userDao.getAllAdmins(cloudId, cloudName);
	}

	@Override
	public UserElement createUser(int cloudId, String cloudName, User user) {
		// Saves the given entity with no duplicate check and no policy mapping. The entity passed
		// in is changed in place: it gets the recovery key, the active and first-login flags, and
		// the creation time.
		UserElement userResponse = new UserElement();
		UUID uuid = UUID.randomUUID();
		String recoveryKey = String.valueOf(uuid);
		user.setSecurityRecoveryKey(recoveryKey);
		user.setActive(true);
		user.setFirstLogin(true);
		user.setCreatedTimestamp(String.valueOf(System.currentTimeMillis()));
		User user1 = userDao.saveUser(cloudId, cloudName, user);
		if (user1 != null) {
			logger.debug(user.isShareEnabled()
					+ "&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&"
					+ user1.isShareEnabled());
			userResponse.setShareEnabled(user1.isShareEnabled());
			BeanUtils.copyProperties(user1, userResponse);
		}

		String recoveryKeyHash = recoveryKey;
		for (int i = 0; i < NO_OF_HASHES; i++) {
			recoveryKeyHash = MD5Generator.generateMD5OfString(recoveryKeyHash);
		}
		userResponse.setSecurityRecoveryKey(recoveryKeyHash);
		return userResponse;
	}
	
	@Override
	public boolean createUserFromLdap(int cloudId, String cloudName, LdapUserElement ldapUserElement, String migratedBy,
			boolean isSyncEnabled, boolean isBackupEnabled, boolean odbBkpEnabled, boolean exchangeBkpEnabled,
			boolean gmailBkpEnabled, boolean gdriveBkpEnabled) throws Exception {

		try {
			// Creates a user only when getUserByName finds nothing for the name and returns false
			// otherwise. Any failure is logged and rethrown wrapped in a checked Exception.
			User existingUser = userDao.getUserByName(cloudId, ldapUserElement.getUserName());
			if (existingUser == null) {
				User user = new User();
				UUID uuid = UUID.randomUUID();
				String recoveryKey = String.valueOf(uuid);
				user.setSecurityRecoveryKey(recoveryKey);
				user.setActive(true);
				user.setAdmin(false);
				user.setBackupEnabled(isBackupEnabled);
				user.setSyncEnabled(isSyncEnabled);
				user.setFirstLogin(true);
				user.setShareEnabled(true);
				user.setUserName(ldapUserElement.getUserName());
				user.setEmailId(ldapUserElement.getEmailId());
				user.setCreatedTimestamp(String.valueOf(System
						.currentTimeMillis()));
				user.setDisplayName(ldapUserElement.getDisplayName());
				user.setMigratedBy(migratedBy);
				user.setAccountStatus(ldapUserElement.isAccountStatus());
				user.setDepartment(ldapUserElement.getDepartment());
				user.setLocation(ldapUserElement.getLocation());
				user.setOnedriveBkpEnabled(odbBkpEnabled);
				user.setExchangeBkpEnabled(exchangeBkpEnabled);
				user.setGmailBkpEnabled(gmailBkpEnabled);
				user.setGdriveBkpEnabled(gdriveBkpEnabled);
				// The Office 365 default policy is used when the OneDrive or Exchange default is
				// missing. Gmail and Google Drive take their own defaults with no such fallback.
				String defaultO365Policy = ldapUserElement.getDefaultO365Policy();
				if (odbBkpEnabled) {
					user.setOneDrivePolicyName(StringUtils.isEmpty(ldapUserElement.getDefaultODBPolicy())
							? defaultO365Policy : ldapUserElement.getDefaultODBPolicy());
				}
				if (exchangeBkpEnabled) {
					user.setExchangePolicyName(StringUtils.isEmpty(ldapUserElement.getDefaultExchangePolicy())
							? defaultO365Policy : ldapUserElement.getDefaultExchangePolicy());
				}
				if (gmailBkpEnabled) {
					user.setGmailPolicyName(ldapUserElement.getDefaultGmailPolicy());
				}
				if (gdriveBkpEnabled) {
					user.setGdrivePolicyName(ldapUserElement.getDefaultGdrivePolicyName());
				}
				UserBackupPolicyMapping userBackupPolicyMapping = new UserBackupPolicyMapping();

				if (isBackupEnabled) {
					BackupPolicy backupPolicy = backupPolicyDao.getBackupPolicy(cloudId, cloudName,ldapUserElement.getDefaultPolicy());
					if (backupPolicy != null) {
						userBackupPolicyMapping.setBackupPolicy(backupPolicy);
						userBackupPolicyMapping
								.setLastUpdatedTimeStamp(System
										.currentTimeMillis());
						// The user's policyName is taken from the policy that was found, so it
						// stays empty when the default policy name does not exist.
						user.setPolicyName(backupPolicy.getPolicyName());
					}
				}

				if (isSyncEnabled && !StringUtils.isEmpty(ldapUserElement.getDefaultSyncPolicy())) {

					SyncPolicy syncPolicy = syncPolicyDao.getSyncPolicy(cloudId,
							cloudName, ldapUserElement.getDefaultSyncPolicy());
					if (syncPolicy != null) {

						userBackupPolicyMapping.setSyncPolicy(syncPolicy);
						userBackupPolicyMapping
								.setLastUpdatedSyncTimeStamp(System
										.currentTimeMillis());
						user.setSyncPolicyName(syncPolicy.getPolicyName());

					}
				}

				// The user is saved before the mapping. The mapping is then saved in every case,
				// even when neither policy was found and it carries only the user.
				userDao.saveUser(cloudId, cloudName, user);

				userBackupPolicyMapping.setUser(user);

				userBackupPolicyMappingDao.saveUserBackupPolicyMapping(cloudId,
						cloudName, userBackupPolicyMapping);
				return true;
			}
		} catch (Exception e) {
			logger.error(" Exception  :" + e);
			logger.debug(" Exception  :" + e.getMessage());
			throw new Exception(e);
		}
		return false;
	}
	
	

	@Override
	public List<User> getAllShareEnabledActiveUsers(int cloudId, String cloudName) {
		return userDao.getAllShareEnabledActiveUsers(cloudId, cloudName);
	}

	@Override
	public void saveFailedLogin(int cloudId, String cloudName, FailedLogin failedLogin) {
		userDao.saveFailedLogin(cloudId, cloudName, failedLogin);

	}

	@Override
	public User getUserInfoById(int cloudId, String cloudName, String userId) {

		return userDao.getUserInfo(cloudId, cloudName, userId);
	}

	@Override
	public List<UserElement> searchUsers(int cloudId, String userName, boolean isDSI) {
		List<UserElement> userElementList = new ArrayList<UserElement>();
		// Splits the names on commas and removes exact duplicates; case and surrounding spaces are
		// kept. Passing them through the HashSet loses the input order.
		List<String> list = new ArrayList<String>(Arrays.asList(userName
				.split(",")));
		Set<String> uniqueNames = new HashSet<String>();
		uniqueNames.addAll(list);
		list.clear();
		list.addAll(uniqueNames);
		List<User> users = userDao.searchUsers(cloudId, list);

		for (User user : users) {
			// For DSI callers, admins and super admins are left out of the result.
			if (user != null && !(isDSI && (user.isAdmin() || user.isSuperAdmin()))) {
				UserElement ue = new UserElement();
				BeanUtils.copyProperties(user, ue);
				ue.setShareEnabled(user.isShareEnabled());
				userElementList.add(ue);
			}

		}

		return userElementList;

	}

	@Override
	public List<UserElement> getAllUsers(int cloudId, int pageNumber, boolean isSyncPage,
			List<String> policyNamegroup, boolean isDSI) {
		List<UserElement> userElementList = new ArrayList<UserElement>();
		UserDao.UserFilter filter = new UserDao.UserFilter();
		if (isSyncPage) {
			filter.field("syncEnabled", true);
		}
		if (isDSI) {
			// For DSI callers a null policy list is replaced by an empty list rather than null, so
			// the filter always receives a policy list.
			filter.policyNames(policyNamegroup == null ? new ArrayList<String>() : policyNamegroup);
		}
		List<User> usersList = userDao.findUsers(cloudId, filter, pageNumber);

		logger.debug(" user names list ... " + usersList.size());

		for (User user : usersList) {
			logger.debug(" user names ... " + user.getUserName());

			UserElement ue = new UserElement();
			BeanUtils.copyProperties(user, ue);
			ue.setShareEnabled(user.isShareEnabled());
			userElementList.add(ue);

			// One group lookup per user on the page, used to fill in the group name.
			Group userGroup = userGroupDao.getUserGroup(cloudId, user);
			if (userGroup != null) {
				ue.setUserGroup(userGroup.getGroupName());
			}

		}

		return userElementList;
	}

	@Override
	public void markUserAsDelete(int cloudId, String cloudName, String userName, String deletedBy, Cloud cloud,
			String productType) {
		// Performs a soft delete. The user record stays with deleted set, while access mappings,
		// tokens and policy mappings are removed and devices are marked inactive.
		User user = userDao.getUserInfoByName(cloudId, cloudName, userName);

		if (user == null) {
			throw new BaseException("User not found.");
		}

		userMiniCloudMappingDao.deleteUserCloudAccessControlMappingWithUserFK(
				cloudId, cloudName, user.getUserId());

		deviceDao.markAllDevicesAsInActiveForUser(cloudId, cloudName, user);
		authorizationDao.deleteAllTokensForUser(cloudId, cloudName,user);
		user.setDeleted(true);
		userDao.updateUser(cloudId, cloudName, user);
		userBackupPolicyMappingDao.deletePolicyMappingForUser(cloudId, cloudName, userName);
		// The DeletedUser record lists the UUIDs of the devices found under the user's name at
		// this point, after those devices were marked inactive.
		saveDeletedUser(cloudId, cloudName, userName, user);
		deviceDao.updateUserInfoInDeviceBkpOverview(cloudId, user);
		// Recorded as a CLOUD_UPDATE entry, using the given product type or "Portal" when none is
		// given.
		saveAudit(cloudId, "deleted the user", deletedBy, userName,
				StringUtils.isEmpty(productType) ? "Portal" : productType,
				PCActionTypes.CLOUD_UPDATE.getActionTypeValue());
	}

	public void saveDeletedUser(int cloudId, String cloudName, String userName, User user) {

		logger.debug("saving deleted user on database");

		DeletedUser deletedUser = new DeletedUser();
		List<String> deviceUUIDs = new ArrayList<String>();
		List<Device> allDevicesForUser = deviceDao.getAllDeviceByUserName(cloudId, userName);

		if (allDevicesForUser != null) {
			for (Device device : allDevicesForUser) {
				// Null devices and devices without a UUID are left out of the saved list.
				if (device != null && device.getDeviceUUID() != null) {
					deviceUUIDs.add(device.getDeviceUUID());
				}
			}
		}

		deletedUser.setUserName(userName);
		deletedUser.setLastModifiedTimestamp(String
				.valueOf(System.currentTimeMillis()));
		deletedUser.setDeviceUUIDs(deviceUUIDs);
		deletedUser.setUserId(user.getUserId());
		deletedUserDao.saveDeletedUser(cloudId, cloudName, deletedUser);
		logger.debug("saved deleted user on database");
	}

	@Override
	public List<DeletedUser> getAllDeletedUsers(int cloudId, String cloudName) {

		return deletedUserDao.getAllDeletedUsers(cloudId, cloudName);
	}

	@Override
	public List<UserElement> getAllDeletedUsersById(int cloudId, String cloudName, List<ObjectId> userIds) {

		List<UserElement> userElementList = new ArrayList<UserElement>();
		List<User> usersList = userDao.getAllDeletedUsersById(cloudId, cloudName, userIds);

		for (User user : usersList) {
			UserElement ue = new UserElement();
			BeanUtils.copyProperties(user, ue);
			ue.setShareEnabled(user.isShareEnabled());
			userElementList.add(ue);
		}

		return userElementList;
	}

	public void setDeletedUserDao(DeletedUserDao deletedUserDao) {
		this.deletedUserDao = deletedUserDao;
	}

	
	@Override
	public boolean isUserUnderLegalHold(int cloudId, String userId) {
		// Only the legal hold flag of the mapped backup policy counts here. Office policies are
		// not looked at.
		UserBackupPolicyMapping backupPolicyMapping = userBackupPolicyMappingDao
				.getUserBackupPolicyMappingForUserId(cloudId, userId);
		if (backupPolicyMapping != null
				&& backupPolicyMapping.getBackupPolicy() != null
				&& backupPolicyMapping.getBackupPolicy().isLegalHoldEnabled()) {

			return true;
		}
		return false;
	}

	@Override
	public boolean isUserUnderLegalHoldForUserName(int cloudId, String userName) {

		boolean userUnderLegalHold = false;
		UserBackupPolicyMapping backupPolicyMapping = userBackupPolicyMappingDao
				.getUserBackupPolicyMapping(cloudId, userName);
		if (backupPolicyMapping != null
				&& backupPolicyMapping.getBackupPolicy() != null
				&& backupPolicyMapping.getBackupPolicy().isLegalHoldEnabled()) {
			logger.debug("User cannot be admin He/She is under legal hold .......");
			userUnderLegalHold = true;

		}
		return userUnderLegalHold;
	}

	@Override
	public List<UserElement> getAllLegalHoldUsers(int cloudId, String cloudName) {
		
		List<BackupPolicy> legalHoldPolicies = backupPolicyDao
				.getAllLegalHoldBackupPolicies(cloudId, cloudName);
		
		List<UserBackupPolicyMapping> userMappings = userBackupPolicyMappingDao
				.getAllLegalHoldUserMappings(cloudId, cloudName, legalHoldPolicies);
		
		List<UserElement> legalHoldUserElements = new ArrayList<UserElement>();
		
		for (UserBackupPolicyMapping backupPolicyMapping : userMappings) {
			UserElement element = new UserElement();
			// Only the user of each mapping is copied. shareEnabled and status are not set on
			// these elements.
			BeanUtils.copyProperties(backupPolicyMapping.getUser(), element);
			legalHoldUserElements.add(element);
		}

		return legalHoldUserElements;
	}
	
	@Override
	public boolean isUserOwnerOfAnyMiniCloud(int cloudId, String userName) {
		List<MiniCloud> list = miniCloudDao.getAllMiniCloudForUser(cloudId, userName);
		if (!CollectionUtils.isEmpty(list)) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean checkIfEmailAlreadyExists(int cloudId, String emailId) {
		return userDao.checkIfEmailAlreadyExists(cloudId, emailId);
	}
	
	@Override
	public List<User> getAllUsersForNames(int cloudId, List<String> usersNames) {
		return userDao.getAllUsersForNames(cloudId, usersNames);
	}

	@Override
	public Group getGroupByName(int cloudId, String groupName) {
		return userGroupDao.getGroupByName(cloudId, groupName);
	}

	@Override
	public List<UserGroup> getAllUsersForGroup(int cloudId, String groupName,String groupId) {
		return userGroupDao.getAllUsersForGroup(cloudId,null, groupId);
	}

	@Override
	public void saveGroup(int cloudId, List<String> list, String groupName) {
		// Only creates a group that does not exist yet. When the group exists, the member list is
		// ignored.
		Group group = getGroupByName(cloudId, groupName);
		if (group == null) {
			group = new Group();
			group.setGroupName(groupName);
			userGroupDao.saveGroup(cloudId, group, list);
		}
	}

	@Override
	public List<Group> getAllGroups(int cloudId) {
		return userGroupDao.getAllGroups(cloudId);
	}

	@Override
	public UserGroupElement getGroupElement(int cloudId, String groupName) {
		UserGroupElement groupElement = new UserGroupElement();
		Group group = userGroupDao.getGroupByName(cloudId, groupName);
		StringBuilder userNames = new StringBuilder("");
		if (group != null) {
			groupElement.setGroupName(group.getGroupName());
			// The group is looked up by its id; the name argument is passed as null.
			List<UserGroup> allUserGroups = getAllUsersForGroup(cloudId,null,group.getId().toString());
			for (UserGroup userGroup : allUserGroups) {
				userNames.append(userGroup.getUser().getUserName() + ",");
			}
			// Example: members a, b and c build "a,b,c,", which is cut to "a,b,c". A group with no
			// members leaves assignedUsers unset.
			if (userNames.length() > 0) {
				// drop the trailing comma
				groupElement.setAssignedUsers(userNames.substring(0, userNames.length() - 1));
			}

		}
		return groupElement;
	}

	@Override
	public void deleteGroup(int cloudId, Group group) {
		userGroupDao.deleteGroup(cloudId, group);
	}

	@Override
	public List<Group> getAllGroups(int cloudId, int skipValue) {
		
		return userGroupDao.getAllGroups(cloudId, skipValue);
	}

	@Override
	public List<Group> searchGroups(int cloudId, String groupName) {
		
		return userGroupDao.searchGroups(cloudId, groupName);
	}

	@Override
	public Group getUserGroup(int cloudId, User user) {
		logger.debug("Group getUserGroup(int cloudId, User user) > BEGIN");
		Group group = userGroupDao.getUserGroup(cloudId, user);
		logger.debug("Group getUserGroup(int cloudId, User user) > BEFORE RETURN");
		return group;
	}
	
	@Override
	public User getAdminUserWithServerBackupEnabled(int cloudId){
		logger.debug("User getAdminUserWithServerBackupEnableerd(int cloudId) > BEGIN");
		User user = userDao.getAdminUserWithServerBackupEnabled(cloudId);
		logger.debug("User getAdminUserWithServerBackupEnableerd(int cloudId) > BEFORE");
		return user;
	}

	@Override
	public User getUserDetailsForEmail(int cloudId, String email) {
		return userDao.getUserDetailsForEmail(cloudId, email);
	}

	@Override
	public SyncOverviewElement getSyncOverview(int cloudId) {
		SyncOverView syncOverview = fileRevisionDao.getSyncOverview(cloudId);
		SyncOverviewElement syncOverviewElement = new SyncOverviewElement();
		// Total users is the count of present sync users. The shared and transferred counters stay
		// unset when no overview has been stored yet.
		long noOfUsers = userDao.countOfPresentSyncUsers(cloudId, "",true);
		syncOverviewElement.setTotalUsers(Long.toString(noOfUsers));
		if (syncOverview != null) {
			syncOverviewElement.setTotalFilesShared(Long.toString(syncOverview.getTotalFilesShared()));
			syncOverviewElement.setTotalFilesDownloaded(Long.toString(syncOverview.getTotalFilesDownloaded()));
			syncOverviewElement.setTotalSizeUploaded(formatFileSize(syncOverview.getTotalSizeUploaded()));
			syncOverviewElement.setTotalSizeDownloaded(formatFileSize(syncOverview.getTotalSizeDownloaded()));
		}
		return syncOverviewElement;
	}

	@Override
	public void saveSyncOverview(int cloudId, long totalSizeUploaded, long totalSizeDownloaded, long filesShared,
			long filesDownloaded) {

		// Adds the deltas both to the running totals and to today's record, and creates either one
		// with the deltas as its first values. Example: 10 files shared so far plus a filesShared
		// of 3 stores 13.
		SyncOverView syncOverview = fileRevisionDao.getSyncOverview(cloudId);
		if (syncOverview == null) {
			syncOverview = new SyncOverView();
			syncOverview.setTotalFilesShared(filesShared);
			syncOverview.setTotalSizeUploaded(totalSizeUploaded);
			syncOverview.setTotalFilesDownloaded(filesDownloaded);
			syncOverview.setTotalSizeDownloaded(totalSizeDownloaded);
		} else {
			syncOverview.setTotalFilesShared(syncOverview.getTotalFilesShared() + filesShared);
			syncOverview.setTotalSizeUploaded(syncOverview.getTotalSizeUploaded() + totalSizeUploaded);
			syncOverview.setTotalFilesDownloaded(syncOverview.getTotalFilesDownloaded() + filesDownloaded);
			syncOverview.setTotalSizeDownloaded(syncOverview.getTotalSizeDownloaded() + totalSizeDownloaded);
		}
		fileRevisionDao.saveSyncOverview(cloudId, syncOverview);
		
		// The day key is local midnight in the JVM's default time zone, so all deltas within one
		// local day add up in a single DailySyncOverView.
		long currentTimeMillis = getStartofDay(System.currentTimeMillis());
		DailySyncOverView dailySyncOverview = fileRevisionDao.getDailySyncOverview(cloudId, currentTimeMillis);
		if (dailySyncOverview == null) {
			dailySyncOverview = new DailySyncOverView();
			dailySyncOverview.setTotalFilesShared(filesShared);
			dailySyncOverview.setTotalFilesDownloaded(filesDownloaded);
			dailySyncOverview.setTotalSizeUploaded(totalSizeUploaded);
			dailySyncOverview.setTotalSizeDownloaded(totalSizeDownloaded);
			// currentTimeMillis here already holds a midnight value, and getStartofDay returns
			// that same midnight again.
			dailySyncOverview.setOverViewDate(getStartofDay(currentTimeMillis));
		} else {
		    
			dailySyncOverview.setTotalFilesShared(
					dailySyncOverview.getTotalFilesShared() + filesShared);
			dailySyncOverview.setTotalFilesDownloaded(
					dailySyncOverview.getTotalFilesDownloaded() + filesDownloaded);
			dailySyncOverview.setTotalSizeUploaded(
					dailySyncOverview.getTotalSizeUploaded() + totalSizeUploaded);
			dailySyncOverview.setTotalSizeDownloaded(
					dailySyncOverview.getTotalSizeDownloaded()+ totalSizeDownloaded);
			dailySyncOverview.setOverViewDate(getStartofDay(currentTimeMillis));
		}
		fileRevisionDao.saveDailySyncOverview(cloudId, dailySyncOverview);
	}
	
	/**
	 * Gets the startof day.
	 *
	 * @param millis the millis
	 * @return the startof day
	 */
 	private static long getStartofDay(long millis) {
 	    // Uses the default time zone. Example: 14:35:12.250 on some day becomes 00:00:00.000 of
 	    // that same day.
 	    Calendar calendar = Calendar.getInstance();
 	    calendar.setTimeInMillis(millis);
 	    calendar.set(Calendar.HOUR_OF_DAY, 0);
 	    calendar.set(Calendar.MINUTE, 0);
 	    calendar.set(Calendar.SECOND, 0);
 	    calendar.set(Calendar.MILLISECOND, 0);
 
 	    return calendar.getTimeInMillis();
 	}
	
	/**
	 * Format file size.
	 *
	 * @param size the size
	 * @return the string
	 */
	 public static String formatFileSize(long size) {
			double m = size / 1024.0;
			double g = size / 1024.0 / 1024.0;
			double t = size / 1024.0 / 1024.0 / 1024.0;
			String hrSize = "";
			DecimalFormat dec = new DecimalFormat("0.00");
			// Units are tried from the largest down. The first quotient above 1 chooses the label,
			// and the value is formatted with two decimals.
			if (t > 1) {
				hrSize = dec.format(t).concat(" TB");
			} else if (g > 1) {
				hrSize = dec.format(g).concat(" GB");
			} else
				hrSize = dec.format(m).concat(" MB");

			return hrSize;
		}

	@Override
	public void deleteOldSyncOverView(int cloudId) {
		fileRevisionDao.deleteOldSyncOverView(cloudId);		
	}

	@Override
	public void updateUserLoggedInTime(int cloudId, String userName) {
		userDao.updateUserLoggedInTime(cloudId, userName);
	}

	public void findAndMarkUsersToDelete() {
		personDao.findAndMarkUsersToDelete();
	}

	@Override
	public List<SearchUserElement> searchUsersWithDevices(int cloudId, String userName, User adminUser,
			boolean isAccessControl) {
		List<String> managedPolicies = managedPolicies(adminUser);
		List<SearchUserElement> userElementList = new ArrayList<SearchUserElement>();
		List<String> list = new ArrayList<String>(Arrays.asList(userName
				.split(",")));
		Set<String> uniqueNames = new HashSet<String>();
		uniqueNames.addAll(list);
		list.clear();
		list.addAll(uniqueNames);
		List<User> users = userDao.searchUsers(cloudId, list);

		for (User user : users) {
			// With isAccessControl, only active users other than the admin pass. The admin's
			// policy limit applies in every case and is checked only against the user's backup
			// policyName.
			if (user != null && (!isAccessControl || (user.isActive() && (adminUser == null
					|| !user.getUserName().equalsIgnoreCase(adminUser.getUserName()))))
					&& (managedPolicies == null || managedPolicies.contains(user.getPolicyName()))) {
				// One device query per matching user. The device name list may contain the same
				// name more than once.
				List<Device> devicesList = deviceDao.getAllDeviceByUserName(cloudId, user.getUserName());
				List<String> deviceNameList = new ArrayList<>();
				if(devicesList!=null){
					for (Device device : devicesList) {
						deviceNameList.add(device.getDeviceName());
						
					}
				}
				
				
				SearchUserElement ue = new SearchUserElement();
				BeanUtils.copyProperties(user, ue);
				ue.setShareEnabled(user.isShareEnabled());
				ue.setDeviceNameList(deviceNameList);
				userElementList.add(ue);
			}

		}

		return userElementList;

	}

	public UserBackupPolicyMapping getPolicyMapping(int cloudId, String userName) {
		return userBackupPolicyMappingDao.getUserBackupPolicyMapping(cloudId, userName);
	}

	@Override
	public List<UserElement> getUserListByNames(Cloud cloud, List<String> userNames, User adminUser,
			HttpServletResponse response, CloudLicenseTo cloudLicenseTo, String createdByUserTag) throws Exception {
		List<String> managedPolicies = managedPolicies(adminUser);
		if (userNames == null) {
			return new ArrayList<UserElement>();
		}
		// An unrestricted admin, for whom managedPolicies returns null, gets every name listed.
		if (managedPolicies == null) {
			return getUserListByNames(cloud.getCloudId(), userNames);
		}
		List<User> visibleUsers = new ArrayList<User>();
		for (String userName : userNames) {
			User user = userDao.getUserByName(cloud.getCloudId(), userName);
			if (user == null) {
				// A name without a user is listed as deleted even for a restricted admin. Existing
				// users outside the admin's backup and sync policies are dropped.
				visibleUsers.add(deletedUser(userName));
			} else if (managedPolicies.contains(user.getPolicyName())
					|| managedPolicies.contains(user.getSyncPolicyName())) {
				visibleUsers.add(user);
			}
		}
		logger.debug(visibleUsers.size() + " of " + userNames.size() + " users listed for " + createdByUserTag);
		return listedUserElements(visibleUsers);
	}

	/** The users with these names, sorted by status and name; a name without a user is listed as deleted. */
	public List<UserElement> getUserListByNames(int cloudId, List<String> userNames) throws Exception {
		List<User> users = new ArrayList<User>();
		for (String userName : userNames) {
			User user = userDao.getUserByName(cloudId, userName);
			users.add(user == null ? deletedUser(userName) : user);
		}
		return listedUserElements(users);
	}

	/** A stand-in, listed as deleted, for a name without a user. */
	private static User deletedUser(String userName) {
		// This user is never saved; it is only read by listedUserElements, where its deleted flag
		// gives the DELETED status.
		User user = new User();
		user.setUserName(userName);
		user.setDeleted(true);
		return user;
	}

	/** The users' list elements, sorted by status and name. */
	private static List<UserElement> listedUserElements(List<User> users) {
		List<UserElement> userElementList = new ArrayList<UserElement>();
		for (User user : users) {
			UserElement ue = new UserElement();
			ue.setUserName(user.getUserName());
			ue.setEmailId(user.getEmailId());
			ue.setActive(user.isActive());
			ue.setDeleted(user.isDeleted());
			ue.setLastModifiedTimestamp(user.getLastModifiedTimestamp());
			// Active takes precedence over deleted, so a record that is both is listed as ACTIVE.
			// Only an inactive record that is not deleted is listed as BLOCKED.
			if (ue.isActive()) {
				ue.setStatus(PCHelperConstant.USER_STATUS.ACTIVE.toString());
			} else if (!ue.isActive() && !ue.isDeleted()) {
				ue.setStatus(PCHelperConstant.USER_STATUS.BLOCKED.toString());
			} else {
				ue.setStatus(PCHelperConstant.USER_STATUS.DELETED.toString());
			}
			userElementList.add(ue);
		}
		userElementList.removeAll(Collections.singleton(null));
		// Sorted by the status string first and then by the lower-cased user name.
		Collections.sort(userElementList, new Comparator<UserElement>() {
			@Override
			public int compare(UserElement u1, UserElement u2) {
				if (u1 != null && u2 != null && u1.getUserName() != null && u2.getUserName() != null) {
					return new CompareToBuilder().append(u1.getStatus(), u2.getStatus())
							.append(u1.getUserName().toLowerCase(), u2.getUserName().toLowerCase()).toComparison();
				}
				return -1;
			}
		});
		return userElementList;
	}

	@Override
	public User getUserDetailsbyMail(int cloudId, String cloudName, String email) {
		return userDao.getUserDetailsForEmail(cloudId, email);
	}

	@Override
	public List<User> getAllDelegatedAdmins(int cloudId, String cloudName) {
		List<User> delegatedAdmins = new ArrayList<User>();
		for (User admin : userDao.getAllAdmins(cloudId, cloudName)) {
			// A delegated admin is an admin who is not a super admin and for whom managedPolicies
			// returns a list. That means the admin has policy lists or the read-only flag.
			if (!admin.isSuperAdmin() && managedPolicies(admin) != null) {
				delegatedAdmins.add(admin);
			}
		}
		return delegatedAdmins;
	}

	@Override
	public List<String> filterPolicyNameByProductType(int cloudId, String cloudName, List<String> policyNames,
			String productType) {
		// Keeps, in input order and without duplicates, the given policy names that at least one
		// user has in the product's policy field. For backup-type products the user type must also
		// match. Example: for product SERVER with [P1, P2], a server user on P1 and a desktop user
		// on P2, the result is [P1].
		List<String> filtered = new ArrayList<String>();
		if (CollectionUtils.isEmpty(policyNames)) {
			return filtered;
		}
		boolean serverType = User.TYPE.SERVER.name().equalsIgnoreCase(productType);
		List<User> users = userDao.findUsers(cloudId, new UserDao.UserFilter().policyNames(policyNames)
				.policyFields(Arrays.asList(policyField(productType))), -1);
		Set<String> usedPolicies = new HashSet<String>();
		for (User user : users) {
			boolean serverUser = User.TYPE.SERVER.name().equalsIgnoreCase(user.getUserType());
			if (serverUser == serverType || !isBackupType(productType)) {
				usedPolicies.add(policyNameOf(user, productType));
			}
		}
		for (String policyName : policyNames) {
			if (usedPolicies.contains(policyName) && !filtered.contains(policyName)) {
				filtered.add(policyName);
			}
		}
		logger.debug(filtered.size() + " of " + policyNames.size() + " policies are " + productType + " policies");
		return filtered;
	}

	@Override
	public List<User> getAllUsersForProductType(int clusterId, String productType) {
		// productFlag maps an unknown or null product to backupEnabled.
		return userDao.findUsers(clusterId,
				new UserDao.UserFilter().field(productFlag(productType), true), -1);
	}

	@Override
	public UserElement createSMBUser(int cloudId, String cloudName, User user) {
		// Sets OneDrive and Exchange backup and fills in the default policies before the plain
		// save, which has no duplicate check.
		applySMBLicense(cloudId, user);
		return createUser(cloudId, cloudName, user);
	}

	@Override
	public List<UserElement> delegatedAdminSearchUsers(int cloudId, String userNames, boolean isDSI,
			List<String> policyNamegroup) {
		UserDao.UserFilter filter = new UserDao.UserFilter();
		if (isDSI) {
			filter.policyNames(policyNamegroup == null ? new ArrayList<String>() : policyNamegroup);
		}
		return searchEachName(cloudId, userNames, filter);
	}

	@Override
	public List<UserElement> getAllUsers(int cloudId, int pageNumber, User user, boolean isSyncPage,
			String policyBundleName) {
		// managedPolicies returns null for super admins and unrestricted admins, and that null is
		// passed to the filter unchanged.
		UserDao.UserFilter filter = new UserDao.UserFilter().policyNames(managedPolicies(user));
		if (isSyncPage) {
			filter.field("syncEnabled", true);
		}
		if (!StringUtils.isEmpty(policyBundleName)) {
			filter.planNames(Arrays.asList(policyBundleName));
		}
		return toUserElements(cloudId, userDao.findUsers(cloudId, filter, pageNumber));
	}

	@Override
	public long getAllUsersCount(int cloudId, List<String> policyNamegroups, List<String> userNames,
			List<String> userStatuses, List<String> serverConfig, List<String> backupPlan) {
		return userDao.countUsers(cloudId,
				reportFilter(policyNamegroups, userNames, userStatuses, serverConfig, backupPlan));
	}

	@Override
	public long getAllUsersCount(int clusterId) {
		return userDao.countUsers(clusterId, new UserDao.UserFilter());
	}

	@Override
	public List<UserElement> getAllUsersForReadOnlyWithPagination(int cloudId, int pageNumber,
			List<String> policyNameGroupsForReadOnlyUser, List<String> userNames, List<String> userStatuses,
			List<String> serverConfig, List<String> backupPlan, boolean firstTimeRun, String policyBundleName) {
		// On the first run only the policy limit applies; later runs apply every report filter. In
		// both cases empty lists are passed to the filter as null.
		UserDao.UserFilter filter = firstTimeRun
				? new UserDao.UserFilter().policyNames(emptyToNull(policyNameGroupsForReadOnlyUser))
				: reportFilter(policyNameGroupsForReadOnlyUser, userNames, userStatuses, serverConfig, backupPlan);
		if (!StringUtils.isEmpty(policyBundleName)) {
			filter.planNames(Arrays.asList(policyBundleName));
		}
		return toUserElements(cloudId, userDao.findUsers(cloudId, filter, pageNumber));
	}

	@Override
	public List<UserElement> loadAllUsersEmailIds(int cloudId) {
		List<UserElement> userElementList = new ArrayList<UserElement>();
		for (User user : userDao.getAllUsers(cloudId)) {
			UserElement ue = new UserElement();
			ue.setUserName(user.getUserName());
			ue.setEmailId(user.getEmailId());
			userElementList.add(ue);
		}
		return userElementList;
	}

	@Override
	public List<UserElement> getAllUnMapedUsers(int cloudId) {
		return toUserElements(cloudId, userDao.findUsers(cloudId, new UserDao.UserFilter().odbUnmapped(), -1));
	}

	@Override
	public List<UserElement> getAllUsersWithoutdevice(int cloudId, int pageNumber,
			List<String> policyNameGroupsForReadOnlyUser, boolean isSyncPage, String policyBundleName) {
		return toUserElements(cloudId, userDao.findUsers(cloudId,
				usersWithoutDeviceFilter(cloudId, policyNameGroupsForReadOnlyUser, isSyncPage, policyBundleName),
				pageNumber));
	}

	@Override
	public List<UserElement> searchUsersForReport(int cloudId, String userNames) {
		return searchEachName(cloudId, userNames, new UserDao.UserFilter().deleted(null));
	}

	/** The users the filter finds searching for each of the comma separated names, each user once. */
	private List<UserElement> searchEachName(int cloudId, String userNames, UserDao.UserFilter filter) {
		List<UserElement> userElementList = new ArrayList<UserElement>();
		Set<String> added = new HashSet<String>();
		for (String name : splitNames(userNames)) {
			// The same filter object receives each name in turn. Results are deduplicated by
			// lower-cased user name, so a user matched by several names appears once, at its first
			// match.
			for (User user : userDao.findUsers(cloudId, filter.search(name, false), -1)) {
				if (added.add(user.getUserName().toLowerCase())) {
					userElementList.add(toUserElement(cloudId, user));
				}
			}
		}
		return userElementList;
	}

	@Override
	public List<UserElement> searchUserbyUsernameOrDisplaynameOrEmailId(int cloudId, String username,
			boolean isAuthKey, boolean isDSI) {
		UserDao.UserFilter filter = new UserDao.UserFilter().search(username, isAuthKey);
		if (isDSI) {
			filter.adminsExcluded();
		}
		// An empty search term returns an empty list without querying the DAO.
		if (StringUtils.isEmpty(username)) {
			return new ArrayList<UserElement>();
		}
		return toUserElements(cloudId, userDao.findUsers(cloudId, filter, -1));
	}

	@Override
	public List<UserElement> getAllUsersIncludingGuest(int cloudId, String cloudName) {
		return toUserElements(cloudId, userDao.getAllUsers(cloudId));
	}

	@Override
	public List<User> getAllDeletedUsers(int clusterId) {
		return userDao.getAllUsers(clusterId, "", true);
	}

	@Override
	public List<User> getAllOneDriveBkpEnabledUsers(int cloudId) {
		return userDao.findUsers(cloudId, new UserDao.UserFilter().field("onedriveBkpEnabled", true), -1);
	}

	@Override
	public List<User> getAllExchangeBkpEnabledUsers(int cloudId) {
		return userDao.findUsers(cloudId, new UserDao.UserFilter().field("exchangeBkpEnabled", true), -1);
	}

	@Override
	public List<User> getActiveOneDriveUsers(int clusterId) {
		return userDao.findUsers(clusterId, new UserDao.UserFilter().field("onedriveBkpEnabled", true)
				.field("active", true), -1);
	}

	@Override
	public List<User> getActiveExchangeUsers(int clusterId) {
		return userDao.findUsers(clusterId, new UserDao.UserFilter().field("exchangeBkpEnabled", true)
				.field("active", true), -1);
	}

	@Override
	public List<User> getAllUsersByPolicyNames(int clusterId, List<String> policeGrp, String productType) {
		// An empty or null policy list returns no users rather than every user. For SERVER the
		// query is also limited to server user types, with the backup policyName as the field
		// searched.
		if (CollectionUtils.isEmpty(policeGrp)) {
			return new ArrayList<User>();
		}
		UserDao.UserFilter filter = new UserDao.UserFilter().policyNames(policeGrp)
				.policyFields(Arrays.asList(policyField(productType)));
		if (User.TYPE.SERVER.name().equalsIgnoreCase(productType)) {
			filter.field("userType", User.TYPE.SERVER.name());
		}
		return userDao.findUsers(clusterId, filter, -1);
	}

	@Override
	public List<String> getUserNamesByBackupPoliciesAdmin(int cloudId, List<String> createdByPolicyGroup) {
		// Matches users whose backup or sync policy is in the list. A null list is replaced by an
		// empty one.
		return userNames(userDao.findUsers(cloudId, new UserDao.UserFilter()
				.policyNames(createdByPolicyGroup == null ? new ArrayList<String>() : createdByPolicyGroup)
				.policyFields(Arrays.asList("policyName", "syncPolicyName")), -1));
	}

	@Override
	public List<String> getUserNamesByOfficePoliciesAdmin(int cloudId, List<String> policyNameGroupsForDelegatedAdmin) {
		// Matches users on any of the five OneDrive, Exchange, SharePoint, Gmail and Google Drive
		// policy fields.
		return userNames(userDao.findUsers(cloudId, new UserDao.UserFilter()
				.policyNames(policyNameGroupsForDelegatedAdmin == null ? new ArrayList<String>()
						: policyNameGroupsForDelegatedAdmin)
				.policyFields(Arrays.asList("oneDrivePolicyName", "exchangePolicyName", "spPolicyName",
						"gmailPolicyName", "gdrivePolicyName")), -1));
	}

	@Override
	public void removeUsersByName(int cloudId, List<String> userNames) {
		if (userNames == null) {
			return;
		}
		// Performs a hard delete of each named user that exists; unknown names are skipped.
		// Devices, tokens and mappings are not touched here.
		for (String userName : userNames) {
			User user = userDao.getUserByName(cloudId, userName);
			if (user != null) {
				userDao.deleteUser(cloudId, "", user);
				logger.debug("removed user " + userName);
			}
		}
	}

	@Override
	public boolean checkIfEmailAlreadyExistsAsUserName(int cloudId, String username) {
		return userDao.getUserInfoByName(cloudId, username) != null;
	}

	@Override
	public long countOfPresentUsers(int cloudId) {
		return userDao.countOfPresentUsers(cloudId, "", true);
	}

	@Override
	public long countOfPresentBackupUsers(int cloudId, String policyBundleName, boolean isUserRestricted) {
		// A restricted caller with a policy bundle name gets the count of backup-enabled users on
		// that one policy. Everyone else gets the cloud-wide count of present backup users.
		if (isUserRestricted && !StringUtils.isEmpty(policyBundleName)) {
			return countInPolicy(cloudId, "backupEnabled", "policyName", policyBundleName);
		}
		return userDao.countOfPresentBackupUsers(cloudId, "", true, true);
	}

	@Override
	public long countOfPresentSyncUsers(int cloudId, String policyBundleName, boolean isUserRestricted) {
		if (isUserRestricted && !StringUtils.isEmpty(policyBundleName)) {
			return countInPolicy(cloudId, "syncEnabled", "syncPolicyName", policyBundleName);
		}
		return userDao.countOfPresentSyncUsers(cloudId, "", true);
	}

	@Override
	public long countOfPresentODBBackupUsers(int cloudId, String policyBundleName, boolean isUserRestricted) {
		if (isUserRestricted && !StringUtils.isEmpty(policyBundleName)) {
			return countInPolicy(cloudId, "onedriveBkpEnabled", "oneDrivePolicyName", policyBundleName);
		}
		return userDao.countOfPresentOnedriveUsers(cloudId, true);
	}

	@Override
	public long countOfPresentGmailBackupUsers(int clusterId, String policyBundleName, boolean isDsi) {
		if (isDsi && !StringUtils.isEmpty(policyBundleName)) {
			return countInPolicy(clusterId, "gmailBkpEnabled", "gmailPolicyName", policyBundleName);
		}
		return userDao.countOfPresentGmailBackupUsers(clusterId, "", true);
	}

	@Override
	public long countOfPresentOnedriveUsers(int cloudId, boolean isPB20) {
		// With isPB20, active OneDrive users are counted through the filter. Otherwise the DAO's
		// own count of present OneDrive users is used.
		if (isPB20) {
			return userDao.countUsers(cloudId, new UserDao.UserFilter().field("onedriveBkpEnabled", true)
					.field("active", true));
		}
		return userDao.countOfPresentOnedriveUsers(cloudId, true);
	}

	@Override
	public long countOfPresentExchangeUsers(int cloudId, boolean isPB20) {
		if (isPB20) {
			return userDao.countUsers(cloudId, new UserDao.UserFilter().field("exchangeBkpEnabled", true)
					.field("active", true));
		}
		return userDao.countOfPresentExchangeUsers(cloudId, true);
	}

	@Override
	public long getSyncPolicyMappedUserCountbyPolicyName(int cloudId, String policyGrp) {
		return countInPolicy(cloudId, "syncEnabled", "syncPolicyName", policyGrp);
	}

	@Override
	public List<UserElement> getAllSoftBlockUsers(int cloudId, int pageNumber, User user) {
		return toUserElements(cloudId, userDao.findUsers(cloudId, new UserDao.UserFilter()
				.policyNames(managedPolicies(user)).field("softBlockEnabled", true), pageNumber));
	}

	@Override
	public long getAllSoftBlockUsersCount(int cloudId, List<String> policyNameGroups) {
		return userDao.countUsers(cloudId, new UserDao.UserFilter().policyNames(emptyToNull(policyNameGroups))
				.field("softBlockEnabled", true));
	}

	@Override
	public List<UserElement> getAllBlockedUsers(int cloudId) {
		return toUserElements(cloudId, userDao.findUsers(cloudId,
				new UserDao.UserFilter().statuses(Arrays.asList(PCHelperConstant.USER_STATUS.BLOCKED.name())), -1));
	}

	@Override
	public List<UserElement> getAllReadOnlyAdmins(int clusterId) {
		return toUserElements(clusterId,
				userDao.findUsers(clusterId, new UserDao.UserFilter().field("readOnlyAdmin", true), -1));
	}

	@Override
	public List<User> getAllReadOnlyAdminsForPolicyName(int clusterId, List<String> requiredPolicies) {
		List<User> admins = new ArrayList<User>();
		if (CollectionUtils.isEmpty(requiredPolicies)) {
			return admins;
		}
		for (User admin : userDao.findUsers(clusterId, new UserDao.UserFilter().field("readOnlyAdmin", true), -1)) {
			List<String> managed = managedPolicies(admin);
			// An admin is kept when it manages at least one of the required policies. A super
			// admin gets null from managedPolicies and is skipped.
			if (managed != null && !Collections.disjoint(managed, requiredPolicies)) {
				admins.add(admin);
			}
		}
		return admins;
	}

	@Override
	public List<BackupPolicy> getAllBackupPolicies(int cloudId) {
		return backupPolicyDao.getAllBackupPolicies(cloudId);
	}

	@Override
	public BackupPolicy getBackupPolicy(int clusterId, String policyName) {
		return userDao.getBackupPolicyByPolicyName(clusterId, policyName);
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicy(int clusterId, String officeBackupPolicy) {
		return userDao.getOfficeBackupPolicyByPolicyName(clusterId, officeBackupPolicy);
	}

	@Override
	public SyncPolicy getSyncPolicyByPolicyName(int cloudId, String policyGrp) {
		return userDao.getSyncPolicyByPolicyName(cloudId, policyGrp);
	}

	@Override
	public SyncPolicyElement getSyncPolicyElement(int cloudId, String policyName, String cloudName) {
		SyncPolicy syncPolicy = syncPolicyDao.getSyncPolicy(cloudId, cloudName, policyName);
		if (syncPolicy == null) {
			return null;
		}
		SyncPolicyElement syncPolicyElement = new SyncPolicyElement();
		BeanUtils.copyProperties(syncPolicy, syncPolicyElement);
		return syncPolicyElement;
	}

	@Override
	public boolean checkIfMspEnvironment(String cloudName) {
		Cloud cloud = cloudDao.getCloudByName(cloudName);
		// An unknown cloud name counts as not being an MSP environment.
		return cloud != null && isLicenseEnabled(cloud, MSP_ENV_ENABLED);
	}

	@Override
	public void saveMigrationStatus(int cloudId, MigrationStatus migrationStatus) {
		migrationStatusDao.saveMigrationStatus(cloudId, migrationStatus);
	}

	@Override
	public boolean createUserFromAAD(int cloudId, String cloudName, AADUserElement aadUserElement, String migratedBy,
			boolean isSyncEnabled, boolean isBackupEnabled, boolean isOdbBackupEnabled, boolean isExchangeEnabled,
			boolean isSharepointEnabled, Cloud cloud) throws Exception {
		// The explicit user name is used first, with the user principal name as the fallback. The
		// principal name also becomes the AAD login id.
		String userName = StringUtils.isEmpty(aadUserElement.getUserName()) ? aadUserElement.getUserPrincipalName()
				: aadUserElement.getUserName();
		if (StringUtils.isEmpty(userName)) {
			throw new BaseException("AAD user has no user name", 400);
		}
		// A user found by name or AAD login that is not deleted makes the method return false. A
		// deleted one does not stop creation.
		User existingUser = userDao.getUserByUserNameOrAADLoginId(cloudId, userName);
		if (existingUser != null && !existingUser.isDeleted()) {
			logger.debug("AAD user " + userName + " already exists");
			return false;
		}
		// Backup or sync needs the general user limit and then the product limit to pass. Failing
		// either throws UserLimitReachedException before anything is saved.
		if ((isBackupEnabled || isSyncEnabled)
				&& deviceAndUserSecurityService.validateUserRestrictions(cloudId, cloudName, cloud) != LICENSE_VALID) {
			throw new UserLimitReachedException("user limit reached");
		}
		if (isBackupEnabled && deviceAndUserSecurityService.validateBackupUserRestrictions(cloudId, cloudName,
				cloud) != LICENSE_VALID) {
			throw new UserLimitReachedException("user limit reached");
		}
		if (isSyncEnabled && deviceAndUserSecurityService.validateSyncUserRestrictions(cloudId, cloudName,
				cloud) != LICENSE_VALID) {
			throw new UserLimitReachedException("user limit reached");
		}
		// The OneDrive and Exchange checks are not fatal: when over the limit, that product is
		// simply left off for the user.
		boolean odbEnabled = isOdbBackupEnabled
				&& deviceAndUserSecurityService.validateOnedriveUserRestrictions(cloudId, cloud) == LICENSE_VALID;
		boolean exchangeEnabled = isExchangeEnabled
				&& deviceAndUserSecurityService.validateExchangeUserRestrictions(cloudId, cloud) == LICENSE_VALID;

		User user = new User();
		user.setSecurityRecoveryKey(String.valueOf(UUID.randomUUID()));
		user.setActive(true);
		user.setAccountStatus(aadUserElement.isAccountEnabled());
		user.setFirstLogin(true);
		user.setShareEnabled(true);
		user.setUserName(userName);
		user.setAadLoginId(aadUserElement.getUserPrincipalName());
		// The e-mail falls back to the user principal name when the AAD mail is empty.
		user.setEmailId(StringUtils.isEmpty(aadUserElement.getMail()) ? aadUserElement.getUserPrincipalName()
				: aadUserElement.getMail());
		user.setDisplayName(aadUserElement.getDisplayName());
		user.setDepartment(aadUserElement.getDepartment());
		user.setLocation(aadUserElement.getOfficeLocation());
		user.setMigratedBy(migratedBy);
		user.setCreatedTimestamp(String.valueOf(System.currentTimeMillis()));
		user.setBackupEnabled(isBackupEnabled);
		user.setSyncEnabled(isSyncEnabled);
		user.setOnedriveBkpEnabled(odbEnabled);
		user.setExchangeBkpEnabled(exchangeEnabled);
		user.setSharePointBkpEnabled(isSharepointEnabled);
		if (isBackupEnabled) {
			user.setPolicyName(aadUserElement.getDefaultPolicy());
		}
		if (isSyncEnabled) {
			user.setSyncPolicyName(aadUserElement.getDefaultSyncPolicy());
		}
		if (odbEnabled) {
			user.setOneDrivePolicyName(aadUserElement.getDefaultOdbPolicy());
		}
		if (exchangeEnabled) {
			user.setExchangePolicyName(aadUserElement.getDefaultExchangePolicy());
		}
		if (isSharepointEnabled) {
			user.setSpPolicyName(aadUserElement.getDefaultSharepointPolicy());
		}
		// The Gmail and Google Drive flags come straight from the element, with no licence check
		// here.
		if (aadUserElement.isGmailBkpEnabled()) {
			user.setGmailBkpEnabled(true);
			user.setGmailPolicyName(aadUserElement.getDefaultGmailPolicy());
		}
		if (aadUserElement.isGdriveBkpEnabled()) {
			user.setGdriveBkpEnabled(true);
			user.setGdrivePolicyName(aadUserElement.getDefaultGdrivePolicy());
		}
		userDao.saveUser(cloudId, cloudName, user);
		// savePolicyMapping stores a mapping only when a backup or sync policy is found.
		savePolicyMapping(cloudId, cloudName, user);

		// Every user created from AAD also gets a MigrationStatus record, marked migrated at the
		// current time.
		MigrationStatus migrationStatus = new MigrationStatus();
		migrationStatus.setUserName(userName);
		migrationStatus.setEmailId(user.getEmailId());
		migrationStatus.setMigratedBy(migratedBy);
		migrationStatus.setMigrated(true);
		migrationStatus.setMigratededTimestamp(System.currentTimeMillis());
		migrationStatusDao.saveMigrationStatus(cloudId, migrationStatus);
		logger.debug("AAD user " + userName + " created");
		return true;
	}

	@Override
	public List<User> getUsersWithoutDevices(int clusterId) {
		// Excludes every user name that owns a device of any type. All devices are read once
		// through getAllDevicesByUser.
		return userDao.findUsers(clusterId, new UserDao.UserFilter()
				.excludedUserNames(userNamesWithDevices(clusterId, null)), -1);
	}

	@Override
	public List<User> getUsersWithoutOutlookDevices(int clusterId) {
		return getUsersWithoutDevicesBasedOnProductType(clusterId, Device.TYPE.OUTLOOK.getProduct());
	}

	@Override
	public List<User> getUsersWithoutDevicesBasedOnProductType(int clusterId, String prodcutType) {
		// Users with the product flag set, minus those owning a device of that product's type. An
		// unknown product gives a null device type, so any device excludes the user, and the flag
		// used is backupEnabled.
		return userDao.findUsers(clusterId, new UserDao.UserFilter().field(productFlag(prodcutType), true)
				.excludedUserNames(userNamesWithDevices(clusterId, deviceType(prodcutType))), -1);
	}

	@Override
	public List<User> getSitesWithoutDevices(int clusterId) {
		return userDao.findUsers(clusterId, new UserDao.UserFilter().field("site", true)
				.excludedUserNames(userNamesWithDevices(clusterId, Device.TYPE.SHAREPOINT.getProduct())), -1);
	}

	@Override
	public List<Device> blockUnblockDevicebyUserName(int cloudId, String username, String adminUserName,
			boolean isBlock) {
		// Each of the user's devices is blocked or unblocked, mirrored into its overview and
		// audited one at a time. A null device list from the DAO returns an empty list.
		List<Device> devices = deviceDao.getAllDeviceByUserName(cloudId, username);
		if (devices == null) {
			return new ArrayList<Device>();
		}
		for (Device device : devices) {
			deviceDao.blockUnblockDevice(cloudId, "", device, isBlock);
			deviceDao.updateDeviceStatusInOverview(cloudId, device.getDeviceUUID(), isBlock);
			saveAudit(cloudId, (isBlock ? "blocked" : "unblocked") + " the device", adminUserName,
					device.getDeviceName(), "Portal",
					(isBlock ? PCActionTypes.DEVICE_BLOCK : PCActionTypes.DEVICE_UNBLOCK).getActionTypeValue());
		}
		return devices;
	}

	@Override
	public boolean createTextForBlackListAndMappedUser(int cloudId, String username, boolean isBlackListed,
			boolean isMappedToDifferentTenant, boolean readOnlyUser, boolean syncNow) {
		Cloud cloud = cloudDao.getCloudById(cloudId);
		if (cloud == null || StringUtils.isEmpty(username)) {
			return false;
		}
		String basePath = cloudConfigRegistry.get(cloudId).getPropertyFileValueZallaviaFolderBasePath(cloud.getCloudName());
		// The file is <base path>/<username>/userStatus.txt. Files.write replaces any earlier
		// content.
		File file = new File(basePath + File.separator + username, USER_STATUS_FILE);
		// A missing folder is created. Failing to create the folder, or failing to write the file,
		// returns false instead of throwing.
		if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
			logger.error("Cannot create the folder of " + file.getAbsolutePath());
			return false;
		}
		// Example: blackListed=true, mappedToDifferentTenant=false, readOnlyUser=false and
		// syncNow=true, each on its own line and ended with the platform's line separator.
		String text = "blackListed=" + isBlackListed + System.lineSeparator() + "mappedToDifferentTenant="
				+ isMappedToDifferentTenant + System.lineSeparator() + "readOnlyUser=" + readOnlyUser
				+ System.lineSeparator() + "syncNow=" + syncNow + System.lineSeparator();
		try {
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			logger.error(" Exception  :" + e.getMessage());
			return false;
		}
	}

	@Override
	public void mapODBIdsByFilePath(UserListElement listElement) {
		// The rows are attached to the element before they are mapped. Afterwards the element's
		// list carries each row's status and error code.
		List<OdbMappingList> rows = readOdbMappingFile(listElement.getFilePath());
		listElement.setOdbMappingList(rows);
		for (OdbMappingList row : rows) {
			mapOdbRow(listElement.getCloudId(), row);
		}
	}

	@Override
	public void mapODBIdAndErrorCode(UserListElement listElement, Cloud cloud) {
		if (listElement.getOdbMappingList() == null) {
			return;
		}
		for (OdbMappingList row : listElement.getOdbMappingList()) {
			mapOdbRow(cloud.getCloudId(), row);
		}
	}

	@Override
	public boolean mapODBIds(int cloudId, String userName, String userODBId) {
		// Sets the OneDrive login id and the modification time. An unknown user or an empty id
		// returns false and changes nothing.
		User user = userDao.getUserInfoByName(cloudId, userName);
		if (user == null || StringUtils.isEmpty(userODBId)) {
			return false;
		}
		user.setOdbLoginId(userODBId);
		user.setLastModifiedTimestamp(String.valueOf(System.currentTimeMillis()));
		userDao.updateUser(cloudId, "", user);
		return true;
	}

	@Override
	public List<OdbMappingList> updateObdIdViaExcel(List<OdbMappingList> odbList, int clusterId, String cloudName,
			User user, Cloud cloud, HttpServletResponse response) {
		List<OdbMappingList> failedRows = new ArrayList<OdbMappingList>();
		if (odbList == null) {
			return failedRows;
		}
		// Maps every row and treats rows whose error code is not 0 as failed. The audit entry
		// gives the number mapped. Example: 10 rows with 2 unknown users record "mapped OneDrive
		// ids of 8 users" and export a workbook with a header and 2 rows.
		for (OdbMappingList row : odbList) {
			mapOdbRow(clusterId, row);
			if (row.getErrorCode() != 0) {
				failedRows.add(row);
			}
		}
		saveAudit(clusterId, "mapped OneDrive ids of " + (odbList.size() - failedRows.size()) + " users",
				user == null ? "" : user.getUserName(), "", "Portal", PCActionTypes.CLOUD_UPDATE.getActionTypeValue());
		if (!failedRows.isEmpty()) {
			List<List<String>> rows = new ArrayList<List<String>>();
			rows.add(Arrays.asList("User Name", "OneDrive Id", "Status"));
			for (OdbMappingList row : failedRows) {
				rows.add(Arrays.asList(row.getUserName(), row.getOdbId(), row.getStatus()));
			}
			writeExcel(cloud, "ODB Mapping", "ODB_Mapping_Fail", rows, response);
		}
		// The whole input list is returned, with each row's status set in place.
		return odbList;
	}

	@Override
	public UserElement getUserByUserNameOrEmail(Cloud cloud, String userEmail) {
		return getUserByUserNameOrEmail(cloud.getCloudId(), userEmail);
	}

	@Override
	public UserElement getUserByUserNameOrEmail(int cloudId, String userNameOrEmail) {
		User user = findByNameOrEmail(cloudId, userNameOrEmail);
		return user == null ? null : toUserElement(cloudId, user);
	}

	/** The user with this name or, failing that, with this e-mail address. */
	private User findByNameOrEmail(int cloudId, String userNameOrEmail) {
		User user = userDao.getUserInfoByName(cloudId, userNameOrEmail);
		return user != null ? user : userDao.getUserDetailsForEmail(cloudId, userNameOrEmail);
	}

	@Override
	public UserElement getUserByUserName(Cloud cloud, String userName) {
		User user = userDao.getUserInfoByName(cloud.getCloudId(), userName);
		return user == null ? null : toUserElement(cloud.getCloudId(), user);
	}

	@Override
	public UserElement getUserByAADLoginId(Cloud cloud, String username) {
		User user = userDao.getUserByAADLoginId(cloud.getCloudId(), username);
		return user == null ? null : toUserElement(cloud.getCloudId(), user);
	}

	@Override
	public UserElement getUserElementByUserName(Cloud cloud, String userName) {
		return getUserByUserName(cloud, userName);
	}

	@Override
	public UserElement getUserInfoLatest(Cloud cloud, String userEmail) {
		// Like getUserInfo, but the user is found by name or e-mail and a miss returns null
		// instead of throwing. Status and group name are added through toUserElement.
		User user = findByNameOrEmail(cloud.getCloudId(), userEmail);
		if (user == null) {
			return null;
		}
		UserElement userElement = toUserElement(cloud.getCloudId(), user);
		PciAuthorizationTokens authorizationTokens = pciAuthorizationTokensDao
				.getPciAuthorizationTokensForUserId(cloud.getCloudId(), cloud.getCloudName(), user.getUserId());
		userElement.setExternalStorageAuthorized(authorizationTokens != null);
		if (user.getUserSyncOverView() != null) {
			userElement.setStorageUtilized(user.getUserSyncOverView().getStorageUtilized());
		}
		return userElement;
	}

	@Override
	public User getOneADUser(int cloudId, String cloudName) {
		// Returns the first non-local user that has a migratedBy value, in the DAO's order, or
		// null when there is none.
		List<User> users = userDao.findUsers(cloudId, new UserDao.UserFilter().field("localUser", false), -1);
		for (User user : users) {
			if (!StringUtils.isEmpty(user.getMigratedBy())) {
				return user;
			}
		}
		return null;
	}

	@Override
	public UserElement bulkUpdateUserInfoForMSP(int clusterId, String activityDetails, UserElement userElement) {
		User user = userDao.getUserInfoByName(clusterId, userElement.getUserName());
		if (user == null) {
			throw new BaseException(USER_NOT_FOUND, 404);
		}
		// Every product flag is copied from the element, true or false, while a policy name
		// changes only when the element gives a non-empty one. No policy mapping is rewritten
		// here.
		user.setBackupEnabled(userElement.isBackupEnabled());
		user.setSyncEnabled(userElement.isSyncEnabled());
		user.setOnedriveBkpEnabled(userElement.isOnedriveBkpEnabled());
		user.setExchangeBkpEnabled(userElement.isExchangeBkpEnabled());
		user.setSharePointBkpEnabled(userElement.isSharePointBkpEnabled());
		user.setGmailBkpEnabled(userElement.isGmailBkpEnabled());
		user.setGdriveBkpEnabled(userElement.isGdriveBkpEnabled());
		user.setServerBackupEnabled(userElement.isServerBackupEnabled());
		if (!StringUtils.isEmpty(userElement.getPolicyName())) {
			user.setPolicyName(userElement.getPolicyName());
		}
		if (!StringUtils.isEmpty(userElement.getSyncPolicyName())) {
			user.setSyncPolicyName(userElement.getSyncPolicyName());
		}
		if (!StringUtils.isEmpty(userElement.getOneDrivePolicyName())) {
			user.setOneDrivePolicyName(userElement.getOneDrivePolicyName());
		}
		if (!StringUtils.isEmpty(userElement.getExchangePolicyName())) {
			user.setExchangePolicyName(userElement.getExchangePolicyName());
		}
		if (!StringUtils.isEmpty(userElement.getSpPolicyName())) {
			user.setSpPolicyName(userElement.getSpPolicyName());
		}
		user.setLastModifiedTimestamp(String.valueOf(System.currentTimeMillis()));
		User updatedUser = userDao.updateUser(clusterId, "", user);
		deviceDao.updateUserInfoInDeviceBkpOverview(clusterId, updatedUser);
		saveAudit(clusterId, activityDetails, "MSP", updatedUser.getUserName(), "Portal",
				PCActionTypes.CLOUD_UPDATE.getActionTypeValue());
		return toUserElement(clusterId, updatedUser);
	}

	@Override
	public String getDelegatedAdminMailForUser(Cloud cloud, UserElement userElement) {
		User user = userDao.getUserByName(cloud.getCloudId(), userElement.getUserName());
		List<String> userPolicies = new ArrayList<String>();
		// Policy names come from the element, except Gmail and Google Drive, which come from the
		// stored user.
		for (String policyName : Arrays.asList(userElement.getPolicyName(), userElement.getSyncPolicyName(),
				userElement.getOneDrivePolicyName(), userElement.getExchangePolicyName(),
				userElement.getSpPolicyName(), user == null ? null : user.getGmailPolicyName(),
				user == null ? null : user.getGdrivePolicyName())) {
			if (!StringUtils.isEmpty(policyName)) {
				userPolicies.add(policyName);
			}
		}
		List<String> mails = new ArrayList<String>();
		// Collects the distinct e-mails of delegated admins who manage any of the user's policies.
		// Example: admins with mails m1 and m2, both managing P, give "m1,m2"; no match gives
		// null.
		for (User admin : getAllDelegatedAdmins(cloud.getCloudId(), cloud.getCloudName())) {
			if (!StringUtils.isEmpty(admin.getEmailId()) && !Collections.disjoint(managedPolicies(admin), userPolicies)
					&& !mails.contains(admin.getEmailId())) {
				mails.add(admin.getEmailId());
			}
		}
		return mails.isEmpty() ? null : StringUtils.join(mails, ",");
	}

	@Override
	public void autoDeviceBlockBasedOnPolicy(Cloud cloud) {
		int cloudId = cloud.getCloudId();
		for (BackupPolicy policy : backupPolicyDao.getAllBackupPolicies(cloudId)) {
			// Policies with zero or negative days are skipped. Example: with 30 days and the
			// current time on day 100, a device last heard on day 69 is blocked and one last heard
			// on day 71 is not.
			if (policy.getAutoBlockDeviceAfterDays() <= 0) {
				continue;
			}
			for (DeviceBackupOverView overView : staleOverviews(cloudId, policy.getPolicyName(),
					policy.getAutoBlockDeviceAfterDays(), false)) {
				deviceDao.blockUnblockDevice(cloudId, cloud.getCloudName(), overView.getDeviceUUID(), true);
				deviceDao.updateDeviceStatusInOverview(cloudId, overView.getDeviceUUID(), true);
				saveAudit(cloudId, "blocked the device, not heard from for " + policy.getAutoBlockDeviceAfterDays()
						+ " days", "AUTO", overView.getDeviceName(), policy.getPolicyName(),
						PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
				logger.debug("auto blocked device " + overView.getDeviceUUID());
			}
		}
	}

	@Override
	public void autoDeviceDeleteBasedOnPolicy(Cloud cloud) {
		int cloudId = cloud.getCloudId();
		for (BackupPolicy policy : backupPolicyDao.getAllBackupPolicies(cloudId)) {
			// The same age rule as auto blocking, but applied to blocked devices. Each device is
			// reloaded first, and devices that are gone or already deleted are skipped.
			if (policy.getAutoDeleteDeviceAfterDays() <= 0) {
				continue;
			}
			for (DeviceBackupOverView overView : staleOverviews(cloudId, policy.getPolicyName(),
					policy.getAutoDeleteDeviceAfterDays(), true)) {
				Device device = deviceDao.getDeviceFromDbInfoByUUID(cloudId, cloud.getCloudName(),
						overView.getDeviceUUID());
				if (device == null || device.isDeleted()) {
					continue;
				}
				device.setDeleted(true);
				device.setLastModifiedTimestamp(System.currentTimeMillis());
				deviceDao.updateDeviceInfo(cloudId, cloud.getCloudName(), device);
				deviceDao.updatedeviceInfoInDeviceBkpOverview(cloudId, device);
				saveAudit(cloudId, "deleted the blocked device, not heard from for "
						+ policy.getAutoDeleteDeviceAfterDays() + " days", "AUTO", device.getDeviceName(),
						policy.getPolicyName(), PCActionTypes.DEVICE_DELETE.getActionTypeValue());
				logger.debug("auto deleted device " + device.getDeviceUUID());
			}
		}
	}

	/**
	 * The policy's devices, blocked or not as asked and not deleted, last heard from more than the days ago.
	 */
	private List<DeviceBackupOverView> staleOverviews(int cloudId, String policyName, int days, boolean blocked) {
		long limit = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
		List<DeviceBackupOverView> overViews = new ArrayList<DeviceBackupOverView>();
		for (DeviceBackupOverView overView : deviceDao.getAllDeviceBkpOverviewsForPolicyNames(cloudId,
				Arrays.asList(policyName))) {
			if (overView.isDeviceBolcked() == blocked && !overView.isDeviceDeleted()
					&& overView.getLastHeardTime() > 0 && overView.getLastHeardTime() < limit) {
				overViews.add(overView);
			}
		}
		return overViews;
	}

	@Override
	public List<User> getUsersForDataMigration(int cloudId) {
		return userDao.findUsers(cloudId,
				new UserDao.UserFilter().field("dataMigrationStatus", DATA_MIGRATION_STARTED), -1);
	}

	@Override
	public List<UserElement> getAllBlockedUsersForDataMigration(int pageNumber, int cloudId) {
		return toUserElements(cloudId, userDao.findUsers(cloudId,
				new UserDao.UserFilter().statuses(Arrays.asList(PCHelperConstant.USER_STATUS.BLOCKED.name())),
				pageNumber));
	}

	@Override
	public boolean startMigration(int clusterId, String username, String cloudName) {
		User user = userDao.getUserInfoByName(clusterId, username);
		// Starts only for an existing user who is inactive and not already started. The folder
		// name is cleared until updateMigrationStatusAndFolderName sets it together with the
		// completed status.
		if (user == null || user.isActive() || user.getDataMigrationStatus() == DATA_MIGRATION_STARTED) {
			logger.debug("data migration not started for " + username);
			return false;
		}
		user.setDataMigrationStatus(DATA_MIGRATION_STARTED);
		user.setDataMigrationFolderName(null);
		user.setLastModifiedTimestamp(String.valueOf(System.currentTimeMillis()));
		userDao.updateUser(clusterId, cloudName, user);
		return true;
	}

	@Override
	public void updateMigrationStatusAndFolderName(int clusterId, String userName, String path) {
		User user = userDao.getUserByName(clusterId, userName);
		if (user == null) {
			throw new BaseException(USER_NOT_FOUND, 404);
		}
		user.setDataMigrationStatus(DATA_MIGRATION_COMPLETED);
		user.setDataMigrationFolderName(path);
		userDao.updateUser(clusterId, "", user);
	}

	@Override
	public void updateTargetStatus(int clusterId, boolean isDeleted, int status, String userName) {
		User user = userDao.getUserByName(clusterId, userName);
		if (user == null) {
			throw new BaseException(USER_NOT_FOUND, 404);
		}
		user.setTargetDeleted(isDeleted);
		user.setTargetStatus(status);
		userDao.updateUser(clusterId, "", user);
	}

	@Override
	public void updateMailBoxFailStatus(int clusterId, String userName, boolean isMailBoxexFailed,
			int exchangeFailedReason) {
		User user = userDao.getUserInfoByName(clusterId, userName);
		if (user == null) {
			throw new BaseException(USER_NOT_FOUND, 404);
		}
		user.setMailBoxFailed(isMailBoxexFailed);
		// The failure reason is kept only while the mailbox is marked failed; clearing the failure
		// stores reason 0.
		user.setExchangeFailedReason(isMailBoxexFailed ? exchangeFailedReason : 0);
		userDao.updateUser(clusterId, "", user);
	}

	@Override
	public boolean createUserWithoutExcel(CloudLicenseTo cloudLicenseTo, int cloudId, int pageNumber,
			List<String> policyNameGroupsForReadOnlyUser, boolean isSyncPage, String policyBundleName,
			HttpServletResponse response) {
		UserDao.UserFilter filter = usersWithoutDeviceFilter(cloudId, policyNameGroupsForReadOnlyUser, isSyncPage,
				policyBundleName);
		List<User> users = new ArrayList<User>();
		// Reads page after page, starting from the given page (a negative one becomes 0), until an
		// empty page comes back. Pages before pageNumber are not included.
		for (int page = Math.max(pageNumber, 0);; page++) {
			List<User> pageOfUsers = userDao.findUsers(cloudId, filter, page);
			if (pageOfUsers.isEmpty()) {
				break;
			}
			users.addAll(pageOfUsers);
		}
		// An empty result returns false and writes no file.
		if (users.isEmpty()) {
			logger.debug("No users without devices.....");
			return false;
		}
		return writeExcel(cloudLicenseTo.getCloud(), "Users Without Devices", "Users_Without_Devices",
				userRows(users), response);
	}

	@Override
	public boolean createExcelForUsers(CloudLicenseTo cloudLicenseTo, int cloudId, String cloudName, User user,
			boolean isSyncPage, boolean isBackup, HttpServletResponse response) {
		UserDao.UserFilter filter = new UserDao.UserFilter().policyNames(managedPolicies(user));
		if (isSyncPage) {
			filter.field("syncEnabled", true);
		}
		if (isBackup) {
			filter.field("backupEnabled", true);
		}
		List<User> users = userDao.findUsers(cloudId, filter, -1);
		if (users.isEmpty()) {
			logger.debug("No users found.....");
			return false;
		}
		boolean created = writeExcel(cloudLicenseTo.getCloud(), "Users", "Users_Export", userRows(users), response);
		// An audit entry is made only when the upload returned a URL.
		if (created) {
			saveAudit(cloudId, "exported the users", user == null ? "" : user.getUserName(), "", "Portal",
					PCActionTypes.CLOUD_UPDATE.getActionTypeValue());
		}
		return created;
	}

	@Override
	public boolean createExcelforSoftBlockUsers(int clusterId, User user, Cloud cloud, HttpServletResponse response) {
		List<User> users = userDao.findUsers(clusterId, new UserDao.UserFilter().policyNames(managedPolicies(user))
				.field("softBlockEnabled", true), -1);
		if (users.isEmpty()) {
			logger.debug("No soft blocked users.....");
			return false;
		}
		List<List<String>> rows = userRows(users);
		// userRows returns mutable rows, so the extra column is added in place. Row i+1 belongs to
		// users[i] because row 0 is the header.
		rows.get(0).add("Soft Blocked On");
		for (int i = 0; i < users.size(); i++) {
			long softBlockedTime = users.get(i).getSoftBlockedTime();
			rows.get(i + 1).add(softBlockedTime > 0 ? new Date(softBlockedTime).toString() : "");
		}
		return writeExcel(cloud, "Soft Blocked Users", "Soft_Blocked_Users", rows, response);
	}

	@Override
	public void autoDeleteUser(Cloud cloud) {
		int cloudId = cloud.getCloudId();
		CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
		if (cloudProperties == null || cloudProperties.getAutoDeleteBlockedUserAfterDays() <= 0) {
			return;
		}
		// Non-admin blocked users are soft-deleted once their last modified time is older than the
		// configured number of days. Example: with 30 days, a user last modified 31 days ago is
		// deleted and one modified 29 days ago is kept.
		long limit = System.currentTimeMillis()
				- TimeUnit.DAYS.toMillis(cloudProperties.getAutoDeleteBlockedUserAfterDays());
		for (User user : userDao.findUsers(cloudId,
				new UserDao.UserFilter().statuses(Arrays.asList(PCHelperConstant.USER_STATUS.BLOCKED.name()))
						.field("admin", false), -1)) {
			long blockedSince = toMillis(user.getLastModifiedTimestamp());
			// A missing or unparsable timestamp becomes 0 and is skipped, as are users under legal
			// hold. blockOrUnblockUser stamps the last modified time when blocking, but other
			// updates stamp it too.
			if (blockedSince <= 0 || blockedSince >= limit || isUserUnderLegalHoldForUserName(cloudId, user.getUserName())) {
				continue;
			}
			markUserAsDelete(cloudId, cloud.getCloudName(), user.getUserName(), "AUTO", cloud, null);
			logger.debug("auto deleted user " + user.getUserName());
		}
	}

	@Override
	public void autoBlockSoftBlockedUsers(Cloud cloud) {
		int cloudId = cloud.getCloudId();
		CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
		// Uses the configured grace period when it is positive, otherwise
		// DEFAULT_SOFT_BLOCK_GRACE_DAYS.
		int graceDays = cloudProperties != null && cloudProperties.getSoftBlockGracePeriodInDays() > 0
				? cloudProperties.getSoftBlockGracePeriodInDays()
				: DEFAULT_SOFT_BLOCK_GRACE_DAYS;
		long limit = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(graceDays);
		for (User user : userDao.findUsers(cloudId, new UserDao.UserFilter().field("softBlockEnabled", true), -1)) {
			if (user.getSoftBlockedTime() <= 0 || user.getSoftBlockedTime() >= limit) {
				continue;
			}
			// Blocks the user fully, with both the active and soft block flags false. This also
			// clears the soft block time to 0, so the user is not picked again.
			blockOrUnblockUser(cloudId, user.getUserName(), false, false);
			saveAudit(cloudId, "blocked the soft blocked user after " + graceDays + " days", "AUTO",
					user.getUserName(), "Portal", PCActionTypes.AAD_USER_BLOCKED.getActionTypeValue());
			logger.debug("auto blocked soft blocked user " + user.getUserName());
		}
	}

	@Override
	public void removeExcessLicense(Cloud cloud) {
		// A cloud whose isUnlimited is 1 keeps every licence. Otherwise each of the six products
		// is cut down to its allowance.
		if (cloud.getIsUnlimited() == 1) {
			return;
		}
		int cloudId = cloud.getCloudId();
		removeExcess(cloudId, "backupEnabled", cloud.getNoOfBackupUsersAllowed());
		removeExcess(cloudId, "syncEnabled", cloud.getNoOfSyncUsersAllowed());
		removeExcess(cloudId, "onedriveBkpEnabled", cloud.getNoOfOneDriveUsersAllowed());
		removeExcess(cloudId, "exchangeBkpEnabled", cloud.getNoOfExchangeUsersAllowed());
		removeExcess(cloudId, "gmailBkpEnabled", cloud.getNoOfGmailUsersAllowed());
		removeExcess(cloudId, "gdriveBkpEnabled", cloud.getNoOfGdriveUsersAllowed());
	}

	@Override
	public List<User> getExistingSites(int cloudId) {
		return userDao.findUsers(cloudId, new UserDao.UserFilter().field("site", true), -1);
	}

	@Override
	public List<UserElement> getExistingSites(int clusterId, int pageNumber) {
		return toUserElements(clusterId,
				userDao.findUsers(clusterId, new UserDao.UserFilter().field("site", true), pageNumber));
	}

	@Override
	public long countOfPresentSite(int cloudId, boolean isDeleted) {
		return userDao.countUsers(cloudId, new UserDao.UserFilter().deleted(isDeleted).field("site", true));
	}

	@Override
	public User getSiteByName(int cloudId, String siteName) {
		User user = userDao.getUserInfoByName(cloudId, siteName);
		// A user of that name who is not a site gives null.
		return user != null && user.isSite() ? user : null;
	}

	@Override
	public User getUserBySiteId(int cloudId, String rootId) {
		return userDao.getUserBySiteId(cloudId, rootId);
	}

	@Override
	public SiteElement getExistingSiteElement(int clusterId) {
		SharePointProperties sharePointProperties = settingsDao.getSharePointProperties(clusterId);
		if (sharePointProperties == null) {
			return null;
		}
		SiteElement siteElement = new SiteElement();
		siteElement.setPolicyName(sharePointProperties.getDefaultSpPolicyName());
		siteElement.setAutoMigrationEnabled(sharePointProperties.isAutoMigrationEnabled());
		return siteElement;
	}

	@Override
	public void createSite(int cloudId, User user) {
		User existing = userDao.getUserByName(cloudId, user.getUserName());
		// 409 when a record of that name exists and is not deleted. The given entity is changed in
		// place and saved as an active SharePoint site.
		if (existing != null && !existing.isDeleted()) {
			throw new BaseException("Site already exists", 409);
		}
		user.setSite(true);
		user.setSharePointBkpEnabled(true);
		user.setActive(true);
		user.setDeleted(false);
		user.setCreatedTimestamp(String.valueOf(System.currentTimeMillis()));
		userDao.saveUser(cloudId, "", user);
	}

	@Override
	public int createUserSite(Cloud cloud, SiteElement siteElement, String userName) {
		int cloudId = cloud.getCloudId();
		// A site already found by id or name is only remapped, with no licence check. A new site
		// needs the SharePoint check to pass; otherwise that check's code is returned.
		User site = findSite(cloudId, siteElement);
		if (site != null) {
			mapSite(cloudId, site, siteElement, userName);
			return LICENSE_VALID;
		}
		int code = deviceAndUserSecurityService.validateSPUserRestrictions(cloudId, cloud);
		if (code != LICENSE_VALID) {
			logger.debug("site limit reached, code " + code);
			return code;
		}
		if (StringUtils.isEmpty(siteElement.getSiteName())) {
			throw new BaseException("Site name is missing", 400);
		}
		// The DAO creates the record. The site flag and policy are then set on it and saved with a
		// second update.
		site = userDao.createUserSite(cloudId, siteElement.getSiteName(), siteElement.getSiteId());
		site.setSite(true);
		site.setSpPolicyName(siteElement.getPolicyName());
		userDao.updateUser(cloudId, cloud.getCloudName(), site);
		saveAudit(cloudId, "added a SharePoint Online site", userName, siteElement.getSiteName(), "Portal",
				PCActionTypes.USER_CREATE.getActionTypeValue());
		return LICENSE_VALID;
	}

	@Override
	public void updateSiteMapping(int cloudId, SiteElement siteElement, String userName) {
		User site = findSite(cloudId, siteElement);
		if (site == null) {
			throw new BaseException("Site not found.", 404);
		}
		mapSite(cloudId, site, siteElement, userName);
	}

	/** The site user of the element's site id or, failing that, of its site name. */
	private User findSite(int cloudId, SiteElement siteElement) {
		User site = StringUtils.isEmpty(siteElement.getSiteId()) ? null
				: userDao.getUserBySiteId(cloudId, siteElement.getSiteId());
		return site != null ? site : getSiteByName(cloudId, siteElement.getSiteName());
	}

	/** Maps the site to the element's SharePoint policy. */
	private void mapSite(int cloudId, User site, SiteElement siteElement, String userName) {
		site.setSpPolicyName(siteElement.getPolicyName());
		site.setLastModifiedTimestamp(String.valueOf(System.currentTimeMillis()));
		userDao.updateUser(cloudId, "", site);
		// The device overviews are refreshed with the site's new policy.
		deviceDao.updateUserInfoInDeviceBkpOverview(cloudId, site);
		saveAudit(cloudId, "mapped the SharePoint Online site to policy " + siteElement.getPolicyName(), userName,
				site.getUserName(), "Portal", PCActionTypes.CLOUD_UPDATE.getActionTypeValue());
	}

	@Override
	public void removeUserbyID(int clusterId, String userODBId) {
		userDao.removeUserbyID(clusterId, userODBId);
	}

	@Override
	public void deleteSPToken(int cloudId, String siteId) {
		userDao.deleteSPToken(cloudId, siteId);
	}

	public void deleteODToken(int cloudId, String deviceUUID) {
		userDao.deleteODToken(cloudId, deviceUUID);
	}

	public void deleteMailToken(int cloudId, String userName) {
		userDao.deleteMailToken(cloudId, userName);
	}

	@Override
	public List<User> getExistingGraphUsers(int cloudId, String cloudName) {
		// Graph users are the users whose migratedBy is GRAPH, the value createGraphUser sets.
		return userDao.findUsers(cloudId, new UserDao.UserFilter().field("migratedBy", GRAPH_MIGRATION), -1);
	}

	@Override
	public void createGraphUser(int cloudId, User user, String cloudName) {
		User existing = userDao.getUserByName(cloudId, user.getUserName());
		// A duplicate that is not deleted is ignored: the method logs and returns without error.
		if (existing != null && !existing.isDeleted()) {
			logger.debug("graph user " + user.getUserName() + " already exists");
			return;
		}
		user.setMigratedBy(GRAPH_MIGRATION);
		user.setActive(true);
		user.setDeleted(false);
		user.setCreatedTimestamp(String.valueOf(System.currentTimeMillis()));
		userDao.saveUser(cloudId, cloudName, user);
	}

	@Override
	public GraphUserElement getExistingGraphUserElement(int clusterId, String cloudName) {
		MSGraphUserProperties graphUserProperties = settingsDao.getMSGraphUserProperties(clusterId);
		if (graphUserProperties == null) {
			return null;
		}
		GraphUserElement graphUserElement = new GraphUserElement();
		BeanUtils.copyProperties(graphUserProperties, graphUserElement);
		return graphUserElement;
	}

	@Override
	public int createGraphUser(int clusterId, GraphUserElement graphUserElement, String userName, String productType) {
		Cloud cloud = cloudDao.getCloudById(clusterId);
		if (cloud == null) {
			throw new BaseException("Cloud not found.", 404);
		}
		// The product is Exchange when productType equals "Exchange" in any case, and OneDrive
		// otherwise. Nothing is done without auto migration or a default policy name.
		boolean exchange = "Exchange".equalsIgnoreCase(productType);
		String flag = exchange ? "exchangeBkpEnabled" : "onedriveBkpEnabled";
		String policyName = exchange ? graphUserElement.getDefaultExchangePolicyName()
				: graphUserElement.getDefaultOdbPolicyName();
		boolean autoMigration = exchange ? graphUserElement.isExAutoMigrationEnabled()
				: graphUserElement.isOdbAutoMigrationEnabled();
		if (!autoMigration || StringUtils.isEmpty(policyName)) {
			return LICENSE_VALID;
		}
		int enabled = 0;
		for (User user : getExistingGraphUsers(clusterId, cloud.getCloudName())) {
			if (exchange ? user.isExchangeBkpEnabled() : user.isOnedriveBkpEnabled()) {
				continue;
			}
			// The licence is checked before each user. When the check fails before the fourth
			// user, the three already enabled stay enabled and the failing code is returned.
			int code = exchange ? deviceAndUserSecurityService.validateExchangeUserRestrictions(clusterId, cloud)
					: deviceAndUserSecurityService.validateOnedriveUserRestrictions(clusterId, cloud);
			if (code != LICENSE_VALID) {
				logger.debug(flag + " user limit reached after " + enabled + " users");
				return code;
			}
			if (exchange) {
				user.setExchangeBkpEnabled(true);
				user.setExchangePolicyName(policyName);
			} else {
				user.setOnedriveBkpEnabled(true);
				user.setOneDrivePolicyName(policyName);
			}
			userDao.updateUser(clusterId, cloud.getCloudName(), user);
			enabled++;
		}
		if (enabled > 0) {
			saveAudit(clusterId, "enabled " + productType + " backup for " + enabled + " users", userName, "",
					"Portal", PCActionTypes.CLOUD_UPDATE.getActionTypeValue());
		}
		return LICENSE_VALID;
	}

	@Override
	public MSGraphUserProperties getMSGraphUserProperties(int clusterId) {
		return settingsDao.getMSGraphUserProperties(clusterId);
	}

	@Override
	public void saveMSGraphUserProperties(int clusterId, GraphUserElement graphUserElement) {
		MSGraphUserProperties graphUserProperties = new MSGraphUserProperties();
		BeanUtils.copyProperties(graphUserElement, graphUserProperties);
		settingsDao.saveMSGraphUserProperties(clusterId, graphUserProperties);
	}

	@Override
	public void removeMSGraphFromDiscovery(int clusterId, String tenantName, String clientId) {
		MSAppSetting msAppSetting = aadDao.getMSAppSettingsDetails(clusterId);
		// Acts only when the cloud's Microsoft app has the given client id. Auto migration is then
		// switched off for both products, and users already created are left as they are.
		if (msAppSetting == null || clientId == null || !clientId.equals(msAppSetting.getClientId())) {
			logger.debug("no Microsoft Graph app " + clientId + " for tenant " + tenantName);
			return;
		}
		MSGraphUserProperties graphUserProperties = settingsDao.getMSGraphUserProperties(clusterId);
		if (graphUserProperties != null) {
			graphUserProperties.setExAutoMigrationEnabled(false);
			graphUserProperties.setOdbAutoMigrationEnabled(false);
			settingsDao.saveMSGraphUserProperties(clusterId, graphUserProperties);
		}
		logger.debug("Microsoft Graph discovery stopped for tenant " + tenantName);
	}

	@Override
	public SharePointProperties getSharePointProperties(int clusterId) {
		return settingsDao.getSharePointProperties(clusterId);
	}

	@Override
	public GmailProperties getGmailProperties(int clusterId) {
		return settingsDao.getGmailProperties(clusterId);
	}

	@Override
	public MSAppSetting getMSAppSettingsDetails(int clusterId) {
		return aadDao.getMSAppSettingsDetails(clusterId);
	}

	@Override
	public TenantConsentStatus saveTenantStatus(int clusterId, TenantConsentStatus tenantSatus, boolean idpConsented,
			boolean m365Consented) {
		TenantConsentStatus saved = settingsDao.getTenantConsentStatus(clusterId);
		if (saved != null) {
			// Merges the new status with the stored one. These four flags are ORed, so through
			// this method a flag that is true stays true. Example: stored ssoAppConsented true
			// with a new value of false gives true.
			tenantSatus.setAssetsConfigured(tenantSatus.isAssetsConfigured() || saved.isAssetsConfigured());
			tenantSatus.setDeviceConfigured(tenantSatus.isDeviceConfigured() || saved.isDeviceConfigured());
			tenantSatus.setEwsAppConsented(tenantSatus.isEwsAppConsented() || saved.isEwsAppConsented());
			tenantSatus.setSsoAppConsented(tenantSatus.isSsoAppConsented() || saved.isSsoAppConsented());
			// The stored tenant id and its updated flag are kept only when the new tenant id is
			// empty.
			if (StringUtils.isEmpty(tenantSatus.getTenantId())) {
				tenantSatus.setTenantId(saved.getTenantId());
				tenantSatus.setTenantIdUpdated(saved.isTenantIdUpdated());
			}
		}
		if (idpConsented) {
			tenantSatus.setSsoAppConsented(true);
		}
		if (m365Consented) {
			tenantSatus.setMsAppConsented(true);
		}
		return settingsDao.saveTenantConsentStatus(clusterId, tenantSatus);
	}

	@Override
	public TenantConsentStatus findTenantConsentStatus(int clusterId) {
		return settingsDao.getTenantConsentStatus(clusterId);
	}

	@Override
	public void updateTenantConsentStatusForAssetsConfigured(Cloud cloud, TenantConsentStatus tenantSatus) {
		// Uses the given status, or the stored one, or a new blank status, and saves it with
		// assetsConfigured set.
		TenantConsentStatus status = tenantSatus != null ? tenantSatus
				: settingsDao.getTenantConsentStatus(cloud.getCloudId());
		if (status == null) {
			status = new TenantConsentStatus();
		}
		status.setAssetsConfigured(true);
		settingsDao.saveTenantConsentStatus(cloud.getCloudId(), status);
	}

	@Override
	public void updateTenantStatusDeviceConfigured(int clusterId) {
		TenantConsentStatus status = settingsDao.getTenantConsentStatus(clusterId);
		if (status == null) {
			status = new TenantConsentStatus();
		}
		status.setDeviceConfigured(true);
		settingsDao.saveTenantConsentStatus(clusterId, status);
	}

	@Override
	public void resetTenantStatus(Cloud cloud, TenantConsentStatus tenantSatus) {
		// Clears every flag and sets the tenant id to an empty string. This is the only method in
		// this class that turns the ORed consent flags back off.
		tenantSatus.setAssetsConfigured(false);
		tenantSatus.setDeviceConfigured(false);
		tenantSatus.setMsAppConsented(false);
		tenantSatus.setEwsAppConsented(false);
		tenantSatus.setSsoAppConsented(false);
		tenantSatus.setTenantIdUpdated(false);
		tenantSatus.setTenantId("");
		settingsDao.saveTenantConsentStatus(cloud.getCloudId(), tenantSatus);
		logger.debug("tenant consent status reset for cloud " + cloud.getCloudName());
	}

	@Override
	public boolean isDeviceRegistered(int clusterId) {
		return deviceDao.getAllDeviceCount(clusterId, null) > 0;
	}

	@Override
	public void updateSMBUserLicense(int clusterId, User user) {
		applySMBLicense(clusterId, user);
		user.setLastModifiedTimestamp(String.valueOf(System.currentTimeMillis()));
		User updatedUser = userDao.updateUser(clusterId, "", user);
		if (updatedUser != null) {
			deviceDao.updateUserInfoInDeviceBkpOverview(clusterId, updatedUser);
		}
	}

	@Override
	public int validateExchangeUserRestrictions(int clusterId, Cloud cloud) {
		return deviceAndUserSecurityService.validateExchangeUserRestrictions(clusterId, cloud);
	}

	@Override
	public int validateODBUserRestrictions(int clusterId, Cloud cloud) {
		return deviceAndUserSecurityService.validateOnedriveUserRestrictions(clusterId, cloud);
	}

	@Override
	public int validateBackupUserRestrictionsByPolicy(int cloudId, String createdByUserTag, User createdByUser) {
		// Counts seats within the creating admin's policies. The server variant below counts
		// server users only.
		return validateSeatsByPolicy(existingCloud(cloudId), createdByUserTag, createdByUser, false);
	}

	@Override
	public int validateBackupServerRestrictionsByPolicy(int cloudId, String createdByUserTag, User createdByUser) {
		return validateSeatsByPolicy(existingCloud(cloudId), createdByUserTag, createdByUser, true);
	}

	/** The cloud with this id; 404 when there is none. */
	private Cloud existingCloud(int cloudId) {
		Cloud cloud = cloudDao.getCloudById(cloudId);
		if (cloud == null) {
			throw new BaseException("Cloud not found.", 404);
		}
		return cloud;
	}

	@Override
	public List<DeviceBackupOverView> getAllOverviewsBasedOnProductType(int cloudId, String productType) {
		String deviceType = deviceType(productType);
		List<DeviceBackupOverView> overViews = new ArrayList<DeviceBackupOverView>();
		for (DeviceBackupOverView overView : deviceDao.getAllOverviews(cloudId)) {
			// An unknown product gives a null device type, and then every overview is returned.
			if (deviceType == null || deviceType.equalsIgnoreCase(overView.getDeviceType())) {
				overViews.add(overView);
			}
		}
		return overViews;
	}

	@Override
	public void blockOrUnblockUser(int cloudId, String userName, boolean activeStatus, boolean isUserSoftBlocked) {
		User user = userDao.getUserInfoByName(cloudId, userName);
		if (user == null) {
			throw new BaseException(USER_NOT_FOUND, 404);
		}
		// activeStatus false blocks the user. A soft block stamps the current time; otherwise the
		// stamp is cleared to 0. The overview status follows activeStatus.
		user.setActive(activeStatus);
		user.setSoftBlockEnabled(isUserSoftBlocked);
		user.setSoftBlockedTime(isUserSoftBlocked ? System.currentTimeMillis() : 0L);
		user.setLastModifiedTimestamp(String.valueOf(System.currentTimeMillis()));
		userDao.updateUser(cloudId, "", user);
		deviceDao.updateUserStatusInDeviceBkpOverview(cloudId, user.getUserName(), activeStatus);
	}

	@Override
	public void updateUserStatusInDeviceBkpOverview(int cloudId, String userName, Boolean userStatus) {
		boolean active;
		// A null status is worked out from the stored user: active and not deleted.
		if (userStatus != null) {
			active = userStatus;
		} else {
			User user = userDao.getUserByName(cloudId, userName);
			if (user == null) {
				throw new BaseException(USER_NOT_FOUND, 404);
			}
			active = user.isActive() && !user.isDeleted();
		}
		deviceDao.updateUserStatusInDeviceBkpOverview(cloudId, userName, active);
	}

	@Override
	public List<UserDeviceAccessControl> getUserDevicesAssignedTo(int cloudId, String cloudName, String deviceName) {
		List<UserDeviceAccessControl> accessControls = new ArrayList<UserDeviceAccessControl>();
		for (Device device : deviceDao.getAllUserByDeviceName(cloudId, deviceName)) {
			accessControls.addAll(deviceDao.getUserDeviceAccessControl(cloudId, device.getId()));
		}
		return accessControls;
	}

	@Override
	public void revokeAssignedDevicesBack(int cloudId, String cloudName,
			List<UserDeviceAccessControl> userDeviceAccessControls, String revokedBy) {
		if (userDeviceAccessControls == null) {
			return;
		}
		for (UserDeviceAccessControl accessControl : userDeviceAccessControls) {
			// The access is deleted before the device and user are looked up for the audit. A
			// missing device or user is still revoked and audited, with an empty name.
			deviceDao.deleteUserDeviceAccess(cloudId, accessControl.getDeviceFK(), accessControl.getUserFK());
			Device device = deviceDao.getDeviceById(cloudId, accessControl.getDeviceFK());
			User user = accessControl.getUserFK() == null ? null
					: userDao.getUserInfo(cloudId, accessControl.getUserFK().toString());
			saveAudit(cloudId, "revoked the access to the device " + (device == null ? "" : device.getDeviceName()),
					revokedBy, user == null ? "" : user.getUserName(), "Portal",
					PCActionTypes.DEVICE_UPDATE.getActionTypeValue());
		}
	}

	@Override
	public List<UserDeviceAccessControl> getUserDeviceAccessControlByUserID(int cloudId, ObjectId id) {
		return deviceDao.getUserDeviceAccessControlByUserID(cloudId, id);
	}

	@Override
	public List<UserDeviceAccessControl> getUserDeviceAccessControlByDeviceID(int cloudId, ObjectId id) {
		return deviceDao.getUserDeviceAccessControl(cloudId, id);
	}

	@Override
	public void revokeAlldevicesassigned(String cloudName, String revokedBy, String targetUserName, Cloud cloud,
			int cloudId) {
		User targetUser = userDao.getUserByName(cloudId, targetUserName);
		if (targetUser == null) {
			throw new BaseException(USER_NOT_FOUND, 404);
		}
		revokeAssignedDevicesBack(cloudId, cloudName, getUserDeviceAccessControlByUserID(cloudId,
				targetUser.getUserId()), revokedBy);
	}

	@Override
	public List<UserDeviceCommentsElement> getComments(int clusterId, String deviceName, String userName, int pageNo) {
		List<UserDeviceCommentsElement> commentsElements = new ArrayList<UserDeviceCommentsElement>();
		for (UserDeviceComments comments : deviceDao.getComments(clusterId, deviceName, userName, pageNo)) {
			UserDeviceCommentsElement commentsElement = new UserDeviceCommentsElement();
			// The ObjectId id is left out of the copy and set afterwards as its string form, when
			// it is present.
			BeanUtils.copyProperties(comments, commentsElement, "id");
			if (comments.getId() != null) {
				commentsElement.setId(comments.getId().toString());
			}
			commentsElements.add(commentsElement);
		}
		return commentsElements;
	}

	@Override
	public boolean saveComments(int clusterId, UserDeviceComments comments) {
		// Blank comments, and comments missing a device or user name, are refused with false. Any
		// id on the input is cleared, and the current time is set before saving.
		if (comments == null || StringUtils.isBlank(comments.getComment())
				|| StringUtils.isEmpty(comments.getDeviceName()) || StringUtils.isEmpty(comments.getUserName())) {
			return false;
		}
		comments.setId(null);
		comments.setTimestamp(System.currentTimeMillis());
		deviceDao.saveComments(clusterId, comments);
		return true;
	}

	@Override
	public List<PortalBrandingItem> getBrandingItems(int cloudId) {
		return portalPropertiesDao.getBrandingItems(cloudId);
	}

	@Override
	public boolean isUserUnderLegalHoldForUserName(int cloudId, UserElement userElement) {
		if (userElement == null || userElement.getUserName() == null) {
			return false;
		}
		// True when the stored mapping's policy is on hold, or else when the backup policy named
		// in the element is.
		if (isUserUnderLegalHoldForUserName(cloudId, userElement.getUserName())) {
			return true;
		}
		BackupPolicy backupPolicy = userDao.getBackupPolicyByPolicyName(cloudId, userElement.getPolicyName());
		return backupPolicy != null && backupPolicy.isLegalHoldEnabled();
	}

	@Override
	public boolean isUserUnderLegalHoldForUserNameAndDevice(int clusterId, String userName, String deviceType) {
		User user = userDao.getUserByName(clusterId, userName);
		if (user == null) {
			return false;
		}
		// Reads the user's policy for the device's product. An office policy of that name decides
		// first, a backup policy second, and a missing name gives false.
		String policyName = policyNameOf(user, deviceType);
		if (StringUtils.isEmpty(policyName)) {
			return false;
		}
		OfficeBackupPolicy officeBackupPolicy = userDao.getOfficeBackupPolicyByPolicyName(clusterId, policyName);
		if (officeBackupPolicy != null) {
			return officeBackupPolicy.isLegalHoldEnabled();
		}
		BackupPolicy backupPolicy = userDao.getBackupPolicyByPolicyName(clusterId, policyName);
		return backupPolicy != null && backupPolicy.isLegalHoldEnabled();
	}

	@Override
	public boolean isLoggedInUserAllowedToChangeUserPassword(int cloudId, String userName, UserElement userElement,
			User user) {
		User targetUser = userDao.getUserInfoByName(cloudId, userName);
		if (targetUser == null || user == null) {
			return false;
		}
		// Directory users, meaning users with migratedBy set who are not local, are always
		// refused. Changing one's own password follows canUserChangePassword and is allowed when
		// the cloud has no properties.
		if (!StringUtils.isEmpty(targetUser.getMigratedBy()) && !targetUser.isLocalUser()) {
			logger.debug("password of directory user " + userName + " is kept by the directory");
			return false;
		}
		CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
		if (user.getUserName() != null && user.getUserName().equalsIgnoreCase(targetUser.getUserName())) {
			return cloudProperties == null || cloudProperties.isCanUserChangePassword();
		}
		if (user.isSuperAdmin()) {
			return true;
		}
		// Read-only admins, non-admins, or a cloud that forbids admin password changes are
		// refused. A restricted admin must share a policy with the target; for example, a
		// delegated admin of P1 may change a user whose Exchange policy is P1.
		if (!user.isAdmin() || user.isReadOnlyAdmin()
				|| (cloudProperties != null && !cloudProperties.isCanAdminChangeUserPassword())) {
			return false;
		}
		List<String> managed = managedPolicies(user);
		return managed == null || !Collections.disjoint(managed, Arrays.asList(targetUser.getPolicyName(),
				targetUser.getSyncPolicyName(), targetUser.getOneDrivePolicyName(), targetUser.getExchangePolicyName(),
				targetUser.getSpPolicyName(), targetUser.getGmailPolicyName(), targetUser.getGdrivePolicyName()));
	}

	@Override
	public void syncExistingUsersAttributes(Cloud cloud) {
		int cloudId = cloud.getCloudId();
		for (User user : userDao.getAllUsers(cloudId)) {
			// A user whose stored lower-case name no longer matches its name is saved again
			// through saveUser. Every user's info is then refreshed in the device overviews.
			if (user.getUserName() != null && !user.getUserName().toLowerCase().equals(user.getUserNameLowerCase())) {
				userDao.saveUser(cloudId, cloud.getCloudName(), user);
			}
			deviceDao.updateUserInfoInDeviceBkpOverview(cloudId, user);
		}
		logger.debug("user attributes synced for cloud " + cloud.getCloudName());
	}

	@Override
	public List<UserErrorReponse> createMultipleUsers(Cloud cloud, UserListElement listElement, String cloudName,
			String url, User user, HttpServletResponse response) throws Exception {
		List<UserErrorReponse> errors = new ArrayList<UserErrorReponse>();
		if (listElement == null || listElement.getUsers() == null) {
			return errors;
		}
		int cloudId = cloud.getCloudId();
		int created = 0;
		// The checks run in order and the first failure is reported with its code: missing name
		// 400, existing name or e-mail 409, then the backup and sync licence codes.
		for (UserElement userElement : listElement.getUsers()) {
			String failure = null;
			int code = 0;
			if (StringUtils.isEmpty(userElement.getUserName())) {
				failure = "User name is missing";
				code = 400;
			} else if (userDao.getUserInfoByName(cloudId, userElement.getUserName()) != null) {
				failure = "User already exists";
				code = 409;
			} else if (!StringUtils.isEmpty(userElement.getEmailId())
					&& userDao.checkIfEmailAlreadyExists(cloudId, userElement.getEmailId())) {
				failure = "Email already exists";
				code = 409;
			} else if (userElement.isBackupEnabled()
					&& (code = validateSeatsByPolicy(cloud, null, user, false)) != LICENSE_VALID) {
				failure = "Backup user limit reached";
			} else if (userElement.isSyncEnabled() && (code = deviceAndUserSecurityService
					.validateSyncUserRestrictions(cloudId, cloudName, cloud)) != LICENSE_VALID) {
				failure = "Sync user limit reached";
			}
			if (failure == null) {
				// Users are created one at a time, so each later seat check already counts the
				// users created before it.
				createUser(cloudId, user == null ? "" : user.getUserName(), userElement, cloudName, url, true, true);
				created++;
				continue;
			}
			UserErrorReponse error = new UserErrorReponse();
			error.setUserName(userElement.getUserName());
			error.setErrorCode(code);
			error.setErrorMessage(failure);
			errors.add(error);
		}
		logger.debug(created + " users created, " + errors.size() + " failed");
		// Any failure sets status 206, while the users that passed remain created.
		if (!errors.isEmpty()) {
			response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
		}
		return errors;
	}

	@Override
	public void sendCreateServerMail(Cloud cloud, String admin, String autoGenPassword, User userDetails,
			String userName) {
		// The generated password travels as the mail's body data to the user.
		sendMail(cloud, mailToUser("server-user-created", admin, userName, autoGenPassword, userDetails));
	}

	@Override
	public void sendMSPCreateUserMail(Cloud cloud, String admin, String firstName, User userDetails,
			String autoGenPassword) {
		// The greeting name is firstName, or the user name when firstName is empty. actionOn keeps
		// the user name.
		EmailProps email = mailToUser("msp-user-created", admin,
				StringUtils.isEmpty(firstName) ? userDetails.getUserName() : firstName, autoGenPassword, userDetails);
		email.setActionOn(userDetails.getUserName());
		sendMail(cloud, email);
	}

	@Override
	public void multipleUserBlockOrDeleteMail(Cloud cloud, String userName, int usercount, String email,
			String mspLicenseUsedOrSoftLimitExceeded, String isLoggedInUserBlacklisted, String createdByUserTag) {
		EmailProps emailProps = new EmailProps();
		emailProps.setAction("multiple-users-blocked-or-deleted");
		emailProps.setActionBy(userName);
		emailProps.setNoOfDevices(usercount);
		emailProps.setBodyData(mspLicenseUsedOrSoftLimitExceeded);
		emailProps.setActionOn(createdByUserTag);
		// Admins always receive this mail. The acting user is added when an e-mail is given and
		// isLoggedInUserBlacklisted does not parse as true; noOfDevices carries the user count.
		List<EmailRecipent> recipients = adminRecipients(cloud);
		if (!StringUtils.isEmpty(email) && !Boolean.parseBoolean(isLoggedInUserBlacklisted)) {
			EmailRecipent recipient = new EmailRecipent();
			recipient.setUserName(userName);
			recipient.setEmail(email);
			recipients.add(recipient);
		}
		emailProps.setRecipents(recipients);
		emailProps.setToAdmins(true);
		sendMail(cloud, emailProps);
	}

	@Override
	public void sendServerDeviceBlockDeleteEmail(Cloud cloud, String action, String actionBy, User user,
			String deviceName) {
		EmailProps email = new EmailProps();
		email.setAction(action);
		email.setActionBy(actionBy);
		email.setUserName(user.getUserName());
		email.setDeviceName(deviceName);
		// Sent to all admins, plus the user when the user has an e-mail address.
		List<EmailRecipent> recipients = adminRecipients(cloud);
		recipients.addAll(recipients(user));
		email.setRecipents(recipients);
		email.setToUser(true);
		email.setToAdmins(true);
		sendMail(cloud, email);
	}

	@Override
	public void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionBy,
			String actionOn, String actionUsing, long timestamp, int actionType) {
		// All audit writes in this class end here, through saveAudit and the two overloads below.
		AuditHistory audit = new AuditHistory();
		audit.setAction(action);
		audit.setActionByUserName(actionBy);
		audit.setActionOnObject(actionOn);
		audit.setActionUsingObject(actionUsing);
		audit.setTimestamp(timestamp);
		audit.setActionType(actionType);
		auditHistoryDao.saveAudit(cloudId, cloudName, audit);
	}

	@Override
	public void saveStatisticToDatabaseForUser(int cloudId, String userName, String deviceName, String deviceId,
			String productType, String details, long timestamp, int actionType) {
		// actionOn is the device name, with the id in brackets when one is given, e.g. "Laptop
		// (42)". A timestamp of zero or less is replaced by the current time.
		saveStatisticToDatabase(cloudId, "", details, userName,
				StringUtils.isEmpty(deviceId) ? deviceName : deviceName + " (" + deviceId + ")", productType,
				timestamp > 0 ? timestamp : System.currentTimeMillis(), actionType);
	}

	@Override
	public void saveStatisticToDatabase(int cloudId, String actionBy, String actionOn, String details,
			String actionUsing, int actionType) {
		// The arguments are reordered: details becomes the action text, followed by actionBy,
		// actionOn and actionUsing.
		saveStatisticToDatabase(cloudId, "", details, actionBy, actionOn, actionUsing, System.currentTimeMillis(),
				actionType);
	}

	// ---------------------------------------------------------------- helpers

	private UserElement toUserElement(int cloudId, User user) {
		// Adds the derived status and the group name; each call makes one group lookup.
		UserElement ue = new UserElement();
		BeanUtils.copyProperties(user, ue);
		ue.setShareEnabled(user.isShareEnabled());
		ue.setStatus(statusOf(user));
		Group userGroup = userGroupDao.getUserGroup(cloudId, user);
		if (userGroup != null) {
			ue.setUserGroup(userGroup.getGroupName());
		}
		return ue;
	}

	private List<UserElement> toUserElements(int cloudId, List<User> users) {
		List<UserElement> userElementList = new ArrayList<UserElement>();
		for (User user : users) {
			if (user != null) {
				userElementList.add(toUserElement(cloudId, user));
			}
		}
		return userElementList;
	}

	/** The names of the source's null properties and the given names, so a copy keeps the stored values. */
	private static String[] ignoredOnCopy(Object source, String... alsoIgnored) {
		BeanWrapper wrapper = new BeanWrapperImpl(source);
		List<String> names = new ArrayList<String>(Arrays.asList(alsoIgnored));
		for (PropertyDescriptor descriptor : wrapper.getPropertyDescriptors()) {
			String name = descriptor.getName();
			// Only readable properties are checked. Example: a request with a null emailId yields
			// ["passwdHash", "emailId", ...], so copyProperties leaves the stored e-mail in place.
			if (wrapper.isReadableProperty(name) && wrapper.getPropertyValue(name) == null) {
				names.add(name);
			}
		}
		return names.toArray(new String[0]);
	}

	private static String statusOf(User user) {
		// Deleted takes precedence over active here, so a record that is both deleted and active
		// is DELETED.
		if (user.isDeleted()) {
			return PCHelperConstant.USER_STATUS.DELETED.toString();
		}
		return user.isActive() ? PCHelperConstant.USER_STATUS.ACTIVE.toString()
				: PCHelperConstant.USER_STATUS.BLOCKED.toString();
	}

	private static List<String> userNames(List<User> users) {
		List<String> names = new ArrayList<String>();
		for (User user : users) {
			names.add(user.getUserName());
		}
		return names;
	}

	private static List<String> splitNames(String userNames) {
		List<String> names = new ArrayList<String>();
		if (userNames != null) {
			for (String name : userNames.split(",")) {
				// Names are trimmed, blanks are dropped and duplicates after trimming are removed,
				// keeping first-seen order. Example: " a, b,,a " gives [a, b].
				if (!StringUtils.isBlank(name) && !names.contains(name.trim())) {
					names.add(name.trim());
				}
			}
		}
		return names;
	}

	private static List<String> emptyToNull(List<String> values) {
		// Empty and null lists both become null, so the filter receives them the same way.
		return CollectionUtils.isEmpty(values) ? null : values;
	}

	/**
	 * The policies an admin is limited to (a delegated or read-only admin); null for an admin who sees every
	 * user.
	 */
	private static List<String> managedPolicies(User admin) {
		if (admin == null || admin.isSuperAdmin()) {
			return null;
		}
		List<String> policies = new ArrayList<String>();
		// Example: an admin with backup policies [P1] and sync policies [P2] gets [P1, P2].
		// Duplicates across the lists are kept.
		for (List<String> managed : Arrays.asList(admin.getBackupPoliciesAdmin(), admin.getSyncPoliciesAdmin(),
				admin.getOdbPoliciesAdmin(), admin.getGmailPoliciesAdmin(), admin.getGdrivePoliciesAdmin())) {
			if (managed != null) {
				policies.addAll(managed);
			}
		}
		// An admin who is not read-only and has no lists is unrestricted. A read-only admin with
		// no lists gets an empty list, not null.
		if (policies.isEmpty() && !admin.isReadOnlyAdmin()) {
			return null;
		}
		return policies;
	}

	private UserDao.UserFilter reportFilter(List<String> policyNamegroups, List<String> userNames,
			List<String> userStatuses, List<String> serverConfig, List<String> backupPlan) {
		UserDao.UserFilter filter = new UserDao.UserFilter().policyNames(emptyToNull(policyNamegroups))
				.userNames(emptyToNull(userNames)).statuses(emptyToNull(userStatuses)).planNames(emptyToNull(backupPlan));
		// Each server config name becomes its product flag; for example ["ODB", "Exchange"]
		// becomes [onedriveBkpEnabled, exchangeBkpEnabled].
		if (!CollectionUtils.isEmpty(serverConfig)) {
			List<String> flags = new ArrayList<String>();
			for (String config : serverConfig) {
				flags.add(productFlag(config));
			}
			filter.anyFlags(flags);
		}
		return filter;
	}

	private UserDao.UserFilter usersWithoutDeviceFilter(int cloudId, List<String> policyNames, boolean isSyncPage,
			String policyBundleName) {
		UserDao.UserFilter filter = new UserDao.UserFilter().policyNames(emptyToNull(policyNames))
				.excludedUserNames(userNamesWithDevices(cloudId, null));
		if (isSyncPage) {
			filter.field("syncEnabled", true);
		}
		if (!StringUtils.isEmpty(policyBundleName)) {
			filter.planNames(Arrays.asList(policyBundleName));
		}
		return filter;
	}

	/** Names of the users owning a device (not deleted) of the type, or of any type. */
	private List<String> userNamesWithDevices(int cloudId, String deviceType) {
		List<String> names = new ArrayList<String>();
		for (Map.Entry<String, List<Device>> entry : deviceDao.getAllDevicesByUser(cloudId).entrySet()) {
			for (Device device : entry.getValue()) {
				if (deviceType == null || deviceType.equalsIgnoreCase(device.getDeviceType())) {
					// One matching device is enough for a user, so each map key adds its name at
					// most once.
					names.add(entry.getKey());
					break;
				}
			}
		}
		return names;
	}

	private long countInPolicy(int cloudId, String flagField, String policyField, String policyName) {
		// Counts users that have the flag set and whose given policy field equals the one policy
		// name.
		return userDao.countUsers(cloudId, new UserDao.UserFilter().field(flagField, true)
				.policyNames(Arrays.asList(policyName)).policyFields(Arrays.asList(policyField)));
	}

	private int validateSeatsByPolicy(Cloud cloud, String createdByUserTag, User createdByUser, boolean servers) {
		int cloudId = cloud.getCloudId();
		if (cloud.getIsUnlimited() == 1) {
			return LICENSE_VALID;
		}
		// Counts active backup users in the creator's policies, or all such users when the creator
		// is unrestricted.
		UserDao.UserFilter filter = new UserDao.UserFilter().field("backupEnabled", true).field("active", true)
				.policyNames(managedPolicies(createdByUser)).policyFields(Arrays.asList("policyName"));
		if (servers) {
			filter.field("userType", User.TYPE.SERVER.name());
		}
		long present = userDao.countUsers(cloudId, filter);
		logger.debug(present + (servers ? " servers" : " backup users") + " of " + cloud.getNoOfBackupUsersAllowed()
				+ " allowed, created by " + createdByUserTag);
		// Example: with an allowance of 10, a count of 10 gives USER_LIMIT_REACHED and a count of
		// 9 gives LICENSE_VALID.
		return present >= cloud.getNoOfBackupUsersAllowed() ? USER_LIMIT_REACHED : LICENSE_VALID;
	}

	/** Takes the licence from the users created last when more users use a product than the cloud allows. */
	private void removeExcess(int cloudId, String flagField, long allowed) {
		List<User> users = userDao.findUsers(cloudId, new UserDao.UserFilter().field(flagField, true), -1);
		if (users.size() <= allowed) {
			return;
		}
		// Sorted newest first by creation time, so the newest users lose the licence. Example:
		// with an allowance of 3 and 5 users, the 2 newest lose it. Unparsable times count as 0,
		// sort last and keep the licence.
		Collections.sort(users, new Comparator<User>() {
			@Override
			public int compare(User u1, User u2) {
				return Long.compare(toMillis(u2.getCreatedTimestamp()), toMillis(u1.getCreatedTimestamp()));
			}
		});
		for (User user : users.subList(0, (int) (users.size() - allowed))) {
			// Any other field name falls to Google Drive. The only caller passes just these six
			// names.
			switch (flagField) {
			case "backupEnabled":
				user.setBackupEnabled(false);
				break;
			case "syncEnabled":
				user.setSyncEnabled(false);
				break;
			case "onedriveBkpEnabled":
				user.setOnedriveBkpEnabled(false);
				break;
			case "exchangeBkpEnabled":
				user.setExchangeBkpEnabled(false);
				break;
			case "gmailBkpEnabled":
				user.setGmailBkpEnabled(false);
				break;
			default:
				user.setGdriveBkpEnabled(false);
			}
			userDao.updateUser(cloudId, "", user);
			saveAudit(cloudId, "removed the excess " + flagField + " licence", "AUTO", user.getUserName(), "Portal",
					PCActionTypes.CLOUD_UPDATE.getActionTypeValue());
		}
	}

	/** The SMB licence: OneDrive and Exchange backup, with the cloud's default policies. */
	private void applySMBLicense(int cloudId, User user) {
		CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
		user.setOnedriveBkpEnabled(true);
		user.setExchangeBkpEnabled(true);
		// Policies the user already has are kept; the defaults fill in only the empty ones.
		if (cloudProperties != null && StringUtils.isEmpty(user.getOneDrivePolicyName())) {
			user.setOneDrivePolicyName(cloudProperties.getDefaultOdbPolicyName());
		}
		if (cloudProperties != null && StringUtils.isEmpty(user.getExchangePolicyName())) {
			user.setExchangePolicyName(cloudProperties.getDefaultExchangePolicyName());
		}
	}

	private void savePolicyMapping(int cloudId, String cloudName, User user) {
		UserBackupPolicyMapping userBackupPolicyMapping = new UserBackupPolicyMapping();
		if (user.isBackupEnabled()) {
			BackupPolicy backupPolicy = backupPolicyDao.getBackupPolicy(cloudId, cloudName, user.getPolicyName());
			if (backupPolicy != null) {
				userBackupPolicyMapping.setBackupPolicy(backupPolicy);
				userBackupPolicyMapping.setLastUpdatedTimeStamp(System.currentTimeMillis());
			}
		}
		if (user.isSyncEnabled() && !StringUtils.isEmpty(user.getSyncPolicyName())) {
			SyncPolicy syncPolicy = syncPolicyDao.getSyncPolicy(cloudId, cloudName, user.getSyncPolicyName());
			if (syncPolicy != null) {
				userBackupPolicyMapping.setSyncPolicy(syncPolicy);
				userBackupPolicyMapping.setLastUpdatedSyncTimeStamp(System.currentTimeMillis());
			}
		}
		// Nothing is saved when neither policy is found or enabled.
		if (userBackupPolicyMapping.getBackupPolicy() != null || userBackupPolicyMapping.getSyncPolicy() != null) {
			userBackupPolicyMapping.setUser(user);
			userBackupPolicyMappingDao.saveUserBackupPolicyMapping(cloudId, cloudName, userBackupPolicyMapping);
		}
	}

	private void mapOdbRow(int cloudId, OdbMappingList row) {
		// Sets the row's status in place: 400 for missing values, 0 when mapped, 404 otherwise.
		if (StringUtils.isEmpty(row.getUserName()) || StringUtils.isEmpty(row.getOdbId())) {
			row.setErrorCode(400);
			row.setStatus("User name or OneDrive id is missing");
		} else if (mapODBIds(cloudId, row.getUserName(), row.getOdbId())) {
			row.setErrorCode(0);
			row.setStatus("Mapped");
		} else {
			row.setErrorCode(404);
			row.setStatus(USER_NOT_FOUND);
		}
	}

	/** The rows (user name, OneDrive id) of the first sheet of the workbook, after its header row. */
	private List<OdbMappingList> readOdbMappingFile(String filePath) {
		List<OdbMappingList> rows = new ArrayList<OdbMappingList>();
		if (StringUtils.isEmpty(filePath)) {
			return rows;
		}
		DataFormatter formatter = new DataFormatter();
		// Both the stream and the workbook are closed on exit. Read errors become a 400
		// BaseException.
		try (FileInputStream in = new FileInputStream(filePath); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
			XSSFSheet sheet = workbook.getSheetAt(0);
			for (int i = sheet.getFirstRowNum() + 1; i <= sheet.getLastRowNum(); i++) {
				XSSFRow row = sheet.getRow(i);
				if (row == null) {
					continue;
				}
				OdbMappingList mapping = new OdbMappingList();
				// DataFormatter returns the cell's displayed text, so numeric ids come back as
				// shown. A missing cell reads as an empty string.
				mapping.setUserName(formatter.formatCellValue(row.getCell(0)).trim());
				mapping.setOdbId(formatter.formatCellValue(row.getCell(1)).trim());
				// Rows empty in both columns are dropped. Half-filled rows are kept, and mapOdbRow
				// then marks them 400.
				if (!mapping.getUserName().isEmpty() || !mapping.getOdbId().isEmpty()) {
					rows.add(mapping);
				}
			}
		} catch (IOException e) {
			logger.error(" Exception  :" + e.getMessage());
			throw new BaseException("Cannot read " + filePath, 400);
		}
		return rows;
	}

	private static List<List<String>> userRows(List<User> users) {
		List<List<String>> rows = new ArrayList<List<String>>();
		rows.add(new ArrayList<String>(Arrays.asList("User Name", "Email", "Display Name", "Status", "Backup Policy",
				"Sync Policy", "OneDrive Policy", "Exchange Policy", "Created")));
		for (User user : users) {
			// Each user gets a row in list order, with the creation time shown through
			// Date.toString, or empty when unparsable.
			long created = toMillis(user.getCreatedTimestamp());
			rows.add(new ArrayList<String>(Arrays.asList(user.getUserName(), user.getEmailId(), user.getDisplayName(),
					statusOf(user), user.getPolicyName(), user.getSyncPolicyName(), user.getOneDrivePolicyName(),
					user.getExchangePolicyName(), created > 0 ? new Date(created).toString() : "")));
		}
		return rows;
	}

	/**
	 * Writes the rows (the first one the header) to a workbook under the cloud's reports folder, uploads it and
	 * gives its address in the signedUrl header of the response.
	 */
	private boolean writeExcel(Cloud cloud, String sheetName, String label, List<List<String>> rows,
			HttpServletResponse response) {
		// The millisecond time in the file name keeps exports with the same label apart.
		String filePath = "/zallavia//reports/" + cloud.getCloudName() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ label + "_" + System.currentTimeMillis() + ".xlsx";
		File file = new File(filePath);
		blobStorageHelper.createDirs(file.getParent());
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream fos = new FileOutputStream(file)) {
			XSSFSheet sheet = workbook.createSheet(sheetName);
			XSSFCellStyle headerStyle = workbook.createCellStyle();
			XSSFFont font = workbook.createFont();
			font.setFontName("Arial");
			font.setFontHeightInPoints((short) 10);
			font.setBold(true);
			headerStyle.setFont(font);
			for (int rownum = 0; rownum < rows.size(); rownum++) {
				XSSFRow row = sheet.createRow(rownum);
				List<String> rowData = rows.get(rownum);
				for (int k = 0; k < rowData.size(); k++) {
					Cell cell = row.createCell(k);
					// Null values become empty strings. Only row 0 gets the bold header style.
					cell.setCellValue(rowData.get(k) == null ? "" : rowData.get(k));
					if (rownum == 0) {
						cell.setCellStyle(headerStyle);
					}
				}
			}
			workbook.write(fos);
		} catch (IOException e) {
			logger.error(" Exception  :" + e.getMessage());
			return false;
		}
		// The upload runs after the workbook and stream have been closed. A null URL counts as
		// failure and no header is set.
		String url = blobStorageHelper.uploadreportsToBlob(cloud, filePath,
				ContainerNames.TYPE.REPORTS.getProductType(), label, false, 0L);
		if (url == null) {
			return false;
		}
		response.setHeader("signedUrl", url);
		return true;
	}

	private void saveAudit(int cloudId, String action, String actionBy, String actionOn, String actionUsing,
			int actionType) {
		// Audit entries from this class are stored with an empty cloud name and the current time.
		saveStatisticToDatabase(cloudId, "", action, actionBy, actionOn, actionUsing, System.currentTimeMillis(),
				actionType);
	}

	private static List<EmailRecipent> recipients(User user) {
		List<EmailRecipent> recipients = new ArrayList<EmailRecipent>();
		// Returns zero or one recipient; a user without an e-mail address gets none.
		if (user != null && !StringUtils.isEmpty(user.getEmailId())) {
			EmailRecipent recipient = new EmailRecipent();
			recipient.setUserName(user.getUserName());
			recipient.setEmail(user.getEmailId());
			recipients.add(recipient);
		}
		return recipients;
	}

	/** A mail of the action to the user. */
	private static EmailProps mailToUser(String action, String actionBy, String userName, String bodyData,
			User user) {
		EmailProps email = new EmailProps();
		email.setAction(action);
		email.setActionBy(actionBy);
		email.setUserName(userName);
		email.setBodyData(bodyData);
		email.setRecipents(recipients(user));
		email.setToUser(true);
		return email;
	}

	private List<EmailRecipent> adminRecipients(Cloud cloud) {
		List<EmailRecipent> recipients = new ArrayList<EmailRecipent>();
		for (User admin : userDao.getAllAdmins(cloud.getCloudId(), cloud.getCloudName())) {
			recipients.addAll(recipients(admin));
		}
		return recipients;
	}

	private void sendMail(Cloud cloud, EmailProps email) {
		email.setCloudName(cloud.getCloudName());
		// A failure to send is only logged, and callers carry on.
		if (!cloudMailService.sendMail(cloud, email)) {
			logger.error("Mail " + email.getAction() + " could not be sent for cloud " + cloud.getCloudName());
		}
	}

	private static boolean isLicenseEnabled(Cloud cloud, String licenseName) {
		if (cloud.getCloudCustomisableDetails() == null) {
			return false;
		}
		for (CloudCustomisableDetails customisableDetails : cloud.getCloudCustomisableDetails()) {
			// A licence counts as enabled when any customisable detail carries its name, compared
			// case-insensitively. The detail's value is not read.
			if (customisableDetails != null && licenseName.equalsIgnoreCase(customisableDetails.getName())) {
				return true;
			}
		}
		return false;
	}

	private static long toMillis(String timestamp) {
		// Empty or non-numeric input gives 0. Example: " 1700 " gives 1700 after trimming.
		if (StringUtils.isEmpty(timestamp)) {
			return 0L;
		}
		try {
			return Long.parseLong(timestamp.trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	private static boolean isBackupType(String productType) {
		// Products without a policy field of their own, including SERVER and unknown names, count
		// as backup products.
		String field = policyField(productType);
		return "policyName".equals(field);
	}

	/** The device type of a product name (ODB, Exchange, Sharepoint, GMAIL, ...); null for any other. */
	private static String deviceType(String productType) {
		// Matching is done on the normalized name, so "Google Drive" and "google_drive" both
		// become GOOGLEDRIVE.
		switch (normalized(productType)) {
		case "ODB":
		case "ONEDRIVE":
			return Device.TYPE.ONEDRIVE.getProduct();
		case "EXCHANGE":
		case "OUTLOOK":
			return Device.TYPE.OUTLOOK.getProduct();
		case "SHAREPOINT":
		case "SP":
			return Device.TYPE.SHAREPOINT.getProduct();
		case "GMAIL":
			return Device.TYPE.GMAIL.getProduct();
		case "GOOGLEDRIVE":
		case "GDRIVE":
			return Device.TYPE.GOOGLEDRIVE.getProduct();
		case "SERVER":
			return Device.TYPE.SERVER.getProduct();
		case "BACKUP":
			return Device.TYPE.BACKUP.getProduct();
		default:
			return null;
		}
	}

	/** The user flag that enables a product. */
	private static String productFlag(String productType) {
		switch (normalized(productType)) {
		case "SYNC":
			return "syncEnabled";
		case "ODB":
		case "ONEDRIVE":
			return "onedriveBkpEnabled";
		case "EXCHANGE":
		case "OUTLOOK":
			return "exchangeBkpEnabled";
		case "SHAREPOINT":
		case "SP":
			return "sharePointBkpEnabled";
		case "GMAIL":
			return "gmailBkpEnabled";
		case "GOOGLEDRIVE":
		case "GDRIVE":
			return "gdriveBkpEnabled";
		case "SERVER":
			return "serverBackupEnabled";
		default:
			// Unknown or null products default to backupEnabled.
			return "backupEnabled";
		}
	}

	/** The user field holding the policy of a product. */
	private static String policyField(String productType) {
		switch (normalized(productType)) {
		case "SYNC":
			return "syncPolicyName";
		case "ODB":
		case "ONEDRIVE":
			return "oneDrivePolicyName";
		case "EXCHANGE":
		case "OUTLOOK":
			return "exchangePolicyName";
		case "SHAREPOINT":
		case "SP":
			return "spPolicyName";
		case "GMAIL":
			return "gmailPolicyName";
		case "GOOGLEDRIVE":
		case "GDRIVE":
			return "gdrivePolicyName";
		default:
			// SERVER, BACKUP and unknown products have no field of their own and fall to
			// policyName.
			return "policyName";
		}
	}

	private static String policyNameOf(User user, String productType) {
		// Reads the property named by policyField, so this switch must list the same field names
		// as policyField.
		switch (policyField(productType)) {
		case "syncPolicyName":
			return user.getSyncPolicyName();
		case "oneDrivePolicyName":
			return user.getOneDrivePolicyName();
		case "exchangePolicyName":
			return user.getExchangePolicyName();
		case "spPolicyName":
			return user.getSpPolicyName();
		case "gmailPolicyName":
			return user.getGmailPolicyName();
		case "gdrivePolicyName":
			return user.getGdrivePolicyName();
		default:
			return user.getPolicyName();
		}
	}

	private static String normalized(String productType) {
		// Null becomes an empty string, which each switch above sends to its default case.
		return productType == null ? "" : productType.replace(" ", "").replace("_", "").toUpperCase();
	}
}
