package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.mapping.MongoPersistentEntity;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.FailedLogin;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PstBatch;
import com.zallavia.pcbd.domain.PstBatchDetail;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcsd.domain.SyncPolicy;

/**
 * The users of a cloud, kept in the cloud's own database, with the lookups the services need (by
 * name, ignoring case, by id, e-mail or role), the licence seat counts, and the records written on a
 * user's behalf (audit entries, failed logins, policies by name). PST batches have no cloud and live in
 * the main database.
 */
@Repository("userDao")
public class UserDao extends BaseDao {

	private static final Logger logger = LogManager.getLogger(UserDao.class);

	private static final String USER_NAME = "userName";
	private static final String DELETED = "deleted";
	private static final String ACTIVE = "active";
	private static final String POLICY_NAME = "policyName";

	/** SharePoint access tokens of user sites, by siteId. */
	private static final String SP_TOKEN_COLLECTION = "spToken";

	/** OneDrive tokens of devices, by deviceUUID, and Exchange mailbox tokens of users, by userName. */
	private static final String OD_TOKEN_COLLECTION = "odToken";
	private static final String MAIL_TOKEN_COLLECTION = "mailToken";

	// ---------------------------------------------------------------- single users

	/** The user with this name (ignoring case); a live record is preferred to a deleted one. */
	public User getUserByName(int cloudId, String userName) {
		if (userName == null) {
			return null;
		}
		return cloud(cloudId).findOne(query(nameIs(userName)).with(Sort.by(Sort.Direction.ASC, DELETED)),
				User.class);
	}

	/** The user, not deleted, with this name (ignoring case). */
	public User getUserInfoByName(int cloudId, String userName) {
		if (userName == null) {
			return null;
		}
		return cloud(cloudId).findOne(query(new Criteria().andOperator(nameIs(userName), notDeleted())), User.class);
	}

	public User getUserInfoByName(int cloudId, String cloudName, String userName) {
		return getUserInfoByName(cloudId, userName);
	}

	/** The user whose name (ignoring case) or AAD login id is the given name; live records first. */
	public User getUserByUserNameOrAADLoginId(int cloudId, String userName) {
		if (userName == null) {
			return null;
		}
		Criteria criteria = new Criteria().orOperator(nameIs(userName), where("aadLoginId").is(userName));
		return cloud(cloudId).findOne(query(criteria).with(Sort.by(Sort.Direction.ASC, DELETED)), User.class);
	}

	/** The user by its id (the hex string of its ObjectId); null for an unknown or malformed id. */
	public User getUserInfo(int cloudId, String userId) {
		if (userId == null || !ObjectId.isValid(userId)) {
			return null;
		}
		return cloud(cloudId).findById(new ObjectId(userId), User.class);
	}

	public User getUserInfo(int cloudId, String cloudName, String userId) {
		return getUserInfo(cloudId, userId);
	}

	/** The user, not deleted, with this e-mail address (ignoring case). */
	public User getUserDetailsForEmail(int cloudId, String email) {
		if (email == null) {
			return null;
		}
		return cloud(cloudId).findOne(query(new Criteria().andOperator(where("emailId").regex(exactIgnoreCase(email)),
				notDeleted())), User.class);
	}

	public boolean checkIfEmailAlreadyExists(int cloudId, String emailId) {
		return getUserDetailsForEmail(cloudId, emailId) != null;
	}

	/** An administrator that has server backup enabled. */
	public User getAdminUserWithServerBackupEnabled(int cloudId) {
		return cloud(cloudId).findOne(query(new Criteria().andOperator(where("admin").is(true),
				where("serverBackupEnabled").is(true), notDeleted())), User.class);
	}

	// ---------------------------------------------------------------- lists of users

	/** Every user of the cloud that is not deleted. */
	public List<User> getAllUsers(int cloudId) {
		return cloud(cloudId).find(query(notDeleted()).with(byName()), User.class);
	}

	public List<User> getAllUsers(int cloudId, String cloudName) {
		return getAllUsers(cloudId);
	}

