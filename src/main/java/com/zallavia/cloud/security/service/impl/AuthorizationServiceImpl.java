/*
 * The three validateToken overloads all lead to check, which runs its tests in a fixed order:
 * unknown token, expiry, missing or deleted owner, name mismatch, blocked owner. The first test
 * that fails decides the code. The other methods are thin lookups and saves over AuthorizationDao,
 * with devices confirmed through DeviceDao and owners loaded through UserDao.
 */
package com.zallavia.cloud.security.service.impl;

import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.pcbd.dao.AuthorizationDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Tokens kept through AuthorizationDao in the cloud's own database. A token's validitoryPeriod is
 * its lifetime in minutes from its modifiedTime; zero or less (the -10 that login stores) means it
 * stays valid until it is replaced or removed. A valid token also needs its user to exist, not be
 * deleted, and be active.
 */
@Service
public class AuthorizationServiceImpl implements AuthorizationService {

	private static final Logger logger = LogManager.getLogger(AuthorizationServiceImpl.class);

	private static final int TOKEN_VALID = 0;
	private static final int UNAUTHORIZED = 1;
	private static final int TOKEN_EXPIRED = 2;
	private static final int MULTIPLE_USER_LOGIN = 3;
	private static final int USER_BLOCKED = 4;
	private static final int BAD_REQUEST = 5;

	/** The validity period login gives a token: no expiry. */
	private static final int NO_EXPIRY = -10;

	@Resource
	private AuthorizationDao authorizationDao;

	@Resource
	private UserDao userDao;

	@Resource
	private DeviceDao deviceDao;

	@Override
	public int validateToken(int cloudId, String cloudName, String token, String userName) {
		if (!StringUtils.hasText(token)) {
			return UNAUTHORIZED;
		}
		return check(cloudId, cloudName, authorizationDao.getTokenDetailsForToken(cloudId, cloudName, token),
				userName, null);
	}

	@Override
	public int validateToken(int cloudId, String cloudName, String token, User user, String userName) {
		// The user is tested before the token, so a null user with a blank token gives 5, not 1.
		if (user == null) {
			return BAD_REQUEST;
		}
		if (!StringUtils.hasText(token)) {
			return UNAUTHORIZED;
		}
		return check(cloudId, cloudName, authorizationDao.getTokenDetailsForToken(cloudId, cloudName, token),
				userName, user);
	}

	@Override
	public int validateToken(int cloudId, String cloudName, AuthorizationTokens token, String userName) {
		// Only the record's token value is used, and it is looked up again in the store, so the
		// expiry and user set on the passed record are ignored.
		return token == null ? UNAUTHORIZED : validateToken(cloudId, cloudName, token.getToken(), userName);
	}

	/**
	 * The status of a stored token for the named user; on success the stored user is copied into
	 * target when one is given.
	 */
	private int check(int cloudId, String cloudName, AuthorizationTokens stored, String userName, User target) {
		if (stored == null || stored.getUser() == null || stored.getUser().getUserName() == null) {
			logger.debug("unknown token for cloud " + cloudId);
			return UNAUTHORIZED;
		}
		// Expiry is tested before the owner is loaded, so an expired token of a deleted user gives
		// 2, not 1.
		if (isExpired(stored)) {
			return TOKEN_EXPIRED;
		}
		User owner = userDao.getUserInfoByName(cloudId, cloudName, stored.getUser().getUserName());
		if (owner == null || owner.isDeleted()) {
			return UNAUTHORIZED;
		}
		if (StringUtils.hasText(userName) && !userName.equalsIgnoreCase(owner.getUserName())
				&& !userName.equalsIgnoreCase(owner.getAadLoginId())
				&& !userName.equalsIgnoreCase(owner.getEmailId())) {
			logger.debug("token of " + owner.getUserName() + " presented for " + userName);
			return MULTIPLE_USER_LOGIN;
		}
		// This test comes after the name test, so a blocked owner asked for under another user's
		// name gives 3, not 4.
		if (!owner.isActive() || owner.isSuspended()) {
			return USER_BLOCKED;
		}
		if (target != null) {
			// Copying happens only after every test has passed, so on any failure target is left
			// untouched.
			BeanUtils.copyProperties(owner, target);
		}
		return TOKEN_VALID;
	}

