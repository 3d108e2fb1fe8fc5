/*
 * Reads identity-provider credential records through aadDao and turns them into element objects
 * for callers, flagging whether the cloud still needs authorization. It also fetches user details
 * from an OIDC userinfo endpoint with a bearer token, going through a proxy when one is
 * configured, and works out which mapped group names a user belongs to across the configured
 * tenants. Proxy settings come from settingsDao first and from the per-cloud registry otherwise,
 * so settingsDao must be set before any proxy-dependent call.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.GroupMapping;
import com.zallavia.paracloud.element.IdentityProviderSettingsElement;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.dao.SettingsDao;
import com.zallavia.pcbd.domain.AADAuthorizationToken;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.Proxy;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base32;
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

public class AADManagementServiceImpl extends UserValidateService implements AADManagementService {

	private static Logger logger = LogManager.getLogger(AADManagementServiceImpl.class);

	/**
	 * Supplies credential records and per-cloud authorization tokens; every read here is keyed by
	 * cloudId.
	 */
	private AADDao aadDao;

	/**
	 * Holds the stored Proxy for each cloud; supplied through setSettingsDao.
	 */
	private SettingsDao settingsDao;

	/**
	 * Per-cloud configuration that supplies the fallback proxy host, port and credentials.
	 */
	@Autowired
	CloudConfigRegistry registry;

	// ------------------------------NEW----AAD_GRAPH----API-------------------------------------//

	private List<String> getNewAADUserMemberInfo(int cloudId, String userName,
			IdentityProviderSettings aadCredentials) {

		// A non-empty tenants list takes priority; otherwise the single tenant id is used, so the
		// loop always runs at least once.
		List<String> tenants = new ArrayList<>();
		if (!CollectionUtils.isEmpty(aadCredentials.getTenants())) {
			tenants.addAll(aadCredentials.getTenants());
		} else {
			tenants.add(aadCredentials.getTenentId());
		}

		String clientId = aadCredentials.getClientId();
		String secret = aadCredentials.getSecretKey();
		List<String> userMemeberOf = new ArrayList<>();

		for (String tenantId : tenants) {
			Set<String> groupsInDB = aadCredentials.getGroupMapping().stream().map(GroupMapping::getGroupName)
					.filter(group -> !StringUtils.isEmpty(group)).collect(Collectors.toSet());
			// The group mappings do not depend on the tenant, so this exits on the first pass with
			// an empty list when no mapping has a non-blank name.
			if (CollectionUtils.isEmpty(groupsInDB)) {
				logger.debug("Group name is empty so retun..");
				return new ArrayList<>();
			}
			// Lowercasing merges names that differ only in case, for example "Sales" and "sales"
			// become one "sales". The lowercase form is both what gets looked up and what is
			// returned.
			groupsInDB = groupsInDB.stream().map(String::toLowerCase).collect(Collectors.toSet());
			for (String groupName : groupsInDB) {
				logger.debug("..group nnmae.. " + groupName);
				String groupId = getNewGroupId(cloudId, groupName, aadCredentials.getClientId(),
						aadCredentials.getSecretKey(), tenantId);
				logger.debug("..group nnmae1.. " + groupName + "..groupId.." + groupId);
				List<String> groupMembersInfo = getNewGroupMembersInfoByGraph(cloudId, groupId, clientId, secret,
						tenantId);
				// Membership is an exact, case-sensitive match on userName. A group that matches
				// in two tenants is added twice.
				if (!CollectionUtils.isEmpty(groupMembersInfo) && groupMembersInfo.contains(userName)) {
					userMemeberOf.add(groupName);
				}
			}
		}
		logger.debug(userName + "...user-groups...." + userMemeberOf.size());
		return userMemeberOf;
	}

	/**
	 * Returns the response body with its lines joined, only for a 200 status. Any other status,
	 * and any exception, yields an empty string.
	 */
	public String getUserInfoFromOkta(int cloudId, String accessToken, IdentityProviderSettings aadCredentials) {
		StringBuilder response = new StringBuilder();
		CloseableHttpClient httpclient = null;
		HttpGet httpGet = null;
		CloseableHttpResponse result = null;
		HttpHost proxyval;
		String userInfo = "/userinfo";
		String loginUrl = "/oauth2/v1";
		try {
			// OneLogin mode switches to the /oidc/2/me path. Every other mode uses
			// /oauth2/v1/userinfo.
			if (aadCredentials.getLoginMode().equalsIgnoreCase("OneLogin")) {
				userInfo = "/me";
				loginUrl = "/oidc/2";
			}

			// The tenant id is used as the hostname, so it must be a bare host with no scheme.
			String url = "https://" + aadCredentials.getTenentId() + loginUrl + userInfo;
			logger.debug("url to get user from access token:" + url);
			Proxy proxy = settingsDao.getProxy(cloudId);
			// A direct client is built only when no proxy is stored and the registry host or port
			// is blank. In every other case the route uses the registry's host and port.
			if (proxy == null && (StringUtils.isEmpty(registry.get(cloudId).getProxyHost())
					|| StringUtils.isEmpty(registry.get(cloudId).getProxyPort()))) {
				httpclient = HttpClients.custom().build();
			} else {
				logger.debug("host :" + registry.get(cloudId).getProxyHost());
				logger.debug("port :" + registry.get(cloudId).getProxyPort());
				proxyval = new HttpHost(registry.get(cloudId).getProxyHost(), registry.get(cloudId).getProxyPort(),
						"http");
				DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
				httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
			}

			httpGet = new HttpGet(url);
			httpGet.addHeader("Authorization", "Bearer " + accessToken);
			httpGet.addHeader("Accept", "application/json");
			result = httpclient.execute(httpGet);
			int httpResponseCode = result.getStatusLine().getStatusCode();
			logger.debug("Status code ..." + httpResponseCode);
			// A non-200 status leaves the response empty; the status code is only logged.
			if (httpResponseCode == 200) {
				InputStream inputStream = result.getEntity().getContent();
				// readLine strips line breaks, so a multi-line JSON body comes back as a single
				// line.
				try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {
					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
				}
			}
		} catch (Exception e) {
			logger.error(" Exception  :" + e);
			logger.debug(" Exception  :" + e.getMessage());
		} finally {
			// The finally block runs even after an exception. It releases the request's connection
			// before closing the response and the client.
			if (httpGet != null) {
				httpGet.releaseConnection();
			}
			closeResponse(result);
			closeHttpClient(httpclient);
		}
		return response.toString();
	}

	/**
	 * A stored proxy takes precedence over the registry values. Integer.parseInt throws
	 * NumberFormatException on a non-numeric stored port. Returns null unless the host is
	 * non-empty and the port is positive.
	 */
	private java.net.Proxy getProxy(int cloudId) {
		String host;
		String username;
		int port;
		String password;
		Proxy proxy = settingsDao.getProxy(cloudId);
		if (proxy != null) {
			username = proxy.getUserName();
			password = proxy.getPassword();
			host = proxy.getHost();
			port = Integer.parseInt(proxy.getPort());
		} else {
			username = registry.get(cloudId).getProxyUserName();
			password = registry.get(cloudId).getProxyPassword();
			host = registry.get(cloudId).getProxyHost();
			port = registry.get(cloudId).getProxyPort();
		}
		if (!StringUtils.isEmpty(host) && port > 0) {
			return new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(host, port));
		}
		return null;
	}

	public SettingsDao getSettingsDao() {
		return settingsDao;
	}

	public void setSettingsDao(SettingsDao settingsDao) {
		this.settingsDao = settingsDao;
	}

	// generate google secret key
	private String getGoogleSecurityKey() {
		// 20 random bytes are 160 bits, which Base32 encodes as exactly 32 characters with no
		// padding.
		SecureRandom random = new SecureRandom();
		byte[] bytes = new byte[20];
		random.nextBytes(bytes);
		Base32 base32 = new Base32();
		String googleSecretKey = base32.encodeToString(bytes);
		return googleSecretKey;
	}

	private String getUserInfoUrl(String userName) {
		// '#' becomes %23 so the rest of the name is not read as a URL fragment.
		if (userName.contains("#"))
			userName = userName.replace("#", "%23");
		String url;
		// Names starting with '$' are wrapped in the ('...') key form instead of being appended as
		// a path segment.
		if (userName.startsWith("$"))
			url = "https://graph.microsoft.com/beta//users('" + userName + "')";
		else
			url = "https://graph.microsoft.com/beta//users/" + userName;
		return url;
	}

	@Override
	public List<IdentityProviderSettingsElement> getAllAADCredentials(int cloudId) {
		List<IdentityProviderSettingsElement> aadCredentialsElementList = new ArrayList<>();
		// Null entries in the DAO result are skipped. Each non-null record produces one element.
		List<IdentityProviderSettings> aadCredentialsList = this.aadDao.getAllAADCredentials(cloudId);
		for (IdentityProviderSettings aadCredentials : aadCredentialsList) {
			if (aadCredentials != null) {
				IdentityProviderSettingsElement aadCredentialsElement = new IdentityProviderSettingsElement();
				BeanUtils.copyProperties(aadCredentials, aadCredentialsElement);
				List<GroupMapping> GroupMappingList = new ArrayList<>();

				// Each mapping is rebuilt with an id from generateKey, copying only the product
				// type, policy name and group name.
				for (GroupMapping GroupMappingElement : aadCredentials.getGroupMapping()) {
					GroupMapping GroupMapping1 = new GroupMapping();
					GroupMapping1.setId(generateKey(GroupMappingElement));
					GroupMapping1.setProductType(GroupMappingElement.getProductType());
					GroupMapping1.setPolicyName(GroupMappingElement.getPolicyName());
					GroupMapping1.setGroupName(GroupMappingElement.getGroupName());
					GroupMappingList.add(GroupMapping1);
				}
				// The id is read through toString, so every stored record must have a non-null id.
				aadCredentialsElement.setId(aadCredentials.getId().toString());
				aadCredentialsElement.setGroupMapping(GroupMappingList);
				// The token is looked up by cloud rather than by record, so every element in the
				// list reflects the same token.
				AADAuthorizationToken token = this.aadDao.getAADAuthorizationtoken(cloudId);
				if (token == null) {
					// When there is no token, only Microsoft-mode records are marked as needing
					// authorization.
					if (aadCredentials.getLoginMode().equalsIgnoreCase("Microsoft"))
						aadCredentialsElement.setAuthRequired(true);
				} else if (!StringUtils.isEmpty(token.getUser_principal())) {
					aadCredentialsElement.setUser_principal(token.getUser_principal());
				}
				aadCredentialsElementList.add(aadCredentialsElement);
			}
		}
		return aadCredentialsElementList;
	}

	@Override
	public IdentityProviderSettingsElement getAADCredentials(int cloudId, String aadCredId) {
		// Returns null when no record matches aadCredId.
		IdentityProviderSettings aadCredentials = this.aadDao.getAADCredentials(cloudId, aadCredId);
		IdentityProviderSettingsElement aadCredentialsElement = null;
		if (aadCredentials != null) {
			aadCredentialsElement = new IdentityProviderSettingsElement();
			BeanUtils.copyProperties(aadCredentials, aadCredentialsElement);
			aadCredentialsElement.setId(aadCredentials.getId().toString());
			AADAuthorizationToken token = this.aadDao.getAADAuthorizationtoken(cloudId);
			// Unlike the list method, a missing token sets authRequired whatever the login mode.
			// Group mappings are not rebuilt with generated ids here.
			if (token == null) {
				aadCredentialsElement.setAuthRequired(true);
			} else if (!StringUtils.isEmpty(token.getUser_principal())) {
				aadCredentialsElement.setUser_principal(token.getUser_principal());
			}
			for (GroupMapping mapping : aadCredentials.getGroupMapping()) {
			}
		}

		return aadCredentialsElement;
	}

	@Override
	public void deleteAADCredentials(int cloudId, String aadCredId) {
		// Delegates straight to the DAO with no existence check.
		this.aadDao.deleteAADCredentials(cloudId, aadCredId);
	}

}
