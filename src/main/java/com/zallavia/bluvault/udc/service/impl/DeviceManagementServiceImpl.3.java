package com.zallavia.bluvault.udc.service.impl;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.paracloud.element.DeviceContainerElement;
import com.zallavia.paracloud.element.DeviceContainerListElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.EditDeviceContainerElement;
import com.zallavia.paracloud.element.UserDevicesElement;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.BackupBatchDao;
import com.zallavia.pcbd.dao.BackupOverViewDao;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.dao.DeviceContainerDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserGroupDao;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.DeviceContainer;
import com.zallavia.pcbd.domain.Group;
import com.zallavia.pcbd.domain.Schedule;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserDeviceAccessControl;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

public class DeviceManagementServiceImpl implements DeviceManagementService {

	private static Logger logger = LogManager.getLogger(DeviceManagementServiceImpl.class);

	private UserDao userDao;
	
	private DeviceDao deviceDao;

	private BackupPolicyDao backupPolicyDao;
	
	private BackupBatchDao backupBatchDao;
	
	private BackUpImageDao backUpImageDao;

	private BackupOverViewDao backupOverViewDao;
	
	@Autowired
	private UserGroupDao userGroupDao;
	@Autowired
	private DeviceContainerDao deviceContainerDao;

	private static final BigInteger NEAGATIVE_ONE = new BigInteger("-1");

	/**
	 * Reads a PKCS#8-encoded RSA private key from the given path. Returns null when the file
	 * cannot be read or the bytes are not a valid RSA key, after logging the cause; callers must
	 * handle null.
	 */
	private PrivateKey getPrivateKey(String privateKeyFilePath) {
		PrivateKey privKey = null;
		byte[] privKeyBytes = null;
		try (DataInputStream dis = new DataInputStream(new FileInputStream(new File(privateKeyFilePath)))) {
			// The buffer is sized from the file length cast to int, so a file over 2 GB would
			// overflow the size; a single read() call may fill fewer bytes than the buffer holds,
			// leaving the tail zeroed.
			privKeyBytes = new byte[(int) new File(privateKeyFilePath).length()];
			dis.read(privKeyBytes);
			// The try-with-resources block closes the stream again on exit; a second close on an
			// already-closed stream is harmless.
			dis.close();

			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privKeyBytes);

			KeyFactory kf = KeyFactory.getInstance("RSA");
			privKey = kf.generatePrivate(keySpec);
		} catch (InvalidKeySpecException e) {
			logger.trace(" InvalidKeySpecException  :" + e);
			logger.error(" InvalidKeySpecException  :" + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			logger.trace(" NoSuchAlgorithmException  :" + e);
			logger.error(" NoSuchAlgorithmException  :" + e.getMessage());
		} catch (IOException e1) {
			logger.trace(" IOException  :" + e1);
			logger.error(" IOException  :" + e1.getMessage());
		}

		return privKey;
	}

	/**
	 * Checks that the two keys form one RSA pair: the public modulus must equal p*q, and e*d must
	 * be 1 modulo (p-1)(q-1). Example: p=5, q=11 gives n=55 and phi=40; with e=3 and d=27,
	 * 3*27=81, and 81 mod 40 is 1, so the pair is accepted.
	 */
	private boolean validateRSAKeyPair(RSAPrivateCrtKey privateKey, RSAPublicKey publicKey) {
		BigInteger n = publicKey.getModulus();
		BigInteger e = publicKey.getPublicExponent();
		BigInteger d = privateKey.getPrivateExponent();
		BigInteger p = privateKey.getPrimeP();
		BigInteger q = privateKey.getPrimeQ();
		BigInteger pq = p.multiply(q);
		// Euler's totient of n, phi = (p-1)(q-1), built by adding the constant -1 to each prime.
		BigInteger eulerMod = (p.add(NEAGATIVE_ONE)).multiply((q.add(NEAGATIVE_ONE)));
		BigInteger mod = (d.multiply(e)).mod(eulerMod);

		// Both conditions are required: a matching exponent pair with a different modulus is
		// rejected, and so is a matching modulus whose exponents do not invert each other modulo
		// phi.
		return (n.equals(pq) && BigInteger.ONE.equals(mod));
	}

