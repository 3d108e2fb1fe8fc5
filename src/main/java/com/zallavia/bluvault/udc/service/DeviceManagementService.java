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

public interface DeviceManagementService {
	public DeviceElement registerUUID(int cloudId, String deviceName, String deviceUUID);

	public AuthorizationDeviceTo registerDevice(int cloudId, String deviceUUID, DeviceElement deviceElement,
			AuthorizationTokens authorizationTokens, User userIdField, int map);

	public DeviceElement getDeviceInfo(int cloudId, String userName, String deviceUUID);

	List<DeviceElement> getAllDevices(int cloudId, String userId, String groutpName);

	public Device getDeviceProperties(int cloudId, String userName, String deviceUuid);

	public List<DeviceElement> getDeviceByDeviceNameAndUserName(int cloudId, String userName,
			List<DeviceElement> devices, String searchString, String policyName, String groupName,
			Cloud clouddetails, HttpServletResponse response) throws Exception;

	public List<DeviceElement> getUsersForDevice(int cloudId, String userName, String deviceUUID);

	public void updateDeviceBackupOverView(int cloudId, DeviceBackupOverView deviceBackupOverView);

	public void blockUnblockDevice(int cloudId, String user, Device device, boolean status);

	public Device getDeviceByName(int cloudId, String userName, String deviceName);

	public List<DeviceElement> getDevicesForUser(int cloudId, String userName, String groupName);

	public UserAnouncement getDeviceAndClientDetailsForUser(int cloudId, String userName, String deviceUUID);

	public List<DeviceElement> getDevicesForUser(int cloudId, String userName, List<String> policyName, String groupName);

	public DeviceElement updateInfo(int cloudId, String user, DeviceElement deviceElement,
			User userIdField);

	public DeviceElement getUserDeviceAccessControl(int cloudId, String userName);

	public Long getFirstBackupEndDate(int cloudId, String userName, String deviceUUID);

	public List<DeviceElement> getUserDeviceAccessControlByUserName(int cloudId, String userName);

	public void updateOverviewReport(int cloudId);

	public void updateClientServiceVersion(int cloudId, String userName, String clientVersion);

	public void updateLastHeardTime(int cloudId, ObjectId deviceId);

	public void updateLastHeardTimeAndPolicyModifiedTime(int cloudId, ObjectId id, long policyModifiedTime);

	public List<DeviceElement> getDevicesByUserNames(int cloudId, List<String> userNames);

	public void updateFirstBkpEndTimeOverviewReport(int cloudId);

	public Device getDeviceByDeviceUUID(int cloudId, String userName, String uuid);

	public Device getDeviceFromDbInfoByUUID(int cloudId, String userName, String uuid);

	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUIDAndPolicy(int cloudId, String deviceUUID,
			List<String> policyName);

	public void updateAllDeviceOverviewReport(int cloudId);

	void updateClientVersion(int cloudId, String userName, String deviceUUID, String clientVersion);

	public List<Device> getActiveDeviceByName(int cloudId, String userName, String name, String groupName);

	public List<Device> getActiveDeviceByNameAndUser(int cloudId, String userName, String deviceName, String groupName);

