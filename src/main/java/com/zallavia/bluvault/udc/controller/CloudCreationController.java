/*
 * Exposes three legacy HTTP endpoints for cloud setup that report their outcome through the
 * servlet response status instead of a body. The two key-based endpoints share one sequence. They
 * resolve the cloud from the devkey header and answer 401 if none matches. They then pass the
 * cloud's id and name, with the token, userName and azuretToken headers, to the inherited
 * getAuthToken check, and end the request when it returns false. A BaseException becomes its own
 * error status and any other exception becomes 500, while the first-login check answers through
 * response headers built from the license service's cloud list.
 */
package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.CloudCreationService;
import com.zallavia.cloud.security.service.CloudDiskUsageService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.service.NetworkManagementService;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class CloudCreationController extends BaseController {

	private static Logger logger = LogManager
			.getLogger(CloudCreationController.class);

	
	/**
	 * Resolves the devkey header to a Cloud; a null result is treated as an unknown key and
	 * answered with 401.
	 */
	@Autowired
	private CloudCreationService cloudCreationService;

	@Autowired
	private UserManagementService managementService;

	@Autowired
	private AuditHistoryService auditHistoryService;

	@Autowired
	private CloudDiskUsageService cloudDiskUsageService;
	
	@Autowired
	private LicenseService licenseService;
	
	@Autowired
	private NetworkManagementService networkManagementService;

	@Deprecated
	// API To validate the cloud key
	@RequestMapping(value = "/validate/cloud", method = RequestMethod.GET)
	public void validateCloud(HttpServletRequest request,
			HttpServletResponse response) {
		// Statuses are 401 for an unknown key and 200 once auth passes and the license is updated;
		// when getAuthToken returns false this method sets no status of its own.
		String devKey = request.getHeader("devkey");
		
		try {
			Cloud cloud = cloudCreationService.validateCloudKey(devKey);
			if (cloud==null) {
				response.setStatus(401);
				return;
			}
		    int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			if(!getAuthToken(cloudName, cloudId,token,response, userName, azrToken)) {
				return;
			}
			
			// Reached only after both the key and the auth check succeed, so a rejected caller
			// never triggers a license update.
			licenseService.updateCloudLicense(cloud);
			
			
			response.setStatus(200);
		} catch (BaseException e) {
			logger.debug("BaseException", e);
			response.setStatus(e.getErrorStatus());
		} catch (Exception e) {
			logger.debug("Exception", e);
			response.setStatus(500);
		}
	}

	/**
	 * Called only once at the time of cloud creation time to create the
	 * first-admin-user of the cloud.
	 * 
	 * @param request
	 * @param response
	 */
	@Deprecated
	@RequestMapping(value = "/create/admin/user", method = RequestMethod.POST)
	public void createFirstAdminUser(HttpServletRequest request,
			HttpServletResponse response) {
		String devKey = request.getHeader("devkey");
		String password = request.getHeader("password");
		String email = request.getHeader("email");
		String userName = request.getHeader("userName");
		try {
			// Credentials come in headers, and all three must hold non-whitespace text; otherwise
			// a 400 is raised before the key is looked up, with the same message whichever field
			// is missing.
			if (!StringUtils.hasText(userName) || !StringUtils.hasText(password)
					|| !StringUtils.hasText(email)) {
				throw new BaseException("User name not found.",
						400);
			}
			
			Cloud cloud = cloudCreationService.validateCloudKey(devKey);
			if(cloud==null) {
				response.setStatus(401);
				return;
			}
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			String token = request.getHeader("token");
			String azrToken = request.getHeader("azuretToken");
			if(!getAuthToken(cloudName, cloudId,token,response, userName, azrToken)) {
				return;
			}
			
			// Enforces the once-only rule: any existing user gives 409, so repeating the call
			// cannot add a second first admin.
			if (!managementService.getAllUsers(
					cloud.getCloudId(), cloud.getCloudName(), false, false).isEmpty()) {
				throw new BaseException("Users already exist", 409);
			}
			User user = createFirstUser(userName, password, email, true, true);
			managementService.createUser(cloud.getCloudId(),
					cloud.getCloudName(), user);
			// The audit entry names the new user as both actor and subject, stamped with the
			// current time in milliseconds.
			auditHistoryService.saveStatisticToDatabase(cloud.getCloudId(),
					cloud.getCloudName(), "created  a new user", userName, userName,
					"SampleVendor", System.currentTimeMillis(), PCActionTypes.USER_CREATE.getActionTypeValue());
			// Success here is 202, unlike the 200 used by the other endpoints.
			response.setStatus(202);
		} catch (BaseException e) {
			logger.debug("BaseException", e);
			response.setStatus(e.getErrorStatus());
		} catch (Exception e) {
			logger.debug("Exception", e);
			response.setStatus(500);
		}

	}

	/**
	 * This method is handling the creation of first user
	 * 
	 * @param userName
	 * @param password
	 * @param email
	 * @param syncEnabled
	 * @param backupEnabled
	 * @return
	 */
	protected User createFirstUser(String userName, String password,
			String email, boolean syncEnabled, boolean backupEnabled) {
		// Always builds an active admin with sharing enabled, while sync and backup follow the
		// arguments; the password argument is stored as given in the passwdHash field, and the
		// last-modified value is the current epoch milliseconds as a string.
		User user = new User();
		user.setActive(true);
		user.setAdmin(true);
		user.setEmailId(email);
		user.setLastModifiedTimestamp(String.valueOf(System.currentTimeMillis()));
		user.setUserName(userName);
		user.setPasswdHash(password);
		user.setBackupEnabled(backupEnabled);
		user.setSyncEnabled(syncEnabled);
		user.setShareEnabled(true);
		return user;

	}

	@Deprecated
	@RequestMapping(value = "/api/check/firstlogin", method = RequestMethod.GET)
	public void checkAmazonFTL(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("Checking First time login for amazon.....");
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		try{
			List<Cloud> clouds = licenseService.getClouds();
			
			// Only the first cloud in the list decides the answer. A non-empty name means setup is
			// done, and that name goes in the cloud-name header. An empty name means first login,
			// and an empty list is reported as 500.
			if(!clouds.isEmpty()) {
				if(!clouds.get(0).getCloudName().isEmpty()) {
					// If cloudname is not empty, first time login will be false
					response.setHeader("first-login", "false");
					response.setHeader("cloud-name", clouds.get(0).getCloudName());
					response.setStatus(200);
				}else {
					// First time login will be true
					response.setHeader("first-login", "true");
					response.setStatus(200);
				}
					
			}else {
				response.setStatus(500);
			}
			
		}
		catch(Exception e){        	
			// Any failure, including a null cloud name on the first cloud, ends as 500 with no
			// headers set.
			response.setStatus(500);
			
			logger.trace(" Exception  :" + e);
			logger.error(" Exception while trying to get all Customers ... "
					+ e.getMessage());
		}
	}
}
