/*
 * Declares saving and listing alert history per cloud, with a filter by user, device and a range
 * bounded by startOfDay and endOfDay. It also adds one or many SearchIndex entries to a table
 * chosen by cloud name.
 */
package com.zallavia.bluvault.udc.service;

import com.zallavia.paracloud.element.AlertHistoryElement;
import com.zallavia.pcbd.domain.AlertHistory;
import com.zallavia.pcbd.domain.SearchIndex;

import java.util.List;

public interface AlertHistoryService {
	void saveAlertHistory(int cloudId, String cloudName, AlertHistory alertHistory);

	List<AlertHistoryElement> getAllAlertHistory(int cloudId, String cloudName);

	List<AlertHistoryElement> getAllAlertHistoryForJobType(int cloudId, String cloudName, String userName,
			String deviceName, String startOfDay, String endOfDay);

	void addFileToTable(SearchIndex searchIndex, String cloudName);

	void addFilesToTable(List<SearchIndex> searchIndexs, String cloudName);

}
