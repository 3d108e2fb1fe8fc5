/*
 * Drives the identity jobs of AADManagementService and UserManagementService, with clients, users,
 * groups and tokens registered on the identity service from StandIns.identity() before each call.
 * Every test creates its own licensed cloud through cloud(), stores settings through settings() or
 * saveAADCredentials, runs one service call and then checks users, devices, stored tokens and
 * audit actions through the DAOs. Microsoft tenant names carry each test's cloud id, while
 * okta.test and onelogin.test are each used by two tests. The helpers at the end build the cloud,
 * tenant, settings, mappings, users, devices and delegated tokens.
 */
package com.zallavia.bluvault.udc.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallavia.bluvault.udc.MongoTestSupport;
import com.zallavia.bluvault.udc.StandIns;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.bluvault.udc.service.CloudSettingsService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.paracloud.element.AADAuthorizationTokenElement;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.AADUserNamesList;
import com.zallavia.paracloud.element.GroupMapping;
import com.zallavia.paracloud.element.IdentityProviderSettingsElement;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.PortalPropertiesDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AADAuthorizationToken;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.PortalProperties;
import com.zallavia.pcbd.domain.User;

import stubs.IdentityStandIn;

/**
 * The identity jobs of AADManagementController, each driven from behind the licence check through the
 * services its handler calls, against mongo-java-server and the identity stand-in (cloud ids 9200-9299).
 */
class AADManagementServiceImplTest extends MongoTestSupport {

	@Autowired
	private AADManagementService aadManagementService;
	@Autowired
	private UserManagementService userManagementService;
	@Autowired
	private CloudSettingsService cloudSettingService;
	@Autowired
	private AADDao aadDao;
	@Autowired
	private UserDao userDao;
	@Autowired
	private DeviceDao deviceDao;
	@Autowired
	private PortalPropertiesDao portalPropertiesDao;

	/**
	 * Handle used to register clients, users, groups, API tokens and service accounts, and to
	 * revoke tokens, before the service under test reads them.
	 */
	private final IdentityStandIn idp = StandIns.identity();

	// ------------------------------------------------------------------ IdP settings

	@Test
	void saveStoresSettingsAndDefaultPoliciesAndKeepsTheSecretOnEdit() {
		Cloud cloud = cloud(9201, "idjobs-save", 1);
		IdentityProviderSettingsElement sent = element("Microsoft", "t9201.test", "app-9201", "secret-9201",
				mapping("Sales", "BACKUP", "bkp-9201"));
		sent.setDefaultBkpPolicyName("bkp-9201");
		// The first save, which carries a secret and a default backup policy, must succeed and is
		// logged as the initial configuration.
		assertTrue(aadManagementService.saveAADCredentials(cloud, sent, "admin9201"));

		// The second save sends an empty secret along with a new client id and a new default
		// policy: the stored secret stays the first one, the other two change, and the record is
		// updated in place rather than added.
		sent.setSecretKey("");
		sent.setClientId("app-9201b");
		sent.setDefaultBkpPolicyName("bkp-9201b");
		assertTrue(aadManagementService.saveAADCredentials(cloud, sent, "admin9201"));

		IdentityProviderSettings stored = aadDao.getAADCredentials(9201);
		assertEquals("app-9201b", stored.getClientId());
		assertEquals("secret-9201", stored.getSecretKey());
		assertEquals(1, aadDao.getAllAADCredentials(9201).size());
		assertEquals("bkp-9201b", cloudSettingService.getCloudPropertyElement(9201).getDefaultBkpPolicyName());
		// Audit actions in stored order: the first is the initial configuration and the second is
		// the modification.
		List<String> audits = audits(9201);
		assertTrue(audits.get(0).startsWith("Initial IdP Configuration [Type: Microsoft Entra]"), audits.get(0));
		assertTrue(audits.get(1).startsWith("Modified IdP Configuration [Type: Microsoft Entra]"), audits.get(1));
		// the changed default policy is told once
		String told = "(Default Backup Policy Name values bkp-9201 => bkp-9201b)";
		// Requiring both contains and equal first and last index proves the default policy change
		// appears exactly once in the action text.
		assertTrue(audits.get(1).contains(told) && audits.get(1).indexOf(told) == audits.get(1).lastIndexOf(told), audits.get(1));
	}

