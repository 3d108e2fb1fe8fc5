/*
 * Registers an app and two users for one tenant with the identity service, then points cloud
 * 9640's registry settings at that app. It builds a Graph client for the cloud from the registry
 * and checks that the first page of users gives both principal names in order.
 */
package com.zallavia.bluvault.udc.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.microsoft.graph.models.User;
import com.zallavia.bluvault.udc.MongoTestSupport;
import com.zallavia.bluvault.udc.StandIns;
import com.zallavia.paracloud.constant.CloudConfig;
import com.zallavia.paracloud.constant.CloudConfigRegistry;

/** The Graph client built from a cloud's registry settings signs in as the app and reads the tenant's users. */
class GraphClientProviderTest extends MongoTestSupport {

	private static final int CLOUD_ID = 9640;
	private static final String TENANT = "graph-provider-9640.onmicrosoft.com";

	@Autowired
	private CloudConfigRegistry registry;

	@Test
	void theCloudsAppReadsTheTenantsUsers() {
		StandIns.identity().addClient("microsoft", TENANT, "provider-app-9640", "provider-secret");
		StandIns.identity().putUsers("microsoft", TENANT,
				"[{\"userPrincipalName\": \"ana@" + TENANT + "\"}, {\"userPrincipalName\": \"ben@" + TENANT + "\"}]");
		// The settings are changed on the config object the registry returns, and the provider
		// below is built from that same registry and cloud id.
		CloudConfig config = registry.get(CLOUD_ID);
		config.setMSClientId("provider-app-9640");
		config.setMSClientSecret("provider-secret");
		config.setMSTenantId(TENANT);

		List<User> users = new GraphClientProvider(CLOUD_ID, registry).createGraphClient().users().buildRequest().get()
				.getCurrentPage();
		assertEquals(List.of("ana@" + TENANT, "ben@" + TENANT), users.stream().map(user -> user.userPrincipalName).toList());
	}
}
