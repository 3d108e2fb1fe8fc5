package com.zallavia.cloud.security.to;

import com.zallavia.pcbd.domain.Cloud;

/**
 * Outcome of a licence check: the status code (1500 valid, 1501 expired, ...) and the cloud checked.
 */
public class CloudLicenseTo {
	private Cloud cloud;
	private int cloudLicenseStatus;

	public Cloud getCloud() {
		return cloud;
	}

	public void setCloud(Cloud cloud) {
		this.cloud = cloud;
	}

	public int getCloudLicenseStatus() {
		return cloudLicenseStatus;
	}

	public void setCloudLicenseStatus(int cloudLicenseStatus) {
		this.cloudLicenseStatus = cloudLicenseStatus;
	}
}
