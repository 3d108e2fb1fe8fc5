/*
 * Holds one device-to-user pair as two ObjectId references; nothing in this class checks that
 * either id matches a stored device or user.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Ownership of a device by a user.
 */
@Document
public class UserDeviceAccessControl {
	private ObjectId deviceFK;
	private ObjectId userFK;

	public ObjectId getDeviceFK() {
		return deviceFK;
	}

	public void setDeviceFK(ObjectId deviceFK) {
		this.deviceFK = deviceFK;
	}

	public ObjectId getUserFK() {
		return userFK;
	}

	public void setUserFK(ObjectId userFK) {
		this.userFK = userFK;
	}
}
