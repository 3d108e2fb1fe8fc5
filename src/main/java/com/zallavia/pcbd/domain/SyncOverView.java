/*
 * Four running totals held as long counters with plain getters and setters. Nothing here adds to
 * them, so a caller updates a total by reading it, adding the increment and setting the sum, then
 * saving the object.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Running sync totals of a cloud.
 */
@Document
public class SyncOverView {
	private long totalFilesDownloaded;
	private long totalFilesShared;
	/**
	 * Size totals are stored apart from file counts; their unit is not set by this class.
	 */
	private long totalSizeDownloaded;
	private long totalSizeUploaded;

	public long getTotalFilesDownloaded() {
		return totalFilesDownloaded;
	}

	public void setTotalFilesDownloaded(long totalFilesDownloaded) {
		this.totalFilesDownloaded = totalFilesDownloaded;
	}

	public long getTotalFilesShared() {
		return totalFilesShared;
	}

	public void setTotalFilesShared(long totalFilesShared) {
		this.totalFilesShared = totalFilesShared;
	}

	public long getTotalSizeDownloaded() {
		return totalSizeDownloaded;
	}

	public void setTotalSizeDownloaded(long totalSizeDownloaded) {
		this.totalSizeDownloaded = totalSizeDownloaded;
	}

	public long getTotalSizeUploaded() {
		return totalSizeUploaded;
	}

	public void setTotalSizeUploaded(long totalSizeUploaded) {
		this.totalSizeUploaded = totalSizeUploaded;
	}
}
