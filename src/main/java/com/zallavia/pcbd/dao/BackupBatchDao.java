package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.GmailBackupPolicy;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.User;

import jakarta.annotation.Resource;

/**
 * The backup and restore batches of a cloud's devices, kept in the cloud's own database, and what is
 * worked out from them: first and last backups, success counts, the files still to go, the restore
 * history, and the capacity savings jobs.
 */
@Repository("backupBatchDao")
public class BackupBatchDao extends BaseDao {

	private static final Logger logger = LogManager.getLogger(BackupBatchDao.class);

	private static final String ID = "_id";
	private static final String DEVICE_UUID = "deviceUUID";
	private static final String DEVICE_NAME = "deviceName";
	private static final String DEVICE_TYPE = "deviceType";
	private static final String USER_NAME = "userName";
	private static final String STATUS = "status";
	private static final String JOB_TYPE = "jobType";
	private static final String POLICY_NAME = "policyName";
	private static final String RESTORE_EVENT_ID = "restoreEventId";
	private static final String BATCH_START = "batchStartTimestamp";
	private static final String BATCH_END = "batchEndTimestamp";

	private static final String JOB_BACKUP = "BACKUP";
	private static final String JOB_RESTORE = "RESTORE";
	private static final String JOB_CAPACITY_SAVINGS = "CAPACITY_SAVINGS";
	private static final Pattern COMPLETED = Pattern.compile("^COMPLETED$", Pattern.CASE_INSENSITIVE);
	/** Batch states after which a batch no longer runs. */
	private static final List<String> FINISHED = List.of("COMPLETED", "FAILED", "ABORTED");
	private static final Pattern FINISHED_ANY_CASE = Pattern.compile("^(" + String.join("|", FINISHED) + ")$",
			Pattern.CASE_INSENSITIVE);

	@Resource
	private BackUpImageDao backUpImageDao;

	/**
	 * Device details for the backup agent: 0 the last successful backup end, 1 the first backup start
	 * (both epoch millis, Long), 2 the storage the device uses (Long), then the policy that applies to
	 * the device by its type: 3 the backup policy, 4 the office (OneDrive, Exchange, SharePoint)
	 * policy, 5 the Gmail or Google Drive policy. Unknown entries are null.
	 */
	public Object[] getBSDeviceInfoElement(int cloudId, String cloudName, Device device, User user) {
		Object[] arr = new Object[6];
		MongoTemplate template = cloud(cloudId);
		String userName = user != null ? user.getUserName() : device.getUserName();
		arr[0] = lastSuccessfulBackupEnd(template, device.getDeviceUUID(), null);
		arr[1] = firstBackupStart(template, device.getDeviceUUID(), null);
		arr[2] = backUpImageDao.getTotalSizeUsedByUserForDevice(cloudId, userName, device.getId());
		if (user == null) {
			return arr;
		}
		String deviceType = device.getDeviceType();
		if (isType(deviceType, Device.TYPE.ONEDRIVE)) {
			arr[4] = policy(template, user.getOneDrivePolicyName(), OfficeBackupPolicy.class);
		} else if (isType(deviceType, Device.TYPE.OUTLOOK)) {
			arr[4] = policy(template, user.getExchangePolicyName(), OfficeBackupPolicy.class);
		} else if (isType(deviceType, Device.TYPE.SHAREPOINT)) {
			arr[4] = policy(template, user.getSpPolicyName(), OfficeBackupPolicy.class);
		} else if (isType(deviceType, Device.TYPE.GMAIL)) {
			arr[5] = policy(template, user.getGmailPolicyName(), GmailBackupPolicy.class);
		} else if (isType(deviceType, Device.TYPE.GOOGLEDRIVE)) {
			arr[5] = policy(template, user.getGdrivePolicyName(), GmailBackupPolicy.class);
		} else {
			arr[3] = policy(template, user.getPolicyName(), BackupPolicy.class);
		}
		return arr;
	}

