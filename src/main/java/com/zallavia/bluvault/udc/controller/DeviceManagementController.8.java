package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.service.AlertHistoryService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.bluvault.udc.service.impl.UserManagementServiceImpl;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.DeviceContainerElement;
import com.zallavia.paracloud.element.DeviceContainerListElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.EditDeviceContainerElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.util.DateUtil;
import com.zallavia.pcbd.domain.AlertHistory;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.Group;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserDeviceAccessControl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class DeviceManagementController extends BaseController {
  private static Logger logger =
      LogManager.getLogger(DeviceManagementController.class);

  @Autowired
  private DeviceManagementService deviceManagementService;

  @Autowired
  private UserManagementService managementService;

  @Autowired
  private LicenseService licenseService;

  @Autowired
  private CloudMailService cloudMailService;

  @Autowired
  private AlertHistoryService alertHistoryService;
  @Autowired
  private AuditHistoryService auditHistoryService;

  @Autowired
  private UserManagementServiceImpl userManagementServiceImpl;

  @Autowired
  CloudConfigRegistry registry;


  private void createAlertHistory(int cloudId, String cloudName, Device device, User userObj) {
    AlertHistory alertHistory = new AlertHistory();
    alertHistory.setUser(userObj);
    alertHistory.setDevice(device);
    alertHistory.setJobType("Decoupled");
    alertHistory.setBatchStartTimestamp(System.currentTimeMillis());
    alertHistory.setBatchEndTimestamp(System.currentTimeMillis());
    alertHistory.setAction("Device Decoupled on " + DateUtil.getDateInddMMMyyyy(
        System.currentTimeMillis()) + " by " + userObj.getUserName());
    alertHistoryService.saveAlertHistory(cloudId, cloudName, alertHistory);
  }

  private void sendEmail(Cloud cloud, String action, String currentUserName,
      String userName, String deviceName) {
    EmailProps email = new EmailProps();
    email.setCloudName(cloud.getCloudName());
    email.setAction(action);
    email.setActionBy(currentUserName);
    email.setActionOn(userName);
    email.setStartDate(DateUtil.getDateInddMMMyyyy(System.currentTimeMillis()));
    email.setDeviceName(deviceName);
    User user = managementService.getUserDetails(cloud.getCloudId(), "", userName);
    List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
    EmailRecipent emailRecipent = new EmailRecipent();
    emailRecipent.setUserName(user.getUserName());
    emailRecipent.setEmail(user.getEmailId());
    emailRecipents.add(emailRecipent);
    email.setRecipents(emailRecipents);
    cloudMailService.sendMail(cloud, email);
  }

  private void sendEmailSP(Cloud cloud, String action, String siteName,
      String userName, String cloudName) {
    EmailProps email = new EmailProps();
    List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
    email.setCloudName(cloud.getCloudName());
    email.setAction(action);
    EmailRecipent emailRecipent = new EmailRecipent();
    try {
      List<User> allAdmins = userManagementServiceImpl.getAllAdmins(cloud.getCloudId(), "");
      for (User adminUser : allAdmins) {
        emailRecipent = new EmailRecipent();
        emailRecipent.setUserName(adminUser.getUserName());
        emailRecipent.setEmail(adminUser.getEmailId());
        emailRecipents.add(emailRecipent);
        logger.debug("...admin...." + adminUser.getUserName());
      }

    } catch (Exception e) {
      logger.trace(" Exception  :" + e);
      logger.error(" Exception  :" + e.getMessage());
    }
    logger.debug("Toatal email recipents count...:" + emailRecipents.size());

    email.setActionBy(userName);
    email.setRecipents(emailRecipents);
    email.setUserName(siteName);
    email.setToUser(true);
    email.setToAdmins(true);
    email.setCloudName(cloudName);
    cloudMailService.sendMail(cloud, email);
  }

  @SuppressWarnings("unused")
  private void sendEmailForUserDeviceLimitExceeded(Cloud cloud, String cloudName, User userObj,
      int noOfDevices, String deviceName) {
    EmailProps email = new EmailProps();
    final int cloudId = cloud.getCloudId();
    email.setCloudName(cloud.getCloudName());
    List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
    email.setAction("device-limit-reached");
    EmailRecipent emailRecipent = new EmailRecipent();
    emailRecipent.setUserName(userObj.getUserName());
    emailRecipent.setEmail(userObj.getEmailId());

    if (registry.get(cloudId).getPropertyFileValueEmailsToadminsOnly()) {
      if (userObj.isAdmin()) {
        emailRecipents.add(emailRecipent);
      }
    } else {
      emailRecipents.add(emailRecipent);
    }

    email.setActionBy(userObj.getUserName());
    email.setStartDate(DateUtil.getDateInddMMMyyyy(System.currentTimeMillis()));
    email.setDeviceName(deviceName);
    email.setNoOfDevices(noOfDevices);
    email.setRecipents(emailRecipents);
    cloudMailService.sendMail(cloud, email);
  }

  @SuppressWarnings("unused")
  private static String getStatus(boolean val) {
    if (val)
      return "Blocked";
    else
      return "Active";
  }

  /**
   * @param encrypted
   * @param key
   * @return decrypted String using AES algorithm
   */
  public static final String decryptBS(String encrypted, String key) {
    try {
      SecretKeySpec keySpecification = null;
      keySpecification = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.DECRYPT_MODE, keySpecification);
      byte[] plainBytes = cipher.doFinal(Base64.decodeBase64(encrypted));
      return new String(plainBytes);
    } catch (Exception e) {
      logger.trace(" Exception  :" + e);
      logger.error(" Exception  :" + e.getMessage());
    }
    return "";
  }

  /**
   * this api is to register the container.
   * 
   * @param request
   * @param response
   * @param deviceContainerElement
   */
  @Deprecated
  @RequestMapping(value = "/cloud/{cloudName}/registerContainer/", method = RequestMethod.POST)
  public void createContainer(@PathVariable("cloudName") String cloudName,
      HttpServletRequest request, HttpServletResponse response,
      @RequestBody DeviceContainerElement deviceContainerElement) {
    logger.trace("/cloud/{cloudName}/registerContainer/");
    try {
      // get the license details
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        return;
      }
      int cloudId = cl.getCloud().getCloudId();
      String token = request.getHeader("token");
      String userName = request.getHeader("userName");
      String azrToken=request.getHeader("azuretToken");
	if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
	  return;
	}
      if (deviceManagementService
          .isContainerUnique(cloudId, deviceContainerElement)) {
        deviceManagementService.registerDeviceContainer(deviceContainerElement, cloudId, cloudName);
        response.setStatus(HttpServletResponse.SC_OK);
        auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "Created the container", "",
            deviceContainerElement.getContainerName(), "Portal", System.currentTimeMillis(),
              PCActionTypes.CREATE_CONTAINER.getActionTypeValue());	
      } else {
        logger.debug("Container already exists in add container");
        response.setStatus(601);
      }
    } catch (Exception e) {
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      logger.trace(" Exception  :" + e);
      logger.error(" Exception  :" + e.getMessage());
    }
  }

  /**
   * this api is to get the container.
   * 
   * @param request
   * @param response
   * @return
   */
  @Deprecated
  @RequestMapping(value = "/cloud/{cloudName}/getContainer/", method = RequestMethod.POST)
  public ModelAndView getContainer(@PathVariable("cloudName") String cloudName,
      HttpServletRequest request, HttpServletResponse response) {
    logger.trace("/cloud/{cloudName}/getContainer/");
    ModelAndView modelAndView = new ModelAndView();
    modelAndView.setViewName("xmlview");
    String deviceUUID = request.getHeader("deviceUUID");
    try {
      // get the license details
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        return null;
      }
      int cloudId = cl.getCloud().getCloudId();
      String token = request.getHeader("token");
      String userName = request.getHeader("userName");
      String azrToken=request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
		  return null;
		}
      DeviceContainerListElement deviceContainerListElement = deviceManagementService
          .getDeviceContainerElements(cloudId, deviceUUID);
	      modelAndView.addObject(deviceContainerListElement);
	      response.setStatus(HttpServletResponse.SC_OK);
	    } catch (Exception e) {
	      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
	      logger.trace(" Exception  :" + e);
	      logger.error(" Exception  :" + e.getMessage());
    }
    return modelAndView;
  }

  /**
   * this api is to get the all containers.
   * 
   * @param request
   * @param response
   * @return
   */
  @Deprecated
  @RequestMapping(value = "/cloud/{cloudName}/getAllContainers/", method = RequestMethod.POST)
  public ModelAndView getAllContainer(@PathVariable("cloudName") String cloudName,
      HttpServletRequest request, HttpServletResponse response) {
    logger.trace("/cloud/{cloudName}/getContainer/");
    ModelAndView modelAndView = new ModelAndView();
    modelAndView.setViewName("jsonview");
    String deviceUUID = request.getHeader("deviceUUID");
    String userName = request.getHeader("userName");
    try {
      // get the license details
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        return null;
      }
      int cloudId = cl.getCloud().getCloudId();
      String token = request.getHeader("token");
      String azrToken=request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
		  return null;
		}
      User user = managementService.getUserDetails(cloudId, cloudName, userName);
      List<EditDeviceContainerElement> containers;
      if (user.isAdmin()) {
        containers = deviceManagementService.getAllDeviceContainers(cloudId, deviceUUID);
      } else {
        Group group = managementService.getUserGroup(cloudId, user);
        containers = deviceManagementService.getAllDeviceContainersByGroup(cloudId, deviceUUID,
            group);
      }
	      modelAndView.addObject(containers);
	      response.setStatus(HttpServletResponse.SC_OK);
	    } catch (Exception e) {
	      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
	      logger.trace(" Exception  :" + e);
	      logger.error(" Exception  :" + e.getMessage());
    }
    return modelAndView;
  }

  /**
   * this api is to delete the container.
   * 
   * @param request
   * @param response
   * @param deviceContainerElement
   */
  @Deprecated
  @RequestMapping(value = "/cloud/{cloudName}/removeContainer/", method = RequestMethod.POST)
  public void removeContainer(@PathVariable("cloudName") String cloudName,
      HttpServletRequest request, HttpServletResponse response,
      @RequestBody DeviceContainerElement deviceContainerElement) {
    logger.trace("/cloud/{cloudName}/removeContainer/");
    ModelAndView modelAndView = new ModelAndView();
    modelAndView.setViewName("jsonview");
    try {
      // get the license details
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        return;
      }
      int cloudId = cl.getCloud().getCloudId();
      String token = request.getHeader("token");
      String userName = request.getHeader("userName");
      String azrToken=request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
		  return;
		}
      deviceManagementService.removeContainer(deviceContainerElement, cloudId, cloudName);
      auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "Removed the container", "",
			deviceContainerElement.getContainerName(), "Portal", System.currentTimeMillis(),
			PCActionTypes.DELETE_CONTAINER.getActionTypeValue());
      response.setStatus(HttpServletResponse.SC_OK);
    } catch (Exception e) {
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      logger.trace(" Exception  :" + e);
      logger.error(" Exception  :" + e.getMessage());
    }
  }

  /**
   * this api is to edit the container.
   * 
   * @param request
   * @param response
   * @param deviceContainerElement
   */
  @Deprecated
  @RequestMapping(value = "/cloud/{cloudName}/editContainer/", method = RequestMethod.POST)
  public void editContainer(@PathVariable("cloudName") String cloudName, // NOSONAR
      HttpServletRequest request, HttpServletResponse response,
      @RequestBody DeviceContainerElement deviceContainerElement) {
    logger.debug("/cloud/{cloudName}/editContainer/");
    ModelAndView modelAndView = new ModelAndView();
    modelAndView.setViewName("jsonview");
    try {
      // get the license details
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        return;
      }
      int cloudId = cl.getCloud().getCloudId();
      String token = request.getHeader("token");
      String userName = request.getHeader("userName");
      String azrToken=request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
		  return;
		}
      if (deviceManagementService
          .isContainerUnique(cloudId, deviceContainerElement)) {
        deviceManagementService.registerDeviceContainer(deviceContainerElement, cloudId, cloudName);
        response.setStatus(HttpServletResponse.SC_OK);
        auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "Edited the container", "",
            deviceContainerElement.getContainerName(), "Portal", System.currentTimeMillis(),
              PCActionTypes.UPDATE_CONTAINER.getActionTypeValue());
      } else {
        logger.debug("Container already exists");
        response.setStatus(601);
      }

    } catch (Exception e) {
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      logger.trace(" Exception  :" + e);
      logger.error(" Exception  :" + e.getMessage());
    }
  }

  /**
   * Deletes a blocked device of the given user.
   * 
   * @param cloudName
   * @param deviceElement
   * @param userName
   * @param request
   * @param response
   */
  @RequestMapping(value = "cloud/{cloudName}/device/delete/user/{userName}/",
      method = RequestMethod.PUT)
  public void deleteDevice(@PathVariable("cloudName") String cloudName,
      @RequestBody DeviceElement deviceElement, @PathVariable("userName") String userName,
      HttpServletRequest request, HttpServletResponse response) {
    logger.debug("calling /delete Device..." + deviceElement.isBlocked());
    try {
      if (!StringUtils.hasText(deviceElement.getDeviceUUID())
          || !StringUtils.hasText(deviceElement.getDeviceName()) || !StringUtils.hasText(userName)) {
        throw new BaseException("Invalid Request.");
      }
      // licence validation
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        return;
      }
      boolean userUnderLegalHold = managementService
          .isUserUnderLegalHoldForUserName(cl.getCloud().getCloudId(), deviceElement.getUserName());
      if (userUnderLegalHold) {
        response.setStatus(447);
        return;
      }
      cloudName = cl.getCloud().getCloudName();
      int cloudId = cl.getCloud().getCloudId();
      String token = request.getHeader("token");
      User currentUser = new User();
      if (!performAuthorization(cloudId, cloudName, token, currentUser, response, userName)) {
        return;
      }
      if (deviceElement.isBlocked()) {
        deviceManagementService.deleteDevice(cloudId, cloudName, deviceElement.getDeviceUUID(),
            response, cl.getCloud(), currentUser.getUserName());
        if (response.getStatus() == 200) {
          auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
              "deleted Device:" + deviceElement.getDeviceName() + " of User:",
              currentUser.getUserName(), userName, "Portal", System.currentTimeMillis(),
              PCActionTypes.DEVICE_DELETE.getActionTypeValue());
        }
      } else {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
    } catch (Exception e) {
      e.printStackTrace();
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      logger.trace(" BaseException  :" + e);
      logger.error(" BaseException  :" + e.getMessage());// NOSONAR
    }
    logger.debug("end of calling /delete Device..." + deviceElement.isBlocked());
  }

  @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/device/delete/{deviceUUID}/",
      method = RequestMethod.DELETE)
  public void deleteDeviceByDevicUUID(@PathVariable("cloudName") String cloudName,
      @PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request,
      HttpServletResponse response) {
    logger.debug("calling versions/{versionNumber}/clouds/{cloudName}/device/delete/{deviceUUID}/"
        + "Device..." + deviceUUID);
    try {
      if (!StringUtils.hasText(deviceUUID)) {
        throw new BaseException("Invalid Request.");
      }
      // licence validation
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        return;
      }
      cloudName = cl.getCloud().getCloudName();
      int cloudId = cl.getCloud().getCloudId();
      String token = request.getHeader("token");
      request.getHeader("deletedBy");
      String userName = request.getHeader("user-name"); 
      String deviceName = request.getHeader("device-name");
      User currentUser = new User();
      if (!performAuthorization(cloudId, cloudName, token, currentUser, response, userName)) {
        return;
      }
      Device device = deviceManagementService.getDeviceByDeviceUUID(cloudId, cloudName,
          deviceUUID);
      if(device==null) {
    	  device = deviceManagementService.getDeviceByName(cloudId, cloudName,deviceName);
      }
      if (device.isBlocked()) {
        boolean userUnderLegalHold = managementService
            .isUserUnderLegalHoldForUserName(cloudId, device.getUserName());
        if (userUnderLegalHold) {
          response.setStatus(447);
          return;
        }

        String userNameObj = "";
        String userEmailId = "";

        User user = managementService.getUserDetails(cloudId, cloudName, device.getUserName());
        if (user != null) {
          userNameObj = user.getUserName();
          userEmailId = user.getEmailId();
        }

        List<UserDeviceAccessControl> blockedAssignedDevices =
            deviceManagementService.getUserDeviceAccessControlbyDeviceId(cloudId, device.getId());

        // the device is still assigned through access controls
        if (blockedAssignedDevices.size() > 0) {
          response.setStatus(426);
          return;
        }
        logger.debug("osType-->{}", device.getOsType());
        logger.debug("deviceType-->{}", Device.TYPE.OUTLOOK.getProduct());
        if (device.getOsType().equalsIgnoreCase(Device.TYPE.GMAIL.getProduct())
            || device.getOsType().equalsIgnoreCase(Device.TYPE.GOOGLEDRIVE.getProduct())
            || device.getOsType().equalsIgnoreCase(Device.TYPE.OUTLOOK.getProduct())
            || device.getOsType().equalsIgnoreCase(Device.TYPE.ONEDRIVE.getProduct())
            || device.getOsType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.getProduct())) {
          logger.debug("inside of gmail& gdrive delete");
          deviceManagementService.deleteDeviceWithUnified(cloudId, cloudName,
              device.getDeviceUUID(), response, cl.getCloud(), currentUser.getUserName(),
              CloudConfigConstant.propertyValueDBZallaVia);
          if (device.getOsType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.getProduct())) {
            userManagementServiceImpl.markUserAsDelete(cloudId, cloudName, device.getUserName(),
                currentUser.getUserName(), cl.getCloud(), null);
          }
        } else {
          deviceManagementService.deleteDevice(cloudId, cloudName, device.getDeviceUUID(), response,
              cl.getCloud(), currentUser.getUserName());
        }
        if (response.getStatus() == 200) {
          if (device.getDeviceType().equals(Device.TYPE.SHAREPOINT.toString())) {
            sendEmailSP(cl.getCloud(), "site-deleted", device.getUserName(),
                currentUser.getUserName(), cloudName);
            auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
                "deleted a SharePoint Online site", currentUser.getUserName(), userName, "Portal",
                System.currentTimeMillis(), PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
          } else {
            sendEmail(cl.getCloud(), "device-deleted", currentUser.getUserName(),
                userName, device.getDeviceName());
            auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
                "deleted Asset name:" + device.getDeviceName() + " of User:",
                currentUser.getUserName(), userName, "Portal", System.currentTimeMillis(),
                PCActionTypes.DEVICE_DELETE.getActionTypeValue());
          }
        }
      } else {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
    } catch (Exception e) {
      e.printStackTrace();
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      logger.trace(" BaseException  :" + e);
      logger.error(" BaseException  :" + e.getMessage());// NOSONAR
    }
    logger.debug(
        "end of calling versions/{versionNumber}/clouds/{cloudName}/device/delete/{deviceUUID}/"
            + "Device...");
  }

}
