/*
 * Checks whether a device certificate is allowed for a cloud. The single handler validates the
 * cloud's license and authenticates the caller from request headers. It then reads the whole
 * request body as raw certificate bytes and asks DeviceManagementService to decide. The answer
 * goes back through both the status code and a certAuth header.
 */
package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.exceptions.BaseException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class DeviceCertificateManagementController extends BaseController {

	private static Logger logger = LogManager.getLogger(DeviceCertificateManagementController.class);

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private DeviceManagementService deviceManagementService;

	/*
	 * This function is deprecated now
	 * 
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/validateCertificate/", method = RequestMethod.POST)
	public void validateDevice(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			logger.debug(" INSIDE Validate Device ....................... ");
			// The license lookup comes first because both the token check and the certificate
			// check need the numeric cloud id taken from its result.
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			// Authentication uses the token, userName and azuretToken headers as sent; unlike the
			// other handlers in these controllers, the user name is passed on without Base64
			// decoding.
			if (!this.getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				return;
			}
			// The body is read fully into memory before the service sees it.
			InputStream inputStream = request.getInputStream();
			byte[] keyBytes = IOUtils.toByteArray(inputStream);
			if (keyBytes == null) {
				response.setStatus(400);
				return;
			}
			boolean isDeviceCertAllowed = deviceManagementService.checkDeviceCertAuth(cloudId, keyBytes);
			logger.debug("device cert allowed outside ...." + isDeviceCertAllowed);
			// The outcome is reported twice: 200 with certAuth "true", or 400 with certAuth
			// "false".
			if (isDeviceCertAllowed) {
				response.setStatus(200);
				response.setHeader("certAuth", "true");
			} else {
				logger.debug("device cert allowed...." + isDeviceCertAllowed);
				response.setStatus(400);
				response.setHeader("certAuth", "false");
			}
		} catch (IOException e) {
			// Read failures and BaseException map to 400 and database errors to 500; any other
			// runtime exception is not caught here and leaves the method.
			logger.trace(" IOException  :" + e);
			logger.error(" IOException  :" + e.getMessage());
			response.setStatus(400);
		} catch (DataAccessException e) {
			logger.trace(" DataAccessException  :" + e);
			logger.error(" DataAccessException  :" + e.getMessage());
			response.setStatus(500);
		} catch (BaseException e) {
			logger.trace(" BaseException  :" + e);
			logger.error(" BaseException  :" + e.getMessage());
			response.setStatus(400);
		}
	}
}
