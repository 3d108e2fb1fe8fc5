/*
 * Both save overloads build the entry through the shared audit helper, so they differ only in
 * whether an action type is set before the DAO call. The cloud id and name go to saveAudit beside
 * the entry and are not stored on it.
 */
package com.zallavia.bluvault.ah.service.impl;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.domain.AuditHistory;

import jakarta.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * Stores audit entries through AuditHistoryDao in the cloud's own database. An entry saved without an
 * action type has type 0.
 */
@Service
public class AuditHistoryServiceImpl implements AuditHistoryService {

	@Resource
	private AuditHistoryDao auditHistoryDao;

	@Override
	public void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionBy,
			String actionOn, String actionUsing, long timestamp) {
		// The cloud id and name choose where the DAO stores the entry.
		auditHistoryDao.saveAudit(cloudId, cloudName, audit(action, actionBy, actionOn, actionUsing, timestamp));
	}

	@Override
	public void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionBy,
			String actionOn, String actionUsing, long timestamp, int actionType) {
		AuditHistory audit = audit(action, actionBy, actionOn, actionUsing, timestamp);
		audit.setActionType(actionType);
		auditHistoryDao.saveAudit(cloudId, cloudName, audit);
	}

	/**
	 * Copies the five common arguments onto a new AuditHistory with no null or blank checks, so
	 * missing values go to the DAO as given.
	 */
	private static AuditHistory audit(String action, String actionBy, String actionOn, String actionUsing,
			long timestamp) {
		AuditHistory audit = new AuditHistory();
		audit.setAction(action);
		audit.setActionByUserName(actionBy);
		audit.setActionOnObject(actionOn);
		audit.setActionUsingObject(actionUsing);
		audit.setTimestamp(timestamp);
		return audit;
	}
}