	@Test
	void savingSettingsKeepsTheCloudsTokenCheck() {
		Cloud cloud = cloud(9218, "idjobs-save-token", 1);
		// Saves the settings through the service and then calls the migrate endpoint, so the
		// expected answer shows the saved settings left the request at the token check.
		assertTrue(aadManagementService.saveAADCredentials(cloud,
				element("Microsoft", "t9218.test", "app-9218", "secret-9218", mapping("Sales", "BACKUP", "bkp-9218")), "admin"));
		// migrate meets no licence refusal: its token check answers
		assertEquals(401, status(HttpMethod.POST, "/versions/1/clouds/idjobs-save-token/aad/users/migrate",
				"{\"aadUsersList\":[]}", "token", "wrong-9218"));
	}

	@Test
	void oktaSaveResolvesGroupIdsAndRefusesAnUnknownGroup() {
		Cloud cloud = cloud(9202, "idjobs-okta-save", 0);
		// Okta group ids are looked up with the API token, so the token is registered here and
		// also sent with the settings.
		idp.addApiToken("okta.test", "ssws-9202");
		// putGroups returns the created groups as JSON nodes, and the id the identity service
		// assigned is kept to compare with the stored mapping.
		String groupId = idp.putGroups("okta", "okta.test", "{\"profile\":{\"name\":\"Okta Sales 9202\"}}").get(0)
				.get("id").asText();
		IdentityProviderSettingsElement sent = element("okta", "okta.test", "0oa9202", "secret",
				mapping("Okta Sales 9202", "BACKUP", "bkp"));
		sent.setApiToken("ssws-9202");
		assertTrue(aadManagementService.saveAADCredentials(cloud, sent, "admin"));
		// The stored mapping carries the group id found by name, not only the name that was sent.
		assertEquals(groupId, aadDao.getAADCredentials(9202).getGroupMapping().get(0).getGroupID());

		// A mapping that names a group unknown to Okta makes the save return false and leaves the
		// earlier mapping and its group id in the store.
		sent.setGroupMapping(List.of(mapping("No Such Group 9202", "BACKUP", "bkp")));
		assertFalse(aadManagementService.saveAADCredentials(cloud, sent, "admin"));
		assertEquals(groupId, aadDao.getAADCredentials(9202).getGroupMapping().get(0).getGroupID());
	}

	@Test
	void oneLoginSaveResolvesGroupIdsThroughTheApiCredential() {
		Cloud cloud = cloud(9203, "idjobs-onelogin-save", 0);
		// OneLogin group ids are read with a separate client marked apiCredential, whose id and
		// secret are sent as groupClientId and groupClientSecret, apart from the oidc-9203 client
		// id.
		idp.addClients("onelogin", "onelogin.test",
				"{\"clientId\":\"ol-9203\",\"clientSecret\":\"ol-secret-9203\",\"apiCredential\":true}");
		String groupId = idp.putGroups("onelogin", "onelogin.test", "{\"name\":\"OL Sales 9203\"}").get(0).get("id").asText();
		IdentityProviderSettingsElement sent = element("OneLogin", "onelogin.test", "oidc-9203", "secret",
				mapping("OL Sales 9203", "SYNC", "sync"));
		sent.setGroupClientId("ol-9203");
		sent.setGroupClientSecret("ol-secret-9203");
		assertTrue(aadManagementService.saveAADCredentials(cloud, sent, "admin"));
		assertEquals(groupId, aadDao.getAADCredentials(9203).getGroupMapping().get(0).getGroupID());
	}

	@Test
	void loadAllListsEveryRecordWithItsId() {
		Cloud cloud = cloud(9204, "idjobs-list", 1);
		// settings() stores the record straight through the DAO, so the listing here sees a record
		// that never went through saveAADCredentials.
		IdentityProviderSettings stored = settings(cloud, "Microsoft", "t9204.test", "app", "secret",
				mapping("Sales", "BACKUP", "bkp"));
		List<IdentityProviderSettingsElement> all = aadManagementService.getAllAADCredentials(9204);
		assertEquals(1, all.size());
		// Each element carries its record's ObjectId as a hex string, which is the form
		// getAADCredentials and deleteAADCredentials take.
		assertEquals(stored.getId().toHexString(), all.get(0).getId());
		assertEquals("Sales", all.get(0).getGroupMapping().get(0).getGroupName());
		assertTrue(all.get(0).isAuthRequired());
	}

