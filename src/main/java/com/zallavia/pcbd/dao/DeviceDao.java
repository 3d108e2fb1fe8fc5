package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.mapping.MongoPersistentEntity;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.GmailBlackListUser;
import com.zallavia.pcbd.domain.LatestDeviceBackupInfo;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.O365BlackListUser;
import com.zallavia.pcbd.domain.OdbFolderNameTODeviceUUIDMapping;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserDeviceAccessControl;
import com.zallavia.pcbd.domain.UserDeviceComments;

/**
 * The devices of a cloud and the records kept beside them in the cloud's own database: the device
 * backup overviews, the latest backup info entries, the user-to-device access grants, the OneDrive
 * folder mappings, the mail backup batches and the Office 365 / Gmail blacklists.
 * <p>
 * Device lists skip deleted devices unless they are about deleted devices. A device or policy type is
 * one of ODB, Exchange, Sharepoint, Gmail, Google Drive, Server (the Office 365 and Google products and
 * server agents), ALL or empty for every device, or any other value (e.g. Backup) for the endpoint
 * backup devices, i.e. every device that is not an Office 365 or Google account. Paged lists hold
 * reportRows (a cloud property, else 10) devices per page, pages counted from 0.
 */
@Repository("deviceDao")
public class DeviceDao extends BaseDao {

	private static final Logger logger = LogManager.getLogger(DeviceDao.class);

	private static final String ID = "_id";
	private static final String DEVICE_UUID = "deviceUUID";
	private static final String DEVICE_NAME = "deviceName";
	private static final String DEVICE_TYPE = "deviceType";
	private static final String USER_NAME = "userName";
	private static final String USER_ID = "userId";
	private static final String DELETED = "deleted";
	private static final String BLOCKED = "blocked";
	private static final String DECOUPLED = "decoupled";

	/** Device types of the Office 365 and Google accounts backed up as devices. */
	private static final Pattern CLOUD_ACCOUNT_TYPES = Pattern.compile("^(" + Device.TYPE.ONEDRIVE.getProduct() + "|"
			+ Device.TYPE.OUTLOOK.getProduct() + "|" + Device.TYPE.SHAREPOINT.getProduct() + "|"
			+ Device.TYPE.GMAIL.getProduct() + "|" + Device.TYPE.GOOGLEDRIVE.getProduct() + ")$",
			Pattern.CASE_INSENSITIVE);

	/** Operating system types of the Gmail and Google Drive accounts. */
	private static final Pattern GMAIL_GDRIVE_OS_TYPES = Pattern.compile("gmail|google ?drive|gdrive",
			Pattern.CASE_INSENSITIVE);

	/** The policy name fields of a backup overview, one per product. */
	private static final List<String> OVERVIEW_POLICY_FIELDS = Arrays.asList("policyName", "oneDrivePolicyName",
			"spPolicyName", "exchangePolicyName", "gmailPolicyName", "gdrivePolicyName");

	private static final String MAIL_BATCH_DEVICE_UUID = "deviceUUID";
	private static final String MAIL_BATCH_SAVED_TIME = "savedTime";

	// ================================================================ devices: single lookups

	public Device getDeviceById(int cloudId, ObjectId id) {
		if (id == null) {
			return null;
		}
		return cloud(cloudId).findById(id, Device.class);
	}

	/** The device (not deleted) with this UUID. */
	public Device getDeviceInfoByUUID(int cloudId, String cloudName, String deviceUUID) {
		if (deviceUUID == null) {
			return null;
		}
		return cloud(cloudId).findOne(query(all(where(DEVICE_UUID).is(deviceUUID), notDeleted())), Device.class);
	}

	/** The stored record of the device with this UUID, whatever its state; a live record comes first. */
	public Device getDeviceFromDbInfoByUUID(int cloudId, String cloudName, String deviceUUID) {
		if (deviceUUID == null) {
			return null;
		}
		return cloud(cloudId).findOne(query(where(DEVICE_UUID).is(deviceUUID))
				.with(Sort.by(Sort.Direction.ASC, DELETED).and(Sort.by(Sort.Direction.DESC, ID))), Device.class);
	}

	/**
	 * The user's device (not deleted) with this name, both ignoring case, other than the device with the
	 * given UUID (an empty UUID excludes nothing).
	 */
	public Device getDeviceByName(int cloudId, String cloudName, String deviceName, String userName,
			String deviceUUID) {
		if (deviceName == null || userName == null) {
			return null;
		}
		return findNamedDevice(cloudId, deviceName, ignoreCase(USER_NAME, userName), deviceUUID);
	}

	/** The device (not deleted) with this name of the user with this id, other than the given UUID. */
	public Device getDeviceByNameForUserId(int cloudId, String cloudName, String deviceName, ObjectId userId,
			String deviceUUID) {
		if (deviceName == null || userId == null) {
			return null;
		}
		return findNamedDevice(cloudId, deviceName, where(USER_ID).is(userId), deviceUUID);
	}

