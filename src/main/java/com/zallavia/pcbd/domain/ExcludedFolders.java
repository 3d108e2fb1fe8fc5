/*
 * Mutable holder of one excluded folder path, mapped to its own stored collection with no mapped
 * id.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Folder excluded from backup.
 */
@Document
public class ExcludedFolders {
	private String folderPath;

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}
}
