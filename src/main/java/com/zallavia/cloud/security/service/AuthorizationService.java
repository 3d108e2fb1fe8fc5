package com.zallavia.cloud.security.service;

import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;

import java.util.List;

/**
 * Issues, stores and checks the session tokens that devices and users receive at login.
 * <p>
 * validateToken answers 0 valid, 1 unauthorized, 2 token expired, 3 multiple user login (the token
 * belongs to a user other than the one named in the request), 4 user blocked, 5 bad request.
 */
public interface AuthorizationService {

	int validateToken(int cloudId, String cloudName, String token, String userName);

	/**
	 * As above; when the token is valid, the stored details of its user are copied into the given
	 * user. A null user is a bad request.
	 */
	int validateToken(int cloudId, String cloudName, String token, User user, String userName);

	/** Checks a token record against the stored one with the same token value. */
	int validateToken(int cloudId, String cloudName, AuthorizationTokens token, String userName);

	/** The stored record of the token, or null. */
	AuthorizationTokens getTokenDetailsForToken(int cloudId, String cloudName, String token);

	/** The token issued to the device with this UUID, or null. */
	AuthorizationTokens getAuthorizationTokenForDeviceUUID(int cloudId, String cloudName, String deviceUUID);

	/** The user's own token (one not bound to a device), or null. */
	AuthorizationTokens getAuthorizationTokenForUserName(int cloudId, String cloudName, String userName);

	/** Every token issued to the user, device tokens included, newest first. */
	List<AuthorizationTokens> getAuthorizationTokensForUserName(int cloudId, String cloudName, String userName);

	/**
	 * The user's newest device tokens of this client type whose devices are still registered, as many
	 * as the cloud allows devices per user; null while the user has fewer devices than allowed.
	 */
	List<AuthorizationTokens> getLatestTokensByUserAndClientTypeForRegisterdDevices(int cloudId, String cloudName,
			User user, int clientType, Cloud cloud);

	/** Stores a token for the user, not bound to any device. */
	void addTokenByUser(int cloudId, String cloudName, String token, String userName, int clientType);

	/** Stores the token; a device token replaces the token stored before for the same device. */
	void addTokenOrUpdate(int cloudId, String cloudName, AuthorizationTokens authorizationTokens);
}
