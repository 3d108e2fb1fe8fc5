/*
 * Declares the service contract for user accounts and related records within a cloud or cluster:
 * creating, authenticating, searching, updating, blocking and deleting users, plus groups,
 * policies, sites, devices, tenant consent status and audit statistics. Results come back either
 * as domain objects such as User or as element types such as UserElement, and many names are
 * overloaded by parameter list alone, so the argument types a caller passes decide which contract
 * applies. The interface declares no fields or default methods, and a few methods take an
 * HttpServletResponse, which ties them to a servlet request. The leading int is named cloudId in
 * some methods and clusterId in others.
 */
package com.zallavia.bluvault.udc.service;

import com.zallavia.bluvault.sync.element.SyncOverviewElement;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.GraphUserElement;
import com.zallavia.paracloud.element.LdapUserElement;
import com.zallavia.paracloud.element.OdbMappingList;
import com.zallavia.paracloud.element.SearchUserElement;
import com.zallavia.paracloud.element.SiteElement;
import com.zallavia.paracloud.element.SyncPolicyElement;
import com.zallavia.paracloud.element.UserDeviceCommentsElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.paracloud.element.UserGroupElement;
import com.zallavia.paracloud.element.UserListElement;
import com.zallavia.paracloud.element.response.UserErrorReponse;
import com.zallavia.pcbd.dao.PortalBrandingItem;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.DeletedUser;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.FailedLogin;
import com.zallavia.pcbd.domain.GmailProperties;
import com.zallavia.pcbd.domain.Group;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.MSGraphUserProperties;
import com.zallavia.pcbd.domain.MigrationStatus;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.SharePointProperties;
import com.zallavia.pcbd.domain.TenantConsentStatus;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserDeviceAccessControl;
import com.zallavia.pcbd.domain.UserDeviceComments;
import com.zallavia.pcbd.domain.UserGroup;
import com.zallavia.pcsd.domain.SyncPolicy;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * Implementations are reached only through these signatures, so renaming a parameter is harmless
 * but reordering same-typed parameters silently changes meaning for every caller.
 */
public interface UserManagementService {

	/**
	 * Here userName comes before cloudName, unlike the three-argument overload below; both are
	 * Strings, so swapping them still compiles.
	 */
	UserElement createUser(int cloudId, String userName, UserElement userElement, String cloudName, String url, boolean addGroup,
			boolean isFreshSave);

	/**
	 * Takes a password, whereas authenticateV2 below has the same leading parameters but no
	 * password argument.
	 */
	User authenticate(int cloudId, String cloudName, String username, String password);

	/**
	 * One of three getAllUsers overloads; this one is keyed by cloud name and two flags, the
	 * others by page number and policy filters.
	 */
	List<UserElement> getAllUsers(int cloudId, String cloudName, boolean isParent, boolean includeMiniClouds);

	List<User> getAllUsersDetails(int cloudId, String cloudName, boolean isParent);

	UserElement getUserInfo(int cloudId, String cloudName, String userName);

	User getUserDetails(int cloudId, String cloudName, String userName);

	User getUserDetailsbyMail(int cloudId, String cloudName, String email);

	/**
	 * Also puts userName ahead of cloudName; the User-based overload below returns the type it is
	 * given rather than an element.
	 */
	UserElement updateUserInfo(int cloudId, String userName, UserElement userElement, String cloudName);

	User updateUserInfo(int cloudId, String cloudName, User user);

	/**
	 * Identifies the user by id, while markUserAsDelete identifies the user by name and also
	 * records who deleted it and the product type.
	 */
	UserElement deleteUser(int cloudId, String cloudName, String userId);

	void verifyRecoveryKey(int cloudId, String cloudName, String userName, String key);

	UserElement validateRecoveryParams(int cloudId, String cloudName, UserElement userElement);

	List<User> getAllAdmins(int cloudId, String cloudName);

	List<User> getAllDelegatedAdmins(int cloudId, String cloudName);

	List<String> filterPolicyNameByProductType(int cloudId, String cloudName, List<String> policyNames,
			String productType);

	List<User> getAllUsersForProductType(int clusterId, String productType);

