/*
 * Tests the event hub controller and the services behind it against the Mongo database that
 * MongoTestSupport provides. A one-time setup creates two clouds, one with multi-tenancy and one
 * without. Each cloud gets an admin, an owner and four devices, and the first cloud also gets
 * gateway and SMTP settings. Apart from the licence test, the tests skip the HTTP layer.
 * postEvents calls the controller's private updateEvents by reflection with a licence object
 * already filled in, and pendingActions reads back what getActionForDevice would give a polling
 * device. The tests share the seeded devices, so several clear what they queued before they end,
 * and gateway request counts are always compared with a count taken at the start of the test.
 */
package com.zallavia.bluvault.udc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.HttpClientErrorException;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallavia.bluvault.udc.MongoTestSupport;
import com.zallavia.bluvault.udc.StandIns;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.EventHubManagementService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.CloudConfigConstant;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.EventHubDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.EventHubElement;
import com.zallavia.pcbd.domain.User;
import com.zallavia.unified.client.element.DriveFolderRequestDTO;
import com.zallavia.unified.client.element.DriveFolderResponseDTO;
import com.zallavia.unified.client.element.RestoreEventDto;
import com.zallavia.unified.client.element.RetrievalFormat;
import com.zallavia.unified.client.element.SignedUrlDTO;
import com.zallavia.unified.client.service.impl.RestoreServiceImpl;

import stubs.GatewayStandIn;

