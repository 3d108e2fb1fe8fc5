package com.zallavia.bluvault.udc.service.impl;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.element.BSPrivacyGatewayElement;
import com.zallavia.paracloud.element.BSPrivacyGatewayMappingElement;
import com.zallavia.paracloud.element.BluSyncGroupSyncPolicyElement;
import com.zallavia.paracloud.element.BluSyncScheduleElement;
import com.zallavia.paracloud.element.BluVaultMappingElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.EndpointUiDisabledPreferencesElement;
import com.zallavia.paracloud.element.EndpointUiPreferencesElement;
import com.zallavia.paracloud.element.NetworkThrottlingElement;
import com.zallavia.paracloud.element.ScheduleDaysArrayElement;
import com.zallavia.pcbd.dao.BackupBatchDao;
import com.zallavia.pcbd.dao.BluVaultDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.PrivacyGateWayDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.BluVault;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.InclusionFilter;
import com.zallavia.pcbd.domain.NetworkThrottling;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.Schedule;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserDeviceAccessControl;
import com.zallavia.pcsd.domain.SyncPolicy;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

public class DeviceManagementServiceImpl implements DeviceManagementService{

	private static Logger logger = LogManager.getLogger(DeviceManagementServiceImpl.class);
	
	private UserDao userDao;
	
	private DeviceDao deviceDao;
	
	private BackupBatchDao backupBatchDao;
	
	@Resource
	private BluVaultDao bluVaultDao;
	
	@Resource
	private PrivacyGateWayDao privacyGateWayDao;
	
	@Autowired
	private UserManagementServiceImpl userManagementServiceImpl;

	/**
	 * Builds one day element per entry of the schedule's day array, in the same order, so the
	 * element list always has as many entries as the array.
	 */
	private List<ScheduleDaysArrayElement> getScheduleDays(Schedule schedule, BluSyncScheduleElement scheduleElement) {
		ScheduleDaysArrayElement daysArrayElement;
		List<ScheduleDaysArrayElement> scheduleDaysArrayElements = new ArrayList<ScheduleDaysArrayElement>();
		for (Integer dayArray : schedule.getDayArray()) {
			daysArrayElement = new ScheduleDaysArrayElement();
			daysArrayElement.setDay(dayArray);
			scheduleDaysArrayElements.add(daysArrayElement);
		}
		return scheduleDaysArrayElements;
	}