	User authenticateV2(int cloudId, String cloudName, String username);

	/**
	 * Six booleans follow the migratedBy String in a fixed order, so a misplaced flag compiles
	 * unnoticed; the checked Exception must be caught or declared by every caller.
	 */
	boolean createUserFromLdap(int cloudId, String cloudName, LdapUserElement ldapUserElement,
			String migratedBy, boolean isSyncEnabled, boolean isBackupEnabled, boolean odbBkpEnabled,
			boolean exchangeBkpEnabled, boolean gmailBkpEnabled, boolean gdriveBkpEnabled)
			throws Exception;

	List<User> getAllShareEnabledActiveUsers(int cloudId, String cloudName);

	void saveFailedLogin(int cloudId, String cloudName, FailedLogin failedLogin);

	/**
	 * Overload chosen when a ready User is passed instead of a UserElement with a URL and group
	 * flags.
	 */
	UserElement createUser(int cloudId, String cloudName, User user);

	UserElement createSMBUser(int cloudId, String cloudName, User user);

	User getUserInfoById(int cloudId, String cloudName, String userId);

	List<UserElement> searchUsers(int cloudId, String userName, boolean isDSI);

	List<UserElement> delegatedAdminSearchUsers(int cloudId, String userNames, boolean isDSI,
			List<String> policyNamegroup);

	/**
	 * Paged form; pageNumber selects the page and policyNamegroup narrows the users returned.
	 */
	List<UserElement> getAllUsers(int cloudId, int pageNumber, boolean isSyncPage, List<String> policyNamegroup,
			boolean isDSI);

	/**
	 * Needs both the cloud id and a Cloud object, so callers must have loaded the Cloud first.
	 */
	void markUserAsDelete(int cloudId, String cloudName, String userName, String deletedBy, Cloud cloud, String productType);

	/**
	 * Returns DeletedUser records, while the single-argument overload further down returns
	 * List<User>; the two overloads differ in arity, not just in the id's name.
	 */
	List<DeletedUser> getAllDeletedUsers(int cloudId, String cloudName);

	List<UserElement> getAllDeletedUsersById(int cloudId, String cloudName, List<ObjectId> userIds);

	boolean isUserUnderLegalHold(int cloudId, String userId);

	/**
	 * Overloaded with a UserElement form; an untyped null second argument matches both and fails
	 * to compile, so it must be cast.
	 */
	boolean isUserUnderLegalHoldForUserName(int cloudId, String userName);

	boolean isUserUnderLegalHoldForUserName(int cloudId, UserElement userElement);

	List<UserElement> getAllLegalHoldUsers(int cloudId, String cloudName);

	List<User> getAllActiveUsers(int cloudId);

	boolean isUserOwnerOfAnyMiniCloud(int cloudId, String userName);

	boolean checkIfEmailAlreadyExists(int cloudId, String emailId);

	List<User> getAllUsersForNames(int cloudId, List<String> usersNames);

	Group getGroupByName(int cloudId, String groupName);

	List<UserGroup> getAllUsersForGroup(int cloudId, String groupName, String groupId);

	void saveGroup(int cloudId, List<String> list, String groupName);

	List<Group> getAllGroups(int cloudId);

	UserGroupElement getGroupElement(int cloudId, String groupName);

	void deleteGroup(int cloudId, Group group);

	/**
	 * skipValue is an offset for paging, distinguishing it from the unpaged overload above.
	 */
	List<Group> getAllGroups(int cloudId, int skipValue);

	/**
	 * Takes only a cloud name, with no numeric id.
	 */
	boolean checkIfMspEnvironment(String cloudName);

	List<Group> searchGroups(int cloudId, String groupName);

	Group getUserGroup(int cloudId, User user);

	User getAdminUserWithServerBackupEnabled(int cloudId);

	User getUserDetailsForEmail(int cloudId, String email);

	SyncOverviewElement getSyncOverview(int cloudId);

	/**
	 * Four longs in a fixed order (uploaded size, downloaded size, files shared, files
	 * downloaded); swapping any two still compiles.
	 */
	void saveSyncOverview(int cloudId, long totalSizeUploaded, long totalSizeDownloaded, long filesShared, long filesDownloaded);

