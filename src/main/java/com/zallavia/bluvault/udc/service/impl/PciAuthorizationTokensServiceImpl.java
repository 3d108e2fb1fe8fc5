/*
 * Service for Microsoft cloud authorization data, where most methods pass straight to the tokens
 * DAO keyed by cloud id and sometimes cloud name. Two methods reach the network: the Office 365
 * token refresh and the OneDrive reachability check. Both read a proxy from the settings DAO or
 * from the per-cloud CloudConfigRegistry entry. The refresh posts a form-encoded refresh-token
 * request and takes the access token from the JSON reply. On failure the network methods return an
 * empty string or false instead of throwing. A fan-out method copies the service account's tokens
 * to every other user.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.udc.service.PciAuthorizationTokensService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.dao.PciAuthorizationTokensDao;
import com.zallavia.pcbd.dao.SettingsDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.CloudStorageType;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PciAuthorizationTokensServiceImpl implements PciAuthorizationTokensService {
	private static Logger logger = LogManager.getLogger(PciAuthorizationTokensServiceImpl.class);
	/**
	 * Endpoint that receives the refresh request built in getAccessTokenForOffice365.
	 */
	private static final String TOKEN_URL = "https://login.windows.net/common/oauth2/token";
	@Autowired
	private PciAuthorizationTokensDao pciAuthorizationTokensDao;
	@Autowired
	private UserDao userDao;
	@Autowired
	private SettingsDao settingsDao;

	/**
	 * Per-cloud configuration, used for proxy settings when the settings DAO holds no proxy record
	 * for the cloud.
	 */
	@Autowired
	CloudConfigRegistry registry;

	/**
	 * Charset name passed to every URLEncoder.encode call when the request body is built.
	 */
	private static final String UTF_8 = "UTF-8";

	public void setPciAuthorizationTokensDao(PciAuthorizationTokensDao pciAuthorizationTokensDao) {
		this.pciAuthorizationTokensDao = pciAuthorizationTokensDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	@Override
	public void savePciAuthorizationTokens(int cloudId, String cloudName,
			PciAuthorizationTokens pciAuthorizationTokens) {
		pciAuthorizationTokensDao.savePciAuthorizationTokens(cloudId, cloudName, pciAuthorizationTokens);
	}

	@Override
	public PciAuthorizationTokens getPciAuthorizationTokensForUserId(int cloudId, String cloudName, ObjectId userId) {
		return pciAuthorizationTokensDao.getPciAuthorizationTokensForUserId(cloudId, cloudName, userId);
	}

	@Override
	public void saveCloudStorageType(int cloudId, String cloudName, CloudStorageType cloudStorageType) {
		pciAuthorizationTokensDao.saveCloudStorageType(cloudId, cloudName, cloudStorageType);
	}

	@Override
	public CloudStorageType getCloudStorageTypeByName(int cloudId, String cloudName, String name) {
		return pciAuthorizationTokensDao.getCloudStorageTypeByName(cloudId, cloudName, name);
	}

	/**
	 * Exchanges the stored refresh token, client id and client secret for a new access token. It
	 * returns an empty string on a 400 reply, on a reply with no access_token, or on any
	 * exception. Exceptions include a null token field rejected by URLEncoder and a non-numeric
	 * proxy port from getProxy, so callers must treat empty as failure.
	 */
	@Override
	public String getAccessTokenForOffice365(int cloudId, String cloudName,
			PciAuthorizationTokens pciAuthorizationTokens) {
		logger.debug("****** INSIDE PCI....." + pciAuthorizationTokens);
		// Starts empty so the catch block can return it unchanged as the failure value.
		String accessToken = "";
		URL url = null;
		URLConnection conn = null;
		HttpURLConnection connection = null;
		String data = null;

		try {
			Proxy proxy = getProxy(cloudId);
			// Builds a form-style body from encoded pairs joined by ampersands, starting with
			// grant_type=refresh_token; for example, a refresh token of a b is sent as
			// refresh_token=a+b.
			data = URLEncoder.encode("grant_type", UTF_8) + "=" + URLEncoder.encode("refresh_token", UTF_8);
			data += "&" + URLEncoder.encode("refresh_token", UTF_8) + "="
					+ URLEncoder.encode(pciAuthorizationTokens.getRefreshToken(), UTF_8);
			data += "&" + URLEncoder.encode("client_id", UTF_8) + "="
					+ URLEncoder.encode(pciAuthorizationTokens.getClientId(), UTF_8);
			data += "&" + URLEncoder.encode("client_secret", UTF_8) + "="
					+ URLEncoder.encode(pciAuthorizationTokens.getClientSecret(), UTF_8);
			url = new URL(TOKEN_URL);
			// A null proxy means none is configured, so the connection uses the JVM's default
			// routing.
			if (proxy == null) {
				conn = url.openConnection();
			} else {
				conn = url.openConnection(proxy);
			}
			// Enabling output makes the HTTP connection send the body as a POST, and it must be
			// set before getOutputStream is called.
			conn.setDoOutput(true);
			// Connection timeout of 30 minutes
			conn.setConnectTimeout(1800000);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(data);
			wr.flush();
			// The cast holds because the https URL yields an HttpURLConnection subclass. The
			// finally block disconnects only through this reference, which is still null if an
			// exception is thrown before this point.
			connection = (HttpURLConnection) conn;
			// getResponseCode sends the request and reads the status, and a 400 is taken as an
			// expired refresh token and returned as empty without reading the body.
			if (connection.getResponseCode() == 400) {
				logger.debug("TOKEN has expired for user ...... " + pciAuthorizationTokens.getAccountId());
				return "";
			}
			// Other error statuses make getInputStream throw an IOException, which the catch turns
			// into an empty token.
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuilder response = new StringBuilder("");
			String line;
			while ((line = rd.readLine()) != null) {
				response.append(line);
			}
			wr.close();
			rd.close();
			JSONObject jsonObject = new JSONObject(response.toString());
			// optString gives an empty string when access_token is absent, so a success reply
			// without a token also returns empty.
			accessToken = jsonObject.optString("access_token");
		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" ERROR trying to get access token ... " + e.getMessage());
			return accessToken;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return accessToken;
	}

	@Override
	public PciAuthorizationTokens getPciAuthorizationTokensForServiceAccount(int cloudId, String cloudName) {
		return pciAuthorizationTokensDao.getPciAuthorizationTokensForServiceAccount(cloudId, cloudName);
	}

	/**
	 * Copies the service account's token record to every other user of the cloud, saving one
	 * record per user with that user's id and email and the service-account flag set to false.
	 * Nothing is written when no service-account tokens exist.
	 */
	@Override
	public void updateAllUserTokens(int cloudId, String cloudName) {
		List<User> users = userDao.getAllUsers(cloudId, cloudName, false);
		PciAuthorizationTokens pciAuthorizationTokens = null;
		PciAuthorizationTokens authorizationTokens = getPciAuthorizationTokensForServiceAccount(cloudId, cloudName);
		if (authorizationTokens != null) {
			for (User user : users) {
				// Ids are compared by their string form, so the service account's own user keeps
				// its original record.
				if (authorizationTokens.getUserId().toString().equals(user.getUserId().toString())) {
					continue;
				} else {
					pciAuthorizationTokens = new PciAuthorizationTokens();
					// Every matching property is copied first, so each user's record starts equal
					// to the service account's before the user fields are overwritten.
					BeanUtils.copyProperties(authorizationTokens, pciAuthorizationTokens);
					pciAuthorizationTokens.setUserId(user.getUserId());
					pciAuthorizationTokens.setEmailId(user.getEmailId());
					pciAuthorizationTokens.setServiceAccount(false);
					pciAuthorizationTokensDao.savePciAuthorizationTokens(cloudId, cloudName, pciAuthorizationTokens);
				}
			}
		}
	}

	@Override
	public List<PciAuthorizationTokens> getAllPciAuthorizationTokens(int cloudId, String cloudName) {
		return pciAuthorizationTokensDao.getAllPciAuthorizationTokens(cloudId, cloudName);
	}

	@Override
	public void deletePciAuthorizationTokensForUserId(int cloudId, String cloudName, ObjectId userId) {
		pciAuthorizationTokensDao.deletePciAuthorizationTokensForUserId(cloudId, cloudName, userId);
	}

	/**
	 * This method is used to get proxy and create and return proxy.
	 * 
	 * @return Proxy
	 */
	private Proxy getProxy(int cloudId) {
		String userName;
		String password;
		String host;
		int port;
		// A proxy record from the settings DAO takes priority, and the registry's proxy fields are
		// read only when the DAO returns null.
		com.zallavia.pcbd.domain.Proxy proxy = settingsDao.getProxy(cloudId);
		if (proxy != null) {
			userName = proxy.getUserName();
			password = proxy.getPassword();
			host = proxy.getHost();
			// parseInt throws NumberFormatException on a non-numeric port, and that exception
			// reaches the caller's catch, which then returns an empty token.
			port = Integer.parseInt(proxy.getPort());
		} else {
			userName = registry.get(cloudId).getProxyUserName();
			password = registry.get(cloudId).getProxyPassword();
			host = registry.get(cloudId).getProxyHost();
			port = registry.get(cloudId).getProxyPort();
		}
		// A proxy is built only with a non-empty host and a positive port; for example, a set host
		// with port 0 yields null and a direct connection.
		if (!StringUtils.isEmpty(host) && port > 0) {
			// Credentials are registered only when both user name and password are present, and a
			// proxy without them is still returned.
			if (!StringUtils.isEmpty(userName) && !StringUtils.isEmpty(password)) {
				Authenticator authenticator = new Authenticator() {
					@Override
					public PasswordAuthentication getPasswordAuthentication() {
						// Returning null to server challenges keeps these proxy credentials from
						// being offered to the target host.
						if (getRequestorType() != Authenticator.RequestorType.PROXY) {
							return null;
						}
						return (new PasswordAuthentication(userName, password.toCharArray()));
					}
				};

				// The default Authenticator is JVM-wide, so these credentials are offered to
				// proxy challenges from every connection in the process, not just this one.
				Authenticator.setDefault(authenticator);
			}
			return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
		} else {
			return null;
		}
	}

	public void setSettingsDao(SettingsDao settingsDao) {
		this.settingsDao = settingsDao;
	}

	@Override
	public String getAccessTokenForODBBackup(int cloudId) {
		return pciAuthorizationTokensDao.getAccessTokenForODBBackup(cloudId);
	}

	@Override
	public boolean updateTokenForODBBackup(int cloudId) {
		return pciAuthorizationTokensDao.updateTokenForODBBackup(cloudId);
	}

	@Override
	public void saveMSGTokens(int cloudId, MSGTokens msgTokens) {
		pciAuthorizationTokensDao.saveMSGTokens(cloudId, msgTokens);

	}

	@Override
	public MSGTokens getMSGTokens(int cloudId) {
		return pciAuthorizationTokensDao.getMSGTokens(cloudId);
	}

	@Override
	public MSGTokens getMSGTokensForUserId(int cloudId, ObjectId userId) {
		return pciAuthorizationTokensDao.getMSGTokensForUserId(cloudId, userId);
	}

	/**
	 * This method is used to check oneDrive connection
	 */
	@Override
	public boolean checkOneDriveConn(int cloudId) {
		// Reports whether the Microsoft login host is reachable: true only when a GET gets a 200
		// reply, false on any other status or on any exception.
		boolean result = false;
		CloseableHttpClient httpclient = null;
		HttpGet httpGet = null;
		CloseableHttpResponse response = null;
		try {
			String url = "https://login.windows.net/";
			com.zallavia.pcbd.domain.Proxy proxy = settingsDao.getProxy(cloudId);
			// A direct client is used only when the settings DAO has no proxy and the registry
			// lacks a non-empty host or a positive port. Otherwise the client routes through an
			// HTTP proxy built from the registry's host and port.
			if (proxy == null && (StringUtils.isEmpty(registry.get(cloudId).getProxyHost())
					|| registry.get(cloudId).getProxyPort() <= 0)) {
				httpclient = HttpClients.custom().build();
			} else {
				logger.debug("host :" + registry.get(cloudId).getProxyHost());
				logger.debug("port :" + registry.get(cloudId).getProxyPort());
				HttpHost proxyval = new HttpHost(registry.get(cloudId).getProxyHost(),
						registry.get(cloudId).getProxyPort(), "http");
				DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
				httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
			}
			httpGet = new HttpGet(url);
			httpGet.addHeader("Accept", "application/json");
			response = httpclient.execute(httpGet);
			int responseCode = response.getStatusLine().getStatusCode();
			logger.debug("...responseCode..." + responseCode);
			if (responseCode != 200) {
				return result;
			}
			result = true;

		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" ERROR trying to get access token ... " + e.getMessage());
			return result;
		} finally {
			// This cleanup runs on every path, including the early returns. Each step skips an
			// absent object and logs close failures instead of throwing.
			if (httpGet != null) {
				httpGet.releaseConnection();
			}
			closeResponse(response);
			closeHttpClient(httpclient);
		}
		return result;
	}

	/**
	 * This method is used to close the http client
	 * 
	 * @param httpclient
	 */
	private void closeHttpClient(CloseableHttpClient httpclient) {
		// Close failures are logged and swallowed so that cleanup in a finally block cannot
		// replace the method's result.
		if (httpclient != null) {
			try {
				httpclient.close();
			} catch (IOException e) {
				logger.error("error in closing http client:" + e.getMessage());
			}
		}

	}

	/**
	 * This method is used to close the response
	 * 
	 * @param response
	 */
	private void closeResponse(CloseableHttpResponse response) {
		if (response != null) {
			try {
				response.close();
			} catch (IOException e) {
				logger.error("error in closing http client:" + e.getMessage());
			}
		}

	}

	@Override
	public MSAppSetting getMSAppSettingsDetails(int cloudId) {
		return pciAuthorizationTokensDao.getMSAppSettingsDetails(cloudId);
	}

}
