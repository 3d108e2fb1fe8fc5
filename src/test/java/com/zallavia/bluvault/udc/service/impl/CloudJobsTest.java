/*
 * Drives the cloud-level services directly against MongoDB for two clouds set up once in clouds().
 * Cloud 9400 is an ordinary cloud with one user and sync and backup limits. Cloud 9401 has
 * multi-tenancy on, and its stored vault settings point at the test Key Vault from StandIns. Each
 * test calls a service the way a handler would after its checks, then reads the result back
 * through the same service, the DAO or the vault and asserts on it. The private helpers build the
 * request objects and replay the handler-side steps for saving tokens and merging consent.
 */
package com.zallavia.bluvault.udc.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

import com.zallavia.bluvault.udc.MongoTestSupport;
import com.zallavia.bluvault.udc.StandIns;
import com.zallavia.bluvault.udc.service.CloudSettingsService;
import com.zallavia.bluvault.udc.service.ComponentSettingService;
import com.zallavia.bluvault.udc.service.PciAuthorizationTokensService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.element.CloudCredentialElement;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.LicenseElement;
import com.zallavia.paracloud.element.RwSampleFileElement;
import com.zallavia.paracloud.element.SmtpElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.CloudStorageType;
import com.zallavia.pcbd.domain.ComponentsElement;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.RwSampleFileInfo;
import com.zallavia.pcbd.domain.TenantConsentStatus;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.VaultCredential;

import stubs.KeyVaultStandIn;

/**
 * The cloud jobs behind the licence check (the clouds here have no licence): the calls the handlers of
 * CloudSettingsController, CloudStorageController, ComponentsController and TenantConsentStatusController
 * make once the check and the token check have passed. Storage credentials of a multi-tenancy cloud go to
 * the Key Vault stand-in named by the stored VaultCredential.
 */
class CloudJobsTest extends MongoTestSupport {

	/**
	 * Ids and names come in pairs because most service calls take both; the Key Vault secret names
	 * checked later are built from MT_CLOUD and MT_CLOUD_ID.
	 */
	private static final int CLOUD_ID = 9400;
	private static final String CLOUD = "cloudjobs-9400";
	private static final int MT_CLOUD_ID = 9401;
	private static final String MT_CLOUD = "cloudjobs-mt-9401";
	/**
	 * Owner of the OneDrive and Graph tokens; it is created in clouds() so getUserInfo can look up
	 * its ObjectId by name.
	 */
	private static final String USER = "token-user-9400";

	@Autowired
	private CloudSettingsService cloudSettingService;
	@Autowired
	private PciAuthorizationTokensService pciAuthorizationTokensService;
	@Autowired
	private UserManagementService managementService;
	@Autowired
	private ComponentSettingService componentSettingService;
	@Autowired
	private LicenseService licenseService;

	private static KeyVaultStandIn vault;