	void deleteOldSyncOverView(int cloudId);

	void updateUserLoggedInTime(int cloudId, String userName);

	void syncExistingUsersAttributes(Cloud cloud);

	List<SearchUserElement> searchUsersWithDevices(int cloudId, String userName, User adminUser,
			boolean isAccessControl);

	/**
	 * Writes through the supplied HttpServletResponse and declares a checked Exception.
	 */
	List<UserElement> getUserListByNames(Cloud cloud, List<String> userNames, User adminUser,
			HttpServletResponse response, CloudLicenseTo cloudLicenseTo, String createdByUserTag) throws Exception;

	boolean isLoggedInUserAllowedToChangeUserPassword(int cloudId, String userName, UserElement userElement, User user);

	/**
	 * Returns a list of per-user error responses and can still throw, so callers handle both
	 * outcomes.
	 */
	List<UserErrorReponse> createMultipleUsers(Cloud cloud, UserListElement listElement, String cloudName, String url,
			User user, HttpServletResponse response) throws Exception;

	/**
	 * Returns an int code rather than a boolean; its server counterpart below has the identical
	 * parameter list.
	 */
	int validateBackupUserRestrictionsByPolicy(int cloudId, String createdByUserTag, User createdByUser);

	void sendCreateServerMail(Cloud cloud, String admin, String autoGenPassword, User userDetails, String userName);

	void sendMSPCreateUserMail(Cloud cloud, String admin, String firstName, User userDetails, String autoGenPassword);

	int validateBackupServerRestrictionsByPolicy(int cloudId, String createdByUserTag, User createdByUser);

	long countOfPresentUsers(int cloudId);

	/**
	 * The two flag parameters are Strings, not booleans, so callers pass text values for them.
	 */
	void multipleUserBlockOrDeleteMail(Cloud cloud, String userName, int usercount, String email,
			String mspLicenseUsedOrSoftLimitExceeded, String isLoggedInUserBlacklisted, String createdByUserTag);

	User getOneADUser(int cloudId, String cloudName);

	List<UserElement> searchUserbyUsernameOrDisplaynameOrEmailId(int cloudId, String username, boolean isAuthKey,
			boolean isDSI);

	UserElement getUserInfoLatest(Cloud cloud, String userEmail);

	void saveMigrationStatus(int cloudId, MigrationStatus migrationStatus);

	List<String> getUserNamesByBackupPoliciesAdmin(int cloudId, List<String> createdByPolicyGroup);

	void removeUsersByName(int cloudId, List<String> userNames);

	/**
	 * Five booleans precede a Cloud argument, and the cloud id and name are passed as well.
	 */
	boolean createUserFromAAD(int cloudId, String cloudName, AADUserElement aadUserElement, String migratedBy,
			boolean isSyncEnabled, boolean isBackupEnabled, boolean isOdbBackupEnabled, boolean isExchangeEnabled,
			boolean isSharepointEnabled, Cloud cloud) throws Exception;

	SyncPolicyElement getSyncPolicyElement(int cloudId, String policyName, String cloudName);

	List<User> getUsersWithoutDevices(int clusterId);

	List<User> getUsersWithoutOutlookDevices(int clusterId);
	
	/**
	 * Same name as the cloud-name overload above but takes only the id and yields User objects.
	 */
	List<User> getAllDeletedUsers(int clusterId);
	
	/**
	 * isBlock selects blocking or unblocking and the affected devices come back as a list.
	 */
	List<Device> blockUnblockDevicebyUserName(int cloudId, String username, String adminUserName, boolean isBlock);

	/**
	 * Four positional booleans decide the generated outcome; their order must match the
	 * declaration exactly.
	 */
	boolean createTextForBlackListAndMappedUser(int cloudId, String username, boolean isBlackListed,
			boolean isMappedToDifferentTenant, boolean readOnlyUser, boolean syncNow);

	BackupPolicy getBackupPolicy(int clusterId, String policyName);

	OfficeBackupPolicy getOfficeBackupPolicy(int clusterId, String officeBackupPolicy);