	/** The users whose deleted flag has the given value. */
	public List<User> getAllUsers(int cloudId, String cloudName, boolean deleted) {
		return cloud(cloudId).find(query(flag(DELETED, deleted)).with(byName()), User.class);
	}

	/** The users with these ids (hex strings of their ObjectIds), whatever their state. */
	public List<User> getAllUsers(int cloudId, String cloudName, List<String> userIds) {
		return getAllUsers(cloudId, toObjectIds(userIds));
	}

	/** The users with these ids, whatever their state. */
	public List<User> getAllUsers(int cloudId, List<ObjectId> userIds) {
		if (userIds == null || userIds.isEmpty()) {
			return new ArrayList<>();
		}
		return cloud(cloudId).find(query(where("userId").in(userIds)), User.class);
	}

	public List<User> getAllActiveUsers(int cloudId) {
		return cloud(cloudId).find(query(new Criteria().andOperator(where(ACTIVE).is(true), notDeleted()))
				.with(byName()), User.class);
	}

	public List<User> getAllAdmins(int cloudId, String cloudName) {
		return cloud(cloudId).find(query(new Criteria().andOperator(where("admin").is(true), notDeleted()))
				.with(byName()), User.class);
	}

	public List<User> getAllShareEnabledActiveUsers(int cloudId, String cloudName) {
		return cloud(cloudId).find(query(new Criteria().andOperator(where("shareEnabled").is(true),
				where(ACTIVE).is(true), notDeleted())).with(byName()), User.class);
	}

	/** The deleted users among the given ids. */
	public List<User> getAllDeletedUsersById(int cloudId, String cloudName, List<ObjectId> userIds) {
		if (userIds == null || userIds.isEmpty()) {
			return new ArrayList<>();
		}
		return cloud(cloudId).find(query(where("userId").in(userIds).and(DELETED).is(true)), User.class);
	}

	/** The users, not deleted, whose names (ignoring case) are in the list. */
	public List<User> getAllUsersForNames(int cloudId, List<String> userNames) {
		List<Criteria> names = new ArrayList<>();
		if (userNames != null) {
			for (String name : userNames) {
				if (name != null) {
					names.add(nameIs(name));
				}
			}
		}
		if (names.isEmpty()) {
			return new ArrayList<>();
		}
		return cloud(cloudId).find(query(new Criteria().andOperator(new Criteria().orOperator(names), notDeleted()))
				.with(byName()), User.class);
	}

	/** The users, not deleted, whose names contain (ignoring case) any of the given strings. */
	public List<User> searchUsers(int cloudId, List<String> userNames) {
		List<Criteria> names = new ArrayList<>();
		if (userNames != null) {
			for (String name : userNames) {
				if (name != null && !name.trim().isEmpty()) {
					names.add(where(USER_NAME).regex(Pattern.compile(Pattern.quote(name.trim()),
							Pattern.CASE_INSENSITIVE)));
				}
			}
		}
		if (names.isEmpty()) {
			return Collections.emptyList();
		}
		return cloud(cloudId).find(query(new Criteria().andOperator(new Criteria().orOperator(names), notDeleted()))
				.with(byName()), User.class);
	}

	// ---------------------------------------------------------------- seat counts

	/** Users, not deleted, whose active flag has the given value. */
	public long countOfPresentUsers(int cloudId, String cloudName, boolean active) {
		return countPresent(cloudId, flag(ACTIVE, active));
	}

	/** Users, not deleted, with the given backup and active flags. */
	public long countOfPresentBackupUsers(int cloudId, String cloudName, boolean backupEnabled, boolean active) {
		return countPresent(cloudId, flag("backupEnabled", backupEnabled), flag(ACTIVE, active));
	}

	public long countOfPresentSyncUsers(int cloudId, String cloudName, boolean syncEnabled) {
		return countPresent(cloudId, flag("syncEnabled", syncEnabled));
	}

	public long countOfPresentOnedriveUsers(int cloudId, boolean onedriveBkpEnabled) {
		return countPresent(cloudId, flag("onedriveBkpEnabled", onedriveBkpEnabled));
	}

