/*
 * Turns an identity-provider login or user lookup into an AADUserElement and decides whether a
 * user may be accepted. For Google login, an authorization code is exchanged for an ID token and
 * the token is checked to get the user's email. A Directory client, built from a service account
 * acting for the workspace admin, then tests membership in each configured group and sets
 * per-product backup flags and default policies. With no group mappings, the flags come from the
 * cloud's license settings instead. isAADUserValid and the group-name helpers call the provider
 * over an Apache HTTP client that goes through a proxy when configured, and they read per-cloud
 * values from the shared registry.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.Member;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.GroupMapping;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.dao.SettingsDao;
import com.zallavia.pcbd.domain.AADAuthorizationToken;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.Proxy;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

/**
 * The unqualified calls not declared here (getUserInfoUrl, getAADUserGroupInfo,
 * getGroupNamesFromApp, isLiecnseEnabled, closeResponse, closeHttpClient) come from the
 * supertypes.
 */
public class AADManagementServiceImpl extends UserValidateService implements AADManagementService
{
    private static Logger logger = LogManager.getLogger(AADManagementServiceImpl.class);

    
    /**
     * One JSON factory is shared by every Directory client built in
     * getGmailUserfromGoogleWorkspace.
     */
    private final static JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();


    @Autowired
    private RestTemplate restTemplate;

    /**
     * Both DAOs are dereferenced with no null check by every public method and by the Google login
     * path, so they must be set before those calls.
     */
    private AADDao aadDao;
    private SettingsDao settingsDao;
    
    
    /**
     * Keyed by cloud id; it supplies proxy host and port, the mount point holding the
     * service-account key, and the default policy names used when many-to-many mapping is off.
     */
    @Autowired
    CloudConfigRegistry registry;

    /**
     * Never throws: every failure is logged and the element is returned as far as it was filled,
     * so an empty element means the login did not resolve. callFromPortal picks which configured
     * redirect URI is sent with the code.
     */
    private AADUserElement getAADUserByCodeForGoogle(String code, Cloud cloud, boolean callFromPortal)
    {
        AADUserElement aadUserElement = new AADUserElement();

        try
        {
            logger.info("google login");
            IdentityProviderSettings aadCredentials = aadDao.getAADCredentials(cloud.getCloudId());
            // The comparison ignores case, so "google" also qualifies; for any other login mode
            // nothing is called and an empty element is returned.
            if(aadCredentials.getLoginMode().equalsIgnoreCase("GOOGLE"))
            {
            String tokenUrl = "https://oauth2.googleapis.com/token";
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
            MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
            body.add("code", code);
            body.add("client_id", aadCredentials.getClientId());
            body.add("client_secret", aadCredentials.getSecretKey());
            // OAuth requires this redirect URI to equal the one used when the code was issued, or
            // the token request is refused.
            if(callFromPortal)
                body.add("redirect_uri", aadCredentials.getPortalRedirectURI());
            else
            body.add("redirect_uri", aadCredentials.getEndpointRedirectURI());
            
            body.add("grant_type", "authorization_code");
            org.springframework.http.HttpEntity<MultiValueMap<String, String>> request = new org.springframework.http.HttpEntity<>(body, headers);
            // RestTemplate's default error handler throws on a 4xx or 5xx reply, so a bad or
            // reused code goes to the catch block rather than reaching the parsing below.
            ResponseEntity<String> response = restTemplate.postForEntity(tokenUrl, request, String.class);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode rootNode = mapper.readTree(response.getBody());
            // When the reply has no id_token, get returns null and asText throws; the catch then
            // returns the empty element.
            String idToken= rootNode.get("id_token").asText();
            logger.info("google login: token generate success");
            // validate the id token with Google to obtain the user's email
            ResponseEntity<String> responseEntity = restTemplate
                .getForEntity("https://www.googleapis.com/oauth2/v3/tokeninfo?id_token=" + idToken, String.class);
            if(responseEntity.getStatusCode().is2xxSuccessful()) {
                JsonNode rootNode1 = mapper.readTree(responseEntity.getBody());
                logger.info("google login: got user id from google:" + rootNode1.get("email").asText());
                // The email fills the user name, principal name and mail alike, so all three
                // identify the user by address.
                aadUserElement.setUserName(rootNode1.get("email").asText());
                aadUserElement.setUserPrincipalName(rootNode1.get("email").asText());
                aadUserElement.setMail(rootNode1.get("email").asText());
                // The workspace lookup mutates and returns this same instance, so the reassignment
                // keeps the email fields set above.
                aadUserElement=getGmailUserfromGoogleWorkspace(cloud,rootNode1.get("email").asText(),aadUserElement); 
            }
            }
        } catch (Exception e) {
            logger.error("Error getting the access token from google:", e);e.printStackTrace();
        }
        
        return aadUserElement;
    }
    
