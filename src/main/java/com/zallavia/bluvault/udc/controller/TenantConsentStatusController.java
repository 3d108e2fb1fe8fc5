/*
 * Reads, saves and resets the consent flags stored for one cloud tenant. Every endpoint first
 * resolves the cloud through its license and then calls performAuthorization with the "token" and
 * "userName" headers. If either check fails, the endpoint stops and returns null. Saving works out
 * the SSO and write consent flags from which Base64-encoded principal-name headers are present. It
 * keeps a stored Microsoft consent that the request does not repeat, forces SSO consent under an
 * SMB license, and writes one audit entry per consent given. Reset clears the flags on the stored
 * record through the management service.
 */
package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.TenantConsentStatus;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@Controller
public class TenantConsentStatusController extends BaseController {

	private static Logger logger = LogManager.getLogger(TenantConsentStatusController.class);

	@Autowired
	private UserManagementService managementService;

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private AuditHistoryService auditHistoryService;

	@PostMapping("versions/{versionNumber}/clouds/{cloudName}/tenant-consent/save")
	public ResponseEntity<TenantConsentStatus> saveAllComments(@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response, @RequestBody TenantConsentStatus status) {
		logger.debug("....start of versions/{versionNumber}/clouds/{cloudName}/tenant-consent/save ....");

		String cloudName = pathCloudName;
		logger.debug(request.getParameter("userPrincipalName")
				+ "....start of versions/{versionNumber}/clouds/{cloudName}/tenant-consent/save ...."
				+ (request.getHeader("userPrincipalName")));

		String m365userPrincipalName = request.getHeader("m365userPrincipalName");
		String ewsuserPrincipalName = request.getHeader("ewsuserPrincipalName");
		String ssouserPrincipalName = request.getHeader("ssouserPrincipalName");
		String loggedInUserName = request.getHeader("loggedInUserName");
		
		// Principal-name headers arrive Base64-encoded and are decoded only when present, so an
		// absent header stays null or empty and later counts as "no consent given".
		if (!StringUtils.isEmpty(m365userPrincipalName))
			m365userPrincipalName = decodeBase64UTFString(m365userPrincipalName);
		if (!StringUtils.isEmpty(ewsuserPrincipalName))
			ewsuserPrincipalName = decodeBase64UTFString(ewsuserPrincipalName);
		if (!StringUtils.isEmpty(ssouserPrincipalName))
			ssouserPrincipalName = decodeBase64UTFString(ssouserPrincipalName);
		loggedInUserName = decodeBase64UTFString(loggedInUserName);
		logger.debug(ewsuserPrincipalName + "...ewsuserPrincipalName and loggedinuser...." + loggedInUserName);
		logger.debug(m365userPrincipalName + "...m365userPrincipalName and ssouserPrincipalName...."
				+ ssouserPrincipalName);

		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		if (!checkLicense(cl, response))
			return null;
		cloudName = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();

		String token = request.getHeader("token");
		String userName = request.getHeader("userName");

		if (!performAuthorization(cloudId, cloudName, token, response, userName))
			return null;

		// A cloud with the SMB license detail always gets SSO consent set, whatever the request
		// body says.
		if (isSMBLicenseEnabled(cl.getCloud().getCloudCustomisableDetails())) {
			status.setSsoAppConsented(true);
		}
		// These two flags come only from whether the SSO and EWS principal-name headers are
		// present, not from the body, and are passed separately to saveTenantStatus.
		boolean idpconsent = false;
		boolean writeConsent = false;

		if (!StringUtils.isEmpty(ssouserPrincipalName))
			idpconsent = true;

		if (!StringUtils.isEmpty(ewsuserPrincipalName))
			writeConsent = true;

		TenantConsentStatus result = managementService.findTenantConsentStatus(cloudId);

		// Microsoft consent can only be carried forward here, never cleared: stored true with
		// request false saves true, while with no stored record the request value is kept as sent.
		// Clearing is left to the reset endpoint.
		if (result != null && !status.isMsAppConsented()) {
			status.setMsAppConsented(result.isMsAppConsented());
		}

		TenantConsentStatus saved = managementService.saveTenantStatus(cloudId, status, idpconsent, writeConsent);

		// Up to three audit rows are written, one for each non-empty principal header, all with
		// the LOGIN action type and the current time, after the status is saved.
		if (!StringUtils.isEmpty(m365userPrincipalName)) {

			auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
					" Read Consent given by user " + m365userPrincipalName, loggedInUserName + " ", "", "",
					System.currentTimeMillis(), PCActionTypes.LOGIN.getActionTypeValue());
		}

