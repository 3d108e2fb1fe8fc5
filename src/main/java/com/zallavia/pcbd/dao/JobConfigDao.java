package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.JobConfig;

/**
 * The job switches of a cloud, kept in the cloud's own database: the cloud's own record (without a
 * server name) and one per server that runs jobs.
 */
@Repository("jobConfigDao")
public class JobConfigDao extends BaseDao {

	private static final String SERVER_NAME = "serverName";

	/** The cloud's record; when it has none, the first stored one. */
	public JobConfig getJobConfig(int cloudId) {
		MongoTemplate template = cloud(cloudId);
		JobConfig jobConfig = template.findOne(query(where(SERVER_NAME).is(null)), JobConfig.class);
		return jobConfig != null ? jobConfig : template.findOne(new Query(), JobConfig.class);
	}

	public JobConfig getJobConfigByServerName(int cloudId, String serverName) {
		return cloud(cloudId).findOne(query(where(SERVER_NAME).is(serverName)), JobConfig.class);
	}
}
