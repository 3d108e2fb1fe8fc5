package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.sync.element.SyncOverviewElement;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.helper.utils.MD5Generator;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.LdapUserElement;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.MiniCloudElementList;
import com.zallavia.paracloud.element.SearchUserElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.paracloud.element.UserGroupElement;
import com.zallavia.pcbd.dao.AuthorizationDao;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.dao.DeletedUserDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.dao.MiniCloudDao;
import com.zallavia.pcbd.dao.PciAuthorizationTokensDao;
import com.zallavia.pcbd.dao.PersonDao;
import com.zallavia.pcbd.dao.UserBackupPolicyMappingDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserGroupDao;
import com.zallavia.pcbd.dao.UserMiniCloudMappingDao;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.DailySyncOverView;
import com.zallavia.pcbd.domain.DeletedUser;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.FailedLogin;
import com.zallavia.pcbd.domain.Group;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.SyncOverView;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserBackupPolicyMapping;
import com.zallavia.pcbd.domain.UserCloudAccessControl;
import com.zallavia.pcbd.domain.UserGroup;
import com.zallavia.pcbd.domain.UserSyncOverView;
import com.zallavia.pcsd.dao.SyncPolicyDao;
import com.zallavia.pcsd.domain.SyncPolicy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.util.CollectionUtils;

public class UserManagementServiceImpl implements UserManagementService {

	private static Logger logger = LoggerFactory
			.getLogger(UserManagementServiceImpl.class);

	private UserDao userDao;
	private MiniCloudDao miniCloudDao;
	private UserMiniCloudMappingDao userMiniCloudMappingDao;
	private DeviceDao deviceDao;
	private AuthorizationDao authorizationDao;
	private PciAuthorizationTokensDao pciAuthorizationTokensDao;
	private BackupPolicyDao backupPolicyDao;
	private UserBackupPolicyMappingDao userBackupPolicyMappingDao;
	private SyncPolicyDao syncPolicyDao;
	private DeletedUserDao deletedUserDao;
	private UserGroupDao userGroupDao;
	private FileRevisionDao fileRevisionDao;
	private PersonDao personDao;
	private CloudCredentials cloudCredentials;

