/*
 * Reads and stores identity-provider sign-in settings for a cloud, converting between the stored
 * IdentityProviderSettings record and the IdentityProviderSettingsElement view. The read methods
 * copy the record, rebuild its group-to-policy mappings with generated ids, and mark whether an
 * authorization token still has to be obtained. saveAADCredentials keeps the stored secrets when
 * the incoming ones are blank, resolves group ids for Okta and OneLogin, replaces the stored
 * record and updates cloud policy settings. It then writes one audit entry: an initial-setup entry
 * when no record existed before, and a modification entry otherwise. Both audit builders receive a
 * StringBuilder that the save path fills with change notes before they run.
 */
package com.zallavia.bluvault.udc.service.impl;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.helper.utils.AAdCredentialsElementDiffFinder;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.GroupMapping;
import com.zallavia.paracloud.element.IdentityProviderSettingsElement;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.dao.AuthorizationDao;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.MigrationStatusDao;
import com.zallavia.pcbd.dao.ODBConnectorSettingDao;
import com.zallavia.pcbd.dao.PortalPropertiesDao;
import com.zallavia.pcbd.dao.SettingsDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AADAuthorizationToken;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcsd.dao.SyncPolicyDao;

import jakarta.annotation.Resource;
import java.util.ArrayList;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Keeps no per-call state in fields; each method works from the cloud id or Cloud it is given and
 * the injected DAOs and services.
 */
