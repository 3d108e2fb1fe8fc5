/*
 * Declares the device operations that callers depend on: registering devices and UUIDs, looking
 * devices up, blocking, deleting and wiping them, and keeping backup overviews, access-control
 * entries, containers, mail batches and blacklist users up to date. Most methods are keyed by an
 * integer cloud id, often paired with a cloud name. Data moves in two shapes: Device and
 * DeviceBackupOverView domain objects, and DeviceElement-style element objects, usually returned
 * as lists. Some methods take an HttpServletResponse together with a Cloud and write their output
 * to that response instead of returning it. Call order and shared state are left to
 * implementations.
 */
package com.zallavia.bluvault.udc.service;

import com.zallavia.bluvault.udc.dto.AuthorizationDeviceTo;
import com.zallavia.paracloud.element.BSDeviceInfoElement;
import com.zallavia.paracloud.element.BluSyncGroupBackupPolicyElement;
import com.zallavia.paracloud.element.BluSyncGroupSyncPolicyElement;
import com.zallavia.paracloud.element.DeviceContainerElement;
import com.zallavia.paracloud.element.DeviceContainerListElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.EditDeviceContainerElement;
import com.zallavia.paracloud.element.UserAnouncement;
import com.zallavia.paracloud.element.UserDevicesElement;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.GmailBlackListUser;
import com.zallavia.pcbd.domain.Group;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.O365BlackListUser;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserDeviceAccessControl;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * Not every method leads with cloudId. registerDeviceContainer and removeContainer take it second,
 * after the container element. The SharePoint, OneDrive, Outlook and Gmail registrations and
 * updateDeviceOwnership take a Cloud object instead, and getUIVersion takes no argument at all.
 */
public interface DeviceManagementService {
	public DeviceElement registerUUID(int cloudId, String cloudName, String uuid);

	/**
	 * registerDeviceV2 below has exactly the same parameter list and return type as this method.
	 * The compiler cannot tell the two apart, so a caller picks between them by method name alone.
	 */
	public AuthorizationDeviceTo registerDevice(int cloudId, String cloudName, DeviceElement deviceElement,
			AuthorizationTokens authorizationTokens, User user, int clientType);

	public DeviceElement getDeviceInfo(int cloudId, String cloudName, String devUUID);

	/**
	 * This overload clashes with getAllDevices(int, List<String>, String). A call whose second
	 * argument is a bare null literal fits both and fails to compile, so that argument must be
	 * cast to String or List<String>.
	 */
	List<DeviceElement> getAllDevices(int cloudId, String cloudName, String policyType);

	public Device getDeviceProperties(int cloudId, String cloudName, String deviceUUID);

	/**
	 * The matched devices come back as a list built from the DeviceElement list passed in. This is
	 * the only method here that declares a checked Exception, so every caller has to catch it or
	 * rethrow it.
	 */
	public List<DeviceElement> getDeviceByDeviceNameAndUserName(int cloudId, String cloudName,
			List<DeviceElement> userDevicesElementList, String toBlock, String site, String productType,
			Cloud cloud, HttpServletResponse response) throws Exception;

	public List<DeviceElement> getUsersForDevice(int cloudId, String cloudName, String deviceName);

	public void updateDeviceBackupOverView(int cloudId, DeviceBackupOverView backupOverView);

	public void blockUnblockDevice(int cloudId, String cloudName, Device device, boolean toBlock);

	/**
	 * userName comes before deviceName here, but getActiveDeviceByName and
	 * getActiveDeviceByNameAndUser take deviceName first. Swapping two String arguments still
	 * compiles, so check the order at each call site.
	 */
	public Device getDeviceByName(int cloudId, String userName, String deviceName);

	public List<DeviceElement> getDevicesForUser(int cloudId, String cloudName, String userName);

	public UserAnouncement getDeviceAndClientDetailsForUser(int cloudId, String cloudName, String userName);

	/**
	 * This overload puts userName in the second position, where the three-argument
	 * getDevicesForUser takes cloudName. It also adds a list of strings and a policy type.
	 */
	public List<DeviceElement> getDevicesForUser(int cloudId, String userName, List<String> list, String policyType);

	public DeviceElement updateInfo(int cloudId, String cloudName, DeviceElement deviceElement,
			User user);

	public DeviceElement getUserDeviceAccessControl(int cloudId, String deviceUUID);

	/**
	 * The return type is a boxed Long. If an implementation returns null, assigning the result to
	 * a primitive long throws NullPointerException.
	 */
	public Long getFirstBackupEndDate(int cloudId, String userName, String deviceUUID);

	public List<DeviceElement> getUserDeviceAccessControlByUserName(int cloudId, String userName);

	public void updateOverviewReport(int cloudId);

	public void updateClientServiceVersion(int cloudId, String serviceVersion, String deviceUUID);

	public void updateLastHeardTime(int cloudId, ObjectId overviewId);

