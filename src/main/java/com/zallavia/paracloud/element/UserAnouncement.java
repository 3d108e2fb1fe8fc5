package com.zallavia.paracloud.element;

public class UserAnouncement {
	private int backup;
	private int clientDownloaded;
	private int sync;

	public void setBackup(int backup) {
		this.backup = backup;
	}

	public void setClientDownloaded(int clientDownloaded) {
		this.clientDownloaded = clientDownloaded;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}
}
