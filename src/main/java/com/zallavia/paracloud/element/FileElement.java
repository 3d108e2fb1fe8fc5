package com.zallavia.paracloud.element;

/**
 * A file or folder of a backup, by backup id and path.
 */
public class FileElement {
	private String backupId;
	private String fileCompletePath;
	private boolean folder;

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}
}
