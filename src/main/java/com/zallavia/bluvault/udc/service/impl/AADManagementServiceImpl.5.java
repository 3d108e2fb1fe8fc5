/*
 * Reconciles a cloud's stored users with the user list fetched from the identity provider.
 * synUserAttributes collects AAD user elements, either through the stored legacy token or tenant
 * by tenant, and drops repeats by user principal name. It then indexes them by lowercase principal
 * name and by lowercase mail. With those indexes it deletes guest users that now appear in AAD,
 * updates or blocks each stored directory user, and creates users that exist only in AAD. The
 * private limit helpers share one seat-limit rule and clear the offending flag on the AAD element
 * itself, so later steps see the reduced entitlements.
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
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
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

public class AADManagementServiceImpl extends UserValidateService implements
		AADManagementService{

	private static Logger logger = LogManager
			.getLogger(AADManagementServiceImpl.class);
	
	private AADDao aadDao;
	private UserDao userDao;

	@Resource
	private CloudDao cloudDao;

	@Resource
	private DeviceDao deviceDao;
	
	
	/*
	 * Returns true if a license with the given name is present in the cloud's
	 * customisable details.
	 */
	private boolean isLiecnseEnabled(
			List<CloudCustomisableDetails> cloudCustomizationLicense,
			String toCheckLicense) {
		// The flag is true for whichever license name is passed in, not only OneDrive.
		boolean isODBEnabled = false;

		// The list must be non-null; null entries are skipped, and the first case-insensitive name
		// match ends the loop.
		for (CloudCustomisableDetails cloudCustomisableDetails : cloudCustomizationLicense) {
			if (null != cloudCustomisableDetails) {
				if (toCheckLicense.equalsIgnoreCase(cloudCustomisableDetails
						.getName())) {
					isODBEnabled = true;
					break;
				}

			}
		}
		return isODBEnabled;
	}
	
	@Override
	public void synUserAttributes(Cloud cloud) {
		int cloudId = cloud.getCloudId();
		CloudProperties cloudProperties = this.cloudDao
				.getCloudProperties(cloudId);
		IdentityProviderSettings aadCredentials = aadDao
				.getAADCredentials(cloudId);
		AADAuthorizationToken authToken = aadDao
				.getAADAuthorizationtoken(cloudId);
		
		// The legacy path is taken only when a stored token exists and its access token is
		// non-empty; otherwise groups are synced tenant by tenant.
		boolean legacyTokenWay = (authToken!=null && !StringUtils.isEmpty(authToken.getAccess_token()));

		if (aadCredentials != null) {

			List<AADUserElement> aadUserElements = new ArrayList<>();

			if (legacyTokenWay) {
				aadUserElements = syncNewGroupChanges(cloud, aadCredentials,
						authToken);
			}else {
				List<String> tenants = new ArrayList<>();

				// Multi-tenant mode is on only when the flag equals 1. It uses the configured
				// tenant list when it is non-empty and otherwise falls back to the single tenant
				// id.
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
					List<AADUserElement> aadUserElementsList = syncAADNewGroupChanges(
							cloud, aadCredentials, tenantId);
					// Results from all tenants are concatenated, so the same user can appear more
					// than once until the de-duplication below.
					aadUserElements.addAll(aadUserElementsList);					
				}

			}														

			
			// Returning here means an empty AAD result never blocks or deletes stored users.
			if (CollectionUtils.isEmpty(aadUserElements)){
				logger.debug("....no users to sync check the group....");
				return;
			}
			
			// The credentials are read again so the group checks below use the stored mapping as
			// it is after the sync calls, not the copy fetched at the start.
			aadCredentials = aadDao.getAADCredentials(cloudId);
			
			// Blank group names are filtered out, so a mapping list holding only blank names
			// yields an empty set and the sync stops. getGroupMapping must be non-null here.
			Set<String> groupsInDB = aadCredentials.getGroupMapping().stream().map(GroupMapping::getGroupName)
				.filter(group -> !StringUtils.isEmpty(group))
				.collect(Collectors.toSet());
			
			// In many-to-many mode the set is rebuilt without the blank-name filter, so any
			// mapping entry, even one with a null name, keeps the set non-empty.
			if (aadCredentials.isManyToManyMappingEnabled()) {
				groupsInDB =  new HashSet<>();
				List<GroupMapping> GroupMappingList =aadCredentials.getGroupMapping();
				if (!CollectionUtils.isEmpty(GroupMappingList)) {				
					groupsInDB = GroupMappingList.stream()
							.map(	aadPolicy ->  aadPolicy.getGroupName()	).collect(Collectors.toSet());
				}
				

			}
			
			if (CollectionUtils.isEmpty(groupsInDB)) {
				logger.debug("Group name is empty after collection so retun..");
				return;

			}
			
			// remove duplicates from AAD user elements.
			List<AADUserElement> result = new ArrayList<>();
			Set<String> titles = new HashSet<>();
			aadUserElements.removeAll(Collections.singleton(null));

			for (AADUserElement item : aadUserElements) {
				// HashSet.add returns false for a principal name already seen, so the first
				// element with that exact, case-sensitive name wins.
				if (item != null && titles.add(item.getUserPrincipalName())){
					logger.debug(item.getId()+"....AADUserElement....."+item.getUserPrincipalName());
					
					result .add(item);
				}
			}
			logger.debug(aadUserElements.size()+"...overall list before and after.."+result.size());

			aadUserElements = result;
			
			// Keys are lowercased principal names, so every element must have a non-null principal
			// name. Lookups against userMap compare lowercase with lowercase.
			Map<String, AADUserElement> aadMap = aadUserElements
					.stream()
					.collect(
							Collectors.toMap(aaduser -> aaduser.getUserPrincipalName().toLowerCase(),
									aaduser -> aaduser));	
			
					Map<String, AADUserElement> aadMapWithEmail=new HashMap<>();
					 // If two AAD users share a mail address regardless of case, toMap throws. The
					 // error is logged and the map stays empty, so guest matching then relies on
					 // principal names only.
					 try {
						 aadMapWithEmail = aadUserElements.stream()
								.filter(aaduser -> aaduser.getMail()!=null)
							.collect(Collectors.toMap(
									aaduser -> aaduser.getMail().toLowerCase(),
									aaduser -> aaduser));
						logger.debug("after convert to aadMapWithEmail..."+aadMapWithEmail.size());
					} catch (Exception e) {
						logger.error("error getting the mail add:",e);
					}
					 
					List<User> allUsers = userDao.getAllUsers(cloudId);
		
					List<User> guestUsers = new ArrayList<>();
					
					Map<String, User> userMap = new HashMap<>();

					// Only non-local, non-guest users take part in update and block. Local users
					// that are not guests are never touched, and guests are set aside for the
					// removal pass.
					for (User user : allUsers) {
						if (!user.isLocalUser() && !user.isGuest()) {

							String userName = user.getUserName();
							
							if (!StringUtils.isEmpty(user.getAadLoginId()))
								userName = user.getAadLoginId();
							
								logger.debug("....localusers....."
										+ user.getUserName());
								// If two stored users map to the same lowercase key, the later one
								// overwrites the earlier and only it is reconciled.
								userMap.put(userName.toLowerCase(), user);
						} else if (user.isGuest()) {
							guestUsers.add(user);
						}
					}
					 
					for (User user : guestUsers) {
						logger.debug("guest user..." + user.getUserName());
						logger.debug("guest user.mail.." + user.getEmailId());

						if (aadMap.containsKey(user.getUserName()) || aadMap.containsKey(user.getUserName().toLowerCase())) {

							logger.debug("removeUserbyID.........."
									+ String.valueOf(user.getUserId()));
							userDao.removeUserbyID(cloudId,
									user.getUserId().toString());
						} else if (aadMapWithEmail.containsKey(user
								.getUserName().toLowerCase()) || aadMapWithEmail.containsKey(user
										.getUserName())) {
							logger.debug("removeUserbyID.........."
									+ String.valueOf(user.getUserId()));
							userDao.removeUserbyID(cloudId, user.getUserId()
									.toString());
						}
					}
		
					logger.debug(aadMap.size() + ".....map diff ..." + userMap.size());
			
					for (Map.Entry<String, User> user : userMap.entrySet()) {
						User existingUser = user.getValue();
			
						// The AAD user still exists, so its entitlement flags are compared with
						// the stored ones.
						if (aadMap.containsKey(user.getKey())) {				
					
							AADUserElement aadUserElement = aadMap.get(user.getKey());
							
							logger.debug(aadUserElement.isAccountEnabled()+ "...already in user iteration..." + user.getKey());
		
							// Each comparison runs only while no change has been accepted yet.
							// When a limit helper reports the limit reached, it clears that flag
							// on the element and resets anyChange. Example: backup differs but
							// seats are full, so backup becomes false on the element and the sync
							// flag is compared next.
							boolean anyChange = false;
		
							if (!anyChange
									&& (aadUserElement.isBackupEnabled() != existingUser
											.isBackupEnabled())) {
								anyChange = true;
								boolean limitReached=checkBackupLimitReached(cloud, existingUser,
										aadUserElement);
								if (limitReached) {

									anyChange=false;
								}
							}
							
							if (!anyChange
									&& (aadUserElement.isSyncEnabled() != existingUser
											.isSyncEnabled())) {
								
								logger.debug("$#%#$%#$%#$%$#"+aadUserElement.getUserName()+",,,"+aadUserElement.isSyncEnabled()+"....."+existingUser.isSyncEnabled());

			
									anyChange = true;
									boolean limitReached=checkSyncLimitReached(cloud, existingUser,
											aadUserElement);
									if (limitReached) {

										anyChange=false;
									}
								}
							
							
		
							if (!anyChange
									&& (aadUserElement
											.isOnedriveBkpEnabled() != existingUser
											.isOnedriveBkpEnabled())) {
			
									anyChange = true;
									
									boolean limitReached=checkOneDriveLimitReached(cloud, existingUser,
											aadUserElement);
				
									if (limitReached) {
				
										anyChange=false;
				
										}
								}
								
		
							if (!anyChange
									&& (aadUserElement
											.isExchangeBkpEnabled() != existingUser
											.isExchangeBkpEnabled())) {
			
									anyChange = true;
			
									boolean limitReached=checkExchangeLimitReached(cloud, existingUser,
											aadUserElement);
									if (limitReached) {
				
										anyChange=false;
										}
								}
							
							// SharePoint, Gmail and Drive differences are accepted here without a
							// limit check. Gmail and Drive limits are applied later, and
							// SharePoint never has one.
							if (!anyChange
									&&  (aadUserElement
											.isSharePointBkpEnabled() != existingUser
											.isSharePointBkpEnabled())) {
			
									anyChange = true;
							}
							if (!anyChange
									&&  (aadUserElement
											.isGmailBkpEnabled() != existingUser
											.isGmailBkpEnabled())) {
			
									anyChange = true;
							}
		
		
							if (!anyChange
									&&  (aadUserElement
											.isGdriveBkpEnabled() != existingUser
											.isGdriveBkpEnabled())) {
			
									anyChange = true;
							}
							// A soft-blocked user is always rewritten, so the soft block is
							// cleared or applied again from the current AAD account state.
							if(existingUser.isSoftBlockEnabled())
								anyChange=true;
		
							if (anyChange) {
								logger.debug("...inside anyChange...........");
		
								// Limits are checked again for every enabled flag, even ones not
								// behind the change. Seats are full when the count equals the
								// allowance and this user is not already counted, or when the
								// count exceeds it. Example: allowance 10, count 10, user already
								// syncing, so it is kept; with count 11, sync is turned off.
								if (aadUserElement.isSyncEnabled()) {
									int noOfSyncUsersAllowed = cloud
											.getNoOfSyncUsersAllowed();
									long totalSyncUsers =userDao.countOfPresentSyncUsers(cloud.getCloudId(),cloud.getCloudName(),true);
			
									if ((noOfSyncUsersAllowed == totalSyncUsers && !existingUser
											.isSyncEnabled())
											|| (noOfSyncUsersAllowed < totalSyncUsers)) {
										logger.debug(" SYNC USER LIMIT REACHED........");
										aadUserElement.setSyncEnabled(false);
							
									}
								}
								
								// The return value is ignored; only the side effect of clearing
								// the OneDrive flag on the element matters.
								checkOneDriveLimitReached(cloud, existingUser, aadUserElement);
			
								// OneDrive, Exchange, Gmail and Drive limits apply only when the
								// cloud carries the matching license name. Without it, the AAD
								// flag is copied unchecked.
								if (aadUserElement.isOnedriveBkpEnabled() && isLiecnseEnabled(
										cloud.getCloudCustomisableDetails(), "OneDrive Backup Enabled")) {
									
									int noOfOneDriveUsersAllowed = cloud
											.getNoOfOneDriveUsersAllowed();
									
									long totalOdbBkpUsers = userDao.countOfPresentOnedriveUsers(
											cloud.getCloudId(), true);
			
									if ((noOfOneDriveUsersAllowed == totalOdbBkpUsers && !existingUser
											.isOnedriveBkpEnabled())
											|| (noOfOneDriveUsersAllowed < totalOdbBkpUsers)) {
										logger.debug("onedrive  USER LIMIT REACHED........");
										aadUserElement.setOnedriveBkpEnabled(false);
									
									}
								}
			
								if (aadUserElement.isExchangeBkpEnabled()
										&& isLiecnseEnabled(
												cloud.getCloudCustomisableDetails(),
												"Exchange Backup Enabled")) {
									
									int noOfExchangeUsersAllowed = cloud
											.getNoOfExchangeUsersAllowed();
									
									long totalExchangekpUsers = userDao.countOfPresentExchangeUsers(
											cloud.getCloudId(), true);
			
									if ((noOfExchangeUsersAllowed == totalExchangekpUsers && !existingUser
											.isExchangeBkpEnabled())
											|| (noOfExchangeUsersAllowed < totalExchangekpUsers)) {
										logger.debug("exchange USER LIMIT REACHED........");
										aadUserElement.setExchangeBkpEnabled(false);
										
									}
								}
								
								if (aadUserElement.isGmailBkpEnabled()
										&& isLiecnseEnabled(
												cloud.getCloudCustomisableDetails(),
												"GMAIL Backup Enabled")) {
									
									int noOfGmailUsersAllowed = cloud
											.getNoOfGmailUsersAllowed();
									
									long totalGmailBkpUsers = userDao.countOfPresentGmailBackupUsers(
											cloud.getCloudId(),cloud.getCloudName(), true);
			
									if ((noOfGmailUsersAllowed == totalGmailBkpUsers && !existingUser
											.isGmailBkpEnabled())
											|| (noOfGmailUsersAllowed < totalGmailBkpUsers)) {
										logger.debug("Gmail USER LIMIT REACHED........");
										aadUserElement.setGmailBkpEnabled(false);
									
									}
								}
								if (aadUserElement.isGdriveBkpEnabled()
										&& isLiecnseEnabled(
												cloud.getCloudCustomisableDetails(),
												"GDRIVE Backup Enabled")) {
									
									int noOfGdriveUsersAllowed = cloud
											.getNoOfGdriveUsersAllowed();
									
									long totalGdriveBkpUsers = userDao.countOfPresentGdriveBackupUsers(
											cloud.getCloudId(),cloud.getCloudName(), true);
			
									if ((noOfGdriveUsersAllowed == totalGdriveBkpUsers && !existingUser
											.isGdriveBkpEnabled())
											|| (noOfGdriveUsersAllowed < totalGdriveBkpUsers)) {
										logger.debug("Gdriev USER LIMIT REACHED........");
										aadUserElement.setGdriveBkpEnabled(false);
									
									}
								}
										
		
								// The active state is captured before it is forced to true, so the
								// audit can record the transition.
								boolean previStatus = existingUser.isActive();
								StringBuilder changes = new StringBuilder();
								
								existingUser.setBackupEnabled(aadUserElement
										.isBackupEnabled());
								existingUser.setSyncEnabled(aadUserElement
										.isSyncEnabled());
								existingUser.setOnedriveBkpEnabled(aadUserElement
										.isOnedriveBkpEnabled());
								existingUser.setExchangeBkpEnabled(aadUserElement
										.isExchangeBkpEnabled());
								existingUser.setSharePointBkpEnabled(aadUserElement
										.isSharePointBkpEnabled());
								
								existingUser.setGmailBkpEnabled(aadUserElement
										.isGmailBkpEnabled());
								existingUser.setGdriveBkpEnabled(aadUserElement
										.isGdriveBkpEnabled());
								// The soft block is cleared first and set again only when the AAD
								// account is disabled and the cloud has soft block enabled.
								existingUser.setSoftBlockEnabled(false);
								if(!aadUserElement.isAccountEnabled() && cloudProperties!=null && cloudProperties.isSoftBlockEnabled()){
									if(!existingUser.isSoftBlockEnabled())
										existingUser.setSoftBlockEnabled(true);
								}
								// A matched user is always stored as active. A disabled AAD
								// account shows up only through the soft-block flag.
								existingUser.setActive(true);
								// The user is saved before the device overview, device blocking
								// and audit steps, which act on the values just written.
								userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), existingUser);
								this.deviceDao.updateUserStatusInDeviceBkpOverview(cloudId,existingUser.getUserName(),existingUser.isActive());
								blockDevice(existingUser, cloud.getCloudName(), cloudId);
								this.setAuditForAADBlockedOrUnblocked(cloud.getCloudId(),cloud.getCloudName(), existingUser.getUserName(), existingUser.isActive(), previStatus);
							
				
							
							}
						}
				else {
					logger.debug("...inside blocking existing user"+user.getKey());
					
					// In soft-block mode the user is marked once with a timestamp. The guard keeps
					// the first timestamp on later runs and avoids saving again.
					if(cloudProperties!=null && cloudProperties.isSoftBlockEnabled()){
						if(!existingUser.isSoftBlockEnabled()){
							existingUser.setSoftBlockEnabled(true);
							existingUser.setSoftBlockedTime(System.currentTimeMillis());
							userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), existingUser);
						}
					}
					else{
						// A hard block turns off only backup, sync and OneDrive and deactivates
						// the user. Exchange, SharePoint, Gmail and Drive flags keep their stored
						// values.
						boolean previStatus = existingUser.isActive();
						existingUser.setBackupEnabled(false);
						existingUser.setSyncEnabled(false);
						existingUser.setOnedriveBkpEnabled(false);
						existingUser.setActive(false);
						userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), existingUser);
						this.deviceDao.updateUserInfoInDeviceBkpOverview(cloud.getCloudId(), existingUser);
						this.setAuditForAADBlockedOrUnblocked(cloud.getCloudId(),cloud.getCloudName(), existingUser.getUserName(), existingUser.isActive(), previStatus);
						
						changeDeviceStatusAndAduit(cloud, existingUser);
					}		
				} 
			}
		
			// AAD users with no stored key, compared in lowercase, are created, together with
			// users freed up by the guest removal above.
			for (Map.Entry<String, AADUserElement> aadUser : aadMap.entrySet()) {			

				if (!userMap.containsKey(aadUser.getKey())) {

					logger.debug("...adding new user to user collection..."+aadUser.getKey());
					AADUserElement aadUserElement = aadMap.get(aadUser.getKey());
					updateOrCreateAADUserInfo(cloud, aadUserElement, aadCredentials);
				}
			}
		}else{
			// This branch runs only when no credentials are stored; the token state alone never
			// leads here.
			logger.debug("Either aadCredentials or authToken or accessToken is Empty so no Sync");		

		}

}

	/**
	 * Turns backup off on the AAD user and returns true when the backup user
	 * limit of the cloud is reached.
	 */
	private boolean checkBackupLimitReached(Cloud cloud, User existingUser, AADUserElement aadUserElement) {
		boolean limitReached=false;
		if (aadUserElement.isBackupEnabled()) {
			int noOfBkpUsersAllowed = cloud.getNoOfBackupUsersAllowed();
			
			// The count is fetched at each call, so changes saved earlier in the same run are
			// reflected.
			long totalBkpUsers = userDao
					.countOfPresentBackupUsers(cloud.getCloudId(),cloud.getCloudName(), true,true);

			// Example: allowance 5 with 5 counted blocks a user not yet enabled but keeps one
			// already enabled; 6 counted blocks everyone.
			if ((noOfBkpUsersAllowed == totalBkpUsers && !existingUser
					.isBackupEnabled())
					|| (noOfBkpUsersAllowed < totalBkpUsers)) {
				logger.debug(" BACKUP USER LIMIT REACHED........");

				aadUserElement.setBackupEnabled(false);
				limitReached=true;
			}
		}
		return limitReached;
		
	}

	/**
	 * Turns OneDrive backup off on the AAD user and returns true when the
	 * OneDrive user limit of the cloud is reached.
	 */
	private boolean checkOneDriveLimitReached(Cloud cloud, User existingUser,
			AADUserElement aadUserElement) {
		boolean limitReached=false;

		// Without the OneDrive license name this returns false and leaves the flag unchanged.
		if (aadUserElement.isOnedriveBkpEnabled() && isLiecnseEnabled(
				cloud.getCloudCustomisableDetails(), "OneDrive Backup Enabled")) {
		
			int noOfOneDriveUsersAllowed = cloud.getNoOfOneDriveUsersAllowed();
			
			long totalOdbBkpUsers = userDao.countOfPresentOnedriveUsers(cloud.getCloudId(), true);

			if ((noOfOneDriveUsersAllowed == totalOdbBkpUsers && !existingUser
					.isOnedriveBkpEnabled())
					|| (noOfOneDriveUsersAllowed < totalOdbBkpUsers)) {
				logger.debug("onedrive  USER LIMIT REACHED........");
				aadUserElement.setOnedriveBkpEnabled(false);
				limitReached=true;
			}
		}
		return limitReached;
	}

	/**
	 * Turns Exchange backup off on the AAD user and returns true when the
	 * Exchange user limit of the cloud is reached.
	 */
	private boolean checkExchangeLimitReached(Cloud cloud, User existingUser,
			AADUserElement aadUserElement) {
		boolean limitReached=false;
		// Without the Exchange license name the flag is left as it is and false is returned.
		if (aadUserElement.isExchangeBkpEnabled()
				&& isLiecnseEnabled(
						cloud.getCloudCustomisableDetails(),
						"Exchange Backup Enabled")) {
			
			int noOfExchangeUsersAllowed = cloud.getNoOfExchangeUsersAllowed();
			long totalExchangekpUsers = userDao.countOfPresentExchangeUsers(cloud.getCloudId(), true);

			if ((noOfExchangeUsersAllowed == totalExchangekpUsers && !existingUser
					.isExchangeBkpEnabled())
					|| (noOfExchangeUsersAllowed < totalExchangekpUsers)) {
				logger.debug("exchange USER LIMIT REACHED........");
				aadUserElement.setExchangeBkpEnabled(false);
				limitReached=true;
			}
		}
		return limitReached;
	}

	/**
	 * Turns sync off on the AAD user and returns true when the sync user
	 * limit of the cloud is reached.
	 */
	private boolean checkSyncLimitReached(Cloud cloud, User existingUser,
			AADUserElement aadUserElement) {
		boolean limitReached=false;
		// When sync is not requested nothing is counted, and false is returned.
		if (aadUserElement.isSyncEnabled()) {
			int noOfSyncUsersAllowed = cloud	.getNoOfSyncUsersAllowed();
			long totalSyncUsers =userDao.countOfPresentSyncUsers(cloud.getCloudId(),cloud.getCloudName(),true);
	
			if ((noOfSyncUsersAllowed == totalSyncUsers && !existingUser
					.isSyncEnabled())
					|| (noOfSyncUsersAllowed < totalSyncUsers)) {
				logger.debug(" SYNC USER LIMIT REACHED........");
				aadUserElement.setSyncEnabled(false);
				limitReached=true;
			}
		}
		return limitReached;
	}
	
}