	/**
	 * Returns one page of devices, starting at skipValue, as DeviceElements. When policyNames is
	 * given, a device is kept only if one of its four policy names from the backup overview (main,
	 * OneDrive, SharePoint, Exchange) is in the list. The page can therefore hold fewer entries
	 * than the DAO returned.
	 */
	@Override
	public List<DeviceElement> getAllDevicesWithPagination(int cloudId, int skipValue,
			List<String> policyNames, String policyType) {

		List<DeviceElement> devElementList = new ArrayList<DeviceElement>();
		List<Device> deviceList = deviceDao.getAllWithPagination(cloudId, skipValue, policyType);
		for (Device device : deviceList) {
			
			DeviceElement ue = new DeviceElement();
			BeanUtils.copyProperties(device, ue);
			ue.setDeviceId(device.getId().toString());
			ue.setUserId(device.getUserId());
			ue.setUserName(device.getUserName());
			DeviceBackupOverView backupOverView = deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, device.getDeviceUUID());
			boolean isDeviceUnderPolicy = false;
			// A device with no backup overview record is kept even when a policy filter is given,
			// because there is nothing to match the filter against.
			if(CollectionUtils.isEmpty(policyNames) || backupOverView == null){
				// no policy filter applies, the device is kept
			}else{
				if(!StringUtils.isEmpty(backupOverView.getPolicyName()) && policyNames.contains(backupOverView.getPolicyName())){
					isDeviceUnderPolicy = true;
				}
				if(!StringUtils.isEmpty(backupOverView.getOneDrivePolicyName()) && policyNames.contains(backupOverView.getOneDrivePolicyName())){
					isDeviceUnderPolicy = true;
				}
				if(!StringUtils.isEmpty(backupOverView.getSpPolicyName()) && policyNames.contains(backupOverView.getSpPolicyName())){
					isDeviceUnderPolicy = true;
				}
				if(!StringUtils.isEmpty(backupOverView.getExchangePolicyName()) && policyNames.contains(backupOverView.getExchangePolicyName())){
					isDeviceUnderPolicy = true;
				}
				if(!isDeviceUnderPolicy){
					logger.debug("..isDeviceUnderPolicy false so skip.."+device.getDeviceName());
					continue;
				}
			}
			
			List<UserDeviceAccessControl> userDeviceAccessControl = deviceDao.getUserDeviceAccessControl(cloudId, device.getId());
			// Access-control rows without a user reference are dropped before the lookup, so a
			// null never reaches toString().
			List<String> existingOwnersIds = userDeviceAccessControl.stream()
												.filter(line-> Objects.nonNull(line.getUserFK()))
												.map(line-> line.getUserFK().toString())
												.collect(Collectors.toList());
			// The owner list is built from user names; users with no name are left out rather than
			// added as null.
			List<User> existingOwnerList = userDao.getAllUsers(cloudId, "", existingOwnersIds);
			ue.setOwnerList(existingOwnerList.stream()
					.filter(line-> Objects.nonNull(line.getUserName()))
					.map(line-> line.getUserName())
					.collect(Collectors.toList()));
			
			// Only blocked devices get the assign-devices option.
			if (device.isBlocked()) {
				ue.setShowAssignDevices(true);
			} else {
				ue.setShowAssignDevices(false);
			}

			devElementList.add(ue);
		}

