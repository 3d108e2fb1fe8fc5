/*
 * Authenticates and looks up users in a cloud's LDAP directory in two steps. A service context,
 * bound with the configured bind DN or anonymously, searches for exactly one entry matching the
 * user name; authenticate then checks the password by a separate simple bind as that entry's DN,
 * while person copies the entry's attributes into a Person. Group membership, used for the licence
 * and for adGroupType, comes from the entry's memberOf values plus a group search, compared by
 * lowercased common name with the cloud's two stored group names. Each public method opens and
 * closes its own contexts, and a NamingException gives false or null rather than being thrown.
 */
package com.zallavia.mt.service.impl;

import com.zallavia.mt.service.LdapService;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.Person;

import jakarta.annotation.Resource;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * LDAP over JNDI. The directory of a cloud is given by the settings ldap.url, ldap.base-dn and,
 * for a directory that does not allow anonymous searches, ldap.bind-dn and ldap.bind-password;
 * ldap.user-filter ({0} is the user name) picks the user's entry. Each setting can be given for one
 * cloud as ldap.&lt;cloudId&gt;.&lt;setting&gt;. The backup and sync groups are the cloud's stored
 * properties emailBkpGroupName and emailSyncGroupName, matched by group common name, through the user's
 * memberOf values and the groups that list the user as member, uniqueMember or memberUid.
 */
@Service
public class LdapServiceImpl implements LdapService {

	private static final Logger logger = LogManager.getLogger(LdapServiceImpl.class);

	/**
	 * {0} is filled with the trimmed user name as a filter argument of search, which escapes it;
	 * the user may sign in with uid, sAMAccountName, userPrincipalName or mail.
	 */
	private static final String DEFAULT_USER_FILTER =
			"(|(uid={0})(sAMAccountName={0})(userPrincipalName={0})(mail={0}))";
	/**
	 * {0} is the user's full DN for member and uniqueMember, {1} the bare uid for memberUid
	 * groups, which hold names rather than DNs.
	 */
	private static final String GROUP_FILTER = "(|(member={0})(uniqueMember={0})(memberUid={1}))";
	/**
	 * Only these attributes are fetched with the entry; an attribute read later from it, such as
	 * memberOf or the lock flags, must be listed here or it reads as absent.
	 */
	private static final String[] USER_ATTRIBUTES = { "uid", "sAMAccountName", "userPrincipalName", "mail",
			"displayName", "cn", "memberOf", "userAccountControl", "pwdAccountLockedTime", "nsAccountLock" };
	/** Active Directory's userAccountControl flag of a disabled account. */
	private static final int ACCOUNT_DISABLE = 0x2;
	private static final String TIMEOUT_MILLIS = "15000";

	private static final String LICENCE_BACKUP_SYNC = "Bkp-Sync";
	private static final String LICENCE_BACKUP = "Bkp";
	private static final String LICENCE_SYNC = "Sync";

	/**
	 * Source of the ldap.* settings, read through setting each time a connection is built.
	 */
	@Resource
	private Environment environment;

	@Resource
	private CloudDao cloudDao;

	@Override
	public Object[] authenticate(int cloudId, String userName, String password) {
		// A blank user name or password fails before any connection; with an empty password a
		// simple bind can be taken by the server as an anonymous bind.
		if (!StringUtils.hasText(userName) || !StringUtils.hasText(password)) {
			return new Object[] { Boolean.FALSE, "" };
		}
		DirContext service = null;
		try {
			service = serviceContext(cloudId);
			// The search runs as the service identity, since the user's DN is not known until the
			// entry is found.
			SearchResult entry = findUser(cloudId, service, userName);
			if (entry == null) {
				logger.debug("no directory entry for " + userName);
				return new Object[] { Boolean.FALSE, "" };
			}
			// The password is checked on a second, separate context; the service context keeps its
			// own identity for the group search that follows.
			if (!bindsAs(cloudId, entry.getNameInNamespace(), password)) {
				return new Object[] { Boolean.FALSE, "" };
			}
			boolean[] groups = groups(cloudId, service, entry, userName);
			// Both groups give "Bkp-Sync", one gives "Bkp" or "Sync"; neither gives "" while
			// authentication still succeeds.
			String licence = groups[0] && groups[1] ? LICENCE_BACKUP_SYNC
					: groups[0] ? LICENCE_BACKUP : groups[1] ? LICENCE_SYNC : "";
			return new Object[] { Boolean.TRUE, licence };
		} catch (NamingException e) {
			logger.error("LDAP authentication of " + userName + " failed: " + e.getMessage());
			return new Object[] { Boolean.FALSE, "" };
		} finally {
			// Runs on every path, including the early returns.
			close(service);
		}
	}

	@Override
	public Person getPerson(int cloudId, String userName) {
		return person(cloudId, userName, false);
	}