	@Test
	void getByIdFindsTheRecordAndRefusesAnEmptyOrUnknownId() {
		Cloud cloud = cloud(9205, "idjobs-get", 1);
		IdentityProviderSettings stored = settings(cloud, "Microsoft", "t9205.test", "app-9205", "secret",
				mapping("Sales", "BACKUP", "bkp"));
		// Lookup by hex id finds the stored record; the empty id, a well-formed id that matches no
		// record and null all give null.
		assertEquals("app-9205", aadManagementService.getAADCredentials(9205, stored.getId().toHexString()).getClientId());
		assertNull(aadManagementService.getAADCredentials(9205, ""));
		assertNull(aadManagementService.getAADCredentials(9205, "5f0000000000000000009205"));
		// The cast chooses among the overloads of getAADCredentials when the second argument is
		// null.
		assertNull(aadManagementService.getAADCredentials(9205, (String) null));
	}

	@Test
	void deleteRemovesOnlyTheRecordWithThatId() {
		Cloud cloud = cloud(9206, "idjobs-delete", 1);
		// Two records with different login modes are stored for the same cloud.
		IdentityProviderSettings first = settings(cloud, "Microsoft", "t9206.test", "app", "secret");
		IdentityProviderSettings second = settings(cloud, "Crashplan", "crashplan.test", "cp", "secret");
		// An empty id must leave both records in place, and only the matching hex id removes one
		// while the other keeps its ObjectId.
		aadManagementService.deleteAADCredentials(9206, "");
		assertEquals(2, aadDao.getAllAADCredentials(9206).size());
		aadManagementService.deleteAADCredentials(9206, first.getId().toHexString());
		List<IdentityProviderSettings> left = aadDao.getAllAADCredentials(9206);
		assertEquals(1, left.size());
		assertEquals(second.getId(), left.get(0).getId());
	}

	@Test
	void authorizationTokenIsStoredWithTheConsentingUsersMail() throws Exception {
		cloud(9207, "idjobs-consent", 1);
		String tenant = "t9207.test";
		// The consenting user's mail differs from its userPrincipalName, so the test can tell
		// which field the service stores as user_principal.
		idp.addClient("microsoft", tenant, "app-9207", "secret-9207");
		idp.putUsers("microsoft", tenant, "{\"userPrincipalName\":\"admin@t9207.test\",\"mail\":\"it-admin@t9207.test\",\"password\":\"pw-9207\"}");
		Map<?, ?> token = passwordGrant(tenant, "app-9207", "secret-9207", "admin@t9207.test", "pw-9207");
		AADAuthorizationTokenElement sent = new AADAuthorizationTokenElement();
		sent.setAccess_token((String) token.get("access_token"));
		sent.setRefresh_token((String) token.get("refresh_token"));

		// Only the access and refresh tokens are sent, and the saved element comes back with
		// user_principal set to the consenting user's mail.
		AADAuthorizationTokenElement saved = aadManagementService.saveAADAuthorizationtoken(9207, sent);

		assertEquals("it-admin@t9207.test", saved.getUser_principal());
		AADAuthorizationToken stored = aadDao.getAADAuthorizationtoken(9207);
		assertEquals("it-admin@t9207.test", stored.getUser_principal());
		assertEquals(sent.getRefresh_token(), stored.getRefresh_token());
	}

	@Test
	void serviceAccountFileIsStoredAndWrittenBack(@TempDir Path dir) throws Exception {
		cloud(9208, "idjobs-sa", 0);
		// A minimal service-account JSON is written to a temporary folder, and the service reads
		// it by file name inside the given directory.
		Files.writeString(dir.resolve("sa-9208.json"), "{\"type\":\"service_account\",\"client_id\":\"9208\"}");
		assertTrue(aadManagementService.saveServiceAccountFileInDb(9208, "sa-9208.json", dir.toString()));
		// A file name that is not in the folder makes the save return false.
		assertFalse(aadManagementService.saveServiceAccountFileInDb(9208, "missing.json", dir.toString()));
		// getServiceAccountJson writes the stored JSON back under the given folder and file name;
		// the out folder did not exist before this call.
		assertTrue(aadDao.getServiceAccountJson(9208, dir.resolve("out").toString(), "serviceaccount.json"));
		assertTrue(Files.readString(dir.resolve("out/serviceaccount.json")).contains("\"client_id\":\"9208\""));
	}

	// ------------------------------------------------------------------ user lookup and migration

