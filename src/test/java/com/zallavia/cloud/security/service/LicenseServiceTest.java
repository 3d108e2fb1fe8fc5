/*
 * Checks that LicenseService.validateLicense refuses clouds written through the inherited
 * cloudDao, by asserting the status code returned for each refused case. Each case uses its own
 * cloud id and name (9101 to 9103), so no case reads another's cloud.
 */
package com.zallavia.cloud.security.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.zallavia.bluvault.udc.MongoTestSupport;
import com.zallavia.pcbd.domain.Cloud;

/** The licence check refuses what has no licence, an expired one and a blocked cloud. */
class LicenseServiceTest extends MongoTestSupport {

	@Autowired
	private LicenseService licenseService;

	@Test
	void refusesAnUnknownCloudAndOneWithNoLicence() {
		// An unknown name and a cloud created with no status, validity or size both expect 1509.
		assertEquals(1509, licenseService.validateLicense("licence-unknown").getCloudLicenseStatus());
		cloudDao.createNewCloud(newCloud(9101, "licence-none"));
		assertEquals(1509, licenseService.validateLicense("licence-none").getCloudLicenseStatus());
	}

	@Test
	void refusesAnExpiredLicenceAndABlockedCloud() {
		Cloud expired = newCloud(9102, "licence-expired");
		expired.setStatusCode("ACTIVE");
		// Two days in the past, in the ISO form yyyy-MM-dd that LocalDate.toString gives.
		expired.setValidityPeriod(LocalDate.now().minusDays(2).toString());
		expired.setCloudSizeAllowed("100");
		cloudDao.createNewCloud(expired);
		assertEquals(1501, licenseService.validateLicense("licence-expired").getCloudLicenseStatus());

		Cloud blocked = newCloud(9103, "licence-blocked");
		blocked.setStatusCode("BLOCKED");
		// Thirty days ahead, so this cloud's validity is current and its BLOCKED status is what
		// sets it apart.
		blocked.setValidityPeriod(LocalDate.now().plusDays(30).toString());
		blocked.setCloudSizeAllowed("100");
		cloudDao.createNewCloud(blocked);
		assertEquals(1504, licenseService.validateLicense("licence-blocked").getCloudLicenseStatus());
	}
}
