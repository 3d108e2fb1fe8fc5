package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.MiniCloud;

/**
 * The synced file images of mini clouds. Each mini cloud keeps them in its sync destination
 * collection of the cloud's database (see MiniCloudDao.findDestinationCollection).
 */
@Repository("syncBackUpImageDAO")
public class SyncBackUpImageDAO extends BaseDao {

	private static final String FILE_NAME = "fileName";
	private static final String DEVICE_PATH = "devicePath";
	private static final String USER_NAME = "userName";
	private static final String MINI_CLOUD_NAME = "miniCloudName";
	private static final String LAST_MODIFIED = "lastServerModifiedTime";

	/** The newest image of the file in the mini cloud. */
	public BackUpImage getBackUpImageForMC(int cloudId, String fileName, MiniCloud miniCloud) {
		return cloud(cloudId).findOne(query(where(MINI_CLOUD_NAME).is(miniCloud.getMiniCloudName()).and(FILE_NAME)
				.is(fileName)).with(Sort.by(Sort.Direction.DESC, LAST_MODIFIED)), BackUpImage.class,
				collection(miniCloud));
	}

	/**
	 * The images in the mini cloud under the folder at filePath (for a folder), or at filePath itself
	 * (for a file); the user's only, when a user is given.
	 */
	public List<BackUpImage> getAllChildFilesOfFolderMC(int cloudId, String userName, String filePath, boolean isFolder,
			MiniCloud miniCloud) {
		Criteria criteria = where(MINI_CLOUD_NAME).is(miniCloud.getMiniCloudName());
		if (isFolder) {
			criteria.and(DEVICE_PATH).regex(Pattern.compile("^" + Pattern.quote(StringUtils.stripEnd(filePath, "/") + "/")));
		} else {
			criteria.and(DEVICE_PATH).is(filePath);
		}
		if (StringUtils.isNotEmpty(userName)) {
			criteria.and(USER_NAME).is(userName);
		}
		return cloud(cloudId).find(query(criteria).with(Sort.by(Sort.Direction.ASC, DEVICE_PATH)), BackUpImage.class,
				collection(miniCloud));
	}

	/** The mini cloud's sync destination collection, else the cloud's default one. */
	private static String collection(MiniCloud miniCloud) {
		return StringUtils.isNotEmpty(miniCloud.getSyncDestinationCollection()) ? miniCloud.getSyncDestinationCollection()
				: MiniCloudDao.SYNC_BACKUP_IMAGE_COLLECTION;
	}
}
