/*
 * Exchanges OAuth authorization codes for tokens at the Microsoft and Google token endpoints, and
 * resolves a user's Microsoft Graph group names. Both token methods follow one path: load
 * per-cloud app credentials from a DAO, copy them into an IdentityProviderSettings, build a tenant
 * list, pick a redirect URI, then post an authorization_code form and return the parsed JSON of
 * the first response that has a body. Group resolution builds a URL-encoded search over the
 * configured group mappings and queries the user's groups. When display names are missing, it
 * looks each group up by id, using a stored token if one exists and otherwise client credentials
 * per tenant. The only state shared between calls is the injected DAOs.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.paracloud.element.GraphGroupInfo;
import com.zallavia.paracloud.element.GraphResponseForMemberOf;
import com.zallavia.paracloud.element.GroupMapping;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.dao.ODBConnectorSettingDao;
import com.zallavia.pcbd.dao.SettingsDao;
import com.zallavia.pcbd.domain.AADAuthorizationToken;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.GoogleDriveSettings;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.MSAppSetting;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * The Graph and token helpers called without a qualifier (getUserGroupsFromUserToken,
 * getGroupFromIDGraph, getAADAuthorizationToken, getOkHttpClient, closeResponseEntity,
 * closeHttpClient) are not defined here and are inherited.
 */
public class AADManagementServiceImpl extends UserValidateService implements AADManagementService {

	private static Logger logger = LogManager.getLogger(AADManagementServiceImpl.class);

	private AADDao aadDao;
	
	/**
	 * Source of the Google Drive app settings read by getGoogleUserByCode.
	 */
	private SettingsDao settingsDao;
	
	/**
	 * Injected by Spring; read only for the EWS type in getMSPUserByCodeAndType.
	 */
	@Autowired
	private ODBConnectorSettingDao odbConnectorSettingDao;
	
