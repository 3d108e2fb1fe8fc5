package com.zallavia.bluvault.sync.element;

public class SyncOverviewElement {
	private String totalFilesDownloaded;
	private String totalFilesShared;
	private String totalSizeDownloaded;
	private String totalSizeUploaded;
	private String totalUsers;

	public void setTotalFilesDownloaded(String totalFilesDownloaded) {
		this.totalFilesDownloaded = totalFilesDownloaded;
	}

	public void setTotalFilesShared(String totalFilesShared) {
		this.totalFilesShared = totalFilesShared;
	}

	public void setTotalSizeDownloaded(String totalSizeDownloaded) {
		this.totalSizeDownloaded = totalSizeDownloaded;
	}

	public void setTotalSizeUploaded(String totalSizeUploaded) {
		this.totalSizeUploaded = totalSizeUploaded;
	}

	public void setTotalUsers(String totalUsers) {
		this.totalUsers = totalUsers;
	}
}
