package com.zallavia.pcbd.domain;

/**
 * Sync usage of a user.
 */
public class UserSyncOverView {
	private String storageUtilized;

	public String getStorageUtilized() {
		return storageUtilized;
	}
}
