/*
 * Seeds one app registration and one user for a Microsoft tenant, then points PCHelperConstant's
 * Microsoft client id, secret and tenant at them. It then lists users through the client that
 * Graph.getInstance() builds. The settings are read through static getters but written through the
 * injected bean's setters. The test therefore saves the earlier values first and puts them back in
 * finally, so that later tests that read these settings see them unchanged.
 */
package com.zallavia.pc.timer.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.microsoft.graph.models.User;
import com.zallavia.bluvault.udc.MongoTestSupport;
import com.zallavia.bluvault.udc.StandIns;
import com.zallavia.paracloud.constant.PCHelperConstant;

/** The timer jobs' Graph client, built from the server-wide Microsoft app settings, reads the tenant's users. */
class GraphTest extends MongoTestSupport {

	private static final String TENANT = "graph-timer-9641.onmicrosoft.com";

	@Autowired
	private PCHelperConstant helperConstant;

	@Test
	void theServerWideAppReadsTheTenantsUsers() {
		StandIns.identity().addClient("microsoft", TENANT, "timer-app-9641", "timer-secret");
		StandIns.identity().putUsers("microsoft", TENANT, "{\"userPrincipalName\": \"cleo@" + TENANT + "\"}");
		// what the settings cloud.ms.client-id, cloud.ms.client-secret and cloud.ms.tenant-id give
		String[] before = { PCHelperConstant.getMSClientId(), PCHelperConstant.getMSClientSecret(),
				PCHelperConstant.getMSTenantId() };
		helperConstant.setMSClientId("timer-app-9641");
		helperConstant.setMSClientSecret("timer-secret");
		helperConstant.setMSTenantId(TENANT);
		try {
			// Only the first page is read; with one seeded user that page should hold the whole
			// list.
			List<User> users = Graph.getInstance().getGraphClient().users().buildRequest().get().getCurrentPage();
			assertEquals(List.of("cleo@" + TENANT), users.stream().map(user -> user.userPrincipalName).toList());
		} finally {
			helperConstant.setMSClientId(before[0]);
			helperConstant.setMSClientSecret(before[1]);
			helperConstant.setMSTenantId(before[2]);
		}
	}
}
