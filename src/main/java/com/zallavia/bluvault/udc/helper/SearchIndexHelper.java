/*
 * Turns file records into SearchIndex entries for indexing. The input is either a list of
 * FileRevision values or one BackUpImage. Each entry is stamped with the cloud id, a present flag
 * and a status. The public wrappers fix that pair as present with ACTIVE for add or update, and
 * not present with DELETED for delete. Null input gives an empty list, not null.
 */
package com.zallavia.bluvault.udc.helper;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.SearchIndex;

import java.util.ArrayList;
import java.util.List;

public class SearchIndexHelper {
	
	/**
	 * Private, so the class is used only through its static methods.
	 */
	private SearchIndexHelper() {
		super();
	}

	/**
	 * Each revision gives one entry. The id, path, name, folder flag, modified time and mini-cloud
	 * flag come from its ConsolidatedImage. The size, fsPath and user come from the revision
	 * itself. Every revision needs a ConsolidatedImage, because its id is read without a check.
	 */
	public static List<SearchIndex> modifyIndexByListOfFile(int cloudId, String cloudName,
			List<FileRevision> fileListFromDatabase, boolean present, String status) {
		List<SearchIndex> searchIndexs = new ArrayList<>();
		if (fileListFromDatabase == null) {
			return searchIndexs;
		}
		for (FileRevision fileRevision : fileListFromDatabase) {
			SearchIndex searchIndex = new SearchIndex();
			searchIndex.setCloudId(cloudId);
			ConsolidatedImage consolidatedImage = fileRevision.getConsolidatedImage();
			searchIndex.setConsolidatedImageId(consolidatedImage.getId());
			searchIndex.setPresent(present);
			searchIndex.setAbstractFolderUrl(consolidatedImage.getDevicePath());
			searchIndex.setFileName(consolidatedImage.getFileName());
			searchIndex.setFolder(consolidatedImage.isFolder());
			// Size is stored as text, so a size of 2048 becomes the string "2048".
			searchIndex.setSize(String.valueOf(fileRevision.getSize()));
			searchIndex.setLastModifiedTime(consolidatedImage.getModifiedTime());
			searchIndex.setFsPath(fileRevision.getfSPath());
			searchIndex.setUserName(fileRevision.getUserName());
			searchIndex.setMiniCloud(consolidatedImage.isMiniCloud());
			searchIndex.setStatus(status);
			searchIndexs.add(searchIndex);

		}
		return searchIndexs;
	}

	/**
	 * Always yields at most one entry. Unlike the list variant, it sets no consolidated image id
	 * or mini-cloud flag, and it turns the last server modified time into a string.
	 */
	private static List<SearchIndex> modifyIndexByFileName(int cloudId, String cloudName, BackUpImage backUpImage,
			boolean present, String status) {
		List<SearchIndex> searchIndexes = new ArrayList<>();
		if (backUpImage == null) {
			return searchIndexes;
		}
		SearchIndex searchIndex = new SearchIndex();
		searchIndex.setCloudId(cloudId);
		searchIndex.setPresent(present);
		searchIndex.setAbstractFolderUrl(backUpImage.getDevicePath());
		searchIndex.setFileName(backUpImage.getFileName());
		searchIndex.setFolder(backUpImage.isFolder());
		searchIndex.setSize(String.valueOf(backUpImage.getSize()));
		searchIndex.setLastModifiedTime(String.valueOf(backUpImage.getLastServerModifiedTime()));
		searchIndex.setFsPath(backUpImage.getfSPath());
		searchIndex.setUserName(backUpImage.getUserName());
		searchIndex.setStatus(status);
		searchIndexes.add(searchIndex);
		return searchIndexes;
	}

	public static List<SearchIndex> deleteIndexByFileName(int cloudId, String cloudName, BackUpImage backUpImage) {
		return modifyIndexByFileName(cloudId, cloudName, backUpImage, false, "DELETED");
	}

	public static List<SearchIndex> deleteIndexByListOfFile(int cloudId, String cloudName,
			List<FileRevision> fileRevisions) {
		return modifyIndexByListOfFile(cloudId, cloudName, fileRevisions, false, "DELETED");
	}

	public static List<SearchIndex> addorUpdateIndex(int cloudId, String cloudName,
			List<FileRevision> fileRevisions) {
		return modifyIndexByListOfFile(cloudId, cloudName, fileRevisions, true, "ACTIVE");
	}

	public static List<SearchIndex> addorUpdateIndex(int cloudId, String cloudName, BackUpImage backUpImage) {
		return modifyIndexByFileName(cloudId, cloudName, backUpImage, true, "ACTIVE");
	}
}