	public long countOfPresentExchangeUsers(int cloudId, boolean exchangeBkpEnabled) {
		return countPresent(cloudId, flag("exchangeBkpEnabled", exchangeBkpEnabled));
	}

	public long countOfPresentGmailBackupUsers(int cloudId, String cloudName, boolean gmailBkpEnabled) {
		return countPresent(cloudId, flag("gmailBkpEnabled", gmailBkpEnabled));
	}

	public long countOfPresentGdriveBackupUsers(int cloudId, String cloudName, boolean gdriveBkpEnabled) {
		return countPresent(cloudId, flag("gdriveBkpEnabled", gdriveBkpEnabled));
	}

	// ---------------------------------------------------------------- writes

	/** Stores the user (a new one gets its id) and returns it. */
	public User saveUser(int cloudId, String cloudName, User user) {
		if (user.getUserName() != null) {
			user.setUserNameLowerCase(user.getUserName().toLowerCase());
		}
		return cloud(cloudId).save(user);
	}

	/**
	 * Stores the changed user over its stored record (found by id, or by name when the id is not set) and
	 * returns it as stored (the save replaces the whole record); null when there is no such user.
	 */
	public User updateUser(int cloudId, String cloudName, User user) {
		if (user.getUserId() == null) {
			User existing = getUserByName(cloudId, user.getUserName());
			if (existing == null) {
				logger.debug("No user to update: " + user.getUserName());
				return null;
			}
			user.setUserId(existing.getUserId());
		}
		return saveUser(cloudId, cloudName, user);
	}

	/** Creates a SharePoint site user with this name and site id. */
	public User createUserSite(int cloudId, String userName, String siteId) {
		User user = new User();
		user.setUserName(userName);
		user.setActive(true);
		user.setSharePointBkpEnabled(true);
		user.setCreatedTimestamp(String.valueOf(System.currentTimeMillis()));
		MongoPersistentEntity<?> entity = cloud(cloudId).getConverter().getMappingContext()
				.getRequiredPersistentEntity(User.class);
		entity.getPropertyAccessor(user).setProperty(entity.getRequiredPersistentProperty("siteId"), siteId);
		return saveUser(cloudId, "", user);
	}

	/** Sets the user's active flag; a user blocked while under legal hold is marked suspended. */
	public void blockOrUnblockUser(int cloudId, String userName, boolean active, boolean underLegalHold) {
		if (userName == null) {
			return;
		}
		cloud(cloudId).updateMulti(query(nameIs(userName)),
				new Update().set(ACTIVE, active).set("suspended", !active && underLegalHold), User.class);
	}

	/** Switches off the Office 365 licences named by the flags (OneDrive, Exchange, SharePoint). */
	public void disabledOfficeLicense(int cloudId, String userName, boolean oneDrive, boolean exchange,
			boolean sharePoint) {
		if (userName == null || !(oneDrive || exchange || sharePoint)) {
			return;
		}
		Update update = new Update();
		if (oneDrive) {
			update.set("onedriveBkpEnabled", false);
		}
		if (exchange) {
			update.set("exchangeBkpEnabled", false);
		}
		if (sharePoint) {
			update.set("sharePointBkpEnabled", false);
		}
		cloud(cloudId).updateMulti(query(nameIs(userName)), update, User.class);
	}

	/** Records why a Google Workspace device of the user could not be registered. */
	public void updateGsuiteDeviceFailStatus(int cloudId, String userName, int errorCode, String deviceType) {
		if (userName == null) {
			return;
		}
		cloud(cloudId).updateMulti(query(nameIs(userName)),
				new Update().set("gsuiteDeviceFailStatus", errorCode).set("gsuiteDeviceFailType", deviceType),
				User.class);
	}

	public void updateUserLoggedInTime(int cloudId, String userName) {
		if (userName == null) {
			return;
		}
		cloud(cloudId).updateMulti(query(new Criteria().andOperator(nameIs(userName), notDeleted())),
				new Update().set("lastLoggedInTime", System.currentTimeMillis()), User.class);
	}

