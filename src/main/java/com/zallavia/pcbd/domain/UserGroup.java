package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Membership of a user in a group.
 */
@Document
public class UserGroup {
	private User user;
	private Group group;

	public User getUser() {
		return user;
	}
}