	/** The user's device (not deleted) with this name; names compared ignoring case. */
	public Device getDeviceByNameAndUser(int cloudId, String deviceName, String userName) {
		return findUserDevice(cloudId, userName, deviceName);
	}

	/** The user's device (not deleted) with this name; names compared ignoring case. */
	public Device getDeviceByUserNameAndDeviceName(int cloudId, String userName, String deviceName) {
		return findUserDevice(cloudId, userName, deviceName);
	}

	/** The device (not deleted) of the user, or user site, with this name. */
	public Device getDevicebyUserName(int cloudId, String userName) {
		if (userName == null) {
			return null;
		}
		return cloud(cloudId).findOne(query(all(ignoreCase(USER_NAME, userName), notDeleted())), Device.class);
	}

	/** The SharePoint device (not deleted) of the user site with this name. */
	public Device getSPDeviceForUserName(int cloudId, String userName) {
		if (userName == null) {
			return null;
		}
		return cloud(cloudId).findOne(query(all(ignoreCase(USER_NAME, userName),
				ignoreCase(DEVICE_TYPE, Device.TYPE.SHAREPOINT.getProduct()), notDeleted())), Device.class);
	}

	/** Number of the user's devices that are not deleted. */
	public long getDeviceCountOfUser(int cloudId, String cloudName, User user) {
		Criteria byUser = userCriteria(user);
		if (byUser == null) {
			return 0;
		}
		return cloud(cloudId).count(query(all(byUser, notDeleted())), Device.class);
	}

	// ================================================================ devices: lists

	/** Every device (not deleted) of the given type. */
	public List<Device> getAll(int cloudId, String cloudName, String policyType) {
		return findDevices(cloudId, typed(policyType, notDeleted()), -1);
	}

	/** One page (pages counted from 0) of the devices (not deleted) of the given type. */
	public List<Device> getAllWithPagination(int cloudId, int pageNumber, String policyType) {
		return findDevices(cloudId, typed(policyType, notDeleted()), pageNumber);
	}

	public long getAllDeviceCount(int cloudId, String policyType) {
		return cloud(cloudId).count(query(all(typed(policyType, notDeleted()))), Device.class);
	}

	/** Devices of the type (see the class comment) that are neither deleted, blocked nor decoupled. */
	public long countActiveDevicesOfType(int cloudId, String type) {
		List<Criteria> criteria = typed(type);
		criteria.addAll(activeDevice());
		return cloud(cloudId).count(query(all(criteria)), Device.class);
	}

	public long getAllDeviceCountForType(int cloudId, String type) {
		return getAllDeviceCount(cloudId, type);
	}

	public long getAllReadOnlyAdminDeviceCountForType(int cloudId, String type) {
		return getAllDeviceCount(cloudId, type);
	}

	/** A page of the devices of the type, or all of them when pagination is "false". */
	public List<Device> getAllDevicesWithPaginationForType(int cloudId, int pageNumber, String type,
			String pagination) {
		return findDevices(cloudId, typed(type, notDeleted()), paged(pagination) ? pageNumber : -1);
	}

	public List<Device> getAllDevicesForReadOnlyWithPaginationForType(int cloudId, int pageNumber, String type,
			String pagination) {
		return getAllDevicesWithPaginationForType(cloudId, pageNumber, type, pagination);
	}

	public List<Device> getAllDevicesWithOutPaginationForType(int cloudId, String type) {
		return findDevices(cloudId, typed(type, notDeleted()), -1);
	}

	public List<Device> getAllDevicesForReadOnlyWithOutPaginationForType(int cloudId, String type) {
		return getAllDevicesWithOutPaginationForType(cloudId, type);
	}

	/** The devices of the type owned by the named users. */
	public List<Device> getAllDevicesForReadOnlyWithPaginationForTypeForUser(int cloudId, String type,
			List<String> userNames) {
		Criteria byNames = anyIgnoreCase(USER_NAME, userNames);
		if (byNames == null) {
			return new ArrayList<>();
		}
		return findDevices(cloudId, typed(type, byNames, notDeleted()), -1);
	}

	/** A page of the user's devices of the type, or all of them when pagination is "false". */
	public List<Device> getDevicesForUserForType(int cloudId, String userName, int pageNumber, String type,
			String pagination) {
		if (userName == null) {
			return new ArrayList<>();
		}
		return findDevices(cloudId, typed(type, ignoreCase(USER_NAME, userName), notDeleted()),
				paged(pagination) ? pageNumber : -1);
	}

	public List<Device> getDevicesForUserWithOutPaginationForType(int cloudId, String userName, String type) {
		if (userName == null) {
			return new ArrayList<>();
		}
		return findDevices(cloudId, typed(type, ignoreCase(USER_NAME, userName), notDeleted()), -1);
	}

	/** The devices (not deleted) of the type with these names. */
	public List<Device> findDeviceByNames(int cloudId, List<String> deviceNames, String policyType) {
		Criteria byNames = anyIgnoreCase(DEVICE_NAME, deviceNames);
		if (byNames == null) {
			return new ArrayList<>();
		}
		return findDevices(cloudId, typed(policyType, byNames, notDeleted()), -1);
	}

