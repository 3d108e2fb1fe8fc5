/*
 * Holds three int flags for one user, for backup, sync and client download.
 */
package com.zallavia.paracloud.element;

/**
 * Per-user announcement flags: backup, sync and client downloaded.
 */
public class UserAnouncement {
	/**
	 * These are ints, not booleans, so each reads 0 when never set, and this class accepts any
	 * value.
	 */
	private int backup;
	private int clientDownloaded;
	private int sync;

	public int getBackup() {
		return backup;
	}

	public void setBackup(int backup) {
		this.backup = backup;
	}

	public int getClientDownloaded() {
		return clientDownloaded;
	}

	public void setClientDownloaded(int clientDownloaded) {
		this.clientDownloaded = clientDownloaded;
	}

	public int getSync() {
		return sync;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}
}
