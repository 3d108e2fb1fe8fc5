package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.response.DeviceElementResponse;
import com.zallavia.paracloud.util.DateUtil;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Endpoints for listing, exporting, wiping and changing ownership of devices.
 */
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
    private CloudMailService cloudMailService;


    @Autowired
    private AuditHistoryService auditHistoryService;

    @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/devices/createExcel/", method = RequestMethod.POST)
    public void createExcel(@PathVariable("cloudName") String cloudName, HttpServletRequest request, @RequestBody ReportQueryElement deviceQueryElement, HttpServletResponse response) {
        logger.debug("versions/{versionNumber}/clouds/{cloudName}/devices/createExcel/" + cloudName);
        CloudLicenseTo cl = licenseService.validateLicense(cloudName);
        int cloudId = cl.getCloud().getCloudId();
        User currentUser = new User();
        if (!checkLicense(cl, response)) {
            logger.debug("Invalid Cloud Name.....");
            return;
        }
        String token = request.getHeader("token");
        String userName = request.getHeader("userName");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
            userName = decodeBase64UTFString(userName);
        }
        if (!performAuthorization(cloudId, cloudName, token, currentUser, response, userName)) {
            return;
        }

        List<String> policyNames = new ArrayList<String>();
        if (currentUser != null && currentUser.isReadOnlyAdmin()) {
            logger.debug("...user is read only admin.....");
            if (!CollectionUtils.isEmpty(currentUser.getBackupPoliciesAdmin())) {
                policyNames.addAll(currentUser.getBackupPoliciesAdmin());
            }
            if (!CollectionUtils.isEmpty(currentUser.getSyncPoliciesAdmin())) {
                policyNames.addAll(currentUser.getSyncPoliciesAdmin());
            }
            if (!CollectionUtils.isEmpty(currentUser.getOdbPoliciesAdmin())) {
                policyNames.addAll(currentUser.getOdbPoliciesAdmin());
            }
        }
        try {
            String deviceNames = deviceQueryElement.getDeviceName();
            List<String> list =new ArrayList<>();
            String policyType= request.getHeader("policyType");
            logger.debug(".....versions/{versionNumber}/clouds/{cloudName}/devices/createExcel/  ...policyType...."+policyType);
            String product="";
            if(policyType.equalsIgnoreCase("ODB")){
                product="OneDrive for Business";
            }
            else if(policyType.equalsIgnoreCase("Exchange")){
                product="Microsoft Exchange";
            }
            else if(policyType.equalsIgnoreCase("Sharepoint")){
                product="SharePoint Online";
            }
            else{
                product="EndPoint Backup";
            }
            if(currentUser.isReadOnlyAdmin()){
                List<String> oneDrivePolicyNames=new ArrayList<>();
                List<String> exPolicyNames=new ArrayList<>();
                List<String> spPolicyNames=new ArrayList<>();
                List<String> backupPolicyNames=new ArrayList<>();

                for(String policName:policyNames){
                    if(policName.startsWith("EX_")){
                        exPolicyNames.add(policName);
                    }else if(policName.startsWith("ODB_")){
                        oneDrivePolicyNames.add(policName);
                    }else if(policName.startsWith("SP_")){
                        spPolicyNames.add(policName);
                    }else{
                        backupPolicyNames.add(policName);
                    }
                }
                if(policyType.equalsIgnoreCase("ODB")){
                    policyNames=oneDrivePolicyNames;
                    product="OneDrive for Business";
                }else if(policyType.equalsIgnoreCase("Exchange")){
                    policyNames=exPolicyNames;
                    product="Microsoft Exchange";
                }else if(policyType.equalsIgnoreCase("Sharepoint")){
                    policyNames=spPolicyNames;
                    product="SharePoint Online";
                }
            }

            if (!StringUtils.isEmpty(deviceNames)) {
                list = new ArrayList<>(Arrays.asList(deviceNames.split(",")));
            }
            boolean isExcelCreated = deviceManagementService.createExcelForDevices(cloudId, list, policyType, currentUser, policyNames, cl.getCloud(), response);
            if (isExcelCreated) {
                response.setStatus(200);
            } else {
                response.setStatus(403);
            }
            auditHistoryService.saveStatisticToDatabase(cloudId,cloudName,"performed export assets for ", currentUser.getUserName(),product,"Portal", System.currentTimeMillis(),PCActionTypes.EXPORT_ALL_DEVICES.getActionTypeValue());
        } catch (Exception e) {
            logger.trace(" Exception  :"+e);
            logger.error(" Exception  :"+e.getMessage());
            response.setStatus(500);
        }

    }

    @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/device/forceDelete/{deviceUUID}", method = RequestMethod.DELETE)
    public void deleteDeviceByAdmin(@PathVariable("cloudName") String cloudName, @PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response) {
        String token = request.getHeader("token");
        String userName = request.getHeader("userName");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
            userName = decodeBase64UTFString(userName);
        }
        try {
            CloudLicenseTo cl = licenseService.validateLicense(cloudName);
            if (!checkLicense(cl, response)) {
                return;
            }
            int cloudId = cl.getCloud().getCloudId();
            User user = new User();
            if(!performAuthorization(cloudId, cloudName, token, user, response, userName)){
                return;
            }
            boolean isRemoteWipe = false;
            Device device = deviceManagementService.getDeviceByDeviceUUID(cloudId, cloudName, deviceUUID);
            if(device != null){
                isRemoteWipe = deviceManagementService.remoteWipe(cloudId, cloudName,device);
                if (isRemoteWipe) {
                    saveStatisticToDatabase(cloudName, cloudId, user, device);
                    response.setStatus(200);
                } else {
                    response.setStatus(500);
                }
            }
        } catch (Exception e) {
            logger.trace("Exception"+e);
            logger.error("Exception"+e.getMessage());
        }
    }

    private void saveStatisticToDatabase(String cloudName, int cloudId, User user, Device device) {
        auditHistoryService.saveStatisticToDatabase(cloudId,cloudName,"deleted the device", user.getUserName(),device.getDeviceName(),"Portal", System.currentTimeMillis(),PCActionTypes.DEVICE_DELETE.getActionTypeValue());
    }


    private int activeuserssForDevice(List<DeviceElement> list, int cloudId, String cloudName, String deviceUUID) {

        int activeuserssForDevice = 0;
        for (DeviceElement element : list) {
            if (!element.isBlocked() && !element.getDeviceUUID().equals(deviceUUID)) {
                activeuserssForDevice++;
            }
        }
        return activeuserssForDevice;
    }


    private void sendEmailForUserLimitExceded(Cloud cloud, String cloudName, String userName, String userLicense) {
        int cloudId = cloud.getCloudId();

        EmailProps email = new EmailProps();
        email.setCloudName(cloud.getCloudName());
        List<EmailRecipent> emailRecipents = new ArrayList<>();
        email.setAction("user-limit-reached");
        EmailRecipent emailRecipent = new EmailRecipent();

        try {
            List<User> allAdmins = managementService.getAllAdmins(cloudId, cloudName);

            for (User adminUser : allAdmins) {
                emailRecipent = new EmailRecipent();
                emailRecipent.setUserName(adminUser.getUserName());
                emailRecipent.setEmail(adminUser.getEmailId());
                emailRecipents.add(emailRecipent);
            }
        } catch (Exception e) {
            logger.trace(" Exception  :"+e);
            logger.error(" Exception  :"+e.getMessage());
        }

        logger.debug("Toatal email recipents count...:" + emailRecipents.size());

        email.setActionBy("");
        email.setStartDate(DateUtil.getDateInddMMMyyyy(System.currentTimeMillis()));
        email.setDeviceName(userName);
        email.setRecipents(emailRecipents);
        email.setToUser(true);
        email.setBodyData("EndPoint");
        email.setSupportDescription(userLicense);
        email.setUserName(userName);
        email.setActionOn(userName);
        email.setUserName(userName);
        cloudMailService.sendMail(cloud, email);
    }

    @RequestMapping(value = "cloud/{cloudName}/device/updateOwnership/", method = RequestMethod.POST)
    public void updateDeviceOwnership(@PathVariable("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response) {
        String deviceUUID = request.getHeader("deviceUUID");
        logger.debug("calling update updateOwnership...:");
        ModelAndView modelAndView = new ModelAndView();
        User user = new User();
        String cloudNameTemp = cloudName;
        try {
            CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
            if (!checkLicense(cl, response)) {return;}
            cloudNameTemp = cl.getCloud().getCloudName();
            int cloudId = cl.getCloud().getCloudId();
            String token = request.getHeader("token");
            String userName = request.getHeader("userName");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
                userName = decodeBase64UTFString(userName);
            }
            if (!performAuthorization(cloudId, cloudNameTemp, token, user, response, userName)) {
                return;
            }
            String ownerList = request.getHeader("ownerList");
            boolean updateDeviceOwnership = deviceManagementService.updateDeviceOwnership(cl.getCloud(), ownerList, deviceUUID, user);
            if (updateDeviceOwnership) {
                response.setStatus(200);
            } else {
                response.setStatus(206);
            }
        } catch (Exception e) {
            logger.trace(" Exception  :"+e);
            logger.error(" Exception  :"+e.getMessage());
            ErrorElement err = createErrorElement(null, null);
            modelAndView.addObject(err);
            response.setStatus(500);
        }
        logger.debug(" end of update updateOwnership ... ");
    }
    @RequestMapping(value = "cloud/{cloudName}/device/owner/", method = RequestMethod.GET)
    public ModelAndView getDeviceOwners(@PathVariable("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response) {
        String deviceUUID = request.getHeader("deviceUUID");
        logger.debug("calling getDeviceOwners...:" + deviceUUID);
        ModelAndView modelAndView = new ModelAndView();
        User user = new User();
        String cloudNameTemp = cloudName;

        try {
            CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
            if (!checkLicense(cl, response)) {return null;}
            cloudNameTemp = cl.getCloud().getCloudName();
            int cloudId = cl.getCloud().getCloudId();
            String token = request.getHeader("token");
            String userName = request.getHeader("userName");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
                userName = decodeBase64UTFString(userName);
            }
            if (!performAuthorization(cloudId, cloudNameTemp, token, user, response, userName)) {
                return null;
            }
            DeviceElement deviceElement = deviceManagementService.getUserDeviceAccessControl(cloudId, deviceUUID);
            modelAndView.addObject(deviceElement);
            response.setStatus(200);
        } catch (Exception e) {
            logger.trace(" Exception  :"+e);
            logger.error(" Exception  :"+e.getMessage());
            ErrorElement err = createErrorElement(null, null);
            modelAndView.addObject(err);
            response.setStatus(500);
        }
        logger.debug(" end of getDeviceOwners ... ");
        return modelAndView;
    }

    @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/devices/", method = RequestMethod.GET)
    public ModelAndView myDevices(@PathVariable("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response) {

        ModelAndView modelAndView = new ModelAndView();
        User user = new User();
        String cloudNameTemp = cloudName;

        try {
            CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
            if (!checkLicense(cl, response)) {return null;}
            cloudNameTemp = cl.getCloud().getCloudName();
            int cloudId = cl.getCloud().getCloudId();
            String token = request.getHeader("token");
            String userName = request.getHeader("userName");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
                userName = decodeBase64UTFString(userName);
            }
            if (!performAuthorization(cloudId, cloudNameTemp, token, user, response, userName)) {
                return null;
            }
            List<DeviceElement> deviceElement = deviceManagementService.getUserDeviceAccessControlByUserName(cloudId, userName);
            modelAndView.addObject(deviceElement);
            response.setStatus(200);
        } catch (Exception e) {
            logger.trace(" Exception  :"+e);
            logger.error(" Exception  :"+e.getMessage());
            ErrorElement err = createErrorElement(null, null);
            modelAndView.addObject(err);
            response.setStatus(500);
        }
        logger.debug(" end of getDeviceOwners ... ");
        return modelAndView;
    }

    @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/device/all", method = RequestMethod.POST)
    @ResponseBody
    public Object getAllDevices(@PathVariable("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response, @RequestParam(value = "pageNumber", required = true) int pageNumber) {
        logger.debug("calling versions/{versionNumber}/clouds/{cloudName}/device/all ... ");
        try {
            CloudLicenseTo cl = licenseService.validateLicense(cloudName);
            if (!checkLicense(cl, response)) {response.setStatus(400); return null;}
            Cloud cloud = cl.getCloud();
            int cloudId = cloud.getCloudId();
            cloudName = cloud.getCloudName();
            String token = request.getHeader("token");
            String userName = request.getHeader("userName");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
                userName = decodeBase64UTFString(userName);
            }
            User user = new User();
            if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
                return toJSON(1201);
            }
            CloudPropertyElement cloudPropertyElement = licenseService.getCloudPropertyElement(cloudId);
            int pagNum = 0;
            if (pageNumber > 0) {
                pagNum = pageNumber - 1;
            }
            String policyType=request.getHeader("policyType");
            List<String> policyNames = new ArrayList<String>();
            if (user != null && user.isReadOnlyAdmin()) {
                logger.debug("...user is read only admin.....");
                if (!CollectionUtils.isEmpty(user.getBackupPoliciesAdmin())) {
                    policyNames.addAll(user.getBackupPoliciesAdmin());
                }
                if (!CollectionUtils.isEmpty(user.getSyncPoliciesAdmin())) {
                    policyNames.addAll(user.getSyncPoliciesAdmin());
                }
                if (!CollectionUtils.isEmpty(user.getOdbPoliciesAdmin())) {
                    policyNames.addAll(user.getOdbPoliciesAdmin());
                }
            }
            DeviceElementResponse devices = new DeviceElementResponse();
            List<DeviceElement> devList = new ArrayList<>();
            logger.debug(user.isAdmin()+"...user policyType....."+policyType);
            if (user.isReadOnlyAdmin()) {
                devList = deviceManagementService.getAllDevicesForReadOnlyWithPagination(cloudId, pagNum,policyNames);
            } else if (user.isAdmin()) {
                devList = deviceManagementService.getAllDevicesWithPagination(cloudId, pagNum,policyNames,policyType);
            } else {
                devList = deviceManagementService.getDevicesForUser(cloudId, user.getUserName(),policyNames,policyType);
            }

            logger.debug("device list for admin user "+devList.size());
            devList = updateDeviceNameIfEmpty(cloudId,devList);
            Collections.sort(devList, new Comparator<DeviceElement>() {
                public int compare(DeviceElement d1, DeviceElement d2) {
                    if (d1 != null && d2 != null && d1.getDeviceName() != null && d2.getDeviceName() != null && d1.getUserName() != null && d2.getUserName() != null) {
                        return new CompareToBuilder()
                            .append(getStatus(d1.isBlocked()), getStatus(d2.isBlocked()))
                            .append(d1.getDeviceName().toLowerCase(), d2.getDeviceName().toLowerCase())
                            .append(d1.getUserName().toLowerCase(), d2.getUserName().toLowerCase()).toComparison();
                    } else {
                        return -1;
                    }
                }
            });
            devices.setDevices(devList);
            Map<String, String[]> paramSet = request.getParameterMap();
            long totalRecordsCount = 0;
            if (user.isReadOnlyAdmin()) {
                totalRecordsCount = deviceManagementService.getAllReadOnlyAdminDeviceCount(cloudId,policyNames,policyType);
            } else if (user.isAdmin()) {
                totalRecordsCount = deviceManagementService.getAllDeviceCount(cloudId,policyType);
            } else {
                totalRecordsCount = devList.size();
            }
            response.setStatus(200);
                return toJSON(HttpServletResponse.SC_OK, getMetadataElement(cloudPropertyElement.getReportRows(), pageNumber, totalRecordsCount, request.getRequestURI(), paramSet), devices);

        } catch (Exception e) {
            e.printStackTrace();
            logger.debug("EXception..."+e.getMessage());
            response.setStatus(500);
            return toJSON(HttpServletResponse.SC_BAD_REQUEST);
        }

    }

    @RequestMapping(value = "cloud/{cloudName}/getDeviceInfoForId/{deviceId}/", method = RequestMethod.GET)
    public ModelAndView getDeviceInformationForId(@PathVariable("cloudName") String cloudName, @PathVariable("deviceId") String deviceId, HttpServletRequest request, HttpServletResponse response) {

        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("jsonview");
        logger.debug("calling /getDeviceInfoForId ...");
        try {
            if (StringUtils.isEmpty(deviceId)) {
                throw new BaseException("Device registeration ID not found.");
            }

            CloudLicenseTo cl = licenseService.validateLicense(cloudName);
            if (!checkLicense(cl, response)) {return null;}
            cloudName = cl.getCloud().getCloudName();
            int cloudId = cl.getCloud().getCloudId();
            String token = request.getHeader("token");
            String userName = request.getHeader("userName");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
                userName = decodeBase64UTFString(userName);
            }
            logger.debug("..before authorization...");
            if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
                return null;
            }
            logger.debug("..after authorization...");
            Device de = deviceManagementService.getDeviceByObjectId(cloudId, cloudName, new ObjectId(deviceId));
            modelAndView.addObject(de);
            response.setHeader("deviceUUID", de.getDeviceUUID());
            response.setStatus(200);
        } catch (Exception e) {
            ErrorElement err = createErrorElement(null, null);
            modelAndView.addObject(err);
            response.setStatus(400);
            logger.trace(" BaseException  :"+e);
            logger.error(" BaseException  :"+e.getMessage());
        }
        logger.debug("end calling /getDeviceInfoForId ...");
        return modelAndView;
    }



}