	SyncPolicy getSyncPolicyByPolicyName(int cloudId, String policyGrp);

	long getSyncPolicyMappedUserCountbyPolicyName(int cloudId, String policyGrp);

	void mapODBIdsByFilePath(UserListElement listElement);

	/**
	 * Overloaded with an int-keyed form further down; this one needs a loaded Cloud.
	 */
	UserElement getUserByUserNameOrEmail(Cloud cloud, String userEmail);

	UserElement bulkUpdateUserInfoForMSP(int clusterId, String activityDetails, UserElement userElement);

	String getDelegatedAdminMailForUser(Cloud cloud, UserElement userElement);

	UserElement getUserByUserName(Cloud cloud, String userName);

	UserElement getUserByAADLoginId(Cloud cloud, String username);

	void autoDeviceBlockBasedOnPolicy(Cloud cloud);

	List<User> getUsersForDataMigration(int cloudId);

	List<UserElement> getAllBlockedUsersForDataMigration(int pageNumber, int cloudId);

	boolean startMigration(int clusterId, String username, String cloudName);

	void updateMigrationStatusAndFolderName(int clusterId, String userName, String path);

	void updateMailBoxFailStatus(int clusterId, String userName, boolean isMailBoxexFailed, int exchangeFailedReason);

	void mapODBIdAndErrorCode(UserListElement listElement, Cloud cloud);

	List<UserElement> getAllUsers(int cloudId, int pageNumber, User user, boolean isSyncPage, String policyBundleName);

	/**
	 * Each list argument is a filter; the single-argument overload further down counts without
	 * filters.
	 */
	long getAllUsersCount(int cloudId, List<String> policyNamegroups, List<String> userNames, List<String> userStatuses,
			List<String> serverConfig, List<String> backupPlan);

	List<UserElement> loadAllUsersEmailIds(int cloudId);

	boolean mapODBIds(int cloudId, String userName, String userODBId);

	List<UserElement> getAllUnMapedUsers(int cloudId);

	List<UserElement> getAllUsersWithoutdevice(int cloudId, int pageNumber,
			List<String> policyNameGroupsForReadOnlyUser, boolean isSyncPage, String policyBundleName);

	/**
	 * Returns a boolean and writes through the response, so the outcome is reported both ways.
	 */
	boolean createUserWithoutExcel(CloudLicenseTo cloudLicenseTo, int cloudId, int pageNumber,
			List<String> policyNameGroupsForReadOnlyUser, boolean isSyncPage, String policyBundleName,
			HttpServletResponse response);

	boolean createExcelForUsers(CloudLicenseTo cloudLicenseTo, int cloudId, String cloudName, User user, boolean isSyncPage, boolean isBackup, HttpServletResponse response);

	List<String> getUserNamesByOfficePoliciesAdmin(int cloudId, List<String> policyNameGroupsForDelegatedAdmin);
	List<UserElement> searchUsersForReport(int cloudId, String userNames);

	List<User> getAllOneDriveBkpEnabledUsers(int cloudId);

	List<User> getAllExchangeBkpEnabledUsers(int cloudId);

	boolean checkIfEmailAlreadyExistsAsUserName(int cloudId, String username);

	long countOfPresentBackupUsers(int cloudId, String policyBundleName, boolean isUserRestricted);

	long countOfPresentSyncUsers(int cloudId, String policyBundleName, boolean isUserRestricted);

	long countOfPresentODBBackupUsers(int cloudId, String policyBundleName, boolean isUserRestricted);

	List<UserElement> getAllSoftBlockUsers(int cloudId, int pageNumber, User user);

	long getAllSoftBlockUsersCount(int cloudId, List<String> policyNameGroups);

	List<BackupPolicy> getAllBackupPolicies(int cloudId);

	UserElement getUserElementByUserName(Cloud cloud, String userName);

	void autoDeleteUser(Cloud cloud);

	void updateTargetStatus(int clusterId, boolean isDeleted, int status, String userName);

	/**
	 * isPB20 is passed as given; the exchange count below takes the same flag.
	 */
	long countOfPresentOnedriveUsers(int cloudId, boolean isPB20);

