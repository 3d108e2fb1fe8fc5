package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Office 365 account left out of backup.
 */
@Document
public class O365BlackListUser {
	private String userName;
}