    /**
     * Mutates and returns the element it is given. Setup failures (transport, key file,
     * credentials) skip all group checks, while a failure for one group only skips that group.
     */
    private AADUserElement getGmailUserfromGoogleWorkspace(Cloud cloud,String userName,AADUserElement aadUserElement) {
        try {
            IdentityProviderSettings workspaceSettings = aadDao.getGworkspaceSettings(cloud.getCloudId());
            logger.debug("admin email name:"+workspaceSettings.getAdminMail());
             NetHttpTransport HTTP_TRANSPORT = null;
            
                 HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
          
            Collection<String> collection= new ArrayList<>();
            collection.add("https://www.googleapis.com/auth/admin.directory.group.readonly");
            collection.add("https://www.googleapis.com/auth/admin.directory.user.readonly");
            InputStream keyFileStream =null;
            // The path is a plain concatenation, so the mount point must end with a path separator
            // for the key file to be found.
            keyFileStream = new FileInputStream(registry.get(cloud.getCloudId()).getPropertyFileValueParacloudMountPoint()
                    + "Serviceaccount/serviceaccount.json");
            List<Object> scopes=new ArrayList();
            GoogleCredentials credentials=null;
            // service account credentials delegated to the workspace admin
            credentials = GoogleCredentials.fromStream(keyFileStream).createScoped(collection).createDelegated(workspaceSettings.getAdminMail());
                
            // The adapter attaches OAuth access tokens from the delegated credentials to each
            // Directory request.
            HttpCredentialsAdapter requestInitializer = new HttpCredentialsAdapter(credentials);
            Directory service = new Directory.Builder(HTTP_TRANSPORT, JSON_FACTORY, requestInitializer)
                    .setApplicationName("Directory API Service Account").build();
            logger.debug(String.valueOf(workspaceSettings.getGroupMapping())+"admin email name:"+workspaceSettings.getAdminMail());
            // With no group mappings, membership is never checked and every licensed product is
            // enabled.
            if(CollectionUtils.isEmpty(workspaceSettings.getGroupMapping())) {
                setLicensesToUser(cloud, aadUserElement, workspaceSettings);
                return aadUserElement;
            }
            // When on, each group's own policy name is used; when off, the cloud's default policy
            // for that product is used whatever group matched.
            boolean isManyToManyEnabled = workspaceSettings.isManyToManyMappingEnabled();        
            // Groups are checked one after another and flags only accumulate. If the user is in
            // two GMAIL groups with policies A then B and many-to-many is on, the later one wins
            // and the Gmail policy ends up as B.
            for(GroupMapping group :workspaceSettings.getGroupMapping()) {
                // A mapping with an empty group name does not test membership; it applies the
                // license-based flags and the loop goes on to the next mapping.
                try {if(!StringUtils.isEmpty(group.getGroupName())) {
            // throws a 404 GoogleJsonResponseException when the user is not a member of the group
            Member member=service.members().get(group.getGroupName(), userName).execute();
            // The product checks are separate ifs compared without case, so one group sets at most
            // the one product whose type it names; a type matching none still logs the member.
            if(group.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GOOGLEDRIVE.getProductType()))
            {
                aadUserElement.setGdriveBkpEnabled(true);
                if(isManyToManyEnabled)
                aadUserElement.setDefaultGdrivePolicy(group.getPolicyName());
                else
                    aadUserElement.setDefaultGdrivePolicy(registry.get(cloud.getCloudId()).getDefaultGdrivePolicyName());
            }
            if(group.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GMAIL.getProductType()))
            {
                aadUserElement.setGmailBkpEnabled(true);
                if(isManyToManyEnabled)
                aadUserElement.setDefaultGmailPolicy(group.getPolicyName());
                else
                    aadUserElement.setDefaultGmailPolicy(registry.get(cloud.getCloudId()).getDefaultGmailPolicy());
            }
            if(group.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.EXCHANGE.getProductType()))
            {
                aadUserElement.setExchangeBkpEnabled(true);
                if(isManyToManyEnabled)
                aadUserElement.setDefaultExchangePolicy(group.getPolicyName());
                else
                    aadUserElement.setDefaultExchangePolicy(registry.get(cloud.getCloudId()).getPropertyFileValueDefaultExchangePolicy());
            }
            if(group.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.ODB.getProductType()))
            {
                aadUserElement.setOnedriveBkpEnabled(true);
                if(isManyToManyEnabled)
                aadUserElement.setDefaultOdbPolicy(group.getPolicyName());
                else
                    aadUserElement.setDefaultOdbPolicy(registry.get(cloud.getCloudId()).getPropertyFileValueDefaultOdbPolicy());
            }
            if(group.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SHAREPOINT.getProductType()))
            {
                aadUserElement.setSharePointBkpEnabled(true);
                if(isManyToManyEnabled)
                aadUserElement.setDefaultSharepointPolicy(group.getPolicyName());
                else
                    aadUserElement.setDefaultSharepointPolicy(registry.get(cloud.getCloudId()).getPropertyFileValueDefaultSpPolicy());
            }
            if(group.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType()))
            {
                aadUserElement.setBackupEnabled(true);
                if(isManyToManyEnabled)
                aadUserElement.setDefaultPolicy(group.getPolicyName());
                else
                    aadUserElement.setDefaultPolicy(registry.get(cloud.getCloudId()).getPropertyFileValueDefaultBkpPolicy());
            }
            if(group.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType()))
            {
                aadUserElement.setSyncEnabled(true);
                if(isManyToManyEnabled)
                    aadUserElement.setDefaultSyncPolicy(group.getPolicyName());
                else
                    aadUserElement.setDefaultSyncPolicy(registry.get(cloud.getCloudId()).getPropertyFileValueDefaultSyncPolicy());
            }
           logger.debug("member present::::"+member.getEmail());}else{
               logger.debug("Set licenses since group name is empty");
               setLicensesToUser(cloud, aadUserElement, workspaceSettings);
           }
               
                }catch(GoogleJsonResponseException e) {
                    logger.error("error:",e);
                    if(e.getStatusCode() == 404) {
                        logger.error("User not part of the group:"+userName);
                    }
                }catch(IOException e) {
                    logger.error("Unable to get the user details:",e);e.printStackTrace();
                }
            }
        } catch (GeneralSecurityException | IOException e) {
            logger.error("couldn't get group details",e);
            
        }
        return aadUserElement;
    }

    /**
     * Only ever sets flags to true and never clears them, so flags already set from group
     * membership stay when this runs during the loop.
     */
    private void setLicensesToUser(Cloud cloud, AADUserElement aadUserElement,IdentityProviderSettings workspaceSettings) {
        if(isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "GMAIL Backup Enabled")) {
            aadUserElement.setGmailBkpEnabled(true);
        }
        if(isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "GDRIVE Backup Enabled")) {
            aadUserElement.setGdriveBkpEnabled(true);
        }
        if(isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "OneDrive Backup Enabled")) {
            aadUserElement.setOnedriveBkpEnabled(true);
        }
        if(isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "Exchange Backup Enabled")) {
            aadUserElement.setExchangeBkpEnabled(true);
        }
        if(isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "Sharepoint Backup Enabled")) {
            aadUserElement.setSharePointBkpEnabled(true);
        }
        if(isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "Sync Enabled")) {
            aadUserElement.setSyncEnabled(true);
        }
        if(isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "Backup Enabled")) {
            aadUserElement.setBackupEnabled(true);
        }
        
    }

    /**
     * Returns false at once, with no network call, when no token is stored for the cloud.
     * Otherwise the user exists when the user-info request returns 200; if group mappings are
     * given, the user must also belong to a mapped group. Any exception yields false, and the
     * finally block always frees the connection, response and client.
     */
    @Override
    public boolean isAADUserValid(String userName, int cloudId, IdentityProviderSettings workspaceSettings)
    {
        AADAuthorizationToken authToken = aadDao.getAADAuthorizationtoken(cloudId);
        if(authToken == null || StringUtils.isEmpty(authToken.getAccess_token())) {
            logger.debug("aadAuthToken or accessToken is empty so return....");
            return false;
        }

        
        StringBuilder responseString = new StringBuilder();
        CloseableHttpClient httpclient = null;
        HttpGet httpGet = null;
        CloseableHttpResponse result = null;
        ObjectMapper mapper = new ObjectMapper();
        try
        {
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            
            String url  = getUserInfoUrl(userName);
            logger.debug("url to get the user from aad:"+url);
            Proxy proxy = settingsDao.getProxy(cloudId);
            // A direct client is used only when no Proxy record exists and the registry lacks a
            // host or port. The Proxy record only decides whether to route through a proxy; host
            // and port always come from the registry.
            if(proxy == null && (StringUtils.isEmpty(registry.get(cloudId).getProxyHost()) || StringUtils.isEmpty(registry.get(cloudId).getProxyPort()))){
                httpclient = HttpClients.custom().build();
            }
            else {
                logger.debug("host :"+registry.get(cloudId).getProxyHost());
                logger.debug("port :"+registry.get(cloudId).getProxyPort());
            // The proxy itself is reached over plain http, whatever scheme the target URL uses.
            HttpHost proxyval = new HttpHost(registry.get(cloudId).getProxyHost(), registry.get(cloudId).getProxyPort(), "http");
            DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
            httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
            }
            httpGet = new HttpGet(url);
            httpGet.addHeader("Authorization", "Bearer " + authToken.getAccess_token());
            httpGet.addHeader("Accept",
                    "application/json");

            result = httpclient.execute(httpGet);
            
            // Without settings or mappings, existence alone (status 200) decides the result.
            if(workspaceSettings == null || CollectionUtils.isEmpty(workspaceSettings.getGroupMapping())) {
            int httpResponseCode = result.getStatusLine().getStatusCode();
            if (httpResponseCode==200)
            {
                logger.debug("..........user found........");
                return true;
            }
            else
            {
                logger.debug("..........user not fount.........");
                return false;
            }
            }else {
                int httpResponseCode = result.getStatusLine().getStatusCode();
                if (httpResponseCode==200)
                {
                    logger.debug("..........user found........");
                    // the user is valid only if one of its groups is mapped
                    List<String>  userMemberList = getAADUserGroupInfo(cloudId, userName, authToken);
                    if(!CollectionUtils.isEmpty(userMemberList)) {
                        for(String group: userMemberList) {
                            logger.debug("User is memeber of ............"+group.toLowerCase());
                        // Every group of the user is tried against every mapping, and the first
                        // exact match returns true.
                        for(GroupMapping mapping : workspaceSettings.getGroupMapping()) {
                            String groupName = mapping.getGroupName();
                            // The match uses equals, so case counts: a mapping named "Sales" does
                            // not match a group "sales". The lower-casing above only affects the
                            // log line.
                            if(groupName.equals(group))
                            return true;
                        }
                        }
                        // The user exists but none of its groups is mapped, so it is rejected.
                        return false;
                    }else {
                       return false;
                    }
                }
                else
                {
                    logger.debug("..........user not found.........");
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            logger.trace("" + e);

            // Network, parsing or registry failures all report the user as not valid, not as an
            // error to the caller.
            logger.error(" ERROR trying to get AADUser From UserName " + e.getMessage());
            return false;

        }
        finally
        {

            if (httpGet != null)
            {
                // The connection is released before the response and client are closed, and each
                // step runs even when an earlier one was never reached.
                httpGet.releaseConnection();
            }
            
            closeResponse(result);
            closeHttpClient(httpclient);
        }
    }

    /**
     * Reads the body as a JSON array of group objects and keeps the lower-cased profile name of
     * each group whose id also appears in the list from getGroupNamesFromApp. For
     * [{id:"g1",profile:{name:"Sales"}},{id:"g2",profile:{name:"HR"}}] and an app list ["g1"], the
     * result is ["sales"]. On any error the names collected so far are returned, often an empty
     * list.
     */
    public static List<String> extractGroupNames(String responseBody,IdentityProviderSettings aadCredentials1)
    {
        ObjectMapper mapper = new ObjectMapper();
        List<String> groupNames = new ArrayList<>();
        try
        {
            JsonNode root = mapper.readTree(responseBody);
            // The app list is fetched once per call, before the loop, and is compared against
            // group ids.
            List<String> groupIdsFromApp = getGroupNamesFromApp(
                    aadCredentials1.getTenentId(), aadCredentials1.getApiToken(),
                    aadCredentials1.getClientId());
            for (JsonNode groupNode : root)
            {
                JsonNode nameNode = groupNode.path("profile").path("name");
                String groupId = groupNode.path("id").asText();
                // A group without an id or without a profile name is skipped, even when the app
                // list would allow it.
                if (!StringUtils.isEmpty(groupId) && groupIdsFromApp.contains(groupId)
                        && !nameNode.isMissingNode())
                {
                    groupNames.add(nameNode.asText().toLowerCase());
                }
            }
        }
        catch (JsonMappingException e)
        {
            // JsonMappingException extends JsonProcessingException, so the catches must run from
            // most to least specific; all three only log.
            logger.error("error to get groupNames..." + e);
        }
        catch (JsonProcessingException e)
        {
            logger.error("error to get groupNames..." + e);
        }
        catch (Exception e)
        {
            logger.error("error to get groupNames..." + e);
        }
        return groupNames;
    }
    
    /**
     * Returns every element's id in array order; path().asText() yields an empty string when an
     * element has no id, so the list length always equals the array length. Bad JSON is thrown to
     * the caller, unlike extractGroupNames.
     */
    public static List<String> extractGroupIDs(String responseBody) throws Exception
    {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(responseBody);
        List<String> groupIds = new ArrayList<>();
        for (JsonNode groupNode : root)
        {
            String groupId = groupNode.path("id").asText();
            groupIds.add(groupId);

        }
        return groupIds;
    }

    /**
     * Requests the groups of userId from the users/{userId}/groups path on the tenant host, using
     * the stored API token in an SSWS authorization header. Only a 200 reply with a non-empty body
     * is parsed into names; any other status, or any exception, gives an empty list.
     */
    public List<String> getoktaGroupNamesfromUserId(int cloudId,
            IdentityProviderSettings aadCredentials1, String userId)
    {
        StringBuilder responseString = new StringBuilder();
        CloseableHttpClient httpclient = null;
        HttpGet httpGet = null;
        CloseableHttpResponse result = null;
        List<String> groupNames = new ArrayList<>();
        try
        {
            String tenantID = aadCredentials1.getTenentId();
            String clientId = aadCredentials1.getClientId();
            String clientSecret = aadCredentials1.getSecretKey();
            String url = "https://" + tenantID + "/api/v1/users/" + userId + "/groups";
            logger.debug("url to get groups info" + url);
            // The proxy choice follows the same rule as in isAADUserValid: the record decides
            // whether to use a proxy, and the registry gives host and port.
            Proxy proxy = settingsDao.getProxy(cloudId);
            if (proxy == null && (StringUtils.isEmpty(registry.get(cloudId).getProxyHost())
                    || StringUtils.isEmpty(registry.get(cloudId).getProxyPort())))
            {
                httpclient = HttpClients.custom().build();
            }
            else
            {
                logger.debug("host :" + registry.get(cloudId).getProxyHost());
                logger.debug("port :" + registry.get(cloudId).getProxyPort());
                HttpHost proxyval = new HttpHost(registry.get(cloudId).getProxyHost(),
                        registry.get(cloudId).getProxyPort(), "http");
                DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
                httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
            }
            httpGet = new HttpGet(url);
            httpGet.setHeader(HttpHeaders.AUTHORIZATION, "SSWS " + aadCredentials1.getApiToken());
            httpGet.addHeader("Accept", "application/json");

            result = httpclient.execute(httpGet);
            int httpResponseCode = result.getStatusLine().getStatusCode();

            logger.debug("Status code ..." + httpResponseCode);
            HttpEntity entity = result.getEntity();

            String responseBody = null;
            if (entity != null)
            {
            	// The body is read before the status is checked, so the entity is consumed for
            	// every response before the connection is released.
            	responseBody = EntityUtils.toString(entity);
            }
            if (httpResponseCode == 200)
            {
            	if(!StringUtils.isEmpty(responseBody)) {
            	// The returned names are lower-cased and already filtered to groups the app also
            	// returns.
            	groupNames = extractGroupNames(responseBody, aadCredentials1);
            	}
            }
        }
        catch (Exception e)
        {
            logger.error(" Exception  :" + e);
            logger.debug(" Exception  :" + e.getMessage());
            // Returning from the catch still runs the finally block, so the client and response
            // are closed on failure too.
            return groupNames;

        }
        finally
        {

            if (httpGet != null)
            {
                httpGet.releaseConnection();
            }
            
            closeResponse(result);
            closeHttpClient(httpclient);

        }
        return groupNames;
    }
}