	@BeforeAll
	static void clouds(@Autowired CloudDao cloudDao, @Autowired MongoTemplate mongoTemplate,
			@Autowired UserManagementService managementService) {
		Cloud cloud = newCloud(CLOUD_ID, CLOUD);
		// The licence test expects these limits and the media flag (7, 8 and "true") back from
		// getLicenceElementForCloud.
		cloud.setNoOfSyncUsersAllowed(7);
		cloud.setNoOfBackupUsersAllowed(8);
		cloud.setEnableMedia("true");
		cloudDao.createNewCloud(cloud);
		// Saves an empty properties record for cloud 9400; the settings tests read it and
		// overwrite it.
		cloudDao.saveCloudProperties(CLOUD_ID, new CloudProperties());
		User user = new User();
		user.setUserName(USER);
		// Creates USER in cloud 9400; the token tests find its ObjectId by name.
		managementService.createUser(CLOUD_ID, CLOUD, user);

		cloudDao.createNewCloud(newCloud(MT_CLOUD_ID, MT_CLOUD));
		CloudProperties mtProperties = new CloudProperties();
		// The credential test relies on this flag: for this cloud, saveCloudCredentials puts the
		// secrets into the Key Vault.
		mtProperties.setMultiTenancy(true);
		cloudDao.saveCloudProperties(MT_CLOUD_ID, mtProperties);

		// the Key Vault the program's client is built for, and its client at the vault's tenant
		vault = StandIns.keyVault();
		// Registers a client at the vault's tenant with the same id and secret as the
		// VaultCredential record below, so a token request made with the stored record has a
		// matching client.
		StandIns.identity().addClient("microsoft", vault.tenant(), "vault-client-9401", "vault-secret-9401");
		// Written through the shared MongoTemplate rather than cloudDb(...), into the collection
		// mapped for VaultCredential, with the tenant and URL taken from the test vault.
		mongoTemplate.insert(new Document("clientId", "vault-client-9401").append("clientSecret", "vault-secret-9401")
				.append("tenantId", vault.tenant()).append("vaultUrl", vault.vaultUrl()),
				mongoTemplate.getCollectionName(VaultCredential.class));
	}

	@Test
	void cloudPropertiesAreSavedAndReadBackWithTheBackupPassphraseEncrypted() {
		// POST cloud/{c}/save/cloudprops/, then POST cloud/{c}/get/cloudprops/
		CloudPropertyElement element = new CloudPropertyElement();
		element.setSupportMail("alerts@cloudjobs.test");
		// The passphrase goes in plain; it must read back plain while the stored record holds a
		// different value.
		element.setDbBackupPassword("meta-passphrase");
		cloudSettingService.saveCloudProperties(CLOUD_ID, element);
		CloudPropertyElement read = cloudSettingService.getCloudPropertyElement(CLOUD_ID);
		assertEquals("alerts@cloudjobs.test", read.getSupportMail());
		assertEquals("meta-passphrase", read.getDbBackupPassword());
		// Reads the raw record through the DAO; the only check made on the encryption is that the
		// stored value differs from the plain passphrase.
		assertNotEquals("meta-passphrase", cloudDao.getCloudProperties(CLOUD_ID).getDbBackupPassword());

		// PUT cloud/{c}/save/cloudprops/ turns tech support access on: read, set, save; the change is named
		read.setTechsupportaccess(true);
		// The returned string lists what changed; the test needs only the tech support access
		// label in it.
		String changed = cloudSettingService.saveCloudProperties(CLOUD_ID, read);
		assertTrue(changed.contains("Tech support access"), changed);
		CloudPropertyElement again = cloudSettingService.getCloudPropertyElement(CLOUD_ID);
		assertTrue(again.isTechsupportaccess());
		// The element read back carries the plain passphrase; saving it again must still leave the
		// same passphrase readable.
		assertEquals("meta-passphrase", again.getDbBackupPassword());
	}

	@Test
	void smtpSettingsAreSavedAndReadBack() {
		SmtpElement smtp = new SmtpElement();
		smtp.setSmtpHost("smtp.cloudjobs.test");
		smtp.setSmtpPort(587);
		smtp.setSmtpUserName("mailer");
		smtp.setSmtpPassword("mail-pass");
		smtp.setFromEmail("noreply@cloudjobs.test");
		smtp.setSmtpAuth(true);
		// The last argument is the user name passed with the save; nothing reads it back here.
		cloudSettingService.saveSmtpCredentials(CLOUD_ID, smtp, "admin-9400");

		SmtpElement read = cloudSettingService.getSmtpElement(CLOUD_ID);
		assertEquals("smtp.cloudjobs.test", read.getSmtpHost());
		assertEquals(587, read.getSmtpPort());
		assertEquals("mailer", read.getSmtpUserName());
		// the code stores the SMTP password as it is given and returns it so
		assertEquals("mail-pass", read.getSmtpPassword());
		assertTrue(read.getSmtpAuth());
	}