	/** The devices (not deleted) of the named users. */
	public List<Device> findDeviceByUserNames(int cloudId, List<String> userNames) {
		Criteria byNames = anyIgnoreCase(USER_NAME, userNames);
		if (byNames == null) {
			return new ArrayList<>();
		}
		return findDevices(cloudId, Arrays.asList(byNames, notDeleted()), -1);
	}

	/** The devices (not deleted) with this name, whoever owns them. */
	public List<Device> getAllUserByDeviceName(int cloudId, String deviceName) {
		if (deviceName == null) {
			return new ArrayList<>();
		}
		return findDevices(cloudId, Arrays.asList(ignoreCase(DEVICE_NAME, deviceName), notDeleted()), -1);
	}

	/** The active (neither blocked, deleted nor decoupled) devices with this name. */
	public List<Device> getActiveDeviceByName(int cloudId, String cloudName, String deviceName, String userName) {
		if (deviceName == null) {
			return new ArrayList<>();
		}
		List<Criteria> criteria = new ArrayList<>(activeDevice());
		criteria.add(ignoreCase(DEVICE_NAME, deviceName));
		if (userName != null && !userName.isEmpty()) {
			criteria.add(ignoreCase(USER_NAME, userName));
		}
		return findDevices(cloudId, criteria, -1);
	}

	/** The user's active (neither blocked, deleted nor decoupled) devices with this name. */
	public List<Device> getActiveDeviceByNameAndUser(int cloudId, String cloudName, String deviceName,
			String userName) {
		if (deviceName == null || userName == null) {
			return new ArrayList<>();
		}
		List<Criteria> criteria = new ArrayList<>(activeDevice());
		criteria.add(ignoreCase(DEVICE_NAME, deviceName));
		criteria.add(ignoreCase(USER_NAME, userName));
		return findDevices(cloudId, criteria, -1);
	}

	/** The devices (not deleted) of the user with this name. */
	public List<Device> getAllDeviceByUserName(int cloudId, String userName) {
		if (userName == null) {
			return new ArrayList<>();
		}
		return findDevices(cloudId, Arrays.asList(ignoreCase(USER_NAME, userName), notDeleted()), -1);
	}

	public List<Device> getDeviceByUserName(int cloudId, String userName) {
		return getAllDeviceByUserName(cloudId, userName);
	}

	public List<Device> getDevicesByUserName(int cloudId, String userName) {
		return getAllDeviceByUserName(cloudId, userName);
	}

	/**
	 * The user's devices (not deleted) of the type; when device names are given (a search), only the devices
	 * with one of those names, ignoring case.
	 */
	public List<Device> getAllDeviceByUserName(int cloudId, String userName, List<String> deviceNames,
			String policyType) {
		if (userName == null) {
			return new ArrayList<>();
		}
		List<Criteria> criteria = typed(policyType, ignoreCase(USER_NAME, userName), notDeleted());
		Criteria byNames = anyIgnoreCase(DEVICE_NAME, deviceNames);
		if (byNames != null) {
			criteria.add(byNames);
		}
		return findDevices(cloudId, criteria, -1);
	}

	/** The active (neither blocked, deleted nor decoupled) devices of the user with this name. */
	public List<Device> getAllActiveDeviceByUserName(int cloudId, String userName) {
		if (userName == null) {
			return new ArrayList<>();
		}
		List<Criteria> criteria = new ArrayList<>(activeDevice());
		criteria.add(ignoreCase(USER_NAME, userName));
		return findDevices(cloudId, criteria, -1);
	}

	/** The endpoint backup devices (not deleted) of the user with this name. */
	public List<Device> getAllBackupDeviceByUserName(int cloudId, String userName) {
		if (userName == null) {
			return new ArrayList<>();
		}
		return findDevices(cloudId, typed(Device.TYPE.BACKUP.getProduct(), ignoreCase(USER_NAME, userName),
				notDeleted()), -1);
	}

	/** The devices (not deleted) of the user. */
	public List<Device> getAllDeviceByUser(int cloudId, String cloudName, User user) {
		Criteria byUser = userCriteria(user);
		if (byUser == null) {
			return new ArrayList<>();
		}
		return findDevices(cloudId, Arrays.asList(byUser, notDeleted()), -1);
	}

	/** The devices (not deleted) grouped by the name of their user. */
	public Map<String, List<Device>> getAllDevicesByUser(int cloudId) {
		Map<String, List<Device>> devicesByUser = new LinkedHashMap<>();
		for (Device device : findDevices(cloudId, Arrays.asList(notDeleted()), -1)) {
			String userName = device.getUserName() == null ? "" : device.getUserName();
			devicesByUser.computeIfAbsent(userName, name -> new ArrayList<>()).add(device);
		}
		return devicesByUser;
	}

