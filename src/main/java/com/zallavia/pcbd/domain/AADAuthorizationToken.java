/*
 * Mutable holder of an access token, a refresh token and a user principal, mapped as a MongoDB
 * document keyed by an ObjectId.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Azure AD access and refresh token pair stored for a cloud, with the principal it was issued to.
 */
@Document
public class AADAuthorizationToken {
	/**
	 * With no field mapping given, the stored keys follow these underscored field names, such as
	 * access_token.
	 */
	private String access_token;
	private String refresh_token;
	private String user_principal;
	/**
	 * Mapped as the document's _id; it stays null until a save assigns one.
	 */
	@Id
	private ObjectId id;

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public void setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}

	public String getUser_principal() {
		return user_principal;
	}

	public void setUser_principal(String user_principal) {
		this.user_principal = user_principal;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}
}