	public void updateDeviceDecoupled(int cloudId, String userName, String deviceUUID);

	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID);

	public void updateDeviceName(int cloudId, String user, String deviceUUID);

	public BSDeviceInfoElement getDeviceInfoForUserAndDeviceUUID(int cloudId, String userName, String deviceUUID,
			String policyName, boolean isAdmin);

	public Device getDeviceByName(int cloudId, String provider, String deviceUUID, String deviceName, String groupName);

	public List<DeviceElement> getAllDevices(int cloudId, List<String> userNames, String providerName);

	public List<Device> getAllDevicesForUser(int cloudId, String userName, String groupName);

	public boolean checkDeviceCertAuth(int cloudId, byte[] inet4Address);

	public List<UserDevicesElement> getAllUserDevices(int cloudId);

	public void deleteDevice(int cloudId, String userName, String deviceUUID, HttpServletResponse response,
			Cloud clouddetails, String provider);

	public Device getDeviceByNameForUserId(int cloudId, String savingString, String deviceName, ObjectId userId,
			String providerName);

	public void registerDeviceContainer(DeviceContainerElement deviceContainerElement, int cloudId, String userName);

	public DeviceContainerListElement getDeviceContainerElements(int cloudId, String userName);

	public List<EditDeviceContainerElement> getAllDeviceContainers(int cloudId, String userName);

	public boolean removeContainer(DeviceContainerElement deviceContainerElement, int cloudId, String userName);

	public List<DeviceElement> getAllDevicesByGroup(int cloudId, Group group, String userName);

	public List<EditDeviceContainerElement> getAllDeviceContainersByGroup(int clientId, String userName, Group group);

	public boolean isContainerUnique(int cloudId, DeviceContainerElement deviceContainerElement);

	public Device getDeviceByObjectId(int cloudId, String userName, ObjectId eventId);

	public List<Device> getAllDeletedDevices(int cloudId, String userName);

	public BluSyncGroupBackupPolicyElement getBluSyncGroupPolicyElement(int cloudId, String groupName,
			String userName, String providerType);

	public BluSyncGroupSyncPolicyElement getBluSyncGroupSyncPolicyElement(int cloudId, String groupName,
			String userName, String providerType);

	public boolean registerSharepointBkpDevice(Cloud cloud, DeviceElement deviceElement, String sharepointIdentifier);

	public AuthorizationDeviceTo registerDeviceV2(int cloudId, String deviceUUID, DeviceElement deviceElement,
			AuthorizationTokens authorizationTokens, User userIdField, int map);

	public List<DeviceElement> getUserDeviceAccessControlByUserId(int cloudId, ObjectId userID);

	public long getDeviceBackupOverviewCountByDeviceUUID(int cloudId, String deviceUUID);

	public void saveDeviceBackupOverView(int cloudId, Device device);

	public int getUIVersion();

	public Device getDeviceByUserNameAndDeviceName(int cloudId, String userName, String deviceName);

	public void saveO365BlackListUser(int cloudId, O365BlackListUser o365BlackListUser);

	public boolean updateDeviceOwnership(Cloud cloud, String user, String deviceUUID, User userField);

	public long getAllDeviceCount(int cloudId, String value);

	public void updateDevDisplayName(int cloudId, String providerType, String devName);

	public List<Device> getDevicesByUserName(int cloudId, String userName);
	
	public List<DeviceElement> getDevicesByUser(int cloudId, String userName, User user);

	public void saveMailBackupBatch(int cloudId, MailBackupBatch batch, EventHub eventHub);

	public MailBackupBatch getMailBackupBatch(int cloudId, String userName);
	
	List<DeviceElement> getAllDevicesWithPagination(int cloudId, int page,List<String> providerNames, String groupName);

	public List<DeviceBackupOverView> getAllDeviceBkpOverviewsForDeviceUUID(int cloudId, String deviceUUID);

	public List<DeviceBackupOverView> getAllDeviceBkpOverviewsForPolicyNames(int cloudId, List<String> providerName);

	public List<DeviceElement> getAllUserDeviceAccessControl(int cloudId);

	public void deleteDeviceWithUnified(int cloudId, String userName, String deviceUUID, HttpServletResponse response,
			Cloud clouddetails, String provider, String groupName);
	
	public List<DeviceElement> getAllDevicesForReadOnlyWithPagination(int cloudId, int page, List<String> groupName);

	public long getAllReadOnlyAdminDeviceCount(int cloudId, List<String> value, String userName);

	public void updateDevice(int clientId, Device device);

	public void saveOdbFolderNameTODeviceUUIDMapping(int clientId, DeviceElement deviceElement);

	public List<DeviceElement> getAllBlockedDevices(int clientId);

	public List<DeviceElement> getAllDevicesForReadOnlyWithPaginationForType(int cloudId, int page,
			String deviceCategory, String groupName);

	public List<DeviceElement> getAllDevicesWithPaginationForType(int cloudId, int page, String deviceCategory,
			String groupName, boolean isAdmin);

	public List<DeviceElement> getDevicesForUserForType(int cloudId, String userName, int range, String deviceCategory,
			String groupName);

	public boolean createExcelForDevices(int cloudId, List<String> deviceUUIDs, String deviceCategory, User fullUser,
			List<String> deviceType, Cloud cloud, HttpServletResponse response);
	
	public List<Device> getAllBlockedAndUnblockedDeviceForUser(int cloudId, String userName, String groupName);

	public boolean registerOneDriveBkpDevice(Cloud cloud, DeviceElement deviceElement);

	public boolean registerOutlookBkpDevice(Cloud cloud, DeviceElement deviceElement);

	public boolean remoteWipe(int cloudId, String userName, Device device);

	public long getAllReadOnlyAdminDeviceCountForType(int cloudId, String deviceCategory);

	public long getAllDeviceCountForType(int cloudId, String deviceCategory);

	public Device getSPDeviceForUserName(int cloudId, String userName);

	public void saveStatisticToDatabase(int clientId, String providerSiteName, String providerType, String uuid,
			String deviceCategory, String status, long sizeOfProvider, int noOfProviders);

	public boolean isRestoreAllowed(int cloudId, String userName, User user, DeviceElement deviceElement);
	
	List<UserDeviceAccessControl> getUserDeviceAccessControlbyDeviceId(int cloudId,ObjectId deviceId);

	public List<DeviceElement> getAllQuarantinedDevices(int cloudId, String userName);

	List<DeviceElement> getAllDevicesForReadOnlyWithOutPaginationForType(int cloud_id, String deviceCategory);

	List<DeviceElement> getAllDevicesWithOutPaginationForType(int cloud_id, String deviceCategory);

	List<DeviceElement> getDevicesForUserWithOutPaginationForType(int cloud_id, String userName, String deviceCategory);

	public void updateOsVersion(int cloudId, String userName, String deviceUUID, String osVersion);

	List<DeviceElement> getAllDevicesForReadOnlyWithPaginationForTypeForUser(int clientId, String deviceCategory,
			List<String> groupName);

	public void stopCapacitySavings(int cloudId, String userName, String deviceUUID, String miniCloudName);
	
	public boolean registerGmailBkpDevice(Cloud cloud, DeviceElement deviceElement, String deviceAuthLinkStatus,
			String gmailIdentifier);

	public void saveGmailBlackListUser(int cloudId, GmailBlackListUser gmailBlackListUser);
	
	public List<Device> getAllDeletedDevicesOsTypeNotLikeGmailGdrive(int cloudId, String userName);
}
