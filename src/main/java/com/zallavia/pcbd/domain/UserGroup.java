package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Membership of a user in a group.
 */
@Document
public class UserGroup {
	private User user;

	public User getUser() {
		return user;
	}
}
