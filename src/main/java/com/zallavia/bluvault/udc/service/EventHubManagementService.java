/*
 * Declares the event-hub and batch operations. These cover saving, checking and deleting queued
 * actions, recording restore events and their status, updating backup batches when a backup or
 * restore is stopped or paused, and reading the policies and gateway properties that go with them.
 * Most methods take a cloud id, but deleteBatchFromOdServer and resumeBackup take none.
 */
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
	public void saveAction(int cloudId, String cloudName, EventHub eventHub);
	public void changeStatus(int cloudId, String cloudName, EventHub eventHub);
	public List<String> getActionsByUserNameAndAction(int cloudId, String cloudName, EventHub eventHub);
	public void deleteAction(int cloudId, String cloudName, EventHub eventHub);
	public boolean checkActionIsPresent(int cloudId, String cloudName, EventHub eventHub);
	public void saveActionFromBackupFolder(int cloudId, String cloudName, BackupFolderElement backupFolderElement, String userName);
	public void saveActionFromBackupScheduler(int cloudId, String cloudName, Schedule schedule, String userName);
	public void deleteAllLogEvents(int cloudId, String cloudName, EventHub eventHub);
	void deleteAllActionByDeviceUUID(int cloudId, EventHub eventHub);
	/**
	 * Besides the EventHub, this takes two long timestamps: the time the policy was modified and
	 * the time the device's policy was updated.
	 */
	public List<String> getActionForDevice(int cloudId, String cloudName, EventHub eventHub, long timeStampOfPolicyModified, long devicePolicyUpdatedTime);
	/**
	 * updateBackupBatchForStopRestore has two overloads. The four-argument one takes a status and
	 * the three-argument one does not. Neither takes the policyName that this stop-and-pause
	 * method needs.
	 */
	public void updateBackupBatchForStopAndPauseBkp(int cloudId, String actionToDeviceUUID, String errorCode, String status, String policyName);
	public void deleteActionBasedOnBackupBatchStatus(int cloudId, String cloudName, String deviceUUID, String action,
			BackupBatch backupBatch, String errorCode);
	public RestoreEventsElement getRestoreEventByUUIDAndFolder(int cloudId, String deviceUUID, String destinationFolder);
	public void saveRestoreEvents(int cloudId, RestoreEventsElement restoreEventsElement, String userName);
	public void updateRestoreEventsStatus(int cloudId, String deviceUUID, String status);
	public RestoreEventsElement updateRestoreEvents(int cloudId, RestoreEventsElement restoreEventsElement, String userName);
	public void deleteRestoreEventsByUUID(int cloudId, String deviceUUID);
	public RestoreEvents getRestoreEventByUUID(int cloudId, String deviceUUID);
	public void removeRestoreProgress(int cloudId, String deviceUUID);
	public void updateBackupBatchForStopRestore(int cloudId, String actionToDeviceUUID, String errorCode, String status);
	public void deleteRestoreEventsByBatchId(int cloudId, String batchId);
	/**
	 * Has the same parameter shape as getMailBackupBatch in DeviceManagementService: a cloud id
	 * and a device UUID.
	 */
	public MailBackupBatch getMailBackupBatch(int cloudId, String deviceUUID);
	public void updateBackupBatchForStopRestore(int cloudId, String actionToDeviceUUID, String errorCode);
	public RestoreHistory getRestoreHistoryForUUID(int cloudId, String deviceUUID);
	public BackupBatch getBackupBatch(int cloudId, String deviceUUID);
	/**
	 * Identifies the batch only by deviceUUID and policyName, with no cloud id.
	 */
	public void deleteBatchFromOdServer(String deviceUUID, String policyName);
	public void deleteEventHubForDeviceUUID(int cloudId, String deviceUUID, String action);
	/**
	 * Returns a String built from the policy name, the Device, a full-backup flag and the Cloud.
	 */
	public String saveBatchDetails(int cloudId, String policyName, Device device, boolean isFullBackup, Cloud cloudFinal);
	/**
	 * Takes the Cloud object directly instead of a cloud id and returns nothing. Callers get no
	 * result back to confirm the resume.
	 */
	public void resumeBackup(String policyNameFinal, Device device, Cloud cloudFinal);
	public OfficeBackupPolicy getOfficeBackupPolicyForNameAndType(int cloudId, String policyName, String policyType);
	public void removeRestoreProgressbyBatchID(int cloudId, String batchId);
	public ApiGateWayProperties getApiGateWayProperties(int cloudId);
	public GmailBackupPolicy getGmailBackupPolicy(int cloudId, String cloudName, String policyName,
			String policyType);
}