	@Test
	void ransomwareSampleFilesAreListedAndOneRemoved() {
		// Sample-file records live in the cloud's own database, so they are inserted through
		// cloudDb(CLOUD_ID) into the collection mapped for RwSampleFileInfo.
		MongoTemplate cloudDb = cloudDb(CLOUD_ID);
		String collection = cloudDb.getCollectionName(RwSampleFileInfo.class);
		cloudDb.insert(new Document("fileName", "sample-a.docx").append("md5Checksum", "aa11"), collection);
		cloudDb.insert(new Document("fileName", "sample-b.xlsx").append("md5Checksum", "bb22"), collection);

		List<RwSampleFileElement> files = cloudSettingService.getRWSampleFilesCount(CLOUD_ID);
		// The listing is expected in insertion order, so files.get(0) is sample-a.
		assertEquals(List.of("sample-a.docx", "sample-b.xlsx"), files.stream().map(RwSampleFileElement::getFileName).toList());
		// Removes sample-a by the id the listing gave it, which should leave only the bb22
		// checksum.
		cloudSettingService.removeRWSampleFilesCount(CLOUD_ID, files.get(0).getId());
		// an id of no stored file removes nothing
		cloudSettingService.removeRWSampleFilesCount(CLOUD_ID, new ObjectId().toHexString());
		assertEquals(List.of("bb22"),
				cloudSettingService.getRWSampleFilesCount(CLOUD_ID).stream().map(RwSampleFileElement::getMd5Checksum).toList());
	}

	@Test
	void storageCredentialsAreAddedEditedListedAndDeletedWithTheirKeyVaultSecrets() {
		// A secret name is the cloud name, a fixed kind, the cloud id and the bucket, e.g.
		// cloudjobs-mt-9401-S3-ACCESS-ID-9401-bucket-a; the bucket-name secret below has no bucket
		// suffix.
		String accessId = MT_CLOUD + "-S3-ACCESS-ID-9401-bucket-a";
		// POST cloud/{c}/save/cloudCredentials/: the multi-tenancy cloud keeps the secrets in the Key Vault
		assertTrue(cloudSettingService.saveCloudCredentials(MT_CLOUD, MT_CLOUD_ID, credentials("AKIA-A", "secret-a", "bucket-a")));
		assertEquals("AKIA-A", vault.secret(accessId));
		assertEquals("secret-a", vault.secret(MT_CLOUD + "-S3-SECRET-KEY-9401-bucket-a"));
		assertEquals("bucket-a", vault.secret(MT_CLOUD + "-S3-BUCKET-NAME-9401"));

		// POST, PUT and GET {version}/cloud/{c}/cloudCredentials/
		assertTrue(cloudSettingService.createCloudCredentials(MT_CLOUD_ID, credentials("AKIA-B", "secret-b", "bucket-b")));
		// A second create with an identity that already exists (AKIA-B) is refused, even with a
		// different secret.
		assertFalse(cloudSettingService.createCloudCredentials(MT_CLOUD_ID, credentials("AKIA-B", "other", "bucket-b")));
		// Edit finds the record by identity and replaces its secret.
		assertTrue(cloudSettingService.editCloudCredentials(MT_CLOUD_ID, credentials("AKIA-B", "secret-b2", "bucket-b")));
		// an unknown credential is refused (the handler answers 406)
		assertFalse(cloudSettingService.editCloudCredentials(MT_CLOUD_ID, credentials("AKIA-X", "secret-x", "bucket-x")));
		List<CloudCredentialElement> listed = cloudSettingService.getAllCloudCredentials(MT_CLOUD_ID);
		// Listed in creation order: AKIA-A from the save, then AKIA-B from the create.
		assertEquals(List.of("AKIA-A", "AKIA-B"), listed.stream().map(CloudCredentialElement::getIdentity).toList());
		// The listing returns the edited secret in plain form.
		assertEquals("secret-b2", listed.get(1).getCredential());

		// DELETE {version}/cloud/{c}/cloudCredentials/{identity}: the named credentials go, the others stay
		assertTrue(cloudSettingService.deleteCloudCredentials(MT_CLOUD, MT_CLOUD_ID, "AKIA-B"));
		assertEquals(List.of("AKIA-A"),
				cloudSettingService.getAllCloudCredentials(MT_CLOUD_ID).stream().map(CloudCredentialElement::getIdentity).toList());
		// Deleting AKIA-B leaves AKIA-A's vault secret in place.
		assertEquals("AKIA-A", vault.secret(accessId));
		assertTrue(cloudSettingService.deleteCloudCredentials(MT_CLOUD, MT_CLOUD_ID, "AKIA-A"));
		// Deleting the last credential also removes its access-id secret from the vault.
		assertNull(vault.secret(accessId));
		assertTrue(cloudSettingService.getAllCloudCredentials(MT_CLOUD_ID).isEmpty());
		// the deleted secrets were purged: the name can be set again
		assertTrue(cloudSettingService.saveCloudCredentials(MT_CLOUD, MT_CLOUD_ID, credentials("AKIA-A", "secret-a3", "bucket-a")));
		assertEquals("secret-a3", vault.secret(MT_CLOUD + "-S3-SECRET-KEY-9401-bucket-a"));
		// Clean-up, so the multi-tenancy cloud ends with no credentials.
		assertTrue(cloudSettingService.deleteCloudCredentials(MT_CLOUD, MT_CLOUD_ID, "AKIA-A"));
	}