	/**
	 * Returns lower-cased names of the user's groups that match the configured group mappings;
	 * callers must use the return value, because one branch returns a new list rather than filling
	 * groupNames.
	 */
	private List<String> getUserGroupNames(Cloud cloud,ObjectMapper mapper,IdentityProviderSettings aadCredentials,String accessToken,String searchString,String displayName,String OR,List<String> groupNames) throws JsonProcessingException, JsonMappingException {
		for (GroupMapping mapping : aadCredentials.getGroupMapping()) {
			String groupName = mapping.getGroupName();
			if (StringUtils.isEmpty(groupName)) {
			    continue;
			}
			// Appends OR before each term and only then switches OR to an encoded " OR ", so the
			// first term gets whatever separator the caller passed. With groups A and B and OR
			// passed as "", the result is searchString + %22 + displayName + A%22%20OR%20%22 +
			// displayName + B%22, where %22 is an encoded quote; empty group names add nothing.
			searchString = searchString + OR;
			searchString = searchString + "%22" + displayName + groupName + "%22";
			OR="%20OR%20";
		}
		logger.debug("searchString:"+searchString);
		// An empty or null result skips parsing entirely, and groupNames comes back unchanged.
		String userGroupInfo = getUserGroupsFromUserToken(cloud.getCloudId(), accessToken, searchString);
		if (!StringUtils.isEmpty(userGroupInfo)) {
							GraphResponseForMemberOf forMemberOf = mapper.readValue(userGroupInfo, GraphResponseForMemberOf.class);
							// Parsing is kept, but names are only extracted when at least one
							// mapping has a non-empty group name.
							if (!CollectionUtils.isEmpty(aadCredentials.getGroupMapping().stream().filter(mapping -> !StringUtils.isEmpty(mapping.getGroupName())).collect(Collectors.toList()))) {
								List<GraphGroupInfo> groupInfo = forMemberOf.getGroupInfo();
								// Only the first entry is checked: if it has a display name, every
								// entry is assumed to have one and the else branch maps them
								// directly.
								if (StringUtils.isEmpty(groupInfo.get(0).getDisplayName())) {
								    // Display names missing: resolve each group by its id
								    Set<String> groupNamesSet = new HashSet<String>();
								    for (GraphGroupInfo group : groupInfo) {
								        // A stored token is fetched for every group; when one
								        // exists, the group is looked up through it, otherwise
								        // through client credentials below.
								        AADAuthorizationToken aadAuthorizationToken = getAADAuthorizationToken(1);
								        if (aadAuthorizationToken != null) {
								            logger.debug("....check group name...." + group.getId());
								            String groupStr = getGroupFromIDGraph(cloud.getCloudId(), aadAuthorizationToken.getAccess_token(), group.getId(), aadAuthorizationToken);
								            logger.debug("....empty check group name...." + groupStr);
								            if (!StringUtils.isEmpty(groupStr)) {
								                GraphGroupInfo graphGroupInfo = mapper.readValue(groupStr, GraphGroupInfo.class);
								                if (graphGroupInfo != null) {
								                    if (!StringUtils.isEmpty(graphGroupInfo.getDisplayName())) {
								                        groupNamesSet.add(graphGroupInfo.getDisplayName().toLowerCase());
								                        logger.debug("..EXISTINGGROUPS...." + graphGroupInfo.getDisplayName().toLowerCase());
								                    }
								                }
								            }
								        } else {
								            logger.debug("....check group name...." + group.getId());
								            // Builds the tenant list like the token methods do:
								            // the configured tenants if any, else the single
								            // tenant id.
								            List<String> tenants = new ArrayList<>();
								            if (!CollectionUtils.isEmpty(aadCredentials.getTenants())) {
								                tenants.addAll(aadCredentials.getTenants());
								            } else {
								                tenants.add(aadCredentials.getTenentId());
								            }
								            for (String tenantId : tenants) {
								                // Every tenant is queried and each hit adds its
								                // name; the set collapses a group found in several
								                // tenants to one lower-cased name.
								                String groupStr = getGroupIdIfExists(cloud.getCloudId(), group.getId(), aadCredentials.getClientId(), aadCredentials.getSecretKey(), tenantId);
								                logger.debug("....empty check group name...." + groupStr);
								                if (!StringUtils.isEmpty(groupStr)) {
								                    GraphGroupInfo graphGroupInfo = mapper.readValue(groupStr, GraphGroupInfo.class);
								                    if (graphGroupInfo != null) {
								                        if (!StringUtils.isEmpty(graphGroupInfo.getDisplayName())) {
								                            groupNamesSet.add(graphGroupInfo.getDisplayName().toLowerCase());
								                            logger.debug("..EXISTINGGROUPS...." + graphGroupInfo.getDisplayName().toLowerCase());
								                        }
								                    }
								                }
								            }
								        }
								    }
								    // Mutates the caller's list, so names already in it are kept
								    // and new ones appended, possibly duplicating existing
								    // entries.
								    groupNames.addAll(groupNamesSet);
								} else {
									// Rebinds the local variable to a new list, leaving the
									// caller's groupNames untouched; the previous contents are not
									// included.
									groupNames = groupInfo.stream().map(group -> group.getDisplayName().toLowerCase()).collect(Collectors.toList());
								}
			}
		}
		return groupNames;
	}

	/**
	 * Fetches one group's JSON from Microsoft Graph by id through a client built for the given
	 * tenant's app credentials; the empty string means not found or failed, which the caller
	 * treats as no name.
	 */
	private String getGroupIdIfExists(int cloudId, String groupId, String clientId, String secret, String tenantId) {
	    String url = "https://graph.microsoft.com/v1.0/groups/" + groupId;

	    OkHttpClient okHttpClient = getOkHttpClient(cloudId, clientId, secret, tenantId);

	    Request request = new Request.Builder()
	            .url(url)
	            .addHeader("Accept", "application/json")
	            .build();

	    // try-with-resources closes the response, and its body, on every return path.
	    try (Response resp = okHttpClient.newCall(request).execute()) {
	        int code = resp.code();
	        logger.debug("....getGroupFromIDGraph httpResponseCode code ... {}", code);
	        // A 404 returns right away as the not-found result, before the second log line.
	        if (code == 404) {
	            return "";
	        }

	        logger.debug("{}....getGroupFromIDGraph Status code ... {}", url, code);

	        // Any other non-2xx status, or a missing body, is reported the same way as a 404.
	        if (!resp.isSuccessful() || resp.body() == null) {
	            return "";
	        }

	        String body = resp.body().string();
	        logger.debug("....response from getGroupFromIDGraph... {}", body);
	        return body;

	    } catch (Exception e) {
	        logger.error("getGroupFromIDGraph (OkHttp) error", e);
	        return "";
	    }
	}

