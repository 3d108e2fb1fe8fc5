package com.zallavia.pcbd.dao;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.BluVault;

/**
 * The vault mappings of a cloud that its sync clients receive, kept in the cloud's own database.
 */
@Repository("bluVaultDao")
public class BluVaultDao extends BaseDao {

	public List<BluVault> getAllBluVaults(int cloudId, String cloudName) {
		return cloud(cloudId).findAll(BluVault.class);
	}
}