	@Test
	void graphLookupReturnsMappedUsersOnlyWithTheirProducts() {
		Cloud cloud = cloud(9209, "idjobs-lookup", 1);
		String tenant = "t9209.test";
		// Both users are in the tenant, but only ann is in the mapped Sync group.
		microsoftTenant(tenant, "app-9209", "secret-9209", "ann@t9209.test", "ben@t9209.test");
		idp.putGroups("microsoft", tenant, "{\"displayName\":\"Sync 9209\",\"members\":[\"ann@t9209.test\"]}");
		settings(cloud, "Microsoft", tenant, "app-9209", "secret-9209", mapping("Sync 9209", "SYNC", "sync-9209"));
		// kept already exists as a local user of the cloud before the lookup runs.
		user(cloud, "kept@t9209.test");

		AADUserNamesList names = new AADUserNamesList();
		names.setAadUserNames(List.of("ann@t9209.test", "ben@t9209.test", "kept@t9209.test", "nobody@t9209.test"));
		// Of the four names only ann comes back: ben is in no mapped group, kept is already a user
		// of the cloud and nobody is not in the tenant. Her product type comes from the mapping of
		// her group.
		List<AADUserElement> found = aadManagementService.getGraphAADUsersFromUserNames(cloud, names);

		assertEquals(1, found.size());
		assertEquals("ann@t9209.test", found.get(0).getUserName());
		assertEquals("SYNC", found.get(0).getProductType());
	}

	@Test
	void delegatedLookupMatchesMappedGroupNamesIgnoringCase() throws Exception {
		Cloud cloud = cloud(9217, "idjobs-lookup-delegated", 0);
		String tenant = "t9217.test";
		microsoftTenant(tenant, "app-9217", "secret-9217", "fay@t9217.test");
		idp.putGroups("microsoft", tenant, "{\"displayName\":\"Backup Users 9217\",\"members\":[\"fay@t9217.test\"]}");
		settings(cloud, "Microsoft", tenant, "app-9217", "secret-9217", mapping("Backup Users 9217", "BACKUP", "bkp"));
		// This cloud was made with Graph lookups off, and the lookup runs after consent() has
		// stored a delegated token for the tenant's admin.
		consent(9217, tenant, "app-9217", "secret-9217");

		AADUserNamesList names = new AADUserNamesList();
		names.setAadUserNames(List.of("fay@t9217.test"));
		List<AADUserElement> found = aadManagementService.getAADUsersFromUserNames(cloud, names);

		// The single match carries the product type of the Backup Users mapping.
		assertEquals(List.of("fay@t9217.test BACKUP"), found.stream().map(u -> u.getUserName() + " " + u.getProductType()).toList());
	}

	@Test
	void migrationCreatesTheUserFoundInTheDirectory() throws Exception {
		Cloud cloud = cloud(9210, "idjobs-migrate", 1);
		String tenant = "t9210.test";
		microsoftTenant(tenant, "app-9210", "secret-9210", "cora@t9210.test");
		settings(cloud, "Microsoft", tenant, "app-9210", "secret-9210");
		AADUserElement requested = new AADUserElement();
		requested.setUserName("cora@t9210.test");
		requested.setUserPrincipalName("cora@t9210.test");
		requested.setDefaultPolicy("bkp-9210");

		// as AADManagementController.migrateUserFromAAD calls them
		IdentityProviderSettingsElement credentials = aadManagementService.getAADCredentials(9210);
		assertNotNull(aadManagementService.getNewAADUserFromUserName("cora@t9210.test", credentials.getClientId(),
				credentials.getSecretKey(), credentials.getTenentId(), 9210));
		// A name the tenant does not know gives null.
		assertNull(aadManagementService.getNewAADUserFromUserName("ghost@t9210.test", credentials.getClientId(),
				credentials.getSecretKey(), credentials.getTenentId(), 9210));
		// Of the five flags only the second is true; the result is an active user with backup on,
		// the requested default policy and the migrating admin recorded.
		assertTrue(userManagementService.createUserFromAAD(9210, cloud.getCloudName(), requested, "admin9210", false,
				true, false, false, false, cloud));

		User cora = userDao.getUserByName(9210, "cora@t9210.test");
		assertTrue(cora.isActive() && cora.isBackupEnabled());
		assertEquals("bkp-9210", cora.getPolicyName());
		assertEquals("admin9210", cora.getMigratedBy());
	}

	@Test
	void tenantProbeNamesTheTenantThatKnowsTheUser() {
		Cloud cloud = cloud(9211, "idjobs-tenant", 1);
		// Multi-tenant mode plus a tenant list on the stored settings lets the probe try both
		// tenants with the same app.
		cloud.setMultiTenantAADEnabled(1);
		microsoftTenant("t9211a.test", "app-9211", "secret-9211", "one@t9211a.test");
		microsoftTenant("t9211b.test", "app-9211", "secret-9211", "two@t9211b.test");
		IdentityProviderSettings s = settings(cloud, "Microsoft", "t9211a.test", "app-9211", "secret-9211");
		s.setTenants(List.of("t9211a.test", "t9211b.test"));
		// settings() has already saved the record, so it is saved again to store the tenant list.
		aadDao.saveAADCredentials(9211, s);

		assertEquals("t9211b.test", aadManagementService.getTenantIdForGraphAADUsersFromUserNames(cloud, "two@t9211b.test"));
		// A user that no tenant knows gives an empty string, not null.
		assertEquals("", aadManagementService.getTenantIdForGraphAADUsersFromUserNames(cloud, "three@t9211b.test"));
	}