	/**
	 * Returns null when the user has no sync policy that can be found. Otherwise the element
	 * starts as a property copy of the policy, and the later steps overwrite or add the fields
	 * that do not copy across directly.
	 */
	@Override
	public BluSyncGroupSyncPolicyElement getBluSyncGroupSyncPolicyElement(int cloudId, String cloudName, String userName,
			String deviceUUID) {
		BluSyncGroupSyncPolicyElement bluSyncGroupSyncPolicyElement = null;
		User user = userDao.getUserByName(cloudId, userName);
		logger.debug("userName : "+userName);
		SyncPolicy syncPolicy = userDao.getSyncPolicyByPolicyName(cloudId, user.getSyncPolicyName());
		logger.debug("syncPolicy : :: "+syncPolicy);
		if (syncPolicy != null) {
			bluSyncGroupSyncPolicyElement = new BluSyncGroupSyncPolicyElement();
			BeanUtils.copyProperties(syncPolicy, bluSyncGroupSyncPolicyElement);
			bluSyncGroupSyncPolicyElement.setPolicygroupName(syncPolicy.getPolicyName());
			
			/* File ChunkSize */
			if (syncPolicy.getFileChunkableSize() != 0) {
				bluSyncGroupSyncPolicyElement.setFileChunkableSize(String.valueOf(syncPolicy.getFileChunkableSize()));
			}

			/* Inclusion Filter */
			List<InclusionFilter> filters = syncPolicy.getInclusionFilter();
			bluSyncGroupSyncPolicyElement.setInclusionFilterElement(getFilter(filters, syncPolicy.getFilterType()));

			/* PrivacyGateWay */
			BSPrivacyGatewayMappingElement mappingElement = new BSPrivacyGatewayMappingElement();
			mappingElement.setBsPrivacyGatewayElementsList(new ArrayList<BSPrivacyGatewayElement>());
			List<PrivacyGateway> defaultPGList = syncPolicy.getPrivacyGateways();
			
			// A policy with no gateways of its own falls back to every gateway in the cloud that
			// applies to this product. A policy that names gateways gets exactly those and no
			// others.
			if (CollectionUtils.isEmpty(syncPolicy.getPrivacyGateways())) 
			{       
				logger.debug("INSIDE PRIVACY GATEWAY EMPTY WHILE REGIDERING FOR SYNC-----------------------");
				List<PrivacyGateway> privacygateways = privacyGateWayDao.getAllGateways(cloudId);
				for (PrivacyGateway childPrivacyGateway : privacygateways) 
				{ 
					// gateways without a product type apply to every product
					if(StringUtils.isEmpty(childPrivacyGateway.getProductType()) || "blusync".equalsIgnoreCase(childPrivacyGateway.getProductType()) || "both".equalsIgnoreCase(childPrivacyGateway.getProductType()))
					{
						// In this branch the mapping is marked "GATEWAY" only once at least one
						// gateway matches. With no match, the name stays unset and the list stays
						// empty.
						mappingElement.setGatewayNwThrottlingName("GATEWAY");
						BSPrivacyGatewayElement pgelement = new BSPrivacyGatewayElement(); 
						pgelement.setName(childPrivacyGateway.getGatewayName());
						pgelement.setType(childPrivacyGateway.getType());
						mappingElement.getBsPrivacyGatewayElementsList().add(pgelement);
					}	
				}
			}
			else {
				for (PrivacyGateway gateway : defaultPGList) {
					// Here the name is set for every entry, before the null check, so even a list
					// that holds only nulls marks the mapping "GATEWAY".
					mappingElement.setGatewayNwThrottlingName("GATEWAY");
						if(gateway==null) continue;
						BSPrivacyGatewayElement pgelement = new BSPrivacyGatewayElement(); 
						pgelement.setName(gateway.getGatewayName());
						pgelement.setType(gateway.getType());
						mappingElement.getBsPrivacyGatewayElementsList().add(pgelement);	
				}
			}
		    
			bluSyncGroupSyncPolicyElement.setBSPrivacyGatewayMappingElement(mappingElement);

			List<NetworkThrottlingElement> networkThrottlingElements = getNetworkThrottlingElements(syncPolicy);
			bluSyncGroupSyncPolicyElement.setUiVersion(1);
			bluSyncGroupSyncPolicyElement.setNetworkThrottlingElements(networkThrottlingElements);

			// A zero modified time is passed on as 0. Any other value is passed on as it is.
			if (user.getSyncPolicyModifiedTime() == 0) {
				bluSyncGroupSyncPolicyElement.setLastModifiedTimestamp(0);
			} else {
				bluSyncGroupSyncPolicyElement.setLastModifiedTimestamp(user.getSyncPolicyModifiedTime());
			}

			bluSyncGroupSyncPolicyElement.setPolicyRefresh(syncPolicy.getPolicyRefresh());

			List<BluVault> ebmsMappingsList = bluVaultDao.getAllBluVaults(cloudId, cloudName);
			List<BluVaultMappingElement> ebmsMappingElements = new ArrayList<BluVaultMappingElement>();
			// The BluVault mappings are set only when the cloud has at least one vault. With none,
			// the element keeps its previous value instead of getting an empty list.
			if (!CollectionUtils.isEmpty(ebmsMappingsList)) {
				for (BluVault ebmsMapping : ebmsMappingsList) {
					BluVaultMappingElement ebmsMappingElement = new BluVaultMappingElement();
					BeanUtils.copyProperties(ebmsMapping, ebmsMappingElement);
					ebmsMappingElements.add(ebmsMappingElement);
				}
				bluSyncGroupSyncPolicyElement.setBluVaultMappingElements(ebmsMappingElements);
			}
			
			/* set search algorithm for PG */
            bluSyncGroupSyncPolicyElement.setSearchAlgoForPg(syncPolicy.getSearchAlgoForPg());
            
			List<EndpointUiPreferencesElement> uiPreferenceElements = new ArrayList<EndpointUiPreferencesElement>();
			if (!CollectionUtils.isEmpty(syncPolicy.getEndpointUiPreferences())) {
				for(String uiPreference : syncPolicy.getEndpointUiPreferences()) {
					EndpointUiPreferencesElement endpointUiPreferencesElement = new EndpointUiPreferencesElement();
					endpointUiPreferencesElement.setEndpointsUiPreferences(uiPreference);
					uiPreferenceElements.add(endpointUiPreferencesElement);
				}
			}
			bluSyncGroupSyncPolicyElement.setEndpointUiPreferencesElementList(uiPreferenceElements);
			
			List<EndpointUiDisabledPreferencesElement> uiDisPreferenceElements = new ArrayList<EndpointUiDisabledPreferencesElement>();
			if (!CollectionUtils.isEmpty(syncPolicy.getEndpointDisabledUiPreferences())) {
				logger.debug("...setting setEndpointUiDisabledPreferencesElementList ");
				for (String uiPreference : syncPolicy.getEndpointDisabledUiPreferences()) {
					EndpointUiDisabledPreferencesElement endpointUiPreferencesElement = new EndpointUiDisabledPreferencesElement();
					endpointUiPreferencesElement.setEndpointDisabledUiPreferences(uiPreference);
					uiDisPreferenceElements.add(endpointUiPreferencesElement);
				}
			}
		
			bluSyncGroupSyncPolicyElement.setEndpointUiDisabledPreferencesElementList(uiDisPreferenceElements);

		}
		return bluSyncGroupSyncPolicyElement;
	}

