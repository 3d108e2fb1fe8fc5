package com.zallavia.bluvault.udc.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.zallavia.paracloud.element.AADAuthorizationTokenElement;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.AADUserNamesList;
import com.zallavia.paracloud.element.IdentityProviderSettingsElement;
import com.zallavia.pcbd.domain.AADAuthorizationToken;
import com.zallavia.pcbd.domain.Cloud;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

/**
 * Operations for identity provider credentials, tokens, and syncing users and groups.
 */
public interface AADManagementService {
	IdentityProviderSettingsElement getAADCredentials(int TenantId);

	boolean saveAADCredentials(Cloud tenant,
			IdentityProviderSettingsElement reqIdentityProviderSettingsElement, String identityProviderType);

	AADAuthorizationTokenElement saveAADAuthorizationtoken(int tenantId,
			AADAuthorizationTokenElement aadAuthorizationTokenElement);

	/**
	 * Returns Object, so callers must check the runtime type before use.
	 */
	public Object getAADUser(Cloud cloud, String username, String accessToken);

	public List<AADUserElement> getAADUsersFromUserNames(Cloud cloud, AADUserNamesList userNameslist);

	/**
	 * Gets a fresh access token and stores it, returning the updated token record.
	 */
	AADAuthorizationToken getAccessTokenAndUpdateInDB(int tenantId, AADAuthorizationToken aadAuthorizationToken);

	AADUserElement getAADUsersFromUserName(int tenantId, String userName);

	/**
	 * Also see getAADUsersFromUserName, which takes a tenant id instead of a Cloud.
	 */
	AADUserElement getAADUserFromUserName(Cloud tentant, String userName);

	void synUserAttributes(Cloud tenant);

	AADUserElement getAADUserFromUserNameToSync(Cloud tenant, String userName);

	boolean checkTokenExpired(int tenantId);

	/**
	 * When isNewTokenReq is true a new token is asked for rather than reusing a stored one.
	 */
	AADUserElement getAADUserByCode(String tenantCode, Cloud tenant, boolean isNewTokenReq, String redirectUri,
			String identityProviderType);

	/**
	 * Errors in reading the token response come out as IOException or Jackson parse or mapping
	 * exceptions.
	 */
	public AADUserElement getAADUserByAccessToken(int cloudId, String accessToken)
			throws IOException, JsonParseException, JsonMappingException;

	AADAuthorizationToken getAADAuthorizationToken(int tenantId);

	List<IdentityProviderSettingsElement> getAllAADCredentials(int cloudId);

	/**
	 * Credentials are stored per cloud and identity provider type, so one cloud can hold several.
	 */
	IdentityProviderSettingsElement getAADCredentials(int cloudId, String identityProviderType);

	void deleteAADCredentials(int cloudId, String identityProviderType);

	void syncNewUserAttributes(Cloud cloud);

	/**
	 * Takes the client id and secret directly instead of reading stored credentials.
	 */
	AADUserElement getNewAADUserFromUserName(String userName, String tenantId, String clientId, String clientSecret,
			int cloudId);

	String getTenantIdForGraphAADUsersFromUserNames(Cloud cloud, String userName);

	public List<AADUserElement> getGraphAADUsersFromUserNames(Cloud cloud, AADUserNamesList userNameslist);

	void syncGmailGroups(Cloud cloud);

	IdentityProviderSettingsElement getCrashPlanCredentials(int cloudId);

	public boolean saveServiceAccountFileInDb(int cloudId, String serviceAccountFile, String fileName);

	void syncOktaGroups(Cloud cloud);

	void syncOneLoginGroups(Cloud cloud);

	/**
	 * Returns the raw JSON of the user, not a mapped element.
	 */
	JSONObject getMSPUserByCodeAndType(String tenantCode, Cloud tenant, boolean isNewTokenReq, String redirectUri,
			String identityProviderType, String code, String resourceId);

	JSONObject getGoogleUserByCode(String tenantCode, Cloud tenant, String redirectUri);

}