public class AADManagementServiceImpl extends UserValidateService
		implements AADManagementService {

	private static Logger logger = LogManager
			.getLogger(AADManagementServiceImpl.class);

	public static final String AUTHORITY = "https://login.microsoftonline.com/common/";

	public static final String GRAPH_VERSION = "v1.0/";

	public static final String GRAPH_VERSION_BETA = "beta/";

	public static final String GRAPH_USER = "/users";

	public static final String GRAPH_ME = "me";

	public static final String GRAPH_HOME = "https://graph.microsoft.com/";

	public static final String GRAPH_MEMBER_OF = "me/memberOf";

	public static final String GRAPH_USER_MEMBER_OF = "/memberOf";

	public static final String GRAPH_USERS = "/users/";

	public static final String GRAPH_GROUP_DELTA = "groups/delta";

	private static final String TOKEN_URL = "https://login.windows.net/";

	private static final String OAUTH2_TOKEN_URL = "/oauth2/token";

	private static final String TOKEN = "/token";

	private static final String UTF_8 = "UTF-8";

	private static final String REFRESH_TOKEN = "refresh_token";

	public static final String CONTENT_TYPE = "Content-Type";

	private static final String EXCEPTION = " Exception  :";
	private static final String BACK_UP_ENABLED = "Backup Enabled";
	private static final String SYNC_ENABLED = "Sync Enabled";
	private static final String AUTHORIZATION_CODE = "authorization_code";
	private static final String LOGIN_URL = "https://login.microsoftonline.com/";
	private static final String GOOGLE_TOKEN_URL = "https://accounts.google.com/";
	private static final String OKTA_LOGIN_URL = "/oauth2/v1";
	private static final String ONE_LOGIN_URL = "/oidc/2";
	private static final String HTTPS = "https://";
	private static final String ONE_LOGIN_USER_INFO = "/me";
	private static final String OKTA_USER_INFO = "/userinfo";
	private static final String ODB_BACKUP_ENABLED = "OneDrive Backup Enabled";
	private static final String GMAIL_BACKUP_ENABLED = "GMAIL Backup Enabled";
	private static final String GDRIVE_BACKUP_ENABLED = "GDRIVE Backup Enabled";
	private static final String EXCHANGE_BACKUP_ENABLED = "Exchange Backup Enabled";
	private static final String SHARE_POINT_BACKUP_ENABLED = "Sharepoint Backup Enabled";
	private static final String CRASHPLAN_LOGIN_URL = "/api/v3/oauth";
	private static final String NONCE = "67b704cc7bb57e09e49a6c6f";
	private static final String MICROSOFT = "Microsoft";
	/**
	 * Login mode values that saveAADCredentials compares case-insensitively to decide whether
	 * group ids must be looked up from Okta or OneLogin before saving.
	 */
	private static final String OKTA = "okta";
	private static final String ONE_LOGIN = "OneLogin";
	private static final String ONELOGIN_TOKEN_URL = "/auth/oauth2/v2/token";
	private static final String ONELOGIN_GROUPS_URL = "/api/1/groups";
	private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();	
	/**
	 * Carries no injection annotation and is supplied through setAadDao; every read and save path
	 * below calls it, so it must be set before any of them runs.
	 */
	private AADDao aadDao;
	private UserDao userDao;
	private BackupPolicyDao backupPolicyDao;
	private SyncPolicyDao syncPolicyDao;
	private MigrationStatusDao migrationStatusDao;
	private SettingsDao settingsDao;
	@Autowired
	private DeviceManagementService deviceManagementService;
	@Autowired
	private AuditHistoryService auditHistoryService;

	@Autowired
	private RestTemplate restTemplate;
	
	
	@Resource
	private PortalPropertiesDao portalPropertiesDao;
	@Resource
	private CloudDao cloudDao;

	@Autowired
	private ODBConnectorSettingDao odbConnectorSettingDao;
	
	@Resource
	private DeviceDao deviceDao;

	public PortalPropertiesDao getPortalPropertiesDao() {
		return portalPropertiesDao;
	}

	public void setPortalPropertiesDao(PortalPropertiesDao portalPropertiesDao) {
		this.portalPropertiesDao = portalPropertiesDao;
	}

	public CloudDao getCloudDao() {
		return cloudDao;
	}

	public void setCloudDao(CloudDao cloudDao) {
		this.cloudDao = cloudDao;
	}

	public DeviceDao getDeviceDao() {
		return deviceDao;
	}

	public void setDeviceDao(DeviceDao deviceDao) {
		this.deviceDao = deviceDao;
	}

	public AuthorizationDao getAuthorizationDao() {
		return authorizationDao;
	}

	public void setAuthorizationDao(AuthorizationDao authorizationDao) {
		this.authorizationDao = authorizationDao;
	}

	public AuditHistoryDao getAuditHistoryDao() {
		return auditHistoryDao;
	}

	public void setAuditHistoryDao(AuditHistoryDao auditHistoryDao) {
		this.auditHistoryDao = auditHistoryDao;
	}

	@Autowired
	CloudConfigRegistry registry;

	public AADDao getAadDao() {
		return aadDao;
	}

	public void setAadDao(AADDao aadDao) {
		this.aadDao = aadDao;
	}

	@Resource
	private AuditHistoryDao auditHistoryDao;

	@Resource
	private AuthorizationDao authorizationDao;

	/**
	 * Returns null when the cloud has no stored settings. Otherwise each stored group mapping is
	 * copied into a new object with an id from generateKey, so the stored mappings themselves are
	 * not changed, and a missing mapping list becomes an empty list. A missing AAD authorization
	 * token sets authRequired; an existing token only adds its user principal, and only when that
	 * value is non-empty.
	 */
	@Override
	public IdentityProviderSettingsElement getAADCredentials(int cloudId) {
		logger.debug("......Inside getAADCredentials....");
		IdentityProviderSettingsElement aadCredentialsElement = null;
		IdentityProviderSettings aadCredentials = aadDao
				.getAADCredentials(cloudId);
		if (aadCredentials != null) {
			aadCredentialsElement = new IdentityProviderSettingsElement();
			BeanUtils.copyProperties(aadCredentials, aadCredentialsElement);
			List<GroupMapping> aadCredPrdouctPolicies = new ArrayList<>();
			if (!CollectionUtils.isEmpty(aadCredentials.getGroupMapping())) {
		        for (GroupMapping GroupMapping1 : aadCredentials.getGroupMapping()) {
		            logger.debug(".....aadcredpolicy..." + GroupMapping1.getGroupName() + "...."
		                    + GroupMapping1.getPolicyName());
		            GroupMapping credPrdouctPolicy = new GroupMapping();
		            BeanUtils.copyProperties(GroupMapping1, credPrdouctPolicy);
		            // addAuditHistoryForEdit assigns ids to the stored mappings with the same
		            // generateKey call, so the mappings read here and the ones compared there are
		            // keyed the same way.
		            credPrdouctPolicy.setId(generateKey(GroupMapping1));
		            aadCredPrdouctPolicies.add(credPrdouctPolicy);
		        }			}
			aadCredentialsElement.setGroupMapping(aadCredPrdouctPolicies);
			AADAuthorizationToken token = aadDao.getAADAuthorizationtoken(cloudId);
			// A null token means sign-in to the provider has not been completed for this cloud, so
			// the caller is told that authorization is required; user_principal stays as copied
			// from the record.
			if(token == null) { 
				aadCredentialsElement.setAuthRequired(true);
			} 
			else {
				if(!StringUtils.isEmpty(token.getUser_principal())) {
					aadCredentialsElement.setUser_principal(token.getUser_principal());
				}
			}
		}
		return aadCredentialsElement;
	}

	/**
	 * Same conversion as getAADCredentials, but the record comes from getCrashPlanIDPCredentials.
	 * The token check still uses the AAD authorization token of the same cloud, so authRequired
	 * and user_principal reflect that token, not anything specific to the record read here.
	 */
	@Override
	public IdentityProviderSettingsElement getCrashPlanCredentials(int cloudId) {
		logger.debug("......Inside getAADCredentials....");
		IdentityProviderSettingsElement aadCredentialsElement = null;
		IdentityProviderSettings aadCredentials = aadDao
				.getCrashPlanIDPCredentials(cloudId);
		if (aadCredentials != null) {
			aadCredentialsElement = new IdentityProviderSettingsElement();
			BeanUtils.copyProperties(aadCredentials, aadCredentialsElement);
			List<GroupMapping> aadCredPrdouctPolicies = new ArrayList<>();
			if(!CollectionUtils.isEmpty(aadCredentials.getGroupMapping())) {
				for (GroupMapping GroupMapping1 : aadCredentials.getGroupMapping()) {
				    logger.debug(".....aadcredpolicy..."+GroupMapping1.getGroupName()+"...."+GroupMapping1.getPolicyName());
				    GroupMapping credPrdouctPolicy = new GroupMapping();
				    BeanUtils.copyProperties(GroupMapping1, credPrdouctPolicy);
				    credPrdouctPolicy.setId(this.generateKey(GroupMapping1));
				    aadCredPrdouctPolicies.add(credPrdouctPolicy);
				}
			}
			aadCredentialsElement.setGroupMapping(aadCredPrdouctPolicies);
			AADAuthorizationToken token = aadDao.getAADAuthorizationtoken(cloudId);
			if(token == null) { 
				aadCredentialsElement.setAuthRequired(true);
			} 
			else {
				if(!StringUtils.isEmpty(token.getUser_principal())) {
					aadCredentialsElement.setUser_principal(token.getUser_principal());
				}
			}
		}
		return aadCredentialsElement;
	}

	/**
	 * Passes the DAO result through with no conversion or null handling; the caller decides what a
	 * missing token means.
	 */
	@Override
	public AADAuthorizationToken getAADAuthorizationToken(int cloudId) {
		logger.debug("......Inside getAADCredentials......");
		return aadDao.getAADAuthorizationtoken(cloudId);
	}

	/**
	 * Returns true without writing anything when aadCredentials is null. Inside the try block any
	 * exception becomes a false result. This includes a null login mode, because equalsIgnoreCase
	 * is called on it. A false result from a failed group lookup happens before anything is
	 * removed or saved.
	 */
	@Override
	public boolean saveAADCredentials(Cloud cloud,
			IdentityProviderSettingsElement aadCredentials, String currentUserName) {
		logger.debug("......Inside saveAADCredentials....");
		int cloudId = cloud.getCloudId();
		List<IdentityProviderSettings> existingAADCredentials;
		// Read before anything is written, so it still reflects the stored settings. It supplies
		// fallback secrets and serves as the before side of the edit audit diff.
		IdentityProviderSettingsElement existingAADCredentialsElement = getAADCredentials(cloudId);

		if (aadCredentials != null) {
			try {
				// Also read before removeAADCredentials. Whether this list is empty decides which
				// audit entry is written: the initial one or the edit one.
				existingAADCredentials = aadDao.getAllAADCredentials(cloudId);
				IdentityProviderSettings credentials = new IdentityProviderSettings();
				List<GroupMapping> aadCredPrdouctPolicies = new ArrayList<>();
				if (!CollectionUtils.isEmpty(aadCredentials.getGroupMapping())) {
					for (GroupMapping GroupMapping1 : aadCredentials.getGroupMapping()) {
						logger.debug(GroupMapping1.getId() + ".....aadcredpolicy..."
								+ GroupMapping1.getGroupName() + "...."
								+ GroupMapping1.getPolicyName());
						GroupMapping credPrdouctPolicy = new GroupMapping();
						BeanUtils.copyProperties(GroupMapping1, credPrdouctPolicy);
						aadCredPrdouctPolicies.add(credPrdouctPolicy);
					}
				}
				// Copies every matching property, so blank secret fields arrive blank here and are
				// filled in from the stored settings just below.
				BeanUtils.copyProperties(aadCredentials, credentials);
				// An empty incoming value means keep the stored one. For example, an edit that
				// sends an empty secretKey keeps the secretKey already saved for the cloud. With
				// no stored settings the blank value is saved as sent. The API token and group
				// client secret follow the same rule.
				if (org.apache.commons.lang3.StringUtils.isNotEmpty(aadCredentials.getSecretKey())) {
					credentials.setSecretKey(aadCredentials.getSecretKey());
				} else if (existingAADCredentialsElement != null) {
					credentials.setSecretKey(existingAADCredentialsElement
							.getSecretKey());
				}
				if (org.apache.commons.lang3.StringUtils.isNotEmpty(aadCredentials.getApiToken())) {
					credentials.setApiToken(aadCredentials.getApiToken());
				} else if (existingAADCredentialsElement != null) {
					credentials.setApiToken(existingAADCredentialsElement
							.getApiToken());
				}

				if (org.apache.commons.lang3.StringUtils.isNotEmpty(aadCredentials.getGroupClientSecret())) {
					credentials
							.setGroupClientSecret(aadCredentials.getGroupClientSecret());
				} else if (existingAADCredentialsElement != null) {
					credentials
							.setGroupClientSecret(existingAADCredentialsElement
									.getGroupClientSecret());
				}
				// For Okta, each mapped group name must resolve to an id using the tenant id and
				// API token. The first name that does not resolve makes the whole save return
				// false, so a partly resolved mapping list is never stored.
				if(credentials.getLoginMode().equalsIgnoreCase(OKTA)) {
					List<GroupMapping> groupMappingNew = new ArrayList<>();
					if(!CollectionUtils.isEmpty(credentials.getGroupMapping()) 
							&& credentials.getGroupMapping().size()> 0)
						for (GroupMapping group : credentials.getGroupMapping()) {
							String groupId = getOktaGroupIdByGroupName(credentials.getTenentId(), 
									credentials.getApiToken(), group.getGroupName());
							if(!StringUtils.isEmpty(groupId)) {
								group.setGroupID(groupId);								
							} else{
								logger.debug("Failed to get the group ID......");
								return false;
							}
							groupMappingNew.add(group);
						}		
					// The rebuilt list replaces the copied one, so a null or empty mapping list is
					// saved as an empty list.
					credentials.setGroupMapping(groupMappingNew);
				}
				// For OneLogin, a fresh access token is fetched for every group before the id
				// lookup. An empty id aborts the save with false. An exception for one group is
				// only logged, and that group is left out of the saved mappings, so the save can
				// still succeed with fewer mappings than were sent.
				if(credentials.getLoginMode().equalsIgnoreCase(ONE_LOGIN)) {
					List<GroupMapping> groupMappingNew = new ArrayList<>();
					if(!CollectionUtils.isEmpty(credentials.getGroupMapping())
							&& credentials.getGroupMapping().size() > 0) {
						for (GroupMapping group : credentials.getGroupMapping()) {
							try {
								String groupName = group.getGroupName();
								String token = getAccessTokenForOneLogin(credentials);
								logger.debug(groupName+"..group name");
								String groupId = getOneLoginGroupIdByName(credentials, token, groupName);
								logger.debug(groupName+"..One login group id:"+groupId);
								if(!StringUtils.isEmpty(groupId)) {
									group.setGroupID(groupId);								
								}
								else{
									logger.debug("Group name is not assigned to app plz check app configuration");
									return false;
								}
								groupMappingNew.add(group);
							} catch(Exception e) {
								logger.error("Error getting one login group id:",e);
							}
						}	
					}
					credentials.setGroupMapping(groupMappingNew);
				}
				// The old record is removed before the new one is written, which is why the
				// existing settings and list had to be read earlier in this method.
				aadDao.removeAADCredentials(cloudId);
				aadDao.saveAADCredentials(cloudId, credentials);
				// Cloud properties and default policies are updated from the incoming element, not
				// from the merged credentials, so secrets filled in from the stored settings are
				// not passed to these two calls.
				cloudDao.saveCloudPropertiesPolicy(cloudId,aadCredentials);
				resetDefaultPoliciesInPCHelper(cloudId,aadCredentials);
				StringBuilder groupConfigurationFieldChange = new StringBuilder();
				// The initial-setup audit receives whatever checkDefaultPolicy appends to the
				// builder. Notes from checkpolicyIsChangedorNot are appended after that audit is
				// written, so they only reach the edit audit.
				checkDefaultPolicy(aadCredentials,groupConfigurationFieldChange,cloudId);
				
				if (existingAADCredentials == null
						|| existingAADCredentials.isEmpty()) {
							addAuditHistory(cloud, aadCredentials, currentUserName, groupConfigurationFieldChange);
						}
				checkpolicyIsChangedorNot(aadCredentials, cloudId, groupConfigurationFieldChange);

						if(existingAADCredentials!=null && existingAADCredentials.size()>0){
							addAuditHistoryForEdit(cloud, aadCredentials, currentUserName, existingAADCredentialsElement,
									existingAADCredentials, credentials, groupConfigurationFieldChange);
						}
			
				
				return true;
			} catch (Exception e) {
				e.printStackTrace(); 
				logger.debug("failed during save ad credentials" + e);
				logger.error("failed during save ad credentials......"
						+ e.getMessage());
				return false;
			}
		}

		return true;
	}

	/**
	 * Builds one modification audit entry from three parts. First, the many-to-many flag change
	 * and group difference are appended to the shared builder. Second, the group difference is
	 * computed between the first stored record and the merged credentials. Third, the field diff
	 * is taken between the stored element and the incoming element. Nothing is saved when all
	 * parts are empty.
	 */
	private void addAuditHistoryForEdit(Cloud cloud,
			IdentityProviderSettingsElement aadCredentials, String currentUserName,
			IdentityProviderSettingsElement existingAADCredentialsElement,
			List<IdentityProviderSettings> existingAADCredentials,
			IdentityProviderSettings credentials, StringBuilder groupConfigurationFieldChange) {
		// Existing Azure AD mapping found.
		// Proceed with the edit operation.
		logger.debug("existing IdP/AAD Credentials" + existingAADCredentials);
		// Only the first stored record is compared; saveAADCredentials calls this method only when
		// that list is non-empty, so get(0) has an element.
		IdentityProviderSettings localAADCredentials = existingAADCredentials.get(0);
		
		List<GroupMapping> modifiedList = new ArrayList<>();
		if (!CollectionUtils.isEmpty(localAADCredentials.getGroupMapping())) {
            for (GroupMapping GroupMapping1 : localAADCredentials.getGroupMapping()) {
                // Ids are regenerated on the stored mapping objects in place before
                // findManyToManyAADGroupDifference runs, matching how getAADCredentials keys its
                // copies.
                GroupMapping1.setId(generateKey(GroupMapping1));
                modifiedList.add(GroupMapping1);
            }        }

		localAADCredentials.setGroupMapping(modifiedList);
		// Example: stored flag false and incoming flag true appends (Many to Many mapping values
		// false => true) to the builder.
		if(localAADCredentials !=null && aadCredentials.isManyToManyMappingEnabled() != localAADCredentials.isManyToManyMappingEnabled()) {
			groupConfigurationFieldChange.append("(Many to Many mapping values "+localAADCredentials.isManyToManyMappingEnabled()
			+" => "+aadCredentials.isManyToManyMappingEnabled()+")");
		}
		if(localAADCredentials !=null && aadCredentials.isManyToManyMappingEnabled()) {
			String auditString = findManyToManyAADGroupDifference(localAADCredentials, credentials);
			groupConfigurationFieldChange.append(auditString);
		}
		String auditString = findManyToManyAADGroupDifference(
				existingAADCredentials.get(0), credentials);
		logger.info("auditString va-----" + auditString);
		AAdCredentialsElementDiffFinder aadCredentialsElementDiffFinder = new AAdCredentialsElementDiffFinder();
		String changedFields = aadCredentialsElementDiffFinder
				.findDiff(existingAADCredentialsElement, aadCredentials);
		logger.info("auditString bb-----" + changedFields);
		StringBuilder groupConfigurationFieldChangeFinal=new StringBuilder();
		// The header is written only when at least one part has text. The login mode is matched
		// case-insensitively: microsoft becomes Microsoft Entra, google becomes Google Identity,
		// and any other mode such as okta is shown as sent.
		if (StringUtils.hasText(changedFields) || StringUtils.hasText(auditString) || StringUtils.hasText(groupConfigurationFieldChange)) {
			String loginMode = aadCredentials.getLoginMode();
			if ("Microsoft".equalsIgnoreCase(loginMode)) {
				loginMode = "Microsoft Entra";
			} else if ("Google".equalsIgnoreCase(loginMode)) {
				loginMode = "Google Identity";
			}
			groupConfigurationFieldChangeFinal.append("Modified IdP Configuration [Type: ").append(loginMode).append("]: ");
		}
		if (StringUtils.hasText(changedFields)) {
			groupConfigurationFieldChangeFinal.append(changedFields);

		}
		if (StringUtils.hasText(auditString)) {
			groupConfigurationFieldChangeFinal.append(auditString);
		}
		// The separator is added only when builder text follows a field or group difference. For
		// example, changedFields X plus the builder note from above gives Modified IdP
		// Configuration [Type: Microsoft Entra]: X, modified (Many to Many mapping values false =>
		// true).
		if (!StringUtils.isEmpty(auditString)
				|| !StringUtils.isEmpty(changedFields)) {
			logger.debug(StringUtils.hasText(groupConfigurationFieldChange)+"...value before...."+groupConfigurationFieldChange.toString());
			if(StringUtils.hasText(groupConfigurationFieldChange)) {
				groupConfigurationFieldChangeFinal.append(", modified ");
			}
		}
		// Appended in every case, so when only the builder has text the entry is the header
		// followed directly by the builder contents.
		groupConfigurationFieldChangeFinal.append(groupConfigurationFieldChange.toString());
		auditString=groupConfigurationFieldChangeFinal.toString();
		logger.info("auditString-----" + auditString);
		if (StringUtils.hasText(auditString)) {
			saveStatisticToDatabase(cloud, auditString, currentUserName, "", "",
					System.currentTimeMillis(),
					PCActionTypes.AAD_GROUP_CONFIGURATION_MODIFY
							.getActionTypeValue());
		}
	}

	/**
	 * Writes the audit entry for a cloud that had no stored settings before this save. The entry
	 * lists the incoming fields, builder notes, group mappings and the many-to-many flag, in that
	 * order.
	 */
	private void addAuditHistory(Cloud cloud, IdentityProviderSettingsElement aadCredentials,
            String currentUserName, StringBuilder groupConfigurationFieldChange) {
        logger.info("No existing IdP credentials found for cloudName: " + cloud.getCloudName());
        
        StringBuilder initialAuditString = new StringBuilder();
        String loginMode = aadCredentials.getLoginMode();
        if ("Microsoft".equalsIgnoreCase(loginMode)) {
            loginMode = "Microsoft Entra";
        } else if ("Google".equalsIgnoreCase(loginMode)) {
            loginMode = "Google Identity";
        }
        initialAuditString.append("Initial IdP Configuration [Type: ").append(loginMode).append("]: ");

        // Compare existing (empty) credentials with new credentials
        AAdCredentialsElementDiffFinder aadCredentialsElementDiffFinder = new AAdCredentialsElementDiffFinder();
        // Diffing against a newly constructed element reports the incoming values as changes from
        // an empty configuration, which is how the initial field list is produced.
        String newConfigFields = aadCredentialsElementDiffFinder.findDiff(
                new IdentityProviderSettingsElement(), aadCredentials);
        if (StringUtils.hasText(newConfigFields)) {
            initialAuditString.append(newConfigFields);
        }

        if (StringUtils.hasText(groupConfigurationFieldChange)) {
            initialAuditString.append(groupConfigurationFieldChange.toString());
        }

        if (!CollectionUtils.isEmpty(aadCredentials.getGroupMapping())) {
            StringBuilder groupMappingDetails = new StringBuilder();
            // Mappings are joined with a comma separator. For example, two mappings give Group:
            // Sales => Policy: P1, Group: HR => Policy: P2 inside the Group Mappings brackets.
            for (GroupMapping groupMapping : aadCredentials.getGroupMapping()) {
                if (groupMappingDetails.length() > 0) {
                    groupMappingDetails.append(", ");
                }
                groupMappingDetails.append("Group: ").append(groupMapping.getGroupName())
                        .append(" => Policy: ").append(groupMapping.getPolicyName());
            }
            if (groupMappingDetails.length() > 0) {
                initialAuditString.append(", Group Mappings: [").append(groupMappingDetails.toString()).append("]");
            }
        }

        // Both branches produce the same shape of text, ending in => true or => false, so the flag
        // is always recorded for a first setup.
        if (aadCredentials.isManyToManyMappingEnabled()) {
            initialAuditString.append("(Many to Many mapping values => ")
                    .append(aadCredentials.isManyToManyMappingEnabled()).append(")");
        } else {
            initialAuditString.append("(Many to Many mapping values => false)");
        }

        logger.info("Initial IdP setup auditString: " + initialAuditString.toString());
        // The header is always appended above, so this check always passes and the initial entry
        // is always saved.
        if (StringUtils.hasText(initialAuditString.toString())) {
            saveStatisticToDatabase(cloud, initialAuditString.toString(), currentUserName, "", "",
                    System.currentTimeMillis(),
                    PCActionTypes.AAD_GROUP_CONFIGURATION_MODIFY.getActionTypeValue());
        }
    }

}