	/** Removes the user record. */
	public void deleteUser(int cloudId, String cloudName, User user) {
		if (user.getUserId() != null) {
			cloud(cloudId).remove(query(where("userId").is(user.getUserId())), User.class);
		} else if (user.getUserName() != null) {
			cloud(cloudId).remove(query(nameIs(user.getUserName())), User.class);
		}
	}

	/** Removes the user with this id (the hex string of its ObjectId). */
	public void removeUserbyID(int cloudId, String userId) {
		if (userId == null || !ObjectId.isValid(userId)) {
			logger.debug("Not a user id: " + userId);
			return;
		}
		cloud(cloudId).remove(query(where("userId").is(new ObjectId(userId))), User.class);
	}

	/** Removes the SharePoint token stored for the site. */
	public void deleteSPToken(int cloudId, String siteId) {
		if (siteId == null || siteId.isEmpty()) {
			return;
		}
		cloud(cloudId).remove(query(where("siteId").is(siteId)), SP_TOKEN_COLLECTION);
	}

	// ---------------------------------------------------------------- records written for users

	public void saveAudit(int cloudId, String cloudName, AuditHistory audit) {
		cloud(cloudId).insert(audit);
	}

	public void saveFailedLogin(int cloudId, String cloudName, FailedLogin failedLogin) {
		cloud(cloudId).insert(failedLogin);
	}

	/** Stores the PST batch and returns its new id. */
	public String savePstBatch(PstBatch pstBatch) {
		Document document = new Document();
		main().getConverter().write(pstBatch, document);
		main().insert(document, main().getCollectionName(PstBatch.class));
		Object id = document.get("_id");
		return id == null ? null : id.toString();
	}

	public void savePstBatchDetail(PstBatchDetail pstBatchDetail) {
		main().insert(pstBatchDetail);
	}

	public BackupPolicy getBackupPolicyByPolicyName(int cloudId, String policyName) {
		if (policyName == null) {
			return null;
		}
		return cloud(cloudId).findOne(query(where(POLICY_NAME).is(policyName)), BackupPolicy.class);
	}

	public OfficeBackupPolicy getOfficeBackupPolicyByPolicyName(int cloudId, String policyName) {
		if (policyName == null) {
			return null;
		}
		return cloud(cloudId).findOne(query(where(POLICY_NAME).is(policyName)), OfficeBackupPolicy.class);
	}

	public SyncPolicy getSyncPolicyByPolicyName(int cloudId, String policyName) {
		if (policyName == null) {
			return null;
		}
		return cloud(cloudId).findOne(query(where(POLICY_NAME).is(policyName)), SyncPolicy.class);
	}

	/** The id of the SharePoint device (not deleted) of the user site with this name, or null. */
	public String getDeviceIdForUserSite(int cloudId, String siteName) {
		if (siteName == null) {
			return null;
		}
		Device device = cloud(cloudId).findOne(query(new Criteria().andOperator(nameIs(siteName),
				where("deviceType").regex(exactIgnoreCase(Device.TYPE.SHAREPOINT.name())), notDeleted())),
				Device.class);
		return device == null || device.getId() == null ? null : device.getId().toString();
	}

	// ---------------------------------------------------------------- filtered lists and counts

	/** The policy name fields of a user, one per product. */
	public static final List<String> POLICY_FIELDS = Collections.unmodifiableList(Arrays.asList(POLICY_NAME,
			"syncPolicyName", "oneDrivePolicyName", "exchangePolicyName", "spPolicyName", "gmailPolicyName",
			"gdrivePolicyName"));

