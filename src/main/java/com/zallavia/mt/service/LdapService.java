package com.zallavia.mt.service;

import com.zallavia.pcbd.domain.Person;

/**
 * Looks users up in, and authenticates them against, a cloud's LDAP / Active Directory directory.
 */
public interface LdapService {

	/**
	 * Binds as the user with the password. Returns { Boolean authenticated, String licence }, the licence
	 * being "Bkp-Sync", "Bkp" or "Sync" by the user's membership of the cloud's backup and sync groups,
	 * or "" when the user is in neither.
	 */
	Object[] authenticate(int cloudId, String userName, String password);

	/** The directory entry of the user, or null. */
	Person getPerson(int cloudId, String userName);

	/**
	 * As getPerson, with adGroupType set from the user's groups: "backup", "sync", "both", or null when
	 * the user is in neither of the cloud's backup and sync groups.
	 */
	Person getPersonByUserName(int cloudId, String userName);
}
