/*
 * Describes one named sync policy: how many devices a user may sync, which files are included,
 * network throttling, privacy gateways, and which endpoint UI options are shown or disabled. It
 * exposes only getters, so it is read as Spring Data loads it, for example through SyncPolicyDao.
 * It also appears as a field inside UserBackupPolicyMapping.
 */
package com.zallavia.pcsd.domain;

import java.util.List;

import org.springframework.data.mongodb.core.mapping.Document;

import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.InclusionFilter;
import com.zallavia.pcbd.domain.NetworkThrottling;
import com.zallavia.pcbd.domain.PrivacyGateway;

/**
 * Sync policy assigned to users: filters, throttling, privacy gateways, UI preferences and limits.
 */
@Document
public class SyncPolicy {
	private CloudCredentials cloudCredentials;
	/**
	 * List fields stay null, not empty, when the stored document lacks them, so callers must check
	 * before iterating.
	 */
	private List<String> endpointDisabledUiPreferences;
	private List<String> endpointUiPreferences;
	/**
	 * Primitive, so a policy stored without it reads as 0; its unit is not fixed in this class.
	 */
	private long fileChunkableSize;
	private String filterType;
	private List<InclusionFilter> inclusionFilter;
	private List<NetworkThrottling> networkThrottlings;
	/**
	 * Also primitive: a policy without this field yields 0, not null.
	 */
	private int noOfDevicesAllowed;
	/**
	 * This is the key SyncPolicyDao matches, through its POLICY_NAME constant.
	 */
	private String policyName;
	private String policyRefresh;
	private List<PrivacyGateway> privacyGateways;
	private String searchAlgoForPg;

	public CloudCredentials getCloudCredentials() {
		return cloudCredentials;
	}

	public List<String> getEndpointDisabledUiPreferences() {
		return endpointDisabledUiPreferences;
	}

	public List<String> getEndpointUiPreferences() {
		return endpointUiPreferences;
	}

	public long getFileChunkableSize() {
		return fileChunkableSize;
	}

	public String getFilterType() {
		return filterType;
	}

	public List<InclusionFilter> getInclusionFilter() {
		return inclusionFilter;
	}

	public List<NetworkThrottling> getNetworkThrottlings() {
		return networkThrottlings;
	}

	public int getNoOfDevicesAllowed() {
		return noOfDevicesAllowed;
	}

	public String getPolicyName() {
		return policyName;
	}

	public String getPolicyRefresh() {
		return policyRefresh;
	}

	public List<PrivacyGateway> getPrivacyGateways() {
		return privacyGateways;
	}

	public String getSearchAlgoForPg() {
		return searchAlgoForPg;
	}
}
