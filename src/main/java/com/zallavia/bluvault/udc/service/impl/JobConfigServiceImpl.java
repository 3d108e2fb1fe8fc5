/*
 * Answers per-cloud job switches from JobConfig records, each holding a map from job name to
 * enabled flag. Lookups go to the DAO either by cloud alone or by cloud and server name.
 */
package com.zallavia.bluvault.udc.service.impl;

import org.springframework.stereotype.Service;
import org.springframework.beans.factory.annotation.Autowired;
import com.zallavia.bluvault.udc.service.JobConfigService;
import com.zallavia.pcbd.dao.JobConfigDao;
import com.zallavia.pcbd.domain.JobConfig;

import java.util.Map;

/**
 * The Class JobConfigServiceImpl.
 */
@Service
public class JobConfigServiceImpl implements JobConfigService {

	/** The job config dao. */
	@Autowired
	private JobConfigDao jobConfigDao;

	/**
	 * Gets the job config dao.
	 *
	 * @return the jobConfigDao
	 */
	public JobConfigDao getJobConfigDao() {
		return jobConfigDao;
	}

	/**
	 * Sets the job config dao.
	 *
	 * @param jobConfigDao the jobConfigDao to set
	 */
	public void setJobConfigDao(JobConfigDao jobConfigDao) {
		this.jobConfigDao = jobConfigDao;
	}

	@Override
	public Map<String, Boolean> getJobConfig(int cloudId) {
		return jobConfigDao.getJobConfig(cloudId).getJob();
	}

	@Override
	public Map<String, Boolean> getJobConfigByServerName(int cloudId, String serverName) {
		return jobConfigDao.getJobConfigByServerName(cloudId, serverName).getJob();
	}

	@Override
	public boolean isJobEnabled(int cloudId, String jobName) {
		boolean jobEnabled = false;
		JobConfig job = jobConfigDao.getJobConfig(cloudId);
		// A job name missing from the map counts as disabled, so isJobEnabled returns true only
		// for an entry set to true.
		if (job.getJob().get(jobName) != null) {
			jobEnabled = job.getJob().get(jobName);
		}
		return jobEnabled;
	}

}
