/*
 * Calls service methods directly, and each test that works on a cloud uses its own id between 9610
 * and 9619, so their records do not mix. Most tests seed the cloud's own database through store or
 * saveUser, call one service and assert on what it returns or writes. The IdP test instead
 * rewrites a shared collection in the main database. Two tests cover creating users
 * asynchronously: the site test polls until the record appears, and the Graph test reads back
 * right after the call returns.
 */
package com.zallavia.bluvault.udc.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

import com.zallavia.bluvault.udc.MongoTestSupport;
import com.zallavia.bluvault.udc.service.ApiGateWayPropertiesService;
import com.zallavia.bluvault.udc.service.DNSResolverService;
import com.zallavia.bluvault.udc.service.IdpService;
import com.zallavia.bluvault.udc.service.JobConfigService;
import com.zallavia.bluvault.udc.service.LiteVersionManagementService;
import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.paracloud.element.GraphUserElement;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.MiniCloudElementList;
import com.zallavia.paracloud.element.SiteElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.DNSProxyServer;
import com.zallavia.pcbd.domain.IdpResponseDTO;
import com.zallavia.pcbd.domain.JobConfig;
import com.zallavia.pcbd.domain.LiteVersion;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.User;

/**
 * The public service calls that no handler reaches, each on the program's own bean, over settings and
 * records stored for clouds 9610-9619.
 */
class PublicServiceCallsTest extends MongoTestSupport {

	@Autowired
	private UserDao userDao;

	@Autowired
	private ApiGateWayPropertiesService apiGateWayPropertiesService;

	@Autowired
	private IdpService idpService;

	@Autowired
	private JobConfigService jobConfigService;

	@Autowired
	private LiteVersionManagementService liteVersionManagementService;

	@Autowired
	private DNSResolverService dnsResolverService;

	@Autowired
	private MiniCloudAccessControlService miniCloudAccessControlService;

	@Autowired
	private AsyncService asyncService;

	@Autowired
	private UserManagementService userManagementService;

	@Test
	void apiGatewaySettingsAreReadForTheCloud() {
		store(9610, ApiGateWayProperties.class, new Document("gateWayUrl", "http://127.0.0.1:8090").append("tenantId", "t-9610")
				.append("clientId", "c-9610").append("clientSecret", "s").append("scope", "api://c-9610/.default"));
		ApiGateWayProperties properties = apiGateWayPropertiesService.getApiGateWayProperties(9610);
		assertEquals("http://127.0.0.1:8090", properties.getGateWayUrl());
		assertEquals("api://c-9610/.default", properties.getScope());
		// A cloud with no stored gateway settings gives null.
		assertNull(apiGateWayPropertiesService.getApiGateWayProperties(9611));
	}

	@Test
	void identityProvidersAreFilteredByLoginModeAndConsentType() {
		String collection = "defaultIdpSettings";
		// defaultIdpSettings is in the main database and shared, so it is emptied first to make
		// the counts exact.
		mongoTemplate.remove(new Query(), collection);
		mongoTemplate.insert(List.of(new Document("loginMode", "AAD").append("consentType", "SSO"),
				new Document("loginMode", "AAD").append("consentType", "M365"),
				new Document("loginMode", "OKTA").append("consentType", "SSO")), collection);
		List<IdpResponseDTO> sso = idpService.getIdps(List.of("AAD"), List.of("SSO"));
		// Both lists filter: AAD login with SSO consent leaves one entry.
		assertEquals(List.of("AAD SSO"), sso.stream().map(i -> i.getLoginMode() + " " + i.getConsentType()).toList());
		// An empty consent list applies no consent filter, so both AAD entries match.
		assertEquals(2, idpService.getIdps(List.of("AAD"), List.of()).size());
		// Null for both lists applies no filter, so all 3 entries come back.
		assertEquals(3, idpService.getIdps(null, null).size());
	}

