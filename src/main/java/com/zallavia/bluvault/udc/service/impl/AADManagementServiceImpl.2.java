/*
 * Signs users in against Azure AD, reads their profile and group membership from Microsoft Graph,
 * works out which product (backup, sync or both) they may use, and stores AAD authorization
 * tokens. getAADUser drives the main path: it fetches the tenant's saved credentials, gets a token
 * with the user's password, reads the profile, then queries the groups named in the credentials'
 * group mappings. Graph calls go direct or through an HTTP proxy, chosen per cloud from the saved
 * proxy setting and the per-cloud registry entry. Policy-name helpers compare the incoming
 * identity-provider settings with stored cloud properties and copy the defaults into the registry.
 */
package com.zallavia.bluvault.udc.service.impl;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.AADAuthorizationTokenElement;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.GraphGroupInfo;
import com.zallavia.paracloud.element.GraphResponseForMemberOf;
import com.zallavia.paracloud.element.GroupMapping;
import com.zallavia.paracloud.element.IdentityProviderSettingsElement;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.MigrationStatusDao;
import com.zallavia.pcbd.dao.SettingsDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AADAuthorizationToken;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.Proxy;
import com.zallavia.pcsd.dao.SyncPolicyDao;

import jakarta.annotation.Resource;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * getProxy, called when building the token request, is not declared here and so comes from
 * UserValidateService.
 */
public class AADManagementServiceImpl extends UserValidateService implements AADManagementService {

    /**
     * Shared by every instance; all failures in the network helpers are logged here instead of
     * being rethrown, except the group query.
     */
    private static Logger logger = LogManager.getLogger(AADManagementServiceImpl.class);
    /**
     * Reads the per-cloud AAD credentials and stores authorization tokens; getAADUser and
     * saveAADAuthorizationtoken both depend on it being set.
     */
    private AADDao aadDao;
    private UserDao userDao;
    private BackupPolicyDao backupPolicyDao;
    private SyncPolicyDao syncPolicyDao;
    private MigrationStatusDao migrationStatusDao;
    /**
     * Source of the saved proxy row that decides, together with the registry, whether Graph calls
     * go through a proxy.
     */
    private SettingsDao settingsDao;
    @Resource
    private CloudDao cloudDao;

    /**
     * Per-cloud configuration keyed by cloud id; its proxy host and port are what the HTTP client
     * is actually routed through, and its default policy values are overwritten by
     * resetDefaultPoliciesInPCHelper.
     */
    @Autowired
    CloudConfigRegistry registry;