	/**
	 * Copies each throttling entry and then sets the end time again on its own, so the end time
	 * always comes from the source entry whatever the property copy did.
	 */
	private List<NetworkThrottlingElement> getNetworkThrottlingElements(SyncPolicy syncPolicy) {
		List<NetworkThrottlingElement> networkThrottlingElements = new ArrayList<NetworkThrottlingElement>();
		List<NetworkThrottling> networkThrottlings = syncPolicy.getNetworkThrottlings();
		for (NetworkThrottling networkThrottling : networkThrottlings) {
			NetworkThrottlingElement networkThrottlingElement = new NetworkThrottlingElement();
			BeanUtils.copyProperties(networkThrottling, networkThrottlingElement);
			networkThrottlingElement.setEndTime(networkThrottling.getEndTime());
			networkThrottlingElements.add(networkThrottlingElement);
		}
		return networkThrottlingElements;
	}

	/**
	 * Returns null when the input list is empty, or as soon as any element lacks a device name. It
	 * also returns null when an element lacks a user name and site is not "true". One bad element
	 * rejects the whole batch, so there is no partial result.
	 */
	@Override
	public List<DeviceElement> getDeviceByDeviceNameAndUserName(int cloudId, String cloudName, List<DeviceElement> userDevicesElementList, String toBlock, String site, String productType, Cloud cloud, HttpServletResponse response) throws Exception {
		List<DeviceElement> devElementList = new ArrayList<DeviceElement>();
		List<DeviceElement> failedDevElementList = new ArrayList<DeviceElement>();
		
		if (CollectionUtils.isEmpty(userDevicesElementList))
			return null;
		
		for (DeviceElement deviceElementInList : userDevicesElementList) {

			// the user name may only be missing when site is "true"
			if (deviceElementInList == null || StringUtils.isEmpty(deviceElementInList.getDeviceName()) || (StringUtils.isEmpty(deviceElementInList.getUserName()) && ( StringUtils.isEmpty(site) || !site.equalsIgnoreCase("true"))))
				return null;

			Device device = null;

			// With site "true" the device is looked up by device name alone. Otherwise it is
			// looked up by device name and user name together.
			if (!StringUtils.isEmpty(site) && site.equalsIgnoreCase("true"))
				device = deviceDao.getDevicebyUserName(cloudId, deviceElementInList.getDeviceName());

			else {
				device = deviceDao.getDeviceByName(cloudId, cloudName, deviceElementInList.getDeviceName(), deviceElementInList.getUserName(), "");
			}

			DeviceElement de = new DeviceElement();

			if (device != null) {

				// The device status follows a fixed precedence: deleted, then blocked, then
				// decoupled, then active. Later steps may overwrite it.
				if (device.isDeleted())
					de.setStatus(CPHelperConstant.DEVICE_STATUS.DELETED.toString());
				else if (device.isBlocked())
					de.setStatus(CPHelperConstant.DEVICE_STATUS.BLOCKED.toString());
				else if (device.isDecoupled())
					de.setStatus(CPHelperConstant.DEVICE_STATUS.DECOUPLED.toString());
				else
					de.setStatus(CPHelperConstant.DEVICE_STATUS.ACTIVE.toString());

				// The input element takes the stored owner's user name, which replaces whatever
				// the caller sent.
				deviceElementInList.setUserName(device.getUserName());

				de.setDeviceName(device.getDeviceName());
				de.setUserName(device.getUserName());
				de.setDeviceUUID(device.getDeviceUUID());
			
				
				List<UserDeviceAccessControl> userDeviceAccessControl = this.deviceDao.getUserDeviceAccessControl(cloudId, device.getId());
				List<String> existingOwnersIds = userDeviceAccessControl.stream()
						.filter(line -> Objects.nonNull(line.getUserFK()))
						.map(line -> line.getUserFK().toString())
						.collect(Collectors.toList()); 
				List<User> existingOwnerList = this.userDao.getAllUsers(cloudId, "", existingOwnersIds);
				List<String> owners = existingOwnerList.stream().filter(line -> Objects.nonNull(line.getUserName()))
						.map(line -> line.getUserName()).collect(Collectors.toList());
		
				for(String user : owners) {
					logger.debug("Asset.." +device.getDeviceName() + " user..." + user);
				}

				logger.debug(".............."+owners.size());
				// Any owner found through access control changes the status to "Asset Assigned".
				// This replaces the status set from the device flags above.
				if(owners.size() >0) {
					logger.debug(".inside..........."+owners.size());
					de.setDeviceAssigned(true);
					de.setStatus("Asset Assigned");
				}

				de.setDecoupled(device.isDecoupled());

				List<DeviceElement> list = getDevicesForUser(cloudId, cloudName, device.getUserName());
				int activeDevicesForUser = activeDevicesForUser(list, cloudId, cloudName, device.getUserName(), device.getDeviceUUID());

				User user = userManagementServiceImpl.getUserDetails(cloudId, cloudName, device.getUserName());

				if (user != null) {

					int maxDeviceAllowed = getMaxDeviceAllowed(cloudId, user);
					logger.debug("maxDeviceAllowed.........." +maxDeviceAllowed);

					// License and limit checks run only when toBlock is "false". The first failing
					// check sets the status, and later checks are skipped.
					if(StringUtils.isNotEmpty(toBlock) && toBlock.equalsIgnoreCase("false")) {

						if (!user.isActive()) {

							de.setStatus("The user does not have proper license");
							logger.debug("..user is not active....");
						} else if (device.getDeviceType().equalsIgnoreCase("BACKUP") && !user.isBackupEnabled() && !user.isSyncEnabled()) {

							de.setStatus("The user does not have proper license");
							logger.debug("..user is not active....");
						} else if (device.getDeviceType().equalsIgnoreCase("ONEDRIVE") && !user.isOnedriveBkpEnabled()) {
							
							de.setStatus("The user does not have proper license");
							logger.debug("..user is not active....");
						} else if (device.getDeviceType().equalsIgnoreCase("OUTLOOK") && !user.isExchangeBkpEnabled()) {

							de.setStatus("The user does not have proper license");
							logger.debug("..user is not active....");
						} else if (device.getDeviceType().equalsIgnoreCase("BACKUP") && activeDevicesForUser >= maxDeviceAllowed) {

							de.setStatus("Asset Limit exceeded");
							logger.debug("..Asset limit exceeded");
						}
					}
					} else {

						// Status when the owning user cannot be found. With an empty input user
						// name, the device name is shown in the user name column.
						de.setStatus("User or Asset does not exist or invalid");

						if (StringUtils.isEmpty(deviceElementInList.getUserName()))
							de.setUserName(deviceElementInList.getDeviceName());
						de.setDeviceName(deviceElementInList.getDeviceName());

					}
				} else {

					// Status when no device matches the name.
					de.setStatus("User or Asset does not exist or invalid");
					if (StringUtils.isEmpty(de.getUserName()))
						de.setUserName(deviceElementInList.getUserName());
					de.setDeviceName(deviceElementInList.getDeviceName());

				}
				
				// Every result goes into both lists, so the file built below covers every
				// requested device and not only the failures.
				devElementList.add(de);
				failedDevElementList.add(de);

			}

			if (!CollectionUtils.isEmpty(devElementList))
			{  logger.debug("...userListWithBlockFail is exists..."+devElementList.size());
			// The file is written only when there was at least one input element. Once the loop
			// has finished without returning null, this always holds.
			createUsersExcelBlockFail(cloudId,failedDevElementList,cloud,response);
			}
			
			// Results are sorted by status text first, then by device name, then by user name,
			// ignoring case for both names. Both names must be non-null here, or the comparison
			// cannot run.
			Collections.sort(devElementList, new Comparator<DeviceElement>() {

				@Override
				public int compare(DeviceElement d1, DeviceElement d2) {
					return new CompareToBuilder()
							.append(d1.getStatus(), d2.getStatus())
							.append(d1.getDeviceName().toLowerCase(), d2.getDeviceName().toLowerCase())
							.append(d1.getUserName().toLowerCase(), d2.getUserName().toLowerCase())
							.toComparison();
				}
			});


			return devElementList;
		
	}