	long countOfPresentExchangeUsers(int cloudId, boolean isPB20);

	List<UserElement> getAllBlockedUsers(int cloudId);

	List<UserElement> getAllReadOnlyAdmins(int clusterId);

	/**
	 * Returns List<User>; the paged overload with a page number returns List<UserElement> instead.
	 */
	List<User> getExistingSites(int cloudId);

	/**
	 * Overloaded with createGraphUser and getExistingGraphUserElement, all keyed by cloudName in
	 * addition to the id.
	 */
	List<User> getExistingGraphUsers(int cloudId, String cloudName);

	void createSite(int cloudId, User user);

	/**
	 * This void form stores a ready User. The int-returning createGraphUser below works from a
	 * GraphUserElement with a user name and product type, and its int result must be checked by
	 * the caller.
	 */
	void createGraphUser(int cloudId, User user, String cloudName);

	List<User> getSitesWithoutDevices(int clusterId);

	List<UserElement> getAllUsersForReadOnlyWithPagination(int cloudId, int pageNumber,
			List<String> policyNameGroupsForReadOnlyUser, List<String> userNames, List<String> userStatuses,
			List<String> serverConfig, List<String> backupPlan, boolean firstTimeRun, String policyBundleName);

	List<UserElement> getExistingSites(int clusterId, int pageNumber);

	void updateSiteMapping(int cloudId, SiteElement siteElement, String userName);

	/**
	 * Returns an int result, unlike updateSiteMapping, which takes the same SiteElement and
	 * userName with no return value.
	 */
	int createUserSite(Cloud cloud, SiteElement siteElement, String userName);

	List<UserElement> getAllUsersIncludingGuest(int cloudId, String cloudName);

	void removeUserbyID(int clusterId, String userODBId);

	List<User> getActiveOneDriveUsers(int clusterId);

	List<User> getActiveExchangeUsers(int clusterId);

	List<DeviceBackupOverView> getAllOverviewsBasedOnProductType(int cloudId, String productType);

	/**
	 * activeStatus and isUserSoftBlocked are independent flags, so a call sets both states at
	 * once.
	 */
	void blockOrUnblockUser(int cloudId, String userName, boolean activeStatus, boolean isUserSoftBlocked);

	/**
	 * userStatus is a boxed Boolean, so null is accepted where a primitive would not allow it.
	 */
	void updateUserStatusInDeviceBkpOverview(int cloudId, String userName, Boolean userStatus);

	/**
	 * Looks up by a single value that may be either a user name or an email, keyed by id alone.
	 */
	UserElement getUserByUserNameOrEmail(int cloudId, String userNameOrEmail);

	boolean createExcelforSoftBlockUsers(int clusterId, User user, Cloud cloud, HttpServletResponse response);

	void autoBlockSoftBlockedUsers(Cloud cloud);

	SiteElement getExistingSiteElement(int clusterId);

	SharePointProperties getSharePointProperties(int clusterId);

	List<UserDeviceAccessControl> getUserDevicesAssignedTo(int cloudId, String cloudName, String deviceName);

	void revokeAssignedDevicesBack(int cloudId, String cloudName, List<UserDeviceAccessControl> userDeviceAccessControls, String revokedBy);

	/**
	 * Shares its exact shape with the device-id lookup below; both take an ObjectId, so passing
	 * the wrong id type cannot be caught by the compiler.
	 */
	List<UserDeviceAccessControl> getUserDeviceAccessControlByUserID(int cloudId, ObjectId id);
	
	/**
	 * The cloud id comes last here, after the Cloud object, unlike most methods in this interface.
	 */
	void revokeAlldevicesassigned(String cloudName, String revokedBy, String targetUserName, Cloud cloud, int cloudId);

	User getUserBySiteId(int cloudId, String rootId);

	List<UserDeviceAccessControl> getUserDeviceAccessControlByDeviceID(int cloudId, ObjectId id);

	long getAllUsersCount(int clusterId);

	long countOfPresentSite(int cloudId, boolean isDeleted);

	User getSiteByName(int cloudId, String siteName);