	/**
	 * This is updateLastHeardTime with a policy-modified timestamp added, as a primitive long.
	 * That timestamp can never be null.
	 */
	public void updateLastHeardTimeAndPolicyModifiedTime(int cloudId, ObjectId overviewId, long policyModifiedTime);

	public List<DeviceElement> getDevicesByUserNames(int cloudId, List<String> userNames);

	public void updateFirstBkpEndTimeOverviewReport(int cloudId);

	public Device getDeviceByDeviceUUID(int cloudId, String cloudName, String deviceUUID);

	public Device getDeviceFromDbInfoByUUID(int cloudId, String cloudName, String deviceUUID);

	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUIDAndPolicy(int cloudId, String deviceUUID,
			List<String> policyNames);

	public void updateAllDeviceOverviewReport(int cloudId);

	/**
	 * Takes both the new productVersion and the oldVersion. Note the order: cloud id, new version,
	 * UUID, and old version last.
	 */
	void updateClientVersion(int cloudId, String productVersion, String deviceUUID, String oldVersion);

	public List<Device> getActiveDeviceByName(int cloudId, String cloudName, String deviceName, String userName);

	public List<Device> getActiveDeviceByNameAndUser(int cloudId, String cloudName, String deviceName, String userName);

	public void updateDeviceDecoupled(int cloudId, String cloudName, String deviceUUID);

	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID);

	public void updateDeviceName(int cloudId, String deviceUUID, String deviceName);

	public BSDeviceInfoElement getDeviceInfoForUserAndDeviceUUID(int cloudId, String cloudName, String userName,
			String deviceUUID, boolean isServiceAcct);

	public Device getDeviceByName(int cloudId, String cloudName, String deviceName, String userName, String deviceUUID);

	public List<DeviceElement> getAllDevices(int cloudId, List<String> list, String policyType);

	public List<Device> getAllDevicesForUser(int cloudId, String cloudName, String userName);

	/**
	 * Receives the key as raw bytes and reports the check result as a boolean.
	 */
	public boolean checkDeviceCertAuth(int cloudId, byte[] keyBytes);

	public List<UserDevicesElement> getAllUserDevices(int cloudId);

	/**
	 * deleteDeviceWithUnified takes the same leading arguments plus userName and host. Both
	 * methods return void and write any output through the supplied response.
	 */
	public void deleteDevice(int cloudId, String cloudName, String devUUID, HttpServletResponse response,
			Cloud cloud, String deletedBy);

	public Device getDeviceByNameForUserId(int cloudId, String cloudName, String deviceName, ObjectId userId,
			String deviceUUID);

	public void registerDeviceContainer(DeviceContainerElement deviceContainerElement, int cloudId, String cloudName);

	public DeviceContainerListElement getDeviceContainerElements(int cloudId, String deviceUUID);

	public List<EditDeviceContainerElement> getAllDeviceContainers(int cloudId, String deviceUUID);

	public boolean removeContainer(DeviceContainerElement deviceContainerElement, int cloudId, String cloudName);

	public List<DeviceElement> getAllDevicesByGroup(int cloudId, Group group, String policyType);

	public List<EditDeviceContainerElement> getAllDeviceContainersByGroup(int cloudId, String deviceUUID, Group group);

	public boolean isContainerUnique(int cloudId, DeviceContainerElement deviceContainerElement);

	public Device getDeviceByObjectId(int cloudId, String cloudName, ObjectId id);

	public List<Device> getAllDeletedDevices(int cloudId, String cloudName);

	public BluSyncGroupBackupPolicyElement getBluSyncGroupPolicyElement(int cloudId, String cloudName,
			String userName, String deviceUUID);

	public BluSyncGroupSyncPolicyElement getBluSyncGroupSyncPolicyElement(int cloudId, String cloudName,
			String userName, String deviceUUID);

	public boolean registerSharepointBkpDevice(Cloud cloud, DeviceElement deviceElement, String loggedInUserName);

	public AuthorizationDeviceTo registerDeviceV2(int cloudId, String cloudName, DeviceElement deviceElement,
			AuthorizationTokens authorizationTokens, User user, int clientType);

	public List<DeviceElement> getUserDeviceAccessControlByUserId(int cloudId, ObjectId userId);

	public long getDeviceBackupOverviewCountByDeviceUUID(int cloudId, String deviceUUID);

	public void saveDeviceBackupOverView(int cloudId, Device device);

	/**
	 * The only method in this interface with no cloud identifier of any kind.
	 */
	public int getUIVersion();

	public Device getDeviceByUserNameAndDeviceName(int cloudId, String userName, String deviceName);

	public void saveO365BlackListUser(int cloudId, O365BlackListUser o365BlackListUser);

	/**
	 * The user names arrive as one String rather than a list. Any splitting of that String is up
	 * to the implementation.
	 */
	public boolean updateDeviceOwnership(Cloud cloud, String userNames, String deviceUUID, User loggedInUser);

	public long getAllDeviceCount(int cloudId, String policyType);

	public void updateDevDisplayName(int cloudId, String displayName, String deviceUUID);

	public List<Device> getDevicesByUserName(int cloudId, String userName);
	
	public List<DeviceElement> getDevicesByUser(int cloudId, String cloudName, User user);

	public void saveMailBackupBatch(int cloudId, MailBackupBatch backupBatch, EventHub eventHub);

	public MailBackupBatch getMailBackupBatch(int cloudId, String actionToDeviceUUID);
	
	/**
	 * The paging argument is named skipValue here, while the read-only variants name it pagNum.
	 * The ForType variants further on pass their pagination switch as a String (pagination or
	 * isPagination), not a boolean.
	 */
	List<DeviceElement> getAllDevicesWithPagination(int cloudId, int skipValue,List<String> policyNames, String policyType);

	public List<DeviceBackupOverView> getAllDeviceBkpOverviewsForDeviceUUID(int cloudId, String deviceUUID);

	public List<DeviceBackupOverView> getAllDeviceBkpOverviewsForPolicyNames(int cloudId, List<String> managedBackupPolicies);

	public List<DeviceElement> getAllUserDeviceAccessControl(int cloudId);

	public void deleteDeviceWithUnified(int cloudId, String cloudName, String deviceUUID, HttpServletResponse response,
			Cloud cloud, String userName, String host);
	
	public List<DeviceElement> getAllDevicesForReadOnlyWithPagination(int cloudId, int pagNum, List<String> policyNames);

	public long getAllReadOnlyAdminDeviceCount(int cloudId, List<String> policyNames, String policyType);

	public void updateDevice(int cloudId, Device device);

	public void saveOdbFolderNameTODeviceUUIDMapping(int cloudId, DeviceElement deviceElement);

	public List<DeviceElement> getAllBlockedDevices(int cloudId);

	public List<DeviceElement> getAllDevicesForReadOnlyWithPaginationForType(int cloudId, int pagNum,
			String type, String pagination);

	/**
	 * Unlike its read-only counterpart, this variant also takes includeLastSuccessfulBackup. The
	 * paging switch isPagination is still a String.
	 */
	public List<DeviceElement> getAllDevicesWithPaginationForType(int cloudId, int pagNum, String type,
			String isPagination, boolean includeLastSuccessfulBackup);

	public List<DeviceElement> getDevicesForUserForType(int cloudId, String userName, int pagNum, String type,
			String pagination);

	/**
	 * The boolean result is returned alongside the output written to the given response.
	 */
	public boolean createExcelForDevices(int cloudId, List<String> deviceNames, String policyType, User user,
			List<String> policyNames, Cloud cloud, HttpServletResponse response);
	
	public List<Device> getAllBlockedAndUnblockedDeviceForUser(int cloudId, String cloudName, String userName);

	public boolean registerOneDriveBkpDevice(Cloud cloud, DeviceElement deviceElement);

	public boolean registerOutlookBkpDevice(Cloud cloud, DeviceElement deviceElement);

	public boolean remoteWipe(int cloudId, String cloudName, Device device);

	public long getAllReadOnlyAdminDeviceCountForType(int cloudId, String type);

	public long getAllDeviceCountForType(int cloudId, String type);

	public Device getSPDeviceForUserName(int cloudId, String userName);

	public void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionByUser,
			String actionOnUser, String actionUsingObject, long timeStamp, int actionType);

	public boolean isRestoreAllowed(int cloudId, String cloudName, User currentUser, DeviceElement devElement);
	
	List<UserDeviceAccessControl> getUserDeviceAccessControlbyDeviceId(int cloudId,ObjectId deviceId);

	public List<DeviceElement> getAllQuarantinedDevices(int cloudId, String cloudName);

	/**
	 * These three WithOut variants mirror the paginated ForType methods, minus the page number and
	 * pagination arguments.
	 */
	List<DeviceElement> getAllDevicesForReadOnlyWithOutPaginationForType(int cloudId, String type);

	List<DeviceElement> getAllDevicesWithOutPaginationForType(int cloudId, String type);

	List<DeviceElement> getDevicesForUserWithOutPaginationForType(int cloudId, String userName, String type);

	public void updateOsVersion(int cloudId, String osType, String osVersion, String deviceUUID);

	List<DeviceElement> getAllDevicesForReadOnlyWithPaginationForTypeForUser(int cloudId, String type,
			List<String> userNames);

	public void stopCapacitySavings(int cloudId, String productType, String status, String loggedInUserName);
	
	public boolean registerGmailBkpDevice(Cloud cloud, DeviceElement deviceElement, String loggedInUserName,
			String userEmail);

	public void saveGmailBlackListUser(int cloudId, GmailBlackListUser gmailBlackListUser);
	
	public List<Device> getAllDeletedDevicesOsTypeNotLikeGmailGdrive(int cloudId, String cloudName);
}
