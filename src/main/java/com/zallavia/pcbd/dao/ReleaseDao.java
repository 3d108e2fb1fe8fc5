package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.Release;

/**
 * The client releases, shared by all clouds and kept in the main database.
 */
@Repository("releaseDao")
public class ReleaseDao extends BaseDao {

	private static final String ID = "_id";
	private static final String CURRENT = "current";

	/** The releases marked current, newest first. */
	public List<Release> getAllCurrentVersions() {
		return main().find(query(where(CURRENT).is(true)).with(Sort.by(Sort.Direction.DESC, ID)), Release.class);
	}
}