	// ------------------------------------------------------------------ directory sync

	@Test
	void graphSyncCreatesGroupMembersAndBlocksWhoLeft() {
		Cloud cloud = cloud(9212, "idjobs-graph", 1);
		String tenant = "t9212.test";
		// alice is in the Backup group and bob is in no group, while the Sync group has no
		// members.
		microsoftTenant(tenant, "app-9212", "secret-9212", "alice@t9212.test", "bob@t9212.test");
		idp.putGroups("microsoft", tenant, "[{\"displayName\":\"Backup 9212\",\"members\":[\"alice@t9212.test\"]},"
				+ "{\"displayName\":\"Sync 9212\"}]");
		settings(cloud, "Microsoft", tenant, "app-9212", "secret-9212", mapping("Backup 9212", "BACKUP", "bkp"),
				mapping("Sync 9212", "SYNC", "sync"));
		// bob exists locally with a device but is in no mapped group, so the sync must block him
		// and his device.
		User bob = user(cloud, "bob@t9212.test");
		device(cloud, bob, "bob-laptop");

		// Cloud 9212 was made with Graph lookups on, and syncNewUserAttributes is the call that
		// creates alice and blocks bob.
		aadManagementService.syncNewUserAttributes(cloud);

		User alice = userDao.getUserByName(9212, "alice@t9212.test");
		assertTrue(alice.isActive() && alice.isBackupEnabled());
		assertEquals("bkp", alice.getPolicyName());
		// only the mappings of her own groups apply
		assertFalse(alice.isSyncEnabled());
		assertBlocked(cloud, "bob@t9212.test", "bob-laptop");
	}

	@Test
	void legacyTokenSyncRefreshesTheStoredDelegatedToken() throws Exception {
		Cloud cloud = cloud(9213, "idjobs-legacy", 0);
		String tenant = "t9213.test";
		microsoftTenant(tenant, "app-9213", "secret-9213", "dan@t9213.test", "eve@t9213.test");
		idp.putGroups("microsoft", tenant, "{\"displayName\":\"Sync 9213\",\"members\":[\"dan@t9213.test\"]}");
		settings(cloud, "Microsoft", tenant, "app-9213", "secret-9213", mapping("Sync 9213", "SYNC", "sync-9213"));
		// consent() stores the delegated token that this sync uses, and it is kept so its access
		// token can be compared afterwards.
		AADAuthorizationToken stored = consent(9213, tenant, "app-9213", "secret-9213");
		User eve = user(cloud, "eve@t9213.test");
		device(cloud, eve, "eve-desktop");
		// the stored access token has run out: the sync refreshes it first
		idp.revokeTokens("microsoft", tenant);

		aadManagementService.synUserAttributes(cloud);

		// A different access token after the sync shows the refresh ran and its result was stored.
		assertNotEquals(stored.getAccess_token(), aadDao.getAADAuthorizationtoken(9213).getAccess_token());

		User dan = userDao.getUserByName(9213, "dan@t9213.test");
		assertTrue(dan.isActive() && dan.isSyncEnabled());
		// eve is in no mapped group and is blocked along with her device.
		assertBlocked(cloud, "eve@t9213.test", "eve-desktop");
	}

	@Test
	void multiTenantGraphSyncReadsEachTenantsGroupMembers() {
		Cloud cloud = cloud(9219, "idjobs-graph-tenants", 1);
		cloud.setMultiTenantAADEnabled(1);
		for (String tenant : List.of("t9219a.test", "t9219b.test")) {
			// Each tenant gets a member in a group of the same name, so a missing user shows which
			// tenant was skipped.
			microsoftTenant(tenant, "app-9219", "secret-9219", "member@" + tenant);
			idp.putGroups("microsoft", tenant, "{\"displayName\":\"Backup 9219\",\"members\":[\"member@" + tenant + "\"]}");
		}
		IdentityProviderSettings s = settings(cloud, "Microsoft", "t9219a.test", "app-9219", "secret-9219",
				mapping("Backup 9219", "BACKUP", "bkp"));
		// Saved again so the stored record carries both tenants.
		s.setTenants(List.of("t9219a.test", "t9219b.test"));
		aadDao.saveAADCredentials(9219, s);

		aadManagementService.syncNewUserAttributes(cloud);

		// A member is created from each tenant, showing the sync reads every listed tenant and not
		// only the settings' own tenant id.
		assertNotNull(userDao.getUserByName(9219, "member@t9219a.test"));
		assertNotNull(userDao.getUserByName(9219, "member@t9219b.test"));
	}