	@Test
	void deletingAnUnknownCredentialIsRefused() {
		// the handler answers 404
		assertTrue(cloudSettingService.createCloudCredentials(CLOUD_ID, credentials("AKIA-K", "secret-k", "bucket-k")));
		assertFalse(cloudSettingService.deleteCloudCredentials(CLOUD, CLOUD_ID, "AKIA-UNKNOWN"));
		assertEquals(List.of("AKIA-K"),
				cloudSettingService.getAllCloudCredentials(CLOUD_ID).stream().map(CloudCredentialElement::getIdentity).toList());
	}

	@Test
	void licenceInfoIsTheCloudsAndAnEmptyCloudNameHasNone() {
		// GET /api/license/info/{cloudName} reads it before the check; an empty name is answered 400
		LicenseElement licence = licenseService.getLicenceElementForCloud(CLOUD);
		// 7, 8 and "true" are the values set on the cloud in clouds().
		assertEquals(7, licence.getNoOfUsersAllowedWithSync());
		assertEquals(8, licence.getNoOfUsersAllowedWithBackup());
		assertEquals("true", licence.getEnableMedia());
		// An empty name gives null rather than an exception.
		assertNull(licenseService.getLicenceElementForCloud(""));
	}

	@Test
	void aStorageTokenIsSavedReplacedAndRead() {
		// POST cloud/{c}/pci/token twice: the user's earlier token is replaced
		saveToken("access-1");
		saveToken("access-2");
		// GET cloud/{c}/pcitoken
		UserElement user = managementService.getUserInfo(CLOUD_ID, CLOUD, USER);
		PciAuthorizationTokens read = pciAuthorizationTokensService.getPciAuthorizationTokensForUserId(CLOUD_ID, CLOUD,
				user.getUserId());
		assertEquals("access-2", read.getAccessToken());
		// The storage type that saveToken attached is stored with the token and comes back on
		// read.
		assertEquals("onedrive", read.getCloudStorageType().getName());
		// GET cloud/get/pcitoken/all, for this cloud: one token, named by its user
		List<PciAuthorizationTokens> all = pciAuthorizationTokensService.getAllPciAuthorizationTokens(CLOUD_ID, CLOUD);
		// Two saves still leave one token for the cloud, which shows the replace worked.
		assertEquals(1, all.size());
		// The token holds the user's ObjectId; getUserInfoById takes its string form and maps it
		// back to USER.
		assertEquals(USER, managementService.getUserInfoById(CLOUD_ID, CLOUD, all.get(0).getUserId().toString()).getUserName());
	}

