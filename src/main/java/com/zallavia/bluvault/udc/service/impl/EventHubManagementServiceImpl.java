/*
 * Coordinates the device event hub for backup and restore. It queues, checks and deletes
 * per-device actions through EventHubDao, and it keeps each restore event in step with its
 * START_RESTORE action. It also records queued backup batches together with the per-device backup
 * overview. Most methods hand straight off to a DAO. The real logic sits in three places: action
 * polling (getActionForDevice adds BACKUPPOLICY_REFRESH when the device's policy is stale), the
 * restore status changes, and the batch path saveBatchDetails → startQueuedBackupBatch →
 * updateBackupOverview, which falls back to saveDeviceBackupOverView for a device with no overview
 * yet. The only fields are the injected DAOs and the logger, but several methods change the
 * EventHub passed in.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.udc.service.EventHubManagementService;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CPHelperConstant.EVENTHUB_ACTION;
import com.zallavia.paracloud.element.BackupFolderElement;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.BackupBatchDao;
import com.zallavia.pcbd.dao.BackupFoldersDao;
import com.zallavia.pcbd.dao.BackupOverViewDao;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.EventHubDao;
import com.zallavia.pcbd.dao.InclusionFilterDao;
import com.zallavia.pcbd.dao.OfficeBackupPolicyDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackupAttempt;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupFolders;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.FileInfo;
import com.zallavia.pcbd.domain.GmailBackupPolicy;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.Schedule;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcsd.dao.SyncPolicyDao;

import jakarta.annotation.Resource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class EventHubManagementServiceImpl implements EventHubManagementService {
	private static Logger logger = LogManager.getLogger(EventHubManagementServiceImpl.class);

	/**
	 * Compared case-insensitively against the batch status in
	 * deleteActionBasedOnBackupBatchStatus; the other status strings in this class are written
	 * inline.
	 */
	private static final String STARTED = "STARTED";

	@Resource
	private EventHubDao eventHubDao;

	@Resource
	private DeviceDao deviceDao;

	@Resource
	SyncPolicyDao syncPolicyDao;

	@Resource
	BackupPolicyDao backupPolicyDao;

	@Resource
	private BackupFoldersDao backupFoldersDao;

	@Resource
	private InclusionFilterDao inclusionFilterDao;

	@Resource
	private AuditHistoryDao auditHistoryDao;

	@Resource
	private UserDao userDao;

	@Resource
	private BackUpImageDao backUpImageDao;

	@Resource
	private BackupOverViewDao backupOverViewDao;

	@Resource
	private BackupBatchDao backupBatchDao;

	@Resource
	private OfficeBackupPolicyDao oneDriveBackupPolicyDao;

	public void setDeviceDao(DeviceDao deviceDao) {
		this.deviceDao = deviceDao;
	}

	public void setBackupBatchDao(BackupBatchDao backupBatchDao) {
		this.backupBatchDao = backupBatchDao;
	}

	public void setBackupOverViewDao(BackupOverViewDao backupOverViewDao) {
		this.backupOverViewDao = backupOverViewDao;
	}

	public void setBackUpImageDao(BackUpImageDao backUpImageDao) {
		this.backUpImageDao = backUpImageDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public EventHubDao getEventHubDao() {
		return eventHubDao;
	}

	public void setEventHubDao(EventHubDao eventHubDao) {
		this.eventHubDao = eventHubDao;
	}

	@Override
	public void saveAction(int cloudId, String cloudName, EventHub eventHub) {
		eventHubDao.saveAction(cloudId, cloudName, eventHub);
	}

	@Override
	public void changeStatus(int cloudId, String cloudName, EventHub eventHub) {
		eventHubDao.changeStatus(cloudId, cloudName, eventHub);
	}

	@Override
	public List<String> getActionsByUserNameAndAction(int cloudId, String cloudName, EventHub eventHub) {
		// Actions whose name is null are dropped, so the returned list holds only non-null action
		// names, in the DAO's order.
		List<EventHub> eventHubList = eventHubDao.getActionsByUserNameAndActionByDeviceUUID(cloudId, cloudName, eventHub);
		return eventHubList.stream().filter(event -> Objects.nonNull(event.getAction())).map(event -> event.getAction()).collect(Collectors.toList());
	}

	@Override
	public void deleteAction(int cloudId, String cloudName, EventHub eventHub) {
		eventHubDao.deleteAction(cloudId, cloudName, eventHub);
	}

	@Override
	public void deleteAllLogEvents(int cloudId, String cloudName, EventHub eventHub) {
		// This reuses and changes the caller's EventHub: it deletes the PULL_AGENTLOGS action and
		// then the PULL_HISTORICAL_LOGS action with the same target fields. When the method
		// returns, the object's action is left as PULL_HISTORICAL_LOGS.
		eventHub.setAction(EVENTHUB_ACTION.PULL_AGENTLOGS.toString());
		eventHubDao.deleteAction(cloudId, cloudName, eventHub);
		eventHub.setAction(EVENTHUB_ACTION.PULL_HISTORICAL_LOGS.toString());
		eventHubDao.deleteAction(cloudId, cloudName, eventHub);
	}

	@Override
	public boolean checkActionIsPresent(int cloudId, String cloudName, EventHub eventHub) {
		return eventHubDao.checkActionIsPresent(cloudId, cloudName, eventHub);
	}

	@Override
	public void saveActionFromBackupFolder(int cloudId, String cloudName, BackupFolderElement backupFolderElement, String userName) {
		// The policy check relies on BackupFolders equality. Each policy whose folder list
		// contains the folder stored for this path gets its modified time bumped, which later
		// makes devices pull a policy refresh in getActionForDevice.
		final BackupFolders existingBackupFolders = backupFoldersDao.getBackupFolders(cloudId, cloudName, backupFolderElement.getFolderPath());
		List<BackupPolicy> backupPolicyList = backupPolicyDao.getAllBackupPolicies(cloudId);
		backupPolicyList.forEach(backupPolicy -> {
			if (backupPolicy.getBackupFolders().contains(existingBackupFolders)) {
				backupPolicyDao.updatePolicyModifiedTime(cloudId, backupPolicy.getId());
			}
		});
	}

	@Override
	public void saveActionFromBackupScheduler(int cloudId, String cloudName, Schedule schedule, String userName) {
		// Policies are matched by schedule name only. The modified time is updated once per
		// matching schedule, so a policy holding two schedules with that name is touched twice.
		List<BackupPolicy> backupPolicyList = backupPolicyDao.getAllBackupPolicies(cloudId);
		backupPolicyList.forEach(backupPolicy -> {
			backupPolicy.getSchedules().forEach(policySchedule -> {
				if (policySchedule.getScheduleName().equals(schedule.getScheduleName())) {
					backupPolicyDao.updatePolicyModifiedTime(cloudId, backupPolicy.getId());
				}
			});
		});
	}

	@Override
	public List<String> getActionForDevice(int cloudId, String cloudName, EventHub eventHub, long timeStampOfPolicyModified, long devicePolicyUpdatedTime) {
		logger.debug("Inisde getActionForDevice ..............");
		// Same fetch-and-filter as getActionsByUserNameAndAction, followed by the policy staleness
		// check.
		List<EventHub> eventHubList = eventHubDao.getActionsByUserNameAndActionByDeviceUUID(cloudId, cloudName, eventHub);
		List<String> actions = eventHubList.stream().filter(event -> Objects.nonNull(event.getAction())).map(event -> event.getAction()).collect(Collectors.toList());
		for (String acc : actions) {
			logger.debug("...." + "acccccc" + "...." + acc);
		}
		// A refresh that is already pending is returned as it stands, so the timestamp comparison
		// cannot queue a second BACKUPPOLICY_REFRESH.
		if (actions.contains(EVENTHUB_ACTION.BACKUPPOLICY_REFRESH.toString())) {
			logger.debug("Actions contains backupPolicy refresh so return");
			return actions;
		}
		return checkPolicyModifiedAndReturnActions(cloudId, cloudName, eventHub, actions, timeStampOfPolicyModified, devicePolicyUpdatedTime);
	}

	private List<String> checkPolicyModifiedAndReturnActions(int cloudId, String cloudName, EventHub eventHub, List<String> actions, long timeStampOfPolicyModified, long devicePolicyUpdatedTime) {
		logger.debug(devicePolicyUpdatedTime + "...." + "device" + "..." + "usertime" + "...." + timeStampOfPolicyModified);
		// The comparison is strict. With a device time of 1000 and a policy modified at 1500, the
		// refresh is added to the returned list and saved as an action. With equal times, nothing
		// is added.
		if (devicePolicyUpdatedTime < timeStampOfPolicyModified) {
			actions.add(EVENTHUB_ACTION.BACKUPPOLICY_REFRESH.toString());
			// The refresh is saved through the caller's EventHub, so its action field is
			// overwritten and the same action is returned on later polls until it is deleted.
			eventHub.setAction(EVENTHUB_ACTION.BACKUPPOLICY_REFRESH.toString());
			eventHubDao.saveAction(cloudId, cloudName, eventHub);
		}
		return actions;
	}

	@Override
	public void deleteAllActionByDeviceUUID(int cloudId, EventHub eventHub) {
		eventHubDao.deleteAllActionByDeviceUUID(cloudId, eventHub);
	}

	@Override
	public void deleteActionBasedOnBackupBatchStatus(int cloudId, String cloudName, String deviceUUID, String action, BackupBatch backupBatch, String errorCode) {
		// Any started, completed or failed batch report clears the pending START_BACKUP action for
		// the device. The error code is consulted only when the action matches none of these three
		// strings, and only 1208 and 1209 lead to further deletion.
		if (action.equalsIgnoreCase(STARTED) || action.equalsIgnoreCase("STARTED/COMPLETED") || action.equalsIgnoreCase("FAILED")) {
			eventHubDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, EVENTHUB_ACTION.START_BACKUP.toString());
		} else if (errorCode.equalsIgnoreCase("1208") || errorCode.equalsIgnoreCase("1209")) {
			deleteEvent(cloudId, deviceUUID, errorCode, backupBatch.getUserName());
		}
	}

	private void deleteEvent(int cloudId, String deviceUUID, String errorCode, String userName) {
		logger.debug("Deleteing based on error code...");
		// The error code picks which admin action to remove: 1208 removes PAUSE_BACKUP and 1209
		// removes STOP_BACKUP. Any other code leaves the action unset before the delete call.
		EventHub eventHub = new EventHub();
		eventHub.setActionToDeviceUUID(deviceUUID);
		eventHub.setActionToUserName(userName);
		if (errorCode.equalsIgnoreCase("1208")) {
			eventHub.setAction(EVENTHUB_ACTION.PAUSE_BACKUP.toString());
		} else if (errorCode.equalsIgnoreCase("1209")) {
			eventHub.setAction(EVENTHUB_ACTION.STOP_BACKUP.toString());
		}
		eventHubDao.deleteAction(cloudId, "", eventHub);
		logger.debug("if admin stops or pause backup also delete started state event also");
		// START_BACKUP is removed after the pause or stop action, so the device gets no further
		// start instruction for the batch that was stopped.
		eventHubDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, EVENTHUB_ACTION.START_BACKUP.toString());
	}

	/**
	 * Package-private helper that writes one AuditHistory row. Note that actionOnUser is stored as
	 * the action-on-object field.
	 */
	void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionByUser, String actionOnUser, String actionUsingObject, long timeStamp, int actionType) {
		AuditHistory audit = new AuditHistory();
		audit.setAction(action);
		audit.setActionByUserName(actionByUser);
		audit.setActionOnObject(actionOnUser);
		audit.setTimestamp(timeStamp);
		audit.setActionUsingObject(actionUsingObject);
		audit.setActionType(actionType);
		auditHistoryDao.saveAudit(cloudId, cloudName, audit);
	}

	@Override
	public void updateBackupBatchForStopAndPauseBkp(int cloudId, String actionToDeviceUUID, String errorCode, String status, String policyName) {
		eventHubDao.updateBackupBatchForStopAndPauseBkp(cloudId, actionToDeviceUUID, errorCode, status, policyName);
	}

	@Override
	public RestoreEventsElement getRestoreEventByUUIDAndFolder(int cloudId, String deviceUUID, String destinationFolder) {
		// Returns null when the DAO finds no restore event for the device and folder. In every
		// other case, an element is built from the stored event.
		RestoreEvents restoreEventByUUIDAndFolder = eventHubDao.getRestoreEventsByDestUUIDAndFolder(cloudId, deviceUUID, destinationFolder);
		RestoreEventsElement elements = null;
		if (restoreEventByUUIDAndFolder != null) {
			try {
				elements = new RestoreEventsElement();
				logger.debug(restoreEventByUUIDAndFolder.getFileInfo().getFilePath() + "...Inside loop...." + String.valueOf(restoreEventByUUIDAndFolder.getId()));
				// Spring BeanUtils copies properties with matching names and compatible types. The
				// two flags below are then set explicitly, so they do not depend on that
				// reflective match.
				BeanUtils.copyProperties(restoreEventByUUIDAndFolder, elements);
				elements.setScanRestoreFiles(restoreEventByUUIDAndFolder.isScanRestoreFiles());
				elements.setSuspendBackup(restoreEventByUUIDAndFolder.isSuspendBackup());
				FileElement fileElement = new FileElement();
				fileElement.setFileCompletePath(restoreEventByUUIDAndFolder.getFileInfo().getFilePath());
				fileElement.setFolder(restoreEventByUUIDAndFolder.getFileInfo().isFolder());
				fileElement.setBackupId(restoreEventByUUIDAndFolder.getFileInfo().getId());
				
				
				
				// The reported status does not come from the stored event. It is QUEUE unless a
				// restore progress record exists for the device, in which case it becomes STARTED.
				RestoreProgressEvents restoreProgressByEvents = eventHubDao.getRestoreProgressByEvents(cloudId,deviceUUID);
				
				elements.setStatus("QUEUE");
				if(restoreProgressByEvents != null ) {
				elements.setStatus("STARTED");
				}
				elements.setFileElement(fileElement);
			} catch (Exception e) {
				logger.debug("Exception on service......");
			}
		}
		return elements;
	}

	@Override
	public RestoreEventsElement updateRestoreEvents(int cloudId, RestoreEventsElement restoreEventsElement,
			String userName) {
		// An empty folder is passed, so the lookup is by destination device only. If a restore
		// event already exists for that device, it is returned and nothing new is saved.
		RestoreEventsElement eventsElement = getRestoreEventByUUIDAndFolder(cloudId,
				restoreEventsElement.getDestinationDeviceUUID(), "");
		if (eventsElement != null) {
			logger.debug("....." + "eventsElement" + "..." + eventsElement.toString());
			return eventsElement;
		}
		// Reaching this line means no event was found, so the method returns null after saving the
		// new restore event.
		saveRestoreEvents(cloudId, restoreEventsElement, userName);
		return eventsElement;
	}

	@Override
	public void deleteRestoreEventsByUUID(int cloudId, String deviceUUID) {
		logger.debug("...Inside delete restore events ..." + deviceUUID);
		// Removes every restore event for the destination device along with its pending
		// START_RESTORE action, so the device is no longer told to restore.
		eventHubDao.deleteRestoreEventsByDestUUID(cloudId, deviceUUID);
		eventHubDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, EVENTHUB_ACTION.START_RESTORE.toString());
	}

	@Override
	public void saveRestoreEvents(int cloudId, RestoreEventsElement restoreEventsElement, String userName) {
		// Converts the incoming element into a stored RestoreEvents with status QUEUE, copying the
		// file element into a new FileInfo (backup id, folder flag and full path).
		RestoreEvents restoreEvents = new RestoreEvents();
		FileElement fileElement = restoreEventsElement.getFileElement();
		FileInfo fileInfo = new FileInfo();
		fileInfo.setId(fileElement.getBackupId());
		fileInfo.setFolder(fileElement.isFolder());
		fileInfo.setFilePath(fileElement.getFileCompletePath());
		restoreEvents.setDestinationDeviceUUID(restoreEventsElement.getDestinationDeviceUUID());
		restoreEvents.setActionOnDeviceUUID(restoreEventsElement.getActionOnDeviceUUID());
		restoreEvents.setDestinationPath(restoreEventsElement.getDestinationPath());
		restoreEvents.setActionBy(restoreEventsElement.getActionBy());
		restoreEvents.setFileInfo(fileInfo);
		restoreEvents.setInPlaceRestore(restoreEventsElement.isInPlaceRestore());
		logger.debug("........." + "restoreEventsElement" + "........"
				+ restoreEventsElement.isRestoreAllVersions());
		restoreEvents.setRestoreAllVersions(restoreEventsElement.isRestoreAllVersions());
		restoreEvents.setRestoreDataBefore(restoreEventsElement.getRestoreDataBefore());
		restoreEvents.setStatus("QUEUE");
		restoreEvents.setNoOfThreads(restoreEventsElement.getNoOfThreads());
		restoreEvents.setSuspendBackup(restoreEventsElement.getSuspendBackup());
		restoreEvents.setRestoreDeletedFiles(restoreEventsElement.isRestoreDeletedFiles());
		restoreEvents.setOverwriteNewerFiles(restoreEventsElement.isOverwriteNewerFiles());
		restoreEvents.setScanRestoreFiles(restoreEventsElement.isScanRestoreFiles());
		logger.debug("........." + "Restore DeletedFiles" + "........"
				+ restoreEvents.isRestoreDeletedFiles());
		logger.debug("........." + "Restore OverwriteNewerFiles" + "........"
				+ restoreEventsElement.isOverwriteNewerFiles());
		logger.debug("........." + "restoreEvents" + "........"
				+ restoreEvents.isRestoreAllVersions());
		// The event is saved before the action is checked, so a second restore request for the
		// same device stores another event but reuses the existing START_RESTORE action.
		eventHubDao.saveRestoreEvents(cloudId, restoreEvents);
		EventHub eventHub = new EventHub();
		eventHub.setAction(EVENTHUB_ACTION.START_RESTORE.toString());
		eventHub.setActionToDeviceUUID(restoreEvents.getDestinationDeviceUUID());
		eventHub.setActionToUserName(userName);
		boolean checkActionIsPresent = checkActionIsPresent(cloudId, "", eventHub);
		logger.debug("...." + "checkActionIsPresent" + "..." + checkActionIsPresent);
		// A START_RESTORE action is queued only when none exists yet for this device and user.
		// actionBy is copied onto the EventHub only in that case.
		if (!checkActionIsPresent) {
			eventHub.setActionBy(restoreEventsElement.getActionBy());
			eventHubDao.saveAction(cloudId, "", eventHub);
		}
	}
	
	
	@Override
	public void updateRestoreEventsStatus(int cloudId, String deviceUUID, String status) {
		logger.debug("..updating status for deviceUUID..." + deviceUUID + "...status as..." + status);
		RestoreEvents restoreEventByUUID = eventHubDao.getRestoreEventsByDestUUIDAndFolder(cloudId, deviceUUID, "");
		// Nothing happens when no event exists for the device or its stored status is empty.
		if (restoreEventByUUID != null && !StringUtils.isEmpty(restoreEventByUUID.getStatus())) {
			// The incoming status must equal "STARTED" exactly, while the stored status is
			// compared ignoring case. So a repeated STARTED report is ignored, and the first one
			// both saves the new status and removes START_RESTORE so the device does not start the
			// restore again.
			if (status.equals("STARTED") && !status.equalsIgnoreCase(restoreEventByUUID.getStatus())) {
				logger.debug("..old status.." + status);
				restoreEventByUUID.setStatus(status);
				eventHubDao.saveRestoreEvents(cloudId, restoreEventByUUID);
				eventHubDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, EVENTHUB_ACTION.START_RESTORE.toString());
			} else if (status.equals("COMPLETED") || status.equals("FAILED")) {
				logger.debug("ststus " + status  + "...deleting action.......");
				eventHubDao.deleteRestoreEvents(cloudId, restoreEventByUUID);
				eventHubDao.removeRestoreProgressById(cloudId,restoreEventByUUID.getId());
				eventHubDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, EVENTHUB_ACTION.START_RESTORE.toString());
			} else {
				logger.debug("..restore events is empty for deviceUUID :" + deviceUUID);
			}
		}
	}

	@Override
	public MailBackupBatch getMailBackupBatch(int cloudId, String deviceUUID) {
		return eventHubDao.getMailBackupBatch(cloudId, deviceUUID);
	}

	@Override
	public BackupBatch getBackupBatch(int cloudId, String deviceUUID) {
		return eventHubDao.getBackupBatch(cloudId, deviceUUID);
	}

	@Override
	public void updateBackupBatchForStopRestore(int cloudId, String actionToDeviceUUID, String errorCode, String status) {
		eventHubDao.updateBackupBatchForStopRestore(cloudId, actionToDeviceUUID, errorCode, status);
	}

	@Override
	public RestoreEvents getRestoreEventByUUID(int cloudId, String deviceUUID) {
		return eventHubDao.getRestoreEventsByDestUUIDAndFolder(cloudId, deviceUUID);
	}

	@Override
	public void removeRestoreProgress(int cloudId, String deviceUUID) {
		eventHubDao.removeRestoreProgress(cloudId, deviceUUID);
	}

	@Override
	public void updateBackupBatchForStopRestore(int cloudId, String actionToDeviceUUID, String errorCode) {
		eventHubDao.updateBackupBatchForStopRestore(cloudId, actionToDeviceUUID, errorCode);
	}

	@Override
	public void deleteRestoreEventsByBatchId(int cloudId, String batchId) {
		// The batch id is resolved to its restore event, whose destination device is then used to
		// clear all restore events and the START_RESTORE action for that device. If no event
		// matches, nothing is changed.
		RestoreEvents restoreEvents = eventHubDao.getRestoreEventForBatchId(cloudId, batchId);
		if (restoreEvents != null) {
			String deviceUUID = restoreEvents.getDestinationDeviceUUID();
			eventHubDao.deleteRestoreEventsByDestUUID(cloudId, deviceUUID);
			eventHubDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, EVENTHUB_ACTION.START_RESTORE.toString());
		}

	}

	@Override
	public void deleteBatchFromOdServer(String deviceUUID, String policyName) {
		eventHubDao.deleteBatchFromOdServer(deviceUUID, policyName);
	}

	@Override
	public void deleteEventHubForDeviceUUID(int cloudId, String deviceUUID, String action) {
		eventHubDao.deleteEventHubForDeviceUUID(cloudId, deviceUUID, action);
	}

	@Override
	public String saveBatchDetails(int cloudId, String policyName, Device device, boolean isFullBackup, Cloud cloudFinal) {
		logger.debug("********" + "QUEUE" + "**" + "saveBatchDetails" + "*******");
		String userName = device.getUserName();
		long batchStartTime = System.currentTimeMillis();
		// The new batch starts as QUEUED with zero files and the current time as its start. The
		// DAO saves it and returns the batch id as a string.
		ODBBackupBatch backupBatch = new ODBBackupBatch();
		backupBatch.setDeviceUUID(device.getDeviceUUID());
		backupBatch.setUserName(userName);
		backupBatch.setNoOfFiles(0L);
		backupBatch.setBatchStartTimestamp(batchStartTime);
		backupBatch.setStatus("QUEUED");
		String batchId = eventHubDao.saveBatchDetails(cloudId, backupBatch, policyName, batchStartTime);
		
		//update overview
		BackupBatch backupBatchOrg = new BackupBatch();
		BeanUtils.copyProperties(backupBatch, backupBatchOrg);
		backupBatchOrg.setBatchStartTimestamp(backupBatch.getBatchStartTimestamp());
		// The id returned by the DAO must be a valid ObjectId hex string; otherwise the ObjectId
		// constructor throws and the method fails before the overview is touched.
		backupBatchOrg.setId(new ObjectId(batchId));
		// Totals, uploaded count and error code are all passed as zero, so the queued batch and
		// its attempt record start from an empty state.
		startQueuedBackupBatch(backupBatchOrg, cloudFinal, 0, 0L, 0, batchStartTime, isFullBackup, device);
		logger.debug("********" + "QUEUE" + "**" + "completed" + "saveBatchDetails" + "*******");	
		return batchId;
	}

