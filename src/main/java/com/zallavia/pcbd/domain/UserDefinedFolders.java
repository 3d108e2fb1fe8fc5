package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Folder a user added to or excluded from their backup.
 */
@Document
public class UserDefinedFolders {
	private String folderPath;
	private String deviceUUID;
	private String userName;
	private String folderType;

	public String getFolderPath() {
		return folderPath;
	}
}
