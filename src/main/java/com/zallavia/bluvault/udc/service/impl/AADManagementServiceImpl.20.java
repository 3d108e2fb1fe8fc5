/*
 * Synchronizes a cloud's directory users with the members of the groups listed in its
 * identity-provider group mapping. It reads the group IDs assigned to the app, fetches each mapped
 * group's members, and merges them by mail into one element per person that carries product flags
 * and policy names. It then reconciles that set against the stored users. Guests who match a
 * member are removed. Matching users are updated under per-product seat caps. Users missing from
 * every group are soft-blocked or fully blocked. Members with no stored user are created. Any
 * failure outside the per-group and mail-map guards ends the sync, and saves already made remain.
 */
package com.zallavia.bluvault.udc.service.impl;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.GroupMapping;
import com.zallavia.paracloud.element.OktaUserElement;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.User;

import jakarta.annotation.Resource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class AADManagementServiceImpl extends UserValidateService implements AADManagementService {

	private static Logger logger = LogManager.getLogger(AADManagementServiceImpl.class);

	private AADDao aadDao;

	private UserDao userDao;

	@Resource
	private CloudDao cloudDao;

	@Resource
	private DeviceDao deviceDao;

	@Autowired
	CloudConfigRegistry registry;

	@Override
	public void syncOktaGroups(Cloud cloud) {
		int cloudId = cloud.getCloudId();

		CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);

		com.zallavia.pcbd.domain.IdentityProviderSettings aadCredentials = aadDao.getAADCredentials(cloudId);
		try {

			IdentityProviderSettings workspaceSettings = aadDao.getGworkspaceSettings(cloudId);
			// Mappings with an empty group name are dropped from this set; it only decides whether
			// any sync happens, while the loop below walks every mapping and matches on group ID.
			Set<String> groupsInDB = workspaceSettings.getGroupMapping().stream().map(GroupMapping::getGroupName)
					.filter(group -> !StringUtils.isEmpty(group)).collect(Collectors.toSet());

			List<AADUserElement> aadUserElements = new ArrayList<AADUserElement>();

			// Returning here, before any reconciliation, means no group names leaves every stored
			// user untouched instead of blocking them all.
			if (CollectionUtils.isEmpty(groupsInDB)) {
				logger.debug("Group name is empty so retun..");
				return;
			}
			// Only mappings whose group ID is in this list are synced; a mapping for a group not
			// assigned to the app contributes no members.
			List<String> groupIds = getGroupNamesFromApp(workspaceSettings.getTenentId(),
					workspaceSettings.getApiToken(), workspaceSettings.getClientId());

			boolean isManyToManyEnabled = workspaceSettings.isManyToManyMappingEnabled();
			
			for (GroupMapping groupConfig : workspaceSettings.getGroupMapping()) {
				// Each group has its own try, so a failure in one group is logged and the other
				// groups still sync; that group's members are then absent from the maps built
				// below, and later passes treat them as not assigned.
				try {
					if (!groupIds.contains(groupConfig.getGroupID())) {
						logger.debug("Group name is not assigned to app so skip sync");
						continue;
					}
					List<OktaUserElement> oktaUserElements = getUsersFromOktagroup(cloudId, aadCredentials,
							groupConfig.getGroupID());
					if (oktaUserElements != null && !oktaUserElements.isEmpty()) {
						logger.debug("Members of the group '" + groupConfig + "':");
						for (OktaUserElement member : oktaUserElements) {
							// reuse the element of a member already seen in another group
							AADUserElement aadUserElement = new AADUserElement();
							// Case-insensitive linear search by mail; a match is taken out and
							// re-added at the end, so each person appears once and flags from
							// several groups accumulate. For example, a member of a GMAIL group
							// and an ODB group ends with both flags true. Removing during
							// iteration is harmless because the loop breaks at once.
							for (AADUserElement aadUserElement1 : aadUserElements) {
								if (aadUserElement1.getMail().equalsIgnoreCase(member.getMail())) {
									aadUserElement = aadUserElement1;
									aadUserElements.remove(aadUserElement1);
									break;
								}
							}
							logger.debug(member.getMail());
							// User name, principal name and mail all take the member's mail, so
							// the principal-name map and the mail map below share the same keys.
							aadUserElement.setUserName(member.getMail());
							aadUserElement.setUserPrincipalName(member.getMail());
							aadUserElement.setMail(member.getMail());

							// enable services
							if (groupConfig.getProductType()
									.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GMAIL.getProductType())) {
								aadUserElement.setGmailBkpEnabled(true);
								if (isManyToManyEnabled) {
									aadUserElement.setDefaultGmailPolicy(groupConfig.getPolicyName());
								} else {
									aadUserElement.setDefaultGmailPolicy(
											registry.get(cloud.getCloudId()).getDefaultGmailPolicy());

								}
							}

							if (groupConfig.getProductType()
									.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GOOGLEDRIVE.getProductType())) {
								aadUserElement.setGdriveBkpEnabled(true);
								if (isManyToManyEnabled) {
									aadUserElement.setDefaultGdrivePolicy(groupConfig.getPolicyName());
								} else {
									aadUserElement.setDefaultGdrivePolicy(
											registry.get(cloud.getCloudId()).getDefaultGdrivePolicyName());

								}

							}

							if (groupConfig.getProductType()
									.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.EXCHANGE.getProductType())) {
								aadUserElement.setExchangeBkpEnabled(true);
								if (isManyToManyEnabled) {
									aadUserElement.setDefaultExchangePolicy(groupConfig.getPolicyName());
								} else {

									aadUserElement.setDefaultExchangePolicy(registry.get(cloud.getCloudId())
											.getPropertyFileValueDefaultExchangePolicy());

								}

							}

							if (groupConfig.getProductType()
									.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.ODB.getProductType())) {
								aadUserElement.setOnedriveBkpEnabled(true);

								if (isManyToManyEnabled) {
									aadUserElement.setDefaultOdbPolicy(groupConfig.getPolicyName());
								} else {

									aadUserElement.setDefaultOdbPolicy(registry.get(cloud.getCloudId())
											.getPropertyFileValueDefaultOdbPolicy());

								}

							}

							if (groupConfig.getProductType()
									.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType())) {
								aadUserElement.setBackupEnabled(true);

								if (isManyToManyEnabled) {
									aadUserElement.setDefaultPolicy(groupConfig.getPolicyName());
								} else {
									aadUserElement.setDefaultPolicy(
											registry.get(cloud.getCloudId()).getPropertyFileValueDefaultBkpPolicy());

								}

							}

							if (groupConfig.getProductType()
									.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType())) {
								aadUserElement.setSyncEnabled(true);

								if (isManyToManyEnabled) {
									aadUserElement.setDefaultSyncPolicy(groupConfig.getPolicyName());
								} else {
									aadUserElement.setDefaultSyncPolicy(registry.get(cloud.getCloudId())
											.getPropertyFileValueDefaultSyncPolicy());

								}

							}
							// Every product policy left empty is filled with the cloud default,
							// even for products not enabled, so each element carries a full policy
							// set; SharePoint is only ever set here, since no product branch above
							// handles it.
							if (org.apache.commons.lang3.StringUtils.isEmpty(aadUserElement.getDefaultGdrivePolicy())) {

								aadUserElement.setDefaultGdrivePolicy(
										registry.get(cloud.getCloudId()).getDefaultGdrivePolicyName());
							}

							if (org.apache.commons.lang3.StringUtils.isEmpty(aadUserElement.getDefaultGmailPolicy())) {

								aadUserElement.setDefaultGmailPolicy(
										registry.get(cloud.getCloudId()).getDefaultGmailPolicy());
							}
							if (org.apache.commons.lang3.StringUtils.isEmpty(aadUserElement.getDefaultOdbPolicy())) {

								aadUserElement.setDefaultOdbPolicy(
										registry.get(cloud.getCloudId()).getPropertyFileValueDefaultOdbPolicy());
							}

							if (org.apache.commons.lang3.StringUtils.isEmpty(aadUserElement.getDefaultExchangePolicy())) {

								aadUserElement.setDefaultExchangePolicy(registry.get(cloudId)
										.getPropertyFileValueDefaultExchangePolicy());
							}

							if (org.apache.commons.lang3.StringUtils.isEmpty(aadUserElement.getDefaultSharepointPolicy())) {

								aadUserElement.setDefaultSharepointPolicy(
										registry.get(cloudId).getPropertyFileValueDefaultSpPolicy());
							}

							if (org.apache.commons.lang3.StringUtils.isEmpty(aadUserElement.getDefaultPolicy())) {

								aadUserElement
										.setDefaultPolicy(registry.get(cloudId).getPropertyFileValueDefaultBkpPolicy());
							}
							if (org.apache.commons.lang3.StringUtils.isEmpty(aadUserElement.getDefaultSyncPolicy())) {

								aadUserElement.setDefaultSyncPolicy(
										registry.get(cloudId).getPropertyFileValueDefaultSyncPolicy());
							}
							// Adding the element back after the policy fill keeps the list holding
							// one current element per person.
							aadUserElements.add(aadUserElement);
						}
					} else {
						logger.debug("No members found in the group.");
					}
				} catch (Exception e) {
					logger.error(".error......", e);
				}
			}

			// Collectors.toMap throws on a duplicate key, which would end the whole sync via the
			// outer catch; the mail merge above is what keeps the lowercased principal names
			// distinct.
			Map<String, AADUserElement> aadMap = aadUserElements.stream()
					.collect(Collectors.toMap(aaduser -> aaduser.getUserPrincipalName().toLowerCase(), aaduser -> aaduser));

			Map<String, AADUserElement> aadMapWithEmail = new HashMap<String, AADUserElement>();
			// Built in its own try, so a failure leaves an empty map and the sync goes on;
			// elements with no mail are skipped.
			try {
				aadMapWithEmail = aadUserElements.stream()
						.filter(aaduser -> aaduser.getMail() != null)
						.collect(Collectors.toMap(aaduser -> aaduser.getMail().toLowerCase(),
								aaduser -> aaduser));

				logger.debug("after convert to aadMapWithEmail..." + aadMapWithEmail.size());
			} catch (Exception e) {
				logger.error("error getting the mail add:", e);
			}
		
		List<User>	 allUsers = userDao.getAllUsers(cloudId);

			List<User> guestUsers = new ArrayList<User>();

			Map<String, User> userMap = new HashMap<String, User>();
			// Directory users are keyed by lowercased login ID, or by user name when the login ID
			// is empty, to match the lowercased keys of the member map; guests are collected
			// apart, and local non-guest users are left out, so no later pass changes them.
			for (User user : allUsers) {
				if (!user.isLocalUser() && !user.isGuest()) {
					String userName = user.getUserName();
					if (!StringUtils.isEmpty(user.getAadLoginId())) {
						userName = user.getAadLoginId();
					}
					userMap.put(userName.toLowerCase(), user);
				} else {
					if (user.isGuest()) {
						guestUsers.add(user);
					}
				}

			}
			// TO REMOVE GUEST USERS

			
			for (User user : guestUsers) {
				logger.debug("guest user..." + user.getUserName());
				logger.debug("guest user.mail.." + user.getEmailId());

				// A guest whose user name matches a current member, in raw or lowercase form, is
				// deleted. Guests are not in the directory-user map, so that member is then
				// created as a regular user in the final pass.
				if (aadMap.containsKey(user.getUserName()) || aadMap.containsKey(user.getUserName().toLowerCase())) {
					logger.debug("removeUserbyID.........." + String.valueOf(user.getUserId()));
					userDao.removeUserbyID(cloudId, user.getUserId().toString());
				} else if (aadMapWithEmail.containsKey(user.getUserName().toLowerCase()) || aadMapWithEmail.containsKey(user.getUserName())) {
					logger.debug("removeUserbyID.........." + String.valueOf(user.getUserId()));
					userDao.removeUserbyID(cloudId, user.getUserId().toString());
				}

			}

			logger.debug(aadMap.size() + ".....map diff ..." + userMap.size());

			for (Map.Entry<String, User> user : userMap.entrySet()) {
				User existingUser = user.getValue();
				// The user is still in a mapped group, so their stored flags are compared with the
				// merged element.
				if (aadMap.containsKey(user.getKey())) {
					AADUserElement aadUserElement = aadMap.get(user.getKey());
					logger.debug("...already in user iteration..." + user.getKey());

					// The chain stops at the first product flag that differs; if none differ and
					// the user is not soft-blocked, nothing is saved.
					boolean anyChange = false;
					if (!anyChange)
						if (aadUserElement.isGmailBkpEnabled() != existingUser.isGmailBkpEnabled())
							anyChange = true;
					if (!anyChange)
						if (aadUserElement.isGdriveBkpEnabled() != existingUser.isGdriveBkpEnabled())
							anyChange = true;
					if (!anyChange)
						if (aadUserElement.isOnedriveBkpEnabled() != existingUser.isOnedriveBkpEnabled())
							anyChange = true;

					if (!anyChange)
						if (aadUserElement.isExchangeBkpEnabled() != existingUser.isExchangeBkpEnabled())
							anyChange = true;
					if (!anyChange)
						if (aadUserElement.isSharePointBkpEnabled() != existingUser.isSharePointBkpEnabled())
							anyChange = true;
					if (!anyChange)
						if (aadUserElement.isBackupEnabled() != existingUser.isBackupEnabled())
							anyChange = true;
					if (!anyChange)
						if (aadUserElement.isSyncEnabled() != existingUser.isSyncEnabled())
							anyChange = true;

					// A soft-blocked user who appears in a group again always gets a save, which
					// clears the soft block and reactivates them.
					if (existingUser.isSoftBlockEnabled()) {
						anyChange = true;
					}

					if (anyChange) {
						logger.debug("...inside anyChange...........");

						// Seat cap: with 10 allowed and 10 counted, a user not already enabled
						// loses the flag, while one already enabled keeps it; with 11 counted,
						// even an enabled user loses it. When the license check fails, the flag
						// passes through without a cap.
						if (aadUserElement.isGmailBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(),
								"GMAIL Backup Enabled")) {

							int noOfOneDriveUsersAllowed = cloud.getNoOfGmailUsersAllowed();

							long totalOdbBkpUsers = userDao.countOfPresentGmailBackupUsers(cloud.getCloudId(), "", true);

							if ((noOfOneDriveUsersAllowed == totalOdbBkpUsers && !existingUser.isGmailBkpEnabled())
									|| noOfOneDriveUsersAllowed < totalOdbBkpUsers) {
								logger.debug("gmail  USER LIMIT REACHED........");
								aadUserElement.setGmailBkpEnabled(false);

							}
						}

						if (aadUserElement.isGdriveBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(),
								"GDRIVE Backup Enabled")) {

							int noOfExchangeUsersAllowed = cloud.getNoOfGdriveUsersAllowed();
							long totalExchangekpUsers = userDao.countOfPresentGdriveBackupUsers(cloud.getCloudId(), "",
									true);

							if ((noOfExchangeUsersAllowed == totalExchangekpUsers
									&& !existingUser.isGdriveBkpEnabled())
									|| noOfExchangeUsersAllowed < totalExchangekpUsers) {
								logger.debug("gdrive USER LIMIT REACHED........");
								aadUserElement.setGdriveBkpEnabled(false);
							}
						}

						// Sync and backup caps are checked without a license check, unlike the
						// other products.
						if (aadUserElement.isSyncEnabled()) {
							int noOfSyncUsersAllowed = cloud.getNoOfSyncUsersAllowed();
							long totalSyncUsers = userDao.countOfPresentSyncUsers(cloud.getCloudId(),
									cloud.getCloudName(), true);

							if ((noOfSyncUsersAllowed == totalSyncUsers && !existingUser.isSyncEnabled())
									|| noOfSyncUsersAllowed < totalSyncUsers) {
								logger.debug(" SYNC USER LIMIT REACHED........");
								aadUserElement.setSyncEnabled(false);
							}
						}

						if (aadUserElement.isOnedriveBkpEnabled() && isLiecnseEnabled(
								cloud.getCloudCustomisableDetails(), "OneDrive Backup Enabled")) {
							int noOfOneDriveUsersAllowed = cloud.getNoOfOneDriveUsersAllowed();

							long totalOdbBkpUsers = userDao.countOfPresentOnedriveUsers(cloud.getCloudId(), true);

							if ((noOfOneDriveUsersAllowed == totalOdbBkpUsers
									&& !existingUser.isOnedriveBkpEnabled())
									|| noOfOneDriveUsersAllowed < totalOdbBkpUsers) {
								logger.debug("onedrive  USER LIMIT REACHED........");
								aadUserElement.setOnedriveBkpEnabled(false);
							}
						}
						if (aadUserElement.isExchangeBkpEnabled() && isLiecnseEnabled(
								cloud.getCloudCustomisableDetails(), "Exchange Backup Enabled")) {
							int noOfExchangeUsersAllowed = cloud.getNoOfExchangeUsersAllowed();
							long totalExchangekpUsers = userDao.countOfPresentExchangeUsers(cloud.getCloudId(), true);

							if ((noOfExchangeUsersAllowed == totalExchangekpUsers
									&& !existingUser.isExchangeBkpEnabled())
									|| noOfExchangeUsersAllowed < totalExchangekpUsers) {

								logger.debug("exchange USER LIMIT REACHED........");
								aadUserElement.setExchangeBkpEnabled(false);
							}
						}
						if (aadUserElement.isBackupEnabled()) {
							int noOfBkpUsersAllowed = cloud.getNoOfBackupUsersAllowed();
							long totalBkpUsers = userDao.countOfPresentBackupUsers(cloud.getCloudId(),
									cloud.getCloudName(), true, true);

							if ((noOfBkpUsersAllowed == totalBkpUsers && !existingUser.isBackupEnabled())
									|| noOfBkpUsersAllowed < totalBkpUsers) {
								logger.debug(" BACKUP USER LIMIT REACHED........");
								aadUserElement.setBackupEnabled(false);
							}
						}

						// The prior active state is captured before reactivation so the audit call
						// can compare old and new status.
						boolean previStatus = existingUser.isActive();
						existingUser.setGmailBkpEnabled(aadUserElement.isGmailBkpEnabled());
						existingUser.setGdriveBkpEnabled(aadUserElement.isGdriveBkpEnabled());

						existingUser.setOnedriveBkpEnabled(aadUserElement.isOnedriveBkpEnabled());
						existingUser.setExchangeBkpEnabled(aadUserElement.isExchangeBkpEnabled());
					  existingUser.setShareEnabled(aadUserElement.isSharePointBkpEnabled());
					  
					  existingUser.setBackupEnabled(aadUserElement.isBackupEnabled());
					  existingUser.setSyncEnabled(aadUserElement.isSyncEnabled());
					 
						// Every update clears the soft block and marks the user active, whatever
						// their previous state was.
						existingUser.setSoftBlockEnabled(false);
						existingUser.setActive(true);
						
						// The user is saved first; then the device overview status, device
						// blocking and the audit each use the saved active state.
						userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), existingUser); 
						deviceDao.updateUserStatusInDeviceBkpOverview(cloudId, existingUser.getUserName(),existingUser.isActive());
						blockDevice(existingUser, cloud.getCloudName(), cloudId);
						setAuditForAADBlockedOrUnblocked(cloud.getCloudId(), cloud.getCloudName(), existingUser.getUserName(),existingUser.isActive(), previStatus);
					}

				} else {
					logger.debug("...inside blocking existing user" + user.getKey());

					// Without a cloud soft-block setting, the user is fully blocked. With it, the
					// user is only marked, and the timestamp is set once, on the first sync that
					// finds them absent.
					if (cloudProperties != null && cloudProperties.isSoftBlockEnabled()) {

						// Skipping already soft-blocked users keeps the original soft-block time
						// and avoids a save on every sync.
						if (!existingUser.isSoftBlockEnabled()) {
							existingUser.setSoftBlockEnabled(true);
							existingUser.setSoftBlockedTime(System.currentTimeMillis());
							userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), existingUser);
						}

					} else {

						// Full block turns off every product flag and deactivates the user. The
						// save happens before the device overview, audit and device status
						// updates, which take the updated user.
						boolean previStatus = existingUser.isActive();
						existingUser.setGmailBkpEnabled(false);
						existingUser.setGdriveBkpEnabled(false);
						existingUser.setOnedriveBkpEnabled(false);
						existingUser.setExchangeBkpEnabled(false);
					 existingUser.setShareEnabled(false);
					 
					 existingUser.setBackupEnabled(false);
					 existingUser.setSyncEnabled(false);
					  
						existingUser.setActive(false);
						userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), existingUser);
						deviceDao.updateUserInfoInDeviceBkpOverview(cloud.getCloudId(),existingUser);
						setAuditForAADBlockedOrUnblocked(cloud.getCloudId(), cloud.getCloudName(), existingUser.getUserName(),existingUser.isActive(), previStatus);
						changeDeviceStatusAndAduit(cloud, existingUser);
					}

				}

			}

			// NEW USER

			for (Map.Entry<String, AADUserElement> aadUser : aadMap.entrySet()) {
				// A member whose lowercased mail matches no stored login ID or user name has no
				// record and is handed to the creation routine with the credentials.
				if (!userMap.containsKey(aadUser.getKey())) {

					logger.debug("...adding new user to user collection..." + aadUser.getKey());
					AADUserElement aadUserElement = aadMap.get(aadUser.getKey());

					updateOrCreateAADUserInfo(cloud, aadUserElement, aadCredentials);

				}

			}
		} catch (Exception e) {
			// Reached on errors outside the per-group and mail-map guards, such as missing
			// workspace settings or group mapping, or duplicate map keys; earlier saves and
			// removals are not undone.
			logger.error("error to sync okta groups", e);
		}

	}

}