	/**
	 * What a filtered list or count of users matches. A part left null matches every user; an empty list
	 * matches none. Policy and plan names match in the policyFields (all policy fields when not given),
	 * statuses are ACTIVE, BLOCKED, SOFTBLOCKED and DELETED, anyFlags are boolean fields of which one must be
	 * set, fields must have the given values. Deleted users are left out unless deleted or the DELETED
	 * status asks for them.
	 */
	public static class UserFilter {
		private List<String> policyNames;
		private List<String> planNames;
		private List<String> policyFields;
		private List<String> userNames;
		private String search;
		private boolean exactSearch;
		private List<String> statuses;
		private List<String> anyFlags;
		private final Map<String, Object> fields = new LinkedHashMap<>();
		private List<String> excludedUserNames;
		private Boolean deleted = Boolean.FALSE;
		private boolean adminsExcluded;
		private boolean odbUnmapped;

		public UserFilter policyNames(List<String> policyNames) {
			this.policyNames = policyNames;
			return this;
		}

		public UserFilter planNames(List<String> planNames) {
			this.planNames = planNames;
			return this;
		}

		public UserFilter policyFields(List<String> policyFields) {
			this.policyFields = policyFields;
			return this;
		}

		public UserFilter userNames(List<String> userNames) {
			this.userNames = userNames;
			return this;
		}

		/** Part of (or, when exact, the whole of) the name, display name or e-mail, ignoring case. */
		public UserFilter search(String search, boolean exact) {
			this.search = search;
			this.exactSearch = exact;
			return this;
		}

		public UserFilter statuses(List<String> statuses) {
			this.statuses = statuses;
			return this;
		}

		public UserFilter anyFlags(List<String> anyFlags) {
			this.anyFlags = anyFlags;
			return this;
		}

		public UserFilter field(String field, Object value) {
			this.fields.put(field, value);
			return this;
		}

		public UserFilter excludedUserNames(List<String> excludedUserNames) {
			this.excludedUserNames = excludedUserNames;
			return this;
		}

		/** true: deleted users only; false: live users only; null: both. */
		public UserFilter deleted(Boolean deleted) {
			this.deleted = deleted;
			return this;
		}

		public UserFilter adminsExcluded() {
			this.adminsExcluded = true;
			return this;
		}

		/** Users without a OneDrive id. */
		public UserFilter odbUnmapped() {
			this.odbUnmapped = true;
			return this;
		}
	}

	/** The users matching the filter, sorted by name; one page of them (pages from 0) when pageNumber is 0 or more. */
	public List<User> findUsers(int cloudId, UserFilter filter, int pageNumber) {
		return cloud(cloudId).find(page(query(userCriteria(filter)).with(byName()), cloudId, pageNumber), User.class);
	}

	public long countUsers(int cloudId, UserFilter filter) {
		return cloud(cloudId).count(query(userCriteria(filter)), User.class);
	}

	/** The user, not deleted, with this AAD login id (ignoring case). */
	public User getUserByAADLoginId(int cloudId, String aadLoginId) {
		if (aadLoginId == null) {
			return null;
		}
		return cloud(cloudId).findOne(query(new Criteria().andOperator(
				where("aadLoginId").regex(exactIgnoreCase(aadLoginId)), notDeleted())), User.class);
	}

	/** The site user, not deleted, of the SharePoint site with this id. */
	public User getUserBySiteId(int cloudId, String siteId) {
		if (siteId == null) {
			return null;
		}
		return cloud(cloudId).findOne(query(new Criteria().andOperator(where("siteId").is(siteId), notDeleted())),
				User.class);
	}

	/** Removes the OneDrive token stored for the device. */
	public void deleteODToken(int cloudId, String deviceUUID) {
		if (deviceUUID == null || deviceUUID.isEmpty()) {
			return;
		}
		cloud(cloudId).remove(query(where("deviceUUID").is(deviceUUID)), OD_TOKEN_COLLECTION);
	}

	/** Removes the Exchange mailbox token stored for the user. */
	public void deleteMailToken(int cloudId, String userName) {
		if (userName == null || userName.isEmpty()) {
			return;
		}
		cloud(cloudId).remove(query(nameIs(userName)), MAIL_TOKEN_COLLECTION);
	}

