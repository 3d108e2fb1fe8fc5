package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.GmailBackupPolicy;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;

/**
 * The backup policies of a cloud's office products (OneDrive, Exchange, SharePoint) and of Gmail and
 * Google Drive, kept in the cloud's own database. A policy is found by name and product type; a
 * policy stored without a type matches any type.
 */
@Repository("oneDriveBackupPolicyDao")
public class OfficeBackupPolicyDao extends BaseDao {

	private static final String POLICY_NAME = "policyName";
	private static final String POLICY_TYPE = "policyType";

	public OfficeBackupPolicy getOfficeBackupPolicy(int cloudId, String policyName, String policyType) {
		if (policyName == null) {
			return null;
		}
		return cloud(cloudId).findOne(query(namedAndTyped(policyName, policyType)), OfficeBackupPolicy.class);
	}

	public GmailBackupPolicy getGmailBackupPolicy(int cloudId, String policyName, String policyType) {
		if (policyName == null) {
			return null;
		}
		return cloud(cloudId).findOne(query(namedAndTyped(policyName, policyType)), GmailBackupPolicy.class);
	}

	/** The policy name, and the product type (ignoring case) or no type at all. */
	private static Criteria namedAndTyped(String policyName, String policyType) {
		Criteria named = where(POLICY_NAME).is(policyName);
		if (StringUtils.isEmpty(policyType)) {
			return named;
		}
		Pattern type = exactIgnoreCase(policyType);
		return new Criteria().andOperator(named,
				new Criteria().orOperator(where(POLICY_TYPE).regex(type), where(POLICY_TYPE).exists(false)));
	}
}
