/*
 * Holds the five totals with no logic or validation. Counts and sizes alike are Strings carried as
 * given, never summed or checked here, and unset fields stay null.
 */
package com.zallavia.bluvault.sync.element;

/**
 * Sync totals of a cloud: users, files downloaded and shared, sizes downloaded and uploaded.
 */
public class SyncOverviewElement {
	private String totalFilesDownloaded;
	private String totalFilesShared;
	private String totalSizeDownloaded;
	/**
	 * The two size totals are text like the counts, and nothing here fixes their unit, so a reader
	 * must know what the producer wrote.
	 */
	private String totalSizeUploaded;
	private String totalUsers;

	public String getTotalFilesDownloaded() {
		return totalFilesDownloaded;
	}

	public void setTotalFilesDownloaded(String totalFilesDownloaded) {
		this.totalFilesDownloaded = totalFilesDownloaded;
	}

	public String getTotalFilesShared() {
		return totalFilesShared;
	}

	public void setTotalFilesShared(String totalFilesShared) {
		this.totalFilesShared = totalFilesShared;
	}

	public String getTotalSizeDownloaded() {
		return totalSizeDownloaded;
	}

	public void setTotalSizeDownloaded(String totalSizeDownloaded) {
		this.totalSizeDownloaded = totalSizeDownloaded;
	}

	public String getTotalSizeUploaded() {
		return totalSizeUploaded;
	}

	public void setTotalSizeUploaded(String totalSizeUploaded) {
		this.totalSizeUploaded = totalSizeUploaded;
	}

	public String getTotalUsers() {
		return totalUsers;
	}

	public void setTotalUsers(String totalUsers) {
		this.totalUsers = totalUsers;
	}
}