	private Criteria userCriteria(UserFilter filter) {
		List<Criteria> all = new ArrayList<>();
		boolean deletedStatus = false;
		if (filter.statuses != null) {
			List<Criteria> any = new ArrayList<>();
			for (String status : filter.statuses) {
				String value = status == null ? "" : status.replace("_", "").replace(" ", "").toUpperCase();
				if ("ACTIVE".equals(value)) {
					any.add(new Criteria().andOperator(where(ACTIVE).is(true), where("softBlockEnabled").ne(true)));
				} else if ("BLOCKED".equals(value)) {
					any.add(where(ACTIVE).ne(true));
				} else if ("SOFTBLOCKED".equals(value)) {
					any.add(where("softBlockEnabled").is(true));
				} else if ("DELETED".equals(value)) {
					any.add(where(DELETED).is(true));
					deletedStatus = true;
				}
			}
			all.add(any.isEmpty() ? where(USER_NAME).in(Collections.emptyList()) : new Criteria().orOperator(any));
		}
		if (filter.deleted != null && !deletedStatus) {
			all.add(flag(DELETED, filter.deleted));
		}
		if (filter.policyNames != null) {
			all.add(policyIn(filter.policyFields, filter.policyNames));
		}
		if (filter.planNames != null) {
			all.add(policyIn(filter.policyFields, filter.planNames));
		}
		if (filter.userNames != null) {
			Criteria names = anyIgnoreCase(USER_NAME, filter.userNames);
			all.add(names == null ? where(USER_NAME).in(Collections.emptyList()) : names);
		}
		if (filter.search != null && !filter.search.trim().isEmpty()) {
			Pattern pattern = filter.exactSearch ? exactIgnoreCase(filter.search.trim())
					: Pattern.compile(Pattern.quote(filter.search.trim()), Pattern.CASE_INSENSITIVE);
			all.add(new Criteria().orOperator(where(USER_NAME).regex(pattern), where("displayName").regex(pattern),
					where("emailId").regex(pattern)));
		}
		if (filter.anyFlags != null) {
			List<Criteria> any = new ArrayList<>();
			for (String field : filter.anyFlags) {
				any.add(where(field).is(true));
			}
			all.add(any.isEmpty() ? where(USER_NAME).in(Collections.emptyList()) : new Criteria().orOperator(any));
		}
		for (Map.Entry<String, Object> entry : filter.fields.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Boolean) {
				all.add(flag(entry.getKey(), (Boolean) value));
			} else if (value instanceof String) {
				all.add(where(entry.getKey()).regex(exactIgnoreCase((String) value)));
			} else {
				all.add(where(entry.getKey()).is(value));
			}
		}
		if (filter.excludedUserNames != null && !filter.excludedUserNames.isEmpty()) {
			all.add(where(USER_NAME).nin(filter.excludedUserNames));
		}
		if (filter.adminsExcluded) {
			all.add(where("admin").ne(true));
			all.add(where("superAdmin").ne(true));
		}
		if (filter.odbUnmapped) {
			all.add(new Criteria().orOperator(where("odbLoginId").is(null), where("odbLoginId").is("")));
		}
		return all.isEmpty() ? new Criteria() : new Criteria().andOperator(all);
	}

	private static Criteria policyIn(List<String> policyFields, List<String> policyNames) {
		List<Criteria> any = new ArrayList<>();
		for (String field : policyFields == null || policyFields.isEmpty() ? POLICY_FIELDS : policyFields) {
			any.add(where(field).in(policyNames));
		}
		return new Criteria().orOperator(any);
	}

	// ---------------------------------------------------------------- helpers

	private long countPresent(int cloudId, Criteria... conditions) {
		List<Criteria> all = new ArrayList<>();
		Collections.addAll(all, conditions);
		all.add(notDeleted());
		return cloud(cloudId).count(query(new Criteria().andOperator(all)), User.class);
	}

	private static Criteria nameIs(String userName) {
		return ignoreCase(USER_NAME, userName);
	}

	private static Sort byName() {
		return Sort.by(Sort.Direction.ASC, USER_NAME);
	}
}
