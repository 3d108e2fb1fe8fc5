/*
 * Converts stored alert history records into display elements, turns date strings into
 * epoch-millisecond bounds for range queries, and stores search index entries under a given cloud
 * name. Reads go to the DAO first, then through getAlertHistoryElements, which builds one element
 * per record from its device name, user name, formatted batch times and action. For date-filtered
 * reads, getStartOfDay and getEndOfDay turn MM/dd/yyyy strings into the first and last millisecond
 * of those days in the JVM's default time zone before the DAO is queried.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.udc.service.AlertHistoryService;
import com.zallavia.paracloud.element.AlertHistoryElement;
import com.zallavia.pcbd.dao.AlertHistoryDao;
import com.zallavia.pcbd.dao.SearchIndexDao;
import com.zallavia.pcbd.domain.AlertHistory;
import com.zallavia.pcbd.domain.SearchIndex;

import jakarta.annotation.Resource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class AlertHistoryServiceImpl implements AlertHistoryService {
	private static Logger logger = LogManager
			.getLogger(AlertHistoryServiceImpl.class);

	@Resource
	private AlertHistoryDao alertHistoryDao;

	@Resource
	private SearchIndexDao searchIndexDao;

	/**
	 * Prefix both day-bound parsers put on the log message for a failed parse.
	 */
	private static final String PARSE_EXCEPTION = " ParseException  :";	 

	@Override
	public void saveAlertHistory(int cloudId, String cloudName,
			AlertHistory alertHistory) {
		alertHistoryDao.saveAlertHistory(cloudId, cloudName, alertHistory);

	}

	@Override
	public List<AlertHistoryElement> getAllAlertHistory(int cloudId,
			String cloudName) {
		List<AlertHistory> alertHistoryList = alertHistoryDao
				.getAllAlertHistory(cloudId, cloudName);
		return getAlertHistoryElements(alertHistoryList);
	}

	@Override
	public List<AlertHistoryElement> getAllAlertHistoryForJobType(int cloudId,
			String cloudName, String userName, String deviceName,
			String startOfDay, String endOfDay) {
		// Both bounds cover whole days: the start is midnight of startOfDay and the end is the
		// last millisecond of endOfDay, so passing one date as both covers exactly that day.
		List<AlertHistory> alertHistoryList = alertHistoryDao
				.getAllAlertHistoryForJobType(cloudId, cloudName,
						userName, deviceName, getStartOfDay(startOfDay),
						getEndOfDay(endOfDay));
		return getAlertHistoryElements(alertHistoryList);
	}

	private List<AlertHistoryElement> getAlertHistoryElements(
			List<AlertHistory> alertHistoryList) {
		List<AlertHistoryElement> alertHistoryElements = new ArrayList<AlertHistoryElement>();
		// Records missing a device or a user are skipped, so the result can be shorter than the
		// DAO list. An empty DAO list gives an empty result.
		for (AlertHistory alertHistory : alertHistoryList) {
			if (alertHistory.getDevice() != null
					&& alertHistory.getUser() != null) {
				AlertHistoryElement alertHistoryElement = new AlertHistoryElement();
				alertHistoryElement.setDeviceName(alertHistory.getDevice()
						.getDeviceName());
				alertHistoryElement.setUserName(alertHistory.getUser()
						.getUserName());
				alertHistoryElement.setStartTime(getDate(alertHistory
						.getBatchStartTimestamp()));
				alertHistoryElement.setEndTime(getDate(alertHistory
						.getBatchEndTimestamp()));
				alertHistoryElement.setAction(alertHistory.getAction());
				alertHistoryElements.add(alertHistoryElement);
			}
		}
		return alertHistoryElements;
	}

	/**
	 * Returns local midnight of the given day. A null, empty or unreadable input falls back to a
	 * fixed early date, so a filter with no start matches everything from then on.
	 */
	public static long getStartOfDay(String startDateInput) {
		long timeInMillisec = 0;
		Date date = null;
		String startDate = startDateInput;
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		if (startDate == null || startDate.isEmpty()) {
			startDate = "01/01/1971";
		}

		logger.debug(" !!!DATE!!!  " + startDate);
		try {
			date = sdf.parse(startDate);
		} catch (ParseException e) {
			logger.trace(PARSE_EXCEPTION + e);
			logger.error(PARSE_EXCEPTION + e.getMessage());
			return getStartOfDay(null);
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		timeInMillisec = calendar.getTime().getTime();
		return timeInMillisec;
	}

	/**
	 * Formats an epoch-millisecond value as MM/dd/yyyy HH:mm:ss in the default time zone.
	 */
	private String getDate(long dateVal) {
		String date = "";
		try {
			SimpleDateFormat df2 = new SimpleDateFormat(
					"MM/dd/yyyy HH:mm:ss");
			Date dateD = new Date(dateVal);
			date = df2.format(dateD);
		} catch (NumberFormatException e) {
			logger.trace(" NumberFormatException  :" + e);
			logger.error(" NumberFormatException  :" + e.getMessage());
		}
		return date;
	}
	
	/**
	 * Returns the last millisecond of the given day in local time. Unlike getStartOfDay, a null,
	 * empty or unreadable input gives the current time, so an open-ended range stops at now.
	 */
	public static long getEndOfDay(String endDate) {
		long timeInMillisec = 0;
		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		logger.debug(" !!!DATE!!!  " + endDate);
		if (endDate == null || endDate.isEmpty()) {
			return System.currentTimeMillis();
		}
		try {
			date = sdf.parse(endDate);
		} catch (ParseException e) {
			logger.trace(PARSE_EXCEPTION + e);
			logger.error(PARSE_EXCEPTION + e.getMessage());
			return System.currentTimeMillis();
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Setting 23:59:59.999 keeps the bound inclusive. On a day with no clock change it lies
		// 86,399,999 ms after the matching getStartOfDay value.
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		timeInMillisec = calendar.getTime().getTime();
		return timeInMillisec;
	}

	@Override
	public void addFileToTable(SearchIndex searchIndex, String cloudName) {
		// The cloud name is written onto the caller's object before it is stored, so the
		// SearchIndex passed in is changed.
		searchIndex.setCloudName(cloudName);
		searchIndexDao.addFileToBeIndexed(searchIndex);
	}

	@Override
	public void addFilesToTable(List<SearchIndex> searchIndexs,
			String cloudName) {
		// Each entry gets the same cloud name and is stored with its own DAO call. An empty list
		// stores nothing.
		for(SearchIndex searchIndex : searchIndexs) {
			searchIndex.setCloudName(cloudName);
			searchIndexDao.addFileToBeIndexed(searchIndex);
		}		
	}

}
