package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.User;

/**
 * The authorization tokens issued to users' devices, kept in the cloud's own database; a token's
 * uniqueId is the UUID of the device it was issued to.
 */
@Repository("authorizationDao")
public class AuthorizationDao extends BaseDao {

	private static final Logger logger = LogManager.getLogger(AuthorizationDao.class);

	private static final String UNIQUE_ID = "uniqueId";

	private static final Sort NEWEST_FIRST = Sort.by(Sort.Direction.DESC, "modifiedTime");

	/** The newest token issued to the device with this UUID, or null. */
	public AuthorizationTokens getAuthorizationTokenForDevice(int cloudId, String cloudName, String deviceUUID) {
		return cloud(cloudId).findOne(query(where(UNIQUE_ID).is(deviceUUID))
				.with(Sort.by(Sort.Direction.DESC, "modifiedTime")), AuthorizationTokens.class);
	}

	/** Removes the given token record (matched by its token value and device UUID). */
	public void deleteRowFromTable(int cloudId, String cloudName, AuthorizationTokens authorizationTokens) {
		if (authorizationTokens == null) {
			return;
		}
		cloud(cloudId).remove(query(where("token").is(authorizationTokens.getToken()).and(UNIQUE_ID)
				.is(authorizationTokens.getUniqueId())), AuthorizationTokens.class);
	}

	/** Removes every token issued to the user. */
	public void deleteAllTokensForUser(int cloudId, String cloudName, User user) {
		Criteria byUser = userCriteria(user);
		if (byUser == null) {
			logger.debug("No user given, no tokens removed");
			return;
		}
		cloud(cloudId).remove(query(byUser), AuthorizationTokens.class);
	}

	/** Removes the tokens issued to the user for the device with this UUID. */
	public void deleteAuthTokenByUserAndUniqueID(int cloudId, User user, String uniqueId) {
		Criteria byUser = userCriteria(user);
		if (byUser == null) {
			logger.debug("No user given, no token removed for " + uniqueId);
			return;
		}
		cloud(cloudId).remove(query(byUser.and(UNIQUE_ID).is(uniqueId)), AuthorizationTokens.class);
	}

	/** The stored record of this token value, or null. */
	public AuthorizationTokens getTokenDetailsForToken(int cloudId, String cloudName, String token) {
		if (token == null) {
			return null;
		}
		return cloud(cloudId).findOne(query(where("token").is(token)), AuthorizationTokens.class);
	}

	/** Every token issued to the user with this name (ignoring case), newest first. */
	public List<AuthorizationTokens> getAuthorizationTokensForUserName(int cloudId, String userName) {
		if (userName == null) {
			return new ArrayList<>();
		}
		return cloud(cloudId).find(query(userNameIs(userName)).with(NEWEST_FIRST), AuthorizationTokens.class);
	}

	/** The newest token of the user with this name (ignoring case) that is bound to no device, or null. */
	public AuthorizationTokens getUserTokenForUserName(int cloudId, String userName) {
		if (userName == null) {
			return null;
		}
		return cloud(cloudId).findOne(query(userNameIs(userName).and(UNIQUE_ID).is(null)).with(NEWEST_FIRST),
				AuthorizationTokens.class);
	}

	/** The user's tokens of this client type that are bound to a device, newest first. */
	public List<AuthorizationTokens> getDeviceTokensForUser(int cloudId, User user, int clientType) {
		Criteria byUser = userCriteria(user);
		if (byUser == null) {
			return new ArrayList<>();
		}
		return cloud(cloudId).find(query(byUser.and("clientType").is(clientType).and(UNIQUE_ID).ne(null))
				.with(NEWEST_FIRST), AuthorizationTokens.class);
	}

	/** Stores the token; a token bound to a device replaces the tokens stored before for that device. */
	public void saveToken(int cloudId, String cloudName, AuthorizationTokens authorizationTokens) {
		if (authorizationTokens.getUniqueId() != null) {
			cloud(cloudId).remove(query(where(UNIQUE_ID).is(authorizationTokens.getUniqueId())),
					AuthorizationTokens.class);
		}
		cloud(cloudId).insert(authorizationTokens);
	}

	private static Criteria userNameIs(String userName) {
		return where("user.userName").regex(exactIgnoreCase(userName));
	}

	private static Criteria userCriteria(User user) {
		if (user == null) {
			return null;
		}
		if (user.getUserId() != null) {
			return where("user.userId").is(user.getUserId());
		}
		if (user.getUserName() != null) {
			return where("user.userName").is(user.getUserName());
		}
		return null;
	}
}