    /**
     * Returns null when the cloud has no credentials, the password sign-in yields no token, or the
     * profile cannot be parsed; otherwise returns the parsed user, with a product type only when
     * some mapping granted access.
     */
    @Override
    public Object getAADUser(Cloud cloud,String userName, String password) {
        AADUserElement user=null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            // Credentials are looked up by cloud id, so cloud must be non-null; a null cloud
            // throws inside the try and the method returns null.
            IdentityProviderSettings aadCredentials = aadDao.getAADCredentials(cloud.getCloudId());
            if(aadCredentials==null) {
                logger.debug("AAD crediential is empty so return");
                return user;
            }
            // The client id used for the password grant comes from the stored credentials, not
            // from the caller.
            AuthenticationResult authenticationResult= (AuthenticationResult) getAccessTokenFromUserCredentials(cloud.getCloudId(),userName, password,aadCredentials.getClientIdForLogin());
            if(authenticationResult!=null && !StringUtils.isEmpty(authenticationResult.getAccessToken()))
            {
                String userString = getUserInfoFromGraph(cloud.getCloudId(),authenticationResult.getAccessToken());
                // When the profile call fails it returns an empty string, and Jackson throws on
                // empty content, so the catch below leaves user null.
                user = mapper.readValue(userString, AADUserElement.class);
                if(user != null) {
                    boolean bkpEnabled=false;
                    boolean syncEnabled=false;
                    // A null or empty mapping list skips the group query entirely and leaves the
                    // product type unset.
                    if(!CollectionUtils.isEmpty(aadCredentials.getGroupMapping())) {
                        // Builds the Graph $search value as quoted displayName clauses joined by
                        // OR, already percent-encoded; mappings with empty names add nothing.
                        String searchString="";
                        String displayName= "displayName:";
                        String OR="";
                        for(GroupMapping mapping:aadCredentials.getGroupMapping()) {
                            String groupName = mapping.getGroupName();
                            if(StringUtils.isEmpty(groupName))continue;
                            // OR starts empty so the first clause has no leading separator; e.g.
                            // groups Finance and HR give
                            // %22displayName:Finance%22%20OR%20%22displayName:HR%22.
                            searchString+=OR;
                            searchString+="%22"+displayName+groupName+"%22";
                            OR="%20OR%20";
                        }
                        // This call throws on any failure; the outer catch then returns the user
                        // already parsed, but with no product type set.
                        String userGroupInfo = getUserGroupsFromUserToken(cloud.getCloudId(),authenticationResult.getAccessToken(),searchString);
                        if(!StringUtils.isEmpty(userGroupInfo)) {
                            GraphResponseForMemberOf forMemberOf=mapper.readValue(userGroupInfo, GraphResponseForMemberOf.class);
                            // Matching only runs when at least one mapping has a non-empty group
                            // name.
                            if(!CollectionUtils.isEmpty(aadCredentials.getGroupMapping().stream().filter(mapping -> !StringUtils.isEmpty(mapping.getGroupName())).collect(Collectors.toList()))) {
                                List<GraphGroupInfo> groupInfo = forMemberOf.getGroupInfo();
                                // Returned group names are lower-cased so the comparison with the
                                // configured names is case-insensitive.
                                List<String> groupNames = groupInfo.stream().map(group -> group.getDisplayName().toLowerCase()).collect(Collectors.toList());
                                for(GroupMapping mapping:aadCredentials.getGroupMapping()) {
                                    String groupName = mapping.getGroupName();
                                    // A mapping with no group name applies to every user, so it
                                    // grants its product without checking membership.
                                    if(StringUtils.isEmpty(groupName)){
                                        if(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType().equalsIgnoreCase(mapping.getProductType())){
                                            bkpEnabled=true;
                                        }else if(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType().equalsIgnoreCase(mapping.getProductType())){
                                            syncEnabled=true;
                                        }else {
                                            bkpEnabled=true;
                                            syncEnabled=true;
                                        }
                                        continue;
                                    }
                                    // For a mapping such as Finance with product type backup, a
                                    // user whose groups include finance gets bkpEnabled; a type
                                    // that is neither backup nor sync grants both.
                                    if (!CollectionUtils.isEmpty(groupNames) && groupNames.contains(groupName.toLowerCase())) {
                                        if(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType().equalsIgnoreCase(mapping.getProductType())){
                                            bkpEnabled=true;
                                        }else if(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType().equalsIgnoreCase(mapping.getProductType())){
                                            syncEnabled=true;
                                        }else {
                                            bkpEnabled=true;
                                            syncEnabled=true;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Second pass runs whether or not a group query was made, so mappings whose
                    // name is exactly the empty string always grant their product; a null name is
                    // not matched here.
                    for(GroupMapping mapping:aadCredentials.getGroupMapping()) {
                        if("".equals(mapping.getGroupName())){
                            if(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType().equalsIgnoreCase(mapping.getProductType())){
                                bkpEnabled=true;
                            }else if(mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType())){
                                syncEnabled=true;
                            }else {
                                bkpEnabled=true;
                                syncEnabled=true;
                            }
                        }
                    }
                    // Example: Finance mapped to backup and matched, plus an empty-named sync
                    // mapping, gives BOTH; if nothing matched, productType is left as parsed.
                    if(bkpEnabled && syncEnabled) {
                        user.setProductType("BOTH");
                    }else if(bkpEnabled) {
                        user.setProductType("BACKUP");
                    }else if(syncEnabled) {
                        user.setProductType("SYNC");
                    }
                }
            }
        }catch (Exception e) {
            logger.error("Exception while getting userInfo from UserName and Password................."+e);
            logger.trace("Exception while getting userInfo from UserName and Password................."+e.getMessage());

        }
        return user;
    }

    /**
     * Returns null on any failure, such as bad credentials, network errors or interruption,
     * because the exception is caught and only logged.
     */
    public Object getAccessTokenFromUserCredentials(int cloudId,String username, String password,String clientID) {
        logger.debug("...clientID...."+clientID);
        AuthenticationResult result = null;
        // A single-thread executor runs the token request for this call only.
        ExecutorService service = Executors.newSingleThreadExecutor();
        // The lambda turns the executor's shutdown into a Closeable, so try-with-resources shuts
        // it down however the block exits and no thread is left running.
        try (Closeable close = service::shutdown) {
            // The common authority endpoint lets the tenant be resolved from the user's account;
            // false turns off authority validation.
            AuthenticationContext context = new AuthenticationContext("https://login.microsoftonline.com/common/", false,
                    service);
            // getProxy is called twice, once to test and once to set; the context is left without
            // a proxy when it yields null.
            if (getProxy(cloudId) !=null) {
                context.setProxy(getProxy(cloudId));
            }
            // Requests a token for the Graph resource with the username-password grant; the final
            // null means no callback, so the result is collected through the future.
            Future<AuthenticationResult> future = context.acquireToken("https://graph.microsoft.com/", clientID, username, password,
                    null);
            // Blocks until the token request finishes; a failed request surfaces here as an
            // exception and the method returns null.
            result = future.get();
        } catch (Exception exp) {
            logger.error("Exception while getting AccessToken From UserCredentials................."+exp);
            logger.trace("Exception while getting AccessToken From UserCredentials................."+exp.getMessage());
        }
        return result;
    }

    /**
     * Reads the signed-in user's profile from the Graph beta endpoint; returns the body only for
     * status 200, otherwise an empty string, and never throws.
     */
    public String getUserInfoFromGraph(int cloudId,String accessToken) {
        StringBuilder response = new StringBuilder();
        CloseableHttpClient httpclient = null;
        HttpGet httpGet = null;
        CloseableHttpResponse result = null;
        try {
            String url = "https://graph.microsoft.com/beta/me";
            Proxy proxy = settingsDao.getProxy(cloudId);
            // A direct client is used only when no proxy row is saved and the registry lacks a
            // host or a port; otherwise the registry's host and port are used, even when the saved
            // row exists.
            if (proxy == null
                    && (StringUtils.isEmpty(registry.get(cloudId).getProxyHost())
                    || StringUtils.isEmpty(registry.get(cloudId).getProxyPort()))) {
                httpclient = HttpClients.custom().build();
            } else {
                logger.debug("host :" + registry.get(cloudId).getProxyHost());
                logger.debug("port :" + registry.get(cloudId).getProxyPort());
                // The proxy is always reached over plain http.
                HttpHost proxyval = new HttpHost(registry.get(cloudId).getProxyHost(), registry.get(cloudId).getProxyPort(), "http");
                DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
                httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
            }
            httpGet = new HttpGet(url);
            httpGet.addHeader("Authorization", "Bearer " + (accessToken));
            httpGet.addHeader("Accept", "application/json");
            result = httpclient.execute(httpGet);
            int httpResponseCode = result.getStatusLine().getStatusCode();
            logger.debug("Status code ..." + httpResponseCode);
            // Any non-200 status leaves the builder empty, so callers must treat an empty string
            // as failure.
            if (httpResponseCode == 200) {
                InputStream inputStream = (InputStream) result.getEntity().getContent();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(
                        inputStream))) {
                    String inputLine;
                    // Lines are joined without separators, which is harmless for JSON.
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Exception while getting userInfo ................." + e);
            logger.trace("Exception while getting userInfo ................." + e.getMessage());
        } finally {
            // Releasing the connection and closing response and client run in finally so each call
            // frees its pooled connection and client even after a failure.
            if(httpGet!=null){
                httpGet.releaseConnection();
            }
            closeResponse(result);
            closeHttpClient(httpclient);
        }
        return response.toString();
    }

    /**
     * Unlike the profile call, this reads the body for any status code and throws BaseException
     * with 500 on failure, so callers get error bodies as well as group lists.
     */
    public String getUserGroupsFromUserToken(int cloudId,String accessToken,String searchString) {
        StringBuilder response = new StringBuilder();
        CloseableHttpClient httpclient = null;
        HttpGet httpGet = null;
        CloseableHttpResponse result = null;
        try {
            URLEncoder.encode(searchString, StandardCharsets.UTF_8.toString());
            // Callers may pass raw quotes, spaces or pipes; these are percent-encoded here so the
            // value can be placed in the query string as is.
            searchString=searchString.replace("\"", "%22");
            searchString=searchString.replace(" ", "%20");
            searchString=searchString.replace("|", "%7C");
            // Lists only the groups the user is a direct member of, filtered by $search and
            // returning just displayName and id.
            String url = "https://graph.microsoft.com/v1.0/me/memberOf/microsoft.graph.group?$count=true&$orderby=displayName&$search="+searchString+"&$select=displayName,id";
            Proxy proxy = settingsDao.getProxy(cloudId);
            logger.debug("URL::"+url);
            if (proxy == null
                    && (StringUtils.isEmpty(registry.get(cloudId).getProxyHost())
                    || StringUtils.isEmpty(registry.get(cloudId).getProxyPort()))) {
                httpclient = HttpClients.custom().build();
            } else {
                logger.debug("host :" + registry.get(cloudId).getProxyHost());
                logger.debug("port :" + registry.get(cloudId).getProxyPort());
                HttpHost proxyval = new HttpHost(registry.get(cloudId).getProxyHost(), registry.get(cloudId).getProxyPort(), "http");
                DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
                httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
            }
            httpGet = new HttpGet(url);
            httpGet.addHeader("Authorization", "Bearer " + (accessToken));
            httpGet.addHeader("Accept", "application/json");
            // Graph requires ConsistencyLevel eventual together with $count for $search queries on
            // directory objects; without it the search is rejected.
            httpGet.addHeader("ConsistencyLevel", "eventual");
            result = httpclient.execute(httpGet);
            int httpResponseCode = result.getStatusLine().getStatusCode();
            logger.debug("getUserGroupsFromGraph ........response code ......... " + httpResponseCode);
            InputStream inputStream = (InputStream) result.getEntity().getContent();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    inputStream))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            }
        } catch (Exception e) {
            // The cause's message is kept but its stack trace is not.
            throw new BaseException("Exception while getting groups " + e.getMessage(), 500);
        } finally {
            if (httpGet != null) {
                httpGet.releaseConnection();
            }
            closeResponse(result);
            closeHttpClient(httpclient);
        }
        logger.debug("getUserGroupsFromGraph ........... body..........." + response.toString());
        return response.toString();
    }

    /**
     * Appends one "(… values old => new)" fragment per default policy name that differs from the
     * stored cloud properties; nothing is appended when the cloud has no properties.
     */
    private void checkDefaultPolicy(IdentityProviderSettingsElement aadCredentials,
                                    StringBuilder groupConfigurationFieldChange,int cloudId) {
        logger.info("......Inside checkDefaultPolicy....");
        CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
        if (cloudProperties != null) {
            // Objects.equals treats two nulls as equal, so only real changes are recorded; stored
            // null and new B gives "(Default Exchange Policy Name values null => B)".
            if (!Objects.equals(cloudProperties.getDefaultExchangePolicyName(), aadCredentials.getDefaultExchangePolicyName())) {
                groupConfigurationFieldChange.append("(Default Exchange Policy Name values ")
                        .append(cloudProperties.getDefaultExchangePolicyName())
                        .append(" => ")
                        .append(aadCredentials.getDefaultExchangePolicyName())
                        .append(")");
            }
            if (!Objects.equals(cloudProperties.getDefaultBkpPolicyName(), aadCredentials.getDefaultBkpPolicyName())) {
                groupConfigurationFieldChange.append("(Default Backup Policy Name values ")
                        .append(cloudProperties.getDefaultBkpPolicyName())
                        .append(" => ")
                        .append(aadCredentials.getDefaultBkpPolicyName())
                        .append(")");
            }
            if (!Objects.equals(cloudProperties.getDefaultOdbPolicyName(), aadCredentials.getDefaultOdbPolicyName())) {
                groupConfigurationFieldChange.append("(Default Onedrive Policy Name values ")
                        .append(cloudProperties.getDefaultOdbPolicyName())
                        .append(" => ")
                        .append(aadCredentials.getDefaultOdbPolicyName())
                        .append(")");
            }
            if (!Objects.equals(cloudProperties.getDefaultSharepointPolicyName(), aadCredentials.getDefaultSharepointPolicyName())) {
                groupConfigurationFieldChange.append("(Default Sharepoint Policy Name values ")
                        .append(cloudProperties.getDefaultSharepointPolicyName())
                        .append(" => ")
                        .append(aadCredentials.getDefaultSharepointPolicyName())
                        .append(")");
            }
            if (!Objects.equals(cloudProperties.getDefaultGmailPolicyName(), aadCredentials.getDefaultGmailPolicyName())) {
                groupConfigurationFieldChange.append("(Default Gmail Policy Name values ")
                        .append(cloudProperties.getDefaultGmailPolicyName())
                        .append(" => ")
                        .append(aadCredentials.getDefaultGmailPolicyName())
                        .append(")");
            }
            if (!Objects.equals(cloudProperties.getDefaultGdrivePolicyName(), aadCredentials.getDefaultGdrivePolicyName())) {
                groupConfigurationFieldChange.append("(Default Gdrive Policy Name values ")
                        .append(cloudProperties.getDefaultGdrivePolicyName())
                        .append(" => ")
                        .append(aadCredentials.getDefaultGdrivePolicyName())
                        .append(")");
            }
        }
    }

    /**
     * Builds the same fragments as checkDefaultPolicy with string concatenation, with cloudId
     * taken before the builder.
     */
    private void checkpolicyIsChangedorNot(IdentityProviderSettingsElement aadCredentials, int cloudId, StringBuilder groupConfigurationFieldChange) {
        CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);

        if (cloudProperties != null) {
            if (!Objects.equals(cloudProperties.getDefaultExchangePolicyName(), aadCredentials.getDefaultExchangePolicyName())) {
                groupConfigurationFieldChange
                        .append("(Default Exchange Policy Name values " + cloudProperties.getDefaultExchangePolicyName() + " => " + aadCredentials.getDefaultExchangePolicyName() + ")");
            }
            if (!Objects.equals(cloudProperties.getDefaultBkpPolicyName(), aadCredentials.getDefaultBkpPolicyName())) {
                groupConfigurationFieldChange.append("(Default Backup Policy Name values " + cloudProperties.getDefaultBkpPolicyName() + " => " + aadCredentials.getDefaultBkpPolicyName() + ")");
            }
            if (!Objects.equals(cloudProperties.getDefaultOdbPolicyName(), aadCredentials.getDefaultOdbPolicyName())) {
                groupConfigurationFieldChange
                        .append("(Default Onedrive Policy Name values " + cloudProperties.getDefaultOdbPolicyName() + " => " + aadCredentials.getDefaultOdbPolicyName() + ")");
            }
            if (!Objects.equals(cloudProperties.getDefaultSharepointPolicyName(), aadCredentials.getDefaultSharepointPolicyName())) {
                groupConfigurationFieldChange.append(
                        "(Default Sharepoint Policy Name values " + cloudProperties.getDefaultSharepointPolicyName() + " => " + aadCredentials.getDefaultSharepointPolicyName() + ")");
            }
            if (!Objects.equals(cloudProperties.getDefaultGmailPolicyName(), aadCredentials.getDefaultGmailPolicyName())) {
                groupConfigurationFieldChange
                        .append("(Default Gmail Policy Name values " + cloudProperties.getDefaultGmailPolicyName() + " => " + aadCredentials.getDefaultGmailPolicyName() + ")");
            }
            if (!Objects.equals(cloudProperties.getDefaultGdrivePolicyName(), aadCredentials.getDefaultGdrivePolicyName())) {
                groupConfigurationFieldChange
                        .append("(Default Gdrive Policy Name values " + cloudProperties.getDefaultGdrivePolicyName() + " => " + aadCredentials.getDefaultGdrivePolicyName() + ")");
            }
        }
    }

