/*
 * Two size figures that callers only read, plus a creation time, a decoupled flag and a device
 * UUID that callers only write. Spring Data MongoDB maps fields directly, so all five are stored
 * and loaded even where no accessor exists.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Size of the latest backup set of a device.
 */
@Document
public class LatestDeviceBackupInfo {
	private long latestVersionsSize;
	private long storageUtilized;
	private long createdTimeStamp;
	private boolean decoupled;
	private String deviceUUID;

	public long getLatestVersionsSize() {
		return latestVersionsSize;
	}

	public long getStorageUtilized() {
		return storageUtilized;
	}

	public void setCreatedTimeStamp(long createdTimeStamp) {
		this.createdTimeStamp = createdTimeStamp;
	}

	public void setDecoupled(boolean decoupled) {
		this.decoupled = decoupled;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}
}
