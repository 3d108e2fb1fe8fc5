package com.zallavia.paracloud.element;

import java.util.List;

public class BluSyncScheduleElement {
	private String backupType;
	private List<ScheduleDaysArrayElement> dayArray;

	public void setBackupType(String backupType) {
		this.backupType = backupType;
	}

	public void setDayArray(List<ScheduleDaysArrayElement> dayArray) {
		this.dayArray = dayArray;
	}
}
