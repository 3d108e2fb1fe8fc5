package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.BackupAttempt;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreProgressEvents;

import jakarta.annotation.Resource;

/**
 * The event hub of a cloud, kept in the cloud's own database: the actions queued for devices (start,
 * pause or stop backup, restore, log pulls), the restore events and their progress, and the backup
 * batches and attempts those actions start. Office backup batches are in addition queued for the
 * office backup server in the main database, one entry per batch with its cloud and policy.
 */
@Repository("eventHubDao")
public class EventHubDao extends BaseDao {

	private static final Logger logger = LogManager.getLogger(EventHubDao.class);

	/** Office backup batches handed to the office backup server (main database). */
	private static final String OD_SERVER_BATCH_COLLECTION = "odServerBackupBatch";

	private static final String ID = "_id";
	private static final String ACTION = "action";
	private static final String ACTION_STATUS = "actionStatus";
	private static final String ACTION_TO_DEVICE_UUID = "actionToDeviceUUID";
	private static final String ACTION_TO_USER_NAME = "actionToUserName";
	private static final String OD_STATUS = "odStatus";
	private static final String DEVICE_UUID = "deviceUUID";
	private static final String DESTINATION_DEVICE_UUID = "destinationDeviceUUID";
	private static final String SOURCE_DEVICE_UUID = "actionOnDeviceUUID";
	private static final String DESTINATION_PATH = "destinationPath";
	private static final String RESTORE_EVENT_ID = "restoreEventId";
	private static final String BATCH_ID = "batchId";
	private static final String USER_NAME = "userName";
	private static final String STATUS = "status";
	private static final String ERROR_CODE = "errorCode";
	private static final String JOB_TYPE = "jobType";
	private static final String POLICY_NAME = "policyName";
	private static final String CLOUD_ID = "cloudId";
	private static final String BATCH_START = "batchStartTimestamp";
	private static final String BATCH_END = "batchEndTimestamp";
	private static final String LAST_BKP_STATUS = "lastBkpStatus";
	private static final String REASON = "reason";

	private static final String JOB_BACKUP = "BACKUP";
	private static final String JOB_RESTORE = "RESTORE";
	private static final String QUEUED = "QUEUED";
	private static final String PAUSED = "PAUSED";
	private static final String ABORTED = "ABORTED";
	/** Batch states after which a batch no longer runs. */
	private static final List<String> FINISHED = List.of("COMPLETED", "FAILED", ABORTED);

	@Resource
	private BackupBatchDao backupBatchDao;

	@Resource
	private DeviceDao deviceDao;

	@Resource
	private OfficeBackupPolicyDao oneDriveBackupPolicyDao;

	// ---------------------------------------------------------------- actions

	public void saveAction(int cloudId, String cloudName, EventHub eventHub) {
		cloud(cloudId).insert(eventHub);
	}

	/** Sets the status (and the office status, when given) of the device's pending action. */
	public void changeStatus(int cloudId, String cloudName, EventHub eventHub) {
		MongoTemplate template = cloud(cloudId);
		Document event = toDocument(template, eventHub);
		Update update = new Update().set(ACTION_STATUS, event.get(ACTION_STATUS));
		if (event.get(OD_STATUS) != null) {
			update.set(OD_STATUS, event.get(OD_STATUS));
		}
		template.updateMulti(query(sameAction(event)), update, EventHub.class);
	}

	/** The actions pending for the event's device (and user, when the event names one), oldest first. */
	public List<EventHub> getActionsByUserNameAndActionByDeviceUUID(int cloudId, String cloudName, EventHub eventHub) {
		MongoTemplate template = cloud(cloudId);
		Document event = toDocument(template, eventHub);
		Criteria criteria = where(ACTION_TO_DEVICE_UUID).is(event.get(ACTION_TO_DEVICE_UUID));
		Object userName = event.get(ACTION_TO_USER_NAME);
		if (userName != null && StringUtils.isNotEmpty(userName.toString())) {
			criteria.and(ACTION_TO_USER_NAME).is(userName);
		}
		return template.find(query(criteria).with(Sort.by(Sort.Direction.ASC, ID)), EventHub.class);
	}

	public boolean checkActionIsPresent(int cloudId, String cloudName, EventHub eventHub) {
		MongoTemplate template = cloud(cloudId);
		return template.exists(query(sameAction(toDocument(template, eventHub))), EventHub.class);
	}

	/** Removes the event's action for its device (and user, when the event names one). */
	public void deleteAction(int cloudId, String cloudName, EventHub eventHub) {
		MongoTemplate template = cloud(cloudId);
		template.remove(query(sameAction(toDocument(template, eventHub))), EventHub.class);
	}

