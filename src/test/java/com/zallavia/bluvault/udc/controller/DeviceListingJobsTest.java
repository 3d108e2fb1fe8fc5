/*
 * Checks the device listing, search, type filter, info, quarantine and status-export jobs by
 * calling the services directly on one shared cloud, 9310. The per-class set-up creates the cloud
 * with blob storage, an admin and two users. Each user registers one device through the inherited
 * registerAgent, so every test starts from alice-pc and bob-mac. The tests read that state, and
 * the one that changes a device flag restores it in a finally block. Results are compared as
 * sorted name lists, so the order a service returns does not matter.
 */
package com.zallavia.bluvault.udc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.mock.web.MockHttpServletResponse;

import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.UserAnouncement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;

/**
 * The device listing, search and info jobs of DeviceManagementController and DeviceController, driven through
 * the services their handlers call after the licence check: two users with one registered device each.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeviceListingJobsTest extends DeviceJobsSupport {

	/**
	 * Shared by every test; the cloud name devlist14 is repeated as a literal in the calls that
	 * need it.
	 */
	private static final int CLOUD_ID = 9310;
	private Cloud cloud;
	private User admin;

	@BeforeAll
	void twoUsersWithADeviceEach() {
		cloud = cloud(CLOUD_ID, "devlist14");
		// The status export needs this: it writes its failure list to the reports container.
		blobStorage(cloud);
		// The admin registers no device, so cloud-wide listings count only the two users' devices.
		admin = user(cloud, "admin", "pw-admin", true);
		user(cloud, "alice", "pw-a", false);
		user(cloud, "bob", "pw-b", false);
		// Each registration runs the password login, so these passwords must match the ones just
		// stored.
		registerAgent(cloud, "alice", "pw-a", device("alice-pc", "uuid-9310-a"));
		registerAgent(cloud, "bob", "pw-b", device("bob-mac", "uuid-9310-b"));
	}

	@Test
	void adminListsEveryDeviceAndAUserOnlyTheirs() {
		// device/all, device/all/pt and versions/.../device/all
		assertEquals(List.of("alice-pc", "bob-mac"), names(deviceManagementService.getAllDevicesWithPagination(CLOUD_ID, 0, null, "")));
		assertEquals(2, deviceManagementService.getAllDeviceCount(CLOUD_ID, ""));
		assertEquals(List.of("alice-pc"), names(deviceManagementService.getDevicesForUser(CLOUD_ID, "devlist14", "alice")));
	}

	@Test
	void searchFindsDevicesByNameAmongThoseTheUserMaySee() {
		// search/device/ and search/device/pt: all names for an admin, own devices for a user
		assertEquals(List.of("bob-mac"), names(deviceManagementService.getAllDevices(CLOUD_ID, List.of("BOB-MAC", "nothing"), "")));
		// alice asking for bob's device gets an empty list, while bob asking for the same name
		// gets it.
		assertEquals(List.of(), names(deviceManagementService.getDevicesForUser(CLOUD_ID, "alice", List.of("bob-mac"), "")));
		assertEquals(List.of("bob-mac"), names(deviceManagementService.getDevicesForUser(CLOUD_ID, "bob", List.of("bob-mac"), "")));
	}

	@Test
	void devicesOfOneUser() {
		// device/user/{userName}/ and users/{userName}/devices
		User bob = managementService.getUserDetails(CLOUD_ID, "devlist14", "bob");
		List<DeviceElement> devices = deviceManagementService.getDevicesForUser(CLOUD_ID, "devlist14", bob.getUserName());
		// The access-control list adds nothing for bob, because the joined list still holds only
		// bob-mac.
		devices.addAll(deviceManagementService.getUserDeviceAccessControlByUserId(CLOUD_ID, bob.getUserId()));
		assertEquals(List.of("bob-mac"), names(devices));
	}

	@Test
	void devicesByTypeWithAndWithoutPages() {
		// device/all/{type}, device/cp/all/{type}, device/all/wop/{type}
		assertEquals(2, deviceManagementService.getAllDevicesWithPaginationForType(CLOUD_ID, 0, "Backup", "true", false).size());
		assertEquals(2, deviceManagementService.getAllDeviceCountForType(CLOUD_ID, "Backup"));
		assertEquals(0, deviceManagementService.getAllDevicesWithPaginationForType(CLOUD_ID, 0, "ODB", "true", false).size());
		assertEquals(List.of("alice-pc"), names(deviceManagementService.getDevicesForUserForType(CLOUD_ID, "alice", 0, "Backup", "true")));
		assertEquals(2, deviceManagementService.getAllDevicesWithOutPaginationForType(CLOUD_ID, "Backup").size());
	}

	@Test
	void infoOfOneDevice() {
		// getDeviceInfo/{uuid}, getDeviceInfoForId/{id}/, device/anouncement/user
		DeviceElement info = deviceManagementService.getDeviceInfo(CLOUD_ID, "devlist14", "uuid-9310-a");
		assertEquals("alice", info.getUserName());
		assertTrue(deviceManagementService.isRestoreAllowed(CLOUD_ID, "devlist14",
				managementService.getUserDetails(CLOUD_ID, "devlist14", "alice"), info));
		// The info carries the device id as a hex ObjectId string, and looking it up returns the
		// same device.
		Device byId = deviceManagementService.getDeviceByObjectId(CLOUD_ID, "devlist14", new ObjectId(info.getDeviceId()));
		assertEquals("uuid-9310-a", byId.getDeviceUUID());
		UserAnouncement anouncement = deviceManagementService.getDeviceAndClientDetailsForUser(CLOUD_ID, "devlist14", "alice");
		// alice has one backup device and one downloaded client, both from the single registration
		// in set-up.
		assertEquals(1, anouncement.getBackup());
		assertEquals(1, anouncement.getClientDownloaded());
	}

	@Test
	void quarantinedDevicesAreListed() {
		// Sets the flag directly in the cloud database. The finally puts back false so that the
		// other tests, which share this cloud, see bob's device unquarantined.
		cloudDb(CLOUD_ID).updateFirst(Query.query(Criteria.where("deviceUUID").is("uuid-9310-b")),
				new Update().set("quarantineDevice", true), Device.class);
		try {
			assertEquals(List.of("bob-mac"), names(deviceManagementService.getAllQuarantinedDevices(CLOUD_ID, "devlist14")));
		} finally {
			cloudDb(CLOUD_ID).updateFirst(Query.query(Criteria.where("deviceUUID").is("uuid-9310-b")),
					new Update().set("quarantineDevice", false), Device.class);
		}
	}

	@Test
	void statusOfNamedDevicesWithTheUnknownOnesExported() throws Exception {
		// POST versions/.../devices/: the status of each named device; the list goes to blob storage
		DeviceElement known = new DeviceElement();
		known.setDeviceName("alice-pc");
		known.setUserName("alice");
		DeviceElement unknown = new DeviceElement();
		unknown.setDeviceName("carol-pc");
		unknown.setUserName("carol");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// carol has no user or device, so alice-pc reports ACTIVE while carol-pc gets the error
		// text. The failures are written as a blob under devlist14/Asset_Block_Fail_ in reports,
		// and the blob listing doubles as the assertion message.
		List<DeviceElement> status = deviceManagementService.getDeviceByDeviceNameAndUserName(CLOUD_ID, "devlist14",
				List.of(known, unknown), "true", null, null, cloud, response);
		assertEquals("ACTIVE", status.stream().filter(d -> d.getDeviceName().equals("alice-pc")).findFirst().get().getStatus());
		assertEquals("User or Asset does not exist or invalid",
				status.stream().filter(d -> d.getDeviceName().equals("carol-pc")).findFirst().get().getStatus());
		assertTrue(blobs("reports").stream().anyMatch(b -> b.contains("devlist14/Asset_Block_Fail_")), blobs("reports").toString());
	}

	@Test
	void anUnknownDeviceUuidIsRefused() {
		// A UUID that was never registered makes getDeviceInfo throw rather than return null.
		BaseException refused = assertThrows(BaseException.class,
				() -> deviceManagementService.getDeviceInfo(CLOUD_ID, "devlist14", "uuid-9310-unknown"));
		assertEquals("Device doesn't exists.", refused.getMessage());
	}

	private static List<String> names(List<DeviceElement> devices) {
		// Sorting by name makes each comparison independent of the order the service returns.
		return devices.stream().map(DeviceElement::getDeviceName).sorted().collect(Collectors.toList());
	}
}
