/*
 * Sets up two clouds once: 9450 with a developer key and default stored settings, and 9451 whose
 * settings turn token validation on. The table-driven cases send each guarded or retired route for
 * cloud 9450 and check for 401, 404 or 410. The other tests cover reloading, developer-key
 * validation, creating the first admin, the first-login headers and the all-clouds token listing.
 */
package com.zallavia.bluvault.udc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.zallavia.bluvault.udc.MongoTestSupport;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.User;

/**
 * The handlers of CloudSettingsController, CloudCreationController, CloudStorageController,
 * ComponentsController and TenantConsentStatusController over HTTP: the guarded ones refuse a cloud
 * without a licence; the unguarded ones do their work (or are gone).
 */
class CloudJobsHttpTest extends MongoTestSupport {

	/**
	 * Cloud used for every path in the table and for the admin-user tests.
	 */
	private static final int CLOUD_ID = 9450;
	private static final String CLOUD = "cloudhttp-9450";
	/**
	 * Stored as the cloud's registration UUID and sent as the devkey header by the validate and
	 * create-admin requests.
	 */
	private static final String DEV_KEY = "devkey-9450";
	/** A cloud whose settings keep token checks on. */
	private static final int CHECKED_CLOUD_ID = 9451;

	@BeforeAll
	static void clouds(@Autowired CloudDao cloudDao) {
		// Only the name and id are set before createNewCloud stores the cloud.
		Cloud cloud = newCloud(CLOUD_ID, CLOUD);
		cloud.setCloudRegistrationUUId(DEV_KEY);
		cloudDao.createNewCloud(cloud);
		// stored settings without token validation: the token checks (GAT) of the unguarded handlers pass
		cloudDao.saveCloudProperties(CLOUD_ID, new CloudProperties());

		// This second cloud exists so that /cloud/get/pcitoken/all, which covers every cloud,
		// meets one with token validation on.
		cloudDao.createNewCloud(newCloud(CHECKED_CLOUD_ID, "cloudhttp-checked-9451"));
		CloudProperties properties = new CloudProperties();
		// Token validation is the only setting changed from a default CloudProperties.
		properties.setValidateAuthToken(true);
		cloudDao.saveCloudProperties(CHECKED_CLOUD_ID, properties);
	}

	@ParameterizedTest
	@CsvSource({ "POST, /cloud/{c}/save/cloudCredentials/, 401", "GET, /cloud/{c}/cc/all, 401",
			"POST, /cloud/{c}/cc/delete/, 401", "POST, /cloud/{c}/save/cloudprops/, 401",
			"PUT, /cloud/{c}/save/cloudprops/, 401", "POST, /cloud/{c}/get/cloudprops/, 401",
			"POST, /cloud/{c}/save/smtp/, 401", "POST, /cloud/{c}/get/smtp/, 401",
			"POST, /v1/cloud/{c}/cloudCredentials/, 401", "PUT, /v1/cloud/{c}/cloudCredentials/AKIA-9450, 401",
			"GET, /v1/cloud/{c}/cloudCredentials/, 401", "DELETE, /v1/cloud/{c}/cloudCredentials/AKIA-9450, 401",
			"PUT, /v1/cloud/{c}/cloudProperties/, 401", "GET, /v1/cloud/{c}/cloudProperties/, 401",
			"GET, /versions/1/clouds/{c}/RwSampleFiles/, 401", "DELETE, /versions/1/clouds/{c}/RwSampleFiles/remove, 401",
			"GET, /api/license/info/{c}, 401", "POST, /cloud/{c}/pci/token, 401", "GET, /cloud/{c}/pcitoken, 401",
			"POST, /cloud/{c}/msg/token, 401",
			"GET, /versions/1/clouds/{c}/components/PrivacyGateway/compoenentIDs/pg-1, 401",
			// these two answer 404 when the licence check fails
			"POST, /versions/1/clouds/{c}/components/PrivacyGateway/compoenentIDs/pg-1, 404",
			"PUT, /versions/1/clouds/{c}/components, 404",
			"POST, /versions/1/clouds/{c}/tenant-consent/save, 401", "GET, /versions/1/clouds/{c}/tenant-consent/get, 401",
			"POST, /versions/1/clouds/{c}/tenant-consent/reset, 401",
			// gone
			"POST, /cloud/clients/version, 410", "GET, /healthcheck/, 410", "GET, /load/all/cloudNames/, 410",
			"GET, /load/all/userNamesForCloud/, 410", "GET, /load/all/deviceUUIDs/, 410" })
	void handlersRefuseACloudWithoutLicenceOrAreGone(String method, String path, int status) {
		// Only POST and PUT send a body, the empty JSON object; the other methods send none.
		boolean body = method.equals("POST") || method.equals("PUT");
		// Each request sends a fixed loggedInUserName header, and {c} is replaced by the 9450
		// cloud's name.
		assertEquals(status, status(HttpMethod.valueOf(method), path.replace("{c}", CLOUD), body ? "{}" : null,
				"loggedInUserName", "YWRtaW4="));
	}