	@Test
	void aRefusedTokenRefreshKeepsTheStoredRefreshToken() throws Exception {
		Cloud cloud = cloud(9220, "idjobs-refresh-refused", 0);
		String tenant = "t9220.test";
		microsoftTenant(tenant, "app-9220", "secret-9220", "lea@t9220.test");
		// The token is stored while the app still has its real secret, before the settings with
		// the old secret replace it.
		AADAuthorizationToken stored = consent(9220, tenant, "app-9220", "secret-9220");
		// the app's secret was changed at the tenant: the token endpoint answers 401
		settings(cloud, "Microsoft", tenant, "app-9220", "old-secret-9220", mapping("Sync 9220", "SYNC", "sync"));
		idp.revokeTokens("microsoft", tenant);

		aadManagementService.synUserAttributes(cloud);

		// The refused refresh leaves the stored refresh token as it was.
		assertEquals(stored.getRefresh_token(), aadDao.getAADAuthorizationtoken(9220).getRefresh_token());
	}

	@Test
	void oktaSyncCreatesMembersOfAssignedGroupsAndBlocksWhoLeft() {
		Cloud cloud = cloud(9214, "idjobs-okta", 0);
		idp.addApiToken("okta.test", "ssws-9214");
		// gus is in the directory but not in the group assigned to the app.
		idp.putUsers("okta", "okta.test", "[{\"profile\":{\"login\":\"fay@o9214.test\"}},{\"profile\":{\"login\":\"gus@o9214.test\"}}]");
		idp.putGroups("okta", "okta.test", "{\"profile\":{\"name\":\"Okta Backup 9214\"},\"members\":[\"fay@o9214.test\"]}");
		// Client 0oa9214 is assigned only the Okta Backup group; the first save uses a client id
		// that the identity service does not know.
		idp.addClients("okta", "okta.test", "{\"clientId\":\"0oa9214\",\"clientSecret\":\"s\",\"groups\":[\"Okta Backup 9214\"]}");
		IdentityProviderSettingsElement sent = element("okta", "okta.test", "0oa9214", "s",
				mapping("Okta Backup 9214", "BACKUP", "bkp-9214"));
		sent.setApiToken("ssws-9214");
		sent.setClientId("0oa9214-gone");
		assertTrue(aadManagementService.saveAADCredentials(cloud, sent, "admin"));
		// gus exists locally with a device, so a sync that could read the app's groups would block
		// him.
		User gus = user(cloud, "gus@o9214.test");
		device(cloud, gus, "gus-mac");
		// the app's groups cannot be read: nobody is blocked
		aadManagementService.syncOktaGroups(cloud);
		assertTrue(userDao.getUserByName(9214, "gus@o9214.test").isActive());

		// With the real client id saved, the second sync reads the assigned group: fay is created
		// with backup on and gus, outside it, is blocked.
		sent.setClientId("0oa9214");
		assertTrue(aadManagementService.saveAADCredentials(cloud, sent, "admin"));
		aadManagementService.syncOktaGroups(cloud);

		User fay = userDao.getUserByName(9214, "fay@o9214.test");
		assertTrue(fay.isActive() && fay.isBackupEnabled());
		assertBlocked(cloud, "gus@o9214.test", "gus-mac");
	}

	@Test
	void oneLoginSyncCreatesGroupMembers() {
		Cloud cloud = cloud(9215, "idjobs-onelogin", 0);
		idp.addClients("onelogin", "onelogin.test",
				"{\"clientId\":\"ol-9215\",\"clientSecret\":\"ol-secret-9215\",\"apiCredential\":true}");
		// ida is in the directory but in no mapped group.
		idp.putUsers("onelogin", "onelogin.test", "[{\"email\":\"hal@ol9215.test\"},{\"email\":\"ida@ol9215.test\"}]");
		idp.putGroups("onelogin", "onelogin.test", "{\"name\":\"OL Sync 9215\",\"members\":[\"hal@ol9215.test\"]}");
		IdentityProviderSettings s = settings(cloud, "OneLogin", "onelogin.test", "oidc", "secret",
				mapping("OL Sync 9215", "SYNC", "sync-9215"));
		s.setGroupClientId("ol-9215");
		s.setGroupClientSecret("ol-secret-9215");
		// Saved again so the stored record carries the group client used to read OneLogin groups.
		aadDao.saveAADCredentials(9215, s);

		aadManagementService.syncOneLoginGroups(cloud);

		User hal = userDao.getUserByName(9215, "hal@ol9215.test");
		assertTrue(hal.isActive() && hal.isSyncEnabled());
		// No user is created for a directory member outside the mapped groups.
		assertNull(userDao.getUserByName(9215, "ida@ol9215.test"));
	}

