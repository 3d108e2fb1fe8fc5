/*
 * Exercises the agent registration, login and session paths by calling the services that the
 * handlers use after the licence check. Each test builds its own cloud with a distinct id from
 * 9320 to 9328, so nothing is shared between tests and no set-up runs before them. Local logins go
 * through the inherited registerAgent. The LDAP and identity-provider tests first load a user into
 * the directory or provider reached through StandIns, then log in and register with the
 * already-authenticated user. Tokens are checked with validateToken, which gives 0 for a fresh
 * token, as registerAgent asserts.
 */
package com.zallavia.bluvault.udc.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.zallavia.bluvault.udc.StandIns;
import com.zallavia.bluvault.udc.dto.AuthorizationDeviceTo;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.to.DeviceStatusTo;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.helper.utils.MD5Generator;
import com.zallavia.mt.service.LdapService;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.LdapUserElement;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.Person;
import com.zallavia.pcbd.domain.User;

import stubs.IdentityStandIn;
import stubs.LdapStandIn;

/**
 * The registration, agent login and session jobs (register/device in its three versions, devicesdeprecated,
 * device/uuid, validateCertificate, sessions, update/agentProductVersion), driven through the services their
 * handlers call after the licence check, with the login modes they take: local user, LDAP, identity provider code.
 */
class DeviceRegistrationJobsTest extends DeviceJobsSupport {

	@Autowired
	private LdapService ldapService;
	@Autowired
	private AADManagementService aadManagementService;
	@Autowired
	private DeviceAndUserSecurityService deviceAndUserSecurityService;
	@Autowired
	private AADDao aadDao;

	@Test
	void localUserRegistersADeviceAndRenewsItsToken() {
		// cloud/{c}/register/device
		Cloud cloud = cloud(9320, "devreg14");
		user(cloud, "alice", "pw-a", false);
		String first = registerAgent(cloud, "alice", "pw-a", device("alice-pc", "uuid-9320-a"));
		Device device = deviceManagementService.getDeviceProperties(9320, "devreg14", "uuid-9320-a");
		assertEquals("alice", device.getUserName());
		// Registration stores the device type BACKUP, which the listing tests filter as Backup.
		assertEquals("BACKUP", device.getDeviceType());

		// Registering the same UUID again issues a new token. The first token then validates to 1,
		// and alice still owns one device, so the device is updated rather than added.
		String renewed = registerAgent(cloud, "alice", "pw-a", device("alice-pc", "uuid-9320-a"));
		assertNotEquals(first, renewed);
		assertEquals(1, authorizationService.validateToken(9320, "devreg14", first, "alice"));
		assertEquals(1, deviceManagementService.getDevicesForUser(9320, "devreg14", "alice").size());
	}

	@Test
	void oldRegistrationRefusesASecondDeviceOfTheSameName() {
		// cloud/{c}/register/deviceold
		Cloud cloud = cloud(9321, "devregold14");
		user(cloud, "bob", "pw-b", false);
		User bob = managementService.authenticate(9321, "devregold14", "bob", "pw-b");
		// Neither a device for this UUID nor a latest token for bob exists yet, and registerDevice
		// is then called with a null token.
		assertNull(deviceManagementService.getDeviceProperties(9321, "devregold14", "uuid-9321-b"));
		assertNull(authorizationService.getLatestTokensByUserAndClientTypeForRegisterdDevices(9321, "devregold14", bob, 1, cloud));
		AuthorizationDeviceTo registered = deviceManagementService.registerDevice(9321, "devregold14",
				device("bob-mac", "uuid-9321-b"), null, bob, 1);
		authorizationService.addTokenOrUpdate(9321, "devregold14", registered.getAuthorizationTokens());
		assertEquals(0, authorizationService.validateToken(9321, "devregold14",
				registered.getAuthorizationTokens().getToken(), "bob"));

		// BOB-MAC on a different UUID clashes with bob-mac regardless of case and is refused with
		// error status 426.
		BaseException duplicate = assertThrows(BaseException.class, () -> deviceManagementService.registerDevice(9321,
				"devregold14", device("BOB-MAC", "uuid-9321-other"), null, bob, 1));
		assertEquals(426, duplicate.getErrorStatus());
	}

