/*
 * Builds the sync view of one directory user for a cloud. It fetches the stored AAD token, looks
 * the user up, then decides which backup and sync services the user gets and which default policy
 * names are attached, returning the filled AADUserElement or null. Entitlements come from the
 * cloud's IdentityProviderSettings group mappings, matched against the user's group memberships
 * and filtered by the cloud's license flags. Default policy names come from CloudConfigRegistry,
 * keyed by cloud id. The user element is changed in place by many setter calls, so the order of
 * those calls decides which value survives.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.GroupMapping;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.domain.AADAuthorizationToken;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * The directory calls getAADUserFromUserName and getAADUserGroupInfo, and the license test
 * isLiecnseEnabled, are called unqualified here; none of them is defined in this class.
 */
public class AADManagementServiceImpl extends UserValidateService
		implements AADManagementService {

	private static Logger logger = LogManager
			.getLogger(AADManagementServiceImpl.class);
	/**
	 * Supplies both the cloud's AAD authorization token and its identity provider settings, each
	 * looked up by cloud id.
	 */
	private AADDao aadDao;

	/**
	 * Per-cloud configuration. Every default policy name below comes from get(cloudId), and the
	 * code calls get again at each use rather than keeping the result.
	 */
	@Autowired
	CloudConfigRegistry registry;

	/**
	 * Returns null when there is no usable token or the user is not found. Otherwise it returns
	 * the user with service flags, default policies and a productType label set by one of two
	 * paths, chosen by the many-to-many setting.
	 */
	@Override
	public AADUserElement getAADUserFromUserNameToSync(Cloud cloud,
			String userName) {
		AADAuthorizationToken aadToken = null;
		aadToken = aadDao.getAADAuthorizationtoken(cloud.getCloudId());
		// No directory lookup is possible without an access token. The method stops here with
		// null, the same result a caller sees when the user does not exist.
		if (aadToken == null || StringUtils.isEmpty(aadToken.getAccess_token())) {
			logger.debug("aadAuthToken or accessToken is empty so return....");
			return null;
		}

		AADUserElement aadUser = null;
		int cloudId;

		// The same token is reused for the user lookup and the group lookup. A null user skips all
		// entitlement work and goes straight to the final return.
		aadUser = getAADUserFromUserName(cloud.getCloudId(), userName,
				aadToken);
		// License details are read once and passed to every license check, each paired with a
		// fixed label such as "Backup Enabled".
		List<CloudCustomisableDetails> licenseDetails = cloud
				.getCloudCustomisableDetails();
		cloudId = cloud.getCloudId();
		if (aadUser != null) {
			logger.debug(aadUser.getId() + "...........User . .........found in AAD.." + aadUser.getUserPrincipalName()+ "....user..." +userName);

			// Stays empty on the many-to-many path. The first path replaces it with a label.
			String productType = "";
			IdentityProviderSettings aadCredentials = aadDao
					.getAADCredentials(cloud.getCloudId());
			logger.debug(".................." + aadCredentials.toString());

			// The first path runs only when many-to-many mapping is off and at least one group
			// mapping exists. Every other case takes the second path. That includes many-to-many
			// off with no mappings, where an empty mapping list leaves every flag false.
			if (!aadCredentials.isManyToManyMappingEnabled()
					&& !CollectionUtils
							.isEmpty(aadCredentials.getGroupMapping())) {

				boolean bkpEnabled = false;
				boolean syncEnabled = false;
				boolean exchangeEnabled = false;
				boolean oneDriveEnabled = false;
				boolean sharePointEnabled = false;
				boolean gmailBkpEnabled = false;
				boolean gdriveBkpEnabled = false;

				// True when at least one mapping names a group. Mappings with an empty group name
				// are not tied to a group and are applied to every user by the later loop. If no
				// mapping is named, group membership is never fetched here.
				if (!CollectionUtils.isEmpty(
						aadCredentials.getGroupMapping().stream().filter(
								groupMapping -> !StringUtils.isEmpty(
										groupMapping.getGroupName())).collect(
										Collectors.toList()))) {
					// If the user belongs to no groups, the named mappings enable nothing and all
					// flags stay false until the unnamed-mapping loop.
					List<String> userMemberOf = getAADUserGroupInfo(
							cloud.getCloudId(), userName, aadToken);
					if (!CollectionUtils.isEmpty(userMemberOf)) {
						for (String group : userMemberOf) {
							for (GroupMapping element : aadCredentials
									.getGroupMapping()) {
								String groupName = element.getGroupName();
								// Group names are compared case-insensitively. A user in several
								// mapped groups collects flags from every matching mapping, and
								// flags are never turned back off.
								if (groupName.equalsIgnoreCase(group)) {
									String type = element.getProductType();
									logger.debug(groupName
											+ "....."
											+ "element groupconfig...."
											+ element.getProductType());
									logger.debug(registry.get(cloudId)
											.getPropertyFileValueDefaultO365PolicyName()
											+ "...od policyname...."
											+ registry.get(cloudId)
													.getPropertyFileValueDefaultOdbPolicy());
									// Each product constant is paired with its license label. A
									// mapping whose type matches but whose license is off does not
									// stop here; it falls through to the final else.
									if (type
											.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP
													.getProductType())
											&& isLiecnseEnabled(licenseDetails,
													"Backup Enabled")) {
										bkpEnabled = true;
										aadUser.setDefaultPolicy(registry.get(cloudId).getPropertyFileValueDefaultBkpPolicy());
									} else if (type
											.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC
													.getProductType())
											&& isLiecnseEnabled(licenseDetails,
													"Sync Enabled")) {
										syncEnabled = true;
										aadUser.setDefaultSyncPolicy(registry.get(cloudId).getPropertyFileValueDefaultSyncPolicy());
									} else if (type
											.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.ODB
													.getProductType())
											&& isLiecnseEnabled(licenseDetails,
													"OneDrive Backup Enabled")) {
										oneDriveEnabled = true;
										aadUser.setDefaultOdbPolicy(registry.get(cloudId).getPropertyFileValueDefaultOdbPolicy());
									} else if (type
											.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SHAREPOINT
													.getProductType())
											&& isLiecnseEnabled(licenseDetails,
													"Sharepoint Backup Enabled")) {
										sharePointEnabled = true;
										aadUser.setDefaultSharepointPolicy(registry.get(cloudId).getPropertyFileValueDefaultSpPolicy());
									} else if (type
											.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.EXCHANGE
													.getProductType())
											&& isLiecnseEnabled(licenseDetails,
													"Exchange Backup Enabled")) {
										exchangeEnabled = true;
										aadUser.setDefaultExchangePolicy(registry.get(
												cloudId)
												.getPropertyFileValueDefaultExchangePolicy());
									} else if (type
											.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GMAIL
													.getProductType())
											&& isLiecnseEnabled(licenseDetails,
													"GMAIL Backup Enabled")) {
										gmailBkpEnabled = true;
										aadUser.setDefaultGmailPolicy(registry.get(cloudId).getDefaultGmailPolicy());
									} else if (type
											.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GOOGLEDRIVE
													.getProductType())
											&& isLiecnseEnabled(licenseDetails,
													"GDRIVE Backup Enabled")) {
										gdriveBkpEnabled = true;
										aadUser.setDefaultGdrivePolicy(registry.get(cloudId).getDefaultGdrivePolicyName());

									} else {
										// Reached when the mapping's type matches no constant or
										// its license check failed. Every service flag is turned
										// on and every default policy is taken from the registry.
										bkpEnabled = true;
										syncEnabled = true;
										exchangeEnabled = true;
										oneDriveEnabled = true;
										sharePointEnabled = true;
										gmailBkpEnabled = true;
										gdriveBkpEnabled = true;
										aadUser.setDefaultPolicy(registry.get(cloudId)
												.getPropertyFileValueDefaultBkpPolicy());
										aadUser.setDefaultSyncPolicy(registry.get(cloudId)
												.getPropertyFileValueDefaultSyncPolicy());
										aadUser.setDefaultOdbPolicy(registry.get(cloudId).getPropertyFileValueDefaultOdbPolicy());
										aadUser.setDefaultExchangePolicy(registry.get(cloudId)
												.getPropertyFileValueDefaultExchangePolicy());
										aadUser.setDefaultSharepointPolicy(registry.get(cloudId)
												.getPropertyFileValueDefaultSpPolicy());
										aadUser.setDefaultGdrivePolicy(registry.get(cloudId)
												.getDefaultGdrivePolicyName());
										aadUser.setDefaultGmailPolicy(registry.get(cloudId)
												.getDefaultGmailPolicy());

									}
									// These assignments run after every matched group, whatever
									// branch ran. They reset all seven default policies to
									// registry values, so on this path only the flags depend on
									// which group matched.
									aadUser.setDefaultPolicy(registry.get(cloudId)
											.getPropertyFileValueDefaultBkpPolicy());
									aadUser.setDefaultSyncPolicy(registry.get(cloudId)
											.getPropertyFileValueDefaultSyncPolicy());
									aadUser.setDefaultOdbPolicy(registry.get(cloudId)
											.getPropertyFileValueDefaultOdbPolicy());
									aadUser.setDefaultSharepointPolicy(registry.get(cloudId)
											.getPropertyFileValueDefaultSpPolicy());
									aadUser.setDefaultExchangePolicy(registry.get(cloudId)
											.getPropertyFileValueDefaultExchangePolicy());
									aadUser.setDefaultGdrivePolicy(registry.get(cloudId)
											.getDefaultGdrivePolicyName());
									aadUser.setDefaultGmailPolicy(registry.get(cloudId)
											.getDefaultGmailPolicy());

								}
							}
						}
					}
				} else {
					// With no named groups, productType starts as the first mapping's type. It
					// survives only if every flag is still false at the priority chain below,
					// because any true flag replaces it.
					if (!aadCredentials.getGroupMapping().isEmpty())
						productType = aadCredentials.getGroupMapping().get(0)
								.getProductType();
				}
				logger.debug(bkpEnabled + ".." + syncEnabled + "..."
						+ exchangeEnabled + ",...." + oneDriveEnabled + "..."
						+ sharePointEnabled
						+ ".......checkmemberof....................");
				// Flags are copied to the user before the unnamed-mapping loop. That loop sets the
				// user's flag itself for each service it enables, except in its catch-all branch,
				// which changes only the local flags read by the label choice.
				aadUser.setBackupEnabled(bkpEnabled);
				aadUser.setSyncEnabled(syncEnabled);
				aadUser.setExchangeBkpEnabled(exchangeEnabled);
				aadUser.setOnedriveBkpEnabled(oneDriveEnabled);
				aadUser.setSharePointBkpEnabled(sharePointEnabled);
				aadUser.setGmailBkpEnabled(gmailBkpEnabled);
				aadUser.setGdriveBkpEnabled(gdriveBkpEnabled);

				// Unnamed mappings apply to every user, with no group match and no license check.
				for (GroupMapping element : aadCredentials.getGroupMapping()) {
					String groupName = element.getGroupName();
					if (StringUtils.isEmpty(groupName)) {
						if (element.getProductType()
								.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP
										.getProductType())) {
							bkpEnabled = true;
							aadUser.setBackupEnabled(bkpEnabled);
							aadUser.setDefaultPolicy(registry.get(cloudId).getPropertyFileValueDefaultBkpPolicy());
						} else if (element.getProductType()
								.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC
										.getProductType())) {
							syncEnabled = true;
							aadUser.setSyncEnabled(syncEnabled);
							aadUser.setDefaultSyncPolicy(registry.get(cloudId).getPropertyFileValueDefaultSyncPolicy());
						} else if (element.getProductType().equalsIgnoreCase(
								CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.ODB
										.getProductType())) {
							oneDriveEnabled = true;
							aadUser.setOnedriveBkpEnabled(oneDriveEnabled);
							aadUser.setDefaultOdbPolicy(registry.get(cloudId).getPropertyFileValueDefaultOdbPolicy());
						} else if (element.getProductType().equalsIgnoreCase(
								CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.EXCHANGE
										.getProductType())) {
							exchangeEnabled = true;
							aadUser.setExchangeBkpEnabled(exchangeEnabled);
							aadUser.setDefaultExchangePolicy(registry.get(cloudId).getPropertyFileValueDefaultExchangePolicy());
						}else if (element.getProductType().equalsIgnoreCase(
								CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GMAIL
										.getProductType())) {
							aadUser.setGmailBkpEnabled(true);
							gmailBkpEnabled=true;
							aadUser.setDefaultGmailPolicy(registry.get(cloudId).getDefaultGmailPolicy());
						}else if (element.getProductType().equalsIgnoreCase(
								CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GOOGLEDRIVE
										.getProductType())) {
							aadUser.setGdriveBkpEnabled(true);
							gdriveBkpEnabled=true;
							aadUser.setDefaultGdrivePolicy(registry.get(cloudId).getDefaultGdrivePolicyName());
						} else {
							// A type that matches no constant turns on every local flag except
							// SharePoint and sets the registry defaults for all policies except
							// SharePoint.
							bkpEnabled = true;
							syncEnabled = true;
							exchangeEnabled = true;
							oneDriveEnabled = true;
							gmailBkpEnabled=true;
							gdriveBkpEnabled=true;
							aadUser.setDefaultPolicy(registry.get(cloudId).getPropertyFileValueDefaultBkpPolicy());
							aadUser.setDefaultSyncPolicy(registry.get(cloudId)
									.getPropertyFileValueDefaultSyncPolicy());
							aadUser.setDefaultOdbPolicy(registry.get(cloudId).getPropertyFileValueDefaultOdbPolicy());
							aadUser.setDefaultExchangePolicy(registry.get(cloudId).getPropertyFileValueDefaultExchangePolicy());
							aadUser.setDefaultGdrivePolicy(registry.get(cloudId).getDefaultGdrivePolicyName());
							aadUser.setDefaultGmailPolicy(registry.get(cloudId).getDefaultGmailPolicy());

						}
					}
				}

				// Picks one label by priority: backup plus sync gives BOTH, then BACKUP, SYNC,
				// ODB, MAIL, the GMAIL constant, then the GOOGLEDRIVE constant. SharePoint alone
				// sets no label. Example: oneDrive=true and exchange=true with backup and sync
				// false gives ODB, since the ODB test comes before exchange.
				if (bkpEnabled && syncEnabled) {
					productType = "BOTH";	
					aadUser.setDefaultPolicy(registry.get(cloudId).getPropertyFileValueDefaultBkpPolicy());
					aadUser.setDefaultSyncPolicy(registry.get(cloudId)
							.getPropertyFileValueDefaultSyncPolicy());
					aadUser.setDefaultOdbPolicy(registry.get(cloudId).getPropertyFileValueDefaultO365PolicyName());
				} else if (bkpEnabled) {
					productType = "BACKUP";
					aadUser.setDefaultPolicy(registry.get(cloudId).getPropertyFileValueDefaultBkpPolicy());
				} else if (syncEnabled) {
					productType = "SYNC";
					aadUser.setDefaultSyncPolicy(registry.get(cloudId).getPropertyFileValueDefaultSyncPolicy());
				} else if (oneDriveEnabled) {
					productType = "ODB";
					aadUser.setDefaultOdbPolicy(registry.get(cloudId).getPropertyFileValueDefaultO365PolicyName());
				} else if (exchangeEnabled) {
					productType = "MAIL";
					aadUser.setDefaultExchangePolicy(registry.get(cloudId)
							.getPropertyFileValueDefaultExchangePolicy());
				}	else if (gmailBkpEnabled) {
					productType = CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GMAIL.getProductType();
					aadUser.setDefaultGmailPolicy(registry.get(cloudId).getDefaultGmailPolicy());
				}else if (gdriveBkpEnabled) {
					productType = CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GOOGLEDRIVE.getProductType();
					aadUser.setDefaultGdrivePolicy(registry.get(cloudId).getDefaultGdrivePolicyName());
				}
				
			} else {
				// Here flags start false and productType stays empty. Matched mappings supply
				// their own policy names instead of registry defaults.
				boolean bkpEnabled = false;
				boolean syncEnabled = false;
				boolean exchangeEnabled = false;
				boolean oneDriveEnabled = false;
				boolean sharePointEnabled = false;
				boolean gmailBkpEnabled = false;
				boolean gdriveBkpEnabled = false;

				// An empty mapping list skips the group lookup, so every service stays disabled.
				if(!CollectionUtils.isEmpty(aadCredentials.getGroupMapping())){
					List<String> userMemberOf = getAADUserGroupInfo(
							cloud.getCloudId(), userName, aadToken);
					if (!CollectionUtils.isEmpty(userMemberOf)) {
						for (String group : userMemberOf) {
							for (GroupMapping groupMapping : aadCredentials
									.getGroupMapping()) {
								// The group name is lowercased but compared case-insensitively, so
								// this behaves like a plain case-insensitive match.
								if (groupMapping.getGroupName().equalsIgnoreCase(
										group.toLowerCase())) {
									String productTypeAAd = groupMapping
											.getProductType();
									String groupName = groupMapping.getGroupName();
									logger.debug(groupName
											+ "....."
											+ "element groupconfig...."
											+ group.toLowerCase());
									logger.debug(registry.get(cloudId)
											.getPropertyFileValueDefaultO365PolicyName()
											+ "...od policyname...."
											+ registry.get(cloudId)
													.getPropertyFileValueDefaultOdbPolicy());
									logger.debug("...product type ..." + productTypeAAd);

									// Policy names come from the matched mapping. If two matched
									// mappings grant the same product, the one met later in the
									// nested loops overwrites the earlier policy.
									if (productTypeAAd
											.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP
													.getProductType())
											&& isLiecnseEnabled(licenseDetails,
													"Backup Enabled")) {
										bkpEnabled = true;

										aadUser.setDefaultPolicy(groupMapping
												.getPolicyName());
									} else if (productTypeAAd
											.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC
													.getProductType())
											&& isLiecnseEnabled(licenseDetails,
													"Sync Enabled")) {
										syncEnabled = true;
										aadUser.setDefaultSyncPolicy(groupMapping
												.getPolicyName());
									} else if (productTypeAAd
											.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.ODB
													.getProductType())
											&& isLiecnseEnabled(licenseDetails,
													"OneDrive Backup Enabled")) {
										oneDriveEnabled = true;
										aadUser.setDefaultOdbPolicy(groupMapping
												.getPolicyName());
									} else if (productTypeAAd
											.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SHAREPOINT
													.getProductType())
											&& isLiecnseEnabled(licenseDetails,
													"Sharepoint Backup Enabled")) {
										sharePointEnabled = true;
										aadUser.setDefaultSharepointPolicy(groupMapping
												.getPolicyName());
									} else if (productTypeAAd
											.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.EXCHANGE
													.getProductType())
											&& isLiecnseEnabled(licenseDetails,
													"Exchange Backup Enabled")) {
										exchangeEnabled = true;
										aadUser.setDefaultExchangePolicy(groupMapping
												.getPolicyName());
									}else if (productTypeAAd
											.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GMAIL
													.getProductType())
											&& isLiecnseEnabled(licenseDetails,
													"GMAIL Backup Enabled")) {
										aadUser.setGmailBkpEnabled(true);
										gmailBkpEnabled = true;
										aadUser.setDefaultGmailPolicy(groupMapping.getPolicyName());
									}else if (productTypeAAd
											.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GOOGLEDRIVE
													.getProductType())
											&& isLiecnseEnabled(licenseDetails,
													"GDRIVE Backup Enabled")) {
										aadUser.setGdriveBkpEnabled(true);
										gdriveBkpEnabled = true;
										aadUser.setDefaultGdrivePolicy(groupMapping.getPolicyName());
									}
									else {
										// An unknown type or a failed license check sets all seven
										// policies to registry defaults but enables no flag. The
										// resets below then keep those defaults for every service
										// not yet enabled.
										logger.debug(".....check this logic.....");
										aadUser.setDefaultPolicy(registry.get(cloudId)
												.getPropertyFileValueDefaultBkpPolicy());
										aadUser.setDefaultSyncPolicy(registry.get(cloudId)
												.getPropertyFileValueDefaultSyncPolicy());
										aadUser.setDefaultOdbPolicy(registry.get(cloudId)
												.getPropertyFileValueDefaultOdbPolicy());
										aadUser.setDefaultSharepointPolicy(registry.get(cloudId)
												.getPropertyFileValueDefaultSpPolicy());
										aadUser.setDefaultExchangePolicy(registry.get(cloudId)
												.getPropertyFileValueDefaultExchangePolicy());
										aadUser.setDefaultGdrivePolicy(registry.get(cloudId)
												.getDefaultGdrivePolicyName());
										aadUser.setDefaultGmailPolicy(registry.get(cloudId)
												.getDefaultGmailPolicy());

									}
									// After each match, any service no earlier match enabled gets
									// its registry default back, so a mapping's policy survives
									// only for enabled services. Example: Finance maps ODB to
									// "P1", HR maps SYNC to "P2". After both, ODB keeps "P1"
									// because oneDriveEnabled is true, and sync is "P2".
									if (!bkpEnabled) {
										aadUser.setDefaultPolicy(registry.get(
												cloudId)
												.getPropertyFileValueDefaultBkpPolicy());
									}
									if (!syncEnabled) {
										aadUser.setDefaultSyncPolicy(registry
												.get(cloudId)
												.getPropertyFileValueDefaultSyncPolicy());
									}
									if (!oneDriveEnabled) {
										aadUser.setDefaultOdbPolicy(registry.get(
												cloudId)
												.getPropertyFileValueDefaultOdbPolicy());
									}
									if (!exchangeEnabled) {
										aadUser.setDefaultExchangePolicy(registry
												.get(cloudId)
												.getPropertyFileValueDefaultExchangePolicy());
									}
									if (!sharePointEnabled) {
										aadUser.setDefaultSharepointPolicy(registry
												.get(cloudId)
												.getPropertyFileValueDefaultSpPolicy());
									}
									if (!gdriveBkpEnabled) {
										aadUser.setDefaultGdrivePolicy(registry
												.get(cloudId)
												.getDefaultGdrivePolicyName());
									}
									if (!gmailBkpEnabled) {
										aadUser.setDefaultGmailPolicy(registry
												.get(cloudId)
												.getDefaultGmailPolicy());
									}

								}
							}

						}
					}
				}
				logger.debug(bkpEnabled + ".." + syncEnabled + "..."
						+ exchangeEnabled + ",...." + oneDriveEnabled + "..."
						+ sharePointEnabled + "..."+ aadUser.getDefaultOdbPolicy()+ 
						".......checkmemberof new policy...................."+registry.get(cloudId).getPropertyFileValueDefaultOdbPolicy());
				// Copies the collected flags to the user. For Gmail and Google Drive this repeats
				// values the loop already set directly.
				aadUser.setBackupEnabled(bkpEnabled);
				aadUser.setSyncEnabled(syncEnabled);
				aadUser.setExchangeBkpEnabled(exchangeEnabled);
				aadUser.setOnedriveBkpEnabled(oneDriveEnabled);
				aadUser.setSharePointBkpEnabled(sharePointEnabled);
				aadUser.setGmailBkpEnabled(gmailBkpEnabled);
				aadUser.setGdriveBkpEnabled(gdriveBkpEnabled);

			}
			// Empty on the many-to-many path. On the first path it holds the chosen label or the
			// first mapping's type.
			aadUser.setProductType(productType);
			// Whenever many-to-many is off, on either path, six default policies are overwritten
			// with registry values here, so such users never keep mapping-specific policy names.
			// The SharePoint policy keeps whatever earlier steps set.
			if (!aadCredentials.isManyToManyMappingEnabled()) {
				aadUser.setDefaultPolicy(registry.get(cloudId).getPropertyFileValueDefaultBkpPolicy());
				aadUser.setDefaultSyncPolicy(registry.get(cloudId).getPropertyFileValueDefaultSyncPolicy());
				aadUser.setDefaultOdbPolicy(registry.get(cloudId).getPropertyFileValueDefaultOdbPolicy());
				aadUser.setDefaultExchangePolicy(registry.get(cloudId).getPropertyFileValueDefaultExchangePolicy());
				aadUser.setDefaultGdrivePolicy(registry.get(cloudId)
						.getDefaultGdrivePolicyName());
				aadUser.setDefaultGmailPolicy(registry.get(cloudId).getDefaultGmailPolicy());
			}
		} else {
			// The user stays null and is returned as null, the same result as the missing-token
			// case.
			logger.debug("...........User " + userName + " .........  Not found in AAD");
		}
		return aadUser;
	}
}
