package com.zallavia.bluvault.udc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import com.zallavia.bluvault.udc.MongoTestSupport;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.domain.Cloud;

/**
 * The handlers of AADManagementController over HTTP meet the licence check of a cloud without a licence
 * (401 for code 1509) before they do any work.
 */
class AADManagementControllerTest extends MongoTestSupport {

	private static final String CLOUD = "idjobs-nolicence-9299";

	@Autowired
	private TestRestTemplate http;

	@BeforeAll
	static void cloudWithoutLicence(@Autowired CloudDao cloudDao) {
		Cloud cloud = new Cloud();
		cloud.setCloudId(9299);
		cloud.setCloudName(CLOUD);
		cloudDao.createNewCloud(cloud);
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
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.set("fileName", "serviceaccount.json");
		int status = http.exchange(path.replace("{c}", CLOUD), HttpMethod.valueOf(method),
				new HttpEntity<>(body, headers), String.class, CLOUD).getStatusCode().value();
		assertEquals(401, status, method + " " + path);
	}
}
