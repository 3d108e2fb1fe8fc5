/*
 * Calls the gateway-facing services directly for cloud 9620, whose gateway URL, tenant, client,
 * secret and scope are stored once by gatewaySettings before the tests run. Each test makes one
 * call, then checks what the test gateway from StandIns recorded. For capacity savings it also
 * checks the schedule flags written back to the cloud's properties. The registry and credential
 * calls take a bearer token, which gatewayToken gets from the stored settings.
 */
package com.zallavia.bluvault.udc.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;

import com.zallavia.bluvault.udc.MongoTestSupport;
import com.zallavia.bluvault.udc.StandIns;
import com.zallavia.bluvault.udc.dto.CapacitySavingsResponseDTO;
import com.zallavia.bluvault.udc.service.ApiGateWayPropertiesService;
import com.zallavia.bluvault.udc.service.CapacitySavingsScheduleService;
import com.zallavia.bluvault.udc.service.ExternalAPIService;
import com.zallavia.paracloud.element.CloudCredentialElement;
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.CloudProperties;

/**
 * The gateway calls no handler makes (capacity savings, clearing the cloud config registries, storage
 * credentials), each on the program's own bean, sent to the gateway stand-in with a token of the
 * identity stand-in, as the cloud's stored gateway settings say.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GatewayCallsTest extends MongoTestSupport {

	private static final int CLOUD_ID = 9620;
	private static final String CLOUD = "gateway-calls-9620";
	private static final String TENANT = "b3c1e7a0-9620-4d2e-8f61-gateway9620";
	private static final String CLIENT = "gateway-client-9620";

	@Autowired
	private CapacitySavingsScheduleService capacitySavingsScheduleService;

	@Autowired
	private ExternalAPIService externalAPIService;

	@Autowired
	private ApiGateWayPropertiesService apiGateWayPropertiesService;

	/**
	 * Non-static, which the PER_CLASS lifecycle allows, so it can use the inherited cloudDao
	 * field.
	 */
	@BeforeAll
	void gateway() {
		gatewaySettings(CLOUD_ID, TENANT, CLIENT, "gateway-secret", "api://" + CLIENT + "/.default");
		// Gives the capacity-savings calls a properties record whose schedule flags the tests then
		// read.
		cloudDao.saveCloudProperties(CLOUD_ID, new CloudProperties());
	}

	@Test
	void capacitySavingsScheduleIsResumedAndKept() {
		// The boolean asks for the schedule to be resumed; the product list decides which flag
		// gets set, here the Exchange one.
		CapacitySavingsResponseDTO answer = capacitySavingsScheduleService.scheduleCapacitySavingsJob(CLOUD_ID, true, CLOUD,
				List.of("EXCHANGE"));
		assertEquals(200, answer.getStatus());
		assertTrue(StandIns.gateway().capacitySavings(CLOUD, "EXCHANGE").get("scheduled").asBoolean());
		assertTrue(cloudDao.getCloudProperties(CLOUD_ID).getCapacitySavingsExchangeScheduleEnabled());
	}

	@Test
	void capacitySavingsJobIsInitiatedForEachProduct() {
		CapacitySavingsResponseDTO answer = capacitySavingsScheduleService.initiateCapacitySavingsJob(CLOUD_ID, CLOUD,
				List.of("onedrive", "sharepoint"), true);
		assertEquals(200, answer.getStatus());
		// Only SharePoint's gateway record is checked, but the schedule flags of both products
		// must be set.
		assertTrue(StandIns.gateway().capacitySavings(CLOUD, "sharepoint").get("decommissioned").asBoolean());
		CloudProperties properties = cloudDao.getCloudProperties(CLOUD_ID);
		assertTrue(properties.getCapacitySavingsOneDriveScheduleEnabled());
		assertTrue(properties.getCapacitySavingsSharePointScheduleEnabled());
	}

	@Test
	void cloudConfigRegistriesAreClearedInTheDispatcherAndUni() {
		ApiGateWayProperties gateway = apiGateWayPropertiesService.getApiGateWayProperties(CLOUD_ID);
		String token = gatewayToken(gateway);
		// Both clear calls return a body that names the cloud; only the dispatcher call also takes
		// the cloud id.
		assertTrue(externalAPIService.clearCloudConfigQuartz(gateway.getGateWayUrl(), CLOUD, token, CLOUD_ID).contains(CLOUD));
		assertTrue(externalAPIService.clearCloudConfigUPS(gateway.getGateWayUrl(), CLOUD, token).contains(CLOUD));
		// The exact query string fixes the form and order of the parameters: name first, then id.
		assertTrue(StandIns.gateway().requests("DELETE", "/schedulejob/clear-cloud-config-registry-map-in-dispatcher")
				.stream().anyMatch(sent -> sent.query.equals("cloudName=" + CLOUD + "&cloudId=" + CLOUD_ID)));
	}

	@Test
	void storageCredentialsArePostedForTheCloud() {
		ApiGateWayProperties gateway = apiGateWayPropertiesService.getApiGateWayProperties(CLOUD_ID);
		CloudCredentialElement credentials = new CloudCredentialElement();
		credentials.setIdentity("storage-account-9620");
		credentials.setCredential("storage-key");
		// The recorded JSON body must carry both the cloud name and the element's identity.
		externalAPIService.callStorageCredential(gatewayToken(gateway), gateway.getGateWayUrl(), credentials, CLOUD);
		assertTrue(StandIns.gateway().requests("POST", "/destinationstorageconnectivity").stream()
				.anyMatch(sent -> sent.json().path("cloudName").asText().equals(CLOUD)
						&& sent.json().path("identity").asText().equals("storage-account-9620")));
	}
}
