/*
 * Turns identity-provider state into local user entitlements and keeps devices and audit records
 * in step with it. getUserProductType reads a user's group memberships ("Microsoft" or "okta"
 * login mode) and matches them against the configured group mappings. The result sets per-product
 * flags, default policy names and a product type on the AADUserElement. getGroupFromIDGraph
 * fetches one group from Microsoft Graph, optionally through a proxy, and refreshes the access
 * token once the service answers 401. The remaining private helpers block devices by user name and
 * write AUTO audit rows when an account's active status changes, sharing the DAO fields and the
 * per-cloud registry.
 */
package com.zallavia.bluvault.udc.service.impl;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.GroupMapping;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.dao.AuthorizationDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.SettingsDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AADAuthorizationToken;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.Proxy;
import com.zallavia.pcbd.domain.User;

import jakarta.annotation.Resource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class AADManagementServiceImpl extends UserValidateService
        implements AADManagementService {

    private static Logger logger = LogManager.getLogger(AADManagementServiceImpl.class);

    /**
     * Used to look up the device owner while blocking and to write audit rows in the public
     * saveStatisticToDatabase overload.
     */
    private UserDao userDao;

    /**
     * Read only in getGroupFromIDGraph, where a non-null stored Proxy alone is enough to select
     * the proxy branch.
     */
    private SettingsDao settingsDao;

    @Resource
    private DeviceDao deviceDao;

    /**
     * Per-cloud configuration looked up by cloudId; supplies the proxy host and port and the
     * default policy names used by one-to-one group mappings.
     */
    @Autowired
    CloudConfigRegistry registry;

    @Resource
    private AuditHistoryDao auditHistoryDao;

    /**
     * Used only when blocking, to drop the auth token stored for a user and device UUID.
     */
    @Resource
    private AuthorizationDao authorizationDao;

    /**
     * Applies toBlock to every device owned by userName that is currently not blocked, and returns
     * just the devices it acted on; an empty or missing device list gives an empty result.
     */
    private List<Device> blockUnblockDevicebyUserName(int cloudId, String cloudName,
            String userName, boolean toBlock) {
        List<Device> devices = new ArrayList<>();
        List<Device> blockedDevice = new ArrayList<>();
        // The freshly built list is replaced here, so the result depends only on what the DAO
        // returns for this cloud and user name.
        devices = deviceDao.getDeviceByUserName(cloudId, userName);
        if (!CollectionUtils.isEmpty(devices)) {
            for (Device device : devices) {
                // Devices already blocked are skipped whatever toBlock is, so a call with toBlock
                // false passes no already-blocked device to blockUnblockDevice.
                if (!device.isBlocked()) {
                    deviceDao.blockUnblockDevice(cloudId, cloudName, device, toBlock);
                    // Keeps the overview status for the same device UUID in step with the device
                    // record just changed.
                    deviceDao.updateDeviceStatusInOverview(cloudId, device.getDeviceUUID(), toBlock);
                    if (toBlock) {
                        // The owner is resolved per device from the device's own userName, and the
                        // token stored for that user and device UUID is deleted, so blocking also
                        // removes that device's stored authorization.
                        User user = userDao.getUserByName(cloudId, device.getUserName());
                        authorizationDao.deleteAuthTokenByUserAndUniqueID(cloudId, user,
                                device.getDeviceUUID());
                    }
                    blockedDevice.add(device);
                }
            }
        }
        return blockedDevice;
    }

    /**
     * Cloud-based overload that saves through auditHistoryDao using the cloud's id and name; the
     * source is always stored as "Portal", whatever actionUsingObject holds.
     */
    private void saveStatisticToDatabase(Cloud cloud, String action, String actionByUser,
            String actionOnUser, String actionUsingObject, long timeStamp, int actionType) {
        AuditHistory audit = new AuditHistory();
        audit.setAction(action);
        audit.setActionByUserName(actionByUser);
        audit.setActionOnObject(actionOnUser);
        audit.setTimestamp(timeStamp);
        audit.setActionUsingObject("Portal");
        audit.setActionType(actionType);
        auditHistoryDao.saveAudit(cloud.getCloudId(), cloud.getCloudName(), audit);
    }

    /**
     * Stores the caller's actionUsingObject as the source and saves through userDao rather than
     * auditHistoryDao.
     */
    public void saveStatisticToDatabase(int cloudId, String cloudName, String action,
            String actionByUser, String actionOnUser, String actionUsingObject, long timeStamp,
            int actionType) {
        AuditHistory audit = new AuditHistory();
        audit.setAction(action);
        audit.setActionByUserName(actionByUser);
        audit.setActionOnObject(actionOnUser);
        audit.setTimestamp(timeStamp);
        audit.setActionUsingObject(actionUsingObject);
        audit.setActionType(actionType);
        userDao.saveAudit(cloudId, cloudName, audit);
    }

    /**
     * Writes an audit row only on a status change. For example, isActive false with previStatus
     * true gives BLOCKED, isActive true with previStatus false gives UNBLOCKED, and an unchanged
     * status writes nothing.
     */
    private void setAuditForAADBlockedOrUnblocked(int cloudId, String cloudName, String userName,
            boolean isActive, boolean previStatus) {
        if (!isActive && previStatus) {
            // The actor is recorded as "AUTO" and the source as "IdP", because these changes come
            // from the identity provider and not from a portal user.
            saveStatisticToDatabase(cloudId, cloudName, "BLOCKED", "AUTO", userName, "IdP",
                    System.currentTimeMillis(),
                    PCActionTypes.AAD_USER_BLOCKED.getActionTypeValue());
        } else if (isActive && !previStatus) {
            saveStatisticToDatabase(cloudId, cloudName, "UNBLOCKED", "AUTO", userName, "IdP",
                    System.currentTimeMillis(),
                    PCActionTypes.AAD_USER_UNBLOCKED.getActionTypeValue());
        }
    }

    /**
     * Returns the raw JSON body for the group when Graph answers 200, and an empty string for 404
     * or any other status. Exceptions are printed and swallowed, so the caller gets whatever was
     * read before the failure. On 401 it refreshes the token and returns the result of a recursive
     * call made with the new token.
     */
    public String getGroupFromIDGraph(int cloudId, String accessToken, String groupId,
            AADAuthorizationToken aadAuthToken) {
        StringBuilder response = new StringBuilder();
        CloseableHttpClient httpclient = null;
        HttpGet httpGet = null;
        CloseableHttpResponse result = null;
        try {
            String url = "https://graph.microsoft.com/v1.0/groups/" + groupId;
            Proxy proxy = settingsDao.getProxy(cloudId);
            // A direct client is built only when no Proxy is stored and the registry lacks either
            // host or port. Otherwise the proxy route always uses the registry's host and port,
            // even when a stored Proxy exists.
            if (proxy == null && (StringUtils.isEmpty(registry.get(cloudId).getProxyHost())
                    || StringUtils.isEmpty(registry.get(cloudId).getProxyPort()))) {
                httpclient = HttpClients.custom().build();
            } else {

                logger.debug("host :" + registry.get(cloudId).getProxyHost());
                logger.debug("port :" + registry.get(cloudId).getProxyPort());
                // The proxy itself is addressed with the plain "http" scheme; the Graph URL stays
                // https.
                HttpHost proxyval = new HttpHost(registry.get(cloudId).getProxyHost(),
                        registry.get(cloudId).getProxyPort(), "http");
                DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
                httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
            }
            httpGet = new HttpGet(url);
            httpGet.addHeader("Authorization", "Bearer " + accessToken);
            httpGet.addHeader("Accept", "application/json");
            result = httpclient.execute(httpGet);
            int httpResponseCode = result.getStatusLine().getStatusCode();
            logger.debug(
                    "....getGroupFromIDGraph httpResponseCode code ..." + httpResponseCode);
            // A 404 returns the empty string at once, which callers can read as "group not found".
            if (httpResponseCode == 404) {
                return "";
            }
            if (httpResponseCode == 401) {
                logger.debug("...inside update...");
                // getAccessTokenAndUpdateInDB saves the refreshed token, and its access_token is
                // used for the retry; the reassigned aadAuthToken is passed down so any further
                // refresh builds on it.
                aadAuthToken = this.getAccessTokenAndUpdateInDB(cloudId, aadAuthToken);
                return getGroupFromIDGraph(cloudId, aadAuthToken.getAccess_token(), groupId,
                        aadAuthToken);
            }
            logger.debug(
                    url + "....getGroupFromIDGraph Status code ..." + httpResponseCode);
            // Only a 200 body is read; every other status falls through with an empty builder.
            if (httpResponseCode == 200) {
                InputStream inputStream = result.getEntity().getContent();
                // Lines are joined with no separator. That is harmless for a JSON body, but it
                // would merge lines of any text where newlines matter.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));) {
                    String inputLine;

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block also runs on the early 404 and 401 returns, so the connection is
            // released on every path; the client and response are not closed here.
            if (httpGet != null)
                httpGet.releaseConnection();
        }
        logger.debug("....responsefrom getGroupFromIDGraph..." + response.toString());
        return response.toString();
    }

    /**
     * Sets the user's product flags, default policies, product type and password field. With no
     * group mapping, the flags come straight from the cloud's license entries. With one-to-one
     * mapping, group matches use the registry default policies. With many-to-many mapping, group
     * matches use each mapping's own policy name and are gated by the license. In one-to-one mode,
     * when no group names are found, the method returns before touching the user at all.
     */
    private void getUserProductType(Cloud cloud, AADUserElement user, ObjectMapper mapper,
            IdentityProviderSettings aadCredentials, String accessToken)
            throws IOException, JsonParseException, JsonMappingException {
        boolean bkpEnabled = false;
        boolean syncEnabled = false;
        boolean exchangeEnabled = false;
        boolean oneDriveEnabled = false;
        boolean sharePointEnabled = false;
        boolean gmailBkpEnabled = false;
        boolean gdriveBkpEnabled = false;
        // These three literals are only passed through to getUserGroupNames as search seeds.
        String searchString = "";
        String displayName = "displayName:";
        String OR = "";
        int cloudId = cloud.getCloudId();
        List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
        if (!CollectionUtils.isEmpty(aadCredentials.getGroupMapping())) {
            if (!aadCredentials.isManyToManyMappingEnabled()) {
                if (!CollectionUtils.isEmpty(aadCredentials.getGroupMapping())) {
                    List<String> groupNames = new ArrayList<>();
                    // Only "Microsoft" and "okta" login modes fetch groups; any other mode leaves
                    // groupNames empty, which ends the one-to-one path early.
                    if (aadCredentials.getLoginMode().equalsIgnoreCase("Microsoft")) {
                        groupNames = getUserGroupNames(cloud, mapper, aadCredentials, accessToken,
                                searchString, displayName, OR, groupNames);
                    } else if (aadCredentials.getLoginMode().equalsIgnoreCase("okta")) {
                        groupNames = getoktaGroupNamesfromUserId(cloudId, aadCredentials,
                                user.getId());
                    }
                    logger.debug("...group name list...." + groupNames.size());
                    // Returning here skips every setter below, so the user keeps whatever flags,
                    // policies and password it already had.
                    if (CollectionUtils.isEmpty(groupNames)) {
                        logger.error("....emptygroups...contact acmesoft....");
                        return;
                    }
                    for (GroupMapping mapping : aadCredentials.getGroupMapping()) {
                        String groupName = mapping.getGroupName();
                        // A mapping with an empty group name applies to every user whatever their
                        // groups. An unrecognised product type on such a mapping enables all seven
                        // products, and no default policy is set here.
                        if (StringUtils.isEmpty(groupName)) {
                            if (CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType()
                                    .equalsIgnoreCase(mapping.getProductType())) {
                                bkpEnabled = true;
                            } else if (CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType()
                                    .equalsIgnoreCase(mapping.getProductType())) {
                                syncEnabled = true;
                            } else if (CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.ODB.getProductType()
                                    .equalsIgnoreCase(mapping.getProductType())) {
                                oneDriveEnabled = true;
                            } else if (CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.EXCHANGE
                                    .getProductType().equalsIgnoreCase(mapping.getProductType())) {
                                exchangeEnabled = true;
                            } else if (CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SHAREPOINT
                                    .getProductType().equalsIgnoreCase(mapping.getProductType())) {
                                sharePointEnabled = true;
                            } else {
                                bkpEnabled = true;
                                syncEnabled = true;
                                oneDriveEnabled = true;
                                exchangeEnabled = true;
                                sharePointEnabled = true;
                                gmailBkpEnabled = true;
                                gdriveBkpEnabled = true;
                            }
                            // Skips the membership check below, since an empty group name cannot
                            // match a group.
                            continue;
                        } else if (!CollectionUtils.isEmpty(groupNames)
                                && groupNames.contains(groupName.toLowerCase())) {
                            if (CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType()
                                    .equalsIgnoreCase(mapping.getProductType())) {
                                bkpEnabled = true;
                                // One-to-one mode takes the policy name from the cloud's registry
                                // defaults, not from the mapping.
                                user.setDefaultPolicy(
                                        registry.get(cloudId).getPropertyFileValueDefaultBkpPolicy());
                            } else if (CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType()
                                    .equalsIgnoreCase(mapping.getProductType())) {
                                syncEnabled = true;
                                user.setDefaultSyncPolicy(
                                        registry.get(cloudId).getPropertyFileValueDefaultSyncPolicy());
                            } else if (CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.ODB.getProductType()
                                    .equalsIgnoreCase(mapping.getProductType())) {
                                oneDriveEnabled = true;
                                user.setDefaultOdbPolicy(
                                        registry.get(cloudId).getPropertyFileValueDefaultOdbPolicy());
                            } else if (CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.EXCHANGE
                                    .getProductType().equalsIgnoreCase(mapping.getProductType())) {
                                exchangeEnabled = true;
                                user.setDefaultExchangePolicy(
                                        registry.get(cloudId).getPropertyFileValueDefaultExchangePolicy());
                            } else if (CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SHAREPOINT
                                    .getProductType().equalsIgnoreCase(mapping.getProductType())) {
                                sharePointEnabled = true;
                                user.setDefaultSharepointPolicy(
                                        registry.get(cloudId).getPropertyFileValueDefaultSpPolicy());
                            } else if (mapping.getProductType()
                                    .equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GMAIL
                                            .getProductType())) {
                                user.setGmailBkpEnabled(true);
                                gmailBkpEnabled = true;
                                user.setDefaultGmailPolicy(
                                        registry.get(cloudId).getDefaultGmailPolicy());
                            } else if (mapping.getProductType()
                                    .equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GOOGLEDRIVE
                                            .getProductType())) {
                                user.setGdriveBkpEnabled(true);
                                gdriveBkpEnabled = true;
                                user.setDefaultGdrivePolicy(
                                        registry.get(cloudId).getDefaultGdrivePolicyName());
                            } else {
                                // A matched group with an unrecognised product type enables every
                                // flag but assigns no default policy.
                                bkpEnabled = true;
                                syncEnabled = true;
                                oneDriveEnabled = true;
                                exchangeEnabled = true;
                                sharePointEnabled = true;
                                gmailBkpEnabled = true;
                                gdriveBkpEnabled = true;
                            }
                        }
                    }
                }
            } else if (aadCredentials.isManyToManyMappingEnabled()) {
                if (!CollectionUtils.isEmpty(aadCredentials.getGroupMapping())) {
                    List<String> groupNames = new ArrayList<>();
                    if (aadCredentials.getLoginMode().equalsIgnoreCase("Microsoft")) {

                        groupNames = getUserGroupNames(cloud, mapper, aadCredentials, accessToken,
                                searchString, displayName, OR, groupNames);
                    } else if (aadCredentials.getLoginMode().equalsIgnoreCase("okta")) {
                        groupNames = getoktaGroupNamesfromUserId(cloudId, aadCredentials,
                                user.getId());
                    }

                    // Unlike one-to-one mode, empty groups do not return early: all flags stay
                    // false, no policies are set, and the user is still written below.
                    if (!CollectionUtils.isEmpty(groupNames)) {
                        for (GroupMapping groupMapping : aadCredentials.getGroupMapping()) {

                            String groupName = groupMapping.getGroupName();

                            if (!CollectionUtils.isEmpty(groupNames)
                                    && groupNames.contains(groupName.toLowerCase())) {
                                String productTypeAAd = groupMapping.getProductType();
                                logger.debug(groupName + ".....element groupconfig....");
                                logger.debug(registry.get(cloudId).getPropertyFileValueDefaultO365PolicyName()
                                		+ "...od policyname...."
                                        + registry.get(cloudId).getPropertyFileValueDefaultOdbPolicy());
                                logger.debug("...product type ..." + productTypeAAd);
                                // BACKUP, SYNC, ODB, SHAREPOINT and EXCHANGE count only when the
                                // cloud license lists the matching feature; GMAIL and Google Drive
                                // have no license check. For example, a group mapped to SYNC in a
                                // cloud without "Sync Enabled" matches no later branch and reaches
                                // the debug log, leaving syncEnabled false.
                                if (productTypeAAd.equalsIgnoreCase(
                                        CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType())
                                        && isLiecnseEnabled(licenseDetails, "Backup Enabled")) {
                                    bkpEnabled = true;
                                    // When several matched groups map to the same product, the
                                    // later mapping in the list sets the final policy name.
                                    user.setDefaultPolicy(groupMapping.getPolicyName());
                                } else if (productTypeAAd.equalsIgnoreCase(
                                        CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType())
                                        && isLiecnseEnabled(licenseDetails, "Sync Enabled")) {
                                    syncEnabled = true;
                                    user.setDefaultSyncPolicy(groupMapping.getPolicyName());
                                } else if (productTypeAAd.equalsIgnoreCase(
                                        CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.ODB.getProductType())
                                        && isLiecnseEnabled(licenseDetails, "OneDrive Backup Enabled")) {
                                    oneDriveEnabled = true;
                                    user.setDefaultOdbPolicy(groupMapping.getPolicyName());
                                } else if (productTypeAAd
                                        .equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SHAREPOINT
                                                .getProductType())
                                        && isLiecnseEnabled(licenseDetails, "Sharepoint Backup Enabled")) {
                                    sharePointEnabled = true;
                                    user.setDefaultSharepointPolicy(groupMapping.getPolicyName());
                                } else if (productTypeAAd
                                        .equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.EXCHANGE
                                                .getProductType())
                                        && isLiecnseEnabled(licenseDetails, "Exchange Backup Enabled")) {
                                    exchangeEnabled = true;
                                    user.setDefaultExchangePolicy(groupMapping.getPolicyName());
                                } else if (productTypeAAd.equalsIgnoreCase(
                                		CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GMAIL.getProductType())) {
                                    user.setGmailBkpEnabled(true);
                                    gmailBkpEnabled = true;
                                    user.setDefaultGmailPolicy(groupMapping.getPolicyName());
                                } else if (productTypeAAd.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GOOGLEDRIVE.getProductType())) {
                                    user.setGdriveBkpEnabled(true);
                                    gdriveBkpEnabled = true;
                                    user.setDefaultGdrivePolicy(groupMapping.getPolicyName());
                                } else {
                                    logger.debug(".....check this logic.....");
                                }
                            }
                        }
                    }
                }
                logger.debug(bkpEnabled + ".." + syncEnabled + "..." + exchangeEnabled
                        + ",...." + oneDriveEnabled + "..." + sharePointEnabled
                        + ".......checkmemberof new policy...................."
                        + gmailBkpEnabled+gdriveBkpEnabled);
                logger.debug(
                        "default policies in order" + user.getDefaultPolicy());
            }

        } else {
            // With no group mappings, every user gets what the license grants. For example,
            // entries "Backup Enabled" and "Sync Enabled" set both flags, giving the product type
            // BOTH below.
            for (CloudCustomisableDetails customisableDetails : cloud
                    .getCloudCustomisableDetails()) {
                if (customisableDetails.getName().equalsIgnoreCase("Sync Enabled")) {
                    syncEnabled = true;
                }
                if (customisableDetails.getName().equalsIgnoreCase("Backup Enabled")) {
                    bkpEnabled = true;
                }
                if ("OneDrive Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
                    oneDriveEnabled = true;
                }
                if ("Exchange Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
                    exchangeEnabled = true;
                }
                if ("Sharepoint Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
                    sharePointEnabled = true;
                }
                
                if ("GMAIL Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
                	gmailBkpEnabled = true;
                }
                
                if ("GDRIVE Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
                	gdriveBkpEnabled = true;
                }
            }

        }

        // The access token is copied into the user's password field on every path that reaches
        // this point.
        user.setPassword(accessToken);

        // Mappings without a group name apply to every user
        if (!aadCredentials.isManyToManyMappingEnabled()
                && !CollectionUtils.isEmpty(aadCredentials.getGroupMapping())) {
            for (GroupMapping mapping : aadCredentials.getGroupMapping()) {
                String groupName = mapping.getGroupName();
                if (StringUtils.isEmpty(groupName)) {
                    if (mapping.getProductType()
                            .equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType())) {
                        bkpEnabled = true;
                    } else if (mapping.getProductType()
                            .equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType())) {
                        syncEnabled = true;
                    } else if (mapping.getProductType()
                            .equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.ODB.getProductType())) {
                        oneDriveEnabled = true;
                    } else if (mapping.getProductType()
                            .equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.EXCHANGE.getProductType())) {
                        exchangeEnabled = true;
                    } else if (mapping.getProductType()
                            .equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GMAIL.getProductType())) {
                        gmailBkpEnabled = true;
                    } else if (mapping.getProductType()
                            .equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GOOGLEDRIVE.getProductType())) {
                        gdriveBkpEnabled = true;
                    } else {
                        bkpEnabled = true;
                        syncEnabled = true;
                        oneDriveEnabled = true;
                        exchangeEnabled = true;
                    }
                }
            }
        }

        // All seven flags are written unconditionally, overwriting any earlier values on the user,
        // including the GMAIL and Google Drive flags set inside the loops.
        user.setSyncEnabled(syncEnabled);

        user.setBackupEnabled(bkpEnabled);

        user.setOnedriveBkpEnabled(oneDriveEnabled);
        user.setExchangeBkpEnabled(exchangeEnabled);
        user.setSharePointBkpEnabled(sharePointEnabled);
        user.setGmailBkpEnabled(gmailBkpEnabled);
        user.setGdriveBkpEnabled(gdriveBkpEnabled);
        logger.debug("user..." + user.isOnedriveBkpEnabled());
        // The first enabled flag in this order decides the type. For example, backup false, sync
        // false and ODB true gives "ODB", while backup with sync gives "BOTH". If only SharePoint
        // is enabled, or nothing is, the product type is left unchanged.
        if (bkpEnabled && syncEnabled) {
            user.setProductType("BOTH");
        } else if (bkpEnabled) {
            user.setProductType("BACKUP");
        } else if (syncEnabled) {
            user.setProductType("SYNC");
        } else if (oneDriveEnabled) {
            user.setProductType("ODB");
        } else if (exchangeEnabled) {
            user.setProductType("MAIL");
        } else if (gmailBkpEnabled) {
            user.setProductType(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GMAIL.getProductType());
        } else if (gdriveBkpEnabled) {
            user.setProductType(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GOOGLEDRIVE.getProductType());
        }
    }

}
