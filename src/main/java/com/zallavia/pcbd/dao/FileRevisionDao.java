package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.ReplaceOptions;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.DailySyncOverView;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.SyncOverView;

/**
 * The synced files of a cloud (their consolidated images and revisions) and the sync totals, overall
 * and per day, all kept in the cloud's own database.
 */
@Repository("fileRevisionDao")
public class FileRevisionDao extends BaseDao {

	/** Days of daily sync totals that are kept. */
	private static final int DAILY_OVERVIEW_DAYS_KEPT = 30;

	private static final String ID = "_id";
	private static final String FILE_NAME = "fileName";
	private static final String DEVICE_PATH = "devicePath";
	private static final String USER_NAME = "userName";
	private static final String MINI_CLOUD = "miniCloud";
	private static final String CONSOLIDATED_IMAGE_ID = "consolidatedImage.id";
	private static final String OVERVIEW_DATE = "overViewDate";

	/** The root image of the mini cloud with this name. */
	public ConsolidatedImage getConsolidatedImageForMC(int cloudId, String miniCloudName) {
		return cloud(cloudId).findOne(query(where(MINI_CLOUD).is(true).and(FILE_NAME).is(miniCloudName)),
				ConsolidatedImage.class);
	}

	/**
	 * The user's images under the folder at filePath (for a folder), or at filePath itself (for a
	 * file).
	 */
	public List<ConsolidatedImage> getAllChildFilesOfFolder(int cloudId, String userName, String filePath,
			boolean isFolder) {
		Criteria criteria = where(USER_NAME).is(userName);
		if (isFolder) {
			criteria.and(DEVICE_PATH).regex(Pattern.compile("^" + Pattern.quote(StringUtils.stripEnd(filePath, "/") + "/")));
		} else {
			criteria.and(DEVICE_PATH).is(filePath);
		}
		return cloud(cloudId).find(query(criteria).with(Sort.by(Sort.Direction.ASC, DEVICE_PATH)),
				ConsolidatedImage.class);
	}

	/** The newest revision of the consolidated image. */
	public FileRevision getLatestRevision(int cloudId, String cloudName, ObjectId consolidatedImageId) {
		return cloud(cloudId).findOne(query(where(CONSOLIDATED_IMAGE_ID).is(consolidatedImageId))
				.with(Sort.by(Sort.Direction.DESC, ID)), FileRevision.class);
	}

	public SyncOverView getSyncOverview(int cloudId) {
		return cloud(cloudId).findOne(new Query(), SyncOverView.class);
	}

	/** Stores the cloud's sync totals in place of the ones stored before. */
	public void saveSyncOverview(int cloudId, SyncOverView syncOverView) {
		cloud(cloudId).replace(new Query(), syncOverView, ReplaceOptions.replaceOptions().upsert());
	}

	/** The sync totals of the day that starts at overViewDate. */
	public DailySyncOverView getDailySyncOverview(int cloudId, long overViewDate) {
		return cloud(cloudId).findOne(query(where(OVERVIEW_DATE).is(overViewDate)), DailySyncOverView.class);
	}

	/** Stores the day's sync totals in place of the ones stored for that day. */
	public void saveDailySyncOverview(int cloudId, DailySyncOverView dailySyncOverView) {
		Document day = new Document();
		cloud(cloudId).getConverter().write(dailySyncOverView, day);
		cloud(cloudId).replace(query(where(OVERVIEW_DATE).is(day.get(OVERVIEW_DATE))), dailySyncOverView,
				ReplaceOptions.replaceOptions().upsert());
	}

	/** Removes the daily sync totals older than the days kept. */
	public void deleteOldSyncOverView(int cloudId) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DAY_OF_MONTH, -DAILY_OVERVIEW_DAYS_KEPT);
		cloud(cloudId).remove(query(where(OVERVIEW_DATE).lt(calendar.getTimeInMillis())), DailySyncOverView.class);
	}
}