	@Test
	void jobSwitchesAreReadForTheCloudAndForAServer() {
		// Two JobConfig records: this one has no serverName and holds the cloud-wide switches, and
		// the next one is for scheduler-2.
		store(9612, JobConfig.class, new Document("job", new Document("aadSync", true).append("autoDelete", false)));
		store(9612, JobConfig.class, new Document("serverName", "scheduler-2").append("job", new Document("aadSync", false)));
		// isJobEnabled reads the cloud-wide record, not the scheduler-2 record that sets aadSync
		// to false.
		assertTrue(jobConfigService.isJobEnabled(9612, "aadSync"));
		assertFalse(jobConfigService.isJobEnabled(9612, "autoDelete"));
		// A job missing from the record counts as disabled.
		assertFalse(jobConfigService.isJobEnabled(9612, "unknownJob"));
		assertEquals(Map.of("aadSync", true, "autoDelete", false), jobConfigService.getJobConfig(9612));
		assertEquals(Map.of("aadSync", false), jobConfigService.getJobConfigByServerName(9612, "scheduler-2"));
	}

	@Test
	void liteVersionPropertiesAreTheCloudsFirstRecord() {
		assertNull(liteVersionManagementService.getLiteVersionProperties(9613));
		store(9613, LiteVersion.class, new Document("edition", "lite"));
		// Any stored record is enough; none of its fields are checked.
		assertNotNull(liteVersionManagementService.getLiteVersionProperties(9613));
	}

	@Test
	void aHostNameIsResolvedByTheCloudsDnsServerAndAnUnknownOneIsNot() {
		// dnsmasq (.ci/dnsmasq.sh) on 127.0.0.1 serves the record of .ci/dns.hosts
		store(9614, DNSProxyServer.class, new Document("publicIp", "127.0.0.1"));
		// The resolver address comes from the cloud's DNS proxy record; a name it knows resolves
		// to that name's IP.
		assertEquals("198.51.100.7", dnsResolverService.getPublicIp("portal.udc.test", 9614));
		// A name that does not resolve comes back unchanged, not as null or an error.
		assertEquals("nowhere.udc.test", dnsResolverService.getPublicIp("nowhere.udc.test", 9614));
	}

	@Test
	void miniCloudsAreCreatedListedGuardedAndTheirAccessDeleted() {
		int cloudId = 9616;
		// All three users are saved first because the mini-cloud calls name them.
		saveUser(cloudId, "mc-owner");
		saveUser(cloudId, "mc-member");
		saveUser(cloudId, "mc-outsider");
		MiniCloudElement element = new MiniCloudElement();
		element.setMiniCloudName("mc_Sales");
		MiniCloud miniCloud = miniCloudAccessControlService.createMiniCloud(cloudId, "mc-owner", "", element);
		assertEquals("mc-owner", miniCloud.getOwner());
		// A second create of mc_Sales gives null, even when another user asks.
		assertNull(miniCloudAccessControlService.createMiniCloud(cloudId, "mc-member", "", element));

		miniCloudAccessControlService.createAccessControlMapping(cloudId, List.of("mc-owner", "mc-member"), "mc_Sales");
		MiniCloudElementList all = miniCloudAccessControlService.getAllMiniClouds(cloudId, "");
		assertEquals(1, all.getMiniClouds().size());
		// assignedUsers shows mc-member but not the owner, although both were mapped.
		assertEquals("mc-member", all.getMiniClouds().get(0).getAssignedUsers());

		assertNotNull(miniCloudAccessControlService.validateAccess(cloudId, "", "mc-member", "mc_Sales"));
		// mc-outsider was never mapped, so the operation is refused.
		assertFalse(miniCloudAccessControlService.validateMiniCloudOperationAccessForUser(cloudId, "", "mc-outsider",
				"mc_Sales"));

		// Deletes the mappings by the mini-cloud's id; afterwards mc-member no longer validates.
		miniCloudAccessControlService.deleteUserAccessForMinicloud(cloudId, miniCloud.getId());
		assertNull(miniCloudAccessControlService.validateAccess(cloudId, "", "mc-member", "mc_Sales"));
	}

