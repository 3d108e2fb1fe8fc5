package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.User;

/**
 * The backup policies of a cloud, kept in the cloud's own database.
 */
@Repository("backupPolicyDao")
public class BackupPolicyDao extends BaseDao {

	private static final String ID = "_id";
	private static final String POLICY_NAME = "policyName";
	private static final String LEGAL_HOLD_ENABLED = "legalHoldEnabled";
	private static final String LAST_MODIFIED = "lastModifiedTimestamp";
	private static final String USER_POLICY_MODIFIED = "policyModifiedTime";
	private static final String DELETED = "deleted";

	public List<BackupPolicy> getAllBackupPolicies(int cloudId) {
		return cloud(cloudId).find(new Query().with(byName()), BackupPolicy.class);
	}

	/** The policies that put their users under legal hold. */
	public List<BackupPolicy> getAllLegalHoldBackupPolicies(int cloudId, String cloudName) {
		return cloud(cloudId).find(query(where(LEGAL_HOLD_ENABLED).is(true)).with(byName()), BackupPolicy.class);
	}

	public BackupPolicy getBackupPolicy(int cloudId, String cloudName, String policyName) {
		if (policyName == null) {
			return null;
		}
		return cloud(cloudId).findOne(query(where(POLICY_NAME).is(policyName)), BackupPolicy.class);
	}

	/**
	 * Marks the policy as modified now, on the policy and on the users who have it, so that their
	 * devices see a newer policy time and refresh.
	 */
	public void updatePolicyModifiedTime(int cloudId, ObjectId policyId) {
		MongoTemplate template = cloud(cloudId);
		BackupPolicy policy = template.findById(policyId, BackupPolicy.class);
		if (policy == null) {
			return;
		}
		long now = System.currentTimeMillis();
		template.updateFirst(query(where(ID).is(policyId)), new Update().set(LAST_MODIFIED, now), BackupPolicy.class);
		template.updateMulti(query(where(POLICY_NAME).is(policy.getPolicyName()).and(DELETED).ne(true)),
				new Update().set(USER_POLICY_MODIFIED, now), User.class);
	}

	private static Sort byName() {
		return Sort.by(Sort.Direction.ASC, POLICY_NAME);
	}
}
