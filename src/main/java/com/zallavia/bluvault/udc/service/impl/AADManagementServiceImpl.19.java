/*
 * Reads directory data from an Okta-style REST API with an SSWS API token: the users of a group,
 * the group IDs assigned to an app, and a group's ID by name. The instance method picks a direct
 * or proxied HTTP client from per-cloud settings, parses the JSON reply with Jackson and maps each
 * user's profile into an OktaUserElement. The two static helpers always use a default client with
 * no proxy. Every method logs failures instead of throwing: the user lookup returns whatever list
 * it has built, and the static lookups return null.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.OktaUserElement;
import com.zallavia.pcbd.dao.SettingsDao;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.Proxy;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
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
import org.springframework.util.StringUtils;

public class AADManagementServiceImpl extends UserValidateService implements AADManagementService {

	private static Logger logger = LogManager.getLogger(AADManagementServiceImpl.class);
	
    private SettingsDao settingsDao;
	
	@Autowired
	CloudConfigRegistry registry;

	@Override
	public List<OktaUserElement> getUsersFromOktagroup(int cloudId, IdentityProviderSettings aadCredentials,
			String groupID) {


		StringBuilder sb = new StringBuilder();
		CloseableHttpClient httpclient = null;
		HttpGet httpGet = null;
		CloseableHttpResponse result = null;
		String tenantID = aadCredentials.getTenentId();
		String clientID = aadCredentials.getClientId();
		String clientSecret = aadCredentials.getSecretKey();
		// Returned in every case, so it is empty on a non-200 status, an empty body or an early
		// exception.
		List<OktaUserElement> oktaUserElements = new ArrayList<>();
		try {

			// https://{tenantId}/api/v1/groups/{groupID}/users
			String url = "https://" + tenantID + "/api/v1/groups/" + groupID + "/users";

			logger.debug("url to get user in group" + url);
			
			Proxy proxy = settingsDao.getProxy(cloudId);
			
			// A direct client is built only when no stored Proxy exists and the registry's host or
			// port is empty. In every other case, including when a stored Proxy exists, the route
			// uses the registry's host and port with the http scheme.
			if(proxy == null && (StringUtils.isEmpty(registry.get(cloudId).getProxyHost())||StringUtils.isEmpty(registry.get(cloudId).getProxyPort()))) {
				httpclient = HttpClients.custom().build();
			}else {

				logger.debug("host :"+registry.get(cloudId).getProxyHost());
				logger.debug("port :"+registry.get(cloudId).getProxyPort());
				HttpHost proxyval = new HttpHost(registry.get(cloudId).getProxyHost(), registry.get(cloudId).getProxyPort(), "http");
				DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
				httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
			}

			httpGet = new HttpGet(url);

			// The request is authorised only by the API token; the tenant ID supplies the host and
			// no client ID or secret is sent.
			httpGet.setHeader("Authorization", "SSWS " + aadCredentials.getApiToken());
			httpGet.addHeader("Accept", "application/json");
			result = httpclient.execute(httpGet);
			int httpResponseCode = result.getStatusLine().getStatusCode();
			
			logger.debug("Status code ..." + httpResponseCode);

			HttpEntity entity = result.getEntity();

			// The body is read before the status check, so the entity is consumed on error replies
			// as well.
			String responseBody = null;
			if (entity != null) {
				responseBody = EntityUtils.toString(entity);
			}
			
			if (httpResponseCode == 200) {
				
				if(!StringUtils.isEmpty(responseBody)) {
					
					ObjectMapper mapper = new ObjectMapper();
					JsonNode root = mapper.readTree(responseBody);
					List<String> userIdList = new ArrayList<>();
					logger.debug("Users in group ID ");

					// Each element of the root JSON node is treated as one user, and only its
					// profile node is mapped.
					for (JsonNode user : root) {
						JsonNode profile = user.path("profile");
						String userName =user.path("profile").path("login").asText();
						String firstName =user.path("profile").path("firstName").asText();
						String lastName =user.path("profile").path("lastName").asText();
						// If mapping a profile throws, the catch below ends the loop; users added
						// before that point are still returned.
						OktaUserElement oktaUserElement=mapper.treeToValue(profile, OktaUserElement.class);
						oktaUserElements.add(oktaUserElement);
						
					}
				}
			
			}
		} catch (Exception e) {
			// Errors are logged, not rethrown, so callers cannot tell a failure from a group with
			// no users.
			logger.error(" Exception  :" + e);
			logger.debug(" Exception  :" + e.getMessage());
		} finally {
			// Cleanup runs in the order connection release, response close, then client close, and
			// it runs on both success and failure.
			if (httpGet != null) {
				httpGet.releaseConnection();
			}
			closeResponse(result);
			closeHttpClient(httpclient);
		}
		return oktaUserElements;
	}
	
	/**
	 * Static, so it uses a default client with no proxy settings from the registry. It returns
	 * null on a non-200 status, an empty body or any exception; otherwise it returns the result of
	 * extractGroupIDs.
	 */
	public static List<String> getGroupNamesFromApp(String oktaDomain, String apiToken, String appId) {
	    String url = "https://" + oktaDomain + "/api/v1/apps/" + appId + "/groups";

	    CloseableHttpClient client = HttpClients.createDefault();
	    HttpGet request = new HttpGet(url);
	 
	    request.setHeader("Authorization", "SSWS " + apiToken);
	    request.setHeader("Accept", "application/json");
	    logger.debug("url............"+ url);

	    try {
	        CloseableHttpResponse response = client.execute(request);
	        int httpResponseCode = response.getStatusLine().getStatusCode();
	        logger.debug("httpResponseCode............" + httpResponseCode);
	        // Returns null rather than an empty list, so callers must check for null.
	        if (httpResponseCode != 200) {
	            return null; 
	        }
	        
	        String responseBody = EntityUtils.toString(response.getEntity());
	        
	        if (StringUtils.isEmpty(responseBody)) {
	            return null;
	        }
	        
	        List<String> groupIds = extractGroupIDs(responseBody);
	        return groupIds;
	    } catch (IOException e) {
	    	logger.error("Error to get okta GroupID:", e);
	        return null;
	    } catch (Exception e) {
	    	logger.error("Error to get okta GroupID:", e);
	        return null;
	    }
	}

	public static String getOktaGroupIdByGroupName(String oktaDomain, String apiToken, String groupName) {
	    // Encodes as form data in UTF-8, so "Sales Team" becomes "Sales+Team" in the query.
	    String encodedName = URLEncoder.encode(groupName, StandardCharsets.UTF_8);
	    String url =	"https://" + oktaDomain +"/api/v1/groups?q=" +encodedName;

	    CloseableHttpClient client = HttpClients.createDefault();
	    HttpGet request = new HttpGet(url);
	    request.setHeader("Authorization", "SSWS " + apiToken);
	    request.setHeader("Accept", "application/json");
	    logger.debug("url............"+ url);
	    try {
	        CloseableHttpResponse response = client.execute(request);
	        int httpResponseCode = response.getStatusLine().getStatusCode();
	        
	        if (httpResponseCode == 200) {
	            String responseBody = EntityUtils.toString(response.getEntity());
	            ObjectMapper mapper = new ObjectMapper();
	            JsonNode groups = mapper.readTree(responseBody);
	            
	            if (groups != null) {
	                // the search is a prefix match, so pick the group whose name matches exactly
	                Iterator<JsonNode> iterator = groups.iterator();
	                while (iterator.hasNext()) {
	                    JsonNode group = iterator.next();
	                    String name = group.path("profile").path("name").asText();
	                    // Compares names without regard to case, and the first match wins. For
	                    // example, if q=Sales returns "Sales EU" and "sales", the ID of "sales" is
	                    // returned.
	                    if (name.equalsIgnoreCase(groupName)) {
	                        return group.path("id").asText();
	                    }
	                }
	            }
	        }
	    } catch (IOException e) {
	    	logger.error("Error to get okta GroupID:", e);
	    } catch (Exception e) {
	    	logger.error("Error to get okta GroupID:", e);
	    }

	    // Reached on a non-200 status, when no name matches exactly, or after a logged exception.
	    return null;
	}

}