	/** The devices with these ids (hex strings of their ObjectIds). */
	public List<Device> getAllDevicesByIds(int cloudId, List<String> deviceIds) {
		List<ObjectId> ids = toObjectIds(deviceIds);
		if (ids.isEmpty()) {
			return new ArrayList<>();
		}
		return findDevices(cloudId, Arrays.asList(where(ID).in(ids)), -1);
	}

	/** Every stored device record with this UUID. */
	public List<Device> getAllDevicesByUUID(int cloudId, String cloudName, String deviceUUID) {
		if (deviceUUID == null) {
			return new ArrayList<>();
		}
		return findDevices(cloudId, Arrays.asList(where(DEVICE_UUID).is(deviceUUID)), -1);
	}

	public List<Device> getAllQuarantinedDevices(int cloudId, String cloudName) {
		return findDevices(cloudId, Arrays.asList(where("quarantineDevice").is(true), notDeleted()), -1);
	}

	public List<Device> getAllDeletedDevices(int cloudId, String cloudName) {
		return findDevices(cloudId, Arrays.asList(where(DELETED).is(true)), -1);
	}

	/** The deleted devices other than Gmail and Google Drive accounts (by operating system type). */
	public List<Device> getAllDeletedDevicesOsTypeNotLikeGmailGdrive(int cloudId, String cloudName) {
		return findDevices(cloudId,
				Arrays.asList(where(DELETED).is(true), where("osType").not().regex(GMAIL_GDRIVE_OS_TYPES)), -1);
	}

	/** The blocked devices (not deleted), as elements. */
	public List<DeviceElement> getAllBlockedDevices(int cloudId) {
		List<DeviceElement> elements = new ArrayList<>();
		for (Device device : findDevices(cloudId, Arrays.asList(where(BLOCKED).is(true), notDeleted()), -1)) {
			DeviceElement element = new DeviceElement();
			BeanUtils.copyProperties(device, element);
			element.setDeviceId(device.getId() == null ? null : device.getId().toString());
			element.setUserName(device.getUserName());
			elements.add(element);
		}
		return elements;
	}

	// ================================================================ devices: writes

	/**
	 * Stores the device. A device without an id replaces the stored record with its UUID, keeping that
	 * record's id, or else is added as a new device.
	 */
	public void register(int cloudId, String cloudName, Device device) {
		store(cloudId, device);
	}

	/** Adds a device with a new UUID and returns it; null when a device with this UUID exists. */
	public Device saveUUID(int cloudId, String cloudName, Device device) {
		if (device.getDeviceUUID() == null
				|| cloud(cloudId).exists(query(where(DEVICE_UUID).is(device.getDeviceUUID())), Device.class)) {
			return null;
		}
		return cloud(cloudId).insert(device);
	}

	public void updateDevice(int cloudId, Device device) {
		store(cloudId, device);
	}

	/** Stores the device over its stored record and returns it as stored (the save replaces the whole record). */
	public Device updateDeviceInfo(int cloudId, String cloudName, Device device) {
		return store(cloudId, device);
	}

	public void blockUnblockDevice(int cloudId, String cloudName, Device device, boolean toBlock) {
		Query match = device.getId() != null ? query(where(ID).is(device.getId()))
				: query(where(DEVICE_UUID).is(device.getDeviceUUID()));
		cloud(cloudId).updateMulti(match, new Update().set(BLOCKED, toBlock), Device.class);
		device.setBlocked(toBlock);
	}

	public void blockUnblockDevice(int cloudId, String cloudName, String deviceUUID, boolean toBlock) {
		updateByUUID(cloudId, deviceUUID, new Update().set(BLOCKED, toBlock));
	}

	public void updateDeviceDecoupled(int cloudId, String cloudName, String deviceUUID) {
		updateByUUID(cloudId, deviceUUID, new Update().set(DECOUPLED, true));
	}

	public void updateDeviceName(int cloudId, String deviceUUID, String deviceName) {
		updateByUUID(cloudId, deviceUUID, new Update().set(DEVICE_NAME, deviceName));
	}

	public void updateDevDisplayName(int cloudId, String displayName, String deviceUUID) {
		updateByUUID(cloudId, deviceUUID, new Update().set("displayName", displayName));
	}

	public void updateClientVersion(int cloudId, String clientVersion, String deviceUUID) {
		updateByUUID(cloudId, deviceUUID, new Update().set("clientVersion", clientVersion));
	}

	public void updateClientServiceVersion(int cloudId, String clientServiceVersion, String deviceUUID) {
		updateByUUID(cloudId, deviceUUID, new Update().set("clientServiceVersion", clientServiceVersion));
	}

	public void updateOsVersion(int cloudId, String osType, String osVersion, String deviceUUID) {
		updateByUUID(cloudId, deviceUUID, new Update().set("osType", osType).set("osVersion", osVersion));
	}

	/** Blocks every device of the user, so none of them is active any more. */
	public void markAllDevicesAsInActiveForUser(int cloudId, String cloudName, User user) {
		Criteria byUser = userCriteria(user);
		if (byUser == null) {
			return;
		}
		cloud(cloudId).updateMulti(query(byUser), new Update().set(BLOCKED, true), Device.class);
	}

