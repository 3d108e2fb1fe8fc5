package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.bluvault.udc.service.impl.UserManagementServiceImpl;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.UserAnouncement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.paracloud.element.response.DeviceElementResponse;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.Group;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class DeviceManagementController extends BaseController {
	private static Logger logger = LogManager.getLogger(DeviceManagementController.class);

	@Autowired 
	private DeviceManagementService deviceManagementService;

	@Autowired
	private UserManagementService managementService;
	
	@Autowired
	private LicenseService licenseService;
	
	@Autowired
	private AuthorizationService authorizationService1;
	
	@Autowired
	private UserManagementServiceImpl userManagementServiceImpl;

	/**
	 * Searches the devices named in the "deviceNames" header that are visible to the authorized user.
	 *
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "cloud/{cloudName}/search/device/pt" , method = RequestMethod.GET)
	public @ResponseBody Object searchDevicesForPT(@PathVariable("cloudName") String cloudName,HttpServletRequest request,HttpServletResponse response)  {
		String cloudNameValue = cloudName;
		DeviceElementResponse devices = new DeviceElementResponse();
		logger.debug("calling cloud/{cloudName}/search/device/pt...");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameValue);
			if (!checkLicense(cl, response)) {
				return null;
			}
			cloudNameValue = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if(org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			String policyType = request.getHeader("policyType");
			if(!performAuthorization(cloudId,cloudNameValue,token,response,userName))return null;
			String deviceNames = request.getHeader("deviceNames");
			logger.debug(policyType + " device names .....................  " + deviceNames);
			List<String> list = new ArrayList<String>(Arrays.asList(deviceNames.split(",")));

			// preventing duplication using Set
			Set<String> removeSet = new HashSet<String>();
			removeSet.addAll(list);
			list.clear();
			list.addAll(removeSet);
			AuthorizationTokens authorizationTokens = authorizationService1.getTokenDetailsForToken(cloudId,cloudNameValue, token);
			User user = authorizationTokens.getUser();
			if (user.isAdmin()) {
				List<DeviceElement> devList = deviceManagementService.getAllDevices(cloudId,list,policyType);
				logger.debug("device list for admin user " + devList.size());
				/* sort by status, then device name, then user name */
				Collections.sort(devList, new Comparator<DeviceElement>() {
					@Override
					public int compare(DeviceElement d1, DeviceElement d2) {
						return new CompareToBuilder()
								.append(getStatus(d1.isBlocked()), getStatus(d2.isBlocked()))
								.append(d1.getDeviceName().toLowerCase(), d2.getDeviceName().toLowerCase())
								.append(d1.getUserName().toLowerCase(), d2.getUserName().toLowerCase())
								.toComparison();
					}
				});
				
				Set<DeviceElement> devElementSet = new HashSet<DeviceElement>(devList);
				devList = devElementSet.stream().collect(Collectors.toList());
				// setting the devices to response
				devices.setDevices(devList);
			}else if(user!=null && user.isReadOnlyAdmin() && !CollectionUtils.isEmpty(user.getBackupPoliciesAdmin())) {
				logger.debug("...inside read only admin...");
				List<String> backupPoliciesAdmin = user.getBackupPoliciesAdmin();
				List<DeviceElement> devicesList = deviceManagementService.getAllDevices(cloudId,list,policyType);
				List<DeviceElement> devList = new ArrayList<DeviceElement>();
				for (DeviceElement deviceElement : devicesList) {
					User deviceUser = managementService.getUserDetails(cloudId, cloudNameValue, deviceElement.getUserName());
					if(null!=deviceUser && !StringUtils.isEmpty(deviceUser.getPolicyName()) && backupPoliciesAdmin.contains(deviceUser.getPolicyName())) {
						devList.add(deviceElement);
					}
				}
				devices.getDevices().clear();
				Set<DeviceElement> devElementSet = new HashSet<DeviceElement>(devList);
				devList = devElementSet.stream().collect(Collectors.toList());
				devices.setDevices(devList);
			}else {
				List<DeviceElement> devList = deviceManagementService.getDevicesForUser(cloudId,user.getUserName(),list,policyType);
				logger.debug(user.getUserName() + "device list for normal user " + devList.size());
				
				// include matching devices assigned to the user through access control
				List<DeviceElement> devByOwner = deviceManagementService.getUserDeviceAccessControlByUserName(cloudId, user.getUserName());
				logger.debug(user.getUserName() + "device list for normal user " + devByOwner.size());
				if (!CollectionUtils.isEmpty(devByOwner)) {
					for (String deviceName : list) {
						String devName = deviceName.trim();
						logger.debug("....devName..."+devName);
						List<DeviceElement> filteredDevice = devByOwner.stream()
								.filter(dev -> dev.getDeviceName().toLowerCase().contains(devName.toLowerCase()))
								.collect(Collectors.toList());
						logger.debug("......filteredDevice....."+filteredDevice.size());
						if (!CollectionUtils.isEmpty(filteredDevice)) {
							devList.addAll(filteredDevice);
						}
					}
				}
				/* sort by status, then device name, then user name */
				Collections.sort(devList, new Comparator<DeviceElement>() {
					@Override
					public int compare(DeviceElement d1, DeviceElement d2) {
						return new CompareToBuilder()
								.append(getStatus(d1.isBlocked()), getStatus(d2.isBlocked()))
								.append(d1.getDeviceName().toLowerCase(), d2.getDeviceName().toLowerCase())
								.append(d1.getUserName().toLowerCase(), d2.getUserName().toLowerCase())
								.toComparison();
					}
				});
				Set<DeviceElement> devElementSet = new HashSet<DeviceElement>(devList);
				devList = devElementSet.stream().collect(Collectors.toList());
				// setting the devices to response
				devices.setDevices(devList);
			}
			response.setStatus(HttpServletResponse.SC_OK);
			return toJSON(HttpServletResponse.SC_OK, devices);
		}catch (Exception e) {
			e.printStackTrace();
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
			response.setStatus(500);
			return toJSON(1203);
		}
	}
	
	@Deprecated
	@RequestMapping(value ="cloud/{cloudName}/device/user/{userName}/", method = RequestMethod.GET)
	public ModelAndView getAllRegisteredDevicesByUser(@PathVariable("cloudName") String cloudName,@PathVariable("userName") String userName,
			HttpServletRequest request, HttpServletResponse response) {
		String cloudNameValue = cloudName;
		ModelAndView modelAndView = new ModelAndView();
		DeviceElementResponse devices = new DeviceElementResponse();
		modelAndView.setViewName("xmlview");
		logger.debug("calling /getAllDeviceAllbyUser ik...");

		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameValue);
			if (!checkLicense(cl, response)) {
				return null;
			}
			userName = decodeBase64UTFString(userName);
			int cloudId = cl.getCloud().getCloudId();
			cloudNameValue = cl.getCloud().getCloudName();
			String token = request.getHeader("token");
			if(!performAuthorization(cloudId,cloudNameValue,token,response,userName))return null;
			User user = managementService.getUserDetails(cloudId, cloudNameValue, userName);
			if (user == null) {
				logger.debug("user not exists");
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
				return null;
			}
			String policyType = request.getHeader("policyType");
			List<DeviceElement> devList;
			if (user.isServerBackupEnabled()) { 
				if (user.isAdmin()) {
					devList = deviceManagementService.getAllDevices(cloudId,cloudNameValue,policyType);
				} else {
					Group group = managementService.getUserGroup(cloudId, user);
					devList = deviceManagementService.getAllDevicesByGroup(cloudId,group,policyType);
				}
			} else {
				devList = deviceManagementService.getDevicesForUser(cloudId, cloudNameValue, userName);
				devList.addAll(deviceManagementService.getUserDeviceAccessControlByUserId(cloudId, user.getUserId()));
			}
			
			if (devList == null) {
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
				return null;
			}
			logger.debug("device list >>>>>>>>>>>" + devList.size());
			devices.setDevices(devList);
			modelAndView.addObject(devices);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (DataAccessException e) {
			logger.trace(" DataAccessException  :" + e);
			logger.error(" DataAccessException  :" + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_NO_CONTENT);
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug("...........&&&&&&&&&&&.......");
			logger.trace(" BaseException  :" + e);
			logger.error(" BaseException  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_NO_CONTENT);
		}
		return modelAndView;
	}



	   /**
     * Returns the device and client download details of the authorized user.
     * 
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "cloud/{cloudName}/device/anouncement/user", method = RequestMethod.GET)
    public ModelAndView getUserClientDownloadDetails(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
            HttpServletResponse response) {
        ModelAndView modelAndView = new ModelAndView();
        String cloudNameValue = cloudName;
        logger.debug("calling getUserClientDownloadDetails...");
        try {
            CloudLicenseTo cl = licenseService.validateLicense(cloudNameValue);
            if (!checkLicense(cl, response)) {
                return null;
            }
            String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
            User user = new User();
			int cloudId = cl.getCloud().getCloudId();
			cloudNameValue = cl.getCloud().getCloudName();
			if (!performAuthorization(cloudId, cloudNameValue, token, user, response, userName))
		 		return null;
            UserAnouncement anouncement = deviceManagementService.getDeviceAndClientDetailsForUser(cloudId, cloudNameValue,
                    user.getUserName());
            response.setStatus(HttpServletResponse.SC_OK);
            String applicationType = request.getContentType();
            if (applicationType == null) {
                applicationType = "application/json";
            }
            if ("application/xml".equalsIgnoreCase(applicationType)) {
                response.setContentType("application/xml");
                modelAndView.setViewName("xmlview");
            } else {
                response.setContentType("application/json");
                modelAndView.setViewName("jsonview");
            }
            modelAndView.addObject(anouncement);
        } catch (DataAccessException e) {
            logger.trace("DataAccessException", e);
            ErrorElement err = createErrorElement(null, null);
            modelAndView.addObject(err);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (BaseException e) {
            logger.trace("BaseException", e);
            ErrorElement err = createErrorElement(e.getErrorCode(), null);
            modelAndView.addObject(err);
            response.setStatus(e.getErrorStatus());
        }
        return modelAndView;
    }
	
	
	  /**
     * This method will give the Information on device.
     * 
     * @param deviceUUID
     * @return
     */
    @RequestMapping(value = "cloud/{cloudName}/getDeviceInfo/{deviceUUID}", method = RequestMethod.GET)
    public ModelAndView getDeviceInformation(@PathVariable("cloudName") String cloudName, @PathVariable("deviceUUID") String deviceUUID,
            HttpServletRequest request, HttpServletResponse response) {
        String cloudNameValue = cloudName;
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("xmlview");
        logger.debug("calling /getDeviceInfo ...");
        try {
            if (!StringUtils.hasText(deviceUUID)) {
                throw new BaseException("Device registeration ID not found.");
            }
            CloudLicenseTo cl = licenseService.validateLicense(cloudNameValue);
            if (!checkLicense(cl, response)) {
                return null;
            }
            cloudNameValue = cl.getCloud().getCloudName();
            int cloudId = cl.getCloud().getCloudId(); String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			if (!performAuthorization(cloudId, cloudNameValue, token, response, userName))
				return null;
            User currentUser = authorizationService1.getTokenDetailsForToken(cloudId, cloudNameValue, token).getUser();
            
            DeviceElement de = deviceManagementService.getDeviceInfo(cloudId, cloudNameValue, deviceUUID);
            boolean isRestoreAllowed = deviceManagementService.isRestoreAllowed(cloudId, cloudNameValue, currentUser, de);
            UserElement user = userManagementServiceImpl.getUserByUserNameOrEmail(cloudId, de.getUserName());
			de.setCanAdminRestore(isRestoreAllowed);
            validateDevice(response, de, user, cloudId);
            modelAndView.addObject(de);
        } catch (EmptyResultDataAccessException e) {
			ErrorElement err = createErrorElement(null, "Asset not found");
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_CONFLICT);
			logger.trace(" EmptyResultDataAccessException  :" + e);
			logger.error(" EmptyResultDataAccessException  :" + e.getMessage());
        } catch (DataAccessException e) {
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace(" DataAccessException  :" + e);
			logger.error(" DataAccessException  :" + e.getMessage());
        } catch (BaseException e) {
			ErrorElement err = createErrorElement(e.getErrorCode(), e.getMessage());
            modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			logger.trace(" BaseException  :" + e);
			logger.error(" BaseException  :" + e.getMessage());
        }
        return modelAndView;
    }

	/**
	 * Sets the restore flag and the response status from the device's assignment and the owner's backup settings.
	 */
	private void validateDevice(HttpServletResponse response, DeviceElement de, UserElement user, int cloudId) {
		List<DeviceElement> blockedAssignedDevices = deviceManagementService.getAllUserDeviceAccessControl(cloudId);
		boolean isDeviceAssigned = false;
		for (DeviceElement device : blockedAssignedDevices) {
			if (device.getDeviceName().equalsIgnoreCase(de.getDeviceName())) {
				isDeviceAssigned = true;
				de.setCanAdminRestore(true);
				response.setStatus(HttpServletResponse.SC_OK);
			}
		}
			if(isDeviceAssigned) {
				de.setCanAdminRestore(true);
				response.setStatus(HttpServletResponse.SC_OK);
			}else if (((de.getDeviceType() == null || de.getDeviceType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.getProduct()))
			&& user.isSite() && !user.isActive())) {
				de.setCanAdminRestore(false);
				response.setStatus(420);
			} else if (((de.getDeviceType() == null || de.getDeviceType().equalsIgnoreCase("BACKUP"))
			&& !user.isBackupEnabled())) {
			/* backup is not enabled for the user */
			de.setCanAdminRestore(false);
			response.setStatus(420);
			}
			
			else if ((de.getDeviceType().equalsIgnoreCase("ONEDRIVE") && !user.isOnedriveBkpEnabled())) {
			/* OneDrive backup is not enabled for the user */
				de.setCanAdminRestore(false);
				response.setStatus(420);
			}
	
			else if ((de.getDeviceType().equalsIgnoreCase("OUTLOOK") && !user.isExchangeBkpEnabled())) {
			/* Outlook backup is not enabled for the user */
				de.setCanAdminRestore(false);
				response.setStatus(420);
			} else {
				response.setStatus(HttpServletResponse.SC_OK);
			}
	}
}