/**
 * The event hub jobs: every handler refuses a cloud without a licence; behind that check, what the handlers
 * do next queues and removes backup actions, starts and stops office backups at the API gateway (stand-in),
 * queues, reads and cancels restore events, starts restores and exports there, and mails the restore notice.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EventHubJobsTest extends MongoTestSupport {

	private static final int CLOUD_ID = 9500;
	/**
	 * Must equal "eventhub-" + CLOUD_ID, because clouds() names the first cloud that way and
	 * pendingActions rebuilds the name from the id the same way.
	 */
	private static final String CLOUD = "eventhub-9500";
	private static final String TENANT = "tenant-9500";
	/**
	 * ADMIN is the only user saved with the admin flag; OWNER is the user on every device.
	 */
	private static final String ADMIN = "eh-admin-9500";
	private static final String OWNER = "eh-owner-9500";
	private static final String DESK = "eh-desk-9500";
	private static final String DESK2 = "eh-desk2-9500";
	/**
	 * MAIL is registered with type OUTLOOK and ODB with type ONEDRIVE, and both are named after
	 * OWNER; DESK and DESK2 are plain BACKUP devices.
	 */
	private static final String MAIL = "eh-mail-9500";
	private static final String ODB = "eh-odb-9500";

	/**
	 * The private handler helpers updateEvents and sendEmailNotifierForRestore are reached on this
	 * bean through ReflectionTestUtils.
	 */
	@Autowired
	private EventHubContoller controller;
	@Autowired
	private EventHubManagementService eventHubManagementService;
	@Autowired
	private DeviceManagementService deviceManagementService;
	@Autowired
	private EventHubDao eventHubDao;

	/**
	 * The PER_CLASS lifecycle lets this setup be an instance method with injected parameters and
	 * still run only once, before all tests.
	 */
	@BeforeAll
	void clouds(@Autowired UserDao userDao, @Autowired DeviceDao deviceDao) {
		// Both clouds get the same user names and device UUIDs, so one UUID can be tested under
		// either cloud id.
		for (int cloudId : new int[] { CLOUD_ID, CLOUD_ID + 1 }) {
			Cloud cloud = newCloud(cloudId, "eventhub-" + cloudId);
			cloudDao.createNewCloud(cloud);
			CloudProperties properties = new CloudProperties();
			// Only CLOUD_ID has multi-tenancy, so CLOUD_ID + 1 is the cloud for the path without
			// it.
			properties.setMultiTenancy(cloudId == CLOUD_ID);
			cloudDao.saveCloudProperties(cloudId, properties);
			for (String name : List.of(ADMIN, OWNER)) {
				User user = new User();
				user.setUserName(name);
				user.setEmailId(name + "@eventhub.test");
				user.setActive(true);
				user.setAdmin(name.equals(ADMIN));
				userDao.saveUser(cloudId, cloud.getCloudName(), user);
			}
			// Each row holds the device UUID, device name and device type, in that order.
			for (String[] d : new String[][] { { DESK, "LAPTOP-9500", "BACKUP" }, { DESK2, "LAPTOP-9501", "BACKUP" },
					{ MAIL, "Microsoft Exchange (" + OWNER + ")", "OUTLOOK" },
					{ ODB, "Microsoft OneDrive (" + OWNER + ")", "ONEDRIVE" } }) {
				Device device = new Device();
				device.setDeviceUUID(d[0]);
				device.setDeviceName(d[1]);
				device.setDeviceType(d[2]);
				device.setUserName(OWNER);
				deviceDao.register(cloudId, cloud.getCloudName(), device);
				// The overview is built from the device record as stored, so pendingActions and
				// the overview lookups in the tests find it.
				deviceManagementService.saveDeviceBackupOverView(cloudId,
						deviceDao.getDeviceInfoByUUID(cloudId, cloud.getCloudName(), d[0]));
			}
		}
		// Gateway and SMTP settings exist only for CLOUD_ID; the office backup on CLOUD_ID + 1 is
		// queued locally instead of going to the gateway.
		gatewaySettings(CLOUD_ID, TENANT, "gateway-client-9500", "gateway-secret-9500", "api://gateway-9500/.default");
		smtp(CLOUD_ID, "notices@eventhub.test");
	}

	/** 401 for code 1509 from checkLicense; the EML download answers 403 itself when the check fails. */
	@ParameterizedTest
	@CsvSource({ "POST, eventHub/events/, 401", "GET, eventHub/events/?deviceUUID=" + DESK + ", 401",
			"GET, eventHub/events/" + DESK + ", 401", "DELETE, eventHub/events/?deviceUUID=" + DESK + ", 401",
			"POST, cp/stop, 401", "POST, restoreEvents/, 401", "GET, restoreEvents/" + MAIL + ", 401",
			"DELETE, restoreEvents/" + MAIL + ", 401", "POST, restore/stop, 401", "POST, retrieve, 401",
			"GET, retrieve/eml/download/x1, 403", "GET, retrieve/pst/download/eA==, 401", "POST, retrieve/folders, 401" })
	void everyHandlerRefusesACloudWithoutLicence(String method, String path, int status) {
		// CLOUD has no licence stored, so the check fails before any handler logic runs, and "{}"
		// is enough as a body for every row.
		ResponseEntity<String> response = request(HttpMethod.valueOf(method), "/versions/1/clouds/" + CLOUD + "/" + path, "{}");
		assertEquals(status, response.getStatusCode().value());
		// The 403 row must also carry the controller's own failure message as its body.
		assertTrue(status == 401 || response.getBody().equals("License validation failed"));
	}

	@Test
	void backupActionsAreQueuedReadBackDeletedAndCancelled() {
		// The actions are read back in the order they were posted.
		assertEquals(200, postEvents(DESK, List.of("START_BACKUP", "PULL_AGENTLOGS"), null).getStatus());
		assertEquals(List.of("START_BACKUP", "PULL_AGENTLOGS"), pendingActions(DESK));
		// Queuing START_BACKUP leaves an audit entry worded for a start.
		assertTrue(audited("requested a Start backup of"));

		// as deleteAction with the header action=PULL_AGENTLOGS
		EventHub eventHub = new EventHub();
		eventHub.setActionToDeviceUUID(DESK);
		eventHub.setActionToUserName(deviceManagementService.getDeviceInfo(CLOUD_ID, CLOUD, DESK).getUserName());
		eventHub.setActionBy(ADMIN);
		eventHub.setAction("PULL_AGENTLOGS");
		// This removes only the named action and leaves START_BACKUP queued.
		eventHubManagementService.deleteAction(CLOUD_ID, CLOUD, eventHub);
		assertEquals(List.of("START_BACKUP"), pendingActions(DESK));

		// an empty action list cancels what is queued for the device
		postEvents(DESK, List.of(), null);
		assertEquals(List.of(), pendingActions(DESK));
		// The cancel leaves its own audit entry, separate from the start entry checked earlier.
		assertTrue(audited("requested cancel backup of"));
	}

	@Test
	void actionsForSeveralDevicesAreQueuedForEachDevice() {
		// DESK2 already has START_BACKUP queued when the multi-device post arrives.
		postEvents(DESK2, List.of("START_BACKUP"), null);
		EventHubElement element = new EventHubElement();
		element.setActionToDeviceUUIDs(List.of(DESK2, DESK));
		element.setActions(new ArrayList<>(List.of("START_BACKUP", "PULL_AGENTLOGS")));
		assertEquals(200, postEvents(CLOUD_ID, element, null).getStatus());
		for (String device : List.of(DESK2, DESK)) {
			// Set.copyOf ignores order and duplicates, so this checks only which actions each
			// device has; the device UUID is the failure message.
			assertEquals(Set.of("START_BACKUP", "PULL_AGENTLOGS"), Set.copyOf(pendingActions(device)), device);
			postEvents(device, List.of(), null);
		}
	}

	@Test
	void actionsForAnUnknownDeviceAreRefused() {
		// the handler answers 500 for the exception
		assertThrows(BaseException.class, () -> postEvents("eh-none-9500", List.of("START_BACKUP"), null));
		// The call threw, yet nothing is left queued under the unknown UUID.
		assertEquals(List.of(), pendingActions("eh-none-9500"));
	}

	@Test
	void anOfficeBackupIsStartedAndStoppedAtTheGateway() {
		GatewayStandIn gateway = StandIns.gateway();
		// Counts are taken relative to this snapshot because other tests also post to the same
		// gateway.
		int before = gateway.requests("POST", "/backup").size();
		postEvents(MAIL, List.of("PULL_AGENTLOGS"), null);
		// For an office device, an action other than START_BACKUP sends nothing to the gateway.
		assertEquals(before, gateway.requests("POST", "/backup").size(), "another action starts no backup");
		assertEquals(200, postEvents(MAIL, List.of("START_BACKUP"), null).getStatus());
		// With an empty action list, the isStopBackup header sends a second POST to /backup: the
		// stop.
		assertEquals(200, postEvents(MAIL, List.of(), "isStopBackup").getStatus());

		List<GatewayStandIn.Recorded> sent = gateway.requests("POST", "/backup");
		assertEquals(before + 2, sent.size());
		JsonNode start = sent.get(before).json();
		assertEquals(MAIL, start.path("deviceUUID").asText());
		assertEquals(CLOUD, start.path("cloudName").asText());
		assertEquals(CLOUD_ID, start.path("cloudId").asInt());
		assertEquals(CloudConfigConstant.propertyValueDBZallaVia, start.path("hostName").asText());
		assertTrue(start.path("isFullBackup").asBoolean(), "a device never backed up gets a full backup");
		// The Authorization header carries the token obtained for the stored gateway settings.
		assertTrue(sent.get(before).header("Authorization").startsWith("Bearer ey"));
		// The stop request carries error code 1209, the same code recorded on an aborted batch in
		// the test without multi-tenancy.
		assertEquals("1209", sent.get(before + 1).json().path("errorCode").asText());

		// While the gateway reports storage full for CLOUD, both the start and the stop answer
		// 507. The finally block resets the flag so later tests are not affected.
		gateway.setStorageFull(CLOUD, true);
		try {
			assertEquals(507, postEvents(MAIL, List.of("START_BACKUP"), null).getStatus());
			assertEquals(507, postEvents(MAIL, List.of(), "isStopBackup").getStatus(), "a refused stop is not reported done");
		} finally {
			gateway.setStorageFull(CLOUD, false);
		}
	}

	@Test
	void aPausedOfficeBackupIsResumedNotStartedAnew() {
		// This batch records a STARTED backup, as an agent's progress report would leave it.
		BackupBatch running = batch(ODB, "BACKUP", "STARTED");
		assertEquals(200, postEvents(ODB, List.of(), "isPauseBackup").getStatus());
		BackupBatch paused = eventHubManagementService.getBackupBatch(CLOUD_ID, ODB);
		// Pausing keeps the same batch, sets its status to PAUSED and records error code 1208.
		assertEquals(List.of(running.getId(), "PAUSED", "1208"), List.of(paused.getId(), paused.getStatus(), paused.getErrorCode()));
		assertEquals("PAUSED", deviceManagementService.getDeviceBkpOverviewForDeviceUUID(CLOUD_ID, ODB).getLastBkpStatus());

		int sent = StandIns.gateway().requests("POST", "/backup").size();
		assertEquals(200, postEvents(ODB, List.of("START_BACKUP"), null).getStatus());
		// Resuming a paused batch sends no new /backup request to the gateway.
		assertEquals(sent, StandIns.gateway().requests("POST", "/backup").size());
		// After the resume, the batch and the device overview both read QUEUED.
		assertEquals("QUEUED", eventHubManagementService.getBackupBatch(CLOUD_ID, ODB).getStatus());
		assertEquals("QUEUED", deviceManagementService.getDeviceBkpOverviewForDeviceUUID(CLOUD_ID, ODB).getLastBkpStatus());
	}

	@Test
	void withoutMultiTenancyAnOfficeBackupIsQueuedAsABatchAndStopped() {
		int cloudId = CLOUD_ID + 1;
		assertEquals(200, postEvents(cloudId, ODB, List.of("START_BACKUP"), null).getStatus());
		// Without multi-tenancy, START_BACKUP is handed to the device as a pending action and is
		// not sent to the gateway.
		assertEquals(List.of("START_BACKUP"), pendingActions(cloudId, ODB, 0L));
		BackupBatch queued = eventHubManagementService.getBackupBatch(cloudId, ODB);
		// The batch is QUEUED with job type BACKUP, and it is marked full because ODB has no
		// earlier backup on this cloud.
		assertEquals(List.of("QUEUED", "BACKUP", true), List.of(queued.getStatus(), queued.getJobType(), queued.isFullBackup()));
		DeviceBackupOverView overView = deviceManagementService.getDeviceBkpOverviewForDeviceUUID(cloudId, ODB);
		assertEquals("QUEUED", overView.getLastBkpStatus());
		assertNotNull(overView.getFirstBkpStartTime());
		// The file count is stored as the string "0", not as a number.
		assertEquals("0", queued.getTotalNoOfFiles());
		// The queued batch is also written to the odServerBackupBatch collection under the same id
		// and cloud id.
		Query forOdServer = Query.query(Criteria.where("_id").is(queued.getId()).and("cloudId").is(cloudId));
		assertTrue(mongoTemplate.exists(forOdServer, "odServerBackupBatch"));

		// A second START_BACKUP while the batch is still queued answers 417.
		assertEquals(417, postEvents(cloudId, ODB, List.of("START_BACKUP"), null).getStatus(), "already queued");
		assertEquals(200, postEvents(cloudId, ODB, List.of(), "isStopBackup").getStatus());
		BackupBatch stopped = eventHubManagementService.getBackupBatch(cloudId, ODB);
		// The stop aborts the batch with code 1209, removes its odServerBackupBatch copy, and
		// clears the pending START_BACKUP.
		assertEquals(List.of("ABORTED", "1209"), List.of(stopped.getStatus(), stopped.getErrorCode()));
		assertFalse(mongoTemplate.exists(forOdServer, "odServerBackupBatch"));
		assertEquals(List.of(), pendingActions(cloudId, ODB, 0L));
	}

	@Test
	void aDeviceWhosePolicyChangedIsToldToRefreshOnce() {
		// A policy change time is passed in so the device is told to refresh its policy. The test
		// uses CLOUD_ID + 1 so that no other test sees this action on CLOUD_ID.
		long changed = System.currentTimeMillis();
		assertEquals(List.of("BACKUPPOLICY_REFRESH"), pendingActions(CLOUD_ID + 1, DESK, changed));
		// A second read with the same time still gives exactly one BACKUPPOLICY_REFRESH.
		assertEquals(List.of("BACKUPPOLICY_REFRESH"), pendingActions(CLOUD_ID + 1, DESK, changed));
	}

	@Test
	void restoreEventsAreQueuedReadAndCancelled() {
		// A null result means the restore was accepted with no earlier event queued for MAIL.
		assertNull(queueRestore(MAIL, "/Inbox"), "accepted");
		// For a second restore, the earlier queued event (/Inbox) is returned instead of null.
		RestoreEventsElement queued = queueRestore(MAIL, "/Sent");
		assertEquals("/Inbox", queued.getFileElement().getFileCompletePath(), "a second restore waits for the first");
		// Queuing a restore also gives the destination device a START_RESTORE action.
		assertTrue(pendingActions(MAIL).contains("START_RESTORE"));

		// as getRestoreEvents
		RestoreEventsElement read = eventHubManagementService.getRestoreEventByUUIDAndFolder(CLOUD_ID, MAIL, null);
		// With a null folder, the lookup finds the queued event with status QUEUE and with the
		// source and requester that queueRestore set.
		assertEquals("QUEUE", read.getStatus());
		assertEquals(DESK, read.getActionOnDeviceUUID());
		assertEquals(ADMIN, read.getActionBy());

		// as deleteRestoreActions for an Exchange mailbox
		assertNull(eventHubManagementService.getRestoreHistoryForUUID(CLOUD_ID, MAIL));
		eventHubManagementService.deleteRestoreEventsByUUID(CLOUD_ID, MAIL);
		assertNull(eventHubManagementService.getRestoreEventByUUIDAndFolder(CLOUD_ID, MAIL, null));
		assertFalse(pendingActions(MAIL).contains("START_RESTORE"));
	}

	@Test
	void cancellingAnEndpointRestoreWithoutBatchIdLeavesOtherRestores() {
		queueRestore(ODB, "/Documents");
		// as deleteRestoreActions for an endpoint device without the batchId header
		eventHubManagementService.deleteRestoreEventsByBatchId(CLOUD_ID, null);
		assertNotNull(eventHubManagementService.getRestoreEventByUUIDAndFolder(CLOUD_ID, ODB, null));
		// Removes the ODB event so later restore tests start empty.
		eventHubManagementService.deleteRestoreEventsByUUID(CLOUD_ID, ODB);
	}

	@Test
	void stoppingARestoreAbortsItsBatchAndDropsItsEvents() {
		queueRestore(MAIL, "/Archive");
		batch(MAIL, "RESTORE", "STARTED");

		// as the restore/stop handler for an Exchange mailbox
		assertEquals("OUTLOOK", deviceManagementService.getDeviceInfo(CLOUD_ID, CLOUD, MAIL).getDeviceType());
		eventHubManagementService.deleteRestoreEventsByUUID(CLOUD_ID, MAIL);
		// Stopping the restore aborts its batch and records the given code 1207.
		eventHubManagementService.updateBackupBatchForStopRestore(CLOUD_ID, MAIL, "1207");

		BackupBatch stopped = eventHubManagementService.getBackupBatch(CLOUD_ID, MAIL);
		assertEquals("ABORTED", stopped.getStatus());
		assertEquals("1207", stopped.getErrorCode());
		assertNull(eventHubManagementService.getRestoreEventByUUIDAndFolder(CLOUD_ID, MAIL, null));
	}

	@Test
	void aRetrieveStartsARestoreAtTheGatewayAndMailsTheOwner() {
		RestoreEventDto dto = retrieval(RetrievalFormat.RESTORE);
		dto.setDestinationId(MAIL);
		dto.setFolderPath("/Inbox/Projects");
		// as the retrieve handlers: the token for the stored gateway settings
		ApiGateWayProperties gateway = eventHubManagementService.getApiGateWayProperties(CLOUD_ID);
		// The service is built directly and called with a token for the stored settings, the same
		// route the handlers take.
		ResponseEntity<String> answer = new RestoreServiceImpl().initiateRestore(gatewayToken(gateway), dto,
				gateway.getGateWayUrl());
		assertEquals(200, answer.getStatusCode().value());
		// The gateway answers with an id; the request recorded under that id shows the device,
		// cloud id and folder path that were sent.
		JsonNode sent = StandIns.gateway().restore(answer.getBody()).request;
		assertEquals(MAIL, sent.path("deviceID").asText());
		assertEquals(CLOUD_ID, sent.path("cloudId").asInt());
		assertEquals("/Inbox/Projects", sent.path("folderPath").asText());

		// The arguments are the cloud record, its id and name, the retrieval, the notice kind and
		// the user who started the restore.
		ReflectionTestUtils.invokeMethod(controller, "sendEmailNotifierForRestore", cloudDao.getCloudById(CLOUD_ID),
				CLOUD_ID, CLOUD, dto, "restore-initiated", ADMIN);
		// The notice goes to OWNER's address. Its subject carries the cloud name in brackets, and
		// its text starts with the initiator and the owner. The checked exceptions from getSubject
		// and getContent are wrapped because the lambda cannot throw them.
		assertTrue(StandIns.smtp().receivedBy(OWNER + "@eventhub.test").stream().anyMatch(m -> {
			try {
				return m.getSubject().equals("[" + CLOUD + "] Restore started")
						&& m.getContent().toString().startsWith(ADMIN + " started a restore of the data of " + OWNER);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}));
	}

	@Test
	void emlAndPstExportsAndMailFoldersComeFromTheGateway() {
		RestoreServiceImpl restoreService = new RestoreServiceImpl();
		// as the retrieve handlers: the token for the stored gateway settings
		ApiGateWayProperties gateway = eventHubManagementService.getApiGateWayProperties(CLOUD_ID);
		String token = gatewayToken(gateway), gatewayUrl = gateway.getGateWayUrl();
		// For an EML export, the body of the start answer is the export id used to fetch the
		// download link.
		String emlId = restoreService.initiateRestore(token, retrieval(RetrievalFormat.EML), gatewayUrl).getBody();
		ResponseEntity<String> link = restoreService.downloadEml(token, emlId, gatewayUrl);
		// The link points at /exports/{id}.eml followed by a query string.
		assertTrue(link.getBody().contains("/exports/" + emlId + ".eml?"));
		// the handler answers 404 for this
		assertThrows(HttpClientErrorException.NotFound.class, () -> restoreService.downloadEml(token, "none", gatewayUrl));

		RestoreEventDto pst = retrieval(RetrievalFormat.FOLDER_PST);
		// The user name is passed in its encoded form, and downloadPst is given that same value.
		pst.setUserName("ZWgtb3duZXItOTUwMA==");
		String pstId = restoreService.initiateRestore(token, pst, gatewayUrl).getBody();
		List<SignedUrlDTO> links = restoreService.downloadPst(token, pst.getUserName(), gatewayUrl, CLOUD);
		// Exactly one link comes back, and its "id" property is the PST export just started.
		assertEquals(List.of(pstId), links.stream().map(l -> l.getProperties().get("id")).toList());

		// The folder list is placed at the gateway for CLOUD before it is read.
		StandIns.gateway().putMailFolders(CLOUD, "[{\"id\":\"f-inbox\",\"displayName\":\"Inbox\"}]");
		DriveFolderRequestDTO request = new DriveFolderRequestDTO();
		request.setCloudName(CLOUD);
		request.setCloudId(CLOUD_ID);
		request.setHostName(CloudConfigConstant.propertyValueDBZallaVia);
		List<DriveFolderResponseDTO> folders = restoreService.getMailFolders(token, request, gatewayUrl);
		// The first folder's displayName comes back from the list stored just before.
		assertEquals("Inbox", folders.get(0).getProperties().get("displayName"));
	}

	@Test
	void cpStopGivesTheProductsRunningCapacitySavingsJobsTheStatus() {
		// Each row holds the UUID part, the device type and the status. The third job is an
		// Exchange job whose status is "Completed", not STARTED.
		for (String[] product : new String[][] { { "exchange", "exchange", "STARTED" },
				{ "onedrive", "onedrive", "STARTED" }, { "done", "exchange", "Completed" } }) {
			BackupBatch job = new BackupBatch();
			job.setDeviceUUID("cs-" + product[0] + "-9500");
			job.setDeviceType(product[1]);
			job.setJobType("CAPACITY_SAVINGS");
			job.setStatus(product[2]);
			eventHubDao.saveBackupBatch(CLOUD_ID, job);
		}
		// "Exchange" matches the job stored with type "exchange", and the running job takes the
		// given status "stop". The OneDrive job stays STARTED, and the finished Exchange job keeps
		// "Completed".
		deviceManagementService.stopCapacitySavings(CLOUD_ID, "Exchange", "stop", ADMIN);
		assertEquals("stop", eventHubManagementService.getBackupBatch(CLOUD_ID, "cs-exchange-9500").getStatus());
		assertEquals("STARTED", eventHubManagementService.getBackupBatch(CLOUD_ID, "cs-onedrive-9500").getStatus());
		assertEquals("Completed", eventHubManagementService.getBackupBatch(CLOUD_ID, "cs-done-9500").getStatus(),
				"a finished job keeps its status, whatever its case");
		// The stop leaves an audit entry on CLOUD_ID.
		assertTrue(audited("stopped capacity savings job"));
	}

	private MockHttpServletResponse postEvents(String deviceUUID, List<String> actions, String flagHeader) {
		return postEvents(CLOUD_ID, deviceUUID, actions, flagHeader);
	}

	/** What editAction does once the licence and token checks passed: updateEvents for the device. */
	private MockHttpServletResponse postEvents(int cloudId, String deviceUUID, List<String> actions, String flagHeader) {
		EventHubElement element = new EventHubElement();
		element.setActionToDeviceUUID(deviceUUID);
		element.setActions(new ArrayList<>(actions));
		return postEvents(cloudId, element, flagHeader);
	}

	private MockHttpServletResponse postEvents(int cloudId, EventHubElement element, String flagHeader) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// A flag header such as isStopBackup or isPauseBackup is sent as "true"; without one, the
		// call is a plain action update.
		if (flagHeader != null) {
			request.addHeader(flagHeader, "true");
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A licence object holding the cloud record is what the handler expects once the licence
		// check has passed.
		CloudLicenseTo checked = new CloudLicenseTo();
		checked.setCloud(cloudDao.getCloudById(cloudId));
		User currentUser = new User();
		currentUser.setUserName(ADMIN);
		String cloudName = checked.getCloud().getCloudName();
		// The cloud name is passed twice, in the places where the handler takes the path value and
		// the resolved name. The caller reads the status from the returned response.
		ReflectionTestUtils.invokeMethod(controller, "updateEvents", cloudName, element, request, response, cloudName,
				checked, cloudId, currentUser, ADMIN);
		return response;
	}

	private List<String> pendingActions(String deviceUUID) {
		return pendingActions(CLOUD_ID, deviceUUID, 0L);
	}

	/** The actions a device polling events/{deviceUUID} is given (as getEvents reads them). */
	private List<String> pendingActions(int cloudId, String deviceUUID, long policyModifiedTime) {
		// For an unknown UUID the overview is null, so the user name is null and the policy update
		// time is 0.
		DeviceBackupOverView overView = deviceManagementService.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
		EventHub eventHub = new EventHub();
		// The poll is made as OWNER, the user on every seeded device.
		eventHub.setActionBy(OWNER);
		eventHub.setActionToDeviceUUID(deviceUUID);
		eventHub.setActionToUserName(overView == null ? null : overView.getUserName());
		return eventHubManagementService.getActionForDevice(cloudId, "eventhub-" + cloudId, eventHub,
				policyModifiedTime, overView == null ? 0L : overView.getPolicyUpdatedTime());
	}

	/** What createRestoreActions does after its checks: the restore of a path of DESK into the device. */
	private RestoreEventsElement queueRestore(String destinationUUID, String path) {
		// The restore takes the folder path from DESK and writes it to /restored on the
		// destination device.
		RestoreEventsElement element = new RestoreEventsElement();
		element.setActionOnDeviceUUID(DESK);
		element.setDestinationDeviceUUID(destinationUUID);
		element.setDestinationPath("/restored");
		FileElement file = new FileElement();
		file.setFileCompletePath(path);
		file.setFolder(true);
		element.setFileElement(file);
		element.setActionBy(ADMIN);
		Device destination = deviceManagementService.getDeviceProperties(CLOUD_ID, CLOUD, destinationUUID);
		// The returned event is null when accepted, or the earlier event already queued for the
		// destination.
		return eventHubManagementService.updateRestoreEvents(CLOUD_ID, element, destination.getUserName());
	}

	/** A batch as the agents' progress reports leave it. */
	private BackupBatch batch(String deviceUUID, String jobType, String status) {
		BackupBatch batch = new BackupBatch();
		batch.setDeviceUUID(deviceUUID);
		batch.setJobType(jobType);
		batch.setStatus(status);
		// The start time is set to the current time, as a running batch would have.
		batch.setBatchStartTimestamp(System.currentTimeMillis());
		eventHubDao.saveBackupBatch(CLOUD_ID, batch);
		return batch;
	}

	private RestoreEventDto retrieval(RetrievalFormat type) {
		// The retrieval reads from MAIL and writes back to MAIL on CLOUD_ID.
		RestoreEventDto dto = new RestoreEventDto();
		dto.setDeviceID(MAIL);
		dto.setDestination(MAIL);
		dto.setRestoreType(type);
		dto.setCloudId(CLOUD_ID);
		dto.setHostName(CloudConfigConstant.propertyValueDBZallaVia);
		return dto;
	}

	private boolean audited(String action) {
		// Looks in CLOUD_ID's own database for any AuditHistory with exactly this action text, so
		// entries left by earlier tests also count.
		return cloudDb(CLOUD_ID).exists(
				Query.query(Criteria.where("action").is(action)), AuditHistory.class);
	}
}
