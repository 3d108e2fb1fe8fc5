package com.zallavia.cloud.security.service.impl;

import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.element.OktaUserElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.User;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.util.StringUtils;

/**
 * Base of the identity-provider services: the provider-specific user checks and group reads that each
 * subclass implements, and the creation of a user that a provider vouches for.
 */
public abstract class UserValidateService {

	private static final Logger logger = LogManager.getLogger(UserValidateService.class);

	/** Status of the BaseException thrown when the user already exists. */
	private static final int USER_EXISTS = 1200;

	/** Whether the provider knows the user (and, with group mappings, has the user in a mapped group). */
	public abstract boolean isAADUserValid(String userName, int cloudId, IdentityProviderSettings workspaceSettings);

	/** The users of the provider group with this id. */
	public abstract List<OktaUserElement> getUsersFromOktagroup(int cloudId, IdentityProviderSettings aadCredentials,
			String groupID);

	/**
	 * Stores a new active user from the element and returns it as stored. A user signing in through an
	 * identity provider (directoryUser) is not a local user. Throws a BaseException with status 1200
	 * when a user with this name or AAD login id already exists, and with status 400 for an element
	 * without a user name.
	 */
	protected UserElement createUser(int cloudId, String cloudName, UserElement userElement, boolean directoryUser,
			UserDao userDao) {
		if (userElement == null || !StringUtils.hasText(userElement.getUserName())) {
			throw new BaseException("User name not found.", 400);
		}
		String userName = userElement.getUserName().trim();
		if (userDao.getUserByUserNameOrAADLoginId(cloudId, userName) != null) {
			logger.debug("user already exists: " + userName);
			throw new BaseException("User already exists", USER_EXISTS);
		}
		User user = new User();
		BeanUtils.copyProperties(userElement, user);
		String now = String.valueOf(System.currentTimeMillis());
		user.setUserName(userName);
		user.setUserNameLowerCase(userName.toLowerCase());
		user.setActive(true);
		user.setDeleted(false);
		user.setLocalUser(!directoryUser);
		if (!StringUtils.hasText(user.getCreatedTimestamp())) {
			user.setCreatedTimestamp(now);
		}
		user.setLastModifiedTimestamp(now);
		User saved = userDao.saveUser(cloudId, cloudName, user);
		UserElement created = new UserElement();
		BeanUtils.copyProperties(saved, created);
		logger.debug("created user " + userName + " in cloud " + cloudId);
		return created;
	}
}
