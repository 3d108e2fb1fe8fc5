package com.zallavia.pcbd.domain;

/**
 * Folder backed up even though it sits in an excluded folder.
 */
public class ExceptionsToExclusionsFolders {
	private String folderPath;

	public String getFolderPath() {
		return folderPath;
	}
}