	@Test
	void ldapUserIsMigratedThenLogsInWithTheDirectoryPassword() throws Exception {
		// register/device (LDAP migration of an unknown user) and devicesdeprecated (LDAP login)
		LdapStandIn ldap = StandIns.ldap();
		// carol is placed in the directory group Backup Users, which the cloud properties below
		// name as the backup group; because the names match, the person comes back with group type
		// backup.
		ldap.addUser("carol", "pw-c", "carol@devjobs.test", "Carol Cole", "Backup Users");
		Cloud cloud = cloud(9322, "devregldap14", "LDAP Enabled", "Backup Enabled");
		CloudProperties properties = cloudDao.getCloudProperties(9322);
		properties.setEmailBkpGroupName("Backup Users");
		cloudDao.saveCloudProperties(9322, properties);

		Person person = ldapService.getPersonByUserName(9322, "carol");
		assertEquals("backup", person.getAdGroupType());
		// validateUserRestrictions gives 1500 here, before carol exists as a user of the cloud.
		assertEquals(1500, deviceAndUserSecurityService.validateUserRestrictions(9322, "devregldap14", cloud));
		LdapUserElement element = new LdapUserElement();
		element.setUserName(person.getFullName());
		element.setEmailId(person.getEmailId());
		element.setDisplayName(person.getDisplayName());
		element.setOrganizationUnit(person.getOrganizationalUnit());
		element.setDefaultPolicy("bkp");
		assertTrue(managementService.createUserFromLdap(9322, "devregldap14", element, "AUTO", false, true, false,
				false, false, false));

		// authenticate returns a pair: false and an empty string for a wrong password, true and
		// Bkp for the right one.
		assertArrayEquals(new Object[] { false, "" }, ldapService.authenticate(9322, "carol", "wrong"));
		Object[] login = ldapService.authenticate(9322, "carol", "pw-c");
		assertArrayEquals(new Object[] { true, "Bkp" }, login);
		// carol logs in against the directory rather than a stored hash. So a user token is added
		// for her, and the overload taking an already-loaded user is used.
		authorizationService.addTokenByUser(9322, "devregldap14", "user-token-9322", "carol", 1);
		registerAgent(cloud, managementService.getUserDetails(9322, "devregldap14", "carol"), device("carol-pc", "uuid-9322-c"));
	}

	@Test
	void identityProviderCodeLogsTheUserIn() {
		// versions/{v}/cloud/{c}/register/device with aadAuthCode
		IdentityStandIn idp = StandIns.identity();
		// The provider knows client-9323 with its secret, and the settings stored below must carry
		// the same tenant, client id and secret.
		idp.addClient("onelogin", "onelogin.test", "client-9323", "secret-9323");
		idp.putUsers("onelogin", "onelogin.test",
				"[{\"email\":\"dana@devjobs.test\",\"firstname\":\"Dana\",\"lastname\":\"Doe\"}]");
		Cloud cloud = cloud(9323, "devregidp14", "AAD Enabled", "Backup Enabled");
		IdentityProviderSettings settings = new IdentityProviderSettings();
		settings.setLoginMode("OneLogin");
		settings.setTenentId("onelogin.test");
		settings.setClientId("client-9323");
		settings.setSecretKey("secret-9323");
		settings.setEndpointRedirectURI("https://agent.devjobs.test/callback");
		settings.setGroupMapping(List.of());
		aadDao.saveAADCredentials(9323, settings);
		// dana has a null password hash, so the local-login overload of registerAgent, which
		// asserts a hash, cannot be used; registerDeviceV2 is called directly below.
		User dana = user(cloud, "dana@devjobs.test", null, false);

		String code = idp.issueCode("onelogin", "onelogin.test", "dana@devjobs.test", "client-9323", null);
		// A code issued for dana resolves to her principal name, while an unknown code gives null
		// instead of throwing.
		AADUserElement signedIn = aadManagementService.getAADUserByCode(code, cloud, false, "", null);
		assertEquals("dana@devjobs.test", signedIn.getUserPrincipalName());
		assertNull(aadManagementService.getAADUserByCode("not-a-code", cloud, false, "", null));

		// the handler derives the device UUID from the device and user names
		String uuid = MD5Generator.generateMD5OfString("dana-pc" + signedIn.getUserPrincipalName().toLowerCase());
		// The device is stored under the derived UUID, and reading it back by that UUID shows dana
		// as its owner.
		AuthorizationDeviceTo registered = deviceManagementService.registerDeviceV2(9323, "devregidp14",
				device("dana-pc", uuid), null, managementService.getUserDetails(9323, "devregidp14", dana.getUserName()), 1);
		authorizationService.addTokenOrUpdate(9323, "devregidp14", registered.getAuthorizationTokens());
		assertEquals("dana@devjobs.test", deviceManagementService.getDeviceProperties(9323, "devregidp14", uuid).getUserName());
	}

	@Test
	void uuidIsRegisteredOnce() {
		// cloud/{c}/device/uuid/{uuid}
		cloud(9324, "devreguuid14");
		// The first call registers and returns the new UUID; the second call with the same UUID
		// throws.
		assertEquals("uuid-9324", deviceManagementService.registerUUID(9324, "devreguuid14", "uuid-9324").getDeviceUUID());
		assertThrows(BaseException.class, () -> deviceManagementService.registerUUID(9324, "devreguuid14", "uuid-9324"));
	}