	private static final int NO_OF_HASHES = 5;
	private static final String USER_NOT_FOUND = "User not found.";
	private static final String PERMISSION_DENIED = "permission denied for this action";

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
	public UserElement createUser(int cloudId, String cloudName,
			UserElement userElement) {
		User user = new User();
		UserElement userResponse = new UserElement();
		BeanUtils.copyProperties(userElement, user);
		UUID uuid = UUID.randomUUID();
		String recoveryKey = String.valueOf(uuid);
		user.setSecurityRecoveryKey(recoveryKey);
		user.setActive(true);
		user.setFirstLogin(true);
		user.setCreatedTimestamp(String.valueOf(System.currentTimeMillis()));
		user.setOdbLoginId(userElement.getOdbLoginId());
		User user1 = userDao.saveUser(cloudId, cloudName, user);
		if (user1 != null) {
			BeanUtils.copyProperties(user1, userResponse);
			userResponse.setShareEnabled(user1.isShareEnabled());
		}

		String recoveryKeyHash = recoveryKey;
		for (int i = 0; i < NO_OF_HASHES; i++) {
			recoveryKeyHash = MD5Generator.generateMD5OfString(recoveryKeyHash);
		}
		userResponse.setSecurityRecoveryKey(recoveryKeyHash);
		UserBackupPolicyMapping userBackupPolicyMapping = new UserBackupPolicyMapping();

		if (!StringUtils.isEmpty(userElement.getPolicyName())) {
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
		return userResponse;
	}

	@Override
	public List<UserElement> getAllUsers(int cloudId, String cloudName) {
		List<UserElement> userElementList = new ArrayList<UserElement>();
		List<User> usersList = userDao.getAllUsers(cloudId, cloudName);
		for (User user : usersList) {
			if (user == null) {
				continue;
			}
			UserElement ue = new UserElement();
			BeanUtils.copyProperties(user, ue);
			ue.setShareEnabled(user.isShareEnabled());
			userElementList.add(ue);
		}
		return userElementList;
	}

	@Override
	public UserElement getUserInfo(int cloudId, String cloudName, String userName) {
		List<MiniCloudElement> cloudElements = new ArrayList<MiniCloudElement>();

		UserElement usrElement = new UserElement();
		User user = userDao.getUserInfoByName(cloudId, cloudName, userName);

		if (user != null) {
			List<UserCloudAccessControl> ucacList = userMiniCloudMappingDao
					.getAccessControlMappingsByUser(cloudId, cloudName,
							user.getUserId());
			if (!CollectionUtils.isEmpty(ucacList)) {
				for (UserCloudAccessControl ucac : ucacList) {
					MiniCloudElement cloudElement = new MiniCloudElement();
					MiniCloud cloud = miniCloudDao.getMiniCloudByID(cloudId,
							cloudName, ucac.getMiniCloudFK());
					if (cloud != null) {
						BeanUtils.copyProperties(cloud, cloudElement);
						cloudElements.add(cloudElement);
					}
				}
			}
			if (StringUtils.isEmpty(user.getLastModifiedTimestamp())) {
				usrElement.setLastModifiedTimestamp(user
						.getCreatedTimestamp());
			}
			MiniCloudElementList miniCloudElementList = new MiniCloudElementList();
			miniCloudElementList.setMiniClouds(cloudElements);
			usrElement.setMiniCloudElementList(miniCloudElementList);
			BeanUtils.copyProperties(user, usrElement);
			usrElement.setShareEnabled(user.isShareEnabled());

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
			return usrElement;
		} else
			throw new EmptyResultDataAccessException(1);
	}

	@Override
	public Map<String, String> getCloudCredentialsDetails(String policyType, int cloudId,
			String cloudName, String policyName) throws NullPointerException {

		try {

			if (policyType.equalsIgnoreCase("SYNC")) {
				SyncPolicy syncPolicy = syncPolicyDao.getSyncPolicy(cloudId, cloudName,
						policyName);
				if (syncPolicy.getCloudCredentials() == null
						|| syncPolicy.getCloudCredentials()
								.getCloudCredentialName() == null) {
					return null;
				}
				CloudCredentials syncCloudCredentials = syncPolicy
						.getCloudCredentials();
				cloudCredentials = syncCloudCredentials;

			} else {

				BackupPolicy backupPolicy = backupPolicyDao.getBackupPolicy(cloudId, cloudName,
						policyName);
				if (backupPolicy.getCloudCredentials() == null
						|| backupPolicy.getCloudCredentials()
								.getCloudCredentialName() == null) {
					return null;
				}
				CloudCredentials backupCloudCredentials = backupPolicy
						.getCloudCredentials();
				cloudCredentials = backupCloudCredentials;

			}

		} catch (Exception ex) {
			throw ex;

		}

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
	public UserElement updateUserInfo(int cloudId, String cloudName, UserElement userElement) {
		UserElement usrResponse = new UserElement();
		User user = userDao.getUserInfoByName(cloudId, cloudName,
				userElement.getUserName());
		ObjectId userId = user.getUserId();
		BeanUtils.copyProperties(userElement, user);
		user.setShareEnabled(userElement.isShareEnabled());
		user.setServerBackupEnabled(userElement.isServerBackupEnabled());
		user.setUserId(userId);
		user.setLastModifiedTimestamp(String.valueOf(System.currentTimeMillis()));
		logger.debug(" @@@@@@@@@@@@@@@ before updated USER .... " + userId);

		User updatedUser = userDao.updateUser(cloudId, cloudName, user);
		logger.debug(" @@@@@@@@@@@@@@@ updated USER .... " + updatedUser);
		if (updatedUser != null) {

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

			List<MiniCloudElement> cloudElements = cloudElementLists
					.getMiniClouds();
			for (MiniCloudElement cloudElement : cloudElements) {
				MiniCloud miniCloud = miniCloudDao.getMiniCloudByName(cloudId, cloudName,
						cloudElement.getMiniCloudName());
				UserCloudAccessControl accessControl = new UserCloudAccessControl();
				accessControl.setMiniCloudFK(miniCloud.getId());
				accessControl.setUserFK(updatedUser.getUserId());

				userMiniCloudMappingDao.saveMiniCloud(cloudId, cloudName, accessControl);
			}

			BeanUtils.copyProperties(updatedUser, usrResponse);
			usrResponse.setShareEnabled(updatedUser.isShareEnabled());
			usrResponse.setMiniCloudElementList(cloudElementLists);

			UserBackupPolicyMapping userBackupPolicyMapping = new UserBackupPolicyMapping();
			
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
		
		if(StringUtils.isEmpty(user.getSecurityRecoveryKey())
				|| StringUtils.isEmpty(user.getPasswdHash())){
			throw new BaseException(PERMISSION_DENIED, 406);
		}
		
		String recoveryKey = user.getSecurityRecoveryKey();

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
	public List<User> getAllUsersDetails(int cloudId, String cloudName) {
		return userDao.getAllUsers(cloudId, cloudName);
	}

	@Override
	public List<User> getAllAdmins(int cloudId, String cloudName) {
		return userDao.getAllAdmins(cloudId, cloudName);
	}

	@Override
	public UserElement createUser(int cloudId, String cloudName, User user) {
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
	public void createUserFromLdap(int cloudId, String cloudName, LdapUserElement ldapUserElement, String migratedBy,boolean isSyncEnabled,boolean isBackupEnabled) throws Exception {

		try {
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
				UserBackupPolicyMapping userBackupPolicyMapping = new UserBackupPolicyMapping();

				if (isBackupEnabled) {
					BackupPolicy backupPolicy = backupPolicyDao.getBackupPolicy(cloudId, cloudName,ldapUserElement.getDefaultPolicy());
					if (backupPolicy != null) {
						userBackupPolicyMapping.setBackupPolicy(backupPolicy);
						userBackupPolicyMapping
								.setLastUpdatedTimeStamp(System
										.currentTimeMillis());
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

				userDao.saveUser(cloudId, cloudName, user);

				userBackupPolicyMapping.setUser(user);

				userBackupPolicyMappingDao.saveUserBackupPolicyMapping(cloudId,
						cloudName, userBackupPolicyMapping);

			}
		} catch (Exception e) {
			logger.error(" Exception  :" + e);
			logger.debug(" Exception  :" + e.getMessage());
			throw new Exception(e);
		}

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
	public List<UserElement> searchUsers(int cloudId, String userName) {
		List<UserElement> userElementList = new ArrayList<UserElement>();
		List<String> list = new ArrayList<String>(Arrays.asList(userName
				.split(",")));
		Set<String> removeSet = new HashSet<String>();
		removeSet.addAll(list);
		list.clear();
		list.addAll(removeSet);
		List<User> users = userDao.searchUsers(cloudId, list);

		for (User user : users) {
			if (user != null) {
				UserElement ue = new UserElement();
				BeanUtils.copyProperties(user, ue);
				ue.setShareEnabled(user.isShareEnabled());
				userElementList.add(ue);
			}

		}

		return userElementList;

	}

	@Override
	public List<UserElement> getAllUsers(int cloudId, int skipValue) {
		List<UserElement> userElementList = new ArrayList<UserElement>();
		List<User> usersList = userDao.getAllUsers(cloudId, "",skipValue);

		logger.debug(" user names list ... " + usersList.size());

		for (User user : usersList) {
			logger.debug(" user names ... " + user.getUserName());

			UserElement ue = new UserElement();
			BeanUtils.copyProperties(user, ue);
			ue.setShareEnabled(user.isShareEnabled());
			userElementList.add(ue);

			Group userGroup = userGroupDao.getUserGroup(cloudId, user);
			if (userGroup != null) {
				ue.setUserGroup(userGroup.getGroupName());
			}

		}

		return userElementList;
	}

	@Override
	public void markUserAsDelete(int cloudId, String cloudName, String userName) {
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
		saveDeletedUser(cloudId, cloudName, userName, user);
	}

	public void saveDeletedUser(int cloudId, String cloudName, String userName, User user) {

		logger.debug("saving deleted user on database");

		DeletedUser deletedUser = new DeletedUser();
		List<String> deviceUUIDs = new ArrayList<String>();
		List<Device> allDevicesForUser = deviceDao.getAllDeviceByUserName(cloudId, userName);

		if (allDevicesForUser != null) {
			for (Device device : allDevicesForUser) {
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
			List<UserGroup> allUserGroups = getAllUsersForGroup(cloudId,null,group.getId().toString());
			for (UserGroup userGroup : allUserGroups) {
				userNames.append(userGroup.getUser().getUserName() + ",");
			}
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
		
		long currentTimeMillis = getStartofDay(System.currentTimeMillis());
		DailySyncOverView dailySyncOverview = fileRevisionDao.getDailySyncOverview(cloudId, currentTimeMillis);
		if (dailySyncOverview == null) {
			dailySyncOverview = new DailySyncOverView();
			dailySyncOverview.setTotalFilesShared(filesShared);
			dailySyncOverview.setTotalFilesDownloaded(filesDownloaded);
			dailySyncOverview.setTotalSizeUploaded(totalSizeUploaded);
			dailySyncOverview.setTotalSizeDownloaded(totalSizeDownloaded);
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

	@Override
	public void findAndMarkUsersToDelete() {
		personDao.findAndMarkUsersToDelete();
	}

	@Override
	public List<SearchUserElement> searchUsersWithDevices(int cloudId, String userName) {
		List<SearchUserElement> userElementList = new ArrayList<SearchUserElement>();
		List<String> list = new ArrayList<String>(Arrays.asList(userName
				.split(",")));
		Set<String> removeSet = new HashSet<String>();
		removeSet.addAll(list);
		list.clear();
		list.addAll(removeSet);
		List<User> users = userDao.searchUsers(cloudId, list);

		for (User user : users) {
			if (user != null) {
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

	@Override
	public UserBackupPolicyMapping getPolicyMapping(int cloudId, String userName) {
		return userBackupPolicyMappingDao.getUserBackupPolicyMapping(cloudId, userName);
	}

	@Override
	public List<UserElement> getUserListByNames(int cloudId, List<String> userNames) throws Exception {
		List<UserElement> userElementList = new ArrayList<UserElement>();
		for (String userName : userNames) {
			User user = userDao.getUserByName(cloudId, userName);
			if(user == null){
				user = new User();
				user.setUserName(userName);
				user.setDeleted(true);
			}
			UserElement ue = new UserElement();
			ue.setUserName(user.getUserName());
			ue.setEmailId(user.getEmailId());
			ue.setActive(user.isActive());
			ue.setDeleted(user.isDeleted());
			ue.setLastModifiedTimestamp(user.getLastModifiedTimestamp());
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

}