	/**
	 * Redeems an authorization code at the Microsoft token endpoint using the app credentials
	 * selected by type (AAD, EWS or MSAPP). It returns the parsed JSON body, or null when
	 * credentials are missing, no body arrives, or an exception occurs. Any other type yields
	 * null.
	 */
	@Override
	public JSONObject getMSPUserByCodeAndType(String code, Cloud cloud, boolean callFromPortal,
			String redirectUrlFromHeader, String accessToken, String type, String resource) {

		logger.info("Request started for cloudId={} and type={}", cloud.getCloudId(), type);

		JSONObject tokenResponse = null;
		CloseableHttpResponse response = null;
		HttpPost httppost = null;
		CloseableHttpClient httpclient = null;

		int cloudId = cloud.getCloudId();
		IdentityProviderSettings aadCredentials = null;

		/*
		 * ================= Load Identity Provider Settings =================
		 */
		if ("AAD".equalsIgnoreCase(type)) {
			logger.debug("type={}", type);
			// AAD settings come already shaped as IdentityProviderSettings, so they keep their
			// stored group mappings.
			aadCredentials = aadDao.getAADCredentials(cloudId);

		} else if ("EWS".equalsIgnoreCase(type)) {
			logger.debug("type={}", type);
			EWSAppSetting ewsAppSetting = odbConnectorSettingDao.getEwsAppSettingDetail(cloudId);
			if (ewsAppSetting != null) {
				aadCredentials = new IdentityProviderSettings();
				// copyProperties only copies properties whose names match, so the tenant id,
				// client id and secret are set explicitly from the differently named getters. The
				// group mapping is reset to an empty list.
				BeanUtils.copyProperties(ewsAppSetting, aadCredentials);
				aadCredentials.setTenentId(ewsAppSetting.getTenantId());
				aadCredentials.setClientId(ewsAppSetting.getClientId());
				aadCredentials.setSecretKey(ewsAppSetting.getClientSecretKey());
				aadCredentials.setGroupMapping(new ArrayList<>());
			}

		} else if ("MSAPP".equalsIgnoreCase(type)) {
			logger.debug("type={}", type);
			MSAppSetting msAppSetting = aadDao.getMSAppSettingsDetails(cloudId);
			if (msAppSetting != null) {
				aadCredentials = new IdentityProviderSettings();
				BeanUtils.copyProperties(msAppSetting, aadCredentials);
				aadCredentials.setTenentId(msAppSetting.getTenantId());
				aadCredentials.setClientId(msAppSetting.getClientId());
				aadCredentials.setSecretKey(msAppSetting.getClientSecretKey());
				aadCredentials.setGroupMapping(new ArrayList<>());
			}
		}

		// Reached for an unknown type or when the selected DAO returned nothing.
		if (aadCredentials == null) {
			logger.warn("Credentials not found for cloudId={} and type={}", cloudId, type);
			return null;
		}

		/*
		 * ================= Resolve Tenants =================
		 */
		List<String> tenants = new ArrayList<>();
		// The multi-tenant flag must equal 1 to use the tenant list; any other value uses only the
		// single tenant id, as does an empty tenant list.
		if (cloud.getMultiTenantAADEnabled() == 1) {
			if (!CollectionUtils.isEmpty(aadCredentials.getTenants())) {
				tenants.addAll(aadCredentials.getTenants());
			} else {
				tenants.add(aadCredentials.getTenentId());
			}
		} else {
			tenants.add(aadCredentials.getTenentId());
		}

		if (CollectionUtils.isEmpty(tenants)) {
			logger.warn("No tenant configured for cloudId={}", cloudId);
			return null;
		}

		logger.debug("Tenants resolved for count={}", tenants.size());

		/*
		 * ================= Resolve Redirect URL =================
		 */
		String redirectURI = aadCredentials.getEndpointRedirectURI();

		// A portal call prefers the redirect URL from the header and falls back to the portal
		// redirect URI; otherwise the endpoint redirect URI is used. This must match the URI used
		// when the code was issued.
		if (callFromPortal) {
			redirectURI = StringUtils.isEmpty(redirectUrlFromHeader) ? aadCredentials.getPortalRedirectURI()
					: redirectUrlFromHeader;
		}

		logger.debug("Redirect URI resolved for uri={}", redirectURI);

		/*
		 * ================= Token Exchange =================
		 */
		try {
			for (String tenantId : tenants) {

				logger.debug("Processing tenant for tenantId={}", tenantId);

				// The URL is the common endpoint regardless of tenantId, so each tenant pass posts
				// the identical request; tenantId only appears in logs.
				String loginUrl = "https://login.microsoftonline.com/common/oauth2/token";

				// A new client and post are created on every pass, and the finally block releases
				// only the last ones.
				httpclient = HttpClients.custom().build();
				httppost = new HttpPost(loginUrl);

				logger.debug(loginUrl);

				List<NameValuePair> params = new ArrayList<>();
				params.add(new BasicNameValuePair("grant_type", "authorization_code"));
				logger.debug("grant_type = {}", "authorization_code");

				params.add(new BasicNameValuePair("client_id", aadCredentials.getClientId()));
				logger.debug("client_id = {}", aadCredentials.getClientId());

				params.add(new BasicNameValuePair("client_secret", aadCredentials.getSecretKey()));
				// The secret is masked in the log, while the client id and code are logged in
				// clear.
				logger.debug("client_secret = {}", "****");

				params.add(new BasicNameValuePair("code", code));
				logger.debug("code = {}", code);

				params.add(new BasicNameValuePair("redirect_uri", redirectURI));
				logger.debug("redirect_uri = {}", redirectURI);

				// The resource field names the API the issued token is for, as the v1 token
				// endpoint expects.
				params.add(new BasicNameValuePair("resource", resource));
				logger.debug("resource = {}", resource);

				httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");

				response = httpclient.execute(httppost);

				int status = response.getStatusLine().getStatusCode();
				logger.info("Token endpoint response status={} for tenantId={}", status, tenantId);

				HttpEntity entity = response.getEntity();

				// Any response with a body is returned at once, whatever the status, so an error
				// reply from the endpoint comes back as its JSON rather than as null.
				if (entity != null) {
					try (InputStream instream = entity.getContent()) {
						String responseBody = IOUtils.toString(instream, "UTF-8");
						tokenResponse = new JSONObject(responseBody);
						logger.info("Raw token response received for tenantId={}, status={}", tenantId,
        status);
					}
					return tokenResponse;
				} else {
					logger.warn("Empty response entity for tenantId={}", tenantId);
				}
			}

		} catch (Exception e) {
			// Failures are swallowed: a body that is not JSON, or a network error, leaves
			// tokenResponse null, and null is returned.
			logger.error("Exception while processing for cloudId={}", cloudId, e);
		} finally {
			// Runs even after the return inside the loop, so the returned JSON is built before the
			// connection is released and the response and client closed.
			if (httppost != null) {
				httppost.releaseConnection();
			}
			closeResponseEntity(response);
			closeHttpClient(httpclient);
		}

		// Reached only if every tenant pass had no entity or an exception occurred.
		return tokenResponse;
	}
	