	/** Removes every device record of the user. */
	public void deleteAllDeviceByUser(int cloudId, String cloudName, User user) {
		Criteria byUser = userCriteria(user);
		if (byUser == null) {
			return;
		}
		cloud(cloudId).remove(query(byUser), Device.class);
	}

	// ================================================================ user-to-device access grants

	public void saveUserDeviceAccessControl(int cloudId, UserDeviceAccessControl accessControl) {
		cloud(cloudId).insert(accessControl);
	}

	/** The access grants on the device. */
	public List<UserDeviceAccessControl> getUserDeviceAccessControl(int cloudId, ObjectId deviceId) {
		if (deviceId == null) {
			return new ArrayList<>();
		}
		return cloud(cloudId).find(query(where("deviceFK").is(deviceId)), UserDeviceAccessControl.class);
	}

	/** The access grants of the user. */
	public List<UserDeviceAccessControl> getUserDeviceAccessControlByUserID(int cloudId, ObjectId userId) {
		if (userId == null) {
			return new ArrayList<>();
		}
		return cloud(cloudId).find(query(where("userFK").is(userId)), UserDeviceAccessControl.class);
	}

	public void deleteUserDeviceAccess(int cloudId, ObjectId deviceId, ObjectId userId) {
		cloud(cloudId).remove(query(where("deviceFK").is(deviceId).and("userFK").is(userId)),
				UserDeviceAccessControl.class);
	}

	/** Number of access grants in the cloud. */
	public long getCountDeviceAccessControl(int cloudId) {
		return cloud(cloudId).count(new Query(), UserDeviceAccessControl.class);
	}

	/** The devices (not deleted) on which some user has been granted access. */
	public List<Device> getAllUserDeviceAccessControl(int cloudId) {
		Set<ObjectId> deviceIds = new LinkedHashSet<>();
		for (UserDeviceAccessControl accessControl : cloud(cloudId).findAll(UserDeviceAccessControl.class)) {
			if (accessControl.getDeviceFK() != null) {
				deviceIds.add(accessControl.getDeviceFK());
			}
		}
		if (deviceIds.isEmpty()) {
			return new ArrayList<>();
		}
		return findDevices(cloudId, Arrays.asList(where(ID).in(deviceIds), notDeleted()), -1);
	}

	// ================================================================ device backup overviews

