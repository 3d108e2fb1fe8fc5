package com.zallavia.bluvault.udc.service;

import java.util.Map;

/**
 * Service interface for fetching job configuration details.
 */
public interface JobConfigService {

    /**
     * Check if a specific scheduler job is enabled for the given cloud.
     *
     * @param cloudId the cloud identifier
     * @param jobName the name of the scheduler job
     * @return true if the job is enabled, false otherwise
     */
    boolean isJobEnabled(int cloudId, String jobName);

    /**
     * Get all scheduler job configurations for the given cloud.
     *
     * @return Map of jobName and its enabled/disabled status
     * @param cloudId the cloud identifier
     */
    Map<String, Boolean> getJobConfig(int cloudId);

	Map<String, Boolean> getJobConfigByServerName(int cloudId, String serverName);

}
