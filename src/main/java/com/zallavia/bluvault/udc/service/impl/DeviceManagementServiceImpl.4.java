package com.zallavia.bluvault.udc.service.impl;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.paracloud.element.BSPrivacyGatewayElement;
import com.zallavia.paracloud.element.BSPrivacyGatewayMappingElement;
import com.zallavia.paracloud.element.BackupFolderElement;
import com.zallavia.paracloud.element.BluSyncGroupBackupPolicyElement;
import com.zallavia.paracloud.element.BluSyncNoBKPScheduleElement;
import com.zallavia.paracloud.element.BluSyncScheduleElement;
import com.zallavia.paracloud.element.BluVaultMappingElement;
import com.zallavia.paracloud.element.CalloutScriptElement;
import com.zallavia.paracloud.element.DeviceContainerElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.EditDeviceContainerElement;
import com.zallavia.paracloud.element.EndpointUiDisabledPreferencesElement;
import com.zallavia.paracloud.element.EndpointUiPreferencesElement;
import com.zallavia.paracloud.element.InclusionFilterElement;
import com.zallavia.paracloud.element.NetworkThrottlingElement;
import com.zallavia.paracloud.element.ScheduleDaysArrayElement;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.dao.BluVaultDao;
import com.zallavia.pcbd.dao.DeviceContainerDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.PrivacyGateWayDao;
import com.zallavia.pcbd.dao.SearchIndexDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserDefinedFoldersDao;
import com.zallavia.pcbd.dao.UserGroupDao;
import com.zallavia.pcbd.domain.BackupFolders;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.BluVault;
import com.zallavia.pcbd.domain.CalloutScript;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.DeletedSearchIndex;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceContainer;
import com.zallavia.pcbd.domain.ExceptionsToExclusionsFolders;
import com.zallavia.pcbd.domain.ExcludedFolders;
import com.zallavia.pcbd.domain.Group;
import com.zallavia.pcbd.domain.InclusionFilter;
import com.zallavia.pcbd.domain.NetworkThrottling;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.Schedule;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserDefinedFolders;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletResponse;
import java.util.ArrayList;
import java.util.List;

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

    @Autowired
    private UserGroupDao userGroupDao;

    @Autowired
    private DeviceContainerDao deviceContainerDao;

    @Resource
    private BluVaultDao bluVaultDao;

   @Resource
     private UserDefinedFoldersDao userDefinedFoldersDao;

    @Resource
    private PrivacyGateWayDao privacyGateWayDao;

    @Autowired
    private UserManagementServiceImpl userManagementServiceImpl;

    private SearchIndexDao searchIndexDao;
    
    /**
     * Returns the policy names in the order the DAO returns them, duplicates included.
     */
    private List<String> getExistingPolicies(int cloudId) {
        logger.debug("getExistingPolicies > BEGIN > CLOUDID : " + cloudId);
        List<BackupPolicy> backupPolicies = backupPolicyDao
                .getAllBackupPolicies(cloudId);
        List<String> policies = new ArrayList<String>();
        for (BackupPolicy backupPolicy : backupPolicies) {
            policies.add(backupPolicy.getPolicyName());
        }
        logger.debug("getExistingPolicies > BEFORE RETURN > CLOUDID : " + cloudId);
        return policies;
    }

    /**
     * Returns the group names in the order the DAO returns them, duplicates included.
     */
    private List<String> getExistingGroups(int cloudId) {
    	logger.debug("getExistingGroups(int cloudId) > BEGIN > CLOUDID : " + cloudId);
        List<Group> userGroups = userGroupDao.getAllGroups(cloudId);
        List<String> groups = new ArrayList<String>();
        for (Group group : userGroups) {
            groups.add(group.getGroupName());
        }
        logger.debug("getExistingGroups(int cloudId) > BEFORE RETURN > CLOUDID : " + cloudId);
        return groups;
    }

	@Override
	public boolean removeContainer(
			DeviceContainerElement deviceContainerElement, int cloudId,
			String cloudName) {
		logger.debug("removeContainer(DeviceContainerElement deviceContainerElement, int cloudId, String cloudName) > BEGIN");
		// Always returns true. Whether anything was actually removed is left to the DAO.
		deviceContainerDao.deleteContainer(cloudId, deviceContainerElement);
		logger.debug("removeContainer(DeviceContainerElement deviceContainerElement, int cloudId, String cloudName) > END");
		return true;
	}

	@Override
	public List<DeviceElement> getAllDevicesByGroup(int cloudId, Group group,
			String policyType) {
		logger.debug("List<DeviceElement> getAllDevicesByGroup(int cloudId, Group group) > BEGIN");
		List<DeviceContainer> deviceConatiners = deviceContainerDao
				.getAllDeviceContainersForGroup(cloudId, group);
		List<DeviceElement> devElementList = new ArrayList<DeviceElement>();
		for (DeviceContainer deviceContainer : deviceConatiners) {
			DeviceElement ue = new DeviceElement();
			// A null cloud name is passed, so the device is found by cloud ID and UUID alone.
			// Every container must point to an existing device, because `device` is read without a
			// null check.
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, null,
					deviceContainer.getDeviceUUID());
			BeanUtils.copyProperties(device, ue);
			ue.setDeviceId( device.getId().toString());
			// Duplicates are judged by `DeviceElement.equals`. The check runs before userId and
			// userName are set on the new element, so at that moment those two fields are still
			// empty on it.
			if (!devElementList.contains(ue)) {
				devElementList.add(ue);
			}
			ue.setUserId(device.getUserId());
			ue.setUserName(device.getUserName());
			
		}
		logger.debug("List<DeviceElement> getAllDevicesByGroup(int cloudId, Group group) > BEFORE RETURN");
		return devElementList;
	}

	@Override
	public List<EditDeviceContainerElement> getAllDeviceContainersByGroup(
			int cloudId, String deviceUUID,Group group) {
		logger.debug("List<EditDeviceContainerElement> getAllDeviceContainersByGroup(int cloudId, String deviceUUID, Group group) > BEGIN");
		List<DeviceContainer> deviceConatiners = deviceContainerDao
				.getAllDeviceContainersByGroup(cloudId, deviceUUID,group);
		logger.debug("List<EditDeviceContainerElement> getAllDeviceContainersByGroup(int cloudId, String deviceUUID, Group group) > BEFORE RETURN");
		return copyDeviceContainersToDeviceContainerEle(deviceConatiners, cloudId);
	}
	
	@Override
	public boolean isContainerUnique(int cloudId,DeviceContainerElement deviceContainerElement) {
		logger.debug("boolean isContainerUnique(int cloudId, DeviceContainerElement deviceContainerElement) > BEGIN");
		// Uniqueness is decided entirely by the DAO for this cloud.
		return deviceContainerDao.isContainerUnique(cloudId, deviceContainerElement);
	}

	
	@Override
	public void deleteDevice(int cloudId, String cloudName, String devUUID, HttpServletResponse response,Cloud cloud,String deletedBy){

		Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, devUUID);

		// Deletion goes ahead only for a device that exists and is already blocked. An unknown
		// UUID answers 404 and an unblocked device answers 403, and in both cases nothing is
		// changed.
		if (device == null) 
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		else if(!device.isBlocked())
		    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		else { 
		    // This is a soft delete. The flag is set on the loaded record before the update, so
		    // the stored copy carries it and the deleted-device queries below can find it.
		    device.setDeleted(true); 
		    logger.debug("before delete asset>>>>>>$$$$$$$"); 
		   // The steps after this read the returned record `d`, not the local `device`. Its device
		   // name must be non-null for the `contains` checks.
		   Device d =deviceDao.updateDeviceInfo(cloudId, cloudName, device); 
		   // Office 365 devices also release the matching licence or user
		   if (d.getDeviceName().contains("Microsoft OneDrive")) {
		       userDao.disabledOfficeLicense(cloudId, d.getUserName(), true, false, false);
		   }
		   // These name checks are independent of each other. A name holding more than one marker
		   // runs every matching release.
		   if (d.getDeviceName().contains("Microsoft Exchange")) {
		       userDao.disabledOfficeLicense(cloudId, d.getUserName(), false, true, false);
		   }
		   if (d.getDeviceName().contains("Microsoft SharePoint")) {
		       // A SharePoint device marks the whole user as deleted, where OneDrive and Exchange
		       // only switch off their licence flag.
		       userManagementServiceImpl.markUserAsDelete(cloudId, cloudName, d.getUserName(), deletedBy, cloud, null);
		   }
		   // The overview update gets the local `device`, not the `d` returned by the update.
		   deviceDao.updatedeviceInfoInDeviceBkpOverview(cloudId,device);
		    // A search-index entry is written and 200 returned only when the stored copy reports
		    // itself deleted. Otherwise the answer is 500, but the device update and the licence
		    // or user changes above have already been made.
		    if(d.isDeleted()) { 
		    	DeletedSearchIndex deletedSearchIndex = new DeletedSearchIndex();
				// A fresh ObjectId is made on every call, so deleting the same device twice adds
				// two separate index entries.
				deletedSearchIndex.setId(new ObjectId());
				deletedSearchIndex.setCloudId(cloudId);
				deletedSearchIndex.setCloudName(cloudName);
				deletedSearchIndex.setDeviceDelete(true);
				deletedSearchIndex.setDeviceId(d.getId());
				deletedSearchIndex.setDeviceUUID(d.getDeviceUUID());
				deletedSearchIndex.setUserName(d.getUserName());

				searchIndexDao.addDeleteIndex(deletedSearchIndex);
		        response.setStatus(HttpServletResponse.SC_OK); 
		    } else {
		        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		
		
	}
	
	@Override
	public List<Device> getAllDeletedDevices(int cloudId, String cloudName){
		return deviceDao.getAllDeletedDevices(cloudId,cloudName);
	}

	@Override
	public List<Device> getAllDeletedDevicesOsTypeNotLikeGmailGdrive(int cloudId, String cloudName){
		return deviceDao.getAllDeletedDevicesOsTypeNotLikeGmailGdrive(cloudId,cloudName);
	}

	@Override
	public BluSyncGroupBackupPolicyElement getBluSyncGroupPolicyElement(
			int cloudId, String cloudName, String userName, String deviceUUID) {
	// The user must exist. The policy is looked up by the user's policy name, and a user with no
	// matching policy makes this method return null.
	User user = userDao.getUserByName(cloudId, userName);
	BackupPolicy backupPolicy = userDao.getBackupPolicyByPolicyName(cloudId, user.getPolicyName());
	BluSyncGroupBackupPolicyElement element = null;
	
	if(backupPolicy!=null){
	{
		element = new BluSyncGroupBackupPolicyElement();
		BeanUtils.copyProperties(backupPolicy, element);
		
		  element.setPolicygroupName(backupPolicy.getPolicyName());
	      // A value of 0 means unset, and the string field is then left at whatever the copy gave
	      // it. For example, a crawl limit of 500 becomes "500".
	      if(backupPolicy.getCrawlLimit()!=0) {
              element.setCrawlLimit(String.valueOf(backupPolicy.getCrawlLimit()));
          }
          if(backupPolicy.getFileChunkableSize()!=0) {
              element.setFileChunkableSize(String.valueOf(backupPolicy.getFileChunkableSize()));
          }
          List<InclusionFilter> filters = backupPolicy.getInclusionFilter();
          // The policy must have at least one inclusion filter (see getFilter).
          element.setInclusionFilterElement(getFilter(filters, backupPolicy.getFilterType()));
          List<BluSyncScheduleElement> scheduleElements = getScheduleElements(backupPolicy);
          List<BluSyncNoBKPScheduleElement> noBKPScheduleElements = getNoBKPScheduleElements(backupPolicy);
          BSPrivacyGatewayMappingElement mappingElement = new BSPrivacyGatewayMappingElement();
          mappingElement.setBsPrivacyGatewayElementsList(new ArrayList<BSPrivacyGatewayElement>());
          // When the policy names no gateways, every gateway in the cloud whose product type is
          // empty, "bluvault" or "both" is used instead. The throttling name "GATEWAY" is set only
          // if at least one of them matches.
          if(CollectionUtils.isEmpty(backupPolicy.getPrivacyGateways())){
              logger.debug("INSIDE PRIVACY GATEWAY EMPTY WHILE REGIDERING -----------------------");
              List<PrivacyGateway> privacygateways = privacyGateWayDao.getAllGateways(cloudId);
              for (PrivacyGateway childPrivacyGateway : privacygateways){ 
                  if(StringUtils.isEmpty(childPrivacyGateway.getProductType()) || "bluvault".equalsIgnoreCase(childPrivacyGateway.getProductType()) || "both".equalsIgnoreCase(childPrivacyGateway.getProductType())){
                  mappingElement.setGatewayNwThrottlingName("GATEWAY");
                  BSPrivacyGatewayElement pgelement = new BSPrivacyGatewayElement();
                  pgelement.setName(childPrivacyGateway.getGatewayName());
                  pgelement.setType(childPrivacyGateway.getType());
                  mappingElement.getBsPrivacyGatewayElementsList().add(pgelement);
                  }
              }
          } else {
              for (PrivacyGateway gateway : backupPolicy.getPrivacyGateways()) {
                  // The name is set before the null check, so a list holding only null entries
                  // still yields "GATEWAY" with an empty gateway list.
                  mappingElement.setGatewayNwThrottlingName("GATEWAY");
                  if(gateway==null)
                      continue;
                  BSPrivacyGatewayElement pgelement = new BSPrivacyGatewayElement();
                  pgelement.setName(gateway.getGatewayName());
                  pgelement.setType(gateway.getType());
                  mappingElement.getBsPrivacyGatewayElementsList().add(pgelement);
                  
              }
          }
          element.setBSPrivacyGatewayMappingElement(mappingElement);
          // Policy folders come first and keep their OS type. User-defined inclusion folders are
          // appended after them with no OS type and without a blank-path check.
          List<BackupFolderElement> backupFolderElements = getBackupFolderElements(backupPolicy);
          List<UserDefinedFolders> userDefinedInclusionFolders = userDefinedFoldersDao.getAllUserDefinedInclusionFolders(cloudId, cloudName, deviceUUID, userName);
          // The policy's exclusions are copied into a new list so that adding user exclusions does
          // not change the policy's own list.
          List<ExcludedFolders> excludedFoldersList = new ArrayList<ExcludedFolders>();
          if(!CollectionUtils.isEmpty(backupPolicy.getExcludedFolders()))
        	  excludedFoldersList.addAll(backupPolicy.getExcludedFolders());
          List<UserDefinedFolders> userDefinedExclusionFolders = userDefinedFoldersDao.getAllUserDefinedExclusionFolders(cloudId, cloudName, deviceUUID, userName);
          List<CalloutScriptElement> calloutScriptElements = getCalloutScriptElements(backupPolicy);
          if(!CollectionUtils.isEmpty(userDefinedInclusionFolders)){
              for (UserDefinedFolders userDefinedFolders : userDefinedInclusionFolders) {
                  BackupFolderElement backupFolderElement = new BackupFolderElement();
                  backupFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
                  backupFolderElements.add(backupFolderElement);
              }
          }
          if(!CollectionUtils.isEmpty(userDefinedExclusionFolders)){
              for (UserDefinedFolders userDefinedFolders : userDefinedExclusionFolders) {
            	  // Blank user exclusion paths are skipped here, unlike the inclusion paths above.
            	  if(!StringUtils.isEmpty(userDefinedFolders.getFolderPath())) {
	            	  ExcludedFolders excludedFolders = new ExcludedFolders();
	                  excludedFolders.setFolderPath(userDefinedFolders.getFolderPath());
	                  excludedFoldersList.add(excludedFolders);
            	  }
              }
          }
          // With no exclusions, excluded paths stay unset rather than becoming an empty list.
          // Exceptions below follow the same rule.
          if(!CollectionUtils.isEmpty(excludedFoldersList)){
          	element.setExcludedFolderPaths(new ArrayList<BackupFolderElement>());
              for (ExcludedFolders userExcludedFolders : excludedFoldersList) {
                  BackupFolderElement backupFolderElement = new BackupFolderElement();
                  backupFolderElement.setFolderPath(userExcludedFolders.getFolderPath());
                  element.getExcludedFolderPaths().add(backupFolderElement);
              }
          }
          if(!CollectionUtils.isEmpty(backupPolicy.getExceptionsToExclusions())){
            	element.setExceptionsToExclusions(new ArrayList<BackupFolderElement>());
                for (ExceptionsToExclusionsFolders userExcludedFolders : backupPolicy.getExceptionsToExclusions()) {
                    BackupFolderElement backupFolderElement = new BackupFolderElement();
                    backupFolderElement.setFolderPath(userExcludedFolders.getFolderPath());
                    element.getExceptionsToExclusions().add(backupFolderElement);
                }
            }
          logger.debug("........set ExceptionsToExclusions...");
          List<NetworkThrottlingElement> networkThrottlingElements = getNetworkThrottlingElements(backupPolicy);
          element.setScheduleElements(scheduleElements);
          element.setNoBkpScheduleElements(noBKPScheduleElements);
          element.setUiVersion(1);
          element.setStatisticsCollectorEnabled(backupPolicy.isStatisticsCollectorEnabled());
          element.setBackupFolderPaths(backupFolderElements);
          element.setCalloutScriptElements(calloutScriptElements);
          element.setNetworkThrottlingElements(networkThrottlingElements);
          // Both branches store the policy's timestamp, so 0 passes through unchanged.
          if(backupPolicy.getLastModifiedTimestamp()==0L) {
              element.setLastModifiedTimestamp(0L);
          } else {
              element.setLastModifiedTimestamp(backupPolicy.getLastModifiedTimestamp());
          }
          element.setPolicyRefresh(backupPolicy.getPolicyRefresh());
          // An empty statistics refresh falls back to the policy refresh. For example, a policy
          // refresh of "30" with no statistics value sends "30" for both.
          if(!StringUtils.isEmpty(backupPolicy.getStatisticsRefresh()))
              element.setStatisticsRefresh(backupPolicy.getStatisticsRefresh());
          else
            element.setStatisticsRefresh(backupPolicy.getPolicyRefresh());
          
          List<BluVault> ebmsMappingsList = bluVaultDao
                  .getAllBluVaults(cloudId, cloudName);
          List<BluVaultMappingElement> ebmsMappingElements = new ArrayList<>();
          // BluVault mappings are set only when the cloud has any. Otherwise the field keeps the
          // element's default.
          if(!CollectionUtils.isEmpty(ebmsMappingsList))
          {
              for (BluVault ebmsMapping : ebmsMappingsList) {
                  BluVaultMappingElement ebmsMappingElement = new BluVaultMappingElement();
                  BeanUtils.copyProperties(ebmsMapping, ebmsMappingElement);
                  ebmsMappingElements.add(ebmsMappingElement);               
              }   
              element.setBluVaultMappingElements(ebmsMappingElements);
          }
          element.setFullBackupEnabled(backupPolicy.isFullBackupEnabled());
          element.setFullBackupStartDate(backupPolicy.getFullBackupStartDate());
          
          // Both UI preference lists are always set, empty when the policy has none, so the
          // receiver never sees them missing.
          List <EndpointUiPreferencesElement> uiPreferenceElements = new ArrayList<>();
          if(!CollectionUtils.isEmpty(backupPolicy.getEndpointUiPreferences()))
          {
              for (String uiPreference : backupPolicy.getEndpointUiPreferences()) {
                  EndpointUiPreferencesElement endpointUiPreferencesElement = new EndpointUiPreferencesElement();
                  endpointUiPreferencesElement.setEndpointsUiPreferences(uiPreference);
                  uiPreferenceElements.add(endpointUiPreferencesElement);
              }
          }
          element.setEndpointUiPreferencesElementList(uiPreferenceElements);
          List <EndpointUiDisabledPreferencesElement> uiDisPreferenceElements = new ArrayList<>();
          if(!CollectionUtils.isEmpty(backupPolicy.getEndpointDisabledUiPreferences()))
          {     
              logger.debug("...setting setEndpointUiDisabledPreferencesElementList ");
              for (String uiPreference : backupPolicy.getEndpointDisabledUiPreferences()) 
              {
                  EndpointUiDisabledPreferencesElement endpointUiPreferencesElement = new EndpointUiDisabledPreferencesElement();
                  endpointUiPreferencesElement.setEndpointDisabledUiPreferences(uiPreference);
                  uiDisPreferenceElements.add(endpointUiPreferencesElement);
              }
          }
          element.setEndpointUiDisabledPreferencesElementList(uiDisPreferenceElements);
        }
	}
	return element;
	}

	private InclusionFilterElement getFilter(List<InclusionFilter> filters,
			String filterType) {
		InclusionFilterElement filterElement=new InclusionFilterElement();
		StringBuilder fileExtensions = new StringBuilder();
		InclusionFilter inclusionFilter= new InclusionFilter();
		// `filters` must hold at least one entry. The filter name comes from the first entry only,
		// and the type applies to all of them.
		inclusionFilter=filters.get(0);
		filterElement.setFilterName(inclusionFilter.getFilterName());
		filterElement.setFilterType(filterType);
		// Extensions are joined with commas and the final comma is stripped. For example, "pdf"
		// and "doc" become "pdf,doc".
		for (InclusionFilter filter : filters) {
			fileExtensions.append(filter.getExtensionName());
			fileExtensions.append(",");	
		}
			logger.debug("fileExtensions ......................... "  +fileExtensions.toString().replaceAll(",$", ""));
			filterElement.setFilters(fileExtensions.toString().replaceAll(",$", ""));
		return filterElement;
	}

	private List<BluSyncScheduleElement> getScheduleElements(
			BackupPolicy backupPolicy) {
		// The policy's schedules list must be non-null. An empty list gives an empty result.
		ArrayList<Schedule> schedules = backupPolicy.getSchedules();
		List<BluSyncScheduleElement> scheduleElements = new ArrayList<BluSyncScheduleElement>();
		for (Schedule schedule : schedules) {
			BluSyncScheduleElement scheduleElement = new BluSyncScheduleElement();
			BeanUtils.copyProperties(schedule, scheduleElement);
			List<ScheduleDaysArrayElement> arrayElements = getScheduleDays(
					schedule, scheduleElement);
			scheduleElement.setDayArray(arrayElements);
			// The backup type is set again after the bean copy, so it is always taken from the
			// schedule even if the copy skipped it.
			scheduleElement.setBackupType(schedule.getBackupType());
			scheduleElements.add(scheduleElement);
		}
		return scheduleElements;
	}

	private List<BackupFolderElement> getBackupFolderElements(
			BackupPolicy backupPolicy) {

		// The policy's backup folders must be non-null. The path and OS type are mapped one to
		// one.
		List<BackupFolders> backupFolders = backupPolicy.getBackupFolders();
		List<BackupFolderElement> backupFolderElements = new ArrayList<BackupFolderElement>();

		for (BackupFolders folders : backupFolders) {
			BackupFolderElement backupFolderElement = new BackupFolderElement();
			backupFolderElement.setFolderPath(folders.getFolderPath());
			backupFolderElement.setOsType(folders.getOs());
			backupFolderElements.add(backupFolderElement);
		}
		return backupFolderElements;
	}

	private List<CalloutScriptElement> getCalloutScriptElements(
			BackupPolicy backupPolicy) {

		// The callout scripts list must be non-null. Only the name, arguments and type are carried
		// over.
		List<CalloutScript> calloutScript = backupPolicy.getCalloutScripts();
		List<CalloutScriptElement> calloutScriptElements = new ArrayList<CalloutScriptElement>();

		for (CalloutScript script : calloutScript) {
			CalloutScriptElement calloutScriptElement = new CalloutScriptElement();
			calloutScriptElement.setScriptName(script.getScriptName());
			calloutScriptElement.setScriptArgs(script.getScriptArgs());
			calloutScriptElement.setScriptType(script.getScriptType());
			calloutScriptElements.add(calloutScriptElement);
		}

		return calloutScriptElements;
	}

	private List<NetworkThrottlingElement> getNetworkThrottlingElements(
			BackupPolicy backupPolicy) {

		List<NetworkThrottlingElement> networkThrottlingElements = new ArrayList<NetworkThrottlingElement>();
		// The throttlings list must be non-null.
		List<NetworkThrottling> networkThrottlings = backupPolicy
				.getNetworkThrottlings();

		for (NetworkThrottling networkThrottling : networkThrottlings) {
			NetworkThrottlingElement networkThrottlingElement = new NetworkThrottlingElement();
			BeanUtils.copyProperties(networkThrottling,
					networkThrottlingElement);
			// The end time is set again after the bean copy, so it is always the throttling's own
			// end time.
			networkThrottlingElement.setEndTime(networkThrottling.getEndTime());
			networkThrottlingElements.add(networkThrottlingElement);
		}
		return networkThrottlingElements;
	}


}