	/** Removes every action pending for the event's device. */
	public void deleteAllActionByDeviceUUID(int cloudId, EventHub eventHub) {
		MongoTemplate template = cloud(cloudId);
		Document event = toDocument(template, eventHub);
		template.remove(query(where(ACTION_TO_DEVICE_UUID).is(event.get(ACTION_TO_DEVICE_UUID))), EventHub.class);
	}

	/** Removes the device's pending action of this kind once its batch has moved on. */
	public void deleteActionBasedOnBackupBatchStatus(int cloudId, String deviceUUID, String action) {
		removeDeviceAction(cloudId, deviceUUID, action);
	}

	public void deleteEventHubForDeviceUUID(int cloudId, String deviceUUID, String action) {
		removeDeviceAction(cloudId, deviceUUID, action);
	}

	// ---------------------------------------------------------------- restore events

	public void saveRestoreEvents(int cloudId, RestoreEvents restoreEvents) {
		cloud(cloudId).save(restoreEvents);
	}

	public void deleteRestoreEvents(int cloudId, RestoreEvents restoreEvents) {
		cloud(cloudId).remove(restoreEvents);
	}

	public void deleteRestoreEventsByDestUUID(int cloudId, String deviceUUID) {
		cloud(cloudId).remove(query(where(DESTINATION_DEVICE_UUID).is(deviceUUID)), RestoreEvents.class);
	}

	/** The newest restore event whose destination is the device. */
	public RestoreEvents getRestoreEventsByDestUUIDAndFolder(int cloudId, String deviceUUID) {
		return newest(cloudId, where(DESTINATION_DEVICE_UUID).is(deviceUUID), RestoreEvents.class);
	}

	/** The newest restore event into the device, and into the folder when one is given. */
	public RestoreEvents getRestoreEventsByDestUUIDAndFolder(int cloudId, String deviceUUID, String destinationFolder) {
		Criteria criteria = where(DESTINATION_DEVICE_UUID).is(deviceUUID);
		if (StringUtils.isNotEmpty(destinationFolder)) {
			criteria.and(DESTINATION_PATH).is(destinationFolder);
		}
		return newest(cloudId, criteria, RestoreEvents.class);
	}

	/** The newest restore event taking its data from the device. */
	public RestoreEvents getRestoreEventsBySourceUUID(int cloudId, String deviceUUID) {
		return newest(cloudId, where(SOURCE_DEVICE_UUID).is(deviceUUID), RestoreEvents.class);
	}

	/** The newest restore event of the batch; none without a batch id. */
	public RestoreEvents getRestoreEventForBatchId(int cloudId, String batchId) {
		return batchId == null ? null : newest(cloudId, where(BATCH_ID).is(batchId), RestoreEvents.class);
	}

	/** The newest progress record of a restore into the device. */
	public RestoreProgressEvents getRestoreProgressByEvents(int cloudId, String deviceUUID) {
		return newest(cloudId, where(DEVICE_UUID).is(deviceUUID), RestoreProgressEvents.class);
	}

	public void removeRestoreProgress(int cloudId, String deviceUUID) {
		cloud(cloudId).remove(query(where(DEVICE_UUID).is(deviceUUID)), RestoreProgressEvents.class);
	}

	/** Removes the progress records of one restore event. */
	public void removeRestoreProgressById(int cloudId, ObjectId restoreEventId) {
		cloud(cloudId).remove(query(where(RESTORE_EVENT_ID).is(restoreEventId)), RestoreProgressEvents.class);
	}

	public void removeRestoreProgressbyBatchID(int cloudId, String batchId) {
		cloud(cloudId).remove(query(where(BATCH_ID).is(batchId)), RestoreProgressEvents.class);
	}

	// ---------------------------------------------------------------- batches

	/** The device's newest backup batch. */
	public BackupBatch getBackupBatch(int cloudId, String deviceUUID) {
		return cloud(cloudId).findOne(query(where(DEVICE_UUID).is(deviceUUID))
				.with(Sort.by(Sort.Direction.DESC, BATCH_START).and(Sort.by(Sort.Direction.DESC, ID))), BackupBatch.class);
	}

	public MailBackupBatch getMailBackupBatch(int cloudId, String deviceUUID) {
		return deviceDao.getMailBackupBatch(cloudId, deviceUUID);
	}

	/**
	 * Writes the batch. A batch with an id updates the stored one field by field, so values stored
	 * with it that the batch does not carry (such as its policy) are kept.
	 */
	public void saveBackupBatch(int cloudId, BackupBatch backupBatch) {
		MongoTemplate template = cloud(cloudId);
		if (backupBatch.getId() == null) {
			template.insert(backupBatch);
			return;
		}
		Document batch = toDocument(template, backupBatch);
		batch.remove(ID);
		Update update = new Update();
		batch.forEach(update::set);
		template.upsert(query(where(ID).is(backupBatch.getId())), update, BackupBatch.class);
	}

