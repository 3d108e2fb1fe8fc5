package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.Group;
import com.zallavia.pcbd.domain.MiniCloudGroupMapping;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserGroup;

import jakarta.annotation.Resource;

/**
 * The user groups of a cloud and their members (one group per user), kept in the cloud's own
 * database, and the mapping of groups to mini clouds.
 */
@Repository("userGroupDao")
public class UserGroupDao extends BaseDao {

	private static final Logger logger = LogManager.getLogger(UserGroupDao.class);

	private static final String GROUP_NAME = "groupName";
	private static final String MEMBER_USER = "user";
	private static final String MEMBER_GROUP = "group";
	private static final String MEMBER_USER_NAME = "user.userName";
	private static final String MEMBER_GROUP_ID = "group._id";
	private static final String MEMBER_GROUP_NAME = "group.groupName";

	@Resource
	private UserDao userDao;

	/** The group with this name (ignoring case). */
	public Group getGroupByName(int cloudId, String groupName) {
		if (groupName == null) {
			return null;
		}
		return cloud(cloudId).findOne(query(where(GROUP_NAME).regex(exactIgnoreCase(groupName))), Group.class);
	}

	public List<Group> getAllGroups(int cloudId) {
		return cloud(cloudId).find(new Query().with(byName()), Group.class);
	}

	/** One page of the groups, by name, from the given offset. */
	public List<Group> getAllGroups(int cloudId, int skipValue) {
		return cloud(cloudId).find(new Query().with(byName()).skip(Math.max(skipValue, 0)).limit(pageSize(cloudId)),
				Group.class);
	}

	/** The groups whose name contains the text (ignoring case). */
	public List<Group> searchGroups(int cloudId, String groupName) {
		Query query = new Query().with(byName());
		if (StringUtils.isNotEmpty(groupName)) {
			query.addCriteria(where(GROUP_NAME).regex(Pattern.compile(Pattern.quote(groupName), Pattern.CASE_INSENSITIVE)));
		}
		return cloud(cloudId).find(query, Group.class);
	}

	/**
	 * Saves the group and makes the named users (those that exist and are not deleted) its members,
	 * moving them out of any group they were in.
	 */
	public void saveGroup(int cloudId, Group group, List<String> userNames) {
		MongoTemplate template = cloud(cloudId);
		template.save(group);
		if (userNames == null) {
			return;
		}
		String members = template.getCollectionName(UserGroup.class);
		Document storedGroup = toDocument(template, group);
		for (String userName : userNames) {
			User user = userDao.getUserInfoByName(cloudId, userName);
			if (user == null) {
				logger.debug("no user " + userName + " for group " + group.getGroupName());
				continue;
			}
			template.remove(query(where(MEMBER_USER_NAME).regex(exactIgnoreCase(user.getUserName()))), members);
			template.insert(new Document(MEMBER_USER, toDocument(template, user)).append(MEMBER_GROUP, storedGroup), members);
		}
	}

	/** The group the user belongs to, or null. */
	public Group getUserGroup(int cloudId, User user) {
		if (user == null || user.getUserName() == null) {
			return null;
		}
		MongoTemplate template = cloud(cloudId);
		Document member = template.findOne(query(where(MEMBER_USER_NAME).regex(exactIgnoreCase(user.getUserName()))),
				Document.class, template.getCollectionName(UserGroup.class));
		if (member == null || !(member.get(MEMBER_GROUP) instanceof Document)) {
			return null;
		}
		return template.getConverter().read(Group.class, (Document) member.get(MEMBER_GROUP));
	}

	/** The members of the group with this id, or, without an id, of the group with this name. */
	public List<UserGroup> getAllUsersForGroup(int cloudId, String groupName, String groupId) {
		Criteria criteria = StringUtils.isNotEmpty(groupId) && ObjectId.isValid(groupId)
				? where(MEMBER_GROUP_ID).is(new ObjectId(groupId))
				: where(MEMBER_GROUP_NAME).regex(exactIgnoreCase(StringUtils.defaultString(groupName)));
		return cloud(cloudId).find(query(criteria).with(Sort.by(Sort.Direction.ASC, MEMBER_USER_NAME)), UserGroup.class);
	}

	/** Removes the group, its memberships and its mini cloud mappings. */
	public void deleteGroup(int cloudId, Group group) {
		if (group == null) {
			return;
		}
		MongoTemplate template = cloud(cloudId);
		Query byGroupName = query(where(MEMBER_GROUP_NAME).is(group.getGroupName()));
		template.remove(byGroupName, template.getCollectionName(UserGroup.class));
		template.remove(byGroupName, MiniCloudGroupMapping.class);
		if (group.getId() != null) {
			template.remove(group);
		} else {
			template.remove(query(where(GROUP_NAME).is(group.getGroupName())), Group.class);
		}
	}

	public void saveMCGroupMapping(int cloudId, MiniCloudGroupMapping miniCloudGroupMapping) {
		cloud(cloudId).insert(miniCloudGroupMapping);
	}

	private static Sort byName() {
		return Sort.by(Sort.Direction.ASC, GROUP_NAME);
	}
}
