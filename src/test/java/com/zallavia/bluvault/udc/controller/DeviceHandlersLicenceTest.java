/*
 * Sends one HTTP request per table row to the device handlers, all against one cloud stored
 * without a licence, and checks the status code each route answers. The per-class lifecycle lets
 * the non-static set-up create that cloud once, through the inherited cloud helper, before any row
 * runs; the rows only read it. Each row holds a method, a path with C where the cloud name goes,
 * the expected status and an optional body. A second test shows that the old registration answers
 * 400 for an empty user name even on this unlicensed cloud.
 */
package com.zallavia.bluvault.udc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.http.HttpMethod;

/**
 * Every device handler (DeviceManagementController, DeviceController, DeviceCertificateManagementController,
 * SessionController) meets the licence check over HTTP: a cloud without a licence is refused (checkLicense answers
 * 401 for code 1509, some handlers turn that into 400). The retired devicecheck answers 410, and the old
 * registration refuses a request without a user name before anything else.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeviceHandlersLicenceTest extends DeviceJobsSupport {

	/**
	 * An instance method, which the per-class lifecycle allows; the cloud name given here must be
	 * the one substituted into every path below.
	 */
	@BeforeAll
	void cloudWithoutLicence() {
		// Cloud 9390 gets the helper's device and user limits and its default backup policy but no
		// licence, and every row relies on that.
		cloud(9390, "devnolicence14");
	}

	/**
	 * The name template puts method, path and expected status in each report line. A row with
	 * nothing after its last bar has a null body, because JUnit turns an empty unquoted CSV value
	 * into null.
	 */
	@ParameterizedTest(name = "{0} {1} -> {2}")
	@CsvSource(delimiter = '|', value = {
			"POST   | cloud/C/device/uuid/u1                                | 401 | {}",
			"GET    | cloud/C/device/all                                    | 401 |",
			"GET    | cloud/C/device/all/pt                                 | 401 |",
			"GET    | cloud/C/search/device/                                | 401 |",
			"GET    | cloud/C/search/device/pt                              | 401 |",
			"GET    | cloud/C/device/user/YWRtaW4=/                         | 401 |",
			"GET    | cloud/C/device/anouncement/user                       | 401 |",
			"GET    | cloud/C/getDeviceInfo/u1                              | 401 |",
			"POST   | cloud/C/register/deviceold                            | 401 | {}",
			"POST   | cloud/C/register/device                               | 401 | {}",
			"POST   | versions/1/cloud/C/register/device                    | 401 | {}",
			"PUT    | cloud/C/device/user/admin/                            | 401 | {\"deviceUUID\":\"u1\",\"deviceName\":\"d1\"}",
			"PUT    | cloud/C/device/update/admin/                          | 401 | []",
			"PUT    | cloud/C/device/u1/block/true                          | 401 |",
			"PUT    | versions/1/clouds/C/device/u1/block/true/             | 401 |",
			"POST   | cloud/C/device/u1/decoupled/                          | 401 |",
			"POST   | cloud/C/registerContainer/                            | 401 | {}",
			"POST   | cloud/C/getContainer/                                 | 401 |",
			"POST   | cloud/C/getAllContainers/                             | 401 |",
			"POST   | cloud/C/removeContainer/                              | 401 | {}",
			"POST   | cloud/C/editContainer/                                | 401 | {}",
			"PUT    | cloud/C/device/delete/user/admin/                     | 401 | {\"deviceUUID\":\"u1\",\"deviceName\":\"d1\"}",
			"DELETE | versions/1/clouds/C/device/delete/u1/                 | 401 |",
			"PUT    | cloud/C/device/delete/bulk/user/admin/                | 401 | []",
			"POST   | versions/1/clouds/C/devices/                          | 401 | {\"deviceList\":[]}",
			"PUT    | versions/1/clouds/C/devices/block/                    | 401 | []",
			"PUT    | versions/1/clouds/C/devices/delete/                   | 401 | []",
			"POST   | cloud/C/update/agentProductVersion                    | 400 |",
			"POST   | versions/1/clouds/C/devices/createExcel/              | 401 | {}",
			"DELETE | versions/1/clouds/C/device/forceDelete/u1             | 401 |",
			"POST   | cloud/C/device/updateOwnership/                       | 401 |",
			"GET    | cloud/C/device/owner/                                 | 401 |",
			"GET    | versions/1/clouds/C/devices/                          | 401 |",
			"POST   | versions/1/clouds/C/device/all?pageNumber=1           | 400 |",
			"GET    | cloud/C/getDeviceInfoForId/0123456789abcdef01234567/  | 401 |",
			"POST   | cloud/C/device/0123456789abcdef01234567/update        | 401 | {}",
			"GET    | cloud/C/device/all/Backup?pageNumber=1                | 400 |",
			"GET    | cloud/C/device/cp/all/Backup?pageNumber=1             | 400 |",
			"GET    | cloud/C/device/all/wop/Backup                         | 400 |",
			"POST   | cloud/C/sites/mail                                    | 401 | {\"action\":\"site-limit-reached\"}",
			"POST   | versions/1/clouds/C/devicesdeprecated                 | 401 | {}",
			"GET    | versions/1/clouds/C/users/YWRtaW4=/devices            | 401 |",
			"GET    | versions/1/clouds/C/quarantineDevices                 | 401 |",
			"DELETE | versions/1/clouds/C/devices/u1?action=DECOUPLE        | 401 |",
			"POST   | cloud/C/validateCertificate/                          | 401 | key",
			"GET    | versions/1/clouds/C/sessions                          | 401 |",
			"GET    | devicecheck/d1                                        | 410 |" })
	void aCloudWithoutLicenceIsRefused(String method, String path, int status, String body) {
		// Replacing /C/ turns cloud/C/device/all into /cloud/devnolicence14/device/all;
		// devicecheck/d1 has no /C/ and is sent as it stands. The trailing strings are passed as
		// name and value pairs, the same five for every row, so rows differ only in method, path
		// and body.
		assertEquals(status, status(HttpMethod.valueOf(method), "/" + path.replace("/C/", "/devnolicence14/"), body, "token",
				"any-token", "userName", "YWRtaW4=", "deviceUUIDs", "u1", "deviceUUID", "u1"));
	}

	@Test
	void theOldRegistrationRefusesAnEmptyUserNameFirst() {
		// The table's register/deviceold row passes a token and user name YWRtaW4= and gets 401.
		// Here only an empty user name is passed and 400 comes back, so the user-name check runs
		// before the licence check.
		assertEquals(400, status(HttpMethod.POST, "/cloud/devnolicence14/register/deviceold", "{}", "userName", ""));
	}
}
