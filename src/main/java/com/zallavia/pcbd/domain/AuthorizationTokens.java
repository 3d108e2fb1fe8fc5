/*
 * Maps one issued token to MongoDB, tying the token string and a unique id to an embedded user, a
 * client type code and the two time values needed to judge its age.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Session token issued to a user for a device or client, with its client type and validity.
 */
@Document
public class AuthorizationTokens {
	private String token;
	private String uniqueId;
	private User user;
	private int clientType;
	private long modifiedTime;
	/**
	 * Stored next to modifiedTime, but this class computes no expiry from the two; the setter
	 * accepts any int, including 0 or negatives.
	 */
	private int validitoryPeriod;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public int getClientType() {
		return clientType;
	}

	public void setClientType(int clientType) {
		this.clientType = clientType;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public int getValiditoryPeriod() {
		return validitoryPeriod;
	}

	public void setValiditoryPeriod(int validitoryPeriod) {
		this.validitoryPeriod = validitoryPeriod;
	}
}