	@Override
	public Long getFirstBackupEndDate(int cloudId, String userName, String deviceUUID) {
		return backupBatchDao.getFirstBackupEndDate(cloudId, userName, deviceUUID);
	}

	/**
	 * Counts the user's devices that use up the device limit. OneDrive and Outlook devices,
	 * blocked devices and the device being checked are left out. For example, four devices of
	 * which one is OneDrive, one is blocked and one is the current device give a count of 1.
	 */
	private int activeDevicesForUser(List<DeviceElement> list, int cloudId, String cloudName, String username, String deviceUUID) {
		int activeDevicesForUser = 0;
		for (DeviceElement element : list) {
			if (Device.TYPE.ONEDRIVE.getProduct().equalsIgnoreCase(element.getDeviceType()) || Device.TYPE.OUTLOOK.getProduct().equalsIgnoreCase(element.getDeviceType())) {
				continue;
			}
			// Each listed device must have a UUID, because it is compared against the one being
			// checked.
			if (!element.isBlocked() && !element.getDeviceUUID().equals(deviceUUID))
				activeDevicesForUser++;
		}
		return activeDevicesForUser;
	}

	/**
	 * A backup license takes precedence over a sync license when finding the device limit. If
	 * neither license applies, or the policy is missing, the limit is 0.
	 */
	private int getMaxDeviceAllowed(int cloudId, User user) {
		int maxDeviceAllowed = 0;

		if (user.isBackupEnabled()) {
			BackupPolicy bkpPolicy = userManagementServiceImpl.getBackupPolicy(cloudId, user.getPolicyName());
			if (bkpPolicy != null) {
				maxDeviceAllowed = bkpPolicy.getNoOfDevicesAllowed();
			} else {
				logger.debug("Bkp policy not found for userName " + user.getUserName() + " and policyName :" + user.getPolicyName());
			}
		} else if (user.isSyncEnabled()) {
			SyncPolicy syncPolicy = userManagementServiceImpl.getSyncPolicyByPolicyName(cloudId, user.getSyncPolicyName());
			if (syncPolicy != null) {
				maxDeviceAllowed = syncPolicy.getNoOfDevicesAllowed();
			} else {
				logger.debug("SyncPolicy not found for userName " + user.getUserName() + " and policyName :" + user.getSyncPolicyName());
			}
		}
		logger.debug("maxDeviceAllowedInPolicy..." +maxDeviceAllowed);
		return maxDeviceAllowed;
	}