    /**
     * Pushes all seven default policy names, sync included, into the registry entry for this
     * cloud; null names are copied as null.
     */
    private void resetDefaultPoliciesInPCHelper(int cloudId, IdentityProviderSettingsElement aadCredentials) {
        registry.get(cloudId).setPropertyFileValueDefaultBkpPolicy(aadCredentials.getDefaultBkpPolicyName());
        registry.get(cloudId).setPropertyFileValueDefaultSyncPolicy(aadCredentials.getDefaultSyncPolicyName());
        registry.get(cloudId).setPropertyFileValueDefaultOdbPolicy(aadCredentials.getDefaultOdbPolicyName());
        registry.get(cloudId).setPropertyFileValueDefaultExchangePolicy(aadCredentials.getDefaultExchangePolicyName());
        registry.get(cloudId).setPropertyFileDefaultSharepointPolicy(aadCredentials.getDefaultSharepointPolicyName());
        registry.get(cloudId).setDefaultGmailPolicy(aadCredentials.getDefaultGmailPolicyName());
        registry.get(cloudId).setDefaultGdrivePolicyName(aadCredentials.getDefaultGdrivePolicyName());
    }

    /**
     * This method saves AAD authorization token.
     */
    @Override
    public AADAuthorizationTokenElement saveAADAuthorizationtoken(int cloudId,AADAuthorizationTokenElement aadAuthorizationTokenElement) {
        logger.debug("......Inside saveAADAuthorizationtoken...."+aadAuthorizationTokenElement);
        if (aadAuthorizationTokenElement != null) {
            // Reuses the stored token for this cloud when one exists, so saving updates it in
            // place rather than adding another.
            AADAuthorizationToken authorizationToken=aadDao.getAADAuthorizationtoken(cloudId);
            if(authorizationToken==null) {
                authorizationToken=new AADAuthorizationToken();
            }
            // Spring copies every matching property, nulls included, so fields absent from the
            // element overwrite the stored values.
            BeanUtils.copyProperties(aadAuthorizationTokenElement, authorizationToken);
            try {
                // Looks up the token owner through Graph to record their mail as the user
                // principal; a user with no mail keeps the copied value.
                AADUserElement  aadUserElement = getAADUserByAccessToken(cloudId,authorizationToken.getAccess_token());
                if(aadUserElement!=null && !StringUtils.isEmpty(aadUserElement.getMail()))
                    authorizationToken.setUser_principal(aadUserElement.getMail());
            }catch(Exception e) {
                logger.debug("failed getUserInfoFromGraph"+e);
                logger.error("failed getUserInfoFromGraph......"+ e.getMessage());
            }
            logger.debug("......Inside saveAADAuthorizationtoken...."+authorizationToken.toString());
            aadDao.saveAADAuthorizationtoken(cloudId,authorizationToken);
            // The caller's element gets back the principal actually stored, which may differ from
            // what it sent.
            aadAuthorizationTokenElement.setUser_principal(authorizationToken.getUser_principal());
        }
        return aadAuthorizationTokenElement;
    }

