package com.zallavia.pcbd.domain;

import java.util.Objects;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Folder of a backup policy, with the operating system it applies to. Two entries are equal when
 * path and OS match.
 */
@Document
public class BackupFolders {
	private String folderPath;
	private String os;

	public String getFolderPath() {
		return folderPath;
	}

	public String getOs() {
		return os;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof BackupFolders)) {
			return false;
		}
		BackupFolders other = (BackupFolders) obj;
		return Objects.equals(folderPath, other.folderPath) && Objects.equals(os, other.os);
	}

	@Override
	public int hashCode() {
		return Objects.hash(folderPath, os);
	}
}
