package com.zallavia.pcbd.dao;

import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.MigrationStatus;

/**
 * The record of users migrated into a cloud from an identity provider, kept in the cloud's own
 * database.
 */
@Repository("migrationStatusDao")
public class MigrationStatusDao extends BaseDao {

	public void saveMigrationStatus(int cloudId, MigrationStatus migrationStatus) {
		cloud(cloudId).insert(migrationStatus);
	}
}
