package com.zallavia.pcbd.domain;

import java.util.List;

/**
 * Window in which a policy allows no backup.
 */
public class NoBkpSchedule {
	private String backupType;
	private List<Integer> dayArray;

	public String getBackupType() {
		return backupType;
	}

	public List<Integer> getDayArray() {
		return dayArray;
	}
}
