/*
 * Names a group with an ObjectId key. The name is settable, but the id has no setter, so it comes
 * only from insert or load.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A group of users.
 */
@Document
public class Group {
	private String groupName;
	@Id
	private ObjectId id;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public ObjectId getId() {
		return id;
	}
}
