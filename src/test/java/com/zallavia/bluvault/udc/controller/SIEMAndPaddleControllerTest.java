/*
 * Tests SIEM credential storage and the Paddle billing calls against the Mongo database that
 * MongoTestSupport provides. A static setup creates an unlicensed cloud and registers a billing
 * customer with StandIns.paddle(). It then stores that customer id as the cloud's eCommerce id and
 * replaces all stored Paddle settings with that service's URL and key. The licence test goes
 * through HTTP and expects 401 for every path. The other tests call the services directly, and
 * paddle() rebuilds the request the Paddle handlers send.
 */
package com.zallavia.bluvault.udc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

import com.zallavia.bluvault.udc.MongoTestSupport;
import com.zallavia.bluvault.udc.StandIns;
import com.zallavia.bluvault.udc.service.CloudSettingsService;
import com.zallavia.bluvault.udc.service.SIEMSettingsService;
import com.zallavia.paracloud.element.SIEMCredentialElement;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.PaddleDetails;
import com.zallavia.pcbd.domain.SIEMCredentials;

/**
 * SIEM credentials and billing (Paddle): each handler refuses a cloud without a licence; behind the
 * check, the calls the handlers make save, list and delete SIEM credentials, and Paddle (the billing
 * stand-in) answers unpaid.
 */
class SIEMAndPaddleControllerTest extends MongoTestSupport {

	private static final int CLOUD_ID = 9600;
	private static final String CLOUD = "siem-paddle-9600";

	@Autowired
	private SIEMSettingsService siemSettingsService;

	@Autowired
	private CloudSettingsService cloudSettingService;

	/**
	 * Static because the static setup fills it; portalSessionLinksOnlyTheOverview compares against
	 * it.
	 */
	private static String customerId;

	/**
	 * Static because this class keeps the default lifecycle with one instance per test.
	 */
	@BeforeAll
	static void cloud(@Autowired CloudDao cloudDao, @Autowired MongoTemplate mongoTemplate) {
		cloudDao.createNewCloud(newCloud(CLOUD_ID, CLOUD));
		customerId = StandIns.paddle().addCustomer("billing@siem-paddle.test", "Billing Admin");
		CloudProperties properties = new CloudProperties();
		properties.seteCommerceId(customerId);
		cloudDao.saveCloudProperties(CLOUD_ID, properties);
		String paddle = mongoTemplate.getCollectionName(PaddleDetails.class);
		// All stored Paddle settings are removed first, so getPaddleDetails finds only the
		// document inserted here.
		mongoTemplate.remove(new Query(), paddle);
		mongoTemplate.insert(new Document("paddleUrl", StandIns.paddle().url()).append("paddleApiKey", StandIns.PADDLE_KEY),
				paddle);
	}

	@ParameterizedTest
	@CsvSource({ "POST, /v1/cloud/{c}/siemCredentials/save", "GET, /v1/cloud/{c}/siemCredentials/all",
			"DELETE, /v1/cloud/{c}/siemCredentials/5f0000000000000000000000", "GET, /cloud/{c}/portal-session/",
			"GET, /cloud/{c}/subscriptions/" })
	void everyHandlerRefusesACloudWithoutLicence(String method, String path) {
		// "{c}" is replaced by the cloud name, and each row must answer 401 because the cloud has
		// no licence.
		assertEquals(401, status(HttpMethod.valueOf(method), path.replace("{c}", CLOUD), "{\"cloudName\":\"amazon\"}"));
	}

	@Test
	void siemCredentialsAreSavedListedAndDeleted() {
		// as saveSIEMCredentials: the element's fields copied, the provider named after the storage cloud
		SIEMCredentialElement element = new SIEMCredentialElement();
		element.setCloudName("amazon");
		SIEMCredentials credentials = new SIEMCredentials();
		BeanUtils.copyProperties(element, credentials);
		// The provider is set after the copy, so copyProperties cannot overwrite it.
		credentials.setProvider("aws-s3");
		siemSettingsService.saveSIEMCredentials(CLOUD_ID, credentials);

		SIEMCredentialElement stored = siemSettingsService.getSIEMCredentials();
		assertEquals("amazon", stored.getCloudName());
		// The raw document is read to see the provider and cloudId fields, which the returned
		// element does not show.
		Document raw = mongoTemplate.findById(new ObjectId(stored.getId()), Document.class,
				mongoTemplate.getCollectionName(SIEMCredentials.class));
		assertEquals("aws-s3", raw.get("provider"));
		assertEquals(CLOUD_ID, raw.get("cloudId"));

		assertTrue(siemSettingsService.deleteSIEMCredentialsFromDB(stored.getId()));
		// After the delete, the getter returns an element with a null id rather than null.
		assertNull(siemSettingsService.getSIEMCredentials().getId());
	}

	@Test
	void deletingSiemCredentialsThatAreNotStoredIsRefused() {
		// the handler answers 404 for this
		assertFalse(siemSettingsService.deleteSIEMCredentialsFromDB(new ObjectId().toHexString()));
		assertFalse(siemSettingsService.deleteSIEMCredentialsFromDB("not-an-id"));
	}

	@Test
	void subscriptionsAnswerUnpaid() {
		Map<?, ?> answer = paddle(HttpMethod.GET, "/subscriptions?customer_id=%s");
		// An empty "data" list means the customer has no subscriptions.
		assertEquals(List.of(), answer.get("data"));
	}

	@Test
	void portalSessionLinksOnlyTheOverview() {
		Map<?, ?> session = (Map<?, ?>) paddle(HttpMethod.POST, "/customers/%s/portal-sessions").get("data");
		assertEquals(customerId, session.get("customer_id"));
		Map<?, ?> urls = (Map<?, ?>) session.get("urls");
		assertNotNull(((Map<?, ?>) urls.get("general")).get("overview"));
		// The session carries an overview link under "general" and an empty subscriptions list.
		assertEquals(List.of(), urls.get("subscriptions"));
	}

	/** What the Paddle handlers do behind the checks: the stored settings name the service and the customer. */
	private Map<?, ?> paddle(HttpMethod method, String path) {
		// The stored eCommerce id fills the %s in the path, and the stored API key is sent as the
		// bearer token.
		String eCommerceId = cloudSettingService.getCloudPropertyElement(CLOUD_ID).geteCommerceId();
		PaddleDetails paddleDetails = cloudSettingService.getPaddleDetails();
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setBearerAuth(paddleDetails.getPaddleApiKey());
		ResponseEntity<Map> response = new RestTemplate().exchange(
				paddleDetails.getPaddleUrl() + String.format(path, eCommerceId), method, new HttpEntity<>(null, headers),
				Map.class);
		assertTrue(response.getStatusCode().is2xxSuccessful());
		return response.getBody();
	}
}
