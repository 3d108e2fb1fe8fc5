package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.dto.AuthorizationDeviceTo;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.mt.service.LdapService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.constant.PCClientTypes;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.BluSyncGroupBackupPolicyElement;
import com.zallavia.paracloud.element.BluSyncGroupSyncPolicyElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.DeviceRegistrationElement;
import com.zallavia.paracloud.element.IdentityProviderSettingsElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class DeviceManagementController extends BaseController {
    private static Logger logger = LogManager
            .getLogger(DeviceManagementController.class);

    @Autowired
    private DeviceManagementService deviceManagementService;
    @Autowired
    private UserManagementService managementService;
    @Autowired
    private LicenseService licenseService;
    @Autowired
    private AuthorizationService authorizationService1;
    @Autowired
    private AuditHistoryService auditHistoryService;
    @Autowired
    private AADManagementService aadManagementService;
    @Autowired
    private LdapService ldapService;
    @Autowired
    CloudConfigRegistry registry;

    @RequestMapping(value = "versions/{versionNumber}/cloud/{cloudName}/register/device", method = RequestMethod.POST)
    public ModelAndView registerDeviceNew(
            @PathVariable("cloudName") String cloudName1,
            @RequestBody DeviceElement deviceElement,
            HttpServletRequest request, HttpServletResponse response) {
        String cloudName = cloudName1;
        ModelAndView modelAndView = new ModelAndView();
        String contentType = request.getHeader("Content-Type");
        String macAddress = request.getHeader("mac-address");
        request.getHeader("checkforPopUpString");
        // Only presence matters: any non-blank value of the checkforPopUpString header turns on
        // the duplicate-token (439) and multi-login (431/432/433) checks below, whatever the text
        // says.
        boolean checkForPopup = Optional.ofNullable(request.getHeader("checkforPopUpString")).filter(s -> !s.isBlank()).isPresent();
        // The Content-Type header is required here; a request without it fails with a
        // NullPointerException before any status is set. Any value other than application/json
        // gets the XML view.
        if (contentType.equalsIgnoreCase("application/json")) {
            logger.debug("@@@ calling register device JSON_VIEW /register/device ..."+ contentType);
            modelAndView.setViewName("jsonview");
        } else {
            logger.debug("@@@ calling register device XML_VIEW  /register/device ..."+contentType);
            modelAndView.setViewName("xmlview");
        }
        String licenseEnabled = "";

        logger.debug("Mac Address and ip:" + macAddress
                + "$%$%  calling /registerAsNewDevice ..."
                + deviceElement.getDeviceUUID());
        logger.debug(" ELEMENT .... " + deviceElement.toString());

        String username = request.getHeader("userName");
        String loginUserName = request.getHeader("loginUserName");
        // loginUserName arrives Base64-encoded and is decoded before use; later it is only
        // compared with the AAD principal name in Google login mode.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(loginUserName)) {
            loginUserName = decodeBase64UTFString(loginUserName);
        }

        String password = request.getHeader("password");
        boolean checkForMultipleUserandDevice = false;

        // The header is parsed with Boolean.parseBoolean, so anything other than a
        // case-insensitive "true" leaves the multi-login check off.
        String checkForMultipleUserandDevice1 = request.getHeader("checkForMultipleUserandDevice");
        String checkForToken1 = request.getHeader("checkForToken");
        if (!org.springframework.util.StringUtils.isEmpty(checkForMultipleUserandDevice1)) {
            checkForMultipleUserandDevice = Boolean
                    .parseBoolean(checkForMultipleUserandDevice1);
        }

        logger.debug(username + " username  password.... ");

        String productVersion = request.getHeader("productVersion");

        logger.debug("THE PRODUCT VERSION OF AGENT IS>>>>>>"+productVersion);
        
        if (productVersion != null) {
            deviceElement.setClientVersion(productVersion);
        }
        String client = request.getHeader("clientType");
        // Client type defaults to 1 when the clientType header is missing. Only type 3 writes the
        // failure audit records further down.
        int clientType = 1;
        if (client != null) {
            clientType = PCClientTypes.getClientType(client);
        }
        // Normalised only for audit text: an empty client or "portal" becomes "portal", anything
        // else is lowercased. The numeric clientType above was already worked out from the raw
        // header.
        if (org.apache.commons.lang3.StringUtils.isEmpty(client) || "portal".equalsIgnoreCase(client)) {
            client = "portal";

        } else {
            client = client.toLowerCase();
        }

        User user = new User();
        DeviceRegistrationElement deviceRegistrationElement = new DeviceRegistrationElement();
        IdentityProviderSettingsElement aadCredentials = null;

        // The cloud name in the path is only used to look up the license. From here on, the name
        // and id come from the licensed Cloud record, so later lookups use the stored name even if
        // the path differs in case or form.
        CloudLicenseTo cl = licenseService.validateLicense(cloudName);
        // checkLicense is expected to set the response status itself, because this path returns
        // null without setting one.
        if (!checkLicense(cl, response)) {
            logger.error(" Invlaid cloud license ....");
            return null;
        }
        Cloud cloud = cl.getCloud();
        cloudName = cloud.getCloudName();
        int cloudId = cloud.getCloudId();
        String token = request.getHeader("token");
        String userName = request.getHeader("userName");
        // The decoded userName is kept in a separate variable from username. username (line 95)
        // stays raw and is the one used for lookups below.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
            userName = decodeBase64UTFString(userName);
        }

        List<Device> devices = null;
        AADUserElement aadUserByCode = null;

        // The AAD code flow runs only when no plain password and no encPwd were sent. A client
        // sending either skips straight to the normal username checks.
        if (isAADEnabled(cloud.getCloudCustomisableDetails())
                && StringUtils.isEmpty(password)
                && StringUtils.isEmpty(request.getHeader("encPwd"))) {
            String aadAuthCode = request.getHeader("aadAuthCode");
            // With no auth code yet, the call only returns the identity-provider settings through
            // headers with status 444, so the client can start the interactive login and call
            // again with aadAuthCode. Status 450 means those settings are incomplete.
            if (StringUtils.isEmpty(aadAuthCode)) {
                logger.debug("AAD enabled and aadAuthCode in header aadAuthCode is empty so return..");
                aadCredentials = aadManagementService.getAADCredentials(cloud
                        .getCloudId());
                // If Graph AAD is disabled then check AAD credentials values
                if (cloud.getGraphAADEnabled() == 0
                        && (aadCredentials == null
                        || (!aadCredentials.getLoginMode().equalsIgnoreCase(
                        "Google") && StringUtils
                        .isEmpty(aadCredentials.getTenentId())) || StringUtils
                        .isEmpty(aadCredentials
                                .getEndpointRedirectURI()))) {
                    logger.debug("AAD credentials or endpointredirect url or tenetId is empty is empty....");
                    response.setStatus(450);
                    return null;
                }
                // With Graph, the client id and redirect URI are required, and the tenant is sent
                // as "common" instead of a stored tenant. Note that setTenentId changes the
                // credentials object that was returned.
                if (cloud.getGraphAADEnabled() == 1) {
                    if (aadCredentials == null
                            || StringUtils.isEmpty(aadCredentials
                            .getEndpointRedirectURI())
                            || StringUtils.isEmpty(aadCredentials
                            .getClientId())) {
                        logger.debug("AAD credentials or endpointredirect url or client id is empty....");
                        response.setStatus(450);
                        return null;
                    }
                    aadCredentials.setTenentId("common");
                }
                // This is reached only after both checks above, so aadCredentials is non-null here
                // in both Graph modes.
                response.setStatus(444);
                response.addHeader("clientId", aadCredentials.getClientId());
                response.addHeader("endpointRedirectURI",
                        aadCredentials.getEndpointRedirectURI());
                response.addHeader("tenantName", aadCredentials.getTenentId());
                response.addHeader("loginMode",
                        aadCredentials.getLoginMode());
                boolean graphAADEnabled = cloud.getGraphAADEnabled() == 1;
                response.addHeader("graphApiEnabledForAAD",
                        graphAADEnabled + "");
                return null;
            } else {
                aadCredentials = aadManagementService.getAADCredentials(cloud
                        .getCloudId());
                String accessToken = request.getHeader("aadAccessToken");

                // A failed code exchange returns 436, the same status used further down for failed
                // AAD authentication.
                aadUserByCode = aadManagementService.getAADUserByCode(aadAuthCode, cloud, false, "", accessToken);
                if (aadUserByCode == null) {
                    logger.debug("Failed to get aad user using aadAuthCode :"
                            + aadAuthCode);
                    response.setStatus(436);
                    return null;
                }

                // In Google mode with the popup flag set, a client-supplied loginUserName that
                // matches the code's principal name is used as is, and no access-token header is
                // returned. Every other case takes the principal name and echoes back the token
                // and the encoded name.
                if (aadCredentials.getLoginMode().equalsIgnoreCase("Google")
                        && !StringUtils.isEmpty(loginUserName) && checkForPopup
                        && loginUserName.equalsIgnoreCase(aadUserByCode.getUserPrincipalName())) {
                    username = loginUserName;
                } else {
                    logger.debug("Got AAD user form aadAuthCode "
                            + aadUserByCode.getUserPrincipalName());
                    username = aadUserByCode.getUserPrincipalName();
                    response.addHeader("access-token", aadUserByCode.getPassword());
                    response.addHeader("loginUserName",
                            encodeBase64UTFString(username));
                }
                response.addHeader("loginMode", aadCredentials.getLoginMode());

                // The device UUID from the client is replaced with one derived from the lowercased
                // device name and user name. The same device and user therefore map to the same
                // UUID across AAD logins, whatever the client sent.
                String deviceUUID = generateDeviceUIID(deviceElement
                        .getDeviceName().toLowerCase(), username.toLowerCase());
                logger.debug("New device uuid based on aad login user name:"
                        + deviceUUID);
                deviceElement.setDeviceUUID(deviceUUID);
            }
        }

        // The deviceElement null check comes too late to matter, since deviceElement was already
        // dereferenced in the logging above. What really matters here is that username, device
        // name and UUID all have text; otherwise the status is 400.
        if (!StringUtils.hasText(username) || deviceElement == null
                || !StringUtils.hasText(deviceElement.getDeviceName())
                || !StringUtils.hasText(deviceElement.getDeviceUUID())) {

            response.setStatus(400);
            logger.error(" Invlaid UserName or devicename or deviceUUID ....");
            return null;

        } else {
            boolean isDeviceBlocked = false;

            User userDetailsByUserName = managementService.getUserDetails(
                    cloudId, cloudName, username);

            // A user not found by user name is looked up by AAD login id. Only the user name is
            // copied into a new User, which is enough for the token and device lookups below.
            if (userDetailsByUserName == null) {
                logger.debug("AAD enable and user is null for userName "
                        + username + " so check with field aadLoginId");
                UserElement userElmnt = managementService
                        .getUserByAADLoginId(cloud, username);
                if (userElmnt != null) {
                    userDetailsByUserName = new User();
                    userDetailsByUserName.setUserName(userElmnt.getUserName());
                }
            }

            // The token check runs only when checkForToken is "true" and the user was found. It
            // also switches username to the stored user name for the rest of the request.
            if (checkForToken1 != null && checkForToken1.equalsIgnoreCase("true")
                    && userDetailsByUserName != null) {
                username = userDetailsByUserName.getUserName();
                List<AuthorizationTokens> authorizationTokensForUser = authorizationService1
                        .getAuthorizationTokensForUserName(cloudId, cloudName,
                                username);

                boolean tokenAlredyExist = false;

                if (!CollectionUtils.isEmpty(authorizationTokensForUser)) {

                    for (AuthorizationTokens authorizationToken : authorizationTokensForUser) {
                        User userFromToken = authorizationToken
                                .getUser();
                        if (userFromToken != null
                                && authorizationToken
                                .getUniqueId() != null) {
                            // Every token with a unique id is assumed to resolve to a device that
                            // has a non-null name and display name. A missing device or a null
                            // name throws a NullPointerException here.
                            Device device = deviceManagementService
                                    .getDeviceByDeviceUUID(
                                            cloudId, cloudName,
                                            authorizationToken
                                                    .getUniqueId());

                            if (device.getDeviceName().equalsIgnoreCase(deviceElement.getDeviceName())
                                    ||
                                    device.getDisplayName().equalsIgnoreCase(deviceElement.getDeviceName())
                            ) {
                                tokenAlredyExist = true;
                                break;
                            }
                        }
                    }
                    // A token that already exists for a device with the same name blocks the
                    // request (439) only when the popup flag is set. Otherwise it is just logged,
                    // and registration goes on and reuses the device.
                    if (tokenAlredyExist) {
                        logger.error(" alredy token exist for username "
                                + username + " DeviceName "
                                + deviceElement.getDeviceName());
                        if (checkForPopup) {
                            response.setStatus(439);
                            return null;
                        }

                    }
                }
            }

            if (userDetailsByUserName != null) {
                devices = deviceManagementService.getDevicesByUserName(cloudId,
                        userDetailsByUserName.getUserName());
                username = userDetailsByUserName.getUserName();
            }

            if (!CollectionUtils.isEmpty(devices)) {
                logger.debug("device for device name:" + devices.size());
                // Display names are filled in from device names in place, so the name match below
                // can compare both fields without a null check.
                devices.forEach(device -> {
                    if (device.getDisplayName() == null) {
                        device.setDisplayName(device.getDeviceName());
                    }
                });
                // The device name is matched case-insensitively against the name or display name,
                // and the first match wins. On a match, the client's UUID and user name are
                // overwritten with the stored ones, so re-registering the same machine keeps its
                // existing UUID.
                Optional<Device> deviceForDeviceName = devices.stream()
                        .filter(dev -> dev.getDeviceName().equalsIgnoreCase(
                                deviceElement.getDeviceName()) || dev.getDisplayName().equalsIgnoreCase(
                                deviceElement.getDeviceName())).findFirst();

                logger.debug("device for device name:" + deviceForDeviceName);
                if (deviceForDeviceName.isPresent()) {
                    Device device = deviceForDeviceName.get();
                    if (device != null
                            && !StringUtils.isEmpty(device.getDeviceUUID())) {
                        deviceElement.setDeviceUUID(device.getDeviceUUID());
                        deviceElement.setUserName(device.getUserName());
                        // The blocked flag is only passed on to validateDeviceAndUser. The device
                        // is not rejected here.
                        if (device.isBlocked()) {
                            isDeviceBlocked = true;
                        }
                    }
                }
            }

            // registry.get(cloudId) is assumed to return an entry for every licensed cloud. Both
            // counts use the UUID settled above, so the current device is excluded from "other"
            // activity when those helpers compare by UUID.
            if (checkForMultipleUserandDevice
                    && registry.get(cloudId).isShowMultipleLoginWarning()
                    && checkForPopup) {
                // Check whether the same user is active on other devices
                List<DeviceElement> list = deviceManagementService
                        .getDevicesForUser(cloudId, cloudName, username);
                int activeDevicesForUser = activeDevicesForUser(list, cloudId,
                        cloudName, username, deviceElement.getDeviceUUID());
                logger.debug("active devices for the user " + username + "is : "
                        + activeDevicesForUser);

                // check whether same device with multiple user
                List<DeviceElement> listForUsersforDevice = deviceManagementService
                        .getUsersForDevice(cloudId, cloudName, deviceElement.getDeviceName());
                int activeUsersForDevice = activeuserssForDevice(listForUsersforDevice, cloudId,
                        cloudName, deviceElement.getDeviceUUID());
                logger.debug("active users for the Device " + deviceElement.getDeviceName() + "is : "
                        + activeUsersForDevice);

                // Status codes: 433 means the user is active elsewhere and this device is in use
                // by another user, 432 means only the user is active elsewhere, and 431 means only
                // the device is shared.
                if (activeDevicesForUser > 0 && activeUsersForDevice > 0) { //same user multiple device and same device multiple user
                    response.setStatus(433);
                    return null;
                } else if (activeDevicesForUser > 0) {//same user multiple device
                    response.setStatus(432);
                    return null;
                } else if (activeUsersForDevice > 0) { //same device multiple user
                    response.setStatus(431);
                    return null;
                }
            }
            UserElement userElement;
            try {
                userElement = managementService.getUserByUserName(cloud,
                        username);

                // This falls back to the AAD login id only when AAD is on. With LDAP or local
                // auth, a name that is not found goes straight to migration below.
                if (isAADEnabled(cloud.getCloudCustomisableDetails())
                        && userElement == null) {
                    logger.debug("AAD enable and user is null for userName "
                            + username + " so check with field aadLoginId");
                    userElement = managementService.getUserByAADLoginId(cloud,
                            username);
                }

                if (userElement != null) {
                    logger.debug("user exists ........ "
                            + userElement.getUserName());
                    // Suspended users are refused with 451 before any password check.
                    if (userElement.isSuspended()) {
                        logger.debug("User is suspended.....");
                        response.setStatus(451);
                        return null;
                    }
                }
                if (userElement == null) {
                    if (isAADEnabled(cloud.getCloudCustomisableDetails())) {

                        boolean success = false;

                        logger.debug("...aad migration....");
                        // Password login (no auth code) migrates using the decrypted encPwd
                        // header. Code login migrates from the AAD user already fetched, so no
                        // password is needed.
                        if (aadUserByCode == null) {
                            String encPwd = request.getHeader("encPwd");
                            password = decryptBS(encPwd,
                                    "ENCRYPTION_KEY_PLACEHOLDER");
                            success = migrateUserFromAAD(username, password,
                                    cl, cloud, cloudName, response);
                        } else {
                            success = migrateUserFromAAD(aadUserByCode, cl,
                                    cloud, cloudName, response, aadCredentials,
                                    true);
                        }

                        logger.debug("...after aad migration...." + success);

                        if (!success) {
                            logger.error(" Authentication failed form AAD for user "
                                    + username + "............");
                            response.setStatus(436);
                            return null;
                        }
                        // After migration the user is fetched again by user name or email, because
                        // the AAD principal may match the stored email rather than the user name.
                        userElement = managementService.getUserByUserNameOrEmail(cloud, username);

                    }
                    // If LDAP is enabled then check with Active Directory
                    else if (isLdapEnabledForCloud(cloud)) {
                        logger.debug("User is not our database so check in AD");
                        boolean success = checkWithADandMigrateUser(cl,
                                cloudId, cloudName, username, response);

                        // On LDAP migration failure, status 400 is set only when no plain password
                        // was sent. With a password, checkWithADandMigrateUser is left to set the
                        // status.
                        if (!success) {
                            if (StringUtils.isEmpty(password)) {
                                logger.debug("User not in AD also");
                                response.setStatus(400);
                                return null;
                            } else {
                                return null;
                            }

                        } else {
                            logger.debug("User Present in AD and migrated success fully.");
                            userElement = managementService.getUserByUserNameOrEmail(cloud, username);
                        }

                    }
                }
                // If neither AAD nor LDAP is enabled and the user is unknown, userElement is still
                // null here. That is not caught as a BaseException.
                BeanUtils.copyProperties(userElement, user);
                username = userElement.getUserName();
            } catch (BaseException e) {
                ErrorElement err = createErrorElement(e.getErrorCode(),
                        e.getMessage());
                modelAndView.addObject(err);
                response.setStatus(400);
                logger.trace(" BaseException  :" + e);
                logger.error(" BaseException  :" + e.getMessage());
                return null;
            }

            try {

                // An empty password hash marks a directory-backed user. Only such users are
                // checked against AAD or LDAP, while local users go through
                // managementService.authenticate with the plain password header.
                if (StringUtils.isEmpty(user.getPasswdHash())) {
                    String encPwd = request.getHeader("encPwd");
                    password = decryptBS(encPwd, "ENCRYPTION_KEY_PLACEHOLDER");
                    boolean isAuthenticated = false;

                    if (isAADEnabled(cloud.getCloudCustomisableDetails())) {
                        if (aadUserByCode == null) {
                            isAuthenticated = authenticateAADUser(cloud,
                                    userElement, password);
                        } else {
                            logger.debug("Since AAD login happen using code no need to authenticate...");
                            isAuthenticated = true;
                        }

                        if (!isAuthenticated) {
                            logger.debug("AAD auth is failed...");
                            response.setStatus(436);
                            return null;
                        }

                    } else if (isLdapEnabledForCloud(cloud)) {
                        Object[] objArr = null;
                        // LDAP binds with the AAD login id when one is stored, and with the user
                        // name otherwise. The second array element carries a license level (Bkp,
                        // Sync or Bkp-Sync) that later overrides the user's flags.
                        if (!StringUtils.isEmpty(user.getAadLoginId())) {
                            objArr = ldapService.authenticate(cloudId,
                                    user.getAadLoginId(), password);
                        } else {
                            objArr = ldapService.authenticate(cloudId,
                                    username, password);
                        }
                        isAuthenticated = (Boolean) objArr[0];
                        licenseEnabled = (String) objArr[1];
                    }

                    // With both AAD and LDAP off, isAuthenticated stays false, so a
                    // directory-backed user always fails with 401.
                    if (!isAuthenticated) {
                        logger.error(" Authentication failed  for user "
                                + username + "............");
                        response.setStatus(401);
                        if (3 == clientType) {
                            auditHistoryService.saveStatisticToDatabase(
                                    cloudId,
                                    cloudName,
                                    " Authentication failed  for user " + client,
                                    username,
                                    "",
                                    deviceElement.getDeviceName(),
                                    System.currentTimeMillis(),
                                    PCActionTypes.LOGIN.getActionTypeValue());
                        }

                        return null;
                    } else {
                        AuthorizationTokens authorizationTokens = authorizationService1.getAuthorizationTokenForUserName(cloudId,
                                cloudName, username);
                        // A user token is created only when the user has none yet. The existing
                        // token is kept on later logins.
                        if (authorizationTokens == null) {
                            UUID uuid = UUID.randomUUID();
                            token = String.valueOf(uuid);
                            authorizationService1.addTokenByUser(cloudId,
                                    cloudName, token, username, clientType);
                        }
                        // The user is reloaded so that the fields used later, such as backup and
                        // sync flags, come from the store and not from the partial copy.
                        user = managementService.getUserDetails(cloudId,
                                cloudName, username);
                    }
                } else {
                    user = managementService.authenticate(cloudId, cloudName,
                            username, password);
                }

            } catch (BaseException e) {

                if (3 == clientType) {
                    auditHistoryService.saveStatisticToDatabase(
                            cloudId,
                            cloudName,
                            " Authentication failed  for user " + client,
                            username,
                            "",
                            deviceElement.getDeviceName(),
                            System.currentTimeMillis(),
                            PCActionTypes.LOGIN.getActionTypeValue());
                }

                logger.trace("inside base exception status code:" + e.getErrorStatus());

                return errorMessage(response, modelAndView, e);
            }

            int statusCode = validateDeviceAndUser(cloudId, cloudName,
                    username, cl, deviceElement, user,
                    deviceElement.getDeviceUUID(), isDeviceBlocked, response);

            // Any positive value from validateDeviceAndUser is used as the HTTP status directly,
            // and 0 or less means the checks passed.
            if (statusCode > 0) {
                response.setStatus(statusCode);
                logger.error(" validation failed ............");
                if (3 == clientType) {
                    auditHistoryService.saveStatisticToDatabase(
                            cloudId,
                            cloudName,
                            "validation failed " + client,
                            username,
                            "",
                            deviceElement.getDeviceName(),
                            System.currentTimeMillis(),
                            PCActionTypes.VALIDATION_FAIL
                                    .getActionTypeValue());
                }
                return null;
            } else {
                try {
                    logger.debug("############################ BEFORE RGISTERING ");
                    // The device's earlier tokens are passed to registerDeviceV2 so it can reuse
                    // or replace them. A null result means the device is blocked and gives status
                    // 420.
                    AuthorizationTokens oldTokens = authorizationService1
                            .getAuthorizationTokenForDeviceUUID(cloudId, cloudName,
                                    deviceElement.getDeviceUUID());

                    AuthorizationDeviceTo authorizationDeviceTo = deviceManagementService
                            .registerDeviceV2(cloudId, cloudName, deviceElement,
                                    oldTokens, user, clientType);

                    if (authorizationDeviceTo == null) {
                        ErrorElement err = createErrorElement(null, null);
                        modelAndView.addObject(err);
                        response.setStatus(420);
                        if (3 == clientType) {
                            auditHistoryService.saveStatisticToDatabase(
                                    cloudId,
                                    cloudName,
                                    "Device blocked " + client,
                                    username,
                                    "",
                                    deviceElement.getDeviceName(),
                                    System.currentTimeMillis(),
                                    PCActionTypes.DEVICE_BLOCK
                                            .getActionTypeValue());
                        }
                        return modelAndView;
                    }

                    // save token by deviceUUID
                    authorizationService1.addTokenOrUpdate(cloudId, cloudName,
                            authorizationDeviceTo.getAuthorizationTokens());

                    boolean isExternalStorageSelected = false;
                    // Only the value 1 turns external storage on. Any other value is reported as
                    // false.
                    if (cloud.getExternalStorageAllowed() == 1) {
                        isExternalStorageSelected = true;
                    }
                    // get UI version
                    Integer uiVersion = deviceManagementService.getUIVersion();
                    response.addHeader("uiVersion", uiVersion.toString());
                    response.addHeader("isExternalStorageSelected", Boolean.toString(isExternalStorageSelected));

                    DeviceElement d = new DeviceElement();
                    d.setDeviceName(authorizationDeviceTo.getDevice()
                            .getDeviceName());
                    d.setDecoupled(authorizationDeviceTo.getDevice()
                            .isDecoupled());
                    d.setDeviceId(authorizationDeviceTo.getDevice().getId()
                            .toString());
                    d.setDeviceUUID(authorizationDeviceTo.getDevice()
                            .getDeviceUUID());
                    d.setUserName(username);
                    logger.debug("############################ device id::::: "
                            + authorizationDeviceTo.getDevice().getId()
                            .toString());
                    logger.debug("############################ device uuid::::: "
                            + authorizationDeviceTo.getDevice()
                            .getDeviceUUID());

                    boolean isPoliciesAvailable = false;

                    // A license level from LDAP takes priority in each branch. Otherwise the
                    // user's own flags decide. The Bkp-Sync branch needs both policies; if either
                    // is missing, status 901 follows instead of falling back to one.
                    if ((!StringUtils.isEmpty(licenseEnabled) && licenseEnabled
                            .equalsIgnoreCase("Bkp-Sync"))
                            || (user.isBackupEnabled() && user.isSyncEnabled())) {
                        BluSyncGroupBackupPolicyElement groupPolicyElement = deviceManagementService
                                .getBluSyncGroupPolicyElement(cloudId,
                                        cloudName, user.getUserName(),
                                        d.getDeviceUUID());
                        BluSyncGroupSyncPolicyElement groupSyncPolicyElement = deviceManagementService
                                .getBluSyncGroupSyncPolicyElement(cloudId,
                                        cloudName, user.getUserName(),
                                        d.getDeviceUUID());
                        logger.debug("Sync and backup Enabled ");
                        if (groupPolicyElement != null
                                && groupSyncPolicyElement != null) {
                            deviceRegistrationElement
                                    .setBackupPolicyElement(groupPolicyElement);
                            deviceRegistrationElement
                                    .setSyncPolicyElement(groupSyncPolicyElement);
                            isPoliciesAvailable = true;
                        }
                    } else if ((!StringUtils.isEmpty(licenseEnabled) && licenseEnabled
                            .equalsIgnoreCase("Bkp")) || user.isBackupEnabled()) {
                        BluSyncGroupBackupPolicyElement groupPolicyElement = deviceManagementService
                                .getBluSyncGroupPolicyElement(cloudId,
                                        cloudName, user.getUserName(),
                                        d.getDeviceUUID());
                        logger.debug(user.getUserName() + "...."
                                + d.getDeviceUUID() + "...Backup Enabled "
                                + groupPolicyElement);
                        if (groupPolicyElement != null) {
                            deviceRegistrationElement
                                    .setBackupPolicyElement(groupPolicyElement);
                            isPoliciesAvailable = true;
                        }
                    } else if ((!StringUtils.isEmpty(licenseEnabled) && licenseEnabled
                            .equalsIgnoreCase("Sync")) || user.isSyncEnabled()) {
                        logger.debug("Sync Enabled ");
                        BluSyncGroupSyncPolicyElement groupSyncPolicyElement = deviceManagementService
                                .getBluSyncGroupSyncPolicyElement(cloudId,
                                        cloudName, user.getUserName(),
                                        d.getDeviceUUID());

                        if (groupSyncPolicyElement != null) {
                            deviceRegistrationElement
                                    .setSyncPolicyElement(groupSyncPolicyElement);
                            isPoliciesAvailable = true;
                        }
                    }

                    // 901 is a non-standard status meaning no group policy is mapped. Unlike most
                    // failures, the model view is still returned.
                    if (!isPoliciesAvailable) {
                        ErrorElement err = createErrorElement(null, null);
                        modelAndView.addObject(err);
                        response.setStatus(901);
                        if (3 == clientType) {
                            auditHistoryService
                                    .saveStatisticToDatabase(
                                            cloudId,
                                            cloudName,
                                            "No Policy Mapped"
                                                    + client,
                                            username,
                                            "",
                                            deviceElement.getDeviceName(),
                                            System.currentTimeMillis(),
                                            PCActionTypes.NO_POLICY_MAP
                                                    .getActionTypeValue());
                        }
                        return modelAndView;
                    }

                    deviceRegistrationElement.setDeviceElement(d);
                    long count = deviceManagementService.getDeviceBackupOverviewCountByDeviceUUID(cloudId, authorizationDeviceTo.getDevice().getDeviceUUID());
                    // Two or more backup-overview records for one device UUID are treated as a
                    // data error and fail with 500. This happens after the device and tokens were
                    // already saved.
                    if (count >= 2) {
                        logger.debug("$%$%$%$%$%$%$%$%$%$%$% There are duplicates deviceBkp overview are present for deviceUUID :"
                                + deviceElement.getDeviceUUID()
                                + " count of bkpOverview :" + count);
                        response.setStatus(500);
                        return null;
                    }

                    deviceManagementService
                            .saveOdbFolderNameTODeviceUUIDMapping(cloudId, d);
                    modelAndView.addObject(deviceRegistrationElement);

                    // The user's flags are changed only in this object before the response headers
                    // are built. Nothing here writes them back.
                    if (!StringUtils.isEmpty(licenseEnabled)) {
                        if (licenseEnabled.equalsIgnoreCase("Bkp-Sync")) {
                            user.setBackupEnabled(true);
                            user.setSyncEnabled(true);
                        } else if (licenseEnabled.equalsIgnoreCase("Bkp")) {
                            user.setBackupEnabled(true);
                            user.setSyncEnabled(false);
                        } else if (licenseEnabled.equalsIgnoreCase("Sync")) {
                            user.setBackupEnabled(false);
                            user.setSyncEnabled(true);
                        }
                    }

                    setValuesInResponseHeader(response, user, cl,
                            authorizationDeviceTo);
                    auditHistoryService.saveStatisticToDatabase(cloudId,
                            cloudName, "registered a new device", user
                                    .getUserName(), authorizationDeviceTo
                                    .getDevice().getDeviceName(), "Endpoint",
                            System.currentTimeMillis(),
                            PCActionTypes.DEVICE_REGISTER.getActionTypeValue());
                    response.addHeader("cloudName", cloud.getCloudName());

                    // Status 201 is set last, so that any exception thrown earlier in this block
                    // leaves 500 instead.
                    response.setStatus(201);
                } catch (Exception e) {
                    logger.trace(" Exception  :" + e);
                    logger.error(" Exception  :" + e.getMessage());
                    ErrorElement err = createErrorElement(null, null);
                    modelAndView.addObject(err);
                    response.setStatus(500);
                }
            }
        }
        return modelAndView;
    }

}