	@Override
	public Person getPersonByUserName(int cloudId, String userName) {
		return person(cloudId, userName, true);
	}

	private Person person(int cloudId, String userName, boolean withGroupType) {
		if (!StringUtils.hasText(userName)) {
			return null;
		}
		DirContext service = null;
		try {
			service = serviceContext(cloudId);
			SearchResult entry = findUser(cloudId, service, userName);
			if (entry == null) {
				return null;
			}
			Attributes attributes = entry.getAttributes();
			Person person = new Person();
			// fullName takes the login attribute that matched, in the directory's spelling, e.g.
			// "JDoe" when "jdoe" was asked for.
			person.setFullName(loginName(attributes, userName));
			person.setEmailId(value(attributes, "mail"));
			String displayName = value(attributes, "displayName");
			person.setDisplayName(displayName != null ? displayName : value(attributes, "cn"));
			// The first ou from the entry upwards, e.g. "Sales" for
			// cn=John,ou=Sales,ou=Staff,dc=example,dc=com.
			person.setOrganizationalUnit(organizationalUnit(entry.getNameInNamespace()));
			person.setAccountStatus(isEnabled(attributes));
			if (withGroupType) {
				boolean[] groups = groups(cloudId, service, entry, userName);
				person.setAdGroupType(groups[0] && groups[1] ? "both" : groups[0] ? "backup" : groups[1] ? "sync" : null);
			}
			return person;
		} catch (NamingException e) {
			logger.error("LDAP lookup of " + userName + " failed: " + e.getMessage());
			return null;
		} finally {
			close(service);
		}
	}

	private String setting(int cloudId, String name) {
		// A cloud-specific key such as ldap.7.url wins when it has text; otherwise the shared
		// ldap.url, which may be null and is not trimmed.
		String value = environment.getProperty("ldap." + cloudId + "." + name);
		return StringUtils.hasText(value) ? value.trim() : environment.getProperty("ldap." + name);
	}

