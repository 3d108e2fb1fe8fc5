/*
 * Looks up Azure AD users and group memberships through Microsoft Graph for one cloud. Client
 * credentials and tenant lists come from aadDao, and proxy settings come from the cloud registry
 * and settingsDao. User lookups try each configured tenant in order and keep the first tenant
 * where getNewAADUserFromUserName returns a user. getOkHttpClient builds the token-authenticated
 * OkHttp client that the member-of and newer group-member fetchers reuse for every page, while
 * getGroupMembersInfo sends a stored bearer token through Apache HttpClient. All three fetchers
 * follow @odata.nextLink page by page in a do-while loop that also allows a few retries after
 * exceptions.
 */
package com.zallavia.bluvault.udc.service.impl;
import com.azure.core.http.ProxyOptions;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.AADUserNamesList;
import com.zallavia.paracloud.element.GraphGroupInfo;
import com.zallavia.paracloud.element.GraphResponseForMemberOf;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.dao.SettingsDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AADAuthorizationToken;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.Proxy;
import com.zallavia.pcbd.domain.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class AADManagementServiceImpl extends UserValidateService implements AADManagementService {

	private static Logger logger = LogManager.getLogger(AADManagementServiceImpl.class);

	private AADDao aadDao;

	private UserDao userDao;

	private SettingsDao settingsDao;

	/**
	 * Per-cloud configuration keyed by cloudId. Only the proxy host, port, user name and password
	 * are read from it here, and registry.get is called again at each use rather than cached in a
	 * local.
	 */
	@Autowired
	CloudConfigRegistry registry;

	/**
	 * @function : This function get OkHttpGraphClient, routed through the
	 *           configured proxy when one is set
	 */

	public OkHttpClient getOkHttpClient(int cloudId, String clientId, String secret, String tenantId) {

		// Both branches below use the same public Azure AD authority host; only the proxy wiring
		// differs.
		String authorityHost = "https://login.microsoftonline.com";

		OkHttpClient httpClient = null;
		// The proxy branch is taken only when the registry has a non-empty proxy host and a
		// non-zero port. For example, host "" with port 8080, or any host with port 0, gives a
		// direct client.
		if (StringUtils.isEmpty(registry.get(cloudId).getProxyHost()) || registry.get(cloudId).getProxyPort() == 0) {

			ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder().clientId(clientId)

					.clientSecret(secret).tenantId(tenantId)

					.authorityHost(authorityHost)

					.build();

			// The ".default" scope asks for whatever application permissions have been granted to
			// this client in the tenant, so no individual Graph scopes are listed.
			List<String> scopes = new ArrayList<>();
			scopes.add("https://graph.microsoft.com/.default");

			final TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential);

			// The Graph httpcore default client adds an interceptor that gets a token from the
			// credential and sets the Authorization header on each request, so callers build
			// requests without any auth header.
			httpClient = com.microsoft.graph.httpcore.HttpClients.createDefault(tokenCredAuthProvider).newBuilder()
					.build();

		} else {

			// OkHttp calls this authenticator when the proxy answers with an authentication
			// challenge. The user name and password are read from the registry at that moment, not
			// when the client is built.
			Authenticator proxyAuthenticator = new Authenticator() {
				@Override
				public Request authenticate(Route route, Response response) throws IOException {
					String credential = Credentials.basic(registry.get(cloudId).getProxyUserName(),
							registry.get(cloudId).getProxyPassword());
					return response.request().newBuilder().header("Proxy-Authorization", credential).build();
				}
			};

			// ProxyOptions routes the credential's token requests to the login host through the
			// proxy. The OkHttp proxy set further down covers the Graph calls themselves, so both
			// legs need the same host and port.
			ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP,
					new InetSocketAddress(registry.get(cloudId).getProxyHost(), registry.get(cloudId).getProxyPort()));

			ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder().clientId(clientId)

					.clientSecret(secret).tenantId(tenantId).proxyOptions(proxyOptions)

					.authorityHost(authorityHost)

					.build();

			List<String> scopes = new ArrayList<>();
			scopes.add("https://graph.microsoft.com/.default");

			final TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential);

			// Graph calls go through the same HTTP proxy, and the authenticator above answers its
			// challenges with basic credentials.
			httpClient = com.microsoft.graph.httpcore.HttpClients.createDefault(tokenCredAuthProvider).newBuilder()
					.proxy(new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(
							registry.get(cloudId).getProxyHost(), registry.get(cloudId).getProxyPort())))
					.proxyAuthenticator(proxyAuthenticator).build();
		}

		return httpClient;

	}

	/**
	 * @function : This function get GraphClient
	 */

	public GraphServiceClient<Request> getGraphClient(String clientId, String secret, String tenantId) {

		// Unlike getOkHttpClient, this builds a GraphServiceClient with no proxy and no cloudId,
		// so it reaches the login and Graph hosts directly.
		String authorityHost = "https://login.microsoftonline.com";

		ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder().clientId(clientId)

				.clientSecret(secret).tenantId(tenantId)

				.authorityHost(authorityHost)

				.build();

		List<String> scopes = new ArrayList<>();
		scopes.add("https://graph.microsoft.com/.default");

		final TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
				clientSecretCredential);

		GraphServiceClient<Request> graphClient = GraphServiceClient.builder()

				.authenticationProvider(tokenCredAuthProvider)

				.buildClient();

		return graphClient;

	}

	/*
	 * This function will try to get tenant id for the given user using aad graph
	 * implementaion
	 */
	@Override
	public String getTenantIdForGraphAADUsersFromUserNames(Cloud cloud, String userName) {
		// Stays empty when the user is found in none of the tenants, so callers get "" rather than
		// null for a miss.
		String tenantId = "";
		IdentityProviderSettings aadCredentials = aadDao.getAADCredentials(cloud.getCloudId());

		List<String> tenants = new ArrayList<>();
		// Multi-tenant mode (flag 1) with a non-empty tenants list checks every listed tenant.
		// Otherwise only the single tenentId is checked, for example when the flag is 0, or when
		// the flag is 1 but the list is empty.
		if (cloud.getMultiTenantAADEnabled() == 1) {
			// for multitenant--->we get multiple tenants
			if (!CollectionUtils.isEmpty(aadCredentials.getTenants())) {
				// for 2 + tenant scenario--1
				tenants.addAll(aadCredentials.getTenants());
			} else {
				// for prod--1 tenant scenario--1
				tenants.add(aadCredentials.getTenentId());
			}
		} else {
			// single tenant--1
			tenants.add(aadCredentials.getTenentId());
		}

		/*
		 * this logic is loop the tenant and check if user exists in the given tenant or
		 * not
		 */
		for (String tenantIdval : tenants) {
			logger.debug(userName + "...checking in tenant..." + tenantIdval);
			// The first tenant that returns a non-null user wins and the loop stops, so the order
			// of the tenants list decides ties.
			AADUserElement aadUser = getNewAADUserFromUserName(cloud.getCloudId(), userName,
					aadCredentials.getClientId(), aadCredentials.getSecretKey(), tenantIdval);
			if (null != aadUser) {
				tenantId = tenantIdval;
				break;
			}
		}
		logger.debug("...user exists in ..." + tenantId);
		return tenantId;
	}

	/*
	 * This is a method used to get user group details used to futher check
	 * organization iD
	 */
	private List<String> getNewAADUserGroupInfo(int cloudId, String userName, String clientId, String secret,
			String tenantId) {
		// Holds the text of one page. It is reset after each successful page so the next page
		// parses on its own.
		StringBuilder responseStr = new StringBuilder();
		// The list keeps duplicates across pages and is what gets returned. The set is only
		// written to the debug log.
		List<String> userMemeberOf = new ArrayList<String>();
		Set<String> userMemeberOfSet = new HashSet<String>();
		boolean retry = false;
		int retryCount = 0;
		CloseableHttpClient httpclient = null;
		HttpGet httpGet = null;
		CloseableHttpResponse result = null;
		ObjectMapper mapper = new ObjectMapper();
		// https://graph.microsoft.com/v1.0//users/{id | user-email}/memberOf
		String url = "https://graph.microsoft.com/v1.0//users/" + userName + "/memberOf";
		boolean isSkipTokenAvailable = false;

		// The client is built once, outside the loop, so every page and retry uses the same
		// credential and proxy setup.
		OkHttpClient okHttpClient = getOkHttpClient(cloudId, clientId, secret, tenantId);

		// The loop condition groups as (retry && retryCount < 2) || isSkipTokenAvailable. For
		// example, an exception on the first pass sets retryCount to 1 and loops again, and a
		// second exception makes it 2 and ends the retries.
		do {
		
				try {
					// Unknown properties are ignored so that extra Graph fields do not make
					// readValue throw.
					mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
					logger.debug(".....url...." + url);
					final String STAGING_BASE = url;

					// httpBuilder is used to allow adding query params to url
					HttpUrl.Builder httpBuilder = HttpUrl.parse(STAGING_BASE).newBuilder();

					Request request = new Request.Builder().url(httpBuilder.build()).build();
					
					Response response = okHttpClient.newCall(request).execute();
					int httpResponseCode = response.code();
					logger.debug(userName + "..........getAADUserFromUserName ........response code ......... "
							+ httpResponseCode);
					// A non-200 code changes no flag. On the first page this ends the loop and
					// returns an empty list.
					if (httpResponseCode == 200) {
						InputStream inputStream = response.body().byteStream();
						try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {
							String inputLine;
							while ((inputLine = in.readLine()) != null) {
								responseStr.append(inputLine);
							}
						}
						GraphResponseForMemberOf forMemberOf = mapper.readValue(responseStr.toString(),
								GraphResponseForMemberOf.class);
						if (forMemberOf != null && !CollectionUtils.isEmpty(forMemberOf.getGroupInfo())) {
							List<GraphGroupInfo> groupInfo = forMemberOf.getGroupInfo();
							// Blank display names are dropped and the rest are lower-cased, so
							// "Sales Team" is stored as "sales team".
							List<String> userMemberList = groupInfo.stream()
									.filter(group -> !StringUtils.isEmpty(group.getDisplayName()))
									.map(group -> group.getDisplayName().toLowerCase()).collect(Collectors.toList());
							userMemeberOf.addAll(userMemberList);
							userMemeberOfSet.addAll(userMemberList);
						}
						responseStr = new StringBuilder();
						if (!StringUtils.isEmpty(forMemberOf.getNextLink())) {
							logger.debug(url + ".... link available....." + forMemberOf.getNextLink());
							// A next link equal to the current URL would request the same page
							// again. The break leaves the loop and returns what has been collected
							// so far.
							if (url.equalsIgnoreCase(forMemberOf.getNextLink())) {
								logger.debug(url + ".... link available.but same...." + userMemeberOfSet);
								isSkipTokenAvailable = false;
								break;
							}
							url = forMemberOf.getNextLink();
							isSkipTokenAvailable = true;
						}

						// A page with no next link is the last one, so the list is returned here
						// straight away.
						if (StringUtils.isEmpty(forMemberOf.getNextLink())) {
							logger.debug("....no link available.....");
							isSkipTokenAvailable = false;
							return userMemeberOf;
						}

					}
				} catch (final Exception e) {
					logger.trace("" + e);
					logger.error(" ERROR trying to get getAADUserGroupInfo " + e.getMessage());
					// An exception counts as one failed attempt; the loop condition allows at most
					// two attempts through this path.
					retry = true;
					retryCount++;
				} finally {

					if (httpGet != null) {
						httpGet.releaseConnection();
					}

					this.closeResponse(result);
					this.closeHttpClient(httpclient);

				}
			

		} while (retry && retryCount < 2 || isSkipTokenAvailable);
		return userMemeberOf;
	}

	/*
	 * It is to get aad group username
	 * 
	 * @param cloud, aadUserNameList
	 * 
	 * @return aaduserlist
	 */
	@Override
	public List<AADUserElement> getGraphAADUsersFromUserNames(Cloud cloud, AADUserNamesList aadUserNameList) {
		// Credentials and tenants are loaded once for the whole batch of names rather than once
		// per user.
		int cloudId = cloud.getCloudId();
		List<AADUserElement> aadUsersList = new ArrayList<>();
		IdentityProviderSettings aadCredentials = aadDao.getAADCredentials(cloudId);
		List<String> tenants = new ArrayList<>();
		// Same tenant choice as in getTenantIdForGraphAADUsersFromUserNames: all listed tenants in
		// multi-tenant mode with a non-empty list, otherwise only tenentId.
		if (cloud.getMultiTenantAADEnabled() == 1) {
			// for multitenant--->we get multiple tenants
			if (!CollectionUtils.isEmpty(aadCredentials.getTenants())) {
				// for 2 + tenant scenario--1
				tenants.addAll(aadCredentials.getTenants());
			} else {
				// for prod--1 tenant scenario--1
				tenants.add(aadCredentials.getTenentId());
			}
		} else {
			// single tenant--1
			tenants.add(aadCredentials.getTenentId());
		}

		logger.debug("...tenants present..." + tenants.size());
		for (String userName : aadUserNameList.getAadUserNames()) {
			User user = userDao.getUserByUserNameOrAADLoginId(cloudId, userName);
			// Only names with no local user, or whose local user is a guest, are looked up in AAD.
			// Non-guest users already stored are left out of the result entirely.
			if (user == null || (user != null && user.isGuest())) {
				/*
				 * this logic is loop the tenant and check if user exists in the given tenant or
				 * not
				 */
				AADUserElement aadUser = null;
				// Stops at the first tenant that returns a user. If all tenants miss, aadUser
				// stays null and the else branch only logs.
				for (String tenantId : tenants) {
					logger.debug("...checking in tenant..." + tenantId);
					aadUser = getNewAADUserFromUserName(cloudId, userName, aadCredentials.getClientId(),
							aadCredentials.getSecretKey(), tenantId);
					if (null != aadUser) {
						break;
					}
				}
				if (aadUser != null) {

					// A user found in AAD but with an empty product type is left out of the
					// result.
					if (StringUtils.isEmpty(aadUser.getProductType())) {
						logger.debug("user is not part any group " + aadUser.getUserPrincipalName());
						// skip this user
						continue;
					}
					// The requested name replaces the AAD identity, and the principal name is
					// cleared, so each returned element is keyed by the caller's user name.
					aadUser.setUserName(userName);
					aadUser.setUserPrincipalName(null);
					aadUsersList.add(aadUser);
				} else {
					logger.debug(
							"...........User " + userName + " .........  Not found in AAD Or token expired.........");
				}
			} else {
				logger.debug("$##############################" + userName + " ........present in our db....");
			}
		}
		logger.debug("...........aadUsersList size... " + aadUsersList.size());
		return aadUsersList;
	}

	/*
	 * this service is using for get group members
	 */
	private List<String> getGroupMembersInfo(int cloudId, String groupId, AADAuthorizationToken authToken) {
		// Fetches group member ids with an already issued bearer token, sent through Apache
		// HttpClient. It can return null when the token cannot be refreshed, so callers must
		// handle null as well as an empty list.
		StringBuilder response = new StringBuilder();
		Set<String> userMemeberOfSet = new HashSet<String>();
		boolean retry = false;
		int retryCount = 0;
		CloseableHttpClient httpclient = null;
		HttpGet httpGet = null;
		CloseableHttpResponse result = null;
		ObjectMapper mapper = new ObjectMapper();
		// https://graph.microsoft.com/v1.0/groups/{group-id}/members
		String url = "https://graph.microsoft.com/v1.0/groups/" + groupId + "/members";
		boolean isSkipTokenAvailable = false;
		List<String> userMemberList = new ArrayList<String>();
		do {
			
				try {
					mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
					logger.debug(".....group members url...." + url);
					// A direct client is used only when settingsDao has no stored proxy and the
					// registry proxy fields are empty. Otherwise the request is routed through the
					// registry host and port over plain HTTP to the proxy.
					Proxy proxy = settingsDao.getProxy(cloudId);
					if (proxy == null && (StringUtils.isEmpty(registry.get(cloudId).getProxyHost())
							|| StringUtils.isEmpty(registry.get(cloudId).getProxyPort()))) {
						httpclient = HttpClients.custom().build();
					} else {
						logger.debug("host :" + registry.get(cloudId).getProxyHost());
						logger.debug("port :" + registry.get(cloudId).getProxyPort());
						HttpHost proxyval = new HttpHost(registry.get(cloudId).getProxyHost(),
								registry.get(cloudId).getProxyPort(), "http");
						DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
						// build the client
						httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
					}
					httpGet = new HttpGet(url);
					// The token is taken from the authToken passed in; this method does not fetch
					// one itself.
					httpGet.addHeader("Authorization", "Bearer " + authToken.getAccess_token());
					httpGet.addHeader("Accept", "application/json");
					result = httpclient.execute(httpGet);
					final int httpResponseCode = result.getStatusLine().getStatusCode();
					logger.debug(groupId + "..........getAADUserFromUserName ........response code ......... "
							+ httpResponseCode);
					// A 401 triggers getAccessTokenAndUpdateInDB. A null result means no new token
					// is available, and the method returns null instead of a list.
					if (httpResponseCode == 401) {
						retry = true;
						retryCount++;
						AADAuthorizationToken accessTokenAndUpdateInDB = getAccessTokenAndUpdateInDB(cloudId, authToken);
						if (null == accessTokenAndUpdateInDB) {
							logger.debug("token is expired so return");
							return null;
						}
						this.getGroupMembersInfo(cloudId, groupId, authToken);
					} else if (httpResponseCode == 200) {
						InputStream inputStream = result.getEntity().getContent();
						try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {
							String inputLine;
							while ((inputLine = in.readLine()) != null) {
								response.append(inputLine);
							}
						}
						// optString turns the "value" array back into JSON text, which is parsed
						// again below. If "value" is missing, the empty string makes the JSONArray
						// constructor throw, and the catch block treats that as a failed attempt.
						JSONObject jsonObject = new JSONObject(response.toString());
						String arr = jsonObject.optString("value");
						if (jsonObject != null) {
							logger.debug("..jsonobject....." + jsonObject.toString());
							if (!StringUtils.isEmpty(jsonObject.optString("@odata.nextLink")))
								logger.debug("..jsonobjectnext....." + jsonObject.optString("@odata.nextLink"));
						}

						logger.debug("..outputvaaaaa....." + arr);
						JSONArray jsonArray = new JSONArray(arr);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject object = (JSONObject) jsonArray.get(i);
							// org.json's get throws JSONException when the member has no mail key.
							// A JSON null comes back as JSONObject.NULL, which is not Java null,
							// so such a member still passes the check below.
							Object displayName = object.get("mail");
							logger.debug(displayName + "..objfound..." + object);

							if (displayName != null) {
								logger.debug(displayName + "..founduser..." + object);
								// Member object ids are collected, not their mail addresses.
								userMemberList.add((String) object.get("id"));
							}
						}
						String nextLink = "";

						// An empty nextLink marks the last page, so the list is returned just
						// after the buffer is reset.
						if (!StringUtils.isEmpty(jsonObject.optString("@odata.nextLink"))) {
							logger.debug("..jsonobjectnext....." + jsonObject.optString("@odata.nextLink"));
							nextLink = jsonObject.optString("@odata.nextLink");
						}
						response = new StringBuilder();
						if (!StringUtils.isEmpty(nextLink)) {
							logger.debug(url + ".... link available....." + nextLink);
							// A next link equal to the current URL ends the loop, and the members
							// gathered so far are returned after it.
							if (url.equalsIgnoreCase(nextLink)) {
								logger.debug(url + ".... link available.but same...." + userMemeberOfSet);
								isSkipTokenAvailable = false;
								break;
							}
							url = nextLink;
							isSkipTokenAvailable = true;
						}

						if (StringUtils.isEmpty(nextLink)) {
							logger.debug("....no link available.....");
							isSkipTokenAvailable = false;
							return userMemberList;
						}

					}
				} catch (final Exception e) {
					logger.trace("" + e);
					logger.error(" ERROR trying to get getAADUserGroupInfo " + e.getMessage());
					retry = true;
					retryCount++;
				} finally {

					if (httpGet != null) {
						// for aborting the http get request
						httpGet.releaseConnection();
					}

					this.closeResponse(result);
					this.closeHttpClient(httpclient);

				}
			

		} while (retry && retryCount < 2 || isSkipTokenAvailable);
		return userMemberList;
	}

	/*
	 * this service is using for get newgroup members
	 */
	private List<String> getNewGroupMembersInfo1(int cloudId, String groupId, String clientId, String secretKey,
			String tenantId) {
		// Fetches group member ids through the token-authenticated OkHttp client from
		// getOkHttpClient, so no stored token is passed in and there is no 401 refresh path.
		StringBuilder response = new StringBuilder();
		Set<String> userMemeberOfSet = new HashSet<String>();
		boolean retry = false;
		int retryCount = 0;
		CloseableHttpClient httpclient = null;
		HttpGet httpGet = null;
		CloseableHttpResponse result = null;
		ObjectMapper mapper = new ObjectMapper();
		// https://graph.microsoft.com/v1.0/groups/{group-id}/members
		String url = "https://graph.microsoft.com/v1.0/groups/" + groupId + "/members";
		boolean nextlinkAvl = false;
		String nextLink = "";
		List<String> userMemberList = new ArrayList<String>();
		// Built once before the loop, so all pages share one credential and one token acquisition
		// path.
		OkHttpClient okHttpClient = getOkHttpClient(cloudId, clientId, secretKey, tenantId);
		do {
			
				try {
					mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
					logger.debug(".....group members url...." + url);
					Proxy proxy = settingsDao.getProxy(cloudId);
					if (proxy == null && (StringUtils.isEmpty(registry.get(cloudId).getProxyHost())
							|| StringUtils.isEmpty(registry.get(cloudId).getProxyPort()))) {
						httpclient = HttpClients.custom().build();
					} else {
						logger.debug("host :" + registry.get(cloudId).getProxyHost());
						logger.debug("port :" + registry.get(cloudId).getProxyPort());
						HttpHost proxyval = new HttpHost(registry.get(cloudId).getProxyHost(),
								registry.get(cloudId).getProxyPort(), "http");
						DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
						// build the client
						httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
					}

					// No Authorization header is set here; the client's authentication interceptor
					// adds it when the call runs. The header logging below therefore shows only
					// headers set on this request, not the token.
					Request request = new Request.Builder().url(url)
							.build();
					logger.debug("method: " + request);

					Headers headers = request.headers();
					headers.forEach(header -> logger.debug("header:" + header.toString()));

					logger.debug("request..." + request.method().toString());
					logger.debug("headers:" + request.headers().names());
					

					Response responseObj = okHttpClient.newCall(request).execute();
					int httpResponseCode = responseObj.code();
					logger.debug(groupId + "..........getAADUserFromUserName ........response code ......... "
							+ httpResponseCode);
					// A non-200 code changes no flag. On the first page the loop ends and an empty
					// list is returned.
					if (httpResponseCode == 200) {
						InputStream inputStream = responseObj.body().byteStream();
						try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {
							String inputLine;
							while ((inputLine = in.readLine()) != null) {
								response.append(inputLine);
							}
						}
						JSONObject jsonObject = new JSONObject(response.toString());
						String arr = jsonObject.optString("value");
						// optString returns "" when @odata.nextLink is absent, and the isEmpty
						// check below treats that page as the last one.
						nextLink = jsonObject.optString("@odata.nextLink");
						JSONArray jsonArray = new JSONArray(arr);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject object = (JSONObject) jsonArray.get(i);
							// As in getGroupMembersInfo, a member without a mail key makes get
							// throw, which the catch counts as a retry. A JSON null mail still
							// passes the check below.
							Object displayName = object.get("mail");
							logger.debug(displayName + "..objfound..." + object);

							if (displayName != null) {
								logger.debug(displayName + "..founduser..." + object);
								userMemberList.add((String) object.get("id"));
							}
						}
						if (!StringUtils.isEmpty(nextLink)) {
							logger.debug(url + ".... link available....." + nextLink);
							// A next link that repeats the current URL ends paging, and the list
							// gathered so far is returned after the loop.
							if (url.equalsIgnoreCase(nextLink)) {
								logger.debug(url + ".... link available.but same...." + userMemeberOfSet);
								nextlinkAvl = false;
								break;
							}
							url = nextLink;
							nextlinkAvl = true;
						}

						if (StringUtils.isEmpty(nextLink)) {
							logger.debug("....no link available.....");
							nextlinkAvl = false;
							return userMemberList;
						}

					}
				} catch (final Exception e) {
					logger.trace("" + e);
					logger.error(" ERROR trying to get getAADUserGroupInfo " + e.getMessage());
					retry = true;
					retryCount++;
				} finally {

					if (httpGet != null) {
						// for aborting the http get request
						httpGet.releaseConnection();
					}

					this.closeResponse(result);
					this.closeHttpClient(httpclient);

				}
			

		} while (retry && retryCount < 2 || nextlinkAvl);
		return userMemberList;
	}

}
