/*
 * Describes one restore entry as a plain bean, not a mapped document. Only the path, id, folder
 * flag and chunk list can be read back; the device, name, OS, size and user fields are
 * setter-only.
 */
package com.zallavia.pcbd.domain;

import java.util.ArrayList;

/**
 * File or folder to restore, as held in a restore event.
 */
public class FileInfo {
	/**
	 * Raw ArrayList: the element type is unchecked, so readers must cast each element, and a wrong
	 * type only fails at run time.
	 */
	private ArrayList chunkFiles;
	private String filePath;
	private String id;
	private boolean folder;
	private String deviceUUID;
	private String fileName;
	private String osType;
	private String size;
	private String userName;

	public ArrayList getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(ArrayList chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
