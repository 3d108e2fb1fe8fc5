/*
 * Holds one user-to-mini-cloud pair as two ObjectId references; nothing in this class checks that
 * either id points at an existing document.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Access of a user to a mini cloud.
 */
@Document
public class UserCloudAccessControl {
	private ObjectId miniCloudFK;
	private ObjectId userFK;

	public ObjectId getMiniCloudFK() {
		return miniCloudFK;
	}

	public void setMiniCloudFK(ObjectId miniCloudFK) {
		this.miniCloudFK = miniCloudFK;
	}

	public ObjectId getUserFK() {
		return userFK;
	}

	public void setUserFK(ObjectId userFK) {
		this.userFK = userFK;
	}
}
