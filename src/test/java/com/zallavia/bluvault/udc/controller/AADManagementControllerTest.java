/*
 * Sends each listed request for a cloud that was created without a licence and expects every one
 * of them to answer 401.
 */
package com.zallavia.bluvault.udc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.zallavia.bluvault.udc.MongoTestSupport;
import com.zallavia.pcbd.dao.CloudDao;

/**
 * The handlers of AADManagementController over HTTP meet the licence check of a cloud without a licence
 * (401 for code 1509) before they do any work.
 */
class AADManagementControllerTest extends MongoTestSupport {

	/**
	 * The cloud name that replaces {c} in every path below.
	 */
	private static final String CLOUD = "idjobs-nolicence-9299";

	@BeforeAll
	static void cloudWithoutLicence(@Autowired CloudDao cloudDao) {
		// Runs once before the tests; the method is static, so CloudDao is injected as a
		// parameter. The cloud gets id 9299 and no licence data.
		cloudDao.createNewCloud(newCloud(9299, CLOUD));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "GET | /versions/1/clouds/{c}/load/all | ",
			"GET | /versions/1/clouds/{c}/IDPCredentials | ",
			"POST | /versions/1/clouds/{c}/IDPCredentials | {\"loginMode\":\"Microsoft\"}",
			"POST | /versions/1/clouds/{c}/synAADUsers/ | ",
			"POST | /versions/1/clouds/{c}/aadauthorizationtoken | {\"access_token\":\"t\"}",
			"POST | /versions/1/clouds/{c}/aad/users | {\"aadUserNames\":[\"a@b.test\"]}",
			"DELETE | /versions/1/clouds/{c}/delete/AADCredentials/ | ",
			"GET | /versions/1/clouds/{c}/aadUser/a@b.test/ | ",
			"GET | /versions/1/clouds/{c}/initiate/aadsync/ | ",
			"POST | /cloud/{c}/save/serviceaccount/ | ",
			// calls validateLicense but not checkLicense: here its token check (no token) answers
			"POST | /versions/1/clouds/{c}/aad/users/migrate | {\"aadUsersList\":[]}" })
	void guardedHandlersRefuseACloudWithoutLicence(String method, String path, String body) {
		// An empty third CSV column arrives as null, so those requests send no body. Every request
		// also carries a fileName header, and the method and path together form the failure
		// message.
		assertEquals(401, status(HttpMethod.valueOf(method), path.replace("{c}", CLOUD), body, "fileName",
				"serviceaccount.json"), method + " " + path);
	}
}