	@Test
	void googleSyncCreatesGroupMembersThroughTheDirectoryApi(@TempDir Path dir) throws Exception {
		Cloud cloud = cloud(9216, "idjobs-google", 0);
		String domain = "g9216.test";
		// root is the account set as admin mail on the settings; jo is in the mapped group and kim
		// is in none.
		idp.putUsers("google", domain, "[{\"primaryEmail\":\"root@g9216.test\",\"isAdmin\":true},"
				+ "{\"primaryEmail\":\"jo@g9216.test\"},{\"primaryEmail\":\"kim@g9216.test\"}]");
		idp.putGroups("google", domain, "{\"email\":\"mail-9216@g9216.test\",\"members\":[\"jo@g9216.test\"]}");
		// createServiceAccount gives key JSON for the domain, and the service stores it in the
		// database before the sync reads it.
		Files.writeString(dir.resolve("key.json"), idp.createServiceAccount(domain, null));
		assertTrue(aadManagementService.saveServiceAccountFileInDb(9216, "key.json", dir.toString()));
		IdentityProviderSettings s = settings(cloud, "Google", domain, "google-client", "secret",
				mapping("mail-9216@g9216.test", "GMAIL", "gmail-9216"));
		s.setAdminMail("root@g9216.test");
		aadDao.saveAADCredentials(9216, s);

		aadManagementService.syncGmailGroups(cloud);

		User jo = userDao.getUserByName(9216, "jo@g9216.test");
		assertTrue(jo.isActive() && jo.isGmailBkpEnabled());
		// kim, outside the mapped group, is not created.
		assertNull(userDao.getUserByName(9216, "kim@g9216.test"));
	}

	// ------------------------------------------------------------------ helpers

	private void assertBlocked(Cloud cloud, String userName, String deviceName) {
		User left = userDao.getUserByName(cloud.getCloudId(), userName);
		assertFalse(left.isActive());
		assertFalse(left.isBackupEnabled());
		Device device = deviceDao.getAllDeviceByUserName(cloud.getCloudId(), userName).get(0);
		assertTrue(device.isBlocked());
		assertTrue(audits(cloud.getCloudId()).contains("Blocked asset"));
	}

	/**
	 * Creates and saves a cloud with ten seats for each product and four licence entries, sets the
	 * Graph flag from graph, and saves portal properties with BLUDRIVE_MODE set to false.
	 */
	private Cloud cloud(int cloudId, String name, int graph) {
		Cloud cloud = newCloud(cloudId, name);
		cloud.setGraphAADEnabled(graph);
		cloud.setNoOfUsersAllowed(10);
		cloud.setNoOfBackupUsersAllowed(10);
		cloud.setNoOfSyncUsersAllowed(10);
		cloud.setNoOfOneDriveUsersAllowed(10);
		cloud.setNoOfExchangeUsersAllowed(10);
		cloud.setNoOfGmailUsersAllowed(10);
		cloud.setNoOfGdriveUsersAllowed(10);
		cloud.setCloudCustomisableDetails(Stream.of("AAD Enabled", "Backup Enabled", "Sync Enabled", "GMAIL Backup Enabled")
				.map(licence -> {
					CloudCustomisableDetails detail = new CloudCustomisableDetails();
					detail.setName(licence);
					return detail;
				}).collect(Collectors.toList()));
		cloudDao.createNewCloud(cloud);
		PortalProperties portal = new PortalProperties();
		portal.setComponentsProperties(Map.of("BLUDRIVE_MODE", "false"));
		portalPropertiesDao.savePortalProperties(cloudId, portal);
		return cloud;
	}

	/**
	 * Registers the app for the tenant and one user per name, with mail set equal to
	 * userPrincipalName.
	 */
	private void microsoftTenant(String tenant, String clientId, String secret, String... users) {
		idp.addClient("microsoft", tenant, clientId, secret);
		for (String upn : users) {
			idp.putUsers("microsoft", tenant, "{\"userPrincipalName\":\"" + upn + "\",\"mail\":\"" + upn + "\"}");
		}
	}

