package com.zallavia.paracloud.element;

public class ScheduleDaysArrayElement {
	private Integer day;

	public void setDay(Integer day) {
		this.day = day;
	}
}