	@Test
	void deviceCertificateMatchingTheServerKeyIsAccepted() throws Exception {
		// cloud/{c}/validateCertificate/: the server's private key is read from its (relative) key path
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair server;
		// The loop retries while d·e mod (p−1)(q−1) equals 1, so it only ends with a key for which
		// that product leaves another remainder.
		RSAPrivateCrtKey serverKey;
		do { // a private exponent reduced modulo lcm(p-1, q-1) only, as the generator makes most of them
			server = generator.generateKeyPair();
			serverKey = (RSAPrivateCrtKey) server.getPrivate();
		} while (serverKey.getPrivateExponent().multiply(serverKey.getPublicExponent())
				.mod(serverKey.getPrimeP().subtract(BigInteger.ONE).multiply(serverKey.getPrimeQ().subtract(BigInteger.ONE)))
				.equals(BigInteger.ONE));
		// An unrelated pair, whose public key must not match the stored private key.
		KeyPair other = generator.generateKeyPair();
		Path key = Paths.get("NEED TO CLEAN API");
		// The encoded private key is written to a relative path in the working directory, where
		// checkDeviceCertAuth reads it; the finally deletes the file even when an assertion fails.
		Files.write(key, server.getPrivate().getEncoded());
		try {
			assertTrue(deviceManagementService.checkDeviceCertAuth(9325, server.getPublic().getEncoded()));
			assertFalse(deviceManagementService.checkDeviceCertAuth(9325, other.getPublic().getEncoded()));
		} finally {
			Files.delete(key);
		}
	}

	@Test
	void sessionIsGivenToARegisteredDeviceOnly() {
		// versions/{v}/clouds/{c}/sessions
		Cloud cloud = cloud(9326, "devregsession14");
		user(cloud, "erin", "pw-e", false);
		String token = registerAgent(cloud, "erin", "pw-e", device("erin-pc", "uuid-9326-e"));
		// The token from registration validates the device with 1500 and names erin, while an
		// unknown token gives 1509.
		DeviceStatusTo status = deviceAndUserSecurityService.validateDevice(9326, "devregsession14", token, cloud);
		assertEquals(1500, status.getStatus().getCloudLicenseStatus());
		assertEquals("erin", status.getUserName());
		assertEquals(1509, deviceAndUserSecurityService.validateDevice(9326, "devregsession14", "unknown", cloud)
				.getStatus().getCloudLicenseStatus());
		// After the block, the same token that passed above gives 1509, the code the unknown token
		// got.
		deviceManagementService.blockUnblockDevice(9326, "devregsession14",
				deviceManagementService.getDeviceByDeviceUUID(9326, "devregsession14", "uuid-9326-e"), true);
		assertEquals(1509, deviceAndUserSecurityService.validateDevice(9326, "devregsession14", token, cloud)
				.getStatus().getCloudLicenseStatus());
	}

	@Test
	void agentReportsItsVersionsAndName() {
		// cloud/{c}/update/agentProductVersion
		Cloud cloud = cloud(9327, "devregagent14");
		user(cloud, "frank", "pw-f", false);
		registerAgent(cloud, "frank", "pw-f", device("frank-pc", "uuid-9327-f"));
		// before holds the stored client version, which is passed as the previous version to
		// updateClientVersion.
		Device before = deviceManagementService.getDeviceFromDbInfoByUUID(9327, "devregagent14", "uuid-9327-f");
		deviceManagementService.updateDevDisplayName(9327, "Frank's laptop", "uuid-9327-f");
		deviceManagementService.updateOsVersion(9327, "Windows", "11.0 (64-bit)", "uuid-9327-f");
		deviceManagementService.updateClientVersion(9327, "4.2.0", "uuid-9327-f", before.getClientVersion());
		deviceManagementService.updateClientServiceVersion(9327, "4.2.1", "uuid-9327-f");
		// Read again from the database so that the assertions see what the four updates stored.
		Device after = deviceManagementService.getDeviceFromDbInfoByUUID(9327, "devregagent14", "uuid-9327-f");
		assertEquals("Frank's laptop", after.getDisplayName());
		assertEquals("11.0 (64-bit)", after.getOsVersion());
		assertEquals("4.2.0", after.getClientVersion());
		assertEquals("4.2.1", after.getClientServiceVersion());
	}

	@Test
	void anEmptyUserNameIsRefused() {
		cloud(9328, "devregempty14");
		BaseException refused = assertThrows(BaseException.class,
				() -> managementService.authenticate(9328, "devregempty14", "", "pw"));
		assertEquals(401, refused.getErrorStatus());
	}
}
