/*
 * Holds one alert record that Spring Data MongoDB stores in its own collection. The user and
 * device it concerns are embedded as subdocuments, because neither field carries @DBRef.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Alert raised for a user's device (device limit reached, device decoupled), with its time window.
 */
@Document
public class AlertHistory {
	private String action;
	/**
	 * Both timestamps default to 0 when unset or absent from a stored document, and this class
	 * does not check that the end is at or after the start.
	 */
	private long batchEndTimestamp;
	private long batchStartTimestamp;
	private Device device;
	private User user;
	/**
	 * Has a setter but no getter in this class, so Java callers can set it but cannot read it back
	 * through this type.
	 */
	private String jobType;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public long getBatchEndTimestamp() {
		return batchEndTimestamp;
	}

	public void setBatchEndTimestamp(long batchEndTimestamp) {
		this.batchEndTimestamp = batchEndTimestamp;
	}

	public long getBatchStartTimestamp() {
		return batchStartTimestamp;
	}

	public void setBatchStartTimestamp(long batchStartTimestamp) {
		this.batchStartTimestamp = batchStartTimestamp;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}
}
