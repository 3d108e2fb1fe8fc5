package com.zallavia.pcbd.domain;

import java.util.List;

/**
 * Backup schedule of a policy: backup type, days and time.
 */
public class Schedule {
	private String backupType;
	private List<Integer> dayArray;
	private String scheduleName;
	private String time;

	public String getBackupType() {
		return backupType;
	}

	public List<Integer> getDayArray() {
		return dayArray;
	}

	public String getScheduleName() {
		return scheduleName;
	}

	public String getTime() {
		return time;
	}
}
