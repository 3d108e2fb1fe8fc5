package com.zallavia.unified.client.service;

import com.zallavia.unified.client.element.BackupEvent;

/**
 * Backups run by the API gateway.
 */
public interface BackupService {

	/**
	 * Asks the gateway at baseUrl to back up the device of the event, with the bearer token. Throws
	 * UnifiedParacloudException when the gateway refuses (507: no storage left) or cannot be reached.
	 */
	void initiateBackup(String token, BackupEvent backupEvent, String baseUrl);
}