	@Override
	public void updateOverviewReport(int cloudId) {

		logger.debug("@@EXCEL Before getAllDevicesByUser .....");
		List<Device> deviceList = deviceDao.getAll(cloudId, "", "");
		logger.debug("@@EXCEL After getAllDevicesByUser .....");
		int i=0;
		int j=0;
		for (Device device : deviceList) {
			DeviceBackupOverView overView = deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId,
					device.getDeviceUUID());
			// Only overviews with no recorded successful backup start (0 or less) are filled in.
			// Overviews that already have a time are left alone.
			if (overView != null && overView.getLastSuccessfulBackupStartTime() <= 0) {
				User user = userDao.getUserByName(cloudId, device.getUserName());
				// Devices whose user no longer exists are skipped without being counted in i.
				if (user == null) {
					continue;
				}
				BackupBatch prevBackup = backupBatchDao.getPrevLastBackup(cloudId, device, user);
				if (prevBackup != null) {
					overView.setLastSuccessfulBackupStartTime(prevBackup.getBatchStartTimestamp());
					overView.setLastSuccessfulBackupEndTime(prevBackup.getBatchEndTimestamp());
					updateDeviceBackupOverView(cloudId, overView);
					j++;
					logger.debug("...actual update... "+j);
				}
			}
			i++;
			logger.debug("...completed updation for devices ... "+j+"/"+i);
		}
	}
	
	@Override
	public void updateAllDeviceOverviewReport(int cloudId) {

		logger.debug("@@ getAllDevicesByUser .....");
		List<Device> deviceList = deviceDao.getAll(cloudId, "", "");
		logger.debug("@@ getAllDevicesByUser .....");
		int i=0;
		int j=0;
		for (Device device : deviceList) {
			DeviceBackupOverView overView = deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId,device.getDeviceUUID());
			if (overView != null ) {
				User user = userDao.getUserByName(cloudId, device.getUserName());
				if (user == null) {
					continue;
				}
				BackupBatch prevBackup = backupBatchDao.getPrevLastBackup(cloudId, device, user);
				// Unlike the method above, this rewrites every overview whose end time differs
				// from the latest batch, so running it again updates nothing new.
				if (prevBackup != null && overView.getLastSuccessfulBackupEndTime()!=prevBackup.getBatchEndTimestamp()) {
					logger.debug("[updateWiproOverviewReport][deviceUUID]["+device.getDeviceUUID()+"][overviewbkpEndTime]["+overView.getLastSuccessfulBackupEndTime()+"][batchEndTime]["+prevBackup.getBatchEndTimestamp()+"]");
					overView.setLastSuccessfulBackupStartTime(prevBackup.getBatchStartTimestamp());
					overView.setLastSuccessfulBackupEndTime(prevBackup.getBatchEndTimestamp());
					updateDeviceBackupOverView(cloudId, overView);
					j++;
					logger.debug("...actual update... "+j);
				}
			}
			i++;
			logger.debug("...completed updation for devices ... "+j+"/"+i+" out of deviceCount "+deviceList.size());
		}
	}

	@Override
	public void updateFirstBkpEndTimeOverviewReport(int cloudId) {
	    logger.debug("@@EXCEL Before getAllDevicesByUser .....");
	    List<Device> deviceList = deviceDao.getAll(cloudId, "", "");
	    logger.debug("@@EXCEL After getAllDevicesByUser .....");
	    int i = 0;
	    int j = 0;
	    
	    for (Device device : deviceList) {
	        DeviceBackupOverView overView =
	                deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, device.getDeviceUUID());
	        
	        // Only an empty first-backup end time is filled, so a value set earlier is never
	        // replaced.
	        if (overView != null && StringUtils.isEmpty(overView.getFirstBkpEndTime())) {
	            Long firstBkpEndTime = backupBatchDao.getFirstBackupEndDate(cloudId, device.getUserName(), device.getDeviceUUID());
	            // A null result means the device has no completed first backup, and the overview
	            // is left unchanged.
	            if (firstBkpEndTime != null) {
	                String endDate = getDateInFormat(firstBkpEndTime);
	                overView.setFirstBkpEndTime(endDate);
	                updateDeviceBackupOverView(cloudId, overView);
	                j++;
	                logger.debug("...updateFirstBkpEndTimeOverviewReport actual update... " + j);
	            }
	        }
	        i++;
	        logger.debug("...completed updation updateFirstBkpEndTimeOverviewReport for devices ... " + j + "/" + i);
	    }
	}


	@Override
	public void updateLastHeardTime(int cloudId, ObjectId overviewId) {
		deviceDao.updateLastHeardTime(cloudId, overviewId);
	}

	@Override
	public void updateLastHeardTimeAndPolicyModifiedTime(int cloudId, ObjectId overviewId, long policyModifiedTime) {
		deviceDao.updateLastHeardTimeAndPolicyModifiedTime(cloudId, overviewId, policyModifiedTime);
	}

	@Override
	public void updateClientServiceVersion(int cloudId, String serviceVersion, String deviceUUID) {
		deviceDao.updateClientServiceVersion(cloudId, serviceVersion, deviceUUID);
	}

}