		return devElementList;
	}

	@Override
	public long getAllDeviceCount(int cloudId, String policyType) {
		return deviceDao.getAllDeviceCount(cloudId, policyType);
	}
    
	/**
	 * Returns the devices matching the given names, with deleted devices skipped and owners filled
	 * in the same way as the paginated listing.
	 */
	@Override
	public List<DeviceElement> getAllDevices(int cloudId, List<String> list, String policyType) {
		
		List<DeviceElement> devElementList = new ArrayList<DeviceElement>();
		List<Device> deviceList = deviceDao.findDeviceByNames(cloudId, list, policyType);
		
		for (Device device : deviceList) {

			if (device.isDeleted()) {
				continue;
			}
			DeviceElement ue = new DeviceElement();
			BeanUtils.copyProperties(device, ue);
			ue.setDeviceId(device.getId().toString());
			ue.setUserId(device.getUserId());
			ue.setUserName(device.getUserName());
			List<UserDeviceAccessControl> userDeviceAccessControl = deviceDao.getUserDeviceAccessControl(cloudId, device.getId());
			List<String> existingOwnersIds = userDeviceAccessControl.stream()
												.filter(line-> Objects.nonNull(line.getUserFK()))
												.map(line-> line.getUserFK().toString())
												.collect(Collectors.toList());
			List<User> existingOwnerList = userDao.getAllUsers(cloudId, "", existingOwnersIds);
			ue.setOwnerList(existingOwnerList.stream()
					.filter(line-> Objects.nonNull(line.getUserName()))
					.map(line-> line.getUserName())
					.collect(Collectors.toList()));
			

			devElementList.add(ue);
		}
		return devElementList;
	}

	@Override
	public List<DeviceElement> getDevicesForUser(int cloudId, String userName, List<String> list, String policyType) {
		
		List<DeviceElement> deviceElements = new ArrayList<>();
		List<Device> devices = deviceDao.getAllDeviceByUserName(cloudId, userName, list,policyType);
		
		// A null device list from the DAO yields null, not an empty list; an empty DAO result
		// yields an empty list.
		if (devices == null) {
			logger.debug(" ******* DEVICE DOES NOT EXISTS...");
			return null;
		}

		for (Device d : devices) {
			DeviceElement deviceElement = new DeviceElement();
			BeanUtils.copyProperties(d, deviceElement);
			deviceElement.setDeviceId(d.getId().toString());
			deviceElement.setUserName(d.getUserName());
			deviceElement.setQuarantineDevice(d.isQuarantineDevice());
			setLastSuccessfullbackup(cloudId, userName, d, deviceElement);
			deviceElements.add(deviceElement);

		}
		return deviceElements;
	}

	/**
	 * Fills in the last successful backup time. It looks up by device name first and falls back to
	 * the display name; if neither finds a batch, the field is left unset.
	 */
	private void setLastSuccessfullbackup(int cloudId, String userName, Device d, DeviceElement deviceElement) {

		// Without a device name there is no key for the lookup, so nothing is set.
		if (d == null || StringUtils.isEmpty(d.getDeviceName()))
			return;
		
		BackupBatch backupBatch = backupBatchDao.getLastSuccessfullBackup(cloudId, "", userName, d.getDeviceName());
		
		if (backupBatch == null) {
			
			backupBatch = backupBatchDao.getLastSuccessfullBackup(cloudId, "", userName, d.getDisplayName());
			
			if (backupBatch == null) {
				return;
			}
		}
		
		deviceElement.setLastSuccessfullBackup(getDateInFormat(backupBatch.getBatchEndTimestamp()));
		logger.debug("After getting last successfull backup" + deviceElement.getLastSuccessfullBackup());
	}

	

	/**
	 * Builds the backup overview for a device from its backup history, storage use and the owning
	 * user's record, saves it, then writes the user id and name back onto the device. The user
	 * must exist; a null user fails on the first access.
	 */
	@Override
	public void saveDeviceBackupOverView(int cloudId, Device device) {
		DeviceBackupOverView backupOverView = new DeviceBackupOverView();

		User user = userDao.getUserByName(cloudId,device.getUserName());
		user.getUserId();
		ObjectId deviceId = device.getId();

		// Positional result: 0 is the last successful end time, 1 is the first backup time, 2 is
		// the status, 3 is the reason, 4 is the last start time, 5 is the total file count, and 6
		// is the remaining file count. Slots 0, 1 and 4 must hold Long values for the casts.
		Object[] arr = backupBatchDao.getBackupDateHistoryElement(cloudId, "",device.getUserName(), device.getDeviceUUID());
		if (arr[0] != null) {
			String lastSuccessfulBkp = getDateInFormat((Long) arr[0]);
			backupOverView.setLastSuccessfulBkp(lastSuccessfulBkp);
		}
		if (arr[1] != null) {
			String firstSuccessfulBkp = getDateInFormat((Long) arr[1]);
			backupOverView.setFirstBkpStartTime(firstSuccessfulBkp);
		}
		if (arr[2] != null) {
			backupOverView.setLastBkpStatus(arr[2].toString());
		}
		if (arr[3] != null) {
			backupOverView.setReason(arr[3].toString());
		}

		if (arr[4] != null) {
			backupOverView.setLastBkpStartTime(getDateInFormat((Long) arr[4]));
		}
		
		if (arr[5] != null) {
			backupOverView.setTotalNoOfFiles(arr[5].toString());
		}

		// The decoupled flag is copied only when a remaining-files count is present.
		if (arr[6] != null) {
			backupOverView.setNoOfFilesRemaining(arr[6].toString());
			backupOverView.setDecoupled(device.isDecoupled());
		}
		
		String userName = user.getUserName();
		
		long storageUsed = backUpImageDao.getTotalSizeUsedByUserForDevice(cloudId, userName, deviceId);

		backupOverView.setStorageUtilized(storageUsed);
		
		// Index 1 holds the successful backup count and index 0 the restore count, both as Long.
		Object[] countArr = backupBatchDao.getCountForJobType(cloudId, device.getDeviceUUID(), device.getUserName());
		
		if (countArr[1] != null) {
			Long noOfSuccessfulBackups = (Long)countArr[1];
			logger.debug(" ############### ....  ..... "+noOfSuccessfulBackups );
			backupOverView.setNoOfSuccessfulBackups(noOfSuccessfulBackups);
		} 
		if(countArr[0] != null) {
			Long noOfSuccessfulRestores = (Long)countArr[0];
			logger.debug(" #####@@@@@@######### ....  ..... "+noOfSuccessfulRestores );
			backupOverView.setNoOfSuccessfulRestores(noOfSuccessfulRestores);
		}
		
	    device.setUserId(user.getUserId());
		device.setUserName(user.getUserName());
		
		backupOverView.setUserName(user.getUserName());
		backupOverView.setEmailId(user.getEmailId());
		backupOverView.setUserActive(user.isActive());
		backupOverView.setUserDeleted(user.isDeleted());
		backupOverView.setAccountStatus(user.isAccountStatus());
		backupOverView.setLocation(user.getLocation());
		backupOverView.setPolicyName(user.getPolicyName());
		backupOverView.setOneDrivePolicyName(user.getOneDrivePolicyName());
		backupOverView.setDeviceBolcked(device.isBlocked());
		backupOverView.setDeviceUUID(device.getDeviceUUID());

		backupOverView.setClientVersion(device.getClientVersion());
		backupOverView.setEpaInstallationDate(device.getDeviceCreatedDate());
		backupOverView.setDeviceName(device.getDeviceName());
		backupOverView.setDeviceDeleted(device.isDeleted());
		backupOverView.setDeviceType(device.getDeviceType());
		backupOverView.setOneDrivePolicyName(user.getOneDrivePolicyName());
		backupOverView.setExchangePolicyName(user.getExchangePolicyName());
		backupOverView.setSpPolicyName(user.getSpPolicyName());
		backupOverView.setOsType(device.getOsType());
		backupOverView.setOsVersion(device.getOsVersion());
		backupOverView.setGmailPolicyName(user.getGmailPolicyName());
		backupOverView.setGdrivePolicyName(user.getGdrivePolicyName());

		// The overview is saved before the device update, so a failure in updateDevice leaves a
		// saved overview pointing at a device that was not updated.
		backupOverViewDao.saveDeviceBackupOverView(cloudId, backupOverView);
		
		deviceDao.updateDevice(cloudId, device);
	}
	
	@Override
	public void updateDeviceBackupOverView(int cloudId,DeviceBackupOverView backupOverView){
		backupOverViewDao.saveDeviceBackupOverView(cloudId, backupOverView);
	}

	/**
	 * Groups device UUIDs under each user name. Entries with an empty user name and null devices
	 * are skipped.
	 */
	@Override
	public List<UserDevicesElement> getAllUserDevices(int cloudId) {
		Map<String, List<Device>> devicesMap = deviceDao.getAllDevicesByUser(cloudId);
		List<UserDevicesElement> list = new ArrayList<>();
		for (String userNameKey : devicesMap.keySet()) {
			if (StringUtils.isEmpty(userNameKey)) {
				continue;
			}
			List<Device> devices = devicesMap.get(userNameKey);
			List<String> deviceUUIDs = new ArrayList<>();
			for (Device device : devices) {
				if (device == null) {
					continue;
				}
				deviceUUIDs.add(device.getDeviceUUID());
			}

			UserDevicesElement devicesElement = new UserDevicesElement();
			devicesElement.setUserName(userNameKey);
			devicesElement.setDevices(new ArrayList<>());
			devicesElement.setDevices(deviceUUIDs);
			list.add(devicesElement);
		}
		return list;
	}

	@Override
	public void updateClientVersion(int cloudId, String productVersion, String deviceUUID, String oldVersion) {
		try {
			deviceDao.updateClientVersion(cloudId, productVersion, deviceUUID);
			deviceDao.updateClientVersionInOverview(cloudId, deviceUUID, productVersion);
		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception in " + e.getMessage());
			deviceDao.updateClientVersion(cloudId, oldVersion, deviceUUID);
		}
	}

	@Override
	public void updateDevDisplayName(int cloudId, String displayName, String deviceUUID) {

		try {
			deviceDao.updateDevDisplayName(cloudId, displayName, deviceUUID);
			deviceDao.updateDevDisplayNameInOverview(cloudId, deviceUUID, displayName);
		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception in " + e.getMessage());
		}
	}

	@Override
	public void registerDeviceContainer(DeviceContainerElement deviceContainerElement, int cloudId, String cloudName) {
		logger.debug("registerDeviceContainer(DeviceContainer deviceContainer, String policyName, String groupName) > BEGIN");
		DeviceContainer deviceContainer;
		// An existing ID means an edit: load the stored container
		if (StringUtils.isNotEmpty(deviceContainerElement.getId())) {
			ObjectId objectId = new ObjectId(deviceContainerElement.getId());
			deviceContainer = deviceContainerDao.getDeviceContainerByID(cloudId, objectId);
		} else {
			deviceContainer = new DeviceContainer();
		}
		deviceContainer.setContainerName(deviceContainerElement.getContainerName());
		deviceContainer.setContainerType(deviceContainerElement.getContainerType());
		deviceContainer.setDbLocation(deviceContainerElement.getContainerLocation());
		deviceContainer.setDeviceUUID(deviceContainerElement.getDeviceUUID());
		deviceContainer.setPassword(deviceContainerElement.getPassword());
		deviceContainer.setUserName(deviceContainerElement.getUsername());
		deviceContainer.setPort(deviceContainerElement.getPort());
		BackupPolicy policy = backupPolicyDao.getBackupPolicy(cloudId, cloudName, deviceContainerElement.getBackupPolicyName());
		Group group = userGroupDao.getGroupByName(cloudId, deviceContainerElement.getGroupName());
		deviceContainer.setBackupPolicy(policy);
		deviceContainer.setGroup(group);

		deviceContainerDao.registerDeviceContainer(deviceContainer, cloudId);
		logger.debug("registerDeviceContainer(DeviceContainer deviceContainer, String policyName, String groupName) > END");
	}

	@Override
	public DeviceContainerListElement getDeviceContainerElements(int cloudId, String deviceUUID) {
		logger.debug("getDeviceContainerElements(int cloudId, String deviceUUID)  > BEGIN");
		List<DeviceContainer> containers = deviceContainerDao.getAllDeviceContainers(deviceUUID, cloudId);
		List<DeviceContainerElement> containerElements = new ArrayList<>();
		for (DeviceContainer deviceContainer : containers) {
			DeviceContainerElement containerElement = new DeviceContainerElement();
			containerElement.setDeviceUUID(deviceContainer.getDeviceUUID());
			containerElement.setContainerType(deviceContainer.getContainerType());
			containerElement.setContainerName(deviceContainer.getContainerName());
			containerElement.setContainerLocation(deviceContainer.getDbLocation());
			containerElement.setUsername(deviceContainer.getUserName());
			containerElement.setPassword(deviceContainer.getPassword());
			containerElement.setPort(deviceContainer.getPort());
			// A missing policy or group is shown as an empty name rather than null.
			containerElement.setBackupPolicyName(deviceContainer.getBackupPolicy()==null?"":deviceContainer.getBackupPolicy().getPolicyName());
			containerElement.setGroupName(deviceContainer.getGroup()==null?"":deviceContainer.getGroup().getGroupName());
			containerElements.add(containerElement);
		}
		DeviceContainerListElement containerListElement = new DeviceContainerListElement();
		containerListElement.setDeviceContainerListElement(containerElements);
		logger.debug("getDeviceContainerElements(int cloudId, String deviceUUID)  > BEFORE RETURN");
		return containerListElement;
	}

	@Override
	public List<EditDeviceContainerElement> getAllDeviceContainers(int cloudId, String deviceUUID) {
		logger.debug("List<DeviceContainer> getAllDeviceContainers(int cloudId, String deviceUUID)  > BEGIN");
		List<DeviceContainer> containers = deviceContainerDao.getAllDeviceContainers(deviceUUID, cloudId);
		logger.debug("List<DeviceContainer> getAllDeviceContainers(int cloudId, String deviceUUID)  > BEFORE RETURN");
		return copyDeviceContainersToDeviceContainerEle(containers, cloudId);
	}

	/**
	 * Converts containers into editable elements. Every element carries the full policy and group
	 * lists for the cloud, which are fetched again for each container. The next backup time and
	 * the policy refresh value are filled in only when a policy is attached.
	 */
	private List<EditDeviceContainerElement> copyDeviceContainersToDeviceContainerEle(List<DeviceContainer> containers, int cloudId) {
		List<EditDeviceContainerElement> editList = new ArrayList<>();
		for (DeviceContainer deviceContainer : containers) {
			EditDeviceContainerElement editDeviceConatiner = new EditDeviceContainerElement();
			editDeviceConatiner.setId(deviceContainer.getId().toString());
			editDeviceConatiner.setDeviceUUID(deviceContainer.getDeviceUUID());
			editDeviceConatiner.setContainerType(deviceContainer.getContainerType());
			editDeviceConatiner.setContainerName(deviceContainer.getContainerName());
			editDeviceConatiner.setContainerLocation(deviceContainer.getDbLocation());
			editDeviceConatiner.setUsername(deviceContainer.getUserName());
			editDeviceConatiner.setPassword(deviceContainer.getPassword());
			editDeviceConatiner.setPort(deviceContainer.getPort());
			editDeviceConatiner.setBackupPolicyName(deviceContainer.getBackupPolicy()==null?"":deviceContainer.getBackupPolicy().getPolicyName());
			editDeviceConatiner.setGroupName(deviceContainer.getGroup()==null?"":deviceContainer.getGroup().getGroupName());
			/**
			 * Extracting All Policies and groups based on Cloud and the next scheduled backup
			 */
			editDeviceConatiner.setPolicies(this.getExistingPolicies(cloudId));
			editDeviceConatiner.setGroups(this.getExistingGroups(cloudId));
			
			BackupPolicy backupPolicy = deviceContainer.getBackupPolicy();
			if (backupPolicy != null) {
				ArrayList<Schedule> schedules = backupPolicy.getSchedules();
				logger.debug("getExistingPolicies > BEGIN > getNextScheduledMinute(schedules) : "
						+ DeviceManagementServiceImpl.getNextScheduledMinute(schedules) );
				logger.debug("getExistingPolicies > BEGIN > getDate(getNextScheduledMinute(schedules)) : "
						+ DeviceManagementServiceImpl.getDate(DeviceManagementServiceImpl.getNextScheduledMinute(schedules)) );
				editDeviceConatiner.setNextScheduledBackup(getDate(getNextScheduledMinute(schedules)));
				editDeviceConatiner.setNextPolicyRefresh(backupPolicy.getPolicyRefresh());
			}
			editList.add(editDeviceConatiner);
		}
		return editList;
	}

}
