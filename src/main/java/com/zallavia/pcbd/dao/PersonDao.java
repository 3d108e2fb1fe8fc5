package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Person;

/**
 * The directory (LDAP) people of a cloud, kept in the cloud's own database, with the groups each is
 * a member of.
 */
@Repository("personDao")
public class PersonDao extends BaseDao {

	private static final Logger logger = LogManager.getLogger(PersonDao.class);

	private static final String MEMBER_OF = "memberOf";
	private static final String FULL_NAME = "fullName";
	private static final String ACCOUNT_STATUS = "accountStatus";
	private static final String TO_BE_DELETED = "toBeDeleted";

	/** The people who are members of the group. */
	public List<Person> findUsersInGroup(int cloudId, String groupName) {
		return cloud(cloudId).find(query(where(MEMBER_OF).is(groupName)).with(Sort.by(Sort.Direction.ASC, FULL_NAME)),
				Person.class);
	}

	/** In every cloud, marks the people whose directory account is disabled as to be deleted. */
	public void findAndMarkUsersToDelete() {
		for (Cloud cloud : main().findAll(Cloud.class)) {
			long marked = cloud(cloud.getCloudId()).updateMulti(query(where(ACCOUNT_STATUS).is(false).and(TO_BE_DELETED)
					.ne(true)), new Update().set(TO_BE_DELETED, true), Person.class).getModifiedCount();
			logger.debug(marked + " people marked to delete in cloud " + cloud.getCloudId());
		}
	}
}
