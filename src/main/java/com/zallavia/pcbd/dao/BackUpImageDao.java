/*
 * Sums the size field of a device's image records in one cloud's database, counting all users of
 * the device or only one.
 */
package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.BackUpImage;

/**
 * The backed-up file images of a cloud's devices, kept in the cloud's own database.
 */
@Repository("backUpImageDao")
public class BackUpImageDao extends BaseDao {

	private static final Logger logger = LogManager.getLogger(BackUpImageDao.class);

	private static final String DEVICE_ID = "deviceId";
	private static final String USER_NAME = "userName";
	private static final String SIZE = "size";

	/** The bytes the user's images of the device take up (sizes that are not numbers count as 0). */
	public long getTotalSizeUsedByUserForDevice(int cloudId, String userName, ObjectId deviceId) {
		MongoTemplate template = cloud(cloudId);
		Criteria criteria = where(DEVICE_ID).is(deviceId);
		// A null or empty name leaves the user out of the filter, so the images of every user of
		// the device are counted.
		if (StringUtils.isNotEmpty(userName)) {
			criteria.and(USER_NAME).is(userName);
		}
		Query query = query(criteria);
		// Only size (and _id) comes back, so whole image records are never loaded.
		query.fields().include(SIZE);
		long total = 0;
		for (Document image : template.find(query, Document.class, template.getCollectionName(BackUpImage.class))) {
			Object size = image.get(SIZE);
			// Numbers of any type are added through longValue, so fractions are dropped: Integer
			// 512 plus Double 2.9 gives 514.
			if (size instanceof Number) {
				total += ((Number) size).longValue();
			} else if (size != null && StringUtils.isNotBlank(size.toString())) {
				try {
					total += Long.parseLong(size.toString().trim());
				} catch (NumberFormatException e) {
					logger.debug("image size is not a number: " + size);
				}
			}
		}
		return total;
	}
}
