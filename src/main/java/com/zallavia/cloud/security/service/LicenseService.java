package com.zallavia.cloud.security.service;

import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.LicenseElement;
import com.zallavia.pcbd.domain.Cloud;

import java.util.List;

/**
 * The clouds and their licences. validateLicense computes the licence status of a cloud from its
 * stored licence fields: 1500 valid, 1501 expired, 1502 space used up, 1503 active devices beyond
 * the allocation, 1504 cloud blocked, 1509 invalid (unknown cloud or no licence stored).
 */
public interface LicenseService {

	/**
	 * Never null: for an unknown cloud the licence carries a cloud with only the requested name and
	 * status 1509.
	 */
	CloudLicenseTo validateLicense(String cloudName);

	Cloud getCloudByCloudId(int cloudId);

	/** The cloud with this name (ignoring case), or null. */
	Cloud getCloudDetails(String cloudName);

	List<Cloud> getClouds();

	CloudPropertyElement getCloudPropertyElement(int cloudId);

	/** The licence figures of the cloud, or null for an unknown cloud. */
	LicenseElement getLicenceElementForCloud(String cloudName);

	/** Reloads the mapping of cloud names to cloud ids from the stored clouds. */
	void reInitialiseCloudMappings();

	/** Stores the cloud with its licence fields and refreshes its name mapping. */
	void updateCloudLicense(Cloud cloud);
}
