/*
 * Carries one audit entry for MongoDB storage; every field except the action type is write-only
 * from Java, set through setters and never read back in this class.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Audit record of an action done by a user on an object, with the action type code and time.
 */
@Document
public class AuditHistory {
	/**
	 * A numeric code kept alongside the free-text action; the setter stores any int without
	 * checking it against a set of known codes.
	 */
	private int actionType;
	private String action;
	private String actionByUserName;
	private String actionOnObject;
	private String actionUsingObject;
	private String mcName;
	/**
	 * Defaults to false, so an entry saved without calling setMiniCloud records false even when
	 * mcName is set.
	 */
	private boolean miniCloud;
	private long timestamp;

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setActionByUserName(String actionByUserName) {
		this.actionByUserName = actionByUserName;
	}

	public void setActionOnObject(String actionOnObject) {
		this.actionOnObject = actionOnObject;
	}

	public void setActionUsingObject(String actionUsingObject) {
		this.actionUsingObject = actionUsingObject;
	}

	public void setMcName(String mcName) {
		this.mcName = mcName;
	}

	public void setMiniCloud(boolean miniCloud) {
		this.miniCloud = miniCloud;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