	/**
	 * The backup history of a device: 0 the last successful backup end and 1 the first backup start
	 * (epoch millis, Long, null when there is none); from the newest backup 2 its status, 3 its error
	 * code ("" when unset) and 4 its start (Long), all null when there is no backup; 5 its total file
	 * count and 6 the files it still has to upload, both "0" when unknown.
	 */
	public Object[] getBackupDateHistoryElement(int cloudId, String cloudName, String userName, String deviceUUID) {
		Object[] arr = new Object[7];
		MongoTemplate template = cloud(cloudId);
		arr[0] = lastSuccessfulBackupEnd(template, deviceUUID, userName);
		arr[1] = firstBackupStart(template, deviceUUID, userName);
		BackupBatch latest = template.findOne(query(jobs(deviceUUID, userName, JOB_BACKUP))
				.with(Sort.by(Sort.Direction.DESC, BATCH_START).and(Sort.by(Sort.Direction.DESC, ID))), BackupBatch.class);
		arr[5] = "0";
		arr[6] = "0";
		if (latest != null) {
			if (latest.getStatus() != null) {
				arr[2] = latest.getStatus();
				arr[3] = latest.getErrorCode() != null ? latest.getErrorCode() : "";
				arr[4] = latest.getBatchStartTimestamp();
			}
			if (StringUtils.isNotEmpty(latest.getTotalNoOfFiles())) {
				arr[5] = latest.getTotalNoOfFiles();
			}
			arr[6] = filesRemaining(latest.getTotalNoOfFiles(), latest.getUploadedFiles());
		}
		return arr;
	}

	/** The device's completed jobs: 0 the restores, 1 the backups (Long). */
	public Object[] getCountForJobType(int cloudId, String deviceUUID, String userName) {
		MongoTemplate template = cloud(cloudId);
		long restores = template.count(query(completed(deviceUUID, userName, JOB_RESTORE)), BackupBatch.class);
		long backups = template.count(query(completed(deviceUUID, userName, JOB_BACKUP)), BackupBatch.class);
		return new Object[] { restores, backups };
	}

	/** The end of the device's first successful backup, or null when it has none. */
	public Long getFirstBackupEndDate(int cloudId, String userName, String deviceUUID) {
		BackupBatch first = cloud(cloudId).findOne(query(completed(deviceUUID, userName, JOB_BACKUP).and(BATCH_END)
				.gt(0L)).with(Sort.by(Sort.Direction.ASC, BATCH_END)), BackupBatch.class);
		return first != null ? first.getBatchEndTimestamp() : null;
	}

	/** The user's newest successful backup of the device with this name. */
	public BackupBatch getLastSuccessfullBackup(int cloudId, String cloudName, String userName, String deviceName) {
		if (StringUtils.isEmpty(deviceName)) {
			return null;
		}
		Criteria criteria = where(DEVICE_NAME).is(deviceName).and(JOB_TYPE).is(JOB_BACKUP).and(STATUS).regex(COMPLETED);
		if (StringUtils.isNotEmpty(userName)) {
			criteria.and(USER_NAME).is(userName);
		}
		return cloud(cloudId).findOne(query(criteria).with(Sort.by(Sort.Direction.DESC, BATCH_END)), BackupBatch.class);
	}

	/** The newest successful backup of the device by the user. */
	public BackupBatch getPrevLastBackup(int cloudId, Device device, User user) {
		return cloud(cloudId).findOne(query(completed(device.getDeviceUUID(), user.getUserName(), JOB_BACKUP))
				.with(Sort.by(Sort.Direction.DESC, BATCH_END)), BackupBatch.class);
	}