	@Test
	void graphTokensAreSavedAndASecondSaveKeepsTheirUser() {
		// POST cloud/{c}/msg/token with the user name, then without it: the stored tokens' user is taken
		UserElement user = managementService.getUserInfo(CLOUD_ID, CLOUD, USER);
		// The first save ties the Graph tokens to USER's ObjectId.
		pciAuthorizationTokensService.saveMSGTokens(CLOUD_ID, msgTokens("graph-1", user.getUserId()));
		MSGTokens old = pciAuthorizationTokensService.getMSGTokens(CLOUD_ID);
		// As in the handler, the stored tokens' user id is turned into a name and then back into a
		// user, so the second save carries the same id.
		String userName = managementService.getUserInfoById(CLOUD_ID, CLOUD, old.getUserId().toString()).getUserName();
		UserElement again = managementService.getUserInfo(CLOUD_ID, CLOUD, userName);
		pciAuthorizationTokensService.saveMSGTokens(CLOUD_ID, msgTokens("graph-2", again.getUserId()));

		MSGTokens read = pciAuthorizationTokensService.getMSGTokens(CLOUD_ID);
		assertEquals("graph-2", read.getAccessToken());
		assertEquals(user.getUserId(), read.getUserId());
		// The ODB backup access token is read from the Graph tokens record, so it matches the
		// latest save.
		assertEquals("graph-2", pciAuthorizationTokensService.getAccessTokenForODBBackup(CLOUD_ID));
	}

	@Test
	void componentsAreInsertedReadAndUpdated() {
		ComponentsElement component = component("PrivacyGateway", "pg-1");
		assertTrue(componentSettingService.insertComponents(component, CLOUD_ID));
		// a second insert of the name is refused (the handler answers 404)
		assertFalse(componentSettingService.insertComponents(component("PrivacyGateway", "pg-9"), CLOUD_ID));
		// The refused second insert did not overwrite pg-1.
		assertEquals("pg-1", componentSettingService.getComponents("PrivacyGateway", CLOUD_ID).getComponentId());
		// Update finds the component by name and replaces its id.
		assertTrue(componentSettingService.updateComponents(component("PrivacyGateway", "pg-2"), CLOUD_ID));
		assertEquals("pg-2", componentSettingService.getComponents("PrivacyGateway", CLOUD_ID).getComponentId());
		// Updating a name that was never inserted returns false and does not create it.
		assertFalse(componentSettingService.updateComponents(component("NoSuchComponent", "x-1"), CLOUD_ID));
	}

	@Test
	void tenantConsentIsSavedMergedReadAndReset() {
		// POST tenant-consent/save with an EWS user principal: write consent
		TenantConsentStatus first = new TenantConsentStatus();
		first.setTenantId("tenant-9400");
		first.setAssetsConfigured(true);
		// Arguments are idpConsent false and writeConsent true; the assets flag comes from the
		// status itself.
		saveConsent(first, false, true);
		// a later save with an SSO user principal and no tenant id keeps what was given before
		saveConsent(new TenantConsentStatus(), true, false);

		// GET tenant-consent/get
		TenantConsentStatus saved = managementService.findTenantConsentStatus(CLOUD_ID);
		assertEquals("tenant-9400", saved.getTenantId());
		// All three flags hold at once: assets from the first save, and one consent flag from each
		// call.
		assertTrue(saved.isAssetsConfigured() && saved.isMsAppConsented() && saved.isSsoAppConsented());

		// POST tenant-consent/reset
		managementService.resetTenantStatus(cloudDao.getCloudById(CLOUD_ID), managementService.findTenantConsentStatus(CLOUD_ID));
		TenantConsentStatus reset = managementService.findTenantConsentStatus(CLOUD_ID);
		// After a reset the tenant id is an empty string, not null.
		assertEquals("", reset.getTenantId());
		assertFalse(reset.isAssetsConfigured() || reset.isMsAppConsented() || reset.isSsoAppConsented());
	}