	/** The backup overview of the device (the first stored one when there are several). */
	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID) {
		if (deviceUUID == null) {
			return null;
		}
		return cloud(cloudId).findOne(query(where(DEVICE_UUID).is(deviceUUID)).with(Sort.by(Sort.Direction.ASC, ID)),
				DeviceBackupOverView.class);
	}

	/** The backup overview of the device under one of the policies; any policy when none is given. */
	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUIDAndPolicy(int cloudId, String deviceUUID,
			List<String> policyNames) {
		if (deviceUUID == null) {
			return null;
		}
		List<Criteria> criteria = new ArrayList<>();
		criteria.add(where(DEVICE_UUID).is(deviceUUID));
		if (policyNames != null && !policyNames.isEmpty()) {
			criteria.add(policyIn(policyNames));
		}
		return cloud(cloudId).findOne(query(all(criteria)).with(Sort.by(Sort.Direction.ASC, ID)),
				DeviceBackupOverView.class);
	}

	public List<DeviceBackupOverView> getAllDeviceBkpOverviewsForDeviceUUID(int cloudId, String deviceUUID) {
		if (deviceUUID == null) {
			return new ArrayList<>();
		}
		return cloud(cloudId).find(query(where(DEVICE_UUID).is(deviceUUID)).with(Sort.by(Sort.Direction.ASC, ID)),
				DeviceBackupOverView.class);
	}

	public long getDeviceBackupOverviewCountByDeviceUUID(int cloudId, String deviceUUID) {
		return cloud(cloudId).count(query(where(DEVICE_UUID).is(deviceUUID)), DeviceBackupOverView.class);
	}

	public List<DeviceBackupOverView> getAllOverviews(int cloudId) {
		return cloud(cloudId).find(new Query().with(Sort.by(Sort.Direction.ASC, ID)), DeviceBackupOverView.class);
	}

	/** The overviews under one of the policies (none when no policy is given). */
	public List<DeviceBackupOverView> getAllDeviceBkpOverviewsForPolicyNames(int cloudId, List<String> policyNames) {
		if (policyNames == null || policyNames.isEmpty()) {
			return new ArrayList<>();
		}
		return cloud(cloudId).find(query(policyIn(policyNames)).with(Sort.by(Sort.Direction.ASC, ID)),
				DeviceBackupOverView.class);
	}

	/** The overviews of devices of the type under one of the policies (none when no policy is given). */
	public List<DeviceBackupOverView> getDeviceBkpOverviewForPolicyNames(int cloudId, List<String> policyNames,
			String policyType) {
		if (policyNames == null || policyNames.isEmpty()) {
			return new ArrayList<>();
		}
		return cloud(cloudId).find(query(all(typed(policyType, policyIn(policyNames))))
				.with(Sort.by(Sort.Direction.ASC, ID)), DeviceBackupOverView.class);
	}

	/**
	 * One page (pages counted from 0) of the overviews of devices (not deleted) under one of the
	 * policies; none when no policy is given.
	 */
	public List<DeviceBackupOverView> getAllOverViewWithPagination(int cloudId, int pageNumber,
			List<String> policyNames) {
		if (policyNames == null || policyNames.isEmpty()) {
			return new ArrayList<>();
		}
		Query query = query(all(policyIn(policyNames), where("deviceDeleted").ne(true)))
				.with(Sort.by(Sort.Direction.ASC, ID));
		return cloud(cloudId).find(page(query, cloudId, Math.max(pageNumber, 0)), DeviceBackupOverView.class);
	}

	/** Number of overviews of devices (not deleted) of the type under one of the policies. */
	public long getCountAllOverviews(int cloudId, List<String> policyNames, String policyType) {
		if (policyNames == null || policyNames.isEmpty()) {
			return 0;
		}
		return cloud(cloudId).count(query(all(typed(policyType, policyIn(policyNames),
				where("deviceDeleted").ne(true)))), DeviceBackupOverView.class);
	}

	public void deleteDeviceBackupOverviewById(int cloudId, ObjectId id) {
		cloud(cloudId).remove(query(where(ID).is(id)), DeviceBackupOverView.class);
	}

	public void updateDeviceStatusInOverview(int cloudId, String deviceUUID, boolean blocked) {
		updateOverviews(cloudId, deviceUUID, new Update().set("deviceBolcked", blocked));
	}

	public void updateClientVersionInOverview(int cloudId, String deviceUUID, String clientVersion) {
		updateOverviews(cloudId, deviceUUID, new Update().set("clientVersion", clientVersion));
	}

	public void updateDevDisplayNameInOverview(int cloudId, String deviceUUID, String displayName) {
		updateOverviews(cloudId, deviceUUID, new Update().set("displayName", displayName));
	}

	public void updateOsVersionInOverview(int cloudId, String osType, String osVersion, String deviceUUID) {
		updateOverviews(cloudId, deviceUUID, new Update().set("osType", osType).set("osVersion", osVersion));
	}

	/** Copies the device's details (name, type, OS, client version, owner and state) to its overviews. */
	public void updatedeviceInfoInDeviceBkpOverview(int cloudId, Device device) {
		Update update = new Update().set(DEVICE_NAME, device.getDeviceName())
				.set("displayName", device.getDisplayName()).set(DEVICE_TYPE, device.getDeviceType())
				.set("osType", device.getOsType()).set("osVersion", device.getOsVersion())
				.set("clientVersion", device.getClientVersion()).set(USER_NAME, device.getUserName())
				.set(DECOUPLED, device.isDecoupled()).set("deviceBolcked", device.isBlocked())
				.set("deviceDeleted", device.isDeleted());
		updateOverviews(cloudId, device.getDeviceUUID(), update);
	}

	/** Copies the user's details (e-mail, location, policies and state) to the overviews of its devices. */
	public void updateUserInfoInDeviceBkpOverview(int cloudId, User user) {
		if (user == null || user.getUserName() == null) {
			return;
		}
		Update update = new Update().set("emailId", user.getEmailId()).set("location", user.getLocation())
				.set("policyName", user.getPolicyName()).set("oneDrivePolicyName", user.getOneDrivePolicyName())
				.set("spPolicyName", user.getSpPolicyName()).set("exchangePolicyName", user.getExchangePolicyName())
				.set("gmailPolicyName", user.getGmailPolicyName()).set("gdrivePolicyName", user.getGdrivePolicyName())
				.set("userActive", user.isActive()).set("accountStatus", user.isAccountStatus())
				.set("userDeleted", user.isDeleted());
		cloud(cloudId).updateMulti(query(ignoreCase(USER_NAME, user.getUserName())), update,
				DeviceBackupOverView.class);
	}

	public void updateUserStatusInDeviceBkpOverview(int cloudId, String userName, boolean active) {
		if (userName == null) {
			return;
		}
		cloud(cloudId).updateMulti(query(ignoreCase(USER_NAME, userName)), new Update().set("userActive", active),
				DeviceBackupOverView.class);
	}

	/** Sets the overview's last heard time to now. */
	public void updateLastHeardTime(int cloudId, ObjectId overviewId) {
		cloud(cloudId).updateFirst(query(where(ID).is(overviewId)),
				new Update().set("lastHeardTime", System.currentTimeMillis()), DeviceBackupOverView.class);
	}

	/** Sets the overview's last heard time to now and its policy update time to the given one. */
	public void updateLastHeardTimeAndPolicyModifiedTime(int cloudId, ObjectId overviewId, long policyModifiedTime) {
		cloud(cloudId).updateFirst(query(where(ID).is(overviewId)), new Update()
				.set("lastHeardTime", System.currentTimeMillis()).set("policyUpdatedTime", policyModifiedTime),
				DeviceBackupOverView.class);
	}

	// ================================================================ latest backup info

	public void saveLatestDeviceBkpInfo(int cloudId, LatestDeviceBackupInfo backupInfo) {
		cloud(cloudId).insert(backupInfo);
	}

	/** Marks every backup info entry of the device as old (decoupled), so a new entry becomes the current one. */
	public void blockOldDeviceBkpInfo(int cloudId, String deviceUUID) {
		cloud(cloudId).updateMulti(query(where(DEVICE_UUID).is(deviceUUID)), new Update().set(DECOUPLED, true),
				LatestDeviceBackupInfo.class);
	}

	/** The device's current (newest not decoupled) backup info entry. */
	public LatestDeviceBackupInfo getLatestDeviceBkpInfo(int cloudId, String deviceUUID) {
		return cloud(cloudId).findOne(query(where(DEVICE_UUID).is(deviceUUID).and(DECOUPLED).ne(true))
				.with(Sort.by(Sort.Direction.DESC, "createdTimeStamp")), LatestDeviceBackupInfo.class);
	}

	/** Every backup info entry of the device. */
	public List<LatestDeviceBackupInfo> getAllLatestDeviceBkpInfo(int cloudId, String deviceUUID) {
		return cloud(cloudId).find(query(where(DEVICE_UUID).is(deviceUUID))
				.with(Sort.by(Sort.Direction.DESC, "createdTimeStamp")), LatestDeviceBackupInfo.class);
	}

	// ================================================================ other records kept per device

	/** Stores the OneDrive folder name of the device, replacing the one stored before. */
	public void saveOdbFolderNameTODeviceUUIDMapping(int cloudId, OdbFolderNameTODeviceUUIDMapping mapping) {
		MongoTemplate template = cloud(cloudId);
		Document stored = new Document();
		template.getConverter().write(mapping, stored);
		Object deviceUUID = stored.get(DEVICE_UUID);
		if (deviceUUID != null) {
			template.remove(query(where(DEVICE_UUID).is(deviceUUID)), OdbFolderNameTODeviceUUIDMapping.class);
		}
		template.insert(mapping);
	}

	/** Stores a mail backup batch under the device and user that the event acts on. */
	public void saveMailBackupBatch(int cloudId, MailBackupBatch backupBatch, EventHub eventHub) {
		MongoTemplate template = cloud(cloudId);
		Document batch = new Document();
		template.getConverter().write(backupBatch, batch);
		Document event = new Document();
		template.getConverter().write(eventHub, event);
		batch.put(MAIL_BATCH_DEVICE_UUID, event.get("actionToDeviceUUID"));
		batch.put(USER_NAME, event.get("actionToUserName"));
		batch.put("action", event.get("action"));
		batch.put(MAIL_BATCH_SAVED_TIME, System.currentTimeMillis());
		template.insert(batch, template.getCollectionName(MailBackupBatch.class));
	}

	/** The newest mail backup batch of the device. */
	public MailBackupBatch getMailBackupBatch(int cloudId, String deviceUUID) {
		return cloud(cloudId).findOne(query(where(MAIL_BATCH_DEVICE_UUID).is(deviceUUID))
				.with(Sort.by(Sort.Direction.DESC, MAIL_BATCH_SAVED_TIME)), MailBackupBatch.class);
	}

	public void saveO365BlackListUser(int cloudId, O365BlackListUser blackListUser) {
		cloud(cloudId).insert(blackListUser);
	}

	/** Takes the user off the Office 365 blacklist. */
	public void removeO365BlackListUser(int cloudId, String userName) {
		if (userName == null) {
			return;
		}
		cloud(cloudId).remove(query(ignoreCase(USER_NAME, userName)), O365BlackListUser.class);
	}

	public void saveGmailBlackListUser(int cloudId, GmailBlackListUser blackListUser) {
		cloud(cloudId).insert(blackListUser);
	}

	// ================================================================ comments on devices

	/** One page (pages from 0) of the comments on the user's device, newest first. */
	public List<UserDeviceComments> getComments(int cloudId, String deviceName, String userName, int pageNumber) {
		if (deviceName == null || userName == null) {
			return new ArrayList<>();
		}
		Query query = query(all(ignoreCase(DEVICE_NAME, deviceName), ignoreCase(USER_NAME, userName)))
				.with(Sort.by(Sort.Direction.DESC, "timestamp"));
		return cloud(cloudId).find(page(query, cloudId, pageNumber), UserDeviceComments.class);
	}

	public void saveComments(int cloudId, UserDeviceComments comments) {
		cloud(cloudId).insert(comments);
	}

	// ================================================================ helpers

	private Device findUserDevice(int cloudId, String userName, String deviceName) {
		if (userName == null || deviceName == null) {
			return null;
		}
		return cloud(cloudId).findOne(query(all(ignoreCase(USER_NAME, userName), ignoreCase(DEVICE_NAME, deviceName),
				notDeleted())), Device.class);
	}

	/**
	 * The device (not deleted) with this name (ignoring case) of the owner, other than the device with the
	 * given UUID (an empty UUID excludes nothing).
	 */
	private Device findNamedDevice(int cloudId, String deviceName, Criteria owner, String deviceUUID) {
		List<Criteria> criteria = new ArrayList<>(
				Arrays.asList(ignoreCase(DEVICE_NAME, deviceName), owner, notDeleted()));
		if (deviceUUID != null && !deviceUUID.isEmpty()) {
			criteria.add(where(DEVICE_UUID).ne(deviceUUID));
		}
		return cloud(cloudId).findOne(query(all(criteria)), Device.class);
	}

	/** The devices matching all criteria, sorted by id; one page of them when pageNumber is 0 or more. */
	private List<Device> findDevices(int cloudId, List<Criteria> criteria, int pageNumber) {
		return cloud(cloudId).find(page(query(all(criteria)).with(Sort.by(Sort.Direction.ASC, ID)), cloudId, pageNumber),
				Device.class);
	}

	/**
	 * Writes the device over its stored record: by id, or, for a device without one, the record with
	 * its UUID (whose id it takes); a device matching neither is added. Returns the device as stored.
	 */
	private Device store(int cloudId, Device device) {
		MongoTemplate template = cloud(cloudId);
		if (device.getId() == null) {
			Device existing = getDeviceFromDbInfoByUUID(cloudId, null, device.getDeviceUUID());
			if (existing != null) {
				MongoPersistentEntity<?> entity = template.getConverter().getMappingContext()
						.getRequiredPersistentEntity(Device.class);
				entity.getPropertyAccessor(device).setProperty(entity.getRequiredIdProperty(), existing.getId());
			}
		}
		Device stored = template.save(device);
		logger.debug("stored device " + stored.getId() + " " + stored.getDeviceUUID());
		return stored;
	}

	private void updateByUUID(int cloudId, String deviceUUID, Update update) {
		if (deviceUUID == null) {
			return;
		}
		cloud(cloudId).updateMulti(query(where(DEVICE_UUID).is(deviceUUID)), update, Device.class);
	}

	private void updateOverviews(int cloudId, String deviceUUID, Update update) {
		if (deviceUUID == null) {
			return;
		}
		cloud(cloudId).updateMulti(query(where(DEVICE_UUID).is(deviceUUID)), update, DeviceBackupOverView.class);
	}

	private static boolean paged(String pagination) {
		return !"false".equalsIgnoreCase(pagination == null ? "" : pagination.trim());
	}

	/** The criteria plus the device type filter (see the class comment); no filter for ALL or empty. */
	private static List<Criteria> typed(String type, Criteria... criteria) {
		List<Criteria> list = new ArrayList<>(Arrays.asList(criteria));
		if (type == null || type.trim().isEmpty() || "ALL".equalsIgnoreCase(type.trim())) {
			return list;
		}
		Device.TYPE product = productType(type);
		if (product != null) {
			list.add(ignoreCase(DEVICE_TYPE, product.getProduct()));
		} else {
			list.add(where(DEVICE_TYPE).not().regex(CLOUD_ACCOUNT_TYPES));
		}
		return list;
	}

	private static Device.TYPE productType(String type) {
		switch (type.replace(" ", "").toUpperCase()) {
		case "ODB":
		case "ONEDRIVE":
			return Device.TYPE.ONEDRIVE;
		case "EXCHANGE":
		case "OUTLOOK":
			return Device.TYPE.OUTLOOK;
		case "SHAREPOINT":
			return Device.TYPE.SHAREPOINT;
		case "GMAIL":
			return Device.TYPE.GMAIL;
		case "GOOGLEDRIVE":
		case "GDRIVE":
			return Device.TYPE.GOOGLEDRIVE;
		case "SERVER":
			return Device.TYPE.SERVER;
		default:
			return null;
		}
	}

	private static Criteria policyIn(Collection<String> policyNames) {
		List<Criteria> any = new ArrayList<>();
		for (String field : OVERVIEW_POLICY_FIELDS) {
			any.add(where(field).in(policyNames));
		}
		return new Criteria().orOperator(any);
	}

	private static List<Criteria> activeDevice() {
		return Arrays.asList(notDeleted(), where(BLOCKED).ne(true), where(DECOUPLED).ne(true));
	}

	private static Criteria userCriteria(User user) {
		if (user == null) {
			return null;
		}
		if (user.getUserId() != null) {
			return where(USER_ID).is(user.getUserId());
		}
		return user.getUserName() == null ? null : ignoreCase(USER_NAME, user.getUserName());
	}

	private static Criteria all(Criteria... criteria) {
		return all(Arrays.asList(criteria));
	}

	private static Criteria all(List<Criteria> criteria) {
		return criteria.isEmpty() ? new Criteria() : new Criteria().andOperator(criteria);
	}
}