/**
 * Builds a fresh BackupBatch with the given batch's id, marks it QUEUED, saves it, records a
 * matching BackupAttempt and then updates the device overview. Any exception is logged and the
 * batch built so far is returned.
 */
public BackupBatch startQueuedBackupBatch(BackupBatch backupBatchOdb, Cloud cloud, int uploadedFiles, long totalFiles, int errorCode,long batchStartTimestamp, boolean fullBackup, Device device) {
		
		logger.debug("calling start backup Batch ..." +uploadedFiles);
		BackupBatch backupBatch = new BackupBatch();
		try {
			int cloudId = cloud.getCloudId();
			String jobType = "BACKUP";
			String totalNoOfFiles= ""+backupBatchOdb.getNoOfFiles();
			String deviceUUID = backupBatchOdb.getDeviceUUID();
			logger.debug(" ************ "+backupBatchOdb.getErrorCode());
			// The larger of the batch's own file count and totalFiles wins. For example, a stored
			// count of 10 with totalFiles 25 gives "25", while 30 with 25 keeps "30".
			if(!StringUtils.isEmpty(totalNoOfFiles)) {
			int tot = Integer.parseInt(totalNoOfFiles);
			if(tot < totalFiles) {
			totalNoOfFiles = ""+totalFiles;
			}
			}
			backupBatch.setId(backupBatchOdb.getId());
			backupBatch.setUserName(backupBatchOdb.getUserName());
			backupBatch.setDeviceName(backupBatchOdb.getDeviceName());
			backupBatch.setDeviceUUID(deviceUUID);
			backupBatch.setStatus(CPHelperConstant.BACKUP_STATUS.QUEUED.toString());
			backupBatch.setDeviceType(device.getDeviceType());
			backupBatch.setJobType(jobType);
			backupBatch.setBatchStartTimestamp(batchStartTimestamp);
			// Set a second time from the Device, so the device's own name replaces the one copied
			// from the batch.
			backupBatch.setDeviceName(device.getDeviceName());
			// The end timestamp is set to the current time even though the batch is only queued,
			// and updateBackupOverview then reports it as the last backup end time.
			backupBatch.setBatchEndTimestamp(System.currentTimeMillis());
			backupBatch.setErrorCode(backupBatchOdb.getErrorCode());
			backupBatch.setFullBackup(fullBackup);
			backupBatch.setTotalNoOfFiles(totalNoOfFiles);
			eventHubDao.saveBackupBatch(cloudId, backupBatch);
			BackupAttempt attempt = new BackupAttempt();
			BeanUtils.copyProperties(backupBatch, attempt);
			attempt.setBatchId(backupBatch.getId().toString());
			// Clearing the id after the property copy makes the attempt a separate record, linked
			// to the batch only through batchId.
			attempt.setId(null);
			attempt.setErrorCode("0");
			attempt.setBatchStartTimestamp(batchStartTimestamp);
			attempt.setStatus(CPHelperConstant.BACKUP_STATUS.QUEUED.toString());
			eventHubDao.saveBackupAttempt(cloudId, attempt);
			// The batch status here is QUEUED, so updateBackupOverview skips its COMPLETED branch
			// and only refreshes start, end, status, file counts, reason and size.
			updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, backupBatch, errorCode);
			logger.debug(" after updateoverview..");
		
			
			
		} catch (Exception e) {
			logger.trace("Error failed to save backupBatch ..." + e);
			logger.error("Error failed to save backupBatch ..." + e.getMessage());
		}
		logger.debug("end of calling method backup Batch ...");
		return backupBatch;
	}
	
	
	private void updateBackupOverview(int cloudId, String jobType, String deviceUUID, Device device, BackupBatch backupBatch, int errorCode) {
		DeviceBackupOverView overView = deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
		// A device with no overview gets a new one built from history and user data. In that case
		// the current batch's values are not applied on this call.
		if (overView == null) {
			logger.debug(" No device backup ....");
			saveDeviceBackupOverView(cloudId, device);
		} else {
			logger.debug(backupBatch + " update device backup ...." + backupBatch.getBatchStartTimestamp());
			// The first start time is written only once, when still empty. The last start time
			// below is overwritten on every call.
			if (StringUtils.isEmpty(overView.getFirstBkpStartTime())) {
				String firstBkpStartTime = getDateInFormat(backupBatch.getBatchStartTimestamp());
				overView.setFirstBkpStartTime(firstBkpStartTime);
			}
	
			String lastBkpStartTime = getDateInFormat(backupBatch.getBatchStartTimestamp());
			overView.setLastBkpStartTime(lastBkpStartTime);
	
			// A zero end timestamp means none was recorded, so the current time is used instead.
			if (backupBatch.getBatchEndTimestamp() > 0) {
				overView.setLastBkpEndTime(getDateInFormat(backupBatch.getBatchEndTimestamp()));
			} else {
				overView.setLastBkpEndTime(getDateInFormat(System.currentTimeMillis()));
			}
	
			overView.setLastBkpStatus(backupBatch.getStatus());
			overView.setTotalNoOfFiles(backupBatch.getTotalNoOfFiles());
			logger.debug("TotalNoOfFiles : " + backupBatch.getTotalNoOfFiles() + " UploadedFiles : " + backupBatch.getUploadedFiles());
			// The remaining count is derived from the "uploaded/total" string; see
			// getNoOfFilesRemaining.
			overView.setNoOfFilesRemaining(getNoOfFilesRemaining(backupBatch.getTotalNoOfFiles(), backupBatch.getUploadedFiles()));
			logger.debug(overView.getNoOfSuccessfulBackups() + "Backup/Restore Status*" + backupBatch.getStatus() + "**");
			logger.debug(errorCode + "...noofsuccessfulbkps... " + overView.getNoOfSuccessfulBackups());
			// Only a COMPLETED batch updates the success fields and adds one to the successful
			// backup counter, so other statuses never change that count.
			if (BackupBatch.STATUS.COMPLETED.toString().equalsIgnoreCase(backupBatch.getStatus())) {
				String lastSuccessfulBkp = getDateInFormat(backupBatch.getBatchEndTimestamp());
				overView.setLastSuccessfulBkp(lastSuccessfulBkp);
				overView.setLastSuccessfulBackupStartTime(backupBatch.getBatchStartTimestamp());
				overView.setLastSuccessfulBackupEndTime(backupBatch.getBatchEndTimestamp());
				logger.debug(device.getUserName() + " @#@# Backup  Completed ........." + device.getDeviceName());
				logger.debug("...totalfilllll....." + backupBatch.getUploadedFiles() + "..." + backupBatch.getTotalNoOfFiles());

				long noOfSuccessfulBackups = overView.getNoOfSuccessfulBackups();
				overView.setNoOfSuccessfulBackups(noOfSuccessfulBackups + 1);

				// First-backup statistics are filled in once, when the first end time is still
				// empty. The DAO's earliest end date is preferred, and this batch's end time is
				// used when the DAO returns null.
				if (StringUtils.isEmpty(overView.getFirstBkpEndTime())) {
					logger.debug(" ..firstbkp empty....");
					Long firstBkpEndTime = eventHubDao.getFirstBackupEndDate(cloudId, device.getUserName(), device.getDeviceUUID());
					logger.debug(" ..firstbkp empty...." + firstBkpEndTime);
					if (firstBkpEndTime != null) {
						String firstSuccessfulEndBkp = getDateInFormat(firstBkpEndTime);
						overView.setFirstBkpEndTime(firstSuccessfulEndBkp);
					} else {
						overView.setFirstBkpEndTime(lastSuccessfulBkp);
					}

					if (StringUtils.isNotEmpty(backupBatch.getUploadedSize())) {
						// The uploaded size string is parsed as a long and divided by 1024 with
						// integer division, so "5120" is stored as 5 and "1000" as 0. A
						// non-numeric size throws and ends the overview update.
						overView.setFirstFullBkpTotalSizeOfFiles(Long.parseLong(backupBatch.getUploadedSize()) / (1024));
					} else {
						overView.setFirstFullBkpTotalSizeOfFiles(0L);
					}
					overView.setFirstFullBkpNoOfFiles(getActualUploadedFiles(backupBatch.getUploadedFiles()));
				}
				if (StringUtils.isNotEmpty(backupBatch.getUploadedSize())) {
					overView.setLastSucessfulBkpTotalSizeOfFiles(Long.parseLong(backupBatch.getUploadedSize()) / (1024));
				} else {
					overView.setLastSucessfulBkpTotalSizeOfFiles(0L);
				}
				overView.setLastSucessfulBkpNoOfFiles(getActualUploadedFiles(backupBatch.getUploadedFiles()));
				// Once a backup has completed, the running counters are reset so no in-progress
				// work is shown.
				overView.setCurrentlyRunningBkpNoOfFiles(0L);
				overView.setCurrentlyRunningBkpTotalSizeOfFiles(0L);
			}
			overView.setReason(backupBatch.getErrorCode());
			// An ABORTED batch also resets the running counters but does not update the success
			// fields.
			if (!StringUtils.isEmpty(backupBatch.getStatus()) && backupBatch.getStatus().equals("ABORTED")) {
				overView.setCurrentlyRunningBkpNoOfFiles(0L);
				overView.setCurrentlyRunningBkpTotalSizeOfFiles(0L);
			}
			overView.setTotalSizeToUpload(backupBatch.getTotalSizeToUpload());
			logger.debug("...end noofsuccessfulbkps... " + overView.getNoOfSuccessfulBackups());
			eventHubDao.updateDeviceBackupOverView(cloudId, overView);
		}
	}
	
	
	
	private String getDateInFormat(Long epochMillis) {
		// A new formatter is created per call and formats in the JVM default time zone, using day,
		// short month name, four-digit year and 24-hour time.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		Date date = new Date(epochMillis);
		return dateFormat.format(date);
	}



	
	
	
	/**
	 * Both arguments are strings; the second has the form "uploaded/total". For example, "40/100"
	 * gives "60". An empty uploaded string becomes "0/" plus the total, so "100" gives "100".
	 * Unparseable or missing parts are logged and "0" is returned.
	 */
	private String getNoOfFilesRemaining(String totalNoOfFilesFromBatch, String uploadedFilesBatchTemp) {
		String uploadedFilesBatch = uploadedFilesBatchTemp;
		Integer noOfFilesRemaining = 0;
		logger.debug(" Files ********************** " + uploadedFilesBatch);
		if (StringUtils.isEmpty(uploadedFilesBatch)) {
			uploadedFilesBatch = "0/" + totalNoOfFilesFromBatch;
		}
		String[] parts = uploadedFilesBatch.split("/");
		try {
			Integer actualNoOfFiles = Integer.parseInt(parts[1]);
			Integer noOfFilesBackedup = Integer.parseInt(parts[0]);
			noOfFilesRemaining = actualNoOfFiles - noOfFilesBackedup;	
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
		}
		
		
		return noOfFilesRemaining.toString();
	}
	

	/**
	 * Returns the part before the slash of an "uploaded/total" string, so "40/100" gives 40 and an
	 * empty value gives 0. A non-numeric first part throws NumberFormatException to the caller.
	 */
	long getActualUploadedFiles(String uploadedFiles) {
		if (StringUtils.isEmpty(uploadedFiles)) {
			uploadedFiles = "0/0";
		}
		String[] parts = uploadedFiles.split("/");
		return Long.parseLong(parts[0]);
	}
		
	
	
	/**
	 * The user lookup must return a user, since its fields are read without a null check. The
	 * overview is saved and the device is then updated with the user's id and name.
	 */
	public void saveDeviceBackupOverView(int cloudId, Device device) {
		DeviceBackupOverView backupOverView = new DeviceBackupOverView();
		User user = userDao.getUserByName(cloudId, device.getUserName());
		ObjectId deviceId = device.getId();
		// The history array is read by position. Slot 0 is the last successful time, slot 1 is the
		// first start, and slots 2 to 4 are status, reason and last start, read only when slot 2
		// is set. Slots 5 and 6 are the total and remaining file counts and are always converted
		// to strings.
		Object[] arr = eventHubDao.getBackupDateHistoryElement(cloudId, "", device.getUserName(), device.getDeviceUUID());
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
			backupOverView.setReason(arr[3].toString());
			backupOverView.setLastBkpStartTime(getDateInFormat((Long) arr[4]));
		}

		backupOverView.setTotalNoOfFiles(arr[5].toString());
		backupOverView.setNoOfFilesRemaining(arr[6].toString());
		String userName = user.getUserName();
		// Storage used is summed per user and device id, not per device UUID.
		long storageUsed = backUpImageDao.getTotalSizeUsedByUserForDevice(cloudId, userName, deviceId);
		if (StringUtils.isEmpty(user.getPolicyName())) {
			userDao.getBackupPolicyByPolicyName(cloudId, user.getPolicyName());
			if (!StringUtils.isEmpty(user.getPolicyName())) {
			}
		}
		backupOverView.setStorageUtilized(storageUsed);
		// Slot 1 of the count array is stored as successful backups and slot 0 as successful
		// restores. Each is applied only when present, so otherwise the overview keeps its
		// default.
		Object[] countArr = eventHubDao.getCountForJobType(cloudId, device.getDeviceUUID(), device.getUserName());
		if (countArr[1] != null) {
			Long noOfSuccessfulBackups = (Long) countArr[1];
			logger.debug(" ############### ....  ..... " + noOfSuccessfulBackups);
			backupOverView.setNoOfSuccessfulBackups(noOfSuccessfulBackups);
		}
		if (countArr[0] != null) {
			Long noOfSuccessfulRestores = (Long) countArr[0];
			logger.debug(" #####@@@@@@######### ....  ..... " + noOfSuccessfulRestores);
			backupOverView.setNoOfSuccessfulRestores(noOfSuccessfulRestores);
		}
		device.setUserId(user.getUserId());
		device.setUserName(user.getUserName());
		backupOverView.setUserName(user.getUserName());
		backupOverView.setEmailId(user.getEmailId());
		backupOverView.setUserActive(user.isActive());
		backupOverView.setUserDeleted(user.isDeleted());
		backupOverView.setPolicyName(user.getPolicyName());
		backupOverView.setDeviceBolcked(device.isBlocked());
		backupOverView.setDeviceUUID(device.getDeviceUUID());
		backupOverView.setClientVersion(device.getClientVersion());
		backupOverView.setEpaInstallationDate(device.getDeviceCreatedDate());
		backupOverView.setDeviceName(device.getDeviceName());
		backupOverView.setDeviceDeleted(device.isDeleted());
		backupOverViewDao.saveDeviceBackupOverView(cloudId, backupOverView);
		deviceDao.updateDevice(cloudId, device);
	}

	@Override
	public void resumeBackup(String policyNameFinal, Device device, Cloud cloudFinal) {
		eventHubDao.resumeBackup(policyNameFinal, device, cloudFinal);
		
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyForNameAndType(int cloudId, String policyName, String policyType) {
		return eventHubDao.getOfficeBackupPolicyForNameAndType(cloudId, policyName, policyType);
	}

	@Override
	public RestoreHistory getRestoreHistoryForUUID(int cloudId, String deviceUUID) {
		// The restore event is looked up by source device. History is fetched only when such an
		// event exists, using the event id and the same UUID; otherwise null is returned.
		RestoreEvents restoreEvents = eventHubDao.getRestoreEventsBySourceUUID(cloudId, deviceUUID);
		RestoreHistory restoreHistory = null;
		if(restoreEvents != null) {
			logger.debug(deviceUUID+"....getRestoreHistoryByIdorUUID events exists check latest.."+String.valueOf(restoreEvents.getId()));
			restoreHistory = backupBatchDao.getRestoreHistoryByIdorUUID(cloudId, restoreEvents.getId(), deviceUUID);
		}
		return restoreHistory;
	}

	@Override
	public void removeRestoreProgressbyBatchID(int cloudId, String batchId) {
		eventHubDao.removeRestoreProgressbyBatchID(cloudId, batchId);
		
	}

	@Override
	public ApiGateWayProperties getApiGateWayProperties(int cloudId) {
		return eventHubDao.getApiGateWayProperties(cloudId);
	}

	@Override
	public GmailBackupPolicy getGmailBackupPolicy(int cloudId, String cloudName, String policyName, String policyType) {
		// Reads the Gmail policy through the Office backup policy DAO, matched by policy name and
		// type.
		GmailBackupPolicy backupPolicy = oneDriveBackupPolicyDao.getGmailBackupPolicy(cloudId, policyName,policyType);
		return backupPolicy;
	}

}
