package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.BackupFolders;

/**
 * The backup folders that a cloud's backup policies list, kept in the cloud's own database.
 */
@Repository("backupFoldersDao")
public class BackupFoldersDao extends BaseDao {

	private static final String FOLDER_PATH = "folderPath";

	public BackupFolders getBackupFolders(int cloudId, String cloudName, String folderPath) {
		return cloud(cloudId).findOne(query(where(FOLDER_PATH).is(folderPath)), BackupFolders.class);
	}
}