	private Hashtable<String, String> connection(int cloudId) throws NamingException {
		String url = setting(cloudId, "url");
		if (!StringUtils.hasText(url)) {
			// A missing URL is raised as NamingException so the public methods end in their usual
			// failure result.
			throw new NamingException("No LDAP directory configured for cloud " + cloudId);
		}
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url.trim());
		env.put(Context.REFERRAL, "ignore");
		env.put("com.sun.jndi.ldap.connect.timeout", TIMEOUT_MILLIS);
		env.put("com.sun.jndi.ldap.read.timeout", TIMEOUT_MILLIS);
		return env;
	}

	private DirContext serviceContext(int cloudId) throws NamingException {
		Hashtable<String, String> env = connection(cloudId);
		String bindDn = setting(cloudId, "bind-dn");
		if (StringUtils.hasText(bindDn)) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, bindDn);
			String bindPassword = setting(cloudId, "bind-password");
			// A null bind password is sent as an empty credential.
			env.put(Context.SECURITY_CREDENTIALS, bindPassword == null ? "" : bindPassword);
		} else {
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		}
		return new InitialDirContext(env);
	}

	private boolean bindsAs(int cloudId, String userDn, String password) throws NamingException {
		Hashtable<String, String> env = connection(cloudId);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, userDn);
		env.put(Context.SECURITY_CREDENTIALS, password);
		try {
			// Creating the context is the proof of the password; it is closed at once because
			// nothing is read through it.
			close(new InitialDirContext(env));
			return true;
		} catch (javax.naming.AuthenticationException e) {
			logger.debug("wrong credentials for " + userDn);
			return false;
		}
	}

	private SearchResult findUser(int cloudId, DirContext service, String userName) throws NamingException {
		String filter = setting(cloudId, "user-filter");
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		controls.setReturningAttributes(USER_ATTRIBUTES);
		// A limit of 2 is enough to tell one match from several; with more than one match no entry
		// is chosen and the user is treated as not found.
		controls.setCountLimit(2);
		NamingEnumeration<SearchResult> results = service.search(baseDn(cloudId),
				StringUtils.hasText(filter) ? filter : DEFAULT_USER_FILTER, new Object[] { userName.trim() }, controls);
		try {
			if (!results.hasMore()) {
				return null;
			}
			SearchResult first = results.next();
			if (results.hasMore()) {
				logger.error("more than one directory entry matches " + userName);
				return null;
			}
			return first;
		} catch (javax.naming.SizeLimitExceededException e) {
			logger.error("more than one directory entry matches " + userName);
			return null;
		} finally {
			results.close();
		}
	}

	private String baseDn(int cloudId) {
		String baseDn = setting(cloudId, "base-dn");
		// An unset base DN searches from the empty name.
		return baseDn == null ? "" : baseDn;
	}

	/** Whether the user is in the cloud's backup group ([0]) and sync group ([1]). */
	private boolean[] groups(int cloudId, DirContext service, SearchResult entry, String userName)
			throws NamingException {
		CloudProperties properties = cloudDao.getCloudProperties(cloudId);
		String backupGroup = properties == null ? null : properties.getEmailBkpGroupName();
		String syncGroup = properties == null ? null : properties.getEmailSyncGroupName();
		// With neither group name stored, no group search is made and both flags are false.
		if (!StringUtils.hasText(backupGroup) && !StringUtils.hasText(syncGroup)) {
			return new boolean[] { false, false };
		}
		Set<String> names = new HashSet<>();
		Attribute memberOf = entry.getAttributes().get("memberOf");
		if (memberOf != null) {
			NamingEnumeration<?> values = memberOf.getAll();
			while (values.hasMore()) {
				// memberOf holds group DNs; only the cn is kept, e.g. "backup users" from
				// cn=Backup Users,ou=Groups, lowercased in the root locale.
				String cn = commonName(String.valueOf(values.next()));
				if (cn != null) {
					names.add(cn.toLowerCase(Locale.ROOT));
				}
			}
		}
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		controls.setReturningAttributes(new String[] { "cn" });
		String uid = value(entry.getAttributes(), "uid");
		// The reverse search finds groups that record the user only on the group side; both
		// sources feed the same name set.
		NamingEnumeration<SearchResult> groups = service.search(baseDn(cloudId), GROUP_FILTER,
				new Object[] { entry.getNameInNamespace(), uid != null ? uid : userName.trim() }, controls);
		try {
			while (groups.hasMore()) {
				String cn = value(groups.next().getAttributes(), "cn");
				if (cn != null) {
					names.add(cn.toLowerCase(Locale.ROOT));
				}
			}
		} finally {
			groups.close();
		}
		return new boolean[] { isIn(names, backupGroup), isIn(names, syncGroup) };
	}

	private static boolean isIn(Set<String> groupNames, String group) {
		// A blank stored group never matches; the stored name is trimmed and lowercased the same
		// way as the collected names.
		return StringUtils.hasText(group) && groupNames.contains(group.trim().toLowerCase(Locale.ROOT));
	}

	/** The entry's login name that matches the name asked for, else the name asked for. */
	private static String loginName(Attributes attributes, String userName) throws NamingException {
		for (String name : new String[] { "uid", "sAMAccountName", "userPrincipalName", "mail" }) {
			String value = value(attributes, name);
			if (value != null && value.equalsIgnoreCase(userName.trim())) {
				return value;
			}
		}
		return userName.trim();
	}

	private static boolean isEnabled(Attributes attributes) throws NamingException {
		String control = value(attributes, "userAccountControl");
		if (control != null) {
			try {
				// Bit 0x2 set means disabled, e.g. 514 (512 | 2) gives false and 512 goes on to
				// the lock checks; a non-numeric value is ignored.
				if ((Integer.parseInt(control.trim()) & ACCOUNT_DISABLE) != 0) {
					return false;
				}
			} catch (NumberFormatException e) {
				logger.debug("unreadable userAccountControl " + control);
			}
		}
		// Any pwdAccountLockedTime value, or nsAccountLock "true" in any case, also counts as not
		// enabled.
		return attributes.get("pwdAccountLockedTime") == null
				&& !"true".equalsIgnoreCase(value(attributes, "nsAccountLock"));
	}

	private static String value(Attributes attributes, String name) throws NamingException {
		Attribute attribute = attributes.get(name);
		// Only the first value of a multi-valued attribute is returned.
		if (attribute == null || attribute.size() == 0 || attribute.get() == null) {
			return null;
		}
		return String.valueOf(attribute.get());
	}

	private static String organizationalUnit(String dn) {
		return rdnValue(dn, "ou");
	}

	private static String commonName(String dn) {
		return rdnValue(dn, "cn");
	}

	/** The value of the first RDN of this type, read from the entry upwards. */
	private static String rdnValue(String dn, String type) {
		try {
			LdapName name = new LdapName(dn);
			// LdapName indexes RDNs from the right (index 0 is the top, e.g. dc=com), so counting
			// down from size-1 starts at the entry's own RDN.
			for (int i = name.size() - 1; i >= 0; i--) {
				Rdn rdn = name.getRdn(i);
				if (type.equalsIgnoreCase(rdn.getType())) {
					return String.valueOf(rdn.getValue());
				}
			}
		} catch (NamingException | IllegalArgumentException e) {
			// A malformed DN yields null instead of an exception.
			logger.debug("unreadable DN " + dn);
		}
		return null;
	}

	private static void close(DirContext context) {
		if (context != null) {
			try {
				context.close();
			} catch (NamingException e) {
				// A close failure is only logged, so it cannot replace the method's result.
				logger.debug("closing LDAP context: " + e.getMessage());
			}
		}
	}
}
