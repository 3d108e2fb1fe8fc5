/*
 * Calls the device administration services directly rather than over HTTP, on cloud 9330. The
 * cloud is prepared once per class with SMTP settings, blob storage, one admin, two users and
 * gateway settings; the PER_CLASS lifecycle allows the non-static @BeforeAll. Each test that needs
 * a device registers its own under a distinct UUID. It then checks the stored device state,
 * tokens, mails received by StandIns.smtp(), blob exports or gateway deletions. The mail helper
 * sends the mail a handler would send, and received lists the subjects delivered to an address.
 */
package com.zallavia.bluvault.udc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;

import com.zallavia.bluvault.udc.StandIns;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.element.DeviceContainerElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.EditDeviceContainerElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;

import jakarta.mail.internet.MimeMessage;

/**
 * The device update, block, ownership, delete, decouple, remote wipe, container, export and mail jobs of
 * DeviceManagementController and DeviceController, driven through the services their handlers call after the
 * licence check, against the SMTP, blob storage (Azurite) and API gateway stand-ins.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeviceAdminJobsTest extends DeviceJobsSupport {

	/**
	 * Id and name of the one cloud that every test here works on; the name appears in mail
	 * subjects as [devadmin14].
	 */
	private static final int CLOUD_ID = 9330;
	private static final String CLOUD = "devadmin14";
	/**
	 * Tenant under which gatewaySettings registers the gateway client and stores the cloud's
	 * settings.
	 */
	private static final String TENANT = "gateway9330.onmicrosoft.com";

	@Autowired
	private CloudMailService cloudMailService;

	private Cloud cloud;
	private User admin;

	@BeforeAll
	void cloudWithTwoUsers() {
		// Kept in a field because the ownership, delete, export and mail calls take the Cloud
		// object itself.
		cloud = cloud(CLOUD_ID, CLOUD);
		smtp(CLOUD_ID, "portal@devjobs.test");
		blobStorage(cloud);
		// admin is kept as the acting user for ownership and export; alice and bob own the devices
		// the tests register.
		admin = user(cloud, "admin", "pw-admin", true);
		user(cloud, "alice", "pw-a", false);
		user(cloud, "bob", "pw-b", false);
		// These settings let deleteDeviceWithUnified reach StandIns.gateway() with a token for
		// this client and scope.
		gatewaySettings(CLOUD_ID, TENANT, "gateway-client-9330", "gateway-secret-9330", "api://gateway-9330/.default");
	}

	@Test
	void updateInfoBlocksAndUnblocksADevice() {
		// PUT device/user/{userName}/ and device/update/{userName}/
		registerAgent(cloud, "alice", "pw-a", device("alice-info", "uuid-9330-info"));
		User alice = managementService.getUserDetails(CLOUD_ID, CLOUD, "alice");
		DeviceElement element = deviceManagementService.getDeviceInfo(CLOUD_ID, CLOUD, "uuid-9330-info");
		element.setBlocked(true);
		// updateInfo returns the saved element, which must now be blocked.
		assertTrue(deviceManagementService.updateInfo(CLOUD_ID, CLOUD, element, alice).isBlocked());
		assertTrue(deviceManagementService.getDeviceInfo(CLOUD_ID, CLOUD, "uuid-9330-info").isBlocked());
		// A blocked device drops out of its user's device list; the match is by UUID because alice
		// owns other devices registered by other tests.
		assertFalse(deviceManagementService.getAllDevicesForUser(CLOUD_ID, CLOUD, "alice").stream()
				.anyMatch(d -> d.getDeviceUUID().equals("uuid-9330-info")));
		// The same element with blocked cleared is saved again to unblock the device.
		element.setBlocked(false);
		deviceManagementService.updateInfo(CLOUD_ID, CLOUD, element, alice);
		assertFalse(deviceManagementService.getDeviceInfo(CLOUD_ID, CLOUD, "uuid-9330-info").isBlocked());
	}

	@Test
	void blockingADeviceDropsItsTokenAndMailsTheOwner() throws Exception {
		// PUT device/{uuid}/block/{toBlock} and versions/.../devices/block/
		String token = registerAgent(cloud, "bob", "pw-b", device("bob-block", "uuid-9330-block"));
		Device device = deviceManagementService.getDeviceByDeviceUUID(CLOUD_ID, CLOUD, "uuid-9330-block");
		assertFalse(managementService.isUserUnderLegalHoldForUserName(CLOUD_ID, device.getUserName()));
		// Only the service call is tested, so the mail the handler sends is sent separately
		// through the mail helper.
		deviceManagementService.blockUnblockDevice(CLOUD_ID, CLOUD, device, true);
		mail("device-blocked", "admin", "bob", device.getDeviceName());

		assertTrue(deviceManagementService.getDeviceByDeviceUUID(CLOUD_ID, CLOUD, "uuid-9330-block").isBlocked());
		// validateToken gives 1 for bob's registration token once the device is blocked, the same
		// result forceDelete checks after a remote wipe.
		assertEquals(1, authorizationService.validateToken(CLOUD_ID, CLOUD, token, "bob"));
		// Subjects take the form "[cloud name] Device blocked".
		assertTrue(received(mail(cloud, "bob")).contains("[devadmin14] Device blocked"));

		// unblocking checks the owner's device limit and the devices assigned to others first
		assertTrue(managementService.getUserDeviceAccessControlByDeviceID(CLOUD_ID, device.getId()).isEmpty());
		deviceManagementService.blockUnblockDevice(CLOUD_ID, CLOUD, device, false);
		assertFalse(deviceManagementService.getDeviceByDeviceUUID(CLOUD_ID, CLOUD, "uuid-9330-block").isBlocked());
	}

	@Test
	void ownershipIsGrantedListedAndRevoked() {
		// POST device/updateOwnership/, GET device/owner/, GET versions/.../devices/
		registerAgent(cloud, "alice", "pw-a", device("alice-shared", "uuid-9330-shared"));
		// The owner is given as "Bob" but listed as "bob", so the name is stored in lower case.
		assertTrue(deviceManagementService.updateDeviceOwnership(cloud, "Bob", "uuid-9330-shared", admin));
		assertEquals(List.of("bob"), deviceManagementService.getUserDeviceAccessControl(CLOUD_ID, "uuid-9330-shared").getOwnerList());
		assertEquals(List.of("alice-shared"), deviceManagementService.getUserDeviceAccessControlByUserName(CLOUD_ID, "bob")
				.stream().map(DeviceElement::getDeviceName).collect(Collectors.toList()));

		// An empty user name clears the owner list and still returns true.
		assertTrue(deviceManagementService.updateDeviceOwnership(cloud, "", "uuid-9330-shared", admin));
		assertEquals(List.of(), deviceManagementService.getUserDeviceAccessControl(CLOUD_ID, "uuid-9330-shared").getOwnerList());
		// an unknown device
		assertFalse(deviceManagementService.updateDeviceOwnership(cloud, "bob", "uuid-9330-nothing", admin));
	}

	@Test
	void adminRestoreSettingOfADeviceIsSaved() {
		// POST device/{deviceId}/update
		registerAgent(cloud, "alice", "pw-a", device("alice-restore", "uuid-9330-restore"));
		Device device = deviceManagementService.getDeviceByDeviceUUID(CLOUD_ID, CLOUD, "uuid-9330-restore");
		device.setCanAdminRestore(true);
		deviceManagementService.updateDevice(CLOUD_ID, device);
		assertTrue(deviceManagementService.getDeviceByDeviceUUID(CLOUD_ID, CLOUD, "uuid-9330-restore").isCanAdminRestore());
	}

	@Test
	void onlyABlockedDeviceIsDeletedAndAnUnknownOneIsNotFound() throws Exception {
		// PUT device/delete/user/{u}/, device/delete/bulk/user/{u}/, versions/.../devices/delete/,
		// DELETE versions/.../device/delete/{uuid}/ of an endpoint device
		registerAgent(cloud, "bob", "pw-b", device("bob-old", "uuid-9330-old"));
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The outcome goes only to the response status: an unblocked device gets 403 and is not
		// deleted.
		deviceManagementService.deleteDevice(CLOUD_ID, CLOUD, "uuid-9330-old", response, cloud, "admin");
		assertEquals(403, response.getStatus());

		Device device = deviceManagementService.getDeviceByDeviceUUID(CLOUD_ID, CLOUD, "uuid-9330-old");
		// Blocking the device, with no access grants on it, lets the second delete answer 200.
		deviceManagementService.blockUnblockDevice(CLOUD_ID, CLOUD, device, true);
		assertTrue(deviceManagementService.getUserDeviceAccessControlbyDeviceId(CLOUD_ID, device.getId()).isEmpty());
		response = new MockHttpServletResponse();
		deviceManagementService.deleteDevice(CLOUD_ID, CLOUD, "uuid-9330-old", response, cloud, "admin");
		assertEquals(200, response.getStatus());
		mail("device-deleted", "admin", "bob", "bob-old");
		// After deletion the live lookup gives null, and the device appears among the deleted
		// devices.
		assertNull(deviceManagementService.getDeviceByDeviceUUID(CLOUD_ID, CLOUD, "uuid-9330-old"));
		assertTrue(deviceManagementService.getAllDeletedDevices(CLOUD_ID, CLOUD).stream()
				.anyMatch(d -> d.getDeviceUUID().equals("uuid-9330-old")));
		assertTrue(received(mail(cloud, "bob")).contains("[devadmin14] Device deleted"));

		response = new MockHttpServletResponse();
		// An unknown UUID gives 404.
		deviceManagementService.deleteDevice(CLOUD_ID, CLOUD, "uuid-9330-unknown", response, cloud, "admin");
		assertEquals(404, response.getStatus());
	}

	@Test
	void aMailboxDeviceIsDeletedThroughTheGateway() {
		// DELETE versions/.../device/delete/{uuid}/ of an Outlook device
		Device mailbox = new Device();
		mailbox.setDeviceUUID("uuid-9330-mailbox");
		mailbox.setDeviceName("Microsoft Exchange");
		mailbox.setDeviceType(Device.TYPE.OUTLOOK.name());
		mailbox.setOsType(Device.TYPE.OUTLOOK.getProduct());
		mailbox.setUserName("alice");
		mailbox.setBlocked(true);
		cloudDb(CLOUD_ID).insert(mailbox);
		// The response is discarded; success is judged from the database and from the deletions
		// the gateway recorded.
		deviceManagementService.deleteDeviceWithUnified(CLOUD_ID, CLOUD, "uuid-9330-mailbox", new MockHttpServletResponse(),
				cloud, "admin", "udc");
		assertNull(deviceManagementService.getDeviceByDeviceUUID(CLOUD_ID, CLOUD, "uuid-9330-mailbox"));
		// The gateway records each deletion as JSON; one must match both this UUID and this cloud
		// id, and the whole list becomes the failure message.
		assertTrue(StandIns.gateway().deletions().stream()
				.anyMatch(d -> d.path("deviceUUID").asText().equals("uuid-9330-mailbox") && d.path("cloudId").asInt() == CLOUD_ID),
				StandIns.gateway().deletions().toString());
	}

	@Test
	void forceDeleteWipesTheDeviceRemotely() {
		// DELETE versions/.../device/forceDelete/{uuid}
		String token = registerAgent(cloud, "alice", "pw-a", device("alice-lost", "uuid-9330-lost"));
		Device device = deviceManagementService.getDeviceByDeviceUUID(CLOUD_ID, CLOUD, "uuid-9330-lost");
		// remoteWipe returns true, and the stored device is then both blocked and marked for
		// remote wipe.
		assertTrue(deviceManagementService.remoteWipe(CLOUD_ID, CLOUD, device));
		Device wiped = deviceManagementService.getDeviceByDeviceUUID(CLOUD_ID, CLOUD, "uuid-9330-lost");
		assertTrue(wiped.isBlocked() && wiped.isRemoteWipeEnabled());
		// The device's authorization token record is gone, yet the old token still validates to 1,
		// as for a blocked device.
		assertNull(authorizationService.getAuthorizationTokenForDeviceUUID(CLOUD_ID, CLOUD, "uuid-9330-lost"));
		assertEquals(1, authorizationService.validateToken(CLOUD_ID, CLOUD, token, "alice"));
	}

	@Test
	void decoupledDeviceIsMarkedAndTheUserMailed() throws Exception {
		// POST device/{uuid}/decoupled/ and DELETE versions/.../devices/{uuid}?action=DECOUPLE
		registerAgent(cloud, "alice", "pw-a", device("alice-old-pc", "uuid-9330-decouple"));
		// The owner is read through the device's authorization token, so the mail names that user
		// as both actor and target.
		User user = authorizationService.getAuthorizationTokenForDeviceUUID(CLOUD_ID, CLOUD, "uuid-9330-decouple").getUser();
		Device device = deviceManagementService.getDeviceProperties(CLOUD_ID, CLOUD, "uuid-9330-decouple");
		mail("decoupled-device", user.getUserName(), user.getUserName(), device.getDeviceName());
		// Marks the device as decoupled; getDeviceProperties then reports it.
		deviceManagementService.updateDeviceDecoupled(CLOUD_ID, CLOUD, "uuid-9330-decouple");
		assertTrue(deviceManagementService.getDeviceProperties(CLOUD_ID, CLOUD, "uuid-9330-decouple").isDecoupled());
		assertTrue(received(mail(cloud, "alice")).contains("[devadmin14] Device decoupled"));
	}

	@Test
	void containersAreCreatedEditedListedAndRemoved() {
		// registerContainer, editContainer, getContainer, getAllContainers, removeContainer
		DeviceContainerElement container = new DeviceContainerElement();
		container.setDeviceUUID("uuid-9330-server");
		container.setContainerName("sales-db");
		container.setContainerType("MSSQL");
		container.setContainerLocation("C:/data/sales");
		container.setBackupPolicyName("bkp");
		// Uniqueness is checked against stored containers: true before registering, false after.
		assertTrue(deviceManagementService.isContainerUnique(CLOUD_ID, container));
		deviceManagementService.registerDeviceContainer(container, CLOUD_ID, CLOUD);
		assertFalse(deviceManagementService.isContainerUnique(CLOUD_ID, container));

		List<EditDeviceContainerElement> all = deviceManagementService.getAllDeviceContainers(CLOUD_ID, "uuid-9330-server");
		assertEquals(1, all.size());
		assertEquals("bkp", all.get(0).getBackupPolicyName());
		// With the stored id set, the second registerDeviceContainer edits the container: the list
		// still holds one entry, with the new location.
		container.setId(all.get(0).getId());
		container.setContainerLocation("D:/data/sales");
		deviceManagementService.registerDeviceContainer(container, CLOUD_ID, CLOUD);
		List<DeviceContainerElement> listed = deviceManagementService.getDeviceContainerElements(CLOUD_ID, "uuid-9330-server")
				.getDeviceContainerListElement();
		assertEquals(1, listed.size());
		assertEquals("D:/data/sales", listed.get(0).getContainerLocation());

		// removeContainer returns true, and the device then has no containers.
		assertTrue(deviceManagementService.removeContainer(container, CLOUD_ID, CLOUD));
		assertTrue(deviceManagementService.getAllDeviceContainers(CLOUD_ID, "uuid-9330-server").isEmpty());
	}

	@Test
	void exportPutsTheDeviceListInBlobStorage() throws Exception {
		// POST versions/.../devices/createExcel/
		registerAgent(cloud, "alice", "pw-a", device("alice-export", "uuid-9330-export"));
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Even with empty filter lists and empty search text, the export includes alice-export;
		// the signed blob URL is returned in the signedUrl response header.
		assertTrue(deviceManagementService.createExcelForDevices(CLOUD_ID, new ArrayList<>(), "", admin, new ArrayList<>(),
				cloud, response));
		String signedUrl = response.getHeader("signedUrl");
		assertNotNull(signedUrl);
		// Decoded before matching because the path in the URL may be percent-encoded; the blob
		// path includes the cloud name.
		assertTrue(URLDecoder.decode(signedUrl, StandardCharsets.UTF_8).contains("/reports/Assets_Export/devadmin14/Assets_"),
				signedUrl);
		// The signed URL is fetched as it stands from blob storage and read as an XLSX workbook.
		try (InputStream in = URI.create(signedUrl).toURL().openStream(); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
			XSSFSheet sheet = workbook.getSheet("DEVICE LIST");
			assertEquals("Asset Name", sheet.getRow(0).getCell(0).getStringCellValue());
			List<String> names = new ArrayList<>();
			// Row 0 holds the headers; rows 1 through getLastRowNum each hold one asset name in
			// column 0.
			for (int row = 1; row <= sheet.getLastRowNum(); row++) {
				names.add(sheet.getRow(row).getCell(0).getStringCellValue());
			}
			assertTrue(names.contains("alice-export"), names.toString());
		}
	}

	@Test
	void siteMailGoesToEveryAdmin() throws Exception {
		// POST cloud/{c}/sites/mail
		EmailProps email = new EmailProps();
		email.setAction("site-limit-reached");
		List<EmailRecipent> recipents = new ArrayList<>();
		// The recipients are every admin of the cloud, each with the stored email.
		for (User each : managementService.getAllAdmins(CLOUD_ID, CLOUD)) {
			EmailRecipent recipent = new EmailRecipent();
			recipent.setUserName(each.getUserName());
			recipent.setEmail(each.getEmailId());
			recipents.add(recipent);
		}
		email.setRecipents(recipents);
		email.setCloudName(CLOUD);
		assertTrue(cloudMailService.sendMail(cloud, email));
		assertTrue(received(mail(cloud, "admin")).contains("[devadmin14] Site limit reached"));
	}

	/** The mail the handlers send about a device to its user (their private sendEmail). */
	private void mail(String action, String by, String on, String deviceName) {
		// Fields set as a handler sets them: the action, who did it, whom it concerns and the
		// device name.
		EmailProps email = new EmailProps();
		email.setCloudName(CLOUD);
		email.setAction(action);
		email.setActionBy(by);
		email.setActionOn(on);
		email.setDeviceName(deviceName);
		// The user is looked up with an empty cloud name, and the recipient is the "on" user with
		// the stored email.
		User user = managementService.getUserDetails(CLOUD_ID, "", on);
		EmailRecipent recipent = new EmailRecipent();
		recipent.setUserName(user.getUserName());
		recipent.setEmail(user.getEmailId());
		email.setRecipents(List.of(recipent));
		// The helper fails the test at once if sendMail reports false.
		assertTrue(cloudMailService.sendMail(cloud, email));
	}

	private static List<String> received(String address) throws Exception {
		List<String> subjects = new ArrayList<>();
		// The subjects of every message StandIns.smtp() received for the address, in the order it
		// returns them.
		for (MimeMessage message : StandIns.smtp().receivedBy(address)) {
			subjects.add(message.getSubject());
		}
		return subjects;
	}
}
