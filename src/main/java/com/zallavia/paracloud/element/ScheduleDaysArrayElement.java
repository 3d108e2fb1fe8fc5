package com.zallavia.paracloud.element;

/**
 * A day of a policy schedule.
 */
public class ScheduleDaysArrayElement {
	private Integer day;

	public Integer getDay() {
		return day;
	}

	public void setDay(Integer day) {
		this.day = day;
	}
}
