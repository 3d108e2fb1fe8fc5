/*
 * Write-only entry for a file to index: each setter stores one value and no getter exists, so the
 * fields are read back only through the MongoDB mapping.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * File queued to be indexed for search.
 */
@Document
public class SearchIndex {
	private String abstractFolderUrl;
	/**
	 * An int cloud id stored next to cloudName; the two setters are independent, so nothing here
	 * keeps them in agreement.
	 */
	private int cloudId;
	private String cloudName;
	private ObjectId consolidatedImageId;
	private String fileName;
	/**
	 * folder, miniCloud and present are false until set.
	 */
	private boolean folder;
	private String fsPath;
	private String lastModifiedTime;
	private boolean miniCloud;
	private boolean present;
	/**
	 * Size and lastModifiedTime are Strings, not numbers, so any value is accepted and readers
	 * must parse them.
	 */
	private String size;
	private String status;
	private String userName;

	public void setAbstractFolderUrl(String abstractFolderUrl) {
		this.abstractFolderUrl = abstractFolderUrl;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public void setConsolidatedImageId(ObjectId consolidatedImageId) {
		this.consolidatedImageId = consolidatedImageId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public void setFsPath(String fsPath) {
		this.fsPath = fsPath;
	}

	public void setLastModifiedTime(String lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public void setMiniCloud(boolean miniCloud) {
		this.miniCloud = miniCloud;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