	/**
	 * Returns a new CloudCredentials on each call, so each test can vary the identity, secret and
	 * bucket.
	 */
	private static CloudCredentials credentials(String identity, String credential, String container) {
		// as the handlers: the element copied, the provider named after the storage cloud ("s3" gives "s3")
		CloudCredentialElement element = new CloudCredentialElement();
		element.setCloudName("s3");
		element.setIdentity(identity);
		element.setCredential(credential);
		element.setContainerName(container);
		element.setEndPointUrl("https://s3.cloudjobs.test");
		CloudCredentials credentials = new CloudCredentials();
		// copyProperties copies only properties whose names and types match; properties that only
		// CloudCredentials has stay unset.
		BeanUtils.copyProperties(element, credentials);
		credentials.setProvider("s3");
		return credentials;
	}

	/** What authenticateExternalStorage does behind the checks, for a OneDrive token of USER. */
	private void saveToken(String accessToken) {
		UserElement element = managementService.getUserInfo(CLOUD_ID, CLOUD, USER);
		PciAuthorizationTokens tokens = new PciAuthorizationTokens();
		tokens.setAccessToken(accessToken);
		tokens.setCloudName(CLOUD);
		tokens.setUserId(element.getUserId());
		// Looks up the onedrive type first and saves a new one only when it is missing, so
		// repeated calls reuse one type record.
		CloudStorageType type = pciAuthorizationTokensService.getCloudStorageTypeByName(CLOUD_ID, CLOUD, "onedrive");
		if (type == null) {
			type = new CloudStorageType();
			type.setName("onedrive");
			pciAuthorizationTokensService.saveCloudStorageType(CLOUD_ID, CLOUD, type);
		}
		tokens.setCloudStorageType(type);
		// Deleting the user's existing token before saving is what makes a second call replace the
		// token rather than add one.
		if (pciAuthorizationTokensService.getPciAuthorizationTokensForUserId(CLOUD_ID, CLOUD, element.getUserId()) != null) {
			pciAuthorizationTokensService.deletePciAuthorizationTokensForUserId(CLOUD_ID, CLOUD, element.getUserId());
		}
		pciAuthorizationTokensService.savePciAuthorizationTokens(CLOUD_ID, CLOUD, tokens);
	}

	/**
	 * The tokens are tied to a user by ObjectId; cloudName is always CLOUD, so these tokens serve
	 * cloud 9400 only.
	 */
	private static MSGTokens msgTokens(String accessToken, ObjectId userId) {
		MSGTokens tokens = new MSGTokens();
		tokens.setAccessToken(accessToken);
		tokens.setCloudName(CLOUD);
		tokens.setUserId(userId);
		return tokens;
	}

	/**
	 * Builds a component with only a name and an id; the insert and update checks in the test turn
	 * on the name.
	 */
	private static ComponentsElement component(String name, String id) {
		ComponentsElement component = new ComponentsElement();
		component.setComponentName(name);
		component.setComponentId(id);
		return component;
	}

	/** What saveAllComments does behind the checks. */
	private void saveConsent(TenantConsentStatus status, boolean idpConsent, boolean writeConsent) {
		TenantConsentStatus result = managementService.findTenantConsentStatus(CLOUD_ID);
		// When the new status leaves MS app consent false, the stored value is carried over, so a
		// later save cannot clear it; a status that sets it to true is kept as given.
		if (result != null && !status.isMsAppConsented()) {
			status.setMsAppConsented(result.isMsAppConsented());
		}
		// The two booleans pass on which kind of consent this call grants.
		managementService.saveTenantStatus(CLOUD_ID, status, idpConsent, writeConsent);
	}
}