		if (!StringUtils.isEmpty(ewsuserPrincipalName)) {

			auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
					" Write Consent given by user " + ewsuserPrincipalName, loggedInUserName + " ", "", "",
					System.currentTimeMillis(), PCActionTypes.LOGIN.getActionTypeValue());
		}

		if (!StringUtils.isEmpty(ssouserPrincipalName)) {

			auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
					" SSO Login Consent given by user " + ssouserPrincipalName, loggedInUserName + " ", "", "",
					System.currentTimeMillis(), PCActionTypes.LOGIN.getActionTypeValue());
		}

		logger.debug("....end of versions/{versionNumber}/clouds/{cloudName}/tenant-consent/save ....");
		return ResponseEntity.ok(saved);
	}

	@GetMapping("versions/{versionNumber}/clouds/{cloudName}/tenant-consent/get")
	public ResponseEntity<TenantConsentStatus> get(@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response) {

		String cloudName = pathCloudName;
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		if (!checkLicense(cl, response))
			return null;
		cloudName = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();

		String token = request.getHeader("token");
		String userName = request.getHeader("userName");

		if (!performAuthorization(cloudId, cloudName, token, response, userName))
			return null;

		// When nothing is stored for the cloud this returns 200 with an empty body rather than an
		// error.
		TenantConsentStatus result = managementService.findTenantConsentStatus(cloudId);
		return ResponseEntity.ok(result);
	}

	@PostMapping("versions/{versionNumber}/clouds/{cloudName}/tenant-consent/reset")
	public ResponseEntity<TenantConsentStatus> resetTenantStatus(@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response) {

		logger.debug("....start of versions/{versionNumber}/clouds/{cloudName}/tenant-consent/reset ....");

		String cloudName = pathCloudName;
		logger.debug(request.getParameter("userPrincipalName")
				+ "....versions/{versionNumber}/clouds/{cloudName}/tenant-consent/reset ...."
				+ (request.getHeader("userPrincipalName")));

		String loggedInUserName = request.getHeader("loggedInUserName");
		loggedInUserName = decodeBase64UTFString(loggedInUserName);

		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		if (!checkLicense(cl, response))
			return null;

		cloudName = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();

		String token = request.getHeader("token");
		String userName = request.getHeader("userName");

		if (!performAuthorization(cloudId, cloudName, token, response, userName))
			return null;

		// If no record exists, nothing is changed or saved and the response is 200 with an empty
		// body.
		TenantConsentStatus saved = managementService.findTenantConsentStatus(cloudId);

		if (saved != null) {
			saved.setAssetsConfigured(false);
			saved.setEwsAppConsented(false);
			saved.setMsAppConsented(false);
			saved.setSsoAppConsented(false);
			saved.setTenantIdUpdated(false);
			saved.setAssetsConfigured(false);
			// Tenant id is blanked to an empty string rather than null, along with every consent
			// flag being cleared.
			saved.setTenantId("");

			// The cloud entity is passed along with the cleared record, so the service has the
			// full cloud and not just its id.
			managementService.resetTenantStatus(cl.getCloud(), saved);
		}

		logger.debug("....end of versions/{versionNumber}/clouds/{cloudName}/tenant-consent/reset  ....");

		return ResponseEntity.ok(saved);
	}

	/**
	 * Scans the cloud's customisable details for one named "SMB License Enabled", ignoring case
	 * and skipping null entries. An empty list gives false, and the list itself must not be null,
	 * since the for-each loop would throw.
	 */
	private boolean isSMBLicenseEnabled(List<CloudCustomisableDetails> licenseDetails) {
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null && "SMB License Enabled".equalsIgnoreCase(license.getName())) {
				return true;
			}
		}
		return false;
	}
}
