/*
 * Same two fields as the no-backup schedule holder, kept as a separate type. The day list is
 * shared by reference with whoever set it, and both fields start as null.
 */
package com.zallavia.paracloud.element;

import java.util.List;

/**
 * A backup schedule of a policy: backup type and days.
 */
public class BluSyncScheduleElement {
	private String backupType;
	private List<ScheduleDaysArrayElement> dayArray;

	public String getBackupType() {
		return backupType;
	}

	public void setBackupType(String backupType) {
		this.backupType = backupType;
	}

	public List<ScheduleDaysArrayElement> getDayArray() {
		return dayArray;
	}

	public void setDayArray(List<ScheduleDaysArrayElement> dayArray) {
		this.dayArray = dayArray;
	}
}