	/**
	 * Builds settings with many-to-many mapping on and saves them straight through aadDao rather
	 * than the service; callers that change the returned object save it again.
	 */
	private IdentityProviderSettings settings(Cloud cloud, String mode, String tenant, String clientId, String secret,
			GroupMapping... mappings) {
		IdentityProviderSettings s = new IdentityProviderSettings();
		s.setLoginMode(mode);
		s.setTenentId(tenant);
		s.setClientId(clientId);
		s.setSecretKey(secret);
		s.setGroupMapping(List.of(mappings));
		s.setManyToManyMappingEnabled(true);
		aadDao.saveAADCredentials(cloud.getCloudId(), s);
		return s;
	}

	/**
	 * The same fields as settings() but left unsaved, for tests that go through
	 * saveAADCredentials.
	 */
	private static IdentityProviderSettingsElement element(String mode, String tenant, String clientId, String secret,
			GroupMapping... mappings) {
		IdentityProviderSettingsElement e = new IdentityProviderSettingsElement();
		e.setLoginMode(mode);
		e.setTenentId(tenant);
		e.setClientId(clientId);
		e.setSecretKey(secret);
		e.setGroupMapping(List.of(mappings));
		e.setManyToManyMappingEnabled(true);
		return e;
	}

	private static GroupMapping mapping(String group, String productType, String policy) {
		GroupMapping m = new GroupMapping();
		m.setGroupName(group);
		m.setProductType(productType);
		m.setPolicyName(policy);
		return m;
	}

	/**
	 * Saves an active user with backup on, so a sync that blocks the user visibly turns both flags
	 * off.
	 */
	private User user(Cloud cloud, String name) {
		User u = new User();
		u.setUserName(name);
		u.setEmailId(name);
		u.setActive(true);
		u.setBackupEnabled(true);
		return userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), u);
	}

	/**
	 * Registers a device for the owner, with a UUID built from the device name and the cloud id.
	 */
	private void device(Cloud cloud, User owner, String name) {
		Device d = new Device();
		d.setDeviceName(name);
		d.setDeviceUUID(name + "-" + cloud.getCloudId());
		d.setUserName(owner.getUserName());
		d.setUserId(owner.getUserId());
		deviceDao.register(cloud.getCloudId(), cloud.getCloudName(), d);
	}

	/**
	 * The action strings of all audit records in the cloud's own auditHistory collection.
	 */
	private List<String> audits(int cloudId) {
		return cloudDb(cloudId).findAll(Document.class, "auditHistory").stream()
				.map(d -> d.getString("action")).collect(Collectors.toList());
	}

	/** Stores the delegated token that an admin of the tenant gives the cloud's app by consent. */
	private AADAuthorizationToken consent(int cloudId, String tenant, String clientId, String secret) throws Exception {
		// The admin account is added with a password built from the cloud id, so the password
		// grant below can sign in as that admin.
		String admin = "admin@" + tenant;
		idp.putUsers("microsoft", tenant, "{\"userPrincipalName\":\"" + admin + "\",\"password\":\"pw-" + cloudId + "\"}");
		Map<?, ?> token = passwordGrant(tenant, clientId, secret, admin, "pw-" + cloudId);
		AADAuthorizationToken stored = new AADAuthorizationToken();
		stored.setAccess_token((String) token.get("access_token"));
		stored.setRefresh_token((String) token.get("refresh_token"));
		aadDao.saveAADAuthorizationtoken(cloudId, stored);
		return stored;
	}

	/** A delegated Graph token from the stand-in's password grant, as the portal's consent would give. */
	private static Map<?, ?> passwordGrant(String tenant, String clientId, String secret, String user, String password)
			throws Exception {
		// The form body is built from the grant fields, each value URL-encoded as UTF-8 and joined
		// with &; Map.of keeps no fixed order, and a form body does not need one.
		String form = Map.of("grant_type", "password", "client_id", clientId, "client_secret", secret, "username", user,
				"password", password, "resource", "https://graph.microsoft.com").entrySet().stream()
				.map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
		HttpRequest request = HttpRequest.newBuilder(URI.create("https://login.microsoftonline.com/" + tenant + "/oauth2/token"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form))
				.build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		// Any status other than 200 fails the test, with the response body as the message.
		assertEquals(200, response.statusCode(), response.body());
		// The JSON reply is read into a raw Map, from which callers take access_token and
		// refresh_token.
		return new ObjectMapper().readValue(response.body(), Map.class);
	}
}