	public void saveBackupAttempt(int cloudId, BackupAttempt backupAttempt) {
		cloud(cloudId).insert(backupAttempt);
	}

	/**
	 * Stores a new office backup batch under the given policy and start time, queues it for the
	 * office backup server, and returns its id as a hex string.
	 */
	public String saveBatchDetails(int cloudId, ODBBackupBatch backupBatch, String policyName, long batchStartTime) {
		MongoTemplate template = cloud(cloudId);
		Document batch = toDocument(template, backupBatch);
		ObjectId batchId = new ObjectId();
		batch.put(ID, batchId);
		batch.put(POLICY_NAME, policyName);
		batch.put(JOB_TYPE, JOB_BACKUP);
		batch.put(BATCH_START, batchStartTime);
		template.insert(batch, template.getCollectionName(BackupBatch.class));
		queueForOdServer(cloudId, batchId, batch.get(DEVICE_UUID), batch.get(USER_NAME), policyName,
				batch.get(STATUS), batchStartTime);
		return batchId.toHexString();
	}

	/** Removes the device's batches of this policy from the office backup server's queue. */
	public void deleteBatchFromOdServer(String deviceUUID, String policyName) {
		main().remove(query(where(DEVICE_UUID).is(deviceUUID).and(POLICY_NAME).is(policyName)),
				OD_SERVER_BATCH_COLLECTION);
	}

	/**
	 * Pauses (a PAUSE action) or stops (any other) the device's running backup: the batch, the
	 * device's overview and the office backup server's queue entries of the policy get the new state
	 * and the error code.
	 */
	public void updateBackupBatchForStopAndPauseBkp(int cloudId, String deviceUUID, String errorCode, String status,
			String policyName) {
		String batchStatus = status != null && status.toUpperCase().contains("PAUSE") ? PAUSED : ABORTED;
		MongoTemplate template = cloud(cloudId);
		BackupBatch running = runningBatch(template, deviceUUID, JOB_BACKUP);
		if (running != null) {
			template.updateFirst(query(where(ID).is(running.getId())), new Update().set(STATUS, batchStatus)
					.set(ERROR_CODE, errorCode).set(BATCH_END, System.currentTimeMillis()), BackupBatch.class);
		} else {
			logger.debug("no running backup batch for device " + deviceUUID);
		}
		Update overview = new Update().set(LAST_BKP_STATUS, batchStatus).set(REASON, errorCode);
		if (ABORTED.equals(batchStatus)) {
			overview.set("currentlyRunningBkpNoOfFiles", 0L).set("currentlyRunningBkpTotalSizeOfFiles", 0L);
		}
		template.updateMulti(query(where(DEVICE_UUID).is(deviceUUID)), overview, DeviceBackupOverView.class);
		Criteria queued = where(DEVICE_UUID).is(deviceUUID).and(CLOUD_ID).is(cloudId);
		if (StringUtils.isNotEmpty(policyName)) {
			queued.and(POLICY_NAME).is(policyName);
		}
		main().updateMulti(query(queued), new Update().set(STATUS, batchStatus).set(ERROR_CODE, errorCode),
				OD_SERVER_BATCH_COLLECTION);
	}

	/** Stops the device's running restore, marking it ABORTED with the error code. */
	public void updateBackupBatchForStopRestore(int cloudId, String deviceUUID, String errorCode) {
		updateBackupBatchForStopRestore(cloudId, deviceUUID, errorCode, ABORTED);
	}

	/** Gives the device's running restore batch the status and error code. */
	public void updateBackupBatchForStopRestore(int cloudId, String deviceUUID, String errorCode, String status) {
		MongoTemplate template = cloud(cloudId);
		BackupBatch running = runningBatch(template, deviceUUID, JOB_RESTORE);
		if (running == null) {
			logger.debug("no running restore batch for device " + deviceUUID);
			return;
		}
		template.updateFirst(query(where(ID).is(running.getId())), new Update().set(STATUS, status)
				.set(ERROR_CODE, errorCode).set(BATCH_END, System.currentTimeMillis()), BackupBatch.class);
	}

