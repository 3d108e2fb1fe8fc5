/*
 * Turns Azure AD user names into AADUserElement records that carry per-product backup and sync
 * flags and a product-type label for one cloud tenant. Both public lookups first require a stored
 * AAD access token for the cloud and return null without one. getAADUsersFromUserNames loops over
 * the requested names, skips users already stored locally as non-guests, and keeps only the
 * results of getAADUserFromUserName that have a product type. getAADUserFromUserName reads flags
 * from the cloud's customisable details and, when group mappings exist, from the user's group
 * memberships, then reduces those flags to a single label. getAllGroupInfo fetches the caller's
 * Microsoft Graph memberOf JSON, going through a proxy when one is configured.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.AADUserNamesList;
import com.zallavia.paracloud.element.GroupMapping;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.dao.SettingsDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AADAuthorizationToken;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.Proxy;
import com.zallavia.pcbd.domain.User;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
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

public class AADManagementServiceImpl extends UserValidateService implements AADManagementService {

	private static Logger logger = LogManager.getLogger(AADManagementServiceImpl.class);
    
	private AADDao aadDao;
	
	private UserDao userDao;
	private SettingsDao settingsDao;
	/**
	 * Per-cloud configuration, looked up by cloudId, that supplies the proxy host and port and the
	 * default policy names used below.
	 */
	@Autowired
	CloudConfigRegistry registry;

	/**
	 * Returns the raw JSON body of the Graph memberOf call for the user who owns accessToken. The
	 * status code is only logged, so an error body is returned just like a success body.
	 */
	public String getAllGroupInfo(int cloudId, String accessToken) {
		StringBuilder response = new StringBuilder();
		CloseableHttpClient httpclient = null;
		HttpGet httpGet = null;
		CloseableHttpResponse result = null;
		try {
			String url = "https://graph.microsoft.com/v1.0/me/memberOf";
			Proxy proxy = settingsDao.getProxy(cloudId);
			// A direct client is built only when no Proxy is stored for the cloud and the
			// registry's host or port is empty. In every other case the host and port come from
			// the registry, so a stored Proxy acts only as a switch.
			if (proxy == null && (StringUtils.isEmpty(registry.get(cloudId).getProxyHost()) || (StringUtils.isEmpty(registry.get(cloudId).getProxyPort())))) {

				httpclient = HttpClients.custom().build();
			} else {
				logger.debug("host :" + registry.get(cloudId).getProxyHost());
				logger.debug("port :" + registry.get(cloudId).getProxyPort());
				// The proxy is always addressed over plain http, whatever scheme the Graph URL
				// uses.
				HttpHost proxyval = new HttpHost(registry.get(cloudId).getProxyHost(), registry.get(cloudId).getProxyPort(), "http");
				DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
				httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
			}
			httpGet = new HttpGet(url);
			httpGet.addHeader("Authorization", "Bearer " + accessToken);
			httpGet.addHeader("Accept", "application/json");

			result = httpclient.execute(httpGet);

			int httpResponseCode = result.getStatusLine().getStatusCode();
			logger.debug("getUserGroupsFromGraph ........response code ......... " + httpResponseCode);

			// Get the JSON response from the microsoft graph
			InputStream inputStream = result.getEntity().getContent();

			try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {
				String inputLine;

				// Lines are joined with no separator, so a body sent as "{" and "\"value\":[]}"
				// comes back as "{\"value\":[]}".
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
			}
		} catch (Exception e) {
			// Every failure, including I/O and proxy errors, becomes a BaseException with code
			// 500, and the cause's message is appended.
			throw new BaseException("Exception while getting groups " + e.getMessage(), 500);
		} finally {
			// Cleanup runs on success and on failure: the connection is released first, then the
			// response and the client are closed.
			if (httpGet != null)
				httpGet.releaseConnection();
			closeResponse(result);
			closeHttpClient(httpclient);
		}
		logger.debug("getUserGroupsFromGraph ........... body..........." + response.toString());
		return response.toString();
	}


	@Override
	public List<AADUserElement> getAADUsersFromUserNames(Cloud cloud, AADUserNamesList aadUserNameList) {

		int cloudId = cloud.getCloudId();
		AADAuthorizationToken aadToken = aadDao.getAADAuthorizationtoken(cloudId);

		if (aadToken != null && !StringUtils.isEmpty(aadToken.getAccess_token())) {

			List<AADUserElement> aadUsersList = new ArrayList<AADUserElement>();
			for (String userName : aadUserNameList.getAadUserNames()) {

				User user = userDao.getUserByUserNameOrAADLoginId(cloudId, userName);
				// a non-guest user already present in our database is skipped
				if (user != null && (user == null || (!user.isGuest()))) {
					logger.debug("$##############################" + userName + " ........present in our db....");
					continue;
				}

				// The token and the local user are fetched again inside this call, once for every
				// name.
				AADUserElement aadUser = getAADUserFromUserName(cloud, userName);
				if (aadUser != null) {

					// if aadUser is there but user does not have any product then we skip such type of user
					if (StringUtils.isEmpty(aadUser.getProductType())) {
						logger.debug("user is not part any group " + aadUser.getUserPrincipalName());
						continue;
					} else {
						// The element is keyed by the name the caller asked for, and the principal
						// name is cleared before it is returned.
						aadUser.setUserName(userName);
						aadUser.setUserPrincipalName(null);
						aadUsersList.add(aadUser);
					}

				} else {
					logger.debug("...........User " + userName + " .........  Not found in AAD Or token expired.........");
				}

			}
			logger.debug("...........aadUsersList size... " + aadUsersList.size());
			return aadUsersList;
		} else {
			logger.debug("aadAuthToken or accessToken is empty so return....");
		}
		return null;
	}

	@Override
	public AADUserElement getAADUserFromUserName(Cloud cloud, String userName) {
		int cloudId = cloud.getCloudId();
		AADAuthorizationToken aadToken = aadDao.getAADAuthorizationtoken(cloudId);
		if (aadToken != null && !StringUtils.isEmpty(aadToken.getAccess_token())) {
			boolean isSyncEnabled = false;
			boolean isBackupEnabled = false;
			boolean isOdbBackupEnabled = false;
			boolean isExchangeEnabled = false;
			boolean isSharepointEnabled = false;
			boolean isGmailEnabled = false;
			boolean isGdriveEnabled = false;
			// Cloud-level flags depend only on whether a detail with a matching name exists,
			// compared without case; the detail's value is never read.
			for (CloudCustomisableDetails customisableDetails : cloud.getCloudCustomisableDetails()) {

				if (customisableDetails.getName().equalsIgnoreCase("Sync Enabled")) {
					isSyncEnabled = true;
				}
				if (customisableDetails.getName().equalsIgnoreCase("Backup Enabled")) {
					isBackupEnabled = true;
				}
				if ("OneDrive Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
					isOdbBackupEnabled = true;
				}
				if ("Exchange Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
					isExchangeEnabled = true;
				}
				if ("Sharepoint Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
					isSharepointEnabled = true;
				}
				if ("GMAIL Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
					isGmailEnabled = true;
				}
				if ("GDRIVE Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
					isGdriveEnabled = true;
				}
			}
			AADUserElement aadUser = null;

			User user = userDao.getUserByUserNameOrAADLoginId(cloudId, userName);
			// if user is present then we will get the user from our database and consider the user
			if (user != null && (user == null || (!user.isGuest()))) {
				aadUser = new AADUserElement();
				aadUser.setUserName(user.getUserName());
				aadUser.setUserPrincipalName(user.getUserName());
				logger.debug("$##############################" + userName + " ........present in our db....");
			} else {
				// The cached token is passed to the three-argument overload, and a null result
				// leaves aadUser null and skips all flag logic.
				aadUser = getAADUserFromUserName(cloudId, userName, aadToken);
				if (aadUser != null) {
					logger.debug(isBackupEnabled + "...........User " + aadUser.getUserName() + " .........found in AAD");
					String productType = "";
					IdentityProviderSettings aadCredentials = aadDao.getAADCredentials(cloudId);
					logger.debug(".................." + aadCredentials.toString());

					if (!CollectionUtils.isEmpty(aadCredentials.getGroupMapping())) {
						boolean bkpEnabled = false;
						boolean syncEnabled = false;
						boolean odbEnabled = false;
						boolean exchangeEnabled = false;
						boolean spEnabled = false;
						boolean gmailEnabled = false;
						boolean gdriveEnabled = false;
						// Mappings whose group name is null or empty apply to every user and are
						// handled by the loop further down. Only named mappings need the user's
						// group list.
						List<GroupMapping> groupList = aadCredentials.getGroupMapping().stream().filter(groupMapping -> {
							return !StringUtils.isEmpty(groupMapping.getGroupName());
						}).collect(Collectors.toList());
						if (CollectionUtils.isEmpty(groupList)) {
							if (!aadCredentials.getGroupMapping().isEmpty()) {
								// When no mapping names a group, the first mapping's product type
								// is used as a starting value. It stays only if none of the label
								// branches below assigns a new one.
								productType = aadCredentials.getGroupMapping().get(0).getProductType();
							}
						} else {
							List<String> userMemberOf = getAADUserGroupInfo(cloudId, userName, aadToken);
							if (!CollectionUtils.isEmpty(userMemberOf)) {
								for (String group : userMemberOf) {
									logger.debug("User is memeber of ............" + group.toLowerCase());
									for (GroupMapping mapping : aadCredentials.getGroupMapping()) {
										String groupName = mapping.getGroupName();
										// Group names are compared exactly, with case, against the
										// names the membership lookup returns.
										if (groupName.equals(group)) {
											if (mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType())) {
												bkpEnabled = true;
												continue;
											}
											if (mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType())) {
												syncEnabled = true;
												continue;
											}
											if (mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.ODB.getProductType())) {
												odbEnabled = true;
												continue;
											}
											if (mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.EXCHANGE.getProductType())) {
												exchangeEnabled = true;
												continue;
											}
											if (mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SHAREPOINT.getProductType())) {
												spEnabled = true;
												continue;
											}
											if (mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GMAIL.getProductType())) {
												gmailEnabled = true;
												continue;
											}
											if (mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GOOGLEDRIVE.getProductType())) {
												gdriveEnabled = true;
												continue;
											}
											// This is reached only when a matched mapping has a
											// product type outside the seven listed, since each
											// listed type leaves through continue. It then copies
											// the group-derived backup and sync values into the
											// cloud-level variables and resets the other local
											// flags from the cloud-level values.
											isBackupEnabled = bkpEnabled;
											isSyncEnabled = syncEnabled;
											odbEnabled = isOdbBackupEnabled;
											exchangeEnabled = isExchangeEnabled;
											spEnabled = isSharepointEnabled;
											gmailEnabled = isGmailEnabled;
											gdriveEnabled = isGdriveEnabled;
										}
									}
								}
							}
						}

						for (GroupMapping mapping : aadCredentials.getGroupMapping()) {
							// Mappings whose group name is exactly empty grant their product to
							// every user. Only the first five product types are recognised here.
							if ("".equals(mapping.getGroupName())) {

								if (mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType())) {
									bkpEnabled = true;
									continue;
								}
								if (mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType())) {
									syncEnabled = true;
									continue;
								}
								if (mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.ODB.getProductType())) {
									odbEnabled = true;
									continue;
								}
								if (mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.EXCHANGE.getProductType())) {
									exchangeEnabled = true;
									continue;
								}
								if (mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SHAREPOINT.getProductType())) {
									spEnabled = true;
									continue;
								}

								// An empty-name mapping for any other product type, Gmail and
								// Google Drive included, resets every group-derived flag to its
								// cloud-level value.
								bkpEnabled = isBackupEnabled;
								syncEnabled = isSyncEnabled;
								odbEnabled = isOdbBackupEnabled;
								exchangeEnabled = isExchangeEnabled;
								spEnabled = isSharepointEnabled;
								gmailEnabled = isGmailEnabled;
								gdriveEnabled = isGdriveEnabled;
							}
						}

						// "ALL" needs all seven group-derived flags. The single-product branches
						// check only five of them, so a user with backup and Gmail, for example,
						// is labelled "BACKUP".
						if (bkpEnabled && syncEnabled && odbEnabled && exchangeEnabled && spEnabled && gmailEnabled && gdriveEnabled) {
							// AllProduct
							productType = "ALL";
						} else if (bkpEnabled && !syncEnabled && !odbEnabled && !exchangeEnabled && !spEnabled) {
							// Backup Product
							productType = "BACKUP";
						} else if (!bkpEnabled && syncEnabled && !odbEnabled && !exchangeEnabled && !spEnabled) {
							// Sync Product
							productType = "SYNC";
						} else if (!bkpEnabled && !syncEnabled && odbEnabled && !exchangeEnabled && !spEnabled) {
							// ODB
							productType = "ODB";
						} else if (!bkpEnabled && !syncEnabled && !odbEnabled && exchangeEnabled && !spEnabled) {
							// Mail
							productType = "MAIL";
						} else if (!bkpEnabled && !syncEnabled && !odbEnabled && !exchangeEnabled && spEnabled) {
							// SP
							productType = "SP";
						}
						else if (!bkpEnabled && syncEnabled && !odbEnabled && !exchangeEnabled && !spEnabled) {

							logger.debug("...check the compination....." + bkpEnabled + ".." + syncEnabled + ".." + odbEnabled + ".." + exchangeEnabled + ".." + spEnabled);

						} else if (bkpEnabled || syncEnabled || odbEnabled || exchangeEnabled || spEnabled || gmailEnabled || gdriveEnabled) {
							productType = "ANY";
						}
						// The backup, Exchange, OneDrive, sync and SharePoint flags written here
						// come from the cloud-level variables, while Gmail and Google Drive come
						// from the group-derived values.
						aadUser.setBackupEnabled(isBackupEnabled);
						aadUser.setExchangeBkpEnabled(isExchangeEnabled);
						aadUser.setOnedriveBkpEnabled(isOdbBackupEnabled);
						aadUser.setSyncEnabled(isSyncEnabled);
						// Adding for SharePoint Type
						aadUser.setSharePointBkpEnabled(isSharepointEnabled);
						aadUser.setGdriveBkpEnabled(gdriveEnabled);
						aadUser.setGmailBkpEnabled(gmailEnabled);
						aadUser.setProductType(productType);
						logger.debug("...........User " + userName + " .........   found in AAD..." + productType);
					} else {

						// With no group mappings, the label comes only from the five cloud-level
						// flags; Gmail and Google Drive do not affect it. Example: Backup,
						// OneDrive, Exchange and SharePoint enabled, with Sync off, gives
						// "BACKUPODB".
						if (isBackupEnabled && isSyncEnabled && isOdbBackupEnabled && isExchangeEnabled && isSharepointEnabled) {

							// AllProduct
							productType = "ALL";
						} else if (isBackupEnabled && !isSyncEnabled && !isOdbBackupEnabled && !isExchangeEnabled && !isSharepointEnabled) {

							// Backup Product
							productType = "BACKUP";
						} else if (!isBackupEnabled && isSyncEnabled && !isOdbBackupEnabled && !isExchangeEnabled && !isSharepointEnabled) {

							// Sync Product
							productType = "SYNC";
						} else if (!isBackupEnabled && !isSyncEnabled && isOdbBackupEnabled && !isExchangeEnabled && !isSharepointEnabled) {

							// ODB
							productType = "ODB";
						} else if (!isBackupEnabled && !isSyncEnabled && !isOdbBackupEnabled && isExchangeEnabled && !isSharepointEnabled) {

							// Mail
							productType = "MAIL";
						} else if (!isBackupEnabled && !isSyncEnabled && !isOdbBackupEnabled && !isExchangeEnabled && isSharepointEnabled) {

							// SP
							productType = "SP";
						}
						else if (isBackupEnabled && !isSyncEnabled && isOdbBackupEnabled && isExchangeEnabled && isSharepointEnabled) {

							productType = "BACKUPODB";
						}
						else if (!isBackupEnabled && isSyncEnabled && !isOdbBackupEnabled && !isExchangeEnabled && !isSharepointEnabled) {

							logger.debug("...check the compination....." + isBackupEnabled + ".." + isSyncEnabled + ".." + isOdbBackupEnabled + ".." + isExchangeEnabled + ".." + isSharepointEnabled);

						} else if (isBackupEnabled || isSyncEnabled || isOdbBackupEnabled || isExchangeEnabled || isSharepointEnabled) {

							productType = "ANY";
						}

						aadUser.setBackupEnabled(isBackupEnabled);
						aadUser.setSyncEnabled(isSyncEnabled);
						aadUser.setExchangeBkpEnabled(isExchangeEnabled);
						aadUser.setOnedriveBkpEnabled(isOdbBackupEnabled);
						// Adding for SharePoint Type
						aadUser.setSharePointBkpEnabled(isSharepointEnabled);
						aadUser.setGdriveBkpEnabled(isGdriveEnabled);
						aadUser.setGmailBkpEnabled(isGmailEnabled);
						aadUser.setProductType(productType);
					}

				}

			}
			if (aadUser != null)
				logger.debug("AAD User Element ...." + aadUser.toString());

			return aadUser;
		} else {
			logger.debug("aadAuthToken or accessToken is empty so return....");
			return null;
		}
	}

	/**
	 * Copies the cloud-level product flags onto the given element and fills its default Exchange,
	 * Google Drive, Gmail, OneDrive and sync policy names from the registry entry for the cloud.
	 * It changes the element in place and returns nothing.
	 */
	private void getAADUserElementWithLicenseDetails(Cloud cloud,AADUserElement aadUserElement) {

		boolean isSyncEnabled = false;
		boolean isBackupEnabled = false;
		boolean isOdbBackupEnabled = false;
		boolean isExchangeEnabled = false;
		boolean isSharepointEnabled = false;
		boolean gmailBkpEnabled=false;
		boolean gdriveBackupEnabled=false;
		int cloudId =cloud.getCloudId();
		// The flags use the same name matching as getAADUserFromUserName, so a detail is counted
		// when its name matches without regard to case.
		for(CloudCustomisableDetails customisableDetails : cloud.getCloudCustomisableDetails()) {
			
			if (customisableDetails.getName().equalsIgnoreCase("Sync Enabled")) {
				isSyncEnabled = true;
			}
			if (customisableDetails.getName().equalsIgnoreCase("Backup Enabled")) {
				isBackupEnabled = true;
			}
			if ("OneDrive Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
				isOdbBackupEnabled = true;
			}
			if ("Exchange Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
				isExchangeEnabled = true;
			}
			if ("Sharepoint Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
				isSharepointEnabled = true;
			}
			if ("GMAIL Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
				gmailBkpEnabled = true;
			}
			if ("GDRIVE Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
				gdriveBackupEnabled = true;
			}
		}
		aadUserElement.setBackupEnabled(isBackupEnabled);
		aadUserElement.setSyncEnabled(isSyncEnabled);
		aadUserElement.setOnedriveBkpEnabled(isOdbBackupEnabled);
		aadUserElement.setExchangeBkpEnabled(isExchangeEnabled);
		aadUserElement.setSharePointBkpEnabled(isSharepointEnabled);
		aadUserElement.setGmailBkpEnabled(gmailBkpEnabled);
		aadUserElement.setGdriveBkpEnabled(gdriveBackupEnabled);
		aadUserElement.setDefaultExchangePolicy(registry.get(cloudId).getPropertyFileValueDefaultExchangePolicy());
		aadUserElement.setDefaultGdrivePolicy(registry.get(cloudId).getDefaultGdrivePolicyName());
		aadUserElement.setDefaultGmailPolicy(registry.get(cloudId).getDefaultGmailPolicy());
		aadUserElement.setDefaultOdbPolicy(registry.get(cloudId).getPropertyFileValueDefaultOdbPolicy());
		aadUserElement.setDefaultSyncPolicy(registry.get(cloudId).getPropertyFileValueDefaultSyncPolicy());
	}
	
}
