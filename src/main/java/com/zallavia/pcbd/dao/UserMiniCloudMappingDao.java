package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.MiniCloudGroupMapping;
import com.zallavia.pcbd.domain.UserCloudAccessControl;

/**
 * Which users (and groups) may use which mini clouds of a cloud, kept in the cloud's own database:
 * one access record per user and mini cloud.
 */
@Repository("userMiniCloudMappingDao")
public class UserMiniCloudMappingDao extends BaseDao {

	private static final String MINI_CLOUD_FK = "miniCloudFK";
	private static final String USER_FK = "userFK";
	private static final String MAPPED_MINI_CLOUD_ID = "miniCloud.id";

	/** Gives the user access to the mini cloud, once. */
	public void saveMiniCloud(int cloudId, String cloudName, UserCloudAccessControl userCloudAccessControl) {
		MongoTemplate template = cloud(cloudId);
		if (!template.exists(query(access(userCloudAccessControl.getUserFK(), userCloudAccessControl.getMiniCloudFK())),
				UserCloudAccessControl.class)) {
			template.insert(userCloudAccessControl);
		}
	}

	/** The user's access to the mini cloud, or null when there is none. */
	public UserCloudAccessControl getMiniCloudByName(int cloudId, String cloudName, ObjectId userId, ObjectId miniCloudId) {
		return cloud(cloudId).findOne(query(access(userId, miniCloudId)), UserCloudAccessControl.class);
	}

	public List<UserCloudAccessControl> getAccessControlMappingsByMiniCloud(int cloudId, String cloudName,
			ObjectId miniCloudId) {
		return cloud(cloudId).find(query(where(MINI_CLOUD_FK).is(miniCloudId)), UserCloudAccessControl.class);
	}

	public List<UserCloudAccessControl> getAccessControlMappingsByUser(int cloudId, String cloudName, ObjectId userId) {
		return cloud(cloudId).find(query(where(USER_FK).is(userId)), UserCloudAccessControl.class);
	}

	/** The groups mapped to the mini cloud. */
	public List<MiniCloudGroupMapping> getGroupMappingsByMiniCloud(int cloudId, ObjectId miniCloudId) {
		return cloud(cloudId).find(query(where(MAPPED_MINI_CLOUD_ID).is(miniCloudId)), MiniCloudGroupMapping.class);
	}

	/** Everyone's access to the mini cloud except the owner's. */
	public List<UserCloudAccessControl> getAllUserAccessForMinicloudExceptOwner(int cloudId, ObjectId miniCloudId,
			ObjectId ownerId) {
		return cloud(cloudId).find(query(exceptOwner(miniCloudId, ownerId)), UserCloudAccessControl.class);
	}

	public void deleteUserAccessForMinicloud(int cloudId, ObjectId miniCloudId) {
		cloud(cloudId).remove(query(where(MINI_CLOUD_FK).is(miniCloudId)), UserCloudAccessControl.class);
	}

	public void deleteUserAccessForMinicloudExceptOwner(int cloudId, ObjectId miniCloudId, ObjectId ownerId) {
		cloud(cloudId).remove(query(exceptOwner(miniCloudId, ownerId)), UserCloudAccessControl.class);
	}

	/** Removes the access record of that user to that mini cloud. */
	public void deleteUserCloudAccessControlMapping(int cloudId, String cloudName,
			UserCloudAccessControl userCloudAccessControl) {
		cloud(cloudId).remove(query(access(userCloudAccessControl.getUserFK(), userCloudAccessControl.getMiniCloudFK())),
				UserCloudAccessControl.class);
	}

	/** Removes all the user's access records. */
	public void deleteUserCloudAccessControlMappingWithUserFK(int cloudId, String cloudName, ObjectId userId) {
		cloud(cloudId).remove(query(where(USER_FK).is(userId)), UserCloudAccessControl.class);
	}

	private static Criteria access(ObjectId userId, ObjectId miniCloudId) {
		return where(USER_FK).is(userId).and(MINI_CLOUD_FK).is(miniCloudId);
	}

	private static Criteria exceptOwner(ObjectId miniCloudId, ObjectId ownerId) {
		return where(MINI_CLOUD_FK).is(miniCloudId).and(USER_FK).ne(ownerId);
	}
}