	/**
	 * Puts the device's paused backup batch back in the queue, in the cloud and for the office backup
	 * server, and shows the device as queued again.
	 */
	public void resumeBackup(String policyName, Device device, Cloud cloud) {
		int cloudId = cloud.getCloudId();
		MongoTemplate template = cloud(cloudId);
		String deviceUUID = device.getDeviceUUID();
		template.updateMulti(query(where(DEVICE_UUID).is(deviceUUID)),
				new Update().set(LAST_BKP_STATUS, QUEUED).set(REASON, "0"), DeviceBackupOverView.class);
		BackupBatch paused = template.findOne(query(where(DEVICE_UUID).is(deviceUUID).and(JOB_TYPE).is(JOB_BACKUP)
				.and(STATUS).is(PAUSED)).with(Sort.by(Sort.Direction.DESC, BATCH_START)), BackupBatch.class);
		if (paused == null) {
			logger.debug("no paused backup batch to resume for device " + deviceUUID);
			return;
		}
		template.updateFirst(query(where(ID).is(paused.getId())), new Update().set(STATUS, QUEUED).set(ERROR_CODE, "0"),
				BackupBatch.class);
		Query queued = query(where(ID).is(paused.getId()));
		if (main().exists(queued, OD_SERVER_BATCH_COLLECTION)) {
			main().updateFirst(queued, new Update().set(STATUS, QUEUED).set(ERROR_CODE, "0"), OD_SERVER_BATCH_COLLECTION);
		} else {
			queueForOdServer(cloudId, paused.getId(), deviceUUID, paused.getUserName(), policyName, QUEUED,
					paused.getBatchStartTimestamp());
		}
	}

	// ---------------------------------------------------------------- backup history and overview

	public Long getFirstBackupEndDate(int cloudId, String userName, String deviceUUID) {
		return backupBatchDao.getFirstBackupEndDate(cloudId, userName, deviceUUID);
	}

	public Object[] getBackupDateHistoryElement(int cloudId, String cloudName, String userName, String deviceUUID) {
		return backupBatchDao.getBackupDateHistoryElement(cloudId, cloudName, userName, deviceUUID);
	}

	public Object[] getCountForJobType(int cloudId, String deviceUUID, String userName) {
		return backupBatchDao.getCountForJobType(cloudId, deviceUUID, userName);
	}

	public void updateDeviceBackupOverView(int cloudId, DeviceBackupOverView deviceBackupOverView) {
		cloud(cloudId).save(deviceBackupOverView);
	}

	// ---------------------------------------------------------------- settings

	public OfficeBackupPolicy getOfficeBackupPolicyForNameAndType(int cloudId, String policyName, String policyType) {
		return oneDriveBackupPolicyDao.getOfficeBackupPolicy(cloudId, policyName, policyType);
	}

	public ApiGateWayProperties getApiGateWayProperties(int cloudId) {
		return cloud(cloudId).findOne(new Query(), ApiGateWayProperties.class);
	}

	// ---------------------------------------------------------------- helpers

	private void removeDeviceAction(int cloudId, String deviceUUID, String action) {
		cloud(cloudId).remove(query(where(ACTION_TO_DEVICE_UUID).is(deviceUUID).and(ACTION).is(action)),
				EventHub.class);
	}

	/** The same action for the same device, and for the same user when the event names one. */
	private static Criteria sameAction(Document event) {
		Criteria criteria = where(ACTION_TO_DEVICE_UUID).is(event.get(ACTION_TO_DEVICE_UUID)).and(ACTION)
				.is(event.get(ACTION));
		Object userName = event.get(ACTION_TO_USER_NAME);
		if (userName != null && StringUtils.isNotEmpty(userName.toString())) {
			criteria.and(ACTION_TO_USER_NAME).is(userName);
		}
		return criteria;
	}

	/** The device's newest batch of the job type that has not finished. */
	private static BackupBatch runningBatch(MongoTemplate template, String deviceUUID, String jobType) {
		return template.findOne(query(where(DEVICE_UUID).is(deviceUUID).and(JOB_TYPE).is(jobType).and(STATUS)
				.nin(FINISHED)).with(Sort.by(Sort.Direction.DESC, BATCH_START).and(Sort.by(Sort.Direction.DESC, ID))),
				BackupBatch.class);
	}

	private <T> T newest(int cloudId, Criteria criteria, Class<T> type) {
		return cloud(cloudId).findOne(query(criteria).with(Sort.by(Sort.Direction.DESC, ID)), type);
	}

	private void queueForOdServer(int cloudId, ObjectId batchId, Object deviceUUID, Object userName, String policyName,
			Object status, Long batchStartTime) {
		Document entry = new Document(ID, batchId).append(CLOUD_ID, cloudId).append(DEVICE_UUID, deviceUUID)
				.append(USER_NAME, userName).append(POLICY_NAME, policyName).append(STATUS, status)
				.append(BATCH_START, batchStartTime);
		main().insert(entry, OD_SERVER_BATCH_COLLECTION);
	}
}