	@Test
	void aUserUpdateKeepsWhatItLeavesUnsetAndSkipsAnUnknownMiniCloud() {
		int cloudId = 9619;
		User user = new User();
		user.setUserName("upd-user");
		user.setActive(true);
		// Only the stored user has the recovery key; the update element does not carry it, and the
		// key must survive the update.
		user.setSecurityRecoveryKey("rk-9619");
		userDao.saveUser(cloudId, "", user);
		MiniCloudElement sales = new MiniCloudElement();
		sales.setMiniCloudName("mc_Upd");
		miniCloudAccessControlService.createMiniCloud(cloudId, "upd-user", "", sales);
		MiniCloudElement removed = new MiniCloudElement();
		removed.setMiniCloudName("mc_Removed");
		MiniCloudElementList miniClouds = new MiniCloudElementList();
		// mc_Removed was never created; it comes first in the list to check that it is skipped
		// without stopping mc_Upd.
		miniClouds.setMiniClouds(List.of(removed, sales));

		UserElement update = new UserElement();
		update.setUserName("upd-user");
		update.setActive(true);
		update.setMiniCloudElementList(miniClouds);
		userManagementService.updateUserInfo(cloudId, "upd-user", update, "");
		assertEquals("rk-9619", userDao.getUserInfoByName(cloudId, "upd-user").getSecurityRecoveryKey());
		assertNotNull(miniCloudAccessControlService.validateAccess(cloudId, "", "upd-user", "mc_Upd"));
	}

	@Test
	void aSiteIsCreatedInTheBackground() throws InterruptedException {
		// This cloud is not saved; only the object is handed to the async call.
		Cloud cloud = newCloud(9617, "async-site-9617");
		cloud.setNoOfSitesAllowed(5);
		SiteElement site = new SiteElement();
		site.setSiteName("Marketing");
		site.setSiteId("site-9617");
		site.setPolicyName("SP_Default");
		asyncService.createUserSiteAsync(cloud, site, "admin", cloud.getCloudName(), "admin");
		User created = null;
		// Polls up to 100 times at 100 ms, about 10 seconds, until the record exists and is marked
		// as a site.
		for (int i = 0; i < 100 && (created == null || !created.isSite()); i++) {
			Thread.sleep(100);
			created = userDao.getUserBySiteId(9617, "site-9617");
		}
		assertNotNull(created);
		assertTrue(created.isSite());
		assertEquals("SP_Default", created.getSpPolicyName());
	}

	@Test
	void graphUsersGetOneDriveBackupWithTheDefaultPolicy() {
		Cloud cloud = newCloud(9618, "async-graph-9618");
		cloud.setNoOfOneDriveUsersAllowed(5);
		// Unlike the site test, this cloud is saved, with a OneDrive allowance of 5.
		cloudDao.createNewCloud(cloud);
		User user = new User();
		user.setUserName("graph.user@async-graph.test");
		userManagementService.createGraphUser(9618, user, cloud.getCloudName());
		GraphUserElement element = new GraphUserElement();
		element.setDefaultOdbPolicyName("ODB_Default");
		element.setDefaultExchangePolicyName("EX_Default");
		// Stores the default ODB and Exchange policy names for cloud 9618 before the async call.
		userManagementService.saveMSGraphUserProperties(9618, element);
		// Auto-migration is set on the element only after it was saved, so the stored properties
		// can show it on only if createGraphUserAsync writes it.
		element.setOdbAutoMigrationEnabled(true);

		// The call returns 1500 here, and the user is read right after it with no polling.
		assertEquals(1500, asyncService.createGraphUserAsync(cloud, element, "admin", cloud.getCloudName(), "", "ODB"));
		User enabled = userDao.getUserInfoByName(9618, "graph.user@async-graph.test");
		assertTrue(enabled.isOnedriveBkpEnabled());
		assertEquals("ODB_Default", enabled.getOneDrivePolicyName());
		assertTrue(userManagementService.getMSGraphUserProperties(9618).isOdbAutoMigrationEnabled());
	}

	/**
	 * Inserts a raw document into the cloud's own database, in the collection mapped for the given
	 * class, so no domain object needs to be built.
	 */
	private void store(int cloudId, Class<?> type, Document document) {
		MongoTemplate cloud = cloudDb(cloudId);
		cloud.insert(document, cloud.getCollectionName(type));
	}

	/**
	 * Saves an active user in the cloud with an empty string as the DAO's second argument.
	 */
	private void saveUser(int cloudId, String userName) {
		User user = new User();
		user.setUserName(userName);
		user.setActive(true);
		userDao.saveUser(cloudId, "", user);
	}
}
