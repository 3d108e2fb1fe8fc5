/*
 * Stores a provider name for a cloud under an ObjectId key, with plain accessors that accept any
 * value, including null.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Credentials of the SIEM service that receives the cloud's events.
 */
@Document
public class SIEMCredentials {
	private String cloudName;
	/**
	 * Unlike RestoreEvents' id it has a setter, so a caller can choose the key before saving; left
	 * null, Spring Data MongoDB assigns one on insert.
	 */
	@Id
	private ObjectId id;
	private String provider;

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}
}