	/** The history of the restore event, else the newest restore history of the device. */
	public RestoreHistory getRestoreHistoryByIdorUUID(int cloudId, ObjectId restoreEventId, String deviceUUID) {
		MongoTemplate template = cloud(cloudId);
		Sort newestFirst = Sort.by(Sort.Direction.DESC, ID);
		RestoreHistory history = null;
		if (restoreEventId != null) {
			history = template.findOne(query(where(RESTORE_EVENT_ID).is(restoreEventId)).with(newestFirst),
					RestoreHistory.class);
		}
		if (history == null && deviceUUID != null) {
			history = template.findOne(query(where(DEVICE_UUID).is(deviceUUID)).with(newestFirst), RestoreHistory.class);
		}
		return history;
	}

	/** Gives the unfinished capacity savings jobs of the product (e.g. stop, pause) the status. */
	public void stopCapacitySavings(int cloudId, String productType, String status) {
		Criteria criteria = where(JOB_TYPE).is(JOB_CAPACITY_SAVINGS).and(STATUS).not().regex(FINISHED_ANY_CASE);
		if (StringUtils.isNotEmpty(productType)) {
			criteria.and(DEVICE_TYPE).regex(exactIgnoreCase(productType));
		}
		long changed = cloud(cloudId).updateMulti(query(criteria), new Update().set(STATUS, status), BackupBatch.class)
				.getModifiedCount();
		logger.debug(changed + " capacity savings jobs of " + productType + " set to " + status);
	}

	// ---------------------------------------------------------------- helpers

	private static Criteria jobs(String deviceUUID, String userName, String jobType) {
		Criteria criteria = where(DEVICE_UUID).is(deviceUUID).and(JOB_TYPE).is(jobType);
		if (StringUtils.isNotEmpty(userName)) {
			criteria.and(USER_NAME).is(userName);
		}
		return criteria;
	}

	private static Criteria completed(String deviceUUID, String userName, String jobType) {
		return jobs(deviceUUID, userName, jobType).and(STATUS).regex(COMPLETED);
	}

	/** The end of the device's newest successful backup (by the user, when one is named), or null. */
	private static Long lastSuccessfulBackupEnd(MongoTemplate template, String deviceUUID, String userName) {
		BackupBatch lastSuccess = template.findOne(query(completed(deviceUUID, userName, JOB_BACKUP).and(BATCH_END)
				.gt(0L)).with(Sort.by(Sort.Direction.DESC, BATCH_END)), BackupBatch.class);
		return lastSuccess != null ? lastSuccess.getBatchEndTimestamp() : null;
	}

	/** The start of the device's first backup (by the user, when one is named), or null. */
	private static Long firstBackupStart(MongoTemplate template, String deviceUUID, String userName) {
		BackupBatch first = template.findOne(query(jobs(deviceUUID, userName, JOB_BACKUP).and(BATCH_START).gt(0L))
				.with(Sort.by(Sort.Direction.ASC, BATCH_START)), BackupBatch.class);
		return first != null ? first.getBatchStartTimestamp() : null;
	}

	private static boolean isType(String deviceType, Device.TYPE type) {
		return type.getProduct().equalsIgnoreCase(deviceType);
	}

	private static <T> T policy(MongoTemplate template, String policyName, Class<T> type) {
		if (StringUtils.isEmpty(policyName)) {
			return null;
		}
		return template.findOne(query(where(POLICY_NAME).is(policyName)), type);
	}

	/**
	 * The files still to upload: from "uploaded/total" the difference, from no uploaded count the
	 * total; "0" when the numbers cannot be read.
	 */
	private static String filesRemaining(String totalNoOfFiles, String uploadedFiles) {
		try {
			if (StringUtils.isEmpty(uploadedFiles)) {
				return StringUtils.isEmpty(totalNoOfFiles) ? "0" : String.valueOf(Long.parseLong(totalNoOfFiles.trim()));
			}
			String[] parts = uploadedFiles.split("/");
			return String.valueOf(Long.parseLong(parts[1].trim()) - Long.parseLong(parts[0].trim()));
		} catch (RuntimeException e) {
			logger.debug("file counts not readable: " + uploadedFiles + " of " + totalNoOfFiles);
			return "0";
		}
	}
}
