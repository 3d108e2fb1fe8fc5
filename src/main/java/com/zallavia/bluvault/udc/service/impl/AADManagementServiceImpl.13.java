/*
 * Resolves an Azure AD user by user name and decides which products and default policies that user
 * receives, using the per-cloud group mappings held in the identity-provider settings. Both public
 * lookups first fetch the user from Graph through the five-argument overload, which returns null
 * on a non-200 answer or after two failed attempts. They then load the settings from aadDao and
 * walk the mappings: mappings that name a group apply only to the user's group memberships, and
 * mappings with a blank group name apply to everyone. The results are written onto the returned
 * AADUserElement as enabled flags, policy names and a product type string. The flags a mapping
 * turns on depend on its product type.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.GroupMapping;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.User;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.stream.Collectors;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

// Looks up Azure AD users and works out which products and policies they get from the group mappings.
public class AADManagementServiceImpl extends UserValidateService implements AADManagementService {

	private static Logger logger = LogManager.getLogger(AADManagementServiceImpl.class);

	/**
	 * Per-cloud configuration that supplies the property-file default policy names, used when a
	 * mapping carries a product type that matches none of the known ones.
	 */
	@Autowired
	CloudConfigRegistry registry;

	/**
	 * Source of the IdentityProviderSettings for a cloud: group mappings, the many-to-many flag,
	 * per-product default policy names and the stored client id and secret key.
	 */
	private AADDao aadDao;

	/**
	 * Used only to check whether the user already exists locally before AAD is queried.
	 */
	private UserDao userDao;

	/**
	 * Builds a sync candidate for all six products: backup, sync, OneDrive, Exchange, Gmail and
	 * Google Drive. It does not check the local database, unlike the int-first overload. It
	 * returns null when AAD has no such user. Otherwise the user is returned with flags and
	 * policies filled in from the group mappings.
	 */
	public AADUserElement getNewAADUserFromUserNameToSync(int cloudId, String userName, String clientId, String secret,
			String tenantId) {
		/** FETCH A USER FROM THE AAD **/
		AADUserElement aadUser = null;

		// A null result covers both "not in AAD" and "request failed twice", so callers cannot
		// tell them apart.
		aadUser = getNewAADUserFromUserName(userName, clientId, secret, tenantId, cloudId);
		// if user is found in AAD then associate its group
		if (aadUser != null) {
			logger.debug(aadUser.getId() + "...........User . .........found in AAD.." + aadUser.getUserPrincipalName()
					+ "....user..." + userName);
			// Stays empty unless no mapping names a group. In that case it takes the first
			// mapping's product type and is stored on the user as is.
			String productType = "";
			IdentityProviderSettings aadCredentials = aadDao.getAADCredentials(cloudId);
			logger.debug(".................." + aadCredentials.toString());
			// With no mappings at all the user is returned with only productType set to the empty
			// string, and every enabled flag is left untouched.
			if (!CollectionUtils.isEmpty(aadCredentials.getGroupMapping())) {
				boolean bkpEnabled = false;
				boolean syncEnabled = false;
				boolean oneDriveEnabled = false;
				boolean exchangeEnabled = false;
				boolean gmailEnabled=false;
				boolean gdriveEnabled=false;
				// Memberships are only fetched when at least one mapping names a group. Spring's
				// isEmpty treats both null and "" as blank here.
				List<GroupMapping> groupDetails =

				aadCredentials.getGroupMapping().stream().filter(mapping -> !StringUtils.isEmpty(mapping.getGroupName()))
				.collect(Collectors.toList());
				if (!CollectionUtils.isEmpty(groupDetails)) {

					// Group membership is requested with the client id and secret key stored in
					// the settings, not the clientId and secret passed to this method. Only
					// tenantId comes from the caller.
					List<String> userMemberOf = getNewAADUserGroupInfo(cloudId, userName, aadCredentials.getClientId(),
							aadCredentials.getSecretKey(), tenantId);
					if (!CollectionUtils.isEmpty(userMemberOf)) {
						for (String group : userMemberOf) {
							logger.debug(aadUser.getUserPrincipalName() + "...User is member of ............" + group);
							// Each mapping with a non-empty product type turns on its product flag
							// and sets that product's policy to the mapping's policy name. When
							// several mappings hit the same product, the last one processed wins.
							for (GroupMapping mapping : aadCredentials.getGroupMapping()) {
								String groupName = mapping.getGroupName();
								String type = mapping.getProductType();
								logger.debug(groupName + "...User is member of ............" + type);
								if (org.apache.commons.lang3.StringUtils.isNotEmpty(type)) {
									if (type.equalsIgnoreCase(
											CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType())) {
										bkpEnabled = true;
										aadUser.setDefaultPolicy(mapping.getPolicyName());
										// When many-to-many mapping is off, the per-product
										// default from the settings replaces the mapping's own
										// policy. This rule is repeated in every branch below.
										if(!aadCredentials.isManyToManyMappingEnabled()) {
											aadUser.setDefaultPolicy(aadCredentials.getDefaultBkpPolicyName());
										}
										continue;
									} else if (type.equalsIgnoreCase(
											CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType())) {
										syncEnabled = true;
										aadUser.setDefaultSyncPolicy(mapping.getPolicyName());
										if(!aadCredentials.isManyToManyMappingEnabled()) {
											aadUser.setDefaultSyncPolicy(aadCredentials.getDefaultSyncPolicyName());
										}
										continue;
									} else if (type
											.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.ODB.getProductType())) {
										oneDriveEnabled = true;
										aadUser.setDefaultOdbPolicy(mapping.getPolicyName());
										if(!aadCredentials.isManyToManyMappingEnabled()) {
											aadUser.setDefaultOdbPolicy(aadCredentials.getDefaultOdbPolicyName());
										}
										continue;
									} else if (type.equalsIgnoreCase(
											CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.EXCHANGE.getProductType())) {
										exchangeEnabled = true;
										aadUser.setDefaultExchangePolicy(mapping.getPolicyName());
										if(!aadCredentials.isManyToManyMappingEnabled()) {
											aadUser.setDefaultExchangePolicy(aadCredentials.getDefaultExchangePolicyName());
										}
										continue;
									}
									else if (type.equalsIgnoreCase(
											CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GMAIL.getProductType())) {
										gmailEnabled = true;
										aadUser.setDefaultGmailPolicy(mapping.getPolicyName());
										if(!aadCredentials.isManyToManyMappingEnabled()) {
											aadUser.setDefaultGmailPolicy(aadCredentials.getDefaultGmailPolicyName());
										}
										continue;
									}
									else if (type.equalsIgnoreCase(
											CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GOOGLEDRIVE.getProductType())) {
										gdriveEnabled = true;
										aadUser.setDefaultGdrivePolicy(mapping.getPolicyName());
											if(!aadCredentials.isManyToManyMappingEnabled()) {
											aadUser.setDefaultGdrivePolicy(aadCredentials.getDefaultGdrivePolicyName());
											}
										continue;
									} else {
										bkpEnabled = true;
										syncEnabled = true;
										exchangeEnabled = true;
										oneDriveEnabled = true;
										gdriveEnabled=true;
										gmailEnabled=true;
										
										aadUser.setDefaultGmailPolicy(registry.get(cloudId).getDefaultGmailPolicy());
										aadUser.setDefaultGdrivePolicy(registry.get(cloudId).getDefaultGdrivePolicyName());
										aadUser.setDefaultOdbPolicy(
												registry.get(cloudId).getPropertyFileValueDefaultOdbPolicy());
										aadUser.setDefaultExchangePolicy(
												registry.get(cloudId).getPropertyFileValueDefaultExchangePolicy());
										aadUser.setDefaultPolicy(
												registry.get(cloudId).getPropertyFileValueDefaultBkpPolicy());
										aadUser.setDefaultSyncPolicy(
												registry.get(cloudId).getPropertyFileValueDefaultSyncPolicy());
										// The settings' defaults then override all six registry
										// values whenever many-to-many mapping is off.
										if(!aadCredentials.isManyToManyMappingEnabled()) {
											
											aadUser.setDefaultPolicy(aadCredentials.getDefaultBkpPolicyName());
											aadUser.setDefaultSyncPolicy(aadCredentials.getDefaultSyncPolicyName());
											aadUser.setDefaultOdbPolicy(aadCredentials.getDefaultOdbPolicyName());
											aadUser.setDefaultExchangePolicy(aadCredentials.getDefaultExchangePolicyName());
											aadUser.setDefaultGdrivePolicy(aadCredentials.getDefaultGdrivePolicyName());
											aadUser.setDefaultGmailPolicy(aadCredentials.getDefaultGmailPolicyName());
										}

									}

								}
							}
						}
					}
				} else if (!aadCredentials.getGroupMapping().isEmpty()) {
					// Reached only when every mapping has a blank group name, because the outer
					// check already guarantees the list is non-empty.
					productType = aadCredentials.getGroupMapping().get(0).getProductType();
				}
				
				// The flags are written here, before the blank-group pass, so that the pass below
				// can only turn products on, never off.
				aadUser.setBackupEnabled(bkpEnabled);
				aadUser.setSyncEnabled(syncEnabled);
				aadUser.setOnedriveBkpEnabled(oneDriveEnabled);
				aadUser.setExchangeBkpEnabled(exchangeEnabled);
				aadUser.setGmailBkpEnabled(gmailEnabled);
				aadUser.setGdriveBkpEnabled(gdriveEnabled);

				logger.debug(bkpEnabled + ".." + syncEnabled + "..." + oneDriveEnabled
						+ ".......checkmemberof............................" + userName);
				// Second pass: mappings whose group name is blank apply to every user regardless
				// of membership. Each matched branch writes its flag to the user at once.
				for (GroupMapping mapping : aadCredentials.getGroupMapping()) {
					String groupName = mapping.getGroupName();
					if (StringUtils.isEmpty(groupName)) {
						if (mapping.getProductType()
								.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType())) {
							bkpEnabled = true;
							aadUser.setBackupEnabled(bkpEnabled);
							aadUser.setDefaultPolicy(mapping.getPolicyName());
							if(!aadCredentials.isManyToManyMappingEnabled()) {
								aadUser.setDefaultPolicy(aadCredentials.getDefaultBkpPolicyName());
							}
							continue;
						} else if (mapping.getProductType()
								.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType())) {
							syncEnabled = true;
							aadUser.setSyncEnabled(syncEnabled);
							aadUser.setDefaultSyncPolicy(mapping.getPolicyName());
							if(!aadCredentials.isManyToManyMappingEnabled()) {
								aadUser.setDefaultSyncPolicy(aadCredentials.getDefaultSyncPolicyName());
							}
							continue;
						} else if (mapping.getProductType()
								.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.ODB.getProductType())) {
							oneDriveEnabled = true;
							aadUser.setOnedriveBkpEnabled(oneDriveEnabled);
							aadUser.setDefaultOdbPolicy(mapping.getPolicyName());
							if(!aadCredentials.isManyToManyMappingEnabled()) {
							aadUser.setDefaultOdbPolicy(aadCredentials.getDefaultOdbPolicyName());
							}
							continue;
						} else if (mapping.getProductType()
								.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.EXCHANGE.getProductType())) {
							exchangeEnabled = true;
							aadUser.setExchangeBkpEnabled(exchangeEnabled);
							aadUser.setDefaultExchangePolicy(mapping.getPolicyName());
							if(!aadCredentials.isManyToManyMappingEnabled()) {
								aadUser.setDefaultExchangePolicy(aadCredentials.getDefaultExchangePolicyName());
							}
							continue;
							
						} else if (mapping.getProductType()
								.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GMAIL.getProductType())) {
							gmailEnabled = true;
							aadUser.setGmailBkpEnabled(gmailEnabled);
							aadUser.setDefaultGmailPolicy(mapping.getPolicyName());
							if(!aadCredentials.isManyToManyMappingEnabled()) {
								aadUser.setDefaultGmailPolicy(aadCredentials.getDefaultGmailPolicyName());
							}
							continue;
						}
						else if (mapping.getProductType()
								.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GOOGLEDRIVE.getProductType())) {
							gdriveEnabled = true;
							aadUser.setGdriveBkpEnabled(gdriveEnabled);
							aadUser.setDefaultGdrivePolicy(mapping.getPolicyName());
							
							if(!aadCredentials.isManyToManyMappingEnabled()) {
								aadUser.setDefaultGdrivePolicy(aadCredentials.getDefaultGdrivePolicyName());
							}
							continue;
						}else {
							bkpEnabled = true;
							syncEnabled = true;
							exchangeEnabled = true;
							oneDriveEnabled = true;
							
							aadUser.setGmailBkpEnabled(gmailEnabled);
							aadUser.setGdriveBkpEnabled(gdriveEnabled);
							
							aadUser.setDefaultOdbPolicy(registry.get(cloudId).getPropertyFileValueDefaultOdbPolicy());
							aadUser.setDefaultExchangePolicy(
									registry.get(cloudId).getPropertyFileValueDefaultExchangePolicy());
							aadUser.setDefaultPolicy(registry.get(cloudId).getPropertyFileValueDefaultBkpPolicy());
							aadUser.setDefaultSyncPolicy(registry.get(cloudId).getPropertyFileValueDefaultSyncPolicy());
							aadUser.setDefaultGdrivePolicy(registry.get(cloudId).getDefaultGdrivePolicyName());
							aadUser.setDefaultGmailPolicy(registry.get(cloudId).getDefaultGmailPolicy());
							if(!aadCredentials.isManyToManyMappingEnabled()) {
								aadUser.setDefaultPolicy(aadCredentials.getDefaultBkpPolicyName());
								aadUser.setDefaultSyncPolicy(aadCredentials.getDefaultSyncPolicyName());
								aadUser.setDefaultOdbPolicy(aadCredentials.getDefaultOdbPolicyName());
								aadUser.setDefaultExchangePolicy(aadCredentials.getDefaultExchangePolicyName());
								aadUser.setDefaultGdrivePolicy(aadCredentials.getDefaultGdrivePolicyName());
								aadUser.setDefaultGmailPolicy(aadCredentials.getDefaultGmailPolicyName());
							}

						}

					}
				}
				if (aadCredentials == null || CollectionUtils.isEmpty(aadCredentials.getGroupMapping())) {
					if (bkpEnabled && syncEnabled) {
						productType = "BOTH";
						aadUser.setDefaultPolicy(registry.get(cloudId).getPropertyFileValueDefaultBkpPolicy());
						aadUser.setDefaultSyncPolicy(registry.get(cloudId).getPropertyFileValueDefaultSyncPolicy());
						aadUser.setDefaultOdbPolicy(registry.get(cloudId).getPropertyFileValueDefaultOdbPolicy());
						aadUser.setDefaultExchangePolicy(
								registry.get(cloudId).getPropertyFileValueDefaultExchangePolicy());
					} else if (bkpEnabled) {
						productType = "BACKUP";
						aadUser.setDefaultPolicy(registry.get(cloudId).getPropertyFileValueDefaultBkpPolicy());
					} else if (syncEnabled) {
						productType = "SYNC";
						aadUser.setDefaultSyncPolicy(registry.get(cloudId).getPropertyFileValueDefaultSyncPolicy());
					} else if (oneDriveEnabled) {
						productType = "ODB";
						aadUser.setDefaultOdbPolicy(registry.get(cloudId).getPropertyFileValueDefaultOdbPolicy());
					} else if (exchangeEnabled) {
						productType = "MAIL";
						aadUser.setDefaultExchangePolicy(
								registry.get(cloudId).getPropertyFileValueDefaultExchangePolicy());
					}

				}

			}
			// Set even when empty, so a found user always carries a non-null product type.
			aadUser.setProductType(productType);
		} else
			logger.debug("...........User " + userName + " .........  Not found in AAD");
		return aadUser;
	}

	/**
	 * Older variant that only considers backup, sync and O365. It returns null without calling AAD
	 * when the user already exists locally and is not a guest. A guest or an unknown user is
	 * looked up in AAD.
	 */
	public AADUserElement getNewAADUserFromUserName(int cloudId, String userName, String clientId, String secret,
			String tenantId) {
		/** FETCH A USER FROM THE AAD **/
		AADUserElement aadUser = null;

		// The lookup matches either the stored user name or the stored AAD login id.
		User user = userDao.getUserByUserNameOrAADLoginId(cloudId, userName);

		// An existing non-guest user short-circuits the method, so aadUser stays null and the
		// caller sees the same result as for a user missing from AAD.
		if ((user != null) && ((user != null) && (!user.isGuest()))) {
			logger.debug("$##############################" + userName + " ........present in our db....");
		}

		else {
			aadUser = getNewAADUserFromUserName(userName, clientId, secret, tenantId, cloudId);

			// if user is found in AAD then associate its group
			if (aadUser != null) {
				logger.debug("...........User " + aadUser.getUserName() + " .........found in AAD");
				String productType = "";
				IdentityProviderSettings aadCredentials = aadDao.getAADCredentials(cloudId);
				logger.debug(".................." + aadCredentials.toString());
				if (!CollectionUtils.isEmpty(aadCredentials.getGroupMapping())) {
					boolean bkpEnabled = false;
					boolean syncEnabled = false;
					boolean o365Enabled = false;

					List<GroupMapping> groupDetails =

							aadCredentials.getGroupMapping().stream()
									.filter(mapping -> !StringUtils.isEmpty(mapping.getGroupName()))
									.collect(Collectors.toList());
					if (!CollectionUtils.isEmpty(groupDetails)) {

						// As in the sync variant, membership uses the settings' credentials and
						// the caller's tenantId.
						List<String> userMemberOf = this.getNewAADUserGroupInfo(cloudId, userName,
								aadCredentials.getClientId(), aadCredentials.getSecretKey(), tenantId);
						if (!CollectionUtils.isEmpty(userMemberOf))
							for (String group : userMemberOf) {
								logger.debug("User is memeber of ............" + group.toLowerCase());
								for (GroupMapping groupMapping : aadCredentials.getGroupMapping()) {
									// A mapping applies only when its group name equals the
									// membership name, ignoring case.
									if (groupMapping.getGroupName().equalsIgnoreCase(group.toLowerCase())) {
										if (groupMapping.getProductType().equalsIgnoreCase(
												CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType()))
											bkpEnabled = true;
										else if (groupMapping.getProductType()
												.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC
														.getProductType()))
											syncEnabled = true;
										else if (groupMapping.getProductType().equals("O365")) {
											o365Enabled = true;
										} else {
											// Any other product type enables both backup and sync
											// but not O365. Note that "O365" itself is matched
											// case-sensitively just above.
											bkpEnabled = true;
											syncEnabled = true;
										}

									}
								}
							}
					} else if (!aadCredentials.getGroupMapping().isEmpty()) {
						// Kept only if the blank-group pass below sets no flag, because the
						// precedence chain then overwrites it.
						productType = aadCredentials.getGroupMapping().get(0).getProductType();
					}
					{

						// Blank-group mappings apply to everyone. This check uses "".equals, so a
						// null group name is skipped here even though the filter above treats it
						// as blank.
						for (GroupMapping mapping : aadCredentials.getGroupMapping()) {
							if ("".equals(mapping.getGroupName())) {
								if (mapping.getProductType().equalsIgnoreCase(
										CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType()))
									bkpEnabled = true;
								else if (mapping.getProductType()
										.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType()))
									syncEnabled = true;
								else if (mapping.getProductType().equals("O365")) {
									o365Enabled = true;
								} else {
									bkpEnabled = true;
									syncEnabled = true;
								}
							}
						}
						// BOTH requires all three flags. For example, backup plus sync without
						// O365 yields "BACKUP", and sync plus O365 yields "SYNC". With no flags
						// set, the earlier value or "" is kept.
						if (bkpEnabled && syncEnabled && o365Enabled)
							productType = "BOTH";
						else if (bkpEnabled)
							productType = "BACKUP";
						else if (syncEnabled)
							productType = "SYNC";
						else if (o365Enabled)
							productType = "O365";

					}

				}
				// Only the product type is recorded in this variant; no policies or per-product
				// flags are set on the user.
				aadUser.setProductType(productType);
			} else
				logger.debug("...........User " + userName + " .........  Not found in AAD");
		}
		if (aadUser != null)
			logger.debug("AAD User Element ...." + aadUser.toString());

		return aadUser;

	}

	/**
	 * Fetches one user from AAD over HTTP with an OkHttp client built for this cloud's
	 * credentials. It parses the JSON body into AADUserElement on a 200 response and returns null
	 * for any other status. The call is attempted at most twice, and a second attempt happens only
	 * when an exception is thrown.
	 */
	@Override
	public AADUserElement getNewAADUserFromUserName(String userName, String clientId, String secret, String tenantId,
			int cloudId)
	{
		StringBuilder responseStr = new StringBuilder();
		CloseableHttpClient httpclient = null;
		HttpGet httpGet = null;
		CloseableHttpResponse result = null;

		AADUserElement aadUser = null;
		// The loop condition reads retry together with retryCount; every non-exception path leaves
		// through break instead.
		boolean retry = false;
		int retryCount = 0;
		// The client is built once, outside the loop, so a retry reuses the same client and
		// credentials.
		OkHttpClient okHttpClient = this.getOkHttpClient(cloudId, clientId, secret, tenantId);
		ObjectMapper mapper = new ObjectMapper();
		// retried only when an exception is thrown
		do {
			InputStream inputStream = null;
			try {

				// Graph returns more fields than AADUserElement declares, so unknown properties
				// must not fail the mapping.
				mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
				// The request URL is derived from the user name alone; the tenant appears only in
				// the log line.
				String url = getUserInfoUrl(userName);
				logger.debug(tenantId + "url to get the user from aad latest :" + url);
				HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();
				Request request = new Request.Builder().url(httpBuilder.build()).build();
				/*
				 * Execute the request and get response
				 */
				Response response = okHttpClient.newCall(request).execute();
				/*
				 * Get response content
				 */

				int httpResponseCode = response.code();
				logger.debug(tenantId + "...getNewAADUserFromUserName ........response code ......... "
						+ httpResponseCode);
				// Only 200 is treated as found. A 404 or any other status ends the loop at once
				// with a null result and no retry.
				if (httpResponseCode == 200) {
					inputStream = response.body().byteStream();
					try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));) {
						String inputLine;

						// Lines are joined without separators, which leaves the JSON content
						// intact for parsing.
						while ((inputLine = in.readLine()) != null) {
							responseStr.append(inputLine);
						}

					}
					// A parse failure throws into the catch below and so counts as a failed
					// attempt.
					aadUser = mapper.readValue(responseStr.toString(), AADUserElement.class);
					break;
				} else {
					// This branch covers every non-200 status, not only a missing user.
					logger.debug("..........user not fount.........");
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
				logger.trace("" + e);
				logger.error(" ERROR trying to get AADUser From UserName " + e.getMessage());
				// The first exception sets retryCount to 1, which allows a second attempt. A
				// second exception sets it to 2, which ends the loop and returns null.
				retry = true;
				retryCount++;
			} finally {
				if (httpGet != null) {
					httpGet.releaseConnection();
				}
				closeResponse(result);
				closeHttpClient(httpclient);
			}
		} while (retry && retryCount < 2);
		// Null here means either a non-200 answer or two consecutive exceptions.
		return aadUser;
	}

}
