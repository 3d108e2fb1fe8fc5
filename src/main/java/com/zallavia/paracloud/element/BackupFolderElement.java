package com.zallavia.paracloud.element;

/**
 * A folder path of a backup policy for one OS type.
 */
public class BackupFolderElement {
	private String folderPath;
	private String osType;

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}
}
