package com.zallavia.pcbd.dao;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.DeletedUser;

/**
 * The users deleted from a cloud, with the devices they had, kept in the cloud's own database.
 */
@Repository("deletedUserDao")
public class DeletedUserDao extends BaseDao {

	private static final String LAST_MODIFIED = "lastModifiedTimestamp";

	public void saveDeletedUser(int cloudId, String cloudName, DeletedUser deletedUser) {
		cloud(cloudId).insert(deletedUser);
	}

	/** The deleted users, most recently deleted first. */
	public List<DeletedUser> getAllDeletedUsers(int cloudId, String cloudName) {
		return cloud(cloudId).find(new Query().with(Sort.by(Sort.Direction.DESC, LAST_MODIFIED)), DeletedUser.class);
	}
}
