package com.zallavia.pcbd.dao;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.LiteVersion;

/**
 * The lite version properties of a cloud, kept in the cloud's own database.
 */
@Repository("liteVersionDao")
public class LiteVersionDao extends BaseDao {

	public List<LiteVersion> getProperties(int cloudId) {
		return cloud(cloudId).findAll(LiteVersion.class);
	}
}