	@Test
	void loadCloudNeedsTheReloadKeyAndAKnownCloud() {
		// A 200 needs both the reloadKey header and an existing cloud; leaving out the header or
		// naming an unknown cloud each gives 400.
		assertEquals(200, status(HttpMethod.POST, "/load/all/cloud/" + CLOUD, null, "key", "reloadKey"));
		assertEquals(400, status(HttpMethod.POST, "/load/all/cloud/" + CLOUD, null));
		assertEquals(400, status(HttpMethod.POST, "/load/all/cloud/no-such-cloud-9450", null, "key", "reloadKey"));
	}

	@Test
	void validateCloudTakesTheCloudsDeveloperKey() {
		// The devkey header must equal the cloud's registration UUID; any other value gives 401.
		assertEquals(200, status(HttpMethod.GET, "/validate/cloud", null, "devkey", DEV_KEY));
		assertEquals(401, status(HttpMethod.GET, "/validate/cloud", null, "devkey", "not-the-key"));
	}

	@Test
	void theFirstAdminUserIsCreatedOnce(@Autowired UserDao userDao) {
		String[] admin = { "devkey", DEV_KEY, "userName", "first-admin-9450", "password", "first-pass", "email",
				"first-admin@cloudhttp.test" };
		// The first request creates the user and answers 202; the stored user is then checked as
		// an admin with the email given in the headers.
		assertEquals(202, status(HttpMethod.POST, "/create/admin/user", null, admin));
		User user = userDao.getUserByName(CLOUD_ID, "first-admin-9450");
		assertTrue(user.isAdmin());
		assertEquals("first-admin@cloudhttp.test", user.getEmailId());
		// The identical request a second time answers 409.
		assertEquals(409, status(HttpMethod.POST, "/create/admin/user", null, admin));
		// A request without the email header, for another user name, answers 400.
		assertEquals(400, status(HttpMethod.POST, "/create/admin/user", null, "devkey", DEV_KEY, "userName", "other-9450",
				"password", "p"));
	}

	@Test
	void firstLoginNamesTheFirstCloud(@Autowired LicenseService licenseService) {
		// No cloud is named and no headers are sent; the answer reports its result only in
		// response headers.
		ResponseEntity<String> response = http.getForEntity("/api/check/firstlogin", String.class);
		assertEquals(200, response.getStatusCode().value());
		// Clouds already exist in this context, so first-login is "false".
		assertEquals("false", response.getHeaders().getFirst("first-login"));
		// cloud-name must match the first cloud in LicenseService's list, so the expected value
		// comes from the service rather than being fixed.
		assertEquals(licenseService.getClouds().get(0).getCloudName(), response.getHeaders().getFirst("cloud-name"));
	}

	@Test
	void allStorageTokensNeedTheTokenOfEveryCloud() {
		// a cloud that checks tokens refuses the request without one
		assertEquals(401, status(HttpMethod.GET, "/cloud/get/pcitoken/all", null));
	}
}
