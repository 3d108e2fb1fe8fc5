/*
 * Declares the identity-provider work a cloud relies on. This covers storing and reading provider
 * credentials and authorization tokens, looking up directory users by name, code or access token,
 * and syncing user attributes and groups. Most methods key on a cloud id or a Cloud object.
 */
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

public interface AADManagementService {
	IdentityProviderSettingsElement getAADCredentials(int cloudId);

	boolean saveAADCredentials(Cloud cloud,
			IdentityProviderSettingsElement aadCredentials, String currentUserName);

	AADAuthorizationTokenElement saveAADAuthorizationtoken(int cloudId,
			AADAuthorizationTokenElement aadAuthorizationTokenElement);

	/**
	 * Returns Object rather than a typed element, so callers must check the runtime type of the
	 * result.
	 */
	public Object getAADUser(Cloud cloud, String userName, String password);

	public List<AADUserElement> getAADUsersFromUserNames(Cloud cloud, AADUserNamesList aadUserNameList);

	AADAuthorizationToken getAccessTokenAndUpdateInDB(int cloudId, AADAuthorizationToken aadAuthToken);

	AADUserElement getAADUsersFromUserName(int cloudId, String userName);

	AADUserElement getAADUserFromUserName(Cloud cloud, String userName);

	void synUserAttributes(Cloud cloud);

	AADUserElement getAADUserFromUserNameToSync(Cloud cloud, String userName);

	boolean checkTokenExpired(int cloudId);

	/**
	 * When callFromPortal is true the code is exchanged with the portal's redirect URI (or the one
	 * from the request header) instead of the endpoint's.
	 */
	AADUserElement getAADUserByCode(String code, Cloud cloud, boolean callFromPortal, String redirectUrlFromHeader,
			String accessToken);

	/**
	 * Declares Jackson parse and mapping exceptions besides IOException, so callers must handle
	 * JSON that cannot be parsed or mapped.
	 */
	public AADUserElement getAADUserByAccessToken(int cloudId, String accessToken)
			throws IOException, JsonParseException, JsonMappingException;

	AADAuthorizationToken getAADAuthorizationToken(int cloudId);

	List<IdentityProviderSettingsElement> getAllAADCredentials(int cloudId);

	/**
	 * This overload also takes aadCredId, the same key deleteAADCredentials takes, to address one
	 * credential entry of a cloud.
	 */
	IdentityProviderSettingsElement getAADCredentials(int cloudId, String aadCredId);

	void deleteAADCredentials(int cloudId, String aadCredId);

	void syncNewUserAttributes(Cloud cloud);

	/**
	 * Unlike the Cloud-based lookups, this one receives the client id, secret and tenant id
	 * directly as arguments.
	 */
	AADUserElement getNewAADUserFromUserName(String userName, String clientId, String secret, String tenantId,
			int cloudId);

	String getTenantIdForGraphAADUsersFromUserNames(Cloud cloud, String userName);

	public List<AADUserElement> getGraphAADUsersFromUserNames(Cloud cloud, AADUserNamesList aadUserNameList);

	void syncGmailGroups(Cloud cloud);

	IdentityProviderSettingsElement getCrashPlanCredentials(int cloudId);

	public boolean saveServiceAccountFileInDb(int cloudId, String fileName, String filePath);

	void syncOktaGroups(Cloud cloud);

	void syncOneLoginGroups(Cloud cloud);

	/**
	 * Takes the same code, portal flag, header redirect URL and access token as getAADUserByCode,
	 * plus type and resource. It returns raw JSON instead of an AADUserElement.
	 */
	JSONObject getMSPUserByCodeAndType(String code, Cloud cloud, boolean callFromPortal, String redirectUrlFromHeader,
			String accessToken, String type, String resource);

	JSONObject getGoogleUserByCode(String code, Cloud cloud, String redirectUrlFromHeader);

}
