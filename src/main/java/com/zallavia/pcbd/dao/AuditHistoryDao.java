package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.AuditHistory;

/**
 * The audit trail of a cloud (who did what to which object), kept in the cloud's own database. Unusual
 * activity detected on a device is recorded there too, flagged with unusualActivity, acknowledged and
 * active.
 */
@Repository("auditHistoryDao")
public class AuditHistoryDao extends BaseDao {

	public void saveAudit(int cloudId, String cloudName, AuditHistory auditHistory) {
		cloud(cloudId).insert(auditHistory);
	}

	/**
	 * Counts the audit entries on the device (actionOnObject) of the user (actionByUserName) whose
	 * unusualActivity, acknowledged and active flags have the given values; an entry without a flag
	 * counts as false for it.
	 */
	public long getUnusualActivityCount(int cloudId, String cloudName, String deviceName, String userName,
			boolean unusualActivity, boolean acknowledged, boolean active) {
		Criteria criteria = where("actionOnObject").is(deviceName).and("actionByUserName").is(userName);
		criteria = criteria.andOperator(flag("unusualActivity", unusualActivity), flag("acknowledged", acknowledged),
				flag("active", active));
		return cloud(cloudId).count(query(criteria), AuditHistory.class);
	}
}