	void deleteSPToken(int cloudId, String siteId);

	List<User> getAllUsersByPolicyNames(int clusterId, List<String> policeGrp, String productType);

	void sendServerDeviceBlockDeleteEmail(Cloud cloud, String action, String actionBy, User user, String deviceName);

	List<User> getAllReadOnlyAdminsForPolicyName(int clusterId, List<String> requiredPolicies);

	void autoDeviceDeleteBasedOnPolicy(Cloud cloud);

	GmailProperties getGmailProperties(int clusterId);

	long countOfPresentGmailBackupUsers(int clusterId, String policyBundleName, boolean isDsi);

	/**
	 * Returns a list of the same OdbMappingList type it receives, alongside writing through the
	 * response.
	 */
	List<OdbMappingList> updateObdIdViaExcel(List<OdbMappingList> odbList, int clusterId, String cloudName, User user, Cloud cloud, HttpServletResponse response);

	List<User> getUsersWithoutDevicesBasedOnProductType(int clusterId, String prodcutType);

	GraphUserElement getExistingGraphUserElement(int clusterId, String cloudName);

	/**
	 * userName and productType are both Strings placed after the element; their order decides
	 * meaning.
	 */
	int createGraphUser(int clusterId, GraphUserElement graphUserElement, String userName, String productType);

	List<UserDeviceCommentsElement> getComments(int clusterId, String deviceName, String userName, int pageNo);

	boolean saveComments(int clusterId, UserDeviceComments comments);

	/**
	 * The two booleans set identity-provider and M365 consent separately, and the saved status
	 * object is returned.
	 */
	TenantConsentStatus saveTenantStatus(int clusterId, TenantConsentStatus tenantSatus, boolean idpConsented, boolean m365Consented);

	TenantConsentStatus findTenantConsentStatus(int clusterId);

	boolean isDeviceRegistered(int clusterId);

	MSGraphUserProperties getMSGraphUserProperties(int clusterId);

	void updateSMBUserLicense(int clusterId, User user);

	int validateExchangeUserRestrictions(int clusterId, Cloud cloud);

	int validateODBUserRestrictions(int clusterId, Cloud cloud) ;
	
	void  removeMSGraphFromDiscovery(int clusterId, String tenantName, String clientId);

	void saveMSGraphUserProperties(int clusterId, GraphUserElement graphUserElement);

	/**
	 * Works from a Cloud and an existing status object rather than from an id.
	 */
	void updateTenantConsentStatusForAssetsConfigured(Cloud cloud, TenantConsentStatus tenantSatus);

	/**
	 * Three saveStatisticToDatabase-style overloads exist. This one takes the audit fields as they
	 * are stored; saveStatisticToDatabaseForUser joins the device name and id into the object acted
	 * on; the six-argument form has no cloud name and uses the current time. Because the
	 * parameters are positional Strings, overload selection depends on the exact argument types.
	 */
	void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionBy, String actionOn,
			String actionUsing, long timestamp, int actionType);

	void saveStatisticToDatabaseForUser(int cloudId, String userName, String deviceName, String deviceId,
			String productType, String details, long timestamp, int actionType);

	/**
	 * Here details sits between actionOn and actionUsing, while in the eight-argument form
	 * actionUsing follows actionOn directly, so calls ported between forms need their arguments
	 * reordered.
	 */
	void saveStatisticToDatabase(int cloudId, String actionBy, String actionOn, String details, String actionUsing,
			int actionType);

	void removeExcessLicense(Cloud cloud);

	MSAppSetting getMSAppSettingsDetails(int clusterId);

	/**
	 * deviceType narrows the legal-hold check beyond the user-name forms above.
	 */
	boolean isUserUnderLegalHoldForUserNameAndDevice(int clusterId, String userName, String deviceType);

	List<PortalBrandingItem> getBrandingItems(int cloudId);

	void updateTenantStatusDeviceConfigured(int clusterId);

	/**
	 * Takes the same Cloud and status pair as updateTenantConsentStatusForAssetsConfigured.
	 */
	void resetTenantStatus(Cloud cloud, TenantConsentStatus tenantSatus);

}
