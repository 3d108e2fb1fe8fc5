/*
 * Synchronises a cloud's users with the members of its Google Workspace groups, and stores
 * service-account JSON files through the AAD DAO. The sync reads every mapped group through the
 * Directory API and folds the members into one element per email, with product flags and policy
 * names set. It then compares those elements with the cloud's stored users: matching users get
 * updated flags within license limits and are re-enabled, users absent from every group are
 * soft-blocked or fully disabled, and members not yet stored are created. Guest users who turn up
 * in a synced group are deleted before that comparison.
 */
package com.zallavia.bluvault.udc.service.impl;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.Member;
import com.google.api.services.admin.directory.model.Members;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.GroupMapping;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.User;

import jakarta.annotation.Resource;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/**
 * Helpers such as isLiecnseEnabled, blockDevice, changeDeviceStatusAndAduit,
 * setAuditForAADBlockedOrUnblocked and updateOrCreateAADUserInfo are not declared here, so they
 * come from UserValidateService or its ancestors.
 */
public class AADManagementServiceImpl extends UserValidateService implements AADManagementService {
	private static Logger logger = LogManager.getLogger(AADManagementServiceImpl.class);
	/**
	 * One shared Gson-backed factory, passed to every Directory client this class builds.
	 */
	private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
	
	private AADDao aadDao;
	private UserDao userDao;
	@Resource
	private CloudDao cloudDao;
	
	@Resource
	private DeviceDao deviceDao;
	@Autowired
	CloudConfigRegistry registry;
	
