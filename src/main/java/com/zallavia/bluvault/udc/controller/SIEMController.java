/*
 * Manages SIEM credentials through three endpoints: save, fetch and delete. Each handler validates
 * the cloud license, Base64-decodes the userName header and authorizes the token before touching
 * SIEMSettingsService. Save and delete pass a fresh User into performAuthorization, then read its
 * user name into an audit record. That record is written through AuditHistoryDao and tagged with a
 * PCActionTypes value. Any exception inside a handler's try ends as status 500.
 */
package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.udc.service.SIEMSettingsService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.SIEMCredentialElement;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.SIEMCredentials;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class SIEMController extends BaseController {

	private static Logger logger = LogManager.getLogger(SIEMController.class);

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private SIEMSettingsService siemSettingsService;
	
	/**
	 * Written only through saveStatisticToDatabase, after a save or a successful delete.
	 */
	@Autowired
	private AuditHistoryDao auditHistoryDao;

	@RequestMapping(value = "{version}/cloud/{cloudName}/siemCredentials/save", method = RequestMethod.POST)
	public void saveSIEMCredentials(@PathVariable("cloudName") String cloudName,
			@RequestBody SIEMCredentialElement siemCredentialElement, HttpServletRequest request, HttpServletResponse response) {

		// Logs the cloud name from the request body, which getProvider below treats as a storage
		// type such as amazon, not the path's cloud.
		logger.debug("Saving SIEM cloud credentials for cloud : " + siemCredentialElement.getCloudName());

		try {

			CloudLicenseTo cl = licenseService.validateLicense(cloudName);

			if (!checkLicense(cl, response)) {
				return;
			}
			// Created empty and handed to performAuthorization; its user name is read afterwards
			// for the audit entry.
			User currentUser = new User();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}

			if (!this.performAuthorization(cloudId, cloudName, token, currentUser, response, userName)) {
				return;
			}

			SIEMCredentials siemCredentials = new SIEMCredentials();

			// Copies each matching readable and writable property from the element onto the domain
			// object; the provider is then derived from the copied cloud name.
			BeanUtils.copyProperties(siemCredentialElement, siemCredentials);
			String provider = getProvider(siemCredentials.getCloudName());
			siemCredentials.setProvider(provider);

			siemSettingsService.saveSIEMCredentials(cloudId, siemCredentials);
			// The audit uses the path cloud name as given, not the name from the license record.
			this.saveStatisticToDatabase(cloudId, cloudName, "saved", currentUser.getUserName(),
					" SIEM Credentials for cloud: " + siemCredentialElement.getCloudName(),
					PCActionTypes.SIEM_CREDENTIALS_SAVE.getActionTypeValue());
			response.setStatus(200);

		} catch (Exception e) {
			logger.error("Exception occurred while trying to save SIEM Credentials : " + e.getMessage());
			logger.error("Exception stacktrace : ", e);
			response.setStatus(500);
		}

		logger.debug("End of calling save SIEM credentials");

	}

	@RequestMapping(value = "{version}/cloud/{cloudName}/siemCredentials/all", method = RequestMethod.GET)
	public ModelAndView getSIEMCredentials(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		// "jsonview" selects the view that renders the model objects as JSON.
		modelAndView.setViewName("jsonview");

		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			if (!this.performAuthorization(cloudId, cloudName, token, response, userName)) {
				return null;
			}
			
			SIEMCredentialElement siemCredentialElement = siemSettingsService.getSIEMCredentials();
			// Added without an explicit key, so Spring derives the model attribute name from the
			// object's class.
			modelAndView.addObject(siemCredentialElement);
			response.setStatus(200);

		} catch (Exception e) {
			logger.error("Exception occurred while fetching the SIEM Credentials : " + e.getMessage());
			logger.error("Exception stacktrace : ", e);
			// On failure the model carries an ErrorElement built from null arguments instead of
			// the credentials.
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(500);
		}
		return modelAndView;

	}

	@RequestMapping(value = "{version}/cloud/{cloudName}/siemCredentials/{id}", method = RequestMethod.DELETE)
	public void deleteSIEMCredentials(@PathVariable("cloudName") String cloudName, @PathVariable("id") String id, HttpServletRequest request,
			HttpServletResponse response) {

		logger.debug("Calling delete SIEM credentials");

		try {

			CloudLicenseTo cl = licenseService.validateLicense(cloudName);

			if (!checkLicense(cl, response)) {
				return;
			}
			
			// An empty id is rejected with 400 before the token is checked.
			if (StringUtils.isEmpty(id)) {
				response.setStatus(400);
				return;
			}

			User currentUser = new User();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			// Authorization uses the name from the license record, while the audit entry below
			// uses the path name as given.
			String cloudName1 = cl.getCloud().getCloudName();
			if (!this.performAuthorization(cloudId, cloudName1, token, currentUser, response, userName)) {
				return;
			}
			logger.debug("Deleting SIEM Credentials for ID : " + id);
			
			// Read before the delete so the audit text can still name the credential's cloud.
			SIEMCredentialElement siemCredentialElement = siemSettingsService.getSIEMCredentials();
			
			if (siemSettingsService.deleteSIEMCredentialsFromDB(id)) {
				this.saveStatisticToDatabase(cloudId, cloudName, "deleted", currentUser.getUserName(),
						"SIEM Credentials: " + siemCredentialElement.getCloudName(),
						PCActionTypes.SIEM_CREDENTIALS_DELETE.getActionTypeValue());
				response.setStatus(200);
			} else {
				// A false result from the delete means nothing was removed for this id; no audit
				// entry is written.
				response.setStatus(404);
			}

		} catch (Exception e) {
			logger.error("Exception occurred while deleting SIEM Credentials" + e.getMessage());
			logger.error("Exception stack trace : ", e);
			response.setStatus(500);
		}

	}

	/**
	 * Maps the credential's cloud type to a provider string, case-insensitively. For example,
	 * "Amazon" gives "aws-s3" and "ibmCloud" gives "swift". An unknown or null type yields the
	 * empty string.
	 */
	private String getProvider(String cloudName) {
		String provider = "";
		if ("azureblob".equalsIgnoreCase(cloudName)) {
			provider = "azureblob";
		} else if ("amazon".equalsIgnoreCase(cloudName)) {
			provider = "aws-s3";
		} else if ("ibmCloud".equalsIgnoreCase(cloudName)) {
			provider = "swift";
		} else if("s3".equalsIgnoreCase(cloudName)) {
			provider = "s3";
		} else if("b2".equalsIgnoreCase(cloudName)) {
			provider = "b2";
		} else if("odb".equalsIgnoreCase(cloudName)) {
			provider = "odb";
		}
		return provider;
	}
	
	/**
	 * Builds an audit entry with the shared defaults, adds the object description and saves it
	 * under the cloud id and name.
	 */
	private void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionByUser,
			String actionOnObject, int actionType) {
		AuditHistory audit = auditHistoryDefaultValue(action, actionByUser, actionType);
		audit.setActionOnObject(actionOnObject);
		auditHistoryDao.saveAudit(cloudId, cloudName, audit);
	}
	
	
	/**
	 * Fills in action, user, type and the current time in epoch milliseconds, and marks every
	 * entry from this controller as coming from "Portal".
	 */
	private AuditHistory auditHistoryDefaultValue(String action, String actionByUser, int actionType) {
		AuditHistory audit = new AuditHistory();
		audit.setAction(action);
		audit.setActionByUserName(actionByUser);
		audit.setTimestamp(System.currentTimeMillis());
		audit.setActionUsingObject("Portal");
		audit.setActionType(actionType);
		return audit;
	}
}
