package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.ReplaceOptions;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.UserBackupPolicyMapping;

/**
 * The backup and sync policy of each user of a cloud (one mapping per user), kept in the cloud's own
 * database.
 */
@Repository("userBackupPolicyMappingDao")
public class UserBackupPolicyMappingDao extends BaseDao {

	private static final String USER_NAME = "user.userName";
	private static final String USER_ID = "user.userId";
	private static final String BACKUP_POLICY_NAME = "backupPolicy.policyName";

	/** Stores the mapping as the user's, in place of the one stored for the user before. */
	public void saveUserBackupPolicyMapping(int cloudId, String cloudName, UserBackupPolicyMapping mapping) {
		MongoTemplate template = cloud(cloudId);
		if (mapping.getUser() == null || mapping.getUser().getUserName() == null) {
			template.insert(mapping);
			return;
		}
		template.replace(query(where(USER_NAME).regex(exactIgnoreCase(mapping.getUser().getUserName()))), mapping,
				ReplaceOptions.replaceOptions().upsert());
	}

	public void deletePolicyMappingForUser(int cloudId, String cloudName, String userName) {
		if (userName == null) {
			return;
		}
		cloud(cloudId).remove(query(where(USER_NAME).regex(exactIgnoreCase(userName))), UserBackupPolicyMapping.class);
	}

	/** The mapping of the user with this name (ignoring case). */
	public UserBackupPolicyMapping getUserBackupPolicyMapping(int cloudId, String userName) {
		if (userName == null) {
			return null;
		}
		return cloud(cloudId).findOne(query(where(USER_NAME).regex(exactIgnoreCase(userName))),
				UserBackupPolicyMapping.class);
	}

	/** The mapping of the user with this id (a hex ObjectId; any other value finds nothing). */
	public UserBackupPolicyMapping getUserBackupPolicyMappingForUserId(int cloudId, String userId) {
		if (userId == null || !ObjectId.isValid(userId)) {
			return null;
		}
		return cloud(cloudId).findOne(query(where(USER_ID).is(new ObjectId(userId))), UserBackupPolicyMapping.class);
	}

	/** The mappings of the users who have one of the given (legal hold) policies. */
	public List<UserBackupPolicyMapping> getAllLegalHoldUserMappings(int cloudId, String cloudName,
			List<BackupPolicy> legalHoldPolicies) {
		if (legalHoldPolicies == null || legalHoldPolicies.isEmpty()) {
			return Collections.emptyList();
		}
		List<String> policyNames = new ArrayList<>();
		for (BackupPolicy policy : legalHoldPolicies) {
			policyNames.add(policy.getPolicyName());
		}
		return cloud(cloudId).find(query(where(BACKUP_POLICY_NAME).in(policyNames)), UserBackupPolicyMapping.class);
	}
}