    /**
     * Propagates Jackson errors; when the profile call fails it returns an empty body, so parsing
     * throws instead of returning null.
     */
    @Override
    public AADUserElement getAADUserByAccessToken(int cloudId,String accessToken) throws IOException, JsonParseException, JsonMappingException {
        String userInfoFromGraph = getUserInfoFromGraph(cloudId,accessToken);
        logger.debug(".....userInfoFromGraph......."+userInfoFromGraph);
        ObjectMapper mapper = new ObjectMapper();
        // Unknown properties are ignored so the wide Graph profile maps onto the smaller
        // AADUserElement.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        AADUserElement  aadUserElement = mapper.readValue(userInfoFromGraph, AADUserElement.class);
        return aadUserElement;
    }

    /**
     * These accessors store and return the DAO references with no checks, so a null passed to a
     * setter is kept as is.
     */
    public UserDao getUserDao() {
        return userDao;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public BackupPolicyDao getBackupPolicyDao() {
        return backupPolicyDao;
    }

    public void setBackupPolicyDao(BackupPolicyDao backupPolicyDao) {
        this.backupPolicyDao = backupPolicyDao;
    }

    public SyncPolicyDao getSyncPolicyDao() {
        return syncPolicyDao;
    }

    public void setSyncPolicyDao(SyncPolicyDao syncPolicyDao) {
        this.syncPolicyDao = syncPolicyDao;
    }

    public MigrationStatusDao getMigrationStatusDao() {
        return migrationStatusDao;
    }

    public void setMigrationStatusDao(MigrationStatusDao migrationStatusDao) {
        this.migrationStatusDao = migrationStatusDao;
    }
}
