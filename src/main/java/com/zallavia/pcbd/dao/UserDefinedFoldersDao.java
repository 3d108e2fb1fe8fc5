/*
 * Lists the inclusion or exclusion folder records of one device from the template that
 * cloud(cloudId) gives. Both public lookups share one private query and differ only in the folder
 * type they match. Results are filtered by device, type and, when given, user, and ordered by
 * folder path.
 */
package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.UserDefinedFolders;

/**
 * The folders a user adds to (inclusion) or takes out of (exclusion) the backup of one device, beside
 * those of the policy, kept in the cloud's own database.
 */
@Repository("userDefinedFoldersDao")
public class UserDefinedFoldersDao extends BaseDao {

	/**
	 * These are the stored folderType values; a record with any other type is returned by neither
	 * lookup.
	 */
	private static final String INCLUSION = "INCLUSION";
	private static final String EXCLUSION = "EXCLUSION";

	private static final String DEVICE_UUID = "deviceUUID";
	private static final String USER_NAME = "userName";
	private static final String FOLDER_TYPE = "folderType";
	private static final String FOLDER_PATH = "folderPath";

	/**
	 * The cloudName argument takes no part in the query.
	 */
	public List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int cloudId, String cloudName, String deviceUUID,
			String userName) {
		return folders(cloudId, deviceUUID, userName, INCLUSION);
	}

	public List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int cloudId, String cloudName, String deviceUUID,
			String userName) {
		return folders(cloudId, deviceUUID, userName, EXCLUSION);
	}

	private List<UserDefinedFolders> folders(int cloudId, String deviceUUID, String userName, String folderType) {
		Criteria criteria = where(DEVICE_UUID).is(deviceUUID).and(FOLDER_TYPE).is(folderType);
		// A null or empty user name drops the user filter, so the device's folders of every user
		// are returned.
		if (StringUtils.isNotEmpty(userName)) {
			criteria.and(USER_NAME).is(userName);
		}
		return cloud(cloudId).find(query(criteria).with(Sort.by(Sort.Direction.ASC, FOLDER_PATH)),
				UserDefinedFolders.class);
	}
}