	static boolean isExpired(AuthorizationTokens token) {
		if (token.getValiditoryPeriod() <= 0) {
			return false;
		}
		// With modifiedTime 1,000,000 ms and a period of 30, expiresAt is 1,000,000 + 1,800,000 =
		// 2,800,000, and the token counts as expired only once the clock is strictly past that.
		long expiresAt = token.getModifiedTime() + TimeUnit.MINUTES.toMillis(token.getValiditoryPeriod());
		return System.currentTimeMillis() > expiresAt;
	}

	@Override
	public AuthorizationTokens getTokenDetailsForToken(int cloudId, String cloudName, String token) {
		return authorizationDao.getTokenDetailsForToken(cloudId, cloudName, token);
	}

	@Override
	public AuthorizationTokens getAuthorizationTokenForDeviceUUID(int cloudId, String cloudName, String deviceUUID) {
		if (!StringUtils.hasText(deviceUUID)) {
			return null;
		}
		return authorizationDao.getAuthorizationTokenForDevice(cloudId, cloudName, deviceUUID);
	}

	@Override
	public AuthorizationTokens getAuthorizationTokenForUserName(int cloudId, String cloudName, String userName) {
		return authorizationDao.getUserTokenForUserName(cloudId, userName);
	}

	@Override
	public List<AuthorizationTokens> getAuthorizationTokensForUserName(int cloudId, String cloudName,
			String userName) {
		return authorizationDao.getAuthorizationTokensForUserName(cloudId, userName);
	}

	@Override
	public List<AuthorizationTokens> getLatestTokensByUserAndClientTypeForRegisterdDevices(int cloudId,
			String cloudName, User user, int clientType, Cloud cloud) {
		// With a null cloud the limit is 0, so the loop breaks at once and the empty list is
		// returned, since 0 < 0 is false.
		long allowed = cloud == null ? 0 : cloud.getNoOfDevicesAllowed();
		List<AuthorizationTokens> registered = new ArrayList<>();
		for (AuthorizationTokens token : authorizationDao.getDeviceTokensForUser(cloudId, user, clientType)) {
			// Tokens whose device is gone are skipped without being counted. With a limit of 2 and
			// tokens A (device gone), B and C, the result is [B, C].
			if (registered.size() >= allowed) {
				break;
			}
			if (deviceDao.getDeviceInfoByUUID(cloudId, cloudName, token.getUniqueId()) != null) {
				registered.add(token);
			}
		}
		return registered.size() < allowed ? null : registered;
	}

	@Override
	public void addTokenByUser(int cloudId, String cloudName, String token, String userName, int clientType) {
		User user = userDao.getUserInfoByName(cloudId, cloudName, userName);
		// An unknown user name still gets a token, tied to a new User that holds only that name.
		if (user == null) {
			user = new User();
			user.setUserName(userName);
		}
		AuthorizationTokens authorizationTokens = new AuthorizationTokens();
		authorizationTokens.setToken(token);
		authorizationTokens.setUser(user);
		authorizationTokens.setClientType(clientType);
		authorizationTokens.setModifiedTime(System.currentTimeMillis());
		authorizationTokens.setValiditoryPeriod(NO_EXPIRY);
		authorizationDao.saveToken(cloudId, cloudName, authorizationTokens);
	}

	@Override
	public void addTokenOrUpdate(int cloudId, String cloudName, AuthorizationTokens authorizationTokens) {
		if (authorizationTokens == null || !StringUtils.hasText(authorizationTokens.getToken())) {
			logger.debug("no token to store for cloud " + cloudId);
			return;
		}
		authorizationDao.saveToken(cloudId, cloudName, authorizationTokens);
	}
}
