/*
 * Reconciles a cloud's local user records with the members of its mapped Azure AD groups.
 * syncNewUserAttributes gathers AAD users, either through a stored access token or by querying
 * each tenant with client credentials via syncAADNewGroupChanges, which resolves every mapped
 * group to its members. It drops duplicate principals and indexes users by lowercased principal
 * name and by mail. It then removes guests who now appear in AAD, copies AAD entitlements onto
 * matching users within per-service license limits, blocks or soft-blocks users no longer present,
 * and creates records for AAD users with no local match.
 */
package com.zallavia.bluvault.udc.service.impl;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.GroupMapping;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AADAuthorizationToken;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.User;

import jakarta.annotation.Resource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class AADManagementServiceImpl extends UserValidateService implements AADManagementService {

	private static Logger logger = LogManager.getLogger(AADManagementServiceImpl.class);
	
	/**
	 * aadDao supplies the identity provider settings and stored token; userDao reads, saves and
	 * removes the cloud's user records.
	 */
	private AADDao aadDao;
	private UserDao userDao;
	@Resource
	private CloudDao cloudDao;
	
	@Resource
	private DeviceDao deviceDao; 

	@Override
	public void syncNewUserAttributes(Cloud cloud) {



		int cloudId = cloud.getCloudId();
		
		CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
		
		IdentityProviderSettings aadCredentials = aadDao.getAADCredentials(cloudId);

		AADAuthorizationToken authToken = aadDao.getAADAuthorizationtoken(cloudId);

		// A stored token with a non-empty access token selects the token-based path; otherwise
		// each tenant is queried with the client id and secret.
		boolean legacyTokenWay = authToken != null && !StringUtils.isEmpty(authToken.getAccess_token());

		if (aadCredentials != null) {
			List<AADUserElement> aadUserElements = new ArrayList<>();
			
			if (legacyTokenWay) {
				
				aadUserElements = syncNewGroupChanges(cloud, aadCredentials, authToken);
				
			} else {
				List<String> tenants = new ArrayList<>();

				// Handle for Multi Tenant AAD.
				if (cloud.getMultiTenantAADEnabled() == 1) {
					if (!CollectionUtils.isEmpty(aadCredentials.getTenants())) {
						tenants.addAll(aadCredentials.getTenants());
					} else {
						tenants.add(aadCredentials.getTenentId());
					}
				} else {
					tenants.add(aadCredentials.getTenentId());
				}
				for (String tenantId : tenants) {
					logger.debug("..processing tenantId..."+tenantId);
					List<AADUserElement> aadUserElementsList = syncAADNewGroupChanges(cloud, aadCredentials, tenantId);
					// Results from all tenants are appended, so the same principal can appear more
					// than once here; duplicates are removed further down.
					aadUserElements.addAll(aadUserElementsList);
				}
             }
			
			// An empty result ends the run before any local user is touched, so a failed or empty
			// fetch never blocks or removes anyone.
			if (CollectionUtils.isEmpty(aadUserElements)) {
				logger.debug("....no users to sync check the group....");
				return;
				
			}
			// Credentials are read again and the run stops if no group name is mapped. With
			// many-to-many mapping the names are not filtered for emptiness, so a mapping with an
			// empty name still counts.
			aadCredentials = aadDao.getAADCredentials(cloudId);
			Set<String> groupsInDB = aadCredentials.getGroupMapping().stream().map(GroupMapping::getGroupName).filter(group ->  !StringUtils.isEmpty(group)).collect(Collectors.toSet());
			if(aadCredentials.isManyToManyMappingEnabled()) {
				
				groupsInDB = new HashSet<>();
				List<GroupMapping> GroupMappingList = aadCredentials.getGroupMapping();
				if(!CollectionUtils.isEmpty(GroupMappingList)) {
					groupsInDB = GroupMappingList.stream().map(aadPolicy -> aadPolicy.getGroupName()).collect(Collectors.toSet());
				}
			}
			if(CollectionUtils.isEmpty(groupsInDB)) {
				logger.debug("Group name is empty after collection so retun..");
				return;
			}
	
			
			List<AADUserElement> result = new ArrayList<>();
			
			Set<String> titles = new HashSet<>();
			// Duplicates are detected by exact, case-sensitive principal name and the first
			// occurrence wins; this matters because toMap below throws on a repeated key.
			aadUserElements.removeAll(Collections.singleton(null));
			for (AADUserElement item : aadUserElements) {
			    if (item!=null && titles.add(item.getUserPrincipalName())) {
			    	logger.debug(item.getId()+"....AADUserElement....."+item.getUserPrincipalName());
			        result.add(item);
			    }
			}
			logger.debug(aadUserElements.size()+"...overall list before and after.."+result.size());
			aadUserElements = result;
			
			// Keys are lowercased so lookups against local user names ignore case.
			Map<String, AADUserElement> aadMap = aadUserElements.stream().collect(Collectors.toMap(aaduser -> aaduser.getUserPrincipalName().toLowerCase(), aaduser -> aaduser));
			
			Map<String, AADUserElement> aadMapWithEmail = new HashMap<>();
			try{
				// Only users with a mail are indexed. If two users share a mail, toMap throws, the
				// catch logs it and the map stays empty, so guests are then matched by principal
				// name alone.
				aadMapWithEmail = aadUserElements.stream().filter(aaduser -> aaduser.getMail()!=null).collect(Collectors.toMap(aaduser -> aaduser.getMail().toLowerCase(), aaduser -> aaduser));
				logger.debug("after convert to aadMapWithEmail..."+aadMapWithEmail.size());
			}catch(Exception e) {
				logger.error("error getting the mail add:",e);
			}
			
			List<User> allUsers = userDao.getAllUsers(cloudId);
			
			List<User> guestUsers = new ArrayList<>();
			
			Map<String, User> userMap = new HashMap<>();
			for (User user : allUsers) {
				if( !user.isLocalUser() && !user.isGuest()){
					String userName = user.getUserName();
					if (!StringUtils.isEmpty(user.getAadLoginId())) {
						userName = user.getAadLoginId();
					}
					logger.debug("....localusers....."+user.getUserName());
					userMap.put(userName.toLowerCase(), user);
				}else if(user.isGuest()){
					guestUsers.add(user);
				}
			}
			
			for (User user : guestUsers) {
				logger.debug("guest user..." + user.getUserName());
				logger.debug("guest user.mail.." + user.getEmailId());
				// A guest is removed when its user name matches an AAD principal name, or else
				// when it matches an AAD mail; a guest matching neither is left alone.
				if(!aadMap.containsKey(user.getUserName()) && !aadMap.containsKey(user.getUserName().toLowerCase())){
					
					if(aadMapWithEmail.containsKey(user.getUserName().toLowerCase()) || aadMapWithEmail.containsKey(user.getUserName())){
						logger.debug("removeUserbyID.........."+String.valueOf(user.getUserId()));
						userDao.removeUserbyID(cloudId, user.getUserId().toString());
					}
				}else{
					logger.debug("removeUserbyID.........."+String.valueOf(user.getUserId()));
					userDao.removeUserbyID(cloudId, user.getUserId().toString());
				}
			}
			
			logger.debug(aadMap.size()+".....map diff ..."+userMap.size());

			for (Map.Entry<String, User> user : userMap.entrySet()) {
				User existingUser = user.getValue();
				if (aadMap.containsKey(user.getKey())) {
					AADUserElement aadUserElement = aadMap.get(user.getKey());
					logger.debug(aadUserElement.isAccountEnabled()+"...already in user iteration..."+user.getKey());

					boolean anyChange=false;

					// Backup Updation check.
					if (!anyChange && aadUserElement.isBackupEnabled() != existingUser.isBackupEnabled()) {
					  anyChange = true;
					  boolean limitReached = checkBackupLimitReached(cloud, existingUser, aadUserElement);
					  if(limitReached) {
						  anyChange = false; 
					  }
					}

					// Sync updation check.
					if (!anyChange && aadUserElement.isSyncEnabled() != existingUser.isSyncEnabled()) {
						logger.debug("$#%#$%#$%#$%$#"+aadUserElement.getUserName()+",,,"+aadUserElement.isSyncEnabled()+"....."+existingUser.isSyncEnabled());
						anyChange = true;
						boolean limitReached = checkSyncLimitReached(cloud, existingUser, aadUserElement);
						if(limitReached) {
							anyChange = false; //If Limit is reached then no need of updating.
						}
					}

					// OneDrive update check.
					if (!anyChange && aadUserElement.isOnedriveBkpEnabled() != existingUser.isOnedriveBkpEnabled()) {
						anyChange = true;
						boolean limitReached = checkOneDriveLimitReached(cloud, existingUser, aadUserElement);
						if(limitReached) {
							anyChange = false;
						}
					}

					// Exchange update check.
					if (!anyChange && aadUserElement.isExchangeBkpEnabled() != existingUser.isExchangeBkpEnabled()) {
						anyChange = true;
						boolean limitReached = checkExchangeLimitReached(cloud, existingUser, aadUserElement);
						if(limitReached) {
							anyChange = false;
						}
					}

					// Sharepoint update check.
					if (!anyChange && aadUserElement.isSharePointBkpEnabled() != existingUser.isSharePointBkpEnabled()) {
						// SharePoint, Gmail and Drive differences mark a change with no limit
						// check at this stage; Gmail and Drive limits are applied inside the
						// update block.
						anyChange = true;
					}
					
					//GMAIL update check
					if (!anyChange && aadUserElement.isGmailBkpEnabled() != existingUser.isGmailBkpEnabled()) {
						anyChange = true;
						
					}
					
					//GDRIVE update check
					if (!anyChange && aadUserElement.isGdriveBkpEnabled() != existingUser.isGdriveBkpEnabled()) {
						anyChange = true;
					}
					
					// A soft-blocked user is always rewritten, which clears the soft block unless
					// AAD still reports the account disabled.
					if(existingUser.isSoftBlockEnabled()) {
						anyChange=true;
					}

					if (anyChange) {
						logger.debug("...inside anyChange...........");
						
						// check Sync Enabled
						if (aadUserElement.isSyncEnabled()) {
							int noOfSyncUsersAllowed = cloud.getNoOfSyncUsersAllowed();
							long totalSyncUsers = userDao.countOfPresentSyncUsers(cloud.getCloudId(),cloud.getCloudName(), true);
							// Sync is refused when the count already equals the allowance and this
							// user is not yet counted, or when the count exceeds it. With 10
							// allowed and 10 present, a new sync user is refused while an existing
							// one keeps sync; with 11 present, both are refused.
							if((noOfSyncUsersAllowed == totalSyncUsers && !existingUser.isSyncEnabled()) || (noOfSyncUsersAllowed < totalSyncUsers)) {
								logger.debug(" SYNC USER LIMIT REACHED........");
								aadUserElement.setSyncEnabled(false);
							}
						}				
						
						// check onedrive user information
						checkOneDriveLimitReached(cloud, existingUser, aadUserElement);
						// The OneDrive, Exchange, Gmail and Drive checks apply only when the
						// cloud's customisable details enable that license; otherwise the AAD
						// value is copied as is.
						if (aadUserElement.isOnedriveBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "OneDrive Backup Enabled")) {
							int noOfOneDriveUsersAllowed = cloud.getNoOfOneDriveUsersAllowed();
							long totalOdbBkpUsers = userDao.countOfPresentOnedriveUsers(cloud.getCloudId(), true);
							if((noOfOneDriveUsersAllowed == totalOdbBkpUsers && !existingUser.isOnedriveBkpEnabled()) || (noOfOneDriveUsersAllowed < totalOdbBkpUsers)) {
								logger.debug("onedrive  USER LIMIT REACHED........");
								aadUserElement.setOnedriveBkpEnabled(false);
							}
						}

						// check exchange user information
						if (aadUserElement.isExchangeBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "Exchange Backup Enabled")) {
							int noOfExchangeUsersAllowed = cloud.getNoOfExchangeUsersAllowed();
							long totalExchangekpUsers = userDao.countOfPresentExchangeUsers(cloud.getCloudId(), true);
							if((noOfExchangeUsersAllowed == totalExchangekpUsers && !existingUser.isExchangeBkpEnabled()) || (noOfExchangeUsersAllowed <totalExchangekpUsers)){
								logger.debug("exchange USER LIMIT REACHED........");
								aadUserElement.setExchangeBkpEnabled(false);
							}
						}
						
						// check gmail user information
						if(aadUserElement.isGmailBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "GMAIL Backup Enabled")){
							int noOfGmailUsersAllowed = cloud.getNoOfGmailUsersAllowed();
							long totalGmailBkpUsers = userDao.countOfPresentGmailBackupUsers(cloud.getCloudId(),cloud.getCloudName(), true);
							if((noOfGmailUsersAllowed == totalGmailBkpUsers && !existingUser.isGmailBkpEnabled()) || (noOfGmailUsersAllowed < totalGmailBkpUsers)) {
								logger.debug("Gmail USER LIMIT REACHED........");
								aadUserElement.setGmailBkpEnabled(false);
							}
						}
						
						// check Gdrive user information
						if(aadUserElement.isGdriveBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "GDRIVE Backup Enabled")){
							int noOfGdriveUsersAllowed = cloud.getNoOfGdriveUsersAllowed();
							long totalGdriveBkpUsers = userDao.countOfPresentGdriveBackupUsers(cloud.getCloudId(),cloud.getCloudName(), true);
							if(( noOfGdriveUsersAllowed == totalGdriveBkpUsers && !existingUser.isGdriveBkpEnabled()) || (noOfGdriveUsersAllowed < totalGdriveBkpUsers)) {
							logger.debug("Gdriev USER LIMIT REACHED........");
							aadUserElement.setGdriveBkpEnabled(false);
							}
						}
						
						// The earlier active flag is kept so the audit records the block or
						// unblock transition.
						boolean previStatus = existingUser.isActive();

						
						StringBuilder message = new StringBuilder();
						
						existingUser.setBackupEnabled(aadUserElement.isBackupEnabled());
						existingUser.setSyncEnabled(aadUserElement.isSyncEnabled());
						existingUser.setOnedriveBkpEnabled(aadUserElement.isOnedriveBkpEnabled());
						existingUser.setExchangeBkpEnabled(aadUserElement.isExchangeBkpEnabled());
						existingUser.setSharePointBkpEnabled(aadUserElement.isSharePointBkpEnabled());
						existingUser.setGmailBkpEnabled(aadUserElement.isGmailBkpEnabled());
						existingUser.setGdriveBkpEnabled(aadUserElement.isGdriveBkpEnabled());
						// The flag was just cleared, so the last test below always holds: a user
						// disabled in AAD is soft-blocked again whenever the cloud enables soft
						// block, and stays active.
						existingUser.setSoftBlockEnabled(false);
						
						if( !aadUserElement.isAccountEnabled() && cloudProperties !=null && cloudProperties.isSoftBlockEnabled() && !existingUser.isSoftBlockEnabled() ) {
							existingUser.setSoftBlockEnabled(true);
						}
						existingUser.setActive(true);
						// The user is saved before the device overview, device blocking and audit
						// steps, so those later steps act on the updated state.
						userDao.saveUser(cloud.getCloudId(),cloud.getCloudName() ,existingUser);
						deviceDao.updateUserStatusInDeviceBkpOverview(cloudId, existingUser.getUserName(), existingUser.isActive());
						blockDevice(existingUser, cloud.getCloudName(), cloudId);
					
						setAuditForAADBlockedOrUnblocked(cloud.getCloudId(),cloud.getCloudName(), existingUser.getUserName(), existingUser.isActive(), previStatus);

					}
					
				} else {

					// Users absent from all mapped groups land here, including users whose groups
					// were unmapped.
					logger.debug("...inside blocking existing user"+user.getKey());
					
					// With soft block enabled the user keeps entitlements and is only flagged; the
					// timestamp is set the first time, so later runs do not move it.
					if(cloudProperties !=null && cloudProperties.isSoftBlockEnabled()) {
						if(!existingUser.isSoftBlockEnabled()) {
							existingUser.setSoftBlockEnabled(true);
							existingUser.setSoftBlockedTime(System.currentTimeMillis());
							userDao.saveUser(cloud.getCloudId(),cloud.getCloudName() ,existingUser);
						}						
					}else {
						// Without soft block the user is deactivated and backup, sync and OneDrive
						// are switched off, while Exchange, SharePoint, Gmail and Drive flags are
						// left as they were.
						boolean previStatus = existingUser.isActive();

						existingUser.setBackupEnabled(false);
						existingUser.setSyncEnabled(false);
						existingUser.setOnedriveBkpEnabled(false);
						existingUser.setActive(false);
						
						userDao.saveUser(cloud.getCloudId(),cloud.getCloudName() ,existingUser);
						deviceDao.updateUserInfoInDeviceBkpOverview(cloud.getCloudId(), existingUser);
						
						setAuditForAADBlockedOrUnblocked(cloud.getCloudId(),cloud.getCloudName(), existingUser.getUserName(), existingUser.isActive(), previStatus);
						// The device status change and its audit come after the user is saved as
						// inactive.
						changeDeviceStatusAndAduit(cloud, existingUser);
					}
				}
			}

			// iterate aad users which are not present locally
			for (Map.Entry<String, AADUserElement> aadUser : aadMap.entrySet()) {
				// Only AAD users with no local key reach creation, so a user already present is
				// never recreated.
				if (userMap.containsKey(aadUser.getKey())) {
					continue;
				}
				logger.debug("...adding new user to user collection..."+aadUser.getKey());
				AADUserElement aadUserElement = aadMap.get(aadUser.getKey());
				updateOrCreateAADUserInfo(cloud, aadUserElement, aadCredentials);	
			}
			
		}else{
			// Reached only when no identity provider settings are stored for the cloud.
			logger.debug("Either aadCredentials or authToken or accessToken is Empty so no Sync");
		}

	}

