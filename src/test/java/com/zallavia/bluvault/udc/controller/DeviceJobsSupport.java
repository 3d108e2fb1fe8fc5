package com.zallavia.bluvault.udc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobItem;
import com.zallavia.bluvault.udc.StandIns;
import com.zallavia.bluvault.udc.MongoTestSupport;
import com.zallavia.bluvault.udc.dto.AuthorizationDeviceTo;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.User;

/**
 * Clouds, users and policies for the device jobs, and the agent registration as the register/device handlers
 * make it once the licence check has passed. Clouds are stored without a licence: the tests start behind the
 * check.
 */
abstract class DeviceJobsSupport extends MongoTestSupport {

	@Autowired
	protected DeviceManagementService deviceManagementService;
	@Autowired
	protected UserManagementService managementService;
	@Autowired
	protected AuthorizationService authorizationService;
	@Autowired
	protected UserDao userDao;

	protected Cloud cloud(int cloudId, String cloudName, String... features) {
		Cloud cloud = newCloud(cloudId, cloudName);
		cloud.setNoOfDevicesAllowed(5);
		cloud.setNoOfUsersAllowed(10);
		cloud.setNoOfBackupUsersAllowed(10);
		cloud.setNoOfSyncUsersAllowed(10);
		List<CloudCustomisableDetails> details = new ArrayList<>();
		for (String feature : features) {
			CloudCustomisableDetails detail = new CloudCustomisableDetails();
			detail.setName(feature);
			details.add(detail);
		}
		cloud.setCloudCustomisableDetails(details);
		cloudDao.createNewCloud(cloud);
		CloudProperties properties = new CloudProperties();
		properties.setMntParacloudPath(Paths.get("target", "zallavia").toAbsolutePath().toString());
		properties.setDefaultBkpPolicyName("bkp");
		cloudDao.saveCloudProperties(cloudId, properties);
		policy(cloudId, "bkp", 3);
		return cloudDao.getCloudById(cloudId);
	}

	/** A backup policy as the policy pages store it: one inclusion filter, no schedules, folders or gateways. */
	protected void policy(int cloudId, String name, int devicesAllowed) {
		cloudDb(cloudId).insert(new Document("policyName", name).append("noOfDevicesAllowed", devicesAllowed)
				.append("filterType", "include")
				.append("inclusionFilter", List.of(new Document("filterName", "documents").append("extensionName", "docx")))
				.append("schedules", List.of()).append("backupFolders", List.of()).append("calloutScripts", List.of())
				.append("networkThrottlings", List.of()).append("privacyGateways", List.of()), "backupPolicy");
	}

	/** Stores the cloud's blob storage account: Azurite's development account. */
	protected void blobStorage(Cloud cloud) {
		CloudCredentials credentials = new CloudCredentials();
		credentials.setProvider("azureblob");
		credentials.setIdentity(StandIns.BLOB_ACCOUNT);
		credentials.setCredential(StandIns.BLOB_KEY);
		credentials.setEndPointUrl(StandIns.blob());
		cloudDao.saveCloudCredentials(cloud.getCloudId(), credentials);
	}

	/** The names of the blobs in the container, listed from Azurite. */
	protected static List<String> blobs(String container) {
		BlobContainerClient client = new BlobServiceClientBuilder()
				.connectionString("DefaultEndpointsProtocol=http;AccountName=" + StandIns.BLOB_ACCOUNT + ";AccountKey="
						+ StandIns.BLOB_KEY + ";BlobEndpoint=" + StandIns.blob() + ";")
				.buildClient().getBlobContainerClient(container);
		return client.exists() ? client.listBlobs().stream().map(BlobItem::getName).toList() : List.of();
	}

	protected User user(Cloud cloud, String userName, String password, boolean admin) {
		User user = new User();
		user.setUserName(userName);
		user.setEmailId(mail(cloud, userName));
		user.setPasswdHash(password);
		user.setActive(true);
		user.setAdmin(admin);
		user.setBackupEnabled(true);
		user.setPolicyName("bkp");
		return userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), user);
	}

	/** The mail address of the user in this cloud, unique across the test clouds. */
	protected static String mail(Cloud cloud, String userName) {
		return userName.replace('@', '.') + "@c" + cloud.getCloudId() + ".devjobs.test";
	}

	protected static DeviceElement device(String deviceName, String uuid) {
		DeviceElement device = new DeviceElement();
		device.setDeviceName(deviceName);
		device.setDeviceUUID(uuid);
		device.setOsType("Windows");
		device.setOsVersion("10.0 (64-bit)");
		device.setClientVersion("4.1.0");
		return device;
	}

	/**
	 * What cloud/{c}/register/device does for a local user after the licence check: the password login, the
	 * device registration, the device token and the backup policy handed to the agent. Returns the device token.
	 */
	protected String registerAgent(Cloud cloud, String userName, String password, DeviceElement element) {
		// as the handler joins them: the user element copied into a User, whose stored hash picks the local login
		User found = new User();
		BeanUtils.copyProperties(managementService.getUserByUserName(cloud, userName), found);
		assertNotNull(found.getPasswdHash(), "the local-account branch");
		return registerAgent(cloud, managementService.authenticate(cloud.getCloudId(), cloud.getCloudName(), userName, password),
				element);
	}

	/** The device registration, device token and backup policy of registerAgent, for a user already logged in. */
	protected String registerAgent(Cloud cloud, User user, DeviceElement element) {
		int cloudId = cloud.getCloudId();
		String cloudName = cloud.getCloudName();
		AuthorizationDeviceTo registered = deviceManagementService.registerDeviceV2(cloudId, cloudName, element,
				authorizationService.getAuthorizationTokenForDeviceUUID(cloudId, cloudName, element.getDeviceUUID()),
				user, 1);
		assertNotNull(registered);
		authorizationService.addTokenOrUpdate(cloudId, cloudName, registered.getAuthorizationTokens());
		assertNotNull(deviceManagementService.getBluSyncGroupPolicyElement(cloudId, cloudName, user.getUserName(),
				element.getDeviceUUID()));
		String token = registered.getAuthorizationTokens().getToken();
		assertEquals(0, authorizationService.validateToken(cloudId, cloudName, token, user.getUserName()));
		return token;
	}
}
