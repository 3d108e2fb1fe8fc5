package com.zallavia.bluvault.udc.service;

import com.zallavia.paracloud.element.BackupFolderElement;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.GmailBackupPolicy;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.Schedule;

import java.util.List;

public interface EventHubManagementService {
	public void saveAction(int cloudId, String userName, EventHub eventHub);
	public void changeStatus(int cloudId, String userName, EventHub eventHub);
	public List<String> getActionsByUserNameAndAction(int cloudId, String userName, EventHub eventHub);
	public void deleteAction(int cloudId, String userName, EventHub eventHub);
	public boolean checkActionIsPresent(int cloudId, String userName, EventHub eventHub);
	public void saveActionFromBackupFolder(int cloudId, String userId, BackupFolderElement backupFolderElement, String deviceName);
	public void saveActionFromBackupScheduler(int cloudId, String userName, Schedule schedule, String deviceName);
	public void deleteAllLogEvents(int cloudId, String userName, EventHub eventHub);
	void deleteAllActionByDeviceUUID(int cloudId, EventHub eventHub);
	public List<String> getActionForDevice(int cloudId, String userId, EventHub eventHub, long fileCreatedAt, long fileModifiedTime);
	public void updateBackupBatchForStopAndPauseBkp(int cloudId, String user, String action, String deviceNmae, String type);
	public void deleteActionBasedOnBackupBatchStatus(int cloudId, String user, String deviceName, String action,
			BackupBatch backupBatch, String userId);
	public RestoreEventsElement getRestoreEventByUUIDAndFolder(int cloudId, String deviceName, String folderName);
	public void saveRestoreEvents(int cloudId, RestoreEventsElement events, String action);
	public void updateRestoreEventsStatus(int cloudId, String action, String deviceName);
	public RestoreEventsElement updateRestoreEvents(int cloudId, RestoreEventsElement restoreEventsElement, String userName);
	public void deleteRestoreEventsByUUID(int cloudId, String deviceName);
	public RestoreEvents getRestoreEventByUUID(int cloudId, String deviceName);
	public void removeRestoreProgress(int cloudId, String deviceName);
	public void updateBackupBatchForStopRestore(int cloudId, String user, String action, String deviceName);
	public void deleteRestoreEventsByBatchId(int cloudId, String batchId);
	public MailBackupBatch getMailBackupBatch(int cloudId, String userName);
	public void updateBackupBatchForStopRestore(int cloudId, String user, String action);
	public RestoreHistory getRestoreHistoryForUUID(int cloudId, String deviceName);
	public BackupBatch getBackupBatch(int cloud_id, String batchId);
	public void deleteBatchFromOdServer(String action, String batchId);
	public void deleteEventHubForDeviceUUID(int cloud_id, String userName, String deviceUUID);
	public String saveBatchDetails(int cloudId, String user, Device device, boolean isAdmin, Cloud cloud);
	public void resumeBackup(String user, Device device, Cloud cloud);
	public OfficeBackupPolicy getOfficeBackupPolicyForNameAndType(int cloudId, String provider, String deviceType);
	public void removeRestoreProgressbyBatchID(int cloudId, String batchId);
	public ApiGateWayProperties getApiGateWayProperties(int cloudId);
	public GmailBackupPolicy getGmailBackupPolicy(int cloudId, String deviceUUID, String deviceName,
			String gmailIdentifier);
}