	@Override
	public void syncGmailGroups(Cloud cloud) {
		int cloudId = cloud.getCloudId();
		CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
		IdentityProviderSettings aadCredentials = aadDao.getAADCredentials(cloudId);
		aadDao.getAADAuthorizationtoken(cloudId);
			boolean success = false;
			try {
				logger.debug("inside sync gmail groups .....");
				// The DAO is asked to place the service account JSON under this directory; the
				// same path is opened below, so if the copy fails the sync stops before any user
				// is touched.
				success = aadDao.getServiceAccountJson(cloudId, "/zallavia/Serviceaccount", "serviceaccount.json");
				if (!success) {
					logger.error("error getting the service account file..");
					return;
				}
				IdentityProviderSettings gworkspaceSettings = aadDao.getGworkspaceSettings(cloudId);
				logger.debug("syncGmailGroups admin email name:"+ gworkspaceSettings.getAdminMail());
				final NetHttpTransport HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
			Collection<String> scopes = new ArrayList<String>();
			// Both scopes are read-only, so the sync can list groups and users but never change
			// the directory.
			scopes.add("https://www.googleapis.com/auth/admin.directory.group.readonly");
			scopes.add("https://www.googleapis.com/auth/admin.directory.user.readonly");
			InputStream in = new FileInputStream("/zallavia/Serviceaccount/serviceaccount.json");
				GoogleCredentials credentials = GoogleCredentials
						.fromStream(in).createScoped(
								scopes).createDelegated(gworkspaceSettings.getAdminMail());
			HttpCredentialsAdapter credentialsAdapter = new HttpCredentialsAdapter(
						credentials);

				Directory service = new Directory.Builder(HTTP_TRANSPORT, JSON_FACTORY, credentialsAdapter)
						.setApplicationName("Directory API Service Account").build();

			// Accumulates one element per member email across all mapped groups; a user in several
			// groups ends with every matching product flag set.
			List<AADUserElement> totalUserList = new ArrayList<AADUserElement>();
			// With many-to-many mapping each group's own policy name is used; otherwise the
			// cloud-wide default from the registry is applied whatever the group.
			boolean isManyToManyEnabled = gworkspaceSettings.isManyToManyMappingEnabled();
			for (GroupMapping groupMap : gworkspaceSettings.getGroupMapping()) {
				try {

					Members groupList = null;
						Directory.Members.List list = service.members().list(groupMap.getGroupName());
						// Pages through the group's members, repeating while the response reports
						// a next page token.
						do {
							logger.debug(groupMap.getGroupName() + "...Members of the group test'" + groupMap + "':");
							groupList = list.execute();
							List<Member> memberList = groupList.getMembers();
							if(memberList!=null && !memberList.isEmpty()) {
								logger.debug(groupMap.getGroupName() + "...Members of the group1 '" + groupMap + "':");
								for (Member member : memberList) {
									AADUserElement aadUser = new AADUserElement();
									// Merges repeat members: an existing element with the same
									// email (ignoring case) is taken out and reused, then added
									// back at the end. For example, a user in a GMAIL group and a
									// GOOGLEDRIVE group leaves with both gmail and gdrive backup
									// enabled in a single element.
									for (AADUserElement aadUser1 : totalUserList) {
										if (aadUser1.getMail().equalsIgnoreCase(member.getEmail())) {
											logger.debug("gmailuser...." + member.getEmail());
											aadUser = aadUser1;
											totalUserList.remove(aadUser1);
											break;
										}
									}
									logger.debug(groupMap.getProductType() + "...gmailuser1...." + member.getEmail());
									// User name, principal name and mail all hold the member
									// email, so later lookups by any of them use the same value.
									aadUser.setUserName(member.getEmail());
									aadUser.setUserPrincipalName(member.getEmail());
									aadUser.setMail(member.getEmail());
									// Each product type of the mapping sets its own flag and
									// policy; a mapping whose product type matches none of these
									// adds the member with no product enabled.
									if (groupMap.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GMAIL.getProductType())) {
										aadUser.setGmailBkpEnabled(true);
										if(isManyToManyEnabled) {
											aadUser.setDefaultGmailPolicy(groupMap.getPolicyName());
										}else {
											aadUser.setDefaultGmailPolicy(registry.get(cloud.getCloudId()).getDefaultGmailPolicy());
										}
									}
									if (groupMap.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GOOGLEDRIVE.getProductType())) {
										aadUser.setGdriveBkpEnabled(true);
										if(isManyToManyEnabled) {
											aadUser.setDefaultGdrivePolicy(groupMap.getPolicyName());
										}else {
											aadUser.setDefaultGdrivePolicy(registry.get(cloud.getCloudId()).getDefaultGdrivePolicyName());
										}
									}
									if (groupMap.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.EXCHANGE.getProductType())) {
										aadUser.setExchangeBkpEnabled(true);
										if(isManyToManyEnabled) {
											aadUser.setDefaultExchangePolicy(groupMap.getPolicyName());
										}else {
											aadUser.setDefaultExchangePolicy(registry.get(cloud.getCloudId()).getPropertyFileValueDefaultExchangePolicy());
										}
									}
									if (groupMap.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.ODB.getProductType())) {
										aadUser.setOnedriveBkpEnabled(true);
										if(isManyToManyEnabled) {
											aadUser.setDefaultOdbPolicy(groupMap.getPolicyName());
										}else {
											aadUser.setDefaultOdbPolicy(registry.get(cloud.getCloudId()).getPropertyFileValueDefaultOdbPolicy());
										}

									}
									if (groupMap.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType())) {
										aadUser.setBackupEnabled(true);
										if(isManyToManyEnabled) {
											aadUser.setDefaultPolicy(groupMap.getPolicyName());
										}else {
											aadUser.setDefaultPolicy(registry.get(cloud.getCloudId()).getPropertyFileValueDefaultBkpPolicy());
										}

									}
									if (groupMap.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType())) {
										aadUser.setSyncEnabled(true);
										if(isManyToManyEnabled) {
											aadUser.setDefaultSyncPolicy(groupMap.getPolicyName());
										}else {
											aadUser.setDefaultSyncPolicy(registry.get(cloud.getCloudId()).getPropertyFileValueDefaultSyncPolicy());
										}

									}
									// Fills every policy still blank with the cloud's default,
									// including products that stay disabled, so each element
									// carries a full set of policy names.
									if (StringUtils.isEmpty(aadUser.getDefaultGdrivePolicy())) {
										aadUser.setDefaultGdrivePolicy(registry.get(cloud.getCloudId()).getDefaultGdrivePolicyName());
									}
									if (StringUtils.isEmpty(aadUser.getDefaultGmailPolicy())) {
										aadUser.setDefaultGmailPolicy(registry.get(cloud.getCloudId()).getDefaultGmailPolicy());
									}
									if (StringUtils.isEmpty(aadUser.getDefaultOdbPolicy())) {
										aadUser.setDefaultOdbPolicy(registry.get(cloud.getCloudId()).getPropertyFileValueDefaultOdbPolicy());
									}
									if (StringUtils.isEmpty(aadUser.getDefaultExchangePolicy())) {
										aadUser.setDefaultExchangePolicy(registry.get(cloudId).getPropertyFileValueDefaultExchangePolicy());
									}
									if (StringUtils.isEmpty(aadUser.getDefaultSharepointPolicy())) {
										aadUser.setDefaultSharepointPolicy(registry.get(cloudId).getPropertyFileValueDefaultSpPolicy());
									}
									if (StringUtils.isEmpty(aadUser.getDefaultPolicy())) {
										aadUser.setDefaultPolicy(registry.get(cloudId).getPropertyFileValueDefaultBkpPolicy());
									}
									if (StringUtils.isEmpty(aadUser.getDefaultSyncPolicy())) {
										aadUser.setDefaultSyncPolicy(registry.get(cloudId).getPropertyFileValueDefaultSyncPolicy());
									}
									totalUserList.add(aadUser);
	
									list.setPageToken(groupList.getNextPageToken());
	
								}

							}else {
								logger.debug("No members found in the group.");
							}
							
						} while (groupList.getNextPageToken() != null);
					} catch (IOException e) {
						e.printStackTrace();
						logger.error(".error......", e);
					}
			}
			
			// Keyed by lowercased principal name; the merge above leaves one element per email, so
			// toMap does not meet duplicate keys here.
			Map<String, AADUserElement> map = totalUserList.stream().collect(Collectors
					.toMap(aaduser -> aaduser.getUserPrincipalName().toLowerCase(), aaduser -> aaduser));
			Map<String, AADUserElement> mapWithEmail = new HashMap<>();
			try {
				// A second index by lowercased mail; elements without a mail are skipped, and on
				// any failure the empty map stays in place.
				mapWithEmail = totalUserList.stream().filter(aaduser -> aaduser.getMail() != null).collect(Collectors
						.toMap(aaduser -> aaduser.getMail().toLowerCase(), aaduser -> aaduser));
				logger.debug("after convert to aadMapWithEmail..."+mapWithEmail.size());
			}catch(Exception e) {
				logger.error("error getting the mail add:",e);
			}
			List<User> all = userDao.getAllUsers(cloudId);
			List<User> guestUsers = new ArrayList<User>();
			Map<String, User> map1 = new HashMap<String, User>();
			// Splits stored users: directory users are keyed by lowercased AAD login id, falling
			// back to user name, and guests are set aside. Local users go into neither, so the
			// sync never changes them.
			for (User user : all) {

				if (!user.isLocalUser() && !user.isGuest()) {
					// Key the user by the AAD login id when one is set
					String userName = user.getUserName();
					if(!StringUtils.isEmpty(user.getAadLoginId())) {
						userName = user.getAadLoginId();
					}
					map1.put(userName.toLowerCase(), user);
				}else if(user.isGuest()){
					guestUsers.add(user);
				}
			}
			/**
			 * Below code to remove guest users that are present in the synced groups.
			 */
			for(User guestUser:guestUsers) {
				logger.debug("guest user..."+guestUser.getUserName());
				logger.debug("guest user.mail.."+guestUser.getEmailId());
				// The map's keys are lowercase, so the guest name is tried both as stored and
				// lowercased.
				if(map.containsKey(guestUser.getUserName()) || map.containsKey(guestUser.getUserName().toLowerCase())) {
					logger.debug("removeUserbyID.........."+String.valueOf(guestUser.getUserId()));
					userDao.removeUserbyID(cloudId, guestUser.getUserId().toString());
				}else {
					// Also remove the guest user if its user name matches a group member's mail
					if(mapWithEmail.containsKey(guestUser.getUserName().toLowerCase()) || mapWithEmail.containsKey(guestUser.getUserName()) ) {
						logger.debug("removeUserbyID.........."+String.valueOf(guestUser.getUserId()));
						userDao.removeUserbyID(cloudId, guestUser.getUserId().toString());
					}
				}
			}
			
			logger.debug(map.size() + ".....map diff ..." + map1.size());
			for (Map.Entry<String, User> user : map1.entrySet()) {
				User userN = user.getValue();

				// A stored user still present in some synced group is compared and possibly
				// updated; otherwise the user is blocked.
				if (map.containsKey(user.getKey())) {
					AADUserElement aaduser = map.get(user.getKey());
					logger.debug("...already in user iteration..." + user.getKey());
					boolean anyChange = false;

					// Any single differing product flag is enough, so later checks are skipped
					// once one differs.
					if (!anyChange && (aaduser.isGmailBkpEnabled() != userN.isGmailBkpEnabled())) {
						anyChange = true;
					}
					if (!anyChange && (aaduser.isGdriveBkpEnabled() != userN.isGdriveBkpEnabled())) {
						anyChange = true;
					}
					if (!anyChange && (aaduser.isOnedriveBkpEnabled() != userN.isOnedriveBkpEnabled())) {
						anyChange = true;
					}
					if (!anyChange && (aaduser.isExchangeBkpEnabled() != userN.isExchangeBkpEnabled())) {
						anyChange = true;
					}
					if (!anyChange && (aaduser.isSharePointBkpEnabled() != userN.isSharePointBkpEnabled())) {
						anyChange = true;
					}

					if (!anyChange && (aaduser.isBackupEnabled() != userN.isBackupEnabled())) {
						anyChange = true;
					}

					if (!anyChange && (aaduser.isSyncEnabled() != userN.isSyncEnabled())) {
						anyChange = true;
					}

					// A soft-blocked user is back in a group, so the user has to be re-enabled below
					if (userN.isSoftBlockEnabled()) {
						anyChange = true;
					}

					if (anyChange) {

						logger.debug("...inside anyChange...........");
						// Each product is kept only when licensed and within its user limit. With
						// 10 allowed and 10 present, a user not yet enabled for it is refused,
						// while an already enabled user keeps it; with 11 present, even enabled
						// users lose it.
						if (aaduser.isGmailBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "GMAIL Backup Enabled")) {
							int noOfOneDriveUsersAllowed = cloud.getNoOfGmailUsersAllowed();
							long totalOdbBkpUsers = userDao.countOfPresentGmailBackupUsers(cloud.getCloudId(), "",
									true);
							if ((noOfOneDriveUsersAllowed == totalOdbBkpUsers && !userN.isGmailBkpEnabled())
									|| (noOfOneDriveUsersAllowed < totalOdbBkpUsers)) {
								logger.debug("gmail  USER LIMIT REACHED........");
								aaduser.setGmailBkpEnabled(false);
							}
						}
						if (aaduser.isGdriveBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "GDRIVE Backup Enabled")) {
							int noOfExchangeUsersAllowed = cloud.getNoOfGdriveUsersAllowed();
							long totalExchangekpUsers = userDao.countOfPresentGdriveBackupUsers(cloud.getCloudId(), "",
									true);
							if ((noOfExchangeUsersAllowed == totalExchangekpUsers && !userN.isGdriveBkpEnabled())
									|| (noOfExchangeUsersAllowed < totalExchangekpUsers)) {
								logger.debug("gdrive USER LIMIT REACHED........");
								aaduser.setGdriveBkpEnabled(false);
							}
						}
						// Sync and plain backup have no license check here, only the user-count
						// limit.
						if (aaduser.isSyncEnabled()) {
							int noOfSyncUsersAllowed = cloud.getNoOfSyncUsersAllowed();
							long totalSyncUsers = userDao.countOfPresentSyncUsers(cloud.getCloudId(), cloud.getCloudName(), true);

							if ((noOfSyncUsersAllowed == totalSyncUsers && !userN.isSyncEnabled())
									|| (noOfSyncUsersAllowed < totalSyncUsers)) {
								logger.debug(" SYNC USER LIMIT REACHED........");
								aaduser.setSyncEnabled(false);
							}
						}
						if (aaduser.isOnedriveBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(),"OneDrive Backup Enabled")) {
							int noOfOneDriveUsersAllowed = cloud.getNoOfOneDriveUsersAllowed();
							long totalOdbBkpUsers = userDao.countOfPresentOnedriveUsers(cloud.getCloudId(), true);

							if ((noOfOneDriveUsersAllowed == totalOdbBkpUsers && !userN.isOnedriveBkpEnabled())
									|| (noOfOneDriveUsersAllowed < totalOdbBkpUsers)) {
								logger.debug("onedrive  USER LIMIT REACHED........");
								aaduser.setOnedriveBkpEnabled(false);
							}
						}
						if (aaduser.isExchangeBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "Exchange Backup Enabled")) {
							int noOfExchangeUsersAllowed = cloud.getNoOfExchangeUsersAllowed();
							long totalExchangekpUsers = userDao.countOfPresentExchangeUsers(cloud.getCloudId(), true);

							if ((noOfExchangeUsersAllowed == totalExchangekpUsers && !userN.isExchangeBkpEnabled())
									|| (noOfExchangeUsersAllowed < totalExchangekpUsers)) {
								logger.debug("exchange USER LIMIT REACHED........");
								aaduser.setExchangeBkpEnabled(false);
							}
						}
						if (aaduser.isBackupEnabled()) {
							int noOfBkpUsersAllowed = cloud.getNoOfBackupUsersAllowed();
							long totalBkpUsers = userDao.countOfPresentBackupUsers(cloud.getCloudId(),cloud.getCloudName(),
									true, true);

							if ((noOfBkpUsersAllowed == totalBkpUsers && !userN.isBackupEnabled())
									|| (noOfBkpUsersAllowed < totalBkpUsers)) {
								logger.debug(" BACKUP USER LIMIT REACHED........");
								aaduser.setBackupEnabled(false);
							}
						}

						// The status before the update lets the audit record whether the user
						// moved from blocked to active.
						boolean previStatus = userN.isActive();

						// The flags decided above, after limit checks, overwrite the stored ones;
						// soft block is cleared and the user made active in the same save.
						userN.setGmailBkpEnabled(aaduser.isGmailBkpEnabled());
						userN.setGdriveBkpEnabled(aaduser.isGdriveBkpEnabled());
						userN.setOnedriveBkpEnabled(aaduser.isOnedriveBkpEnabled());
						userN.setExchangeBkpEnabled(aaduser.isExchangeBkpEnabled());
						userN.setShareEnabled(aaduser.isSharePointBkpEnabled());
						userN.setBackupEnabled(aaduser.isBackupEnabled());
						userN.setSyncEnabled(aaduser.isSyncEnabled());
						userN.setSoftBlockEnabled(false);
						// Re-enable the user
						userN.setActive(true);

						// The user is saved before the device overview and device blocking are
						// updated, and the audit is written last.
						userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), userN);

						// add device policy update code
						deviceDao.updateUserStatusInDeviceBkpOverview(cloudId,userN.getUserName(), userN.isActive());
						blockDevice(userN, cloud.getCloudName(), cloudId);

						// add audit
						setAuditForAADBlockedOrUnblocked(cloud.getCloudId(), cloud.getCloudName(), userN.getUserName(),
								userN.isActive(), previStatus);
					}
				} else {
					logger.debug("...inside blocking existing user" + user.getKey());

					// When soft blocking is configured, the user is only marked and timestamped,
					// and only the first time; flags and active status stay as they are.
					if (cloudProperties != null && cloudProperties.isSoftBlockEnabled()) {
						if(!userN.isSoftBlockEnabled()) {
							userN.setSoftBlockEnabled(true);
							userN.setSoftBlockedTime(System.currentTimeMillis());
							userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), userN);
						}
						
					}else {
						// Without soft blocking, every product is switched off and the user
						// deactivated, followed by device overview, audit and device status
						// updates.
						boolean previStatus = userN.isActive();
						userN.setGmailBkpEnabled(false);
						userN.setGdriveBkpEnabled(false);
						userN.setOnedriveBkpEnabled(false);
						userN.setExchangeBkpEnabled(false);
						userN.setShareEnabled(false);
						userN.setBackupEnabled(false);
						userN.setSyncEnabled(false);
						userN.setActive(false);

						userDao.saveUser(cloud.getCloudId(),cloud.getCloudName(), userN);

					deviceDao.updateUserInfoInDeviceBkpOverview(cloud.getCloudId(), userN);

					// add audit details
						setAuditForAADBlockedOrUnblocked(cloud.getCloudId(), cloud.getCloudName(), userN.getUserName(),
								userN.isActive(), previStatus);

						// add device policy update
						changeDeviceStatusAndAduit(cloud, userN);
					}
					
				}
			}

			// Group members with no matching stored user are created, using the credentials read
			// at the start of the sync.
			for (Map.Entry<String, AADUserElement> aadUser : map.entrySet()) {

				if (!map1.containsKey(aadUser.getKey())) {
					logger.debug("...adding new user to user collection..." + aadUser.getKey());
					AADUserElement aadUserElement = map.get(aadUser.getKey());

					updateOrCreateAADUserInfo(cloud, aadUserElement, aadCredentials);
				}

			}

		} catch (IOException | GeneralSecurityException e) {
			// The missing-file case and any transport or credential setup failure are logged and
			// the method returns without throwing.
			logger.error("Service account json not found.", e);
		}
		
	}
	
	@Override
	public boolean saveServiceAccountFileInDb(int cloudId, String fileName, String filePath) {
		File f = null;
		try {
			long currentTime = System.currentTimeMillis();
			aadDao.saveJsonFile(cloudId, fileName, filePath, currentTime);
			f = new File(filePath + "/" + fileName);
			return true;
		} catch (Exception e) {
			logger.error("error to save file .." + e.getMessage());
			return false;
		} finally {
			if (f != null && f.exists()) {}
		}
	}
	
}