/**
 * Collects the AAD users belonging to the cloud's mapped groups in one tenant using client
 * credentials. Group names are resolved to ids, each id to its member list, and each member to a
 * user element, skipping null lookups and members already gathered. Any exception discards the
 * partial result and returns an empty list, so one failing tenant adds no users while the caller
 * continues with the other tenants.
 */
private List<AADUserElement> syncAADNewGroupChanges(Cloud cloud, IdentityProviderSettings aadCredentials,
		String tenantId) {
	List<AADUserElement> aadUserElements = new ArrayList<>();
	
	Map<String, AADUserElement> aadMap = new HashMap<>();
	
	try {
		
		// An empty group mapping returns an empty list, which makes the caller stop without
		// touching local users.
		Set<String> groupsInDB = aadCredentials.getGroupMapping().stream().map(GroupMapping:: getGroupName).filter(group -> !StringUtils.isEmpty(group)).collect(Collectors.toSet());
		
		if (CollectionUtils.isEmpty(groupsInDB)) {
			logger.debug("Group name is empty so retun..");
			return aadUserElements;
		}
		// Lowercasing merges names that differ only by case, so each group is looked up once and
		// always in lowercase.
		groupsInDB = groupsInDB.stream().map(String::toLowerCase).collect(Collectors.toSet());
		
		List<String> userGroupMembers = new ArrayList<>();

		
		for (String groupName : groupsInDB) {
			logger.debug("..group nnmae.. " + groupName);
			String groupId = getNewGroupId(cloud.getCloudId(), groupName, aadCredentials.getClientId(),aadCredentials.getSecretKey(),tenantId);
			logger.debug("..group nnmae1.. " + groupName+"..groupId.."+groupId);
			List<String> groupMembersInfo = getNewGroupMembersInfoByGraph(cloud.getCloudId(), groupId, aadCredentials.getClientId(),aadCredentials.getSecretKey(),tenantId);
			// Members from several groups are appended, so a user in two mapped groups appears
			// twice in this list.
			userGroupMembers.addAll(groupMembersInfo);
		}
		
		logger.debug("...usermemberslist..." + userGroupMembers.size());

		for (String memberId : userGroupMembers) {
			logger.debug("Inside.....member..." + memberId);

			// A member already stored under the same lowercased key is not fetched again; entries
			// are stored under the lowercased principal name.
			if (aadMap.get(memberId.toLowerCase()) == null) {
				AADUserElement aadUser = getNewAADUserFromUserNameToSync(cloud.getCloudId(), memberId, aadCredentials.getClientId(),aadCredentials.getSecretKey(),tenantId);

				if (aadUser != null) {
					aadUserElements.add(aadUser);
					aadMap.put(aadUser.getUserPrincipalName().toLowerCase(), aadUser);
				}
			} else {
				logger.debug("user already present so leave...");
			}
		}
	} catch (Exception e) {
		logger.error(" Exception  :...........", e);
		logger.debug(" Exception  :..........." + e.getMessage());
		// The reset drops users gathered before the failure, so a partial group fetch never yields
		// a partial membership.
		aadUserElements = new ArrayList<>();
	}
	return aadUserElements;
}

		

}