	/**
	 * Redeems an authorization code at the Google token endpoint with the cloud's Google Drive
	 * client id and secret. It returns the parsed JSON body, or null when no settings exist, no
	 * body arrives, or an exception occurs.
	 */
	@Override
	public JSONObject getGoogleUserByCode(String code, Cloud cloud, String redirectUrlFromHeader) {

	    logger.info("Request started for cloudId={}", cloud.getCloudId());

	    JSONObject tokenResponse = null;
	    CloseableHttpResponse response = null;
	    HttpPost httppost = null;
	    CloseableHttpClient httpclient = null;

	    int cloudId = cloud.getCloudId();
	    IdentityProviderSettings aadCredentials = null;

	    /* ================= Load Identity Provider Settings ================= */
	 
	        GoogleDriveSettings googleDriveSettings = settingsDao.getGoogleDriveSettings(cloudId);
	        // Besides the explicit client id and secret, the tenant id and tenants are filled only
	        // if copyProperties finds matching property names, so the tenant list may hold a
	        // single null entry.
	        if (googleDriveSettings != null) {
	            aadCredentials = new IdentityProviderSettings();
	            BeanUtils.copyProperties(googleDriveSettings, aadCredentials);
	            aadCredentials.setClientId(googleDriveSettings.getClientId());
	            aadCredentials.setSecretKey(googleDriveSettings.getClientSecretKey());
	            aadCredentials.setGroupMapping(new ArrayList<>());
	        }
	 
	    if (aadCredentials == null) {
	        logger.warn("Credentials not found for cloudId={}", cloudId);
	        return null;
	    }

	    /* ================= Resolve Tenants ================= */
	    List<String> tenants = new ArrayList<>();
	    // The tenant list only controls how many identical attempts are made; the Google request
	    // never uses tenantId.
	    if (cloud.getMultiTenantAADEnabled() == 1) {
	        if (!CollectionUtils.isEmpty(aadCredentials.getTenants())) {
	            tenants.addAll(aadCredentials.getTenants());
	        } else {
	            tenants.add(aadCredentials.getTenentId());
	        }
	    } else {
	        tenants.add(aadCredentials.getTenentId());
	    }

	    if (CollectionUtils.isEmpty(tenants)) {
	        logger.warn("No tenant configured for cloudId={}", cloudId);
	        return null;
	    }

	    logger.debug("Tenants resolved for count={}", tenants.size());

	    /* ================= Resolve Redirect URL ================= */
	    String redirectURI = redirectUrlFromHeader;
	    // The header value is used as is, with no stored fallback, so a missing header sends a
	    // null redirect_uri.
	    logger.debug("Redirect URI resolved for uri={}", redirectURI);

	    /* ================= Token Exchange ================= */
	    try {
	        for (String tenantId : tenants) {

	            logger.debug("Processing tenant for tenantId={}", tenantId);

	            // Unlike the Microsoft path, no resource field is sent.
	            String loginUrl = "https://accounts.google.com/o/oauth2/token";

	            httpclient = HttpClients.custom().build();
	            httppost = new HttpPost(loginUrl);

	            logger.debug(loginUrl);

	            List<NameValuePair> params = new ArrayList<>();
	            params.add(new BasicNameValuePair("grant_type", "authorization_code"));
	            logger.debug("grant_type = {}", "authorization_code");

	            params.add(new BasicNameValuePair("client_id", aadCredentials.getClientId()));
	            logger.debug("client_id = {}", aadCredentials.getClientId());

	            params.add(new BasicNameValuePair("client_secret", aadCredentials.getSecretKey()));
	            logger.debug("client_secret = {}", "****");

	            params.add(new BasicNameValuePair("code", code));
	            logger.debug("code = {}", code);

	            params.add(new BasicNameValuePair("redirect_uri", redirectURI));
	            logger.debug("redirect_uri = {}", redirectURI);

	            httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
	            httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");

	            response = httpclient.execute(httppost);

	            int status = response.getStatusLine().getStatusCode();
	            logger.info("Token endpoint response status={} for tenantId={}", status, tenantId);

	            HttpEntity entity = response.getEntity();

	            if (entity != null) {
	                try (InputStream instream = entity.getContent()) {
	                    String responseBody = IOUtils.toString(instream, "UTF-8");
	                    tokenResponse = new JSONObject(responseBody);
	                    logger.info("Raw token response received for tenantId={}, status={}", tenantId,
        status);
	                }
	                // Returns the first body received, even for an error status; the finally block
	                // still releases and closes the last request.
	                return tokenResponse;
	            } else {
	                logger.warn("Empty response entity for tenantId={}", tenantId);
	            }
	        }

	    } catch (Exception e) {
	        logger.error("Exception while processing for cloudId={}", cloudId, e);
	    } finally {
	        if (httppost != null) {
	            httppost.releaseConnection();
	        }
	        closeResponseEntity(response);
	        closeHttpClient(httpclient);
	    }

	    // Null here unless an exception hit after tokenResponse was already assigned.
	    return tokenResponse;
	}

}
