package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.AlertHistory;

/**
 * The alerts raised for a cloud's backup jobs, each with its user and device, kept in the cloud's own
 * database.
 */
@Repository("alertHistoryDao")
public class AlertHistoryDao extends BaseDao {

	private static final String USER_NAME = "user.userName";
	private static final String DEVICE_NAME = "device.deviceName";
	private static final String BATCH_START = "batchStartTimestamp";

	public void saveAlertHistory(int cloudId, String cloudName, AlertHistory alertHistory) {
		cloud(cloudId).insert(alertHistory);
	}

	/** All alerts, newest job first. */
	public List<AlertHistory> getAllAlertHistory(int cloudId, String cloudName) {
		return cloud(cloudId).find(new Query().with(newestFirst()), AlertHistory.class);
	}

	/**
	 * The alerts of jobs started between the two times (inclusive), of the user and device when
	 * given, newest job first.
	 */
	public List<AlertHistory> getAllAlertHistoryForJobType(int cloudId, String cloudName, String userName,
			String deviceName, long startTime, long endTime) {
		Criteria criteria = where(BATCH_START).gte(startTime).lte(endTime);
		if (StringUtils.isNotEmpty(userName)) {
			criteria.and(USER_NAME).is(userName);
		}
		if (StringUtils.isNotEmpty(deviceName)) {
			criteria.and(DEVICE_NAME).is(deviceName);
		}
		return cloud(cloudId).find(query(criteria).with(newestFirst()), AlertHistory.class);
	}

	private static Sort newestFirst() {
		return Sort.by(Sort.Direction.DESC, BATCH_START);
	}
}
