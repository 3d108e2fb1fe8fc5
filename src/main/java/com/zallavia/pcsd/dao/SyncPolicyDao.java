/*
 * Looks up a sync policy by name in one cloud's database. It uses the template that BaseDao's
 * cloud(cloudId) returns.
 */
package com.zallavia.pcsd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.dao.BaseDao;
import com.zallavia.pcsd.domain.SyncPolicy;

/**
 * The sync policies of a cloud, kept in the cloud's own database.
 */
@Repository("syncPolicyDao")
public class SyncPolicyDao extends BaseDao {

	private static final String POLICY_NAME = "policyName";

	/**
	 * cloudName takes no part in the query; only cloudId picks the database. A null name returns
	 * null without querying, and a name with no match also yields null from findOne.
	 */
	public SyncPolicy getSyncPolicy(int cloudId, String cloudName, String policyName) {
		if (policyName == null) {
			return null;
		}
		return cloud(cloudId).findOne(query(where(POLICY_NAME).is(policyName)), SyncPolicy.class);
	}
}
