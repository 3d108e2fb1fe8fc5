package com.zallavia.bluvault.ah.service;

/**
 * Writes entries of a cloud's audit trail: who (actionBy) did what (action) to which object (actionOn)
 * through what (actionUsing: Portal, Agent, ...) and when.
 */
public interface AuditHistoryService {

	void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionBy, String actionOn,
			String actionUsing, long timestamp);

	/** As above, with the action type (PCActionTypes value) of the entry. */
	void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionBy, String actionOn,
			String actionUsing, long timestamp, int actionType);
}
