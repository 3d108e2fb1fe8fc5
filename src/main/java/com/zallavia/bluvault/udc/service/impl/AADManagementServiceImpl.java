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
import com.azure.core.exception.AzureException;
import com.azure.core.http.ProxyOptions;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.fasterxml.jackson.core.JsonParseException;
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
import com.google.api.services.admin.directory.model.Members;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.models.DirectoryObject;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.DirectoryObjectCollectionWithReferencesPage;
import com.microsoft.graph.requests.DirectoryObjectCollectionWithReferencesRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.helper.GraphClientProvider;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.helper.utils.AAdCredentialsElementDiffFinder;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.AADAuthorizationTokenElement;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.AADUserNamesList;
import com.zallavia.paracloud.element.GraphGroupDeltaItemTO;
import com.zallavia.paracloud.element.GraphGroupDeltaPageTO;
import com.zallavia.paracloud.element.GraphGroupInfo;
import com.zallavia.paracloud.element.GraphResponseForMemberOf;
import com.zallavia.paracloud.element.GroupDeltaUserItemTO;
import com.zallavia.paracloud.element.GroupMapping;
import com.zallavia.paracloud.element.IdentityProviderSettingsElement;
import com.zallavia.paracloud.element.OktaUserElement;
import com.zallavia.paracloud.element.UserElement;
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
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.GoogleDriveSettings;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.MigrationStatus;
import com.zallavia.pcbd.domain.PortalProperties;
import com.zallavia.pcbd.domain.Proxy;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcsd.dao.SyncPolicyDao;

import jakarta.annotation.Resource;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import org.apache.commons.codec.binary.Base32;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Keeps no per-call state in fields; each method works from the cloud id or Cloud it is given and
 * the injected DAOs and services.
 */
@Service
public class AADManagementServiceImpl extends UserValidateService
		implements AADManagementService {

	/**
	 * Shared by every instance; all failures in the network helpers are logged here instead of
	 * being rethrown, except the group query.
	 */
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
	/**
	 * One shared Gson-backed factory, passed to every Directory client this class builds.
	 *
	 * One JSON factory is shared by every Directory client built in
	 * getGmailUserfromGoogleWorkspace.
	 */
	private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();	
	/**
	 * Carries no injection annotation and is supplied through setAadDao; every read and save path
	 * below calls it, so it must be set before any of them runs.
	 *
	 * Reads the per-cloud AAD credentials and stores authorization tokens; getAADUser and
	 * saveAADAuthorizationtoken both depend on it being set.
	 *
	 * Supplies both the cloud's AAD authorization token and its identity provider settings, each
	 * looked up by cloud id.
	 *
	 * Source of the stored authorization token for a cloud id; each public method reads it once
	 * before making any request.
	 *
	 * Supplies the tenant, client id and secret for a cloud, and persists renewed tokens.
	 *
	 * Supplies credential records and per-cloud authorization tokens; every read here is keyed by
	 * cloudId.
	 *
	 * aadDao supplies the identity provider settings and stored token; userDao reads, saves and
	 * removes the cloud's user records.
	 *
	 * Source of the IdentityProviderSettings for a cloud: group mappings, the many-to-many flag,
	 * per-product default policy names and the stored client id and secret key.
	 *
	 * Both DAOs are dereferenced with no null check by every public method and by the Google login
	 * path, so they must be set before those calls.
	 *
	 * Supplies the provider credentials and group mappings for a cloud.
	 */
	@Autowired
	private AADDao aadDao;
	/**
	 * Resolves local users by user name or AAD login id, which decides whether a directory lookup is
	 * needed.
	 *
	 * Used both for the per-service licence counts and for creating, looking up and saving users.
	 *
	 * Used to look up the device owner while blocking and to write audit rows in the public
	 * saveStatisticToDatabase overload.
	 *
	 * Used only to check whether the user already exists locally before AAD is queried.
	 *
	 * Used to look up, count and save users per cloud id.
	 *
	 * Reads all users of a cloud and saves, counts or removes them during the sync.
	 */
	@Autowired
	private UserDao userDao;
	@Autowired
	private BackupPolicyDao backupPolicyDao;
	@Autowired
	private SyncPolicyDao syncPolicyDao;
	@Autowired
	private MigrationStatusDao migrationStatusDao;
	/**
	 * Source of the saved proxy row that decides, together with the registry, whether Graph calls
	 * go through a proxy.
	 *
	 * Only whether getProxy returns a record is checked; the proxy host and port themselves are
	 * always read from registry.
	 *
	 * Read only in getGroupFromIDGraph, where a non-null stored Proxy alone is enough to select
	 * the proxy branch.
	 *
	 * Source of the Google Drive app settings read by getGoogleUserByCode.
	 *
	 * Holds the stored Proxy for each cloud; supplied through setSettingsDao.
	 *
	 * Supplies the stored Proxy record that is checked before the Apache client is built.
	 */
	@Autowired
	private SettingsDao settingsDao;
	@Autowired
	private DeviceManagementService deviceManagementService;
	@Autowired
	private AuditHistoryService auditHistoryService;

	@Autowired
	private RestTemplate restTemplate;
	
	
	@Resource
	private PortalPropertiesDao portalPropertiesDao;
	/**
	 * Gives the cloud properties whose soft-block flag decides how missing users are blocked.
	 */
	@Resource
	private CloudDao cloudDao;

	/**
	 * Injected by Spring; read only for the EWS type in getMSPUserByCodeAndType.
	 */
	@Autowired
	private ODBConnectorSettingDao odbConnectorSettingDao;
	
	/**
	 * Keeps the device backup overview in step with each user's active state.
	 */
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

	/**
	 * Per-cloud configuration keyed by cloud id; its proxy host and port are what the HTTP client
	 * is actually routed through, and its default policy values are overwritten by
	 * resetDefaultPoliciesInPCHelper.
	 *
	 * Per-cloud configuration, looked up by cloudId, that supplies the proxy host and port and the
	 * default policy names used below.
	 *
	 * Per-cloud configuration. Every default policy name below comes from get(cloudId), and the
	 * code calls get again at each use rather than keeping the result.
	 *
	 * Per-cloud configuration that supplies the proxy host and port used when building proxied
	 * clients.
	 *
	 * Per-cloud configuration that supplies the proxy host and port and the default policy values.
	 *
	 * Per-cloud configuration looked up by cloudId; supplies the proxy host and port and the
	 * default policy names used by one-to-one group mappings.
	 *
	 * Per-cloud configuration that supplies the fallback proxy host, port and credentials.
	 *
	 * Per-cloud configuration that supplies the property-file default policy names, used when a
	 * mapping carries a product type that matches none of the known ones.
	 *
	 * Per-cloud configuration keyed by cloudId. Only the proxy host, port, user name and password
	 * are read from it here, and registry.get is called again at each use rather than cached in a
	 * local.
	 *
	 * Per-cloud configuration looked up by cloud id, holding Graph credentials, proxy host and
	 * port, and the default OneDrive policy name. It is shared state, because
	 * getNewGroupMembersInfoByGraph can overwrite its credentials.
	 *
	 * Keyed by cloud id; it supplies proxy host and port, the mount point holding the
	 * service-account key, and the default policy names used when many-to-many mapping is off.
	 *
	 * Looked up by cloudId to supply the cloud's default policy names when a group mapping does
	 * not set one.
	 */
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

	/**
	 * Used only when blocking, to drop the auth token stored for a user and device UUID.
	 */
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
				resetDefaultPoliciesInPCHelper(cloudId,aadCredentials);
				StringBuilder groupConfigurationFieldChange = new StringBuilder();
				// checkDefaultPolicy compares the incoming names with the stored cloud properties
				// before they are saved, and the audits receive what it appends to the builder.
				// checkpolicyIsChangedorNot runs after the save, so it finds those names already
				// stored and a change is told once.
				checkDefaultPolicy(aadCredentials,groupConfigurationFieldChange,cloudId);
				cloudDao.saveCloudPropertiesPolicy(cloudId,aadCredentials);
				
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

	/*
	 * Signs users in against Azure AD, reads their profile and group membership from Microsoft Graph,
	 * works out which product (backup, sync or both) they may use, and stores AAD authorization
	 * tokens. getAADUser drives the main path: it fetches the tenant's saved credentials, gets a token
	 * with the user's password, reads the profile, then queries the groups named in the credentials'
	 * group mappings. Graph calls go direct or through an HTTP proxy, chosen per cloud from the saved
	 * proxy setting and the per-cloud registry entry. Policy-name helpers compare the incoming
	 * identity-provider settings with stored cloud properties and copy the defaults into the registry.
	 *
	 * getProxy, called when building the token request, is not declared here and so comes from
	 * UserValidateService.
	 */

    /**
     * Returns null when the cloud has no credentials, the password sign-in yields no token, or the
     * profile cannot be parsed; otherwise returns the parsed user, with a product type only when
     * some mapping granted access.
     */
    @Override
    public Object getAADUser(Cloud cloud,String userName, String password) {
        AADUserElement user=null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            // Credentials are looked up by cloud id, so cloud must be non-null; a null cloud
            // throws inside the try and the method returns null.
            IdentityProviderSettings aadCredentials = aadDao.getAADCredentials(cloud.getCloudId());
            if(aadCredentials==null) {
                logger.debug("AAD crediential is empty so return");
                return user;
            }
            // The client id used for the password grant comes from the stored credentials, not
            // from the caller.
            AuthenticationResult authenticationResult= (AuthenticationResult) getAccessTokenFromUserCredentials(cloud.getCloudId(),userName, password,aadCredentials.getClientIdForLogin());
            if(authenticationResult!=null && !StringUtils.isEmpty(authenticationResult.getAccessToken()))
            {
                String userString = getUserInfoFromGraph(cloud.getCloudId(),authenticationResult.getAccessToken());
                // When the profile call fails it returns an empty string, and Jackson throws on
                // empty content, so the catch below leaves user null.
                user = mapper.readValue(userString, AADUserElement.class);
                if(user != null) {
                    boolean bkpEnabled=false;
                    boolean syncEnabled=false;
                    // A null or empty mapping list skips the group query entirely and leaves the
                    // product type unset.
                    if(!CollectionUtils.isEmpty(aadCredentials.getGroupMapping())) {
                        // Builds the Graph $search value as quoted displayName clauses joined by
                        // OR, already percent-encoded; mappings with empty names add nothing.
                        String searchString="";
                        String displayName= "displayName:";
                        String OR="";
                        for(GroupMapping mapping:aadCredentials.getGroupMapping()) {
                            String groupName = mapping.getGroupName();
                            if(StringUtils.isEmpty(groupName))continue;
                            // OR starts empty so the first clause has no leading separator; e.g.
                            // groups Finance and HR give
                            // %22displayName:Finance%22%20OR%20%22displayName:HR%22.
                            searchString+=OR;
                            searchString+="%22"+displayName+groupName+"%22";
                            OR="%20OR%20";
                        }
                        // This call throws on any failure; the outer catch then returns the user
                        // already parsed, but with no product type set.
                        String userGroupInfo = getUserGroupsFromUserToken(cloud.getCloudId(),authenticationResult.getAccessToken(),searchString);
                        if(!StringUtils.isEmpty(userGroupInfo)) {
                            GraphResponseForMemberOf forMemberOf=mapper.readValue(userGroupInfo, GraphResponseForMemberOf.class);
                            // Matching only runs when at least one mapping has a non-empty group
                            // name.
                            if(!CollectionUtils.isEmpty(aadCredentials.getGroupMapping().stream().filter(mapping -> !StringUtils.isEmpty(mapping.getGroupName())).collect(Collectors.toList()))) {
                                List<GraphGroupInfo> groupInfo = forMemberOf.getGroupInfo();
                                // Returned group names are lower-cased so the comparison with the
                                // configured names is case-insensitive.
                                List<String> groupNames = groupInfo.stream().map(group -> group.getDisplayName().toLowerCase()).collect(Collectors.toList());
                                for(GroupMapping mapping:aadCredentials.getGroupMapping()) {
                                    String groupName = mapping.getGroupName();
                                    // A mapping with no group name applies to every user, so it
                                    // grants its product without checking membership.
                                    if(StringUtils.isEmpty(groupName)){
                                        if(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType().equalsIgnoreCase(mapping.getProductType())){
                                            bkpEnabled=true;
                                        }else if(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType().equalsIgnoreCase(mapping.getProductType())){
                                            syncEnabled=true;
                                        }else {
                                            bkpEnabled=true;
                                            syncEnabled=true;
                                        }
                                        continue;
                                    }
                                    // For a mapping such as Finance with product type backup, a
                                    // user whose groups include finance gets bkpEnabled; a type
                                    // that is neither backup nor sync grants both.
                                    if (!CollectionUtils.isEmpty(groupNames) && groupNames.contains(groupName.toLowerCase())) {
                                        if(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType().equalsIgnoreCase(mapping.getProductType())){
                                            bkpEnabled=true;
                                        }else if(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType().equalsIgnoreCase(mapping.getProductType())){
                                            syncEnabled=true;
                                        }else {
                                            bkpEnabled=true;
                                            syncEnabled=true;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Second pass runs whether or not a group query was made, so mappings whose
                    // name is exactly the empty string always grant their product; a null name is
                    // not matched here.
                    for(GroupMapping mapping:aadCredentials.getGroupMapping()) {
                        if("".equals(mapping.getGroupName())){
                            if(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType().equalsIgnoreCase(mapping.getProductType())){
                                bkpEnabled=true;
                            }else if(mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType())){
                                syncEnabled=true;
                            }else {
                                bkpEnabled=true;
                                syncEnabled=true;
                            }
                        }
                    }
                    // Example: Finance mapped to backup and matched, plus an empty-named sync
                    // mapping, gives BOTH; if nothing matched, productType is left as parsed.
                    if(bkpEnabled && syncEnabled) {
                        user.setProductType("BOTH");
                    }else if(bkpEnabled) {
                        user.setProductType("BACKUP");
                    }else if(syncEnabled) {
                        user.setProductType("SYNC");
                    }
                }
            }
        }catch (Exception e) {
            logger.error("Exception while getting userInfo from UserName and Password................."+e);
            logger.trace("Exception while getting userInfo from UserName and Password................."+e.getMessage());

        }
        return user;
    }

    /**
     * Returns null on any failure, such as bad credentials, network errors or interruption,
     * because the exception is caught and only logged.
     */
    public Object getAccessTokenFromUserCredentials(int cloudId,String username, String password,String clientID) {
        logger.debug("...clientID...."+clientID);
        AuthenticationResult result = null;
        // A single-thread executor runs the token request for this call only.
        ExecutorService service = Executors.newSingleThreadExecutor();
        // The lambda turns the executor's shutdown into a Closeable, so try-with-resources shuts
        // it down however the block exits and no thread is left running.
        try (Closeable close = service::shutdown) {
            // The common authority endpoint lets the tenant be resolved from the user's account;
            // false turns off authority validation.
            AuthenticationContext context = new AuthenticationContext("https://login.microsoftonline.com/common/", false,
                    service);
            // getProxy is called twice, once to test and once to set; the context is left without
            // a proxy when it yields null.
            if (getProxy(cloudId) !=null) {
                context.setProxy(getProxy(cloudId));
            }
            // Requests a token for the Graph resource with the username-password grant; the final
            // null means no callback, so the result is collected through the future.
            Future<AuthenticationResult> future = context.acquireToken("https://graph.microsoft.com/", clientID, username, password,
                    null);
            // Blocks until the token request finishes; a failed request surfaces here as an
            // exception and the method returns null.
            result = future.get();
        } catch (Exception exp) {
            logger.error("Exception while getting AccessToken From UserCredentials................."+exp);
            logger.trace("Exception while getting AccessToken From UserCredentials................."+exp.getMessage());
        }
        return result;
    }

    /**
     * Reads the signed-in user's profile from the Graph beta endpoint; returns the body only for
     * status 200, otherwise an empty string, and never throws.
     */
    public String getUserInfoFromGraph(int cloudId,String accessToken) {
        StringBuilder response = new StringBuilder();
        CloseableHttpClient httpclient = null;
        HttpGet httpGet = null;
        CloseableHttpResponse result = null;
        try {
            String url = "https://graph.microsoft.com/beta/me";
            Proxy proxy = settingsDao.getProxy(cloudId);
            // A direct client is used only when no proxy row is saved and the registry lacks a
            // host or a port; otherwise the registry's host and port are used, even when the saved
            // row exists.
            if (proxy == null
                    && (StringUtils.isEmpty(registry.get(cloudId).getProxyHost())
                    || StringUtils.isEmpty(registry.get(cloudId).getProxyPort()))) {
                httpclient = HttpClients.custom().build();
            } else {
                logger.debug("host :" + registry.get(cloudId).getProxyHost());
                logger.debug("port :" + registry.get(cloudId).getProxyPort());
                // The proxy is always reached over plain http.
                HttpHost proxyval = new HttpHost(registry.get(cloudId).getProxyHost(), registry.get(cloudId).getProxyPort(), "http");
                DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
                httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
            }
            httpGet = new HttpGet(url);
            httpGet.addHeader("Authorization", "Bearer " + (accessToken));
            httpGet.addHeader("Accept", "application/json");
            result = httpclient.execute(httpGet);
            int httpResponseCode = result.getStatusLine().getStatusCode();
            logger.debug("Status code ..." + httpResponseCode);
            // Any non-200 status leaves the builder empty, so callers must treat an empty string
            // as failure.
            if (httpResponseCode == 200) {
                InputStream inputStream = result.getEntity().getContent();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(
                        inputStream))) {
                    String inputLine;
                    // Lines are joined without separators, which is harmless for JSON.
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Exception while getting userInfo ................." + e);
            logger.trace("Exception while getting userInfo ................." + e.getMessage());
        } finally {
            // Releasing the connection and closing response and client run in finally so each call
            // frees its pooled connection and client even after a failure.
            if(httpGet!=null){
                httpGet.releaseConnection();
            }
            closeResponse(result);
            closeHttpClient(httpclient);
        }
        return response.toString();
    }

    /**
     * Unlike the profile call, this reads the body for any status code and throws BaseException
     * with 500 on failure, so callers get error bodies as well as group lists.
     */
    public String getUserGroupsFromUserToken(int cloudId,String accessToken,String searchString) {
        StringBuilder response = new StringBuilder();
        CloseableHttpClient httpclient = null;
        HttpGet httpGet = null;
        CloseableHttpResponse result = null;
        try {
            URLEncoder.encode(searchString, StandardCharsets.UTF_8.toString());
            // Callers may pass raw quotes, spaces or pipes; these are percent-encoded here so the
            // value can be placed in the query string as is.
            searchString=searchString.replace("\"", "%22");
            searchString=searchString.replace(" ", "%20");
            searchString=searchString.replace("|", "%7C");
            // Lists only the groups the user is a direct member of, filtered by $search and
            // returning just displayName and id.
            String url = "https://graph.microsoft.com/v1.0/me/memberOf/microsoft.graph.group?$count=true&$orderby=displayName&$search="+searchString+"&$select=displayName,id";
            Proxy proxy = settingsDao.getProxy(cloudId);
            logger.debug("URL::"+url);
            if (proxy == null
                    && (StringUtils.isEmpty(registry.get(cloudId).getProxyHost())
                    || StringUtils.isEmpty(registry.get(cloudId).getProxyPort()))) {
                httpclient = HttpClients.custom().build();
            } else {
                logger.debug("host :" + registry.get(cloudId).getProxyHost());
                logger.debug("port :" + registry.get(cloudId).getProxyPort());
                HttpHost proxyval = new HttpHost(registry.get(cloudId).getProxyHost(), registry.get(cloudId).getProxyPort(), "http");
                DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
                httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
            }
            httpGet = new HttpGet(url);
            httpGet.addHeader("Authorization", "Bearer " + (accessToken));
            httpGet.addHeader("Accept", "application/json");
            // Graph requires ConsistencyLevel eventual together with $count for $search queries on
            // directory objects; without it the search is rejected.
            httpGet.addHeader("ConsistencyLevel", "eventual");
            result = httpclient.execute(httpGet);
            int httpResponseCode = result.getStatusLine().getStatusCode();
            logger.debug("getUserGroupsFromGraph ........response code ......... " + httpResponseCode);
            InputStream inputStream = result.getEntity().getContent();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    inputStream))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            }
        } catch (Exception e) {
            // The cause's message is kept but its stack trace is not.
            throw new BaseException("Exception while getting groups " + e.getMessage(), 500);
        } finally {
            if (httpGet != null) {
                httpGet.releaseConnection();
            }
            closeResponse(result);
            closeHttpClient(httpclient);
        }
        logger.debug("getUserGroupsFromGraph ........... body..........." + response.toString());
        return response.toString();
    }

    /**
     * Appends one "(… values old => new)" fragment per default policy name that differs from the
     * stored cloud properties; nothing is appended when the cloud has no properties.
     */
    private void checkDefaultPolicy(IdentityProviderSettingsElement aadCredentials,
                                    StringBuilder groupConfigurationFieldChange,int cloudId) {
        logger.info("......Inside checkDefaultPolicy....");
        CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
        if (cloudProperties != null) {
            // Objects.equals treats two nulls as equal, so only real changes are recorded; stored
            // null and new B gives "(Default Exchange Policy Name values null => B)".
            if (!Objects.equals(cloudProperties.getDefaultExchangePolicyName(), aadCredentials.getDefaultExchangePolicyName())) {
                groupConfigurationFieldChange.append("(Default Exchange Policy Name values ")
                        .append(cloudProperties.getDefaultExchangePolicyName())
                        .append(" => ")
                        .append(aadCredentials.getDefaultExchangePolicyName())
                        .append(")");
            }
            if (!Objects.equals(cloudProperties.getDefaultBkpPolicyName(), aadCredentials.getDefaultBkpPolicyName())) {
                groupConfigurationFieldChange.append("(Default Backup Policy Name values ")
                        .append(cloudProperties.getDefaultBkpPolicyName())
                        .append(" => ")
                        .append(aadCredentials.getDefaultBkpPolicyName())
                        .append(")");
            }
            if (!Objects.equals(cloudProperties.getDefaultOdbPolicyName(), aadCredentials.getDefaultOdbPolicyName())) {
                groupConfigurationFieldChange.append("(Default Onedrive Policy Name values ")
                        .append(cloudProperties.getDefaultOdbPolicyName())
                        .append(" => ")
                        .append(aadCredentials.getDefaultOdbPolicyName())
                        .append(")");
            }
            if (!Objects.equals(cloudProperties.getDefaultSharepointPolicyName(), aadCredentials.getDefaultSharepointPolicyName())) {
                groupConfigurationFieldChange.append("(Default Sharepoint Policy Name values ")
                        .append(cloudProperties.getDefaultSharepointPolicyName())
                        .append(" => ")
                        .append(aadCredentials.getDefaultSharepointPolicyName())
                        .append(")");
            }
            if (!Objects.equals(cloudProperties.getDefaultGmailPolicyName(), aadCredentials.getDefaultGmailPolicyName())) {
                groupConfigurationFieldChange.append("(Default Gmail Policy Name values ")
                        .append(cloudProperties.getDefaultGmailPolicyName())
                        .append(" => ")
                        .append(aadCredentials.getDefaultGmailPolicyName())
                        .append(")");
            }
            if (!Objects.equals(cloudProperties.getDefaultGdrivePolicyName(), aadCredentials.getDefaultGdrivePolicyName())) {
                groupConfigurationFieldChange.append("(Default Gdrive Policy Name values ")
                        .append(cloudProperties.getDefaultGdrivePolicyName())
                        .append(" => ")
                        .append(aadCredentials.getDefaultGdrivePolicyName())
                        .append(")");
            }
        }
    }

    /**
     * Builds the same fragments as checkDefaultPolicy with string concatenation, with cloudId
     * taken before the builder.
     */
    private void checkpolicyIsChangedorNot(IdentityProviderSettingsElement aadCredentials, int cloudId, StringBuilder groupConfigurationFieldChange) {
        CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);

        if (cloudProperties != null) {
            if (!Objects.equals(cloudProperties.getDefaultExchangePolicyName(), aadCredentials.getDefaultExchangePolicyName())) {
                groupConfigurationFieldChange
                        .append("(Default Exchange Policy Name values " + cloudProperties.getDefaultExchangePolicyName() + " => " + aadCredentials.getDefaultExchangePolicyName() + ")");
            }
            if (!Objects.equals(cloudProperties.getDefaultBkpPolicyName(), aadCredentials.getDefaultBkpPolicyName())) {
                groupConfigurationFieldChange.append("(Default Backup Policy Name values " + cloudProperties.getDefaultBkpPolicyName() + " => " + aadCredentials.getDefaultBkpPolicyName() + ")");
            }
            if (!Objects.equals(cloudProperties.getDefaultOdbPolicyName(), aadCredentials.getDefaultOdbPolicyName())) {
                groupConfigurationFieldChange
                        .append("(Default Onedrive Policy Name values " + cloudProperties.getDefaultOdbPolicyName() + " => " + aadCredentials.getDefaultOdbPolicyName() + ")");
            }
            if (!Objects.equals(cloudProperties.getDefaultSharepointPolicyName(), aadCredentials.getDefaultSharepointPolicyName())) {
                groupConfigurationFieldChange.append(
                        "(Default Sharepoint Policy Name values " + cloudProperties.getDefaultSharepointPolicyName() + " => " + aadCredentials.getDefaultSharepointPolicyName() + ")");
            }
            if (!Objects.equals(cloudProperties.getDefaultGmailPolicyName(), aadCredentials.getDefaultGmailPolicyName())) {
                groupConfigurationFieldChange
                        .append("(Default Gmail Policy Name values " + cloudProperties.getDefaultGmailPolicyName() + " => " + aadCredentials.getDefaultGmailPolicyName() + ")");
            }
            if (!Objects.equals(cloudProperties.getDefaultGdrivePolicyName(), aadCredentials.getDefaultGdrivePolicyName())) {
                groupConfigurationFieldChange
                        .append("(Default Gdrive Policy Name values " + cloudProperties.getDefaultGdrivePolicyName() + " => " + aadCredentials.getDefaultGdrivePolicyName() + ")");
            }
        }
    }

    /**
     * Pushes all seven default policy names, sync included, into the registry entry for this
     * cloud; null names are copied as null.
     */
    private void resetDefaultPoliciesInPCHelper(int cloudId, IdentityProviderSettingsElement aadCredentials) {
        registry.get(cloudId).setPropertyFileValueDefaultBkpPolicy(aadCredentials.getDefaultBkpPolicyName());
        registry.get(cloudId).setPropertyFileValueDefaultSyncPolicy(aadCredentials.getDefaultSyncPolicyName());
        registry.get(cloudId).setPropertyFileValueDefaultOdbPolicy(aadCredentials.getDefaultOdbPolicyName());
        registry.get(cloudId).setPropertyFileValueDefaultExchangePolicy(aadCredentials.getDefaultExchangePolicyName());
        registry.get(cloudId).setPropertyFileDefaultSharepointPolicy(aadCredentials.getDefaultSharepointPolicyName());
        registry.get(cloudId).setDefaultGmailPolicy(aadCredentials.getDefaultGmailPolicyName());
        registry.get(cloudId).setDefaultGdrivePolicyName(aadCredentials.getDefaultGdrivePolicyName());
    }

    /**
     * This method saves AAD authorization token.
     */
    @Override
    public AADAuthorizationTokenElement saveAADAuthorizationtoken(int cloudId,AADAuthorizationTokenElement aadAuthorizationTokenElement) {
        logger.debug("......Inside saveAADAuthorizationtoken...."+aadAuthorizationTokenElement);
        if (aadAuthorizationTokenElement != null) {
            // Reuses the stored token for this cloud when one exists, so saving updates it in
            // place rather than adding another.
            AADAuthorizationToken authorizationToken=aadDao.getAADAuthorizationtoken(cloudId);
            if(authorizationToken==null) {
                authorizationToken=new AADAuthorizationToken();
            }
            // Spring copies every matching property, nulls included, so fields absent from the
            // element overwrite the stored values.
            BeanUtils.copyProperties(aadAuthorizationTokenElement, authorizationToken);
            try {
                // Looks up the token owner through Graph to record their mail as the user
                // principal; a user with no mail keeps the copied value.
                AADUserElement  aadUserElement = getAADUserByAccessToken(cloudId,authorizationToken.getAccess_token());
                if(aadUserElement!=null && !StringUtils.isEmpty(aadUserElement.getMail()))
                    authorizationToken.setUser_principal(aadUserElement.getMail());
            }catch(Exception e) {
                logger.debug("failed getUserInfoFromGraph"+e);
                logger.error("failed getUserInfoFromGraph......"+ e.getMessage());
            }
            logger.debug("......Inside saveAADAuthorizationtoken...."+authorizationToken.toString());
            aadDao.saveAADAuthorizationtoken(cloudId,authorizationToken);
            // The caller's element gets back the principal actually stored, which may differ from
            // what it sent.
            aadAuthorizationTokenElement.setUser_principal(authorizationToken.getUser_principal());
        }
        return aadAuthorizationTokenElement;
    }

    /**
     * Propagates Jackson errors; when the profile call fails it returns an empty body, so parsing
     * throws instead of returning null.
     */
    @Override
    public AADUserElement getAADUserByAccessToken(int cloudId,String accessToken) throws IOException, JsonParseException, JsonMappingException {
        String userInfoFromGraph = getUserInfoFromGraph(cloudId,accessToken);
        logger.debug(".....userInfoFromGraph......."+userInfoFromGraph);
        ObjectMapper mapper = new ObjectMapper();
        // Unknown properties are ignored so the wide Graph profile maps onto the smaller
        // AADUserElement.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        AADUserElement  aadUserElement = mapper.readValue(userInfoFromGraph, AADUserElement.class);
        return aadUserElement;
    }

    /**
     * These accessors store and return the DAO references with no checks, so a null passed to a
     * setter is kept as is.
     */
    public UserDao getUserDao() {
        return userDao;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public BackupPolicyDao getBackupPolicyDao() {
        return backupPolicyDao;
    }

    public void setBackupPolicyDao(BackupPolicyDao backupPolicyDao) {
        this.backupPolicyDao = backupPolicyDao;
    }

    public SyncPolicyDao getSyncPolicyDao() {
        return syncPolicyDao;
    }

    public void setSyncPolicyDao(SyncPolicyDao syncPolicyDao) {
        this.syncPolicyDao = syncPolicyDao;
    }

    public MigrationStatusDao getMigrationStatusDao() {
        return migrationStatusDao;
    }

    public void setMigrationStatusDao(MigrationStatusDao migrationStatusDao) {
        this.migrationStatusDao = migrationStatusDao;
    }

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
										// Group names are compared ignoring case, as the membership
										// lookup returns them lowercased.
										if (groupName.equalsIgnoreCase(group)) {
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

	/*
	 * Builds the sync view of one directory user for a cloud. It fetches the stored AAD token, looks
	 * the user up, then decides which backup and sync services the user gets and which default policy
	 * names are attached, returning the filled AADUserElement or null. Entitlements come from the
	 * cloud's IdentityProviderSettings group mappings, matched against the user's group memberships
	 * and filtered by the cloud's license flags. Default policy names come from CloudConfigRegistry,
	 * keyed by cloud id. The user element is changed in place by many setter calls, so the order of
	 * those calls decides which value survives.
	 *
	 * The directory calls getAADUserFromUserName and getAADUserGroupInfo, and the license test
	 * isLiecnseEnabled, are called unqualified here; none of them is defined in this class.
	 */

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

	/*
	 * Reconciles a cloud's stored users with the user list fetched from the identity provider.
	 * synUserAttributes collects AAD user elements, either through the stored legacy token or tenant
	 * by tenant, and drops repeats by user principal name. It then indexes them by lowercase principal
	 * name and by lowercase mail. With those indexes it deletes guest users that now appear in AAD,
	 * updates or blocks each stored directory user, and creates users that exist only in AAD. The
	 * private limit helpers share one seat-limit rule and clear the offending flag on the AAD element
	 * itself, so later steps see the reduced entitlements.
	 */
	
	
	/*
	 * Returns true if a license with the given name is present in the cloud's
	 * customisable details.
	 */
	private boolean isLiecnseEnabled(
			List<CloudCustomisableDetails> cloudCustomizationLicense,
			String toCheckLicense) {
		boolean licenseFound = false;

		// The list must be non-null; null entries are skipped, and the first case-insensitive name
		// match ends the loop.
		for (CloudCustomisableDetails cloudCustomisableDetails : cloudCustomizationLicense) {
			if (null != cloudCustomisableDetails) {
				if (toCheckLicense.equalsIgnoreCase(cloudCustomisableDetails
						.getName())) {
					licenseFound = true;
					break;
				}

			}
		}
		return licenseFound;
	}
	
	@Override
	public void synUserAttributes(Cloud cloud) {
		int cloudId = cloud.getCloudId();
		CloudProperties cloudProperties = this.cloudDao
				.getCloudProperties(cloudId);
		IdentityProviderSettings aadCredentials = aadDao
				.getAADCredentials(cloudId);
		AADAuthorizationToken authToken = aadDao
				.getAADAuthorizationtoken(cloudId);
		
		// The legacy path is taken only when a stored token exists and its access token is
		// non-empty; otherwise groups are synced tenant by tenant.
		boolean legacyTokenWay = (authToken!=null && !StringUtils.isEmpty(authToken.getAccess_token()));

		if (aadCredentials != null) {

			List<AADUserElement> aadUserElements = new ArrayList<>();

			if (legacyTokenWay) {
				aadUserElements = syncNewGroupChanges(cloud, aadCredentials,
						authToken);
			}else {
				List<String> tenants = new ArrayList<>();

				// Multi-tenant mode is on only when the flag equals 1. It uses the configured
				// tenant list when it is non-empty and otherwise falls back to the single tenant
				// id.
				if (cloud.getMultiTenantAADEnabled() == 1) {
					if (!CollectionUtils.isEmpty(aadCredentials.getTenants())) {
						tenants.addAll(aadCredentials.getTenants());
					} else {
						tenants.add(aadCredentials.getTenentId());
					}
				} else {
					tenants.add(aadCredentials.getTenentId());
				}

				for (String tenantId : tenants) {
					logger.debug("..processing tenantId..."+tenantId);
					List<AADUserElement> aadUserElementsList = syncAADNewGroupChanges(
							cloud, aadCredentials, tenantId);
					// Results from all tenants are concatenated, so the same user can appear more
					// than once until the de-duplication below.
					aadUserElements.addAll(aadUserElementsList);					
				}

			}														

			
			// Returning here means an empty AAD result never blocks or deletes stored users.
			if (CollectionUtils.isEmpty(aadUserElements)){
				logger.debug("....no users to sync check the group....");
				return;
			}
			
			// The credentials are read again so the group checks below use the stored mapping as
			// it is after the sync calls, not the copy fetched at the start.
			aadCredentials = aadDao.getAADCredentials(cloudId);
			
			// Blank group names are filtered out, so a mapping list holding only blank names
			// yields an empty set and the sync stops. getGroupMapping must be non-null here.
			Set<String> groupsInDB = aadCredentials.getGroupMapping().stream().map(GroupMapping::getGroupName)
				.filter(group -> !StringUtils.isEmpty(group))
				.collect(Collectors.toSet());
			
			// In many-to-many mode the set is rebuilt without the blank-name filter, so any
			// mapping entry, even one with a null name, keeps the set non-empty.
			if (aadCredentials.isManyToManyMappingEnabled()) {
				groupsInDB =  new HashSet<>();
				List<GroupMapping> GroupMappingList =aadCredentials.getGroupMapping();
				if (!CollectionUtils.isEmpty(GroupMappingList)) {				
					groupsInDB = GroupMappingList.stream()
							.map(	aadPolicy ->  aadPolicy.getGroupName()	).collect(Collectors.toSet());
				}
				

			}
			
			if (CollectionUtils.isEmpty(groupsInDB)) {
				logger.debug("Group name is empty after collection so retun..");
				return;

			}
			
			// remove duplicates from AAD user elements.
			List<AADUserElement> result = new ArrayList<>();
			Set<String> seenPrincipalNames = new HashSet<>();
			aadUserElements.removeAll(Collections.singleton(null));

			for (AADUserElement item : aadUserElements) {
				// HashSet.add returns false for a principal name already seen, so the first
				// element with that exact, case-sensitive name wins.
				if (item != null && seenPrincipalNames.add(item.getUserPrincipalName())){
					logger.debug(item.getId()+"....AADUserElement....."+item.getUserPrincipalName());
					
					result .add(item);
				}
			}
			logger.debug(aadUserElements.size()+"...overall list before and after.."+result.size());

			aadUserElements = result;
			
			// Keys are lowercased principal names, so every element must have a non-null principal
			// name. Lookups against userMap compare lowercase with lowercase.
			Map<String, AADUserElement> aadMap = aadUserElements
					.stream()
					.collect(
							Collectors.toMap(aaduser -> aaduser.getUserPrincipalName().toLowerCase(),
									aaduser -> aaduser));	
			
					Map<String, AADUserElement> aadMapWithEmail=new HashMap<>();
					 // If two AAD users share a mail address regardless of case, toMap throws. The
					 // error is logged and the map stays empty, so guest matching then relies on
					 // principal names only.
					 try {
						 aadMapWithEmail = aadUserElements.stream()
								.filter(aaduser -> aaduser.getMail()!=null)
							.collect(Collectors.toMap(
									aaduser -> aaduser.getMail().toLowerCase(),
									aaduser -> aaduser));
						logger.debug("after convert to aadMapWithEmail..."+aadMapWithEmail.size());
					} catch (Exception e) {
						logger.error("error getting the mail add:",e);
					}
					 
					List<User> allUsers = userDao.getAllUsers(cloudId);
		
					List<User> guestUsers = new ArrayList<>();
					
					Map<String, User> userMap = new HashMap<>();

					// Only non-local, non-guest users take part in update and block. Local users
					// that are not guests are never touched, and guests are set aside for the
					// removal pass.
					for (User user : allUsers) {
						if (!user.isLocalUser() && !user.isGuest()) {

							String userName = user.getUserName();
							
							if (!StringUtils.isEmpty(user.getAadLoginId()))
								userName = user.getAadLoginId();
							
								logger.debug("....localusers....."
										+ user.getUserName());
								// If two stored users map to the same lowercase key, the later one
								// overwrites the earlier and only it is reconciled.
								userMap.put(userName.toLowerCase(), user);
						} else if (user.isGuest()) {
							guestUsers.add(user);
						}
					}
					 
					for (User user : guestUsers) {
						logger.debug("guest user..." + user.getUserName());
						logger.debug("guest user.mail.." + user.getEmailId());

						if (aadMap.containsKey(user.getUserName()) || aadMap.containsKey(user.getUserName().toLowerCase())) {

							logger.debug("removeUserbyID.........."
									+ String.valueOf(user.getUserId()));
							userDao.removeUserbyID(cloudId,
									user.getUserId().toString());
						} else if (aadMapWithEmail.containsKey(user
								.getUserName().toLowerCase()) || aadMapWithEmail.containsKey(user
										.getUserName())) {
							logger.debug("removeUserbyID.........."
									+ String.valueOf(user.getUserId()));
							userDao.removeUserbyID(cloudId, user.getUserId()
									.toString());
						}
					}
		
					logger.debug(aadMap.size() + ".....map diff ..." + userMap.size());
			
					for (Map.Entry<String, User> user : userMap.entrySet()) {
						User existingUser = user.getValue();
			
						// The AAD user still exists, so its entitlement flags are compared with
						// the stored ones.
						if (aadMap.containsKey(user.getKey())) {				
					
							AADUserElement aadUserElement = aadMap.get(user.getKey());
							
							logger.debug(aadUserElement.isAccountEnabled()+ "...already in user iteration..." + user.getKey());
		
							// Each comparison runs only while no change has been accepted yet.
							// When a limit helper reports the limit reached, it clears that flag
							// on the element and resets anyChange. Example: backup differs but
							// seats are full, so backup becomes false on the element and the sync
							// flag is compared next.
							boolean anyChange = false;
		
							if (!anyChange
									&& (aadUserElement.isBackupEnabled() != existingUser
											.isBackupEnabled())) {
								anyChange = true;
								boolean limitReached=checkBackupLimitReached(cloud, existingUser,
										aadUserElement);
								if (limitReached) {

									anyChange=false;
								}
							}
							
							if (!anyChange
									&& (aadUserElement.isSyncEnabled() != existingUser
											.isSyncEnabled())) {
								
								logger.debug("$#%#$%#$%#$%$#"+aadUserElement.getUserName()+",,,"+aadUserElement.isSyncEnabled()+"....."+existingUser.isSyncEnabled());

			
									anyChange = true;
									boolean limitReached=checkSyncLimitReached(cloud, existingUser,
											aadUserElement);
									if (limitReached) {

										anyChange=false;
									}
								}
							
							
		
							if (!anyChange
									&& (aadUserElement
											.isOnedriveBkpEnabled() != existingUser
											.isOnedriveBkpEnabled())) {
			
									anyChange = true;
									
									boolean limitReached=checkOneDriveLimitReached(cloud, existingUser,
											aadUserElement);
				
									if (limitReached) {
				
										anyChange=false;
				
										}
								}
								
		
							if (!anyChange
									&& (aadUserElement
											.isExchangeBkpEnabled() != existingUser
											.isExchangeBkpEnabled())) {
			
									anyChange = true;
			
									boolean limitReached=checkExchangeLimitReached(cloud, existingUser,
											aadUserElement);
									if (limitReached) {
				
										anyChange=false;
										}
								}
							
							// SharePoint, Gmail and Drive differences are accepted here without a
							// limit check. Gmail and Drive limits are applied later, and
							// SharePoint never has one.
							if (!anyChange
									&&  (aadUserElement
											.isSharePointBkpEnabled() != existingUser
											.isSharePointBkpEnabled())) {
			
									anyChange = true;
							}
							if (!anyChange
									&&  (aadUserElement
											.isGmailBkpEnabled() != existingUser
											.isGmailBkpEnabled())) {
			
									anyChange = true;
							}
		
		
							if (!anyChange
									&&  (aadUserElement
											.isGdriveBkpEnabled() != existingUser
											.isGdriveBkpEnabled())) {
			
									anyChange = true;
							}
							// A soft-blocked user is always rewritten, so the soft block is
							// cleared or applied again from the current AAD account state.
							if(existingUser.isSoftBlockEnabled())
								anyChange=true;
		
							if (anyChange) {
								logger.debug("...inside anyChange...........");
		
								// Limits are checked again for every enabled flag, even ones not
								// behind the change. Seats are full when the count equals the
								// allowance and this user is not already counted, or when the
								// count exceeds it. Example: allowance 10, count 10, user already
								// syncing, so it is kept; with count 11, sync is turned off.
								if (aadUserElement.isSyncEnabled()) {
									int noOfSyncUsersAllowed = cloud
											.getNoOfSyncUsersAllowed();
									long totalSyncUsers =userDao.countOfPresentSyncUsers(cloud.getCloudId(),cloud.getCloudName(),true);
			
									if ((noOfSyncUsersAllowed == totalSyncUsers && !existingUser
											.isSyncEnabled())
											|| (noOfSyncUsersAllowed < totalSyncUsers)) {
										logger.debug(" SYNC USER LIMIT REACHED........");
										aadUserElement.setSyncEnabled(false);
							
									}
								}
								
								// The return value is ignored; only the side effect of clearing
								// the OneDrive flag on the element matters.
								checkOneDriveLimitReached(cloud, existingUser, aadUserElement);
			
								// OneDrive, Exchange, Gmail and Drive limits apply only when the
								// cloud carries the matching license name. Without it, the AAD
								// flag is copied unchecked.
								if (aadUserElement.isOnedriveBkpEnabled() && isLiecnseEnabled(
										cloud.getCloudCustomisableDetails(), "OneDrive Backup Enabled")) {
									
									int noOfOneDriveUsersAllowed = cloud
											.getNoOfOneDriveUsersAllowed();
									
									long totalOdbBkpUsers = userDao.countOfPresentOnedriveUsers(
											cloud.getCloudId(), true);
			
									if ((noOfOneDriveUsersAllowed == totalOdbBkpUsers && !existingUser
											.isOnedriveBkpEnabled())
											|| (noOfOneDriveUsersAllowed < totalOdbBkpUsers)) {
										logger.debug("onedrive  USER LIMIT REACHED........");
										aadUserElement.setOnedriveBkpEnabled(false);
									
									}
								}
			
								if (aadUserElement.isExchangeBkpEnabled()
										&& isLiecnseEnabled(
												cloud.getCloudCustomisableDetails(),
												"Exchange Backup Enabled")) {
									
									int noOfExchangeUsersAllowed = cloud
											.getNoOfExchangeUsersAllowed();
									
									long totalExchangekpUsers = userDao.countOfPresentExchangeUsers(
											cloud.getCloudId(), true);
			
									if ((noOfExchangeUsersAllowed == totalExchangekpUsers && !existingUser
											.isExchangeBkpEnabled())
											|| (noOfExchangeUsersAllowed < totalExchangekpUsers)) {
										logger.debug("exchange USER LIMIT REACHED........");
										aadUserElement.setExchangeBkpEnabled(false);
										
									}
								}
								
								if (aadUserElement.isGmailBkpEnabled()
										&& isLiecnseEnabled(
												cloud.getCloudCustomisableDetails(),
												"GMAIL Backup Enabled")) {
									
									int noOfGmailUsersAllowed = cloud
											.getNoOfGmailUsersAllowed();
									
									long totalGmailBkpUsers = userDao.countOfPresentGmailBackupUsers(
											cloud.getCloudId(),cloud.getCloudName(), true);
			
									if ((noOfGmailUsersAllowed == totalGmailBkpUsers && !existingUser
											.isGmailBkpEnabled())
											|| (noOfGmailUsersAllowed < totalGmailBkpUsers)) {
										logger.debug("Gmail USER LIMIT REACHED........");
										aadUserElement.setGmailBkpEnabled(false);
									
									}
								}
								if (aadUserElement.isGdriveBkpEnabled()
										&& isLiecnseEnabled(
												cloud.getCloudCustomisableDetails(),
												"GDRIVE Backup Enabled")) {
									
									int noOfGdriveUsersAllowed = cloud
											.getNoOfGdriveUsersAllowed();
									
									long totalGdriveBkpUsers = userDao.countOfPresentGdriveBackupUsers(
											cloud.getCloudId(),cloud.getCloudName(), true);
			
									if ((noOfGdriveUsersAllowed == totalGdriveBkpUsers && !existingUser
											.isGdriveBkpEnabled())
											|| (noOfGdriveUsersAllowed < totalGdriveBkpUsers)) {
										logger.debug("Gdriev USER LIMIT REACHED........");
										aadUserElement.setGdriveBkpEnabled(false);
									
									}
								}
										
		
								// The active state is captured before it is forced to true, so the
								// audit can record the transition.
								boolean previStatus = existingUser.isActive();
								StringBuilder changes = new StringBuilder();
								
								existingUser.setBackupEnabled(aadUserElement
										.isBackupEnabled());
								existingUser.setSyncEnabled(aadUserElement
										.isSyncEnabled());
								existingUser.setOnedriveBkpEnabled(aadUserElement
										.isOnedriveBkpEnabled());
								existingUser.setExchangeBkpEnabled(aadUserElement
										.isExchangeBkpEnabled());
								existingUser.setSharePointBkpEnabled(aadUserElement
										.isSharePointBkpEnabled());
								
								existingUser.setGmailBkpEnabled(aadUserElement
										.isGmailBkpEnabled());
								existingUser.setGdriveBkpEnabled(aadUserElement
										.isGdriveBkpEnabled());
								// The soft block is cleared first and set again only when the AAD
								// account is disabled and the cloud has soft block enabled.
								existingUser.setSoftBlockEnabled(false);
								if(!aadUserElement.isAccountEnabled() && cloudProperties!=null && cloudProperties.isSoftBlockEnabled()){
									if(!existingUser.isSoftBlockEnabled())
										existingUser.setSoftBlockEnabled(true);
								}
								// A matched user is always stored as active. A disabled AAD
								// account shows up only through the soft-block flag.
								existingUser.setActive(true);
								// The user is saved before the device overview, device blocking
								// and audit steps, which act on the values just written.
								userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), existingUser);
								this.deviceDao.updateUserStatusInDeviceBkpOverview(cloudId,existingUser.getUserName(),existingUser.isActive());
								blockDevice(existingUser, cloud.getCloudName(), cloudId);
								this.setAuditForAADBlockedOrUnblocked(cloud.getCloudId(),cloud.getCloudName(), existingUser.getUserName(), existingUser.isActive(), previStatus);
							
				
							
							}
						}
				else {
					logger.debug("...inside blocking existing user"+user.getKey());
					
					// In soft-block mode the user is marked once with a timestamp. The guard keeps
					// the first timestamp on later runs and avoids saving again.
					if(cloudProperties!=null && cloudProperties.isSoftBlockEnabled()){
						if(!existingUser.isSoftBlockEnabled()){
							existingUser.setSoftBlockEnabled(true);
							existingUser.setSoftBlockedTime(System.currentTimeMillis());
							userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), existingUser);
						}
					}
					else{
						// A hard block turns off only backup, sync and OneDrive and deactivates
						// the user. Exchange, SharePoint, Gmail and Drive flags keep their stored
						// values.
						boolean previStatus = existingUser.isActive();
						existingUser.setBackupEnabled(false);
						existingUser.setSyncEnabled(false);
						existingUser.setOnedriveBkpEnabled(false);
						existingUser.setActive(false);
						userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), existingUser);
						this.deviceDao.updateUserInfoInDeviceBkpOverview(cloud.getCloudId(), existingUser);
						this.setAuditForAADBlockedOrUnblocked(cloud.getCloudId(),cloud.getCloudName(), existingUser.getUserName(), existingUser.isActive(), previStatus);
						
						changeDeviceStatusAndAduit(cloud, existingUser);
					}		
				} 
			}
		
			// AAD users with no stored key, compared in lowercase, are created, together with
			// users freed up by the guest removal above.
			for (Map.Entry<String, AADUserElement> aadUser : aadMap.entrySet()) {			

				if (!userMap.containsKey(aadUser.getKey())) {

					logger.debug("...adding new user to user collection..."+aadUser.getKey());
					AADUserElement aadUserElement = aadMap.get(aadUser.getKey());
					updateOrCreateAADUserInfo(cloud, aadUserElement, aadCredentials);
				}
			}
		}else{
			// This branch runs only when no credentials are stored; the token state alone never
			// leads here.
			logger.debug("Either aadCredentials or authToken or accessToken is Empty so no Sync");		

		}

}

	/**
	 * Turns backup off on the AAD user and returns true when the backup user
	 * limit of the cloud is reached.
	 */
	private boolean checkBackupLimitReached(Cloud cloud, User existingUser, AADUserElement aadUserElement) {
		boolean limitReached=false;
		if (aadUserElement.isBackupEnabled()) {
			int noOfBkpUsersAllowed = cloud.getNoOfBackupUsersAllowed();
			
			// The count is fetched at each call, so changes saved earlier in the same run are
			// reflected.
			long totalBkpUsers = userDao
					.countOfPresentBackupUsers(cloud.getCloudId(),cloud.getCloudName(), true,true);

			// Example: allowance 5 with 5 counted blocks a user not yet enabled but keeps one
			// already enabled; 6 counted blocks everyone.
			if ((noOfBkpUsersAllowed == totalBkpUsers && !existingUser
					.isBackupEnabled())
					|| (noOfBkpUsersAllowed < totalBkpUsers)) {
				logger.debug(" BACKUP USER LIMIT REACHED........");

				aadUserElement.setBackupEnabled(false);
				limitReached=true;
			}
		}
		return limitReached;
		
	}

	/**
	 * Turns OneDrive backup off on the AAD user and returns true when the
	 * OneDrive user limit of the cloud is reached.
	 */
	private boolean checkOneDriveLimitReached(Cloud cloud, User existingUser,
			AADUserElement aadUserElement) {
		boolean limitReached=false;

		// Without the OneDrive license name this returns false and leaves the flag unchanged.
		if (aadUserElement.isOnedriveBkpEnabled() && isLiecnseEnabled(
				cloud.getCloudCustomisableDetails(), "OneDrive Backup Enabled")) {
		
			int noOfOneDriveUsersAllowed = cloud.getNoOfOneDriveUsersAllowed();
			
			long totalOdbBkpUsers = userDao.countOfPresentOnedriveUsers(cloud.getCloudId(), true);

			if ((noOfOneDriveUsersAllowed == totalOdbBkpUsers && !existingUser
					.isOnedriveBkpEnabled())
					|| (noOfOneDriveUsersAllowed < totalOdbBkpUsers)) {
				logger.debug("onedrive  USER LIMIT REACHED........");
				aadUserElement.setOnedriveBkpEnabled(false);
				limitReached=true;
			}
		}
		return limitReached;
	}

	/**
	 * Turns Exchange backup off on the AAD user and returns true when the
	 * Exchange user limit of the cloud is reached.
	 */
	private boolean checkExchangeLimitReached(Cloud cloud, User existingUser,
			AADUserElement aadUserElement) {
		boolean limitReached=false;
		// Without the Exchange license name the flag is left as it is and false is returned.
		if (aadUserElement.isExchangeBkpEnabled()
				&& isLiecnseEnabled(
						cloud.getCloudCustomisableDetails(),
						"Exchange Backup Enabled")) {
			
			int noOfExchangeUsersAllowed = cloud.getNoOfExchangeUsersAllowed();
			long totalExchangekpUsers = userDao.countOfPresentExchangeUsers(cloud.getCloudId(), true);

			if ((noOfExchangeUsersAllowed == totalExchangekpUsers && !existingUser
					.isExchangeBkpEnabled())
					|| (noOfExchangeUsersAllowed < totalExchangekpUsers)) {
				logger.debug("exchange USER LIMIT REACHED........");
				aadUserElement.setExchangeBkpEnabled(false);
				limitReached=true;
			}
		}
		return limitReached;
	}

	/**
	 * Turns sync off on the AAD user and returns true when the sync user
	 * limit of the cloud is reached.
	 */
	private boolean checkSyncLimitReached(Cloud cloud, User existingUser,
			AADUserElement aadUserElement) {
		boolean limitReached=false;
		// When sync is not requested nothing is counted, and false is returned.
		if (aadUserElement.isSyncEnabled()) {
			int noOfSyncUsersAllowed = cloud	.getNoOfSyncUsersAllowed();
			long totalSyncUsers =userDao.countOfPresentSyncUsers(cloud.getCloudId(),cloud.getCloudName(),true);
	
			if ((noOfSyncUsersAllowed == totalSyncUsers && !existingUser
					.isSyncEnabled())
					|| (noOfSyncUsersAllowed < totalSyncUsers)) {
				logger.debug(" SYNC USER LIMIT REACHED........");
				aadUserElement.setSyncEnabled(false);
				limitReached=true;
			}
		}
		return limitReached;
	}

	/*
	 * Pulls directory data from the Graph REST API: members of the groups named in the
	 * identity-provider group mappings, pages of the group delta feed, single-user lookups, and the
	 * groups a user belongs to. Each request builds a fresh HTTP client, sends the cloud's stored
	 * bearer token, and on an authorization failure calls the inherited getAccessTokenAndUpdateInDB
	 * before trying again a bounded number of times. Tokens come from aadDao, local users from
	 * userDao, and proxy settings from settingsDao together with the injected registry. Failures are
	 * logged and turned into null or empty results rather than thrown to callers.
	 *
	 * Shares the inherited token-refresh call and the getUserInfoUrl and getAADUserFromUserNameToSync
	 * helpers with its parent type, and implements the public AADManagementService lookups on top of
	 * the private Graph calls below.
	 */

  /**
   * For each mapped group, resolves the display name to a group id with a filtered groups query,
   * then pages through that group's members and resolves each one via
   * getAADUserFromUserNameToSync. Users from all groups go into one list, so a user in two groups
   * appears twice.
   */
  private List<AADUserElement> syncNewGroupChanges(Cloud cloud,
      IdentityProviderSettings aadCredentials, AADAuthorizationToken authToken) {
    List<AADUserElement> aadUserElements = new ArrayList<AADUserElement>();
    try {
      // Collects mapped group names, leaving out null or empty names.
      Set<String> groupsInDB =
          aadCredentials.getGroupMapping().stream().map(GroupMapping::getGroupName)
              .filter(group -> !(StringUtils.isEmpty(group))).collect(Collectors.toSet());
      // With many-to-many mapping on, the set is rebuilt from every mapping without the empty-name
      // filter used above.
      if (aadCredentials.isManyToManyMappingEnabled()) {
        groupsInDB = new HashSet<String>();
        List<GroupMapping> groupMappingList = aadCredentials.getGroupMapping();
        if (!CollectionUtils.isEmpty(groupMappingList)) {
          for (GroupMapping groupMapping : groupMappingList) {
            groupsInDB.add(groupMapping.getGroupName());
          }
        }
      }
      // No mapped names means no HTTP requests at all and an empty result.
      if (CollectionUtils.isEmpty(groupsInDB)) {
        logger.debug("Group name is empty so retun..");
        return aadUserElements;
      }
      // Lowercasing merges names that differ only in case, e.g. "Sales" and "sales" become one
      // entry, so that group is queried once.
      groupsInDB = groupsInDB.stream().map(String::toLowerCase).collect(Collectors.toSet());
      // The inner catch at the end of this loop means a failure on one group is logged and the
      // remaining groups are still processed.
      for (String groupDisplayName : groupsInDB) {
        String groupId = null;
        try {
          try (CloseableHttpClient client = HttpClients.createDefault()) {
            // single quotes are doubled to stay inside the OData string literal
            String filter = "displayName eq '" + groupDisplayName.replace("'", "''") + "'";
            // The whole filter is form-encoded for the query string; a group named o'neil is sent
            // as displayName eq 'o''neil' before encoding.
            String encodedFilter = URLEncoder.encode(filter, StandardCharsets.UTF_8.toString());
            String groupUrl = "https://graph.microsoft.com/v1.0/groups?$filter=" + encodedFilter;
            // Both counters must permit a retry, so an authorization failure is retried exactly
            // once per group lookup.
            int maxRetries = 1;
            boolean retried = false;

            HttpGet getGroup = new HttpGet(groupUrl);
            getGroup.addHeader("Authorization", "Bearer " + authToken.getAccess_token());
            getGroup.addHeader("Accept", "application/json");
            try {
              while (true) {
                try (CloseableHttpResponse response = client.execute(getGroup)) {
                  int statusCode = response.getStatusLine().getStatusCode();
                  String respStr = EntityUtils.toString(response.getEntity());
                  logger.debug("Raw JSON response: " + respStr);
                  // An authorization failure is detected either by status 401 or by token-error
                  // text in the body, because the body is inspected even when the status differs.
                  if (statusCode == 401 || respStr.contains("token is expired")
                      || respStr.contains("InvalidAuthenticationToken")) {
                    if (!retried && maxRetries > 0) {
                      logger.warn("Token expired or unauthorized. Attempting to refresh token and retry...");
                      // The refreshed token replaces authToken for the rest of the method, so this
                      // group's member requests and all later groups use it.
                      authToken = getAccessTokenAndUpdateInDB(cloud.getCloudId(), authToken);
                      getGroup.setHeader("Authorization", "Bearer " + authToken.getAccess_token());
                      retried = true;
                      maxRetries--;
                      // Re-executes the same HttpGet, now carrying the updated Authorization
                      // header.
                      continue; // retry once
                    } else {
                      logger.error("Authorization failed even after retrying. Aborting.");
                      // A second authorization failure leaves groupId null, so this group
                      // contributes no members.
                      break;
                    }
                  }
                  // Handle successful response
                  JSONObject respJson = new JSONObject(respStr);
                  JSONArray groups = respJson.optJSONArray("value");
                  if (groups == null || groups.length() == 0) {
                    logger.debug("No group found with name: " + groupDisplayName);
                  } else {
                    // When several groups share the display name, only the first match's id is
                    // used.
                    groupId = groups.getJSONObject(0).getString("id");
                    logger.debug("GroupId: " + groupId);
                  }
                }
                // Any response that was not an authorization failure ends the retry loop after a
                // single pass.
                break;
              }
            } catch (Exception e) {
              // Any error in the lookup leaves groupId null and the group is skipped.
              logger.error("Exception fetching groupId: " + e.getMessage(), e);
            }
          }
          int userCount = 0;
          String membersUrl = "https://graph.microsoft.com/v1.0/groups/" + groupId + "/members";
          // Starting from an empty string does not matter, because the do-while always fetches the
          // first page before the loop test.
          String nextLink = "";
          if (groupId != null) {
            // Each pass fetches membersUrl, then either moves membersUrl to @odata.nextLink or
            // sets nextLink to null, which ends the loop.
            do {
              try (CloseableHttpClient client = HttpClients.createDefault()) {
                logger.debug("...groups..." + groupId);
                HttpGet getMembers = new HttpGet(membersUrl);
                getMembers.addHeader("Authorization", "Bearer " + authToken.getAccess_token());
                getMembers.addHeader("Accept", "application/json");
                // Member pages are not checked for status and are not retried on token failure; a
                // body without a "value" array throws, and the per-group catch keeps the members
                // already added.
                try (CloseableHttpResponse response = client.execute(getMembers)) {
                  logger.debug(getMembers + "......Raw JSON response: " + response);
                  String respStr = EntityUtils.toString(response.getEntity());
                  logger.debug("Raw JSON response: " + respStr);
                  JSONObject respJson = new JSONObject(respStr);
                  JSONArray users = respJson.getJSONArray("value");
                  if (!StringUtils.isEmpty(respJson.optString("@odata.nextLink"))) {
                    nextLink = respJson.optString("@odata.nextLink");
                    membersUrl = nextLink;
                  } else
                    nextLink = null;
                  for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.getJSONObject(i);
                    logger.debug("User: " + user.optString("displayName") + ", userPrincipalName: "
                        + user.optString("userPrincipalName") + ", id: "
                        + user.optString("id"));
                    // Members are resolved by their object id rather than by their principal name.
                    AADUserElement aadUser = getAADUserFromUserNameToSync(cloud,
                        user.optString("id"));
                    aadUserElements.add(aadUser);
                    // userCount resets for each group while aadUserElements accumulates across
                    // groups, so the debug line shows the running total against this group's
                    // count.
                    userCount++;
                  }
                }
              }
            } while (!StringUtils.isEmpty(nextLink));
          }
          logger.debug(aadUserElements.size() + "*******userlist***" + userCount);
        } catch (Exception ee) {
          ee.printStackTrace();
          logger.error("....erorror....." + ee.getMessage());
        }
      }

    } catch (Exception e) {
      logger.error(" Exception  :..........." + e);
      logger.debug(" Exception  :...........", e);
      // A failure outside the per-group handling discards everything collected and returns an
      // empty list.
      return (aadUserElements = new ArrayList<>());
    }
    return aadUserElements;
  }

  /**
   * Fetches one page of the group delta feed, starting from the initial delta URL or continuing
   * from the supplied nextLink, and parses it into a GraphGroupDeltaPageTO. It returns null when
   * the token cannot be refreshed, when the status is neither 200 nor 401, or when both allowed
   * attempts fail.
   */
  private GraphGroupDeltaPageTO getGroupDelta(int cloudId, AADAuthorizationToken authToken,
      String nextLink) {
    StringBuilder response = new StringBuilder();
    boolean retry = false;
    GraphGroupDeltaPageTO graphGroupDeltaPageTO = null;
    int retryCount = 0;
    CloseableHttpClient httpclient = null;
    HttpGet httpGet = null;
    CloseableHttpResponse result = null;

    String url = null;
    ObjectMapper mapper = new ObjectMapper();
    do {
      try {
        // Ignoring unknown properties lets pages carrying extra fields still map onto the transfer
        // object.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        if (!StringUtils.isEmpty(nextLink)) {
          url = nextLink;
        } else {
          url = "https://graph.microsoft.com/v1.0/groups/delta";
        }

        Proxy proxy = settingsDao.getProxy(cloudId);
        // The client connects directly only when there is no Proxy record and the registry host or
        // port is empty; in every other case it routes through the registry host and port over the
        // http scheme.
        if (proxy == null && (StringUtils.isEmpty((registry.get(cloudId)).getProxyHost())
            || StringUtils.isEmpty((registry.get(cloudId)).getProxyPort()))) {
          httpclient = HttpClients.custom().build();
        } else {
          logger.debug("host :" + (registry.get(cloudId)).getProxyHost());
          logger.debug("port :" + (registry.get(cloudId)).getProxyPort());
          HttpHost proxyval = new HttpHost((registry.get(cloudId)).getProxyHost(),
              (registry.get(cloudId)).getProxyPort(), "http");
          DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
          httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
        }

        httpGet = new HttpGet(url);
        httpGet.addHeader("Authorization", "Bearer " + authToken.getAccess_token());
        httpGet.addHeader("Accept", "application/json");

        // A new client is created on every attempt, and the finally block releases the request and
        // closes both the response and the client.
        result = httpclient.execute(httpGet);

        int httpResponseCode = result.getStatusLine().getStatusCode();
        logger.debug(
            "..getAADUserFromUserName ........httpclient response code ......... " + httpResponseCode);
        // A 401 counts as one attempt toward the limit of two loop passes, and a refresh that
        // returns null ends the call with null.
        if (httpResponseCode == 401) {
          retry = true;
          retryCount++;
          AADAuthorizationToken accessTokenAndUpdateInDB =
              getAccessTokenAndUpdateInDB(cloudId, authToken);
          if (accessTokenAndUpdateInDB == null) {
            logger.debug("token is expired so return");
            return null;
          }
          getGroupDelta(cloudId, authToken, nextLink);
        } else if (httpResponseCode == 200) {
          // The body is read line by line with line breaks dropped, which leaves the JSON content
          // unchanged for parsing.
          InputStream inputStream = result.getEntity().getContent();
          try (BufferedReader in =
              new BufferedReader(new InputStreamReader(inputStream))) {
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
              response.append(inputLine);
            }
          }
          graphGroupDeltaPageTO =
              mapper.readValue(response.toString(), GraphGroupDeltaPageTO.class);
          return graphGroupDeltaPageTO;
        }
      } catch (Exception e) {
        logger.trace("" + e);
        logger.error(" ERROR trying to get AADUser From UserName " + e.getMessage());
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
    // Any other status leaves retry unchanged, so on the first pass the loop exits and null is
    // returned.
    return graphGroupDeltaPageTO;
  }

  @Override
  public AADUserElement getAADUsersFromUserName(int cloudId, String userName) {
    AADUserElement aadUser = null;


    AADAuthorizationToken aadToken = aadDao.getAADAuthorizationtoken(cloudId);
    if (aadToken == null || StringUtils.isEmpty(aadToken.getAccess_token())) {
      logger.debug("aadAuthToken or accessToken is empty so return....");
      return null;
    }
    User user = userDao.getUserByUserNameOrAADLoginId(cloudId, userName);
    // Taken when a local user exists and is not a guest; aadUser stays null, so a known member
    // yields null while a guest or unknown name triggers the directory lookup.
    if (user != null && (user == null || !user.isGuest())) {
      logger.debug("$##############################" + userName + " ........present in our db....");
    } else {
      aadUser = getAADUserFromUserName(cloudId, userName, aadToken);

      if (aadUser != null) {
        logger.debug("...........User " + aadUser.getUserName() + " .........found in AAD");
      } else {
        logger.debug("...........User " + userName + " .........  Not found in AAD");
      }
    }
    return aadUser;
  }

  @Override
  public boolean checkTokenExpired(int cloudId) {
    AADAuthorizationToken accessTokenAndUpdateInDB;
    boolean isTokenExpired = false;
    AADAuthorizationToken aadToken = aadDao.getAADAuthorizationtoken(cloudId);
    if (aadToken == null || StringUtils.isEmpty(aadToken.getAccess_token())) {
      logger.debug("aadAuthToken or accessToken is empty so return....");
      return isTokenExpired;
    }
    accessTokenAndUpdateInDB = getAccessTokenAndUpdateInDB(cloudId, aadToken);
    if (accessTokenAndUpdateInDB == null) {
      logger.debug("..token is expred so send the mail");
      isTokenExpired = true;
    }
    return isTokenExpired;
  }

  /**
   * Looks up one user at the URL built by getUserInfoUrl and returns the parsed element only if
   * its account is enabled. A disabled account, a non-200 status, a failed token refresh, or two
   * failed attempts all give null.
   */
  private AADUserElement getAADUserFromUserName(int cloudId, String userName,
      AADAuthorizationToken authToken) {
    StringBuilder response = new StringBuilder();
    boolean retry = false;
    int retryCount = 0;
    CloseableHttpClient httpclient = null;
    HttpGet httpGet = null;
    CloseableHttpResponse result = null;
    AADUserElement aadUser = null;
    String url = null;
    ObjectMapper mapper = new ObjectMapper();
    do {
      try {
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // The URL is rebuilt on every attempt from the same userName, so a retry repeats the
        // identical request.
        url = getUserInfoUrl(userName);
        logger.debug("url to get the user from aad:" + url);

        Proxy proxy = settingsDao.getProxy(cloudId);
        if (proxy == null && (StringUtils.isEmpty((registry.get(cloudId)).getProxyHost())
            || StringUtils.isEmpty((registry.get(cloudId)).getProxyPort()))) {
          httpclient = HttpClients.custom().build();
        } else {
          logger.debug("host :" + (registry.get(cloudId)).getProxyHost());
          logger.debug("port :" + (registry.get(cloudId)).getProxyPort());
          HttpHost proxyval = new HttpHost((registry.get(cloudId)).getProxyHost(),
              (registry.get(cloudId)).getProxyPort(), "http");
          DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
          httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
        }

        httpGet = new HttpGet(url);
        httpGet.addHeader("Authorization", "Bearer " + authToken.getAccess_token());
        httpGet.addHeader("Accept", "application/json");

        result = httpclient.execute(httpGet);

        int httpResponseCode = result.getStatusLine().getStatusCode();
        logger
            .debug("getAADUserFromUserName ........response code ......... " + httpResponseCode);
        if (httpResponseCode == 401) {
          retry = true;
          retryCount++;
          // Reassigning authToken means the next loop pass sends the refreshed token.
          authToken = getAccessTokenAndUpdateInDB(cloudId, authToken);
          if (authToken == null) {
            logger.debug("..token is expred ....");
            return null;
          }
          getAADUserFromUserName(cloudId, userName, authToken);
          // Jumps to the loop test; after one 401 retryCount is 1 and the loop runs again, and
          // after a second 401 it reaches 2 and the method returns null.
          continue;
        } else if (httpResponseCode == 200) {
          InputStream inputStream = result.getEntity().getContent();
          try (BufferedReader in =
              new BufferedReader(new InputStreamReader(inputStream))) {
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
              response.append(inputLine);
            }
          }

          aadUser = mapper.readValue(response.toString(), AADUserElement.class);
          // Disabled accounts are reported the same way as users who were not found.
          if (aadUser != null && !aadUser.isAccountEnabled()) {
            logger.debug(
                "...aaduseractiveornot....." + aadUser.getUserPrincipalName() + "...." + aadUser.isAccountEnabled());
            return null;

          }
          return aadUser;
        } else {
          // Any other status falls through to the return after the finally block, so it is never
          // retried.
          logger.debug("..........user not fount.........");
        }
      } catch (Exception e) {
        logger.trace("" + e);
        logger.error(" ERROR trying to get AADUser From UserName " + e.getMessage());
        retry = true;
        retryCount++;
        // An exception counts toward the two-attempt limit; two exceptions in a row end the loop
        // with aadUser still null.
        continue;
      } finally {
        if (httpGet != null) {
          httpGet.releaseConnection();
        }
        closeResponse(result);
        closeHttpClient(httpclient);
      }
      return aadUser;
    } while (retry && retryCount < 2);
    return aadUser;
  }

  /**
   * Close errors are logged and swallowed so that the finally blocks calling this can finish
   * releasing the remaining resources.
   */
  private void closeHttpClient(CloseableHttpClient httpclient) {
    if (httpclient != null) {
      try {
        httpclient.close();
      } catch (IOException e) {
        logger.error("error in closing http client:" + e.getMessage());
      }
    }
  }

  /**
   * Like closeHttpClient, failures here are logged and not rethrown.
   */
  private void closeResponse(CloseableHttpResponse result) {
    if (result != null) {
      try {
        result.close();
      } catch (IOException e) {
        logger.error("error in closing http client:" + e.getMessage());
      }
    }
  }

  /**
   * Collects the lowercased display names of everything returned by the user's memberOf query,
   * following next links across pages. The list may hold duplicates, and userMemeberOfSet feeds
   * only a debug message.
   */
  private List<String> getAADUserGroupInfo(int cloudId, String userName,
      AADAuthorizationToken authToken) {

    StringBuilder response = new StringBuilder();

    List<String> userMemeberOf = new ArrayList<String>();
    Set<String> userMemeberOfSet = new HashSet<String>();
    boolean retry = false;
    int retryCount = 0;

    CloseableHttpClient httpclient = null;
    HttpGet httpGet = null;
    CloseableHttpResponse result = null;
    ObjectMapper mapper = new ObjectMapper();

    // '%' is escaped first so the escapes added for '#' are not escaped again
    String encodedUserName = userName;
    // Example: a%#b becomes a%25#b and then a%25%23b.
    if (encodedUserName.contains("%"))
      encodedUserName = encodedUserName.replace("%", "%25");
    if (encodedUserName.contains("#"))
      encodedUserName = encodedUserName.replace("#", "%23");

    String url = "https://graph.microsoft.com/v1.0//users/" + encodedUserName + "/memberOf";
    // This flag keeps the loop running across pages regardless of the retry limit, which only
    // counts failures.
    boolean isSkipTokenAvailable = false;
    do {

      try {
        // Set again only by a page that is read and names a next one, so a page that fails is
        // requested again only within the retry limit.
        isSkipTokenAvailable = false;
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        logger.debug(".....url...." + url);

        Proxy proxy = settingsDao.getProxy(cloudId);
        if (proxy == null && (StringUtils.isEmpty((registry.get(cloudId)).getProxyHost())
            || StringUtils.isEmpty((registry.get(cloudId)).getProxyPort()))) {
          httpclient = HttpClients.custom().build();
        } else {
          logger.debug("host :" + (registry.get(cloudId)).getProxyHost());
          logger.debug("port :" + (registry.get(cloudId)).getProxyPort());
          HttpHost proxyval = new HttpHost((registry.get(cloudId)).getProxyHost(),
              (registry.get(cloudId)).getProxyPort(), "http");
          DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
          httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
        }

        httpGet = new HttpGet(url);
        httpGet.addHeader("Authorization", "Bearer " + authToken.getAccess_token());
        httpGet.addHeader("Accept", "application/json");

        result = httpclient.execute(httpGet);

        int httpResponseCode = result.getStatusLine().getStatusCode();
        logger.debug(userName
            + "..........getAADUserFromUserName ........response code ......... " + httpResponseCode);
        // A 401 uses one of the two attempts, and a refresh that returns null ends the call with
        // null.
        if (httpResponseCode == 401) {
          retry = true;
          retryCount++;
          AADAuthorizationToken accessTokenAndUpdateInDB =
              getAccessTokenAndUpdateInDB(cloudId, authToken);
          if (accessTokenAndUpdateInDB == null) {
            logger.debug("token is expired so return");
            return null;
          }
          getAADUserGroupInfo(cloudId, userName, authToken);
          continue;
        }
        // A non-200 status goes to the loop test and keeps the names gathered so far; with no
        // retry pending, that ends the call.
        if (httpResponseCode != 200) {
          continue;
        }

        InputStream inputStream = result.getEntity().getContent();
        try (BufferedReader in =
            new BufferedReader(new InputStreamReader(inputStream))) {
          String inputLine;
          while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
          }
        }
        GraphResponseForMemberOf forMemberOf =
            mapper.readValue(response.toString(), GraphResponseForMemberOf.class);
        if (forMemberOf != null && !CollectionUtils.isEmpty(forMemberOf.getGroupInfo())) {
          List<GraphGroupInfo> groupInfo = forMemberOf.getGroupInfo();
          // Names are lowercased to match the lowercased group names that syncNewGroupChanges
          // works with.
          List<String> userMemberList = groupInfo.stream()
              .map(group -> group.getDisplayName().toLowerCase()).collect(Collectors.toList());
          userMemeberOf.addAll(userMemberList);
          userMemeberOfSet.addAll(userMemberList);
        }

        // The buffer is reset so that the next page's body is parsed on its own.
        response = new StringBuilder();
        if (!StringUtils.isEmpty(forMemberOf.getNextLink())) {
          logger.debug(url + ".... link available....." + forMemberOf.getNextLink());
          // A next link equal to the current URL would fetch the same page again, so the names
          // gathered so far are returned instead.
          if (url.equalsIgnoreCase(forMemberOf.getNextLink())) {
            logger.debug(url + ".... link available.but same...." + userMemeberOfSet);
            isSkipTokenAvailable = false;
            return userMemeberOf;
          } else {
            url = forMemberOf.getNextLink();
            isSkipTokenAvailable = true;
          }
        }

        // Skips the return below, and the loop test passes because isSkipTokenAvailable was just
        // set.
        if (!StringUtils.isEmpty(forMemberOf.getNextLink())) {
          continue;
        }
        logger.debug("....no link available.....");
        // On the last page, clearing the flag lets control reach the return after the finally
        // block.
        isSkipTokenAvailable = false;
      } catch (Exception e) {
        logger.trace("" + e);
        logger.error(" ERROR trying to get getAADUserGroupInfo " + e.getMessage());
        retry = true;
        retryCount++;
        // An exception leaves url unchanged, so the next attempt requests the same page again.
        continue;
      } finally {
        if (httpGet != null) {
          httpGet.releaseConnection();
        }
        closeResponse(result);
        closeHttpClient(httpclient);
      }
      return userMemeberOf;
    } while ((retry && retryCount < 2) || isSkipTokenAvailable);
    return userMemeberOf;
  }

	/*
	 * Renews an Azure AD OAuth access token from a stored refresh token, and provisions or updates a
	 * portal user from a directory user record while capping each service by per-cloud licence counts.
	 * The token method posts a refresh_token grant to the tenant's token endpoint and writes both
	 * returned tokens to the DAO and to the caller's token object. The user method builds a new User
	 * and tries the inherited createUser. A BaseException with status 1200 instead sends it down an
	 * update path that changes flags, activation, soft block, devices and audit for the existing
	 * record.
	 */

	/**
	 * Returns null on any HTTP status but 200, returns the passed object unchanged on any exception, and
	 * otherwise returns it mutated with the new access and refresh tokens.
	 */
	@Override
	public AADAuthorizationToken getAccessTokenAndUpdateInDB(int cloudId, AADAuthorizationToken aadAuthToken)
	{
		IdentityProviderSettings aadCredentials = aadDao.getAADCredentials(cloudId);
		CloseableHttpClient httpclient = null;
		HttpPost httPost = null;
		CloseableHttpResponse result = null;
		String accessToken = "";
		String refreshToken = "";
		logger.debug("  getAccessToken............HttpURLConnection.............................");
		try
		{
			// The Proxy record is only null-checked; host and port always come from the registry,
			// so a client without a proxy is built only when there is no record and the registry
			// host or port is empty.
			Proxy proxy = settingsDao.getProxy(cloudId);
			// Use a direct client unless a proxy is configured
			if (proxy == null && (StringUtils.isEmpty(registry.get(cloudId).getProxyHost())
					|| StringUtils.isEmpty(registry.get(cloudId).getProxyPort())))
			{
				httpclient = HttpClients.custom().build();
			} else
			{
				logger.debug("host :" + registry.get(cloudId).getProxyHost());
				logger.debug("port :" + registry.get(cloudId).getProxyPort());
				// The proxy itself is reached over plain http.
				HttpHost proxyval = new HttpHost(registry.get(cloudId).getProxyHost(),
						registry.get(cloudId).getProxyPort(), "http");
				DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
				httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
			}

			// The tenant id from the stored credentials selects the tenant's OAuth2 token
			// endpoint.
			String loginUrl = "https://login.windows.net/" + aadCredentials.getTenentId() + "/oauth2/token";
			httPost = new HttpPost(loginUrl);
			logger.debug("...loginUrl..." + loginUrl);

			List<NameValuePair> params = new ArrayList<>();
			// Standard refresh_token grant with client id and secret, sent as a UTF-8 form body.
			params.add(new BasicNameValuePair("grant_type", "refresh_token"));
			params.add(new BasicNameValuePair("client_id", aadCredentials.getClientId()));
			params.add(new BasicNameValuePair("refresh_token", aadAuthToken.getRefresh_token()));
			params.add(new BasicNameValuePair("client_secret", aadCredentials.getSecretKey()));
			httPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			httPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

			result = httpclient.execute(httPost);
			int httpResponseCode = result.getStatusLine().getStatusCode();
			logger.debug("......getAccessTokenAndUpdateInDB....." + httpResponseCode);
			// Any status but 200 means no new token (400: the grant has expired), so nothing is
			// parsed and the stored tokens stay as they are.
			if (httpResponseCode != 200)
			{
				logger.error("TOKEN has expired so remap the token...... ");
				return null;
			}

			InputStream inputStream = result.getEntity().getContent();
			// The reader decodes with the platform default charset.
			BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder response = new StringBuilder("");
			String line;
			while ((line = rd.readLine()) != null)
			{
				response.append(line);
			}
			rd.close();

			JSONObject jsonObject = new JSONObject(response.toString());
			accessToken = jsonObject.optString("access_token");
			logger.debug(httpResponseCode + "...aceestoken received.................");
			refreshToken = jsonObject.optString("refresh_token");
			// The database is written before the in-memory object, both with the response values,
			// so a rotated refresh token replaces the old one in both places.
			aadDao.updateRefreshToken(cloudId, refreshToken, accessToken);
			aadAuthToken.setAccess_token(accessToken);
			aadAuthToken.setRefresh_token(refreshToken);

		} catch (Exception e)
		{
			// Errors are swallowed and the caller gets its own token back; the finally block still
			// releases the connection and closes response and client.
			logger.trace("" + e);
			logger.error(" ERROR trying to get access token ...HttpURLConnection " + e.getMessage());
			return aadAuthToken;
		} finally
		{
			if (httPost != null)
			{
				httPost.releaseConnection();
			}
			closeResponse(result);
			closeHttpClient(httpclient);
		}

		return aadAuthToken;

	}

	/**
	 * Creates the user when the capped service flags leave anything enabled, records migration and
	 * audit, and otherwise updates an existing user on a duplicate error; all failures are logged
	 * and swallowed.
	 */
	private void updateOrCreateAADUserInfo(Cloud cloud, AADUserElement aadUserElement, IdentityProviderSettings aadCredentials)
	{
		String recoveryKey;

		try
		{

			logger.debug(aadUserElement.getDefaultOdbPolicy() + "............updateOrCreateAADUserInfo......................."
					+ aadUserElement.getUserPrincipalName() + "...." + registry.get(cloud.getCloudId()).getPropertyFileValueDefaultOdbPolicy());

			CloudProperties cloudProperties = cloudDao.getCloudProperties(cloud.getCloudId());
			
			
			boolean isSyncEnabled = false;
			boolean isBackupEnabled = false;
			boolean odbBkpEnabled = false;
			boolean exchangeBkpEnabled = false;
			boolean sharePointBkpEnabled = false;
			boolean gmailBkpEnabled = false;
			boolean gdriveBackupEnabled = false;

			User user = new User();
			UUID uuid = UUID.randomUUID();
			// Each new user gets a random UUID string as its recovery key.
			recoveryKey = String.valueOf(uuid);
			user.setSecurityRecoveryKey(recoveryKey);

			user.setActive(true);
			user.setSoftBlockEnabled(false);
			user.setAdmin(false);
			user.setBackupEnabled(aadUserElement.isBackupEnabled());
			user.setSyncEnabled(aadUserElement.isSyncEnabled());
			user.setFirstLogin(true);
			user.setShareEnabled(true);
			user.setUserName(aadUserElement.getUserPrincipalName());
			// Email falls back to the principal name when the directory mail is empty.
			if (StringUtils.isEmpty(aadUserElement.getMail()))
			{
				user.setEmailId(aadUserElement.getUserPrincipalName());
			} else
			{
				user.setEmailId(aadUserElement.getMail());
			}

			user.setCreatedTimestamp(String.valueOf(System.currentTimeMillis()));

			user.setDisplayName(aadUserElement.getDisplayName());
			user.setMigratedBy("AUTO");
			user.setLocalUser(false);
			user.setLocation(aadUserElement.getOfficeLocation());

			user.setDepartment(aadUserElement.getDepartment());
			user.setAccountStatus(true);

			// A null principal name throws here, is caught by the outer catch, and the user is
			// skipped.
			user.setUserNameLowerCase(aadUserElement.getUserPrincipalName().toLowerCase());
			user.setPolicyName(aadUserElement.getDefaultPolicy());
			user.setSyncPolicyName(aadUserElement.getDefaultSyncPolicy());
			user.setOnedriveBkpEnabled(aadUserElement.isOnedriveBkpEnabled());
			user.setExchangeBkpEnabled(aadUserElement.isExchangeBkpEnabled());
			user.setSharePointBkpEnabled(aadUserElement.isSharePointBkpEnabled());

			user.setOneDrivePolicyName(aadUserElement.getDefaultOdbPolicy());
			user.setExchangePolicyName(aadUserElement.getDefaultExchangePolicy());
			user.setSpPolicyName(aadUserElement.getDefaultSharepointPolicy());
			user.setGmailPolicyName(aadUserElement.getDefaultGmailPolicy());
			user.setGdrivePolicyName(aadUserElement.getDefaultGdrivePolicy());


			UserElement userElement = new UserElement();
			// Copied before the caps and sync access type are applied, so those fields are set
			// again on userElement explicitly below.
			BeanUtils.copyProperties(user, userElement);

			User existingUser = null;

			try
			{

				// Local flags start at the requested values and are only ever turned off by the
				// limit checks.
				isSyncEnabled = aadUserElement.isSyncEnabled();
				isBackupEnabled = aadUserElement.isBackupEnabled();
				odbBkpEnabled = aadUserElement.isOnedriveBkpEnabled();
				exchangeBkpEnabled = aadUserElement.isExchangeBkpEnabled();
				sharePointBkpEnabled = aadUserElement.isSharePointBkpEnabled();
				StringBuilder userdetails = new StringBuilder();
				gmailBkpEnabled = aadUserElement.isGmailBkpEnabled();
				gdriveBackupEnabled=aadUserElement.isGdriveBkpEnabled();

				

				if (aadUserElement.isSyncEnabled())
				{
					int noOfSyncUsersAllowed = cloud.getNoOfSyncUsersAllowed();
					long totalSyncUsers = userDao.countOfPresentSyncUsers(cloud.getCloudId(), cloud.getCloudName(), true);
					// Counts are taken before this user exists; with 10 allowed and 10 present, 10
					// <= 10 disables sync, while 9 present keeps it on.
					if (noOfSyncUsersAllowed <= totalSyncUsers)
					{
						logger.debug(" SYNC USER LIMIT REACHED........");
						isSyncEnabled = false;
					}
				}
				if (aadUserElement.isBackupEnabled())
				{
					int noOfBkpUsersAllowed = cloud.getNoOfBackupUsersAllowed();
					long totalBkpUsers = userDao.countOfPresentBackupUsers(cloud.getCloudId(), cloud.getCloudName(), true, true);
					if (noOfBkpUsersAllowed <= totalBkpUsers)
					{
						logger.debug(" BACKUP USER LIMIT REACHED........");
						isBackupEnabled = false;
					}
				}
				if (aadUserElement.isOnedriveBkpEnabled())
				{
					int noOfOdbBkpUsersAllowed = cloud.getNoOfOneDriveUsersAllowed();
					long totalOdbBkpUsers = userDao.countOfPresentOnedriveUsers(cloud.getCloudId(), true);
					if (noOfOdbBkpUsersAllowed <= totalOdbBkpUsers)
					{
						logger.debug("Onedrive USER LIMIT REACHED........");
						odbBkpEnabled = false;
					}
				}
				if (aadUserElement.isExchangeBkpEnabled())
				{
					// SharePoint has no limit check, so its flag always stays as requested.
					int noOfExchangeUsersAllowed = cloud.getNoOfExchangeUsersAllowed();
					long totalExchangekpUsers = userDao.countOfPresentExchangeUsers(cloud.getCloudId(), true);
					if (noOfExchangeUsersAllowed <= totalExchangekpUsers)
					{
						logger.debug("exchange USER LIMIT REACHED........");
						exchangeBkpEnabled = false;
					}
				}
				if (aadUserElement.isGmailBkpEnabled()){
					int noOfGmailUsersAllowed = cloud.getNoOfGmailUsersAllowed();
					long totalGmailUsers = userDao.countOfPresentGmailBackupUsers(cloud.getCloudId(), "", true);
					if (noOfGmailUsersAllowed <= totalGmailUsers) {
						logger.debug("gmail USER LIMIT REACHED........");
						gmailBkpEnabled = false;
					}
				}
				if (aadUserElement.isGdriveBkpEnabled()){
					int noOfGdriveUsersAllowed = cloud.getNoOfGdriveUsersAllowed();
					long totalGdrivekpUsers = userDao.countOfPresentGdriveBackupUsers(cloud.getCloudId(), "", true);
					if (noOfGdriveUsersAllowed <= totalGdrivekpUsers) {
						logger.debug("gdrive USER LIMIT REACHED........");
						gdriveBackupEnabled = false;
					}
				}
				// Only logs each registry entry's component name; it has no effect on the result.
				registry.forEach((id,cfg) -> {
					if (cfg != null) {
						logger.debug("{}.....BLUDRIVE_MODE...{}", id, cfg.getPropertyValueComponentName());
					} else {
						logger.debug("{}.....BLUDRIVE_MODE... (no config)", id);
					}
				});
				PortalProperties portalProperties = portalPropertiesDao.getPortalProperties(cloud.getCloudId());
				
				logger.debug(".....BLUDRIVE_MODE..."+String.valueOf(portalProperties.getComponentsProperties().get("BLUDRIVE_MODE")));
				// Only the exact string "false" gives WEBANDENDPOINT, any other value gives
				// WEBONLY, and a missing key throws and skips the user through the outer catch.
				if(portalProperties.getComponentsProperties().get("BLUDRIVE_MODE").toString().equals("false")) {
					user.setSyncAccessType("WEBANDENDPOINT");
					logger.debug("....BLUDRIVE_MODE is false so set ..WEBANDENDPOINT");
				}else {
					user.setSyncAccessType("WEBONLY");
					logger.debug("....BLUDRIVE_MODE is true so set ..WEBONLY");
				}
				user.setOnedriveBkpEnabled(odbBkpEnabled);
				user.setExchangeBkpEnabled(exchangeBkpEnabled);
				user.setBackupEnabled(isBackupEnabled);
				user.setSyncEnabled(isSyncEnabled);
				user.setGmailBkpEnabled(gmailBkpEnabled);
				user.setGdriveBkpEnabled(gdriveBackupEnabled);

				// The same generated key is stored on both the User and the element passed to
				// createUser.
				String googleSecretKey=getGoogleSecurityKey();

				logger.debug("googleSecretKey for AAD generated .....");

				user.setGoogleSecretKey(googleSecretKey);
				userElement.setGoogleSecretKey(googleSecretKey);

				userElement.setOnedriveBkpEnabled(odbBkpEnabled);
				userElement.setExchangeBkpEnabled(exchangeBkpEnabled);
				userElement.setSharePointBkpEnabled(sharePointBkpEnabled);
				userElement.setBackupEnabled(isBackupEnabled);
				userElement.setSyncEnabled(isSyncEnabled);
				userElement.setGmailBkpEnabled(gmailBkpEnabled);
				userElement.setGdriveBkpEnabled(gdriveBackupEnabled);
				userElement.setAzureUniqueId(aadUserElement.getId());
				userElement.setUserPrinicipalName(aadUserElement.getUserPrincipalName());
				userElement.setSyncAccessType(user.getSyncAccessType());


				logger.debug( gmailBkpEnabled+ "...aad creating user...." + userElement.getUserName() + ".." + isBackupEnabled + "..." + isSyncEnabled + "..."
						+ odbBkpEnabled + "..." + exchangeBkpEnabled+ "..."+ sharePointBkpEnabled);
				// When every flag is off after capping, nothing is created and existingUser stays
				// null, so the update path is skipped too; an uncapped SharePoint request always
				// gets past this check.
				if (!isBackupEnabled && !isSyncEnabled && !odbBkpEnabled && !exchangeBkpEnabled && !sharePointBkpEnabled
						&& !gmailBkpEnabled && !gdriveBackupEnabled)
				{
					logger.error("...user limit reached ....");
					return;
				}
				logger.debug("...acturalcreating user...." + userElement.getUserName() + ".." + isBackupEnabled + "..." + isSyncEnabled + "..."
						+ odbBkpEnabled + "..." + exchangeBkpEnabled);
				// A BaseException with status 1200 from here means the user already exists and
				// leads to the update path.
				UserElement createduserElement = createUser(cloud.getCloudId(), cloud.getCloudName(), userElement, true, userDao);
				if (createduserElement != null)
				{
					
					MigrationStatus migrationStatus = new MigrationStatus();
					migrationStatus.setMigratedBy("AUTO");
					migrationStatus.setMigratededTimestamp(System.currentTimeMillis());
					migrationStatus.setMigrated(true);
					migrationStatus.setUserName(user.getUserName());
					migrationStatus.setEmailId(user.getEmailId());
					userElement.setOnedriveBkpEnabled(odbBkpEnabled);
					userElement.setExchangeBkpEnabled(exchangeBkpEnabled);
					userElement.setSharePointBkpEnabled(sharePointBkpEnabled);
					userElement.setBackupEnabled(isBackupEnabled);
					userElement.setSyncEnabled(isSyncEnabled);
					migrationStatusDao.saveMigrationStatus(cloud.getCloudId(), migrationStatus);
			
					 // Case-insensitive match maps the two known login modes to display names; any
					 // other value is embedded as is, so a null mode yields "IdP [null]".
					 String loginMode = aadCredentials.getLoginMode();
          if ("Microsoft".equalsIgnoreCase(loginMode)) {
              loginMode = "Microsoft Entra";
          } else if ("Google".equalsIgnoreCase(loginMode)) {
              loginMode = "Google Identity";
            }
          String autitText = "IdP" + " [" + loginMode + "]";

					// userdetails is never filled in this method, so the audit detail is just the
					// principal name.
					saveStatisticToDatabase(cloud.getCloudId(), cloud.getCloudName(), "Migrated ", "Auto",
							aadUserElement.getUserPrincipalName() + userdetails.toString(), "" +autitText ,
							System.currentTimeMillis(), PCActionTypes.ADD_USER_MIGRATION.getActionTypeValue());
				}

			} catch (BaseException e)
			{
				logger.debug("...error message " + e.getMessage());
				// Any other BaseException status leaves existingUser null, and the method ends
				// without saving anything.
				if (e.getErrorStatus() == 1200)
				{
					logger.debug("User already exists......");
					 existingUser = userDao.getUserByUserNameOrAADLoginId(cloud.getCloudId(), aadUserElement.getUserPrincipalName());
				}

			}
			if (existingUser != null)
			{
				logger.debug("...inside updating existing user" + odbBkpEnabled + ".." + exchangeBkpEnabled);
				// Captured before any change so the audit call can compare old and new active
				// states.
				boolean previStatus = existingUser.isActive();
				existingUser.setBackupEnabled(isBackupEnabled);
				existingUser.setSyncEnabled(isSyncEnabled);
				existingUser.setOnedriveBkpEnabled(odbBkpEnabled);
				existingUser.setExchangeBkpEnabled(exchangeBkpEnabled);
				existingUser.setSharePointBkpEnabled(sharePointBkpEnabled);
				existingUser.setGmailBkpEnabled(gmailBkpEnabled);
				existingUser.setGdriveBkpEnabled(gdriveBackupEnabled);

				// Gmail and Gdrive flags are saved but do not count here, so a user with only
				// those enabled falls to the block branch.
				if (isBackupEnabled || isSyncEnabled || odbBkpEnabled || exchangeBkpEnabled || sharePointBkpEnabled)
				{
					if (!existingUser.isActive())
					{
						long countOfPresentUsers = userDao.countOfPresentUsers(cloud.getCloudId(), cloud.getCloudName(), true);

						int noOfUsersAllowed = cloud.getNoOfUsersAllowed();

						// An inactive user is reactivated only below the total user limit; with 50
						// allowed and 50 present it returns before saving, so the flag changes are
						// lost.
						if (noOfUsersAllowed <= countOfPresentUsers)
						{
							logger.debug(noOfUsersAllowed + "..User limit reached........." + countOfPresentUsers);
							return;
						}
						existingUser.setActive(true);
						existingUser.setSoftBlockEnabled(false);

					}
				} else
				{
					// With soft block enabled for the cloud, the user stays active and the block
					// time is stamped only on the first transition; otherwise the user is
					// deactivated.
					if (cloudProperties != null && cloudProperties.isSoftBlockEnabled())
					{
						if (!existingUser.isSoftBlockEnabled())
						{
							existingUser.setSoftBlockEnabled(true);
							existingUser.setSoftBlockedTime(System.currentTimeMillis());
						}
					} else
					{
						existingUser.setActive(false);
					}

				}

				// The save comes first so the device overview and the block or unblock audit see
				// the final state.
				userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), existingUser);
				deviceDao.updateUserInfoInDeviceBkpOverview(cloud.getCloudId(), existingUser);
				setAuditForAADBlockedOrUnblocked(cloud.getCloudId(), cloud.getCloudName(), existingUser.getUserName(), existingUser.isActive(), previStatus);
				// Soft-blocked users remain active, so only deactivated users have their devices
				// blocked.
				if (!existingUser.isActive())
				{
					changeDeviceStatusAndAduit(cloud, existingUser);
				}
			}

		}  catch (Exception e)
		{
			// Anything done before the exception, such as a created user or saved migration
			// status, stays in place.
			logger.error(" Exception  :" + e);
			logger.debug(" Exception  :" +e.getMessage());
			return;
		}

	}


	
    
	
	/**
	 * Each section is followed by " ," whenever the text so far is non-empty; with only backup on
	 * and policy P it ends "Backup Policy ==> P , , ,", and with nothing enabled it stays empty.
	 */
	private void auditFieldsForUser(UserElement userElement, StringBuilder userdetails)
	{

		if (userElement.isBackupEnabled())
		{
			userdetails.append(" Backup Enabled ==> " + userElement.isBackupEnabled() + ", ");
			userdetails.append("Backup Policy ==> " + userElement.getPolicyName());
		}

		if (!StringUtils.isEmpty(userdetails.toString()))
		{
			userdetails.append(" ,");
		}
		if (userElement.isOnedriveBkpEnabled())
		{
			userdetails.append(" Onedrive for Business  Enabled ==> " + userElement.isOnedriveBkpEnabled()
					+ ", ");
			userdetails.append("Onedrive Backup Policy ==> " + userElement.getOneDrivePolicyName());
		}
		if (!StringUtils.isEmpty(userdetails.toString()))
		{
			userdetails.append(" ,");
		}
		if (userElement.isExchangeBkpEnabled())
		{
			userdetails.append(" Exchange Backup Enabled ==> " + userElement.isExchangeBkpEnabled() + ", ");
			userdetails.append(" Exchange Backup Policy ==> " + userElement.getExchangePolicyName());
		}
		if (!StringUtils.isEmpty(userdetails.toString()))
		{
			userdetails.append(" ,");
		}

		if (userElement.isSharePointBkpEnabled())
		{
			userdetails.append(" Sharepoint Backup Enabled ==> " + userElement.isSharePointBkpEnabled() + ", ");
			userdetails.append(" Sharepoint Backup Policy ==> " + userElement.getSpPolicyName());
		}
	}

	/**
	 * Blocks every device of the user through the inherited helper and writes one audit record per
	 * device returned; a null list writes none.
	 */
	private void changeDeviceStatusAndAduit(Cloud cloud, User user)
	{
		// Block all devices
		List<Device> blockedDevices = blockUnblockDevicebyUserName(cloud.getCloudId(), cloud.getCloudName(),
				user.getUserName(), true);
		if (blockedDevices != null)
		{
			for (Device device : blockedDevices)
			{
				saveStatisticToDatabase(cloud, "Blocked asset", "AUTO", device.getDeviceName(), "IdP Sync",
						System.currentTimeMillis(), PCActionTypes.ADD_USER_MIGRATION.getActionTypeValue());
			}
		}
	}

	/*
	 * Turns identity-provider state into local user entitlements and keeps devices and audit records
	 * in step with it. getUserProductType reads a user's group memberships ("Microsoft" or "okta"
	 * login mode) and matches them against the configured group mappings. The result sets per-product
	 * flags, default policy names and a product type on the AADUserElement. getGroupFromIDGraph
	 * fetches one group from Microsoft Graph, optionally through a proxy, and refreshes the access
	 * token once the service answers 401. The remaining private helpers block devices by user name and
	 * write AUTO audit rows when an account's active status changes, sharing the DAO fields and the
	 * per-cloud registry.
	 */

    /**
     * Applies toBlock to every device owned by userName that is currently not blocked, and returns
     * just the devices it acted on; an empty or missing device list gives an empty result.
     */
    private List<Device> blockUnblockDevicebyUserName(int cloudId, String cloudName,
            String userName, boolean toBlock) {
        List<Device> devices = new ArrayList<>();
        List<Device> blockedDevice = new ArrayList<>();
        // The freshly built list is replaced here, so the result depends only on what the DAO
        // returns for this cloud and user name.
        devices = deviceDao.getDeviceByUserName(cloudId, userName);
        if (!CollectionUtils.isEmpty(devices)) {
            for (Device device : devices) {
                // Devices already blocked are skipped whatever toBlock is, so a call with toBlock
                // false passes no already-blocked device to blockUnblockDevice.
                if (!device.isBlocked()) {
                    deviceDao.blockUnblockDevice(cloudId, cloudName, device, toBlock);
                    // Keeps the overview status for the same device UUID in step with the device
                    // record just changed.
                    deviceDao.updateDeviceStatusInOverview(cloudId, device.getDeviceUUID(), toBlock);
                    if (toBlock) {
                        // The owner is resolved per device from the device's own userName, and the
                        // token stored for that user and device UUID is deleted, so blocking also
                        // removes that device's stored authorization.
                        User user = userDao.getUserByName(cloudId, device.getUserName());
                        authorizationDao.deleteAuthTokenByUserAndUniqueID(cloudId, user,
                                device.getDeviceUUID());
                    }
                    blockedDevice.add(device);
                }
            }
        }
        return blockedDevice;
    }

    /**
     * Cloud-based overload that saves through auditHistoryDao using the cloud's id and name; the
     * source is always stored as "Portal", whatever actionUsingObject holds.
     */
    private void saveStatisticToDatabase(Cloud cloud, String action, String actionByUser,
            String actionOnUser, String actionUsingObject, long timeStamp, int actionType) {
        AuditHistory audit = new AuditHistory();
        audit.setAction(action);
        audit.setActionByUserName(actionByUser);
        audit.setActionOnObject(actionOnUser);
        audit.setTimestamp(timeStamp);
        audit.setActionUsingObject("Portal");
        audit.setActionType(actionType);
        auditHistoryDao.saveAudit(cloud.getCloudId(), cloud.getCloudName(), audit);
    }

    /**
     * Stores the caller's actionUsingObject as the source and saves through userDao rather than
     * auditHistoryDao.
     */
    public void saveStatisticToDatabase(int cloudId, String cloudName, String action,
            String actionByUser, String actionOnUser, String actionUsingObject, long timeStamp,
            int actionType) {
        AuditHistory audit = new AuditHistory();
        audit.setAction(action);
        audit.setActionByUserName(actionByUser);
        audit.setActionOnObject(actionOnUser);
        audit.setTimestamp(timeStamp);
        audit.setActionUsingObject(actionUsingObject);
        audit.setActionType(actionType);
        userDao.saveAudit(cloudId, cloudName, audit);
    }

    /**
     * Writes an audit row only on a status change. For example, isActive false with previStatus
     * true gives BLOCKED, isActive true with previStatus false gives UNBLOCKED, and an unchanged
     * status writes nothing.
     */
    private void setAuditForAADBlockedOrUnblocked(int cloudId, String cloudName, String userName,
            boolean isActive, boolean previStatus) {
        if (!isActive && previStatus) {
            // The actor is recorded as "AUTO" and the source as "IdP", because these changes come
            // from the identity provider and not from a portal user.
            saveStatisticToDatabase(cloudId, cloudName, "BLOCKED", "AUTO", userName, "IdP",
                    System.currentTimeMillis(),
                    PCActionTypes.AAD_USER_BLOCKED.getActionTypeValue());
        } else if (isActive && !previStatus) {
            saveStatisticToDatabase(cloudId, cloudName, "UNBLOCKED", "AUTO", userName, "IdP",
                    System.currentTimeMillis(),
                    PCActionTypes.AAD_USER_UNBLOCKED.getActionTypeValue());
        }
    }

    /**
     * Returns the raw JSON body for the group when Graph answers 200, and an empty string for 404
     * or any other status. Exceptions are printed and swallowed, so the caller gets whatever was
     * read before the failure. On 401 it refreshes the token and returns the result of a recursive
     * call made with the new token.
     */
    public String getGroupFromIDGraph(int cloudId, String accessToken, String groupId,
            AADAuthorizationToken aadAuthToken) {
        StringBuilder response = new StringBuilder();
        CloseableHttpClient httpclient = null;
        HttpGet httpGet = null;
        CloseableHttpResponse result = null;
        try {
            String url = "https://graph.microsoft.com/v1.0/groups/" + groupId;
            Proxy proxy = settingsDao.getProxy(cloudId);
            // A direct client is built only when no Proxy is stored and the registry lacks either
            // host or port. Otherwise the proxy route always uses the registry's host and port,
            // even when a stored Proxy exists.
            if (proxy == null && (StringUtils.isEmpty(registry.get(cloudId).getProxyHost())
                    || StringUtils.isEmpty(registry.get(cloudId).getProxyPort()))) {
                httpclient = HttpClients.custom().build();
            } else {

                logger.debug("host :" + registry.get(cloudId).getProxyHost());
                logger.debug("port :" + registry.get(cloudId).getProxyPort());
                // The proxy itself is addressed with the plain "http" scheme; the Graph URL stays
                // https.
                HttpHost proxyval = new HttpHost(registry.get(cloudId).getProxyHost(),
                        registry.get(cloudId).getProxyPort(), "http");
                DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
                httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
            }
            httpGet = new HttpGet(url);
            httpGet.addHeader("Authorization", "Bearer " + accessToken);
            httpGet.addHeader("Accept", "application/json");
            result = httpclient.execute(httpGet);
            int httpResponseCode = result.getStatusLine().getStatusCode();
            logger.debug(
                    "....getGroupFromIDGraph httpResponseCode code ..." + httpResponseCode);
            // A 404 returns the empty string at once, which callers can read as "group not found".
            if (httpResponseCode == 404) {
                return "";
            }
            if (httpResponseCode == 401) {
                logger.debug("...inside update...");
                // getAccessTokenAndUpdateInDB saves the refreshed token, and its access_token is
                // used for the retry; the reassigned aadAuthToken is passed down so any further
                // refresh builds on it.
                aadAuthToken = this.getAccessTokenAndUpdateInDB(cloudId, aadAuthToken);
                return getGroupFromIDGraph(cloudId, aadAuthToken.getAccess_token(), groupId,
                        aadAuthToken);
            }
            logger.debug(
                    url + "....getGroupFromIDGraph Status code ..." + httpResponseCode);
            // Only a 200 body is read; every other status falls through with an empty builder.
            if (httpResponseCode == 200) {
                InputStream inputStream = result.getEntity().getContent();
                // Lines are joined with no separator. That is harmless for a JSON body, but it
                // would merge lines of any text where newlines matter.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));) {
                    String inputLine;

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block also runs on the early 404 and 401 returns, so the connection is
            // released on every path; the client and response are not closed here.
            if (httpGet != null)
                httpGet.releaseConnection();
        }
        logger.debug("....responsefrom getGroupFromIDGraph..." + response.toString());
        return response.toString();
    }

    /**
     * Sets the user's product flags, default policies, product type and password field. With no
     * group mapping, the flags come straight from the cloud's license entries. With one-to-one
     * mapping, group matches use the registry default policies. With many-to-many mapping, group
     * matches use each mapping's own policy name and are gated by the license. In one-to-one mode,
     * when no group names are found, the method returns before touching the user at all.
     */
    private void getUserProductType(Cloud cloud, AADUserElement user, ObjectMapper mapper,
            IdentityProviderSettings aadCredentials, String accessToken)
            throws IOException, JsonParseException, JsonMappingException {
        boolean bkpEnabled = false;
        boolean syncEnabled = false;
        boolean exchangeEnabled = false;
        boolean oneDriveEnabled = false;
        boolean sharePointEnabled = false;
        boolean gmailBkpEnabled = false;
        boolean gdriveBkpEnabled = false;
        // These three literals are only passed through to getUserGroupNames as search seeds.
        String searchString = "";
        String displayName = "displayName:";
        String OR = "";
        int cloudId = cloud.getCloudId();
        List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
        if (!CollectionUtils.isEmpty(aadCredentials.getGroupMapping())) {
            if (!aadCredentials.isManyToManyMappingEnabled()) {
                if (!CollectionUtils.isEmpty(aadCredentials.getGroupMapping())) {
                    List<String> groupNames = new ArrayList<>();
                    // Only "Microsoft" and "okta" login modes fetch groups; any other mode leaves
                    // groupNames empty, which ends the one-to-one path early.
                    if (aadCredentials.getLoginMode().equalsIgnoreCase("Microsoft")) {
                        groupNames = getUserGroupNames(cloud, mapper, aadCredentials, accessToken,
                                searchString, displayName, OR, groupNames);
                    } else if (aadCredentials.getLoginMode().equalsIgnoreCase("okta")) {
                        groupNames = getoktaGroupNamesfromUserId(cloudId, aadCredentials,
                                user.getId());
                    }
                    logger.debug("...group name list...." + groupNames.size());
                    // Returning here skips every setter below, so the user keeps whatever flags,
                    // policies and password it already had.
                    if (CollectionUtils.isEmpty(groupNames)) {
                        logger.error("....emptygroups...contact acmesoft....");
                        return;
                    }
                    for (GroupMapping mapping : aadCredentials.getGroupMapping()) {
                        String groupName = mapping.getGroupName();
                        // A mapping with an empty group name applies to every user whatever their
                        // groups. An unrecognised product type on such a mapping enables all seven
                        // products, and no default policy is set here.
                        if (StringUtils.isEmpty(groupName)) {
                            if (CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType()
                                    .equalsIgnoreCase(mapping.getProductType())) {
                                bkpEnabled = true;
                            } else if (CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType()
                                    .equalsIgnoreCase(mapping.getProductType())) {
                                syncEnabled = true;
                            } else if (CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.ODB.getProductType()
                                    .equalsIgnoreCase(mapping.getProductType())) {
                                oneDriveEnabled = true;
                            } else if (CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.EXCHANGE
                                    .getProductType().equalsIgnoreCase(mapping.getProductType())) {
                                exchangeEnabled = true;
                            } else if (CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SHAREPOINT
                                    .getProductType().equalsIgnoreCase(mapping.getProductType())) {
                                sharePointEnabled = true;
                            } else {
                                bkpEnabled = true;
                                syncEnabled = true;
                                oneDriveEnabled = true;
                                exchangeEnabled = true;
                                sharePointEnabled = true;
                                gmailBkpEnabled = true;
                                gdriveBkpEnabled = true;
                            }
                            // Skips the membership check below, since an empty group name cannot
                            // match a group.
                            continue;
                        } else if (!CollectionUtils.isEmpty(groupNames)
                                && groupNames.contains(groupName.toLowerCase())) {
                            if (CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType()
                                    .equalsIgnoreCase(mapping.getProductType())) {
                                bkpEnabled = true;
                                // One-to-one mode takes the policy name from the cloud's registry
                                // defaults, not from the mapping.
                                user.setDefaultPolicy(
                                        registry.get(cloudId).getPropertyFileValueDefaultBkpPolicy());
                            } else if (CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType()
                                    .equalsIgnoreCase(mapping.getProductType())) {
                                syncEnabled = true;
                                user.setDefaultSyncPolicy(
                                        registry.get(cloudId).getPropertyFileValueDefaultSyncPolicy());
                            } else if (CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.ODB.getProductType()
                                    .equalsIgnoreCase(mapping.getProductType())) {
                                oneDriveEnabled = true;
                                user.setDefaultOdbPolicy(
                                        registry.get(cloudId).getPropertyFileValueDefaultOdbPolicy());
                            } else if (CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.EXCHANGE
                                    .getProductType().equalsIgnoreCase(mapping.getProductType())) {
                                exchangeEnabled = true;
                                user.setDefaultExchangePolicy(
                                        registry.get(cloudId).getPropertyFileValueDefaultExchangePolicy());
                            } else if (CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SHAREPOINT
                                    .getProductType().equalsIgnoreCase(mapping.getProductType())) {
                                sharePointEnabled = true;
                                user.setDefaultSharepointPolicy(
                                        registry.get(cloudId).getPropertyFileValueDefaultSpPolicy());
                            } else if (mapping.getProductType()
                                    .equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GMAIL
                                            .getProductType())) {
                                user.setGmailBkpEnabled(true);
                                gmailBkpEnabled = true;
                                user.setDefaultGmailPolicy(
                                        registry.get(cloudId).getDefaultGmailPolicy());
                            } else if (mapping.getProductType()
                                    .equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GOOGLEDRIVE
                                            .getProductType())) {
                                user.setGdriveBkpEnabled(true);
                                gdriveBkpEnabled = true;
                                user.setDefaultGdrivePolicy(
                                        registry.get(cloudId).getDefaultGdrivePolicyName());
                            } else {
                                // A matched group with an unrecognised product type enables every
                                // flag but assigns no default policy.
                                bkpEnabled = true;
                                syncEnabled = true;
                                oneDriveEnabled = true;
                                exchangeEnabled = true;
                                sharePointEnabled = true;
                                gmailBkpEnabled = true;
                                gdriveBkpEnabled = true;
                            }
                        }
                    }
                }
            } else if (aadCredentials.isManyToManyMappingEnabled()) {
                if (!CollectionUtils.isEmpty(aadCredentials.getGroupMapping())) {
                    List<String> groupNames = new ArrayList<>();
                    if (aadCredentials.getLoginMode().equalsIgnoreCase("Microsoft")) {

                        groupNames = getUserGroupNames(cloud, mapper, aadCredentials, accessToken,
                                searchString, displayName, OR, groupNames);
                    } else if (aadCredentials.getLoginMode().equalsIgnoreCase("okta")) {
                        groupNames = getoktaGroupNamesfromUserId(cloudId, aadCredentials,
                                user.getId());
                    }

                    // Unlike one-to-one mode, empty groups do not return early: all flags stay
                    // false, no policies are set, and the user is still written below.
                    if (!CollectionUtils.isEmpty(groupNames)) {
                        for (GroupMapping groupMapping : aadCredentials.getGroupMapping()) {

                            String groupName = groupMapping.getGroupName();

                            if (!CollectionUtils.isEmpty(groupNames)
                                    && groupNames.contains(groupName.toLowerCase())) {
                                String productTypeAAd = groupMapping.getProductType();
                                logger.debug(groupName + ".....element groupconfig....");
                                logger.debug(registry.get(cloudId).getPropertyFileValueDefaultO365PolicyName()
                                		+ "...od policyname...."
                                        + registry.get(cloudId).getPropertyFileValueDefaultOdbPolicy());
                                logger.debug("...product type ..." + productTypeAAd);
                                // BACKUP, SYNC, ODB, SHAREPOINT and EXCHANGE count only when the
                                // cloud license lists the matching feature; GMAIL and Google Drive
                                // have no license check. For example, a group mapped to SYNC in a
                                // cloud without "Sync Enabled" matches no later branch and reaches
                                // the debug log, leaving syncEnabled false.
                                if (productTypeAAd.equalsIgnoreCase(
                                        CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType())
                                        && isLiecnseEnabled(licenseDetails, "Backup Enabled")) {
                                    bkpEnabled = true;
                                    // When several matched groups map to the same product, the
                                    // later mapping in the list sets the final policy name.
                                    user.setDefaultPolicy(groupMapping.getPolicyName());
                                } else if (productTypeAAd.equalsIgnoreCase(
                                        CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType())
                                        && isLiecnseEnabled(licenseDetails, "Sync Enabled")) {
                                    syncEnabled = true;
                                    user.setDefaultSyncPolicy(groupMapping.getPolicyName());
                                } else if (productTypeAAd.equalsIgnoreCase(
                                        CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.ODB.getProductType())
                                        && isLiecnseEnabled(licenseDetails, "OneDrive Backup Enabled")) {
                                    oneDriveEnabled = true;
                                    user.setDefaultOdbPolicy(groupMapping.getPolicyName());
                                } else if (productTypeAAd
                                        .equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SHAREPOINT
                                                .getProductType())
                                        && isLiecnseEnabled(licenseDetails, "Sharepoint Backup Enabled")) {
                                    sharePointEnabled = true;
                                    user.setDefaultSharepointPolicy(groupMapping.getPolicyName());
                                } else if (productTypeAAd
                                        .equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.EXCHANGE
                                                .getProductType())
                                        && isLiecnseEnabled(licenseDetails, "Exchange Backup Enabled")) {
                                    exchangeEnabled = true;
                                    user.setDefaultExchangePolicy(groupMapping.getPolicyName());
                                } else if (productTypeAAd.equalsIgnoreCase(
                                		CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GMAIL.getProductType())) {
                                    user.setGmailBkpEnabled(true);
                                    gmailBkpEnabled = true;
                                    user.setDefaultGmailPolicy(groupMapping.getPolicyName());
                                } else if (productTypeAAd.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GOOGLEDRIVE.getProductType())) {
                                    user.setGdriveBkpEnabled(true);
                                    gdriveBkpEnabled = true;
                                    user.setDefaultGdrivePolicy(groupMapping.getPolicyName());
                                } else {
                                    logger.debug(".....check this logic.....");
                                }
                            }
                        }
                    }
                }
                logger.debug(bkpEnabled + ".." + syncEnabled + "..." + exchangeEnabled
                        + ",...." + oneDriveEnabled + "..." + sharePointEnabled
                        + ".......checkmemberof new policy...................."
                        + gmailBkpEnabled+gdriveBkpEnabled);
                logger.debug(
                        "default policies in order" + user.getDefaultPolicy());
            }

        } else {
            // With no group mappings, every user gets what the license grants. For example,
            // entries "Backup Enabled" and "Sync Enabled" set both flags, giving the product type
            // BOTH below.
            for (CloudCustomisableDetails customisableDetails : cloud
                    .getCloudCustomisableDetails()) {
                if (customisableDetails.getName().equalsIgnoreCase("Sync Enabled")) {
                    syncEnabled = true;
                }
                if (customisableDetails.getName().equalsIgnoreCase("Backup Enabled")) {
                    bkpEnabled = true;
                }
                if ("OneDrive Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
                    oneDriveEnabled = true;
                }
                if ("Exchange Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
                    exchangeEnabled = true;
                }
                if ("Sharepoint Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
                    sharePointEnabled = true;
                }
                
                if ("GMAIL Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
                	gmailBkpEnabled = true;
                }
                
                if ("GDRIVE Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
                	gdriveBkpEnabled = true;
                }
            }

        }

        // The access token is copied into the user's password field on every path that reaches
        // this point.
        user.setPassword(accessToken);

        // Mappings without a group name apply to every user
        if (!aadCredentials.isManyToManyMappingEnabled()
                && !CollectionUtils.isEmpty(aadCredentials.getGroupMapping())) {
            for (GroupMapping mapping : aadCredentials.getGroupMapping()) {
                String groupName = mapping.getGroupName();
                if (StringUtils.isEmpty(groupName)) {
                    if (mapping.getProductType()
                            .equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType())) {
                        bkpEnabled = true;
                    } else if (mapping.getProductType()
                            .equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType())) {
                        syncEnabled = true;
                    } else if (mapping.getProductType()
                            .equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.ODB.getProductType())) {
                        oneDriveEnabled = true;
                    } else if (mapping.getProductType()
                            .equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.EXCHANGE.getProductType())) {
                        exchangeEnabled = true;
                    } else if (mapping.getProductType()
                            .equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GMAIL.getProductType())) {
                        gmailBkpEnabled = true;
                    } else if (mapping.getProductType()
                            .equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GOOGLEDRIVE.getProductType())) {
                        gdriveBkpEnabled = true;
                    } else {
                        bkpEnabled = true;
                        syncEnabled = true;
                        oneDriveEnabled = true;
                        exchangeEnabled = true;
                    }
                }
            }
        }

        // All seven flags are written unconditionally, overwriting any earlier values on the user,
        // including the GMAIL and Google Drive flags set inside the loops.
        user.setSyncEnabled(syncEnabled);

        user.setBackupEnabled(bkpEnabled);

        user.setOnedriveBkpEnabled(oneDriveEnabled);
        user.setExchangeBkpEnabled(exchangeEnabled);
        user.setSharePointBkpEnabled(sharePointEnabled);
        user.setGmailBkpEnabled(gmailBkpEnabled);
        user.setGdriveBkpEnabled(gdriveBkpEnabled);
        logger.debug("user..." + user.isOnedriveBkpEnabled());
        // The first enabled flag in this order decides the type. For example, backup false, sync
        // false and ODB true gives "ODB", while backup with sync gives "BOTH". If only SharePoint
        // is enabled, or nothing is, the product type is left unchanged.
        if (bkpEnabled && syncEnabled) {
            user.setProductType("BOTH");
        } else if (bkpEnabled) {
            user.setProductType("BACKUP");
        } else if (syncEnabled) {
            user.setProductType("SYNC");
        } else if (oneDriveEnabled) {
            user.setProductType("ODB");
        } else if (exchangeEnabled) {
            user.setProductType("MAIL");
        } else if (gmailBkpEnabled) {
            user.setProductType(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GMAIL.getProductType());
        } else if (gdriveBkpEnabled) {
            user.setProductType(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GOOGLEDRIVE.getProductType());
        }
    }

	/*
	 * Exchanges OAuth authorization codes for tokens at the Microsoft and Google token endpoints, and
	 * resolves a user's Microsoft Graph group names. Both token methods follow one path: load
	 * per-cloud app credentials from a DAO, copy them into an IdentityProviderSettings, build a tenant
	 * list, pick a redirect URI, then post an authorization_code form and return the parsed JSON of
	 * the first response that has a body. Group resolution builds a URL-encoded search over the
	 * configured group mappings and queries the user's groups. When display names are missing, it
	 * looks each group up by id, using a stored token if one exists and otherwise client credentials
	 * per tenant. The only state shared between calls is the injected DAOs.
	 *
	 * The Graph and token helpers called without a qualifier (getUserGroupsFromUserToken,
	 * getGroupFromIDGraph, getAADAuthorizationToken, getOkHttpClient, closeResponseEntity,
	 * closeHttpClient) are not defined here and are inherited.
	 */
	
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
								                String groupStr = getGroupJsonById(cloud.getCloudId(), group.getId(), aadCredentials.getClientId(), aadCredentials.getSecretKey(), tenantId);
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
	private String getGroupJsonById(int cloudId, String groupId, String clientId, String secret, String tenantId) {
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

	@Override
	public AADUserElement getAADUserByCode(String code, Cloud cloud,
			boolean callFromPortal, String redirectUrlFromHeader, String accessToken) {

		AADUserElement aadUserElement = null;
		CloseableHttpResponse response = null;
		HttpPost httppost = null;
		CloseableHttpClient httpclient = null;
		int cloudId = cloud.getCloudId();

		IdentityProviderSettings aadCredentials = aadDao
				.getAADCredentials(cloud.getCloudId());

		if (aadCredentials == null) {
			// fallback to ms-app settings if identity-provider settings not
			// found
			MSAppSetting msAppSetting = aadDao.getMSAppSettingsDetails(cloud.getCloudId());

			// copy identity-provider properties
			if (msAppSetting != null) {
				aadCredentials = new IdentityProviderSettings();
				BeanUtils.copyProperties(msAppSetting, aadCredentials);

				// copy deviating properties
				aadCredentials.setTenentId(msAppSetting.getTenantId());
				aadCredentials.setClientId(msAppSetting.getClientId());
				aadCredentials.setSecretKey(msAppSetting.getClientSecretKey());

				// other properties for the Identity-provider which are not
				// present in the app settings
				aadCredentials.setGroupMapping(new ArrayList<>());
			}
		}
		List<String> tenants = new ArrayList<>();
		if (aadCredentials != null) {
			if (cloud.getMultiTenantAADEnabled() == 1) {
				if (!CollectionUtils.isEmpty(aadCredentials.getTenants())) {
					tenants.addAll(aadCredentials.getTenants());
				} else {
					tenants.add(aadCredentials.getTenentId());
				}
			} else {
				tenants.add(aadCredentials.getTenentId());
			}
		}

		if (aadCredentials != null && !CollectionUtils.isEmpty(tenants)) {
			String grantType = "authorization_code";
			String applicationID = aadCredentials.getClientId();
			String redirectURI = aadCredentials.getEndpointRedirectURI();
			if (callFromPortal) {
			    if(StringUtils.isEmpty(redirectUrlFromHeader)) {
				redirectURI = aadCredentials.getPortalRedirectURI();
			    } else {
				redirectURI = redirectUrlFromHeader;
			    }
			}

			try {
			    if(org.apache.commons.lang3.StringUtils.isNotEmpty(accessToken)) {
				ObjectMapper mapper = new ObjectMapper();
				mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
				aadUserElement = getAADUserElementByAccessToken(
					aadCredentials, accessToken, mapper, cloud,
					tenants.get(0));	
				return aadUserElement;
			    }
			    
			    // try each tenant until a token request succeeds
			    int statusCode;
				for (String tenantId : tenants) {
					String loginUrl = "https://login.microsoftonline.com/"
							+ tenantId
							+ "/oauth2/token";
					if(registry.get(cloudId).isCPasIDP()) {
						loginUrl = "https://"+tenantId+"/api/v3/oauth/token";
						IdentityProviderSettings cpCredentials = aadDao
								.getCrashPlanIDPCredentials(cloud.getCloudId());
						aadUserElement = getAADUserByCodeForCrashPlan(code,cpCredentials);
						if(!StringUtils.isEmpty(aadCredentials.getLoginMode()) 
								&& aadCredentials.getLoginMode().equalsIgnoreCase("Microsoft")) {
							aadUserElement=getAADUserFromUserName(cloud,aadUserElement.getUserName());
						} else {
							getAADUserElementWithLicenseDetails(cloud, aadUserElement);
						}
					} else if(!StringUtils.isEmpty(aadCredentials.getLoginMode()) 
							&& aadCredentials.getLoginMode().equalsIgnoreCase("okta")) {
						loginUrl = "https://"+tenantId+"/oauth2/v1/token";
					} else if(!StringUtils.isEmpty(aadCredentials.getLoginMode()) 
							&& aadCredentials.getLoginMode().equalsIgnoreCase("OneLogin")) {
						loginUrl = "https://"+tenantId+"/oidc/2/token";
					} else if(!StringUtils.isEmpty(aadCredentials.getLoginMode()) 
							&& aadCredentials.getLoginMode().equalsIgnoreCase("Crashplan")) {
						loginUrl = "https://"+tenantId+"/api/v3/oauth/token";
						IdentityProviderSettings cpCredentials = aadDao
								.getCrashPlanIDPCredentials(cloud.getCloudId());
						aadUserElement = getAADUserByCodeForCrashPlan(code,cpCredentials);
						aadUserElement=getAADUserFromUserName(cloud,aadUserElement.getUserName());
					} else if (org.apache.commons.lang3.StringUtils
							.isNotBlank(aadCredentials.getLoginMode())
							&& aadCredentials.getLoginMode()
									.equalsIgnoreCase("google")) {
					        
					    boolean success = aadDao
							.getServiceAccountJson(cloud.getCloudId(),
									"/zallavia/Serviceaccount",
									"serviceaccount.json");
						if (!success) {
							logger.error(
									"error getting the service account file..");
							return aadUserElement;
						}

						return getAADUserByCodeForGoogle(code, cloud,
								callFromPortal);
					}

					if(registry.get(cloudId).isCPasIDP()) {
						logger.debug("Crasplan as IdP so return with the user details:{},{},{}"+aadUserElement.getUserPrincipalName()
						+aadUserElement.isBackupEnabled());
						return aadUserElement;
					}
					
					logger.debug("Login url:"+loginUrl+"\nredirect uri:"+redirectURI);
					Proxy proxy = settingsDao.getProxy(cloud.getCloudId());
					
					if (proxy == null	&& (StringUtils.isEmpty(registry.get(cloudId).getProxyHost()) || StringUtils.isEmpty(registry.get(cloudId).getProxyPort()))) {
						
						httpclient = HttpClients.custom().build();
						
					} else {

						logger.debug("host :" + registry.get(cloudId).getProxyHost());
						logger.debug("port :" + registry.get(cloudId).getProxyPort());

						HttpHost proxyval;
						proxyval = new HttpHost(registry.get(cloudId).getProxyHost(),
								registry.get(cloudId).getProxyPort(), "http");
						DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(
								proxyval);
						httpclient = HttpClients.custom()
								.setRoutePlanner(routePlanner).build();
					}
					httppost = new HttpPost(loginUrl);

					logger.debug("...loginUrl..."+loginUrl);

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("grant_type", grantType));
					params.add(new BasicNameValuePair("client_id",
							applicationID));
					params.add(new BasicNameValuePair("code", code));
					params.add(new BasicNameValuePair("redirect_uri",
							redirectURI));
					params.add(new BasicNameValuePair("client_secret",
							aadCredentials.getSecretKey()));
					httppost.setEntity(new UrlEncodedFormEntity(params,
							"UTF-8"));
					httppost.setHeader("Content-Type",
							"application/x-www-form-urlencoded");

					response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					logger.debug("Status code "
							+ response.getStatusLine().getStatusCode());
					statusCode = response.getStatusLine().getStatusCode();

					if (statusCode == 200) {
												
						if (entity != null) {
							try (InputStream instream = entity.getContent()) {

								JSONObject json = new JSONObject(
										IOUtils.toString(instream,
												"UTF-8"));
								accessToken = json.getString("access_token");
								ObjectMapper mapper = new ObjectMapper();
								mapper.disable(
										DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
								logger.debug("accessToken received");
								aadUserElement = getAADUserElementByAccessToken(
										aadCredentials, accessToken, mapper, cloud,
										tenantId);
							}
						}
					} else {
						try (InputStream instream = entity.getContent()) {
							logger.debug(IOUtils.toString(instream,
									"UTF-8"));
						}
					}
					if(statusCode == 200) {
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(" Exception  :", e);
				logger.debug(" Exception  :" + e.getMessage()); 
			} finally {

				// Cleanup Code
				if (httppost != null) {
					httppost.releaseConnection();
				}
				closeResponseEntity(response);
				closeHttpClient(httpclient);
			}

		} else {
			logger.debug("AAD credentials is empty....");
		}
		return aadUserElement;
	}

	public void closeResponseEntity(org.apache.http.HttpResponse response) {
		try {
			logger.debug("inside closing response entity.....");
			if (response != null && response.getEntity() != null
					&& response.getEntity().isStreaming()) {
				try {
					if (response.getEntity().getContent() != null) {
						response.getEntity().getContent().close();
						EntityUtils.consume(response.getEntity());
					}
				}catch (IOException e) {
					logger.error(e.getMessage());
					logger.trace(""+e);
				}catch(Exception e) {
				   logger.error("Exception in closing response entity");
				   logger.trace(""+e);
				}
			}
		}catch(Exception e) {
			logger.error("Exception in closing response entity outside");
			logger.trace(""+e);
		}
	}

	private AADUserElement getAADUserElementByAccessToken(
			IdentityProviderSettings aadCredentials, String accessToken,
			ObjectMapper mapper, Cloud cloud, String tenantId)
			throws IOException, JsonParseException, JsonMappingException {
		AADUserElement aadUserElement;
		String userString;
			if ((!StringUtils.isEmpty(aadCredentials.getLoginMode())
					&& aadCredentials.getLoginMode().equalsIgnoreCase("okta")) || 
					(!StringUtils.isEmpty(aadCredentials.getLoginMode()) 
					&& aadCredentials.getLoginMode().equalsIgnoreCase("OneLogin"))) {
			userString = getUserInfoFromOkta(cloud.getCloudId(), accessToken,aadCredentials);
			OktaUserElement oktaUserElement = new OktaUserElement();
			oktaUserElement = mapper.readValue(userString, OktaUserElement.class);
			aadUserElement = new AADUserElement();
			BeanUtils.copyProperties(oktaUserElement, aadUserElement);			
			aadUserElement.setUserPrincipalName(aadUserElement.getMail());
			aadUserElement.setPassword(accessToken);
			Set<String> groupsInDB = aadCredentials.getGroupMapping()
					.stream().map(GroupMapping::getGroupName)
					.filter(group -> !StringUtils.isEmpty(group))
					.collect(Collectors.toSet());
			
			if(aadCredentials.getLoginMode().equalsIgnoreCase("okta")) {			
				if(aadUserElement != null) {
					getUserProductType(cloud, aadUserElement, mapper, aadCredentials, accessToken);
				}
			} else if(aadCredentials.getLoginMode().equalsIgnoreCase("OneLogin") && 
					!CollectionUtils.isEmpty(groupsInDB)) {						
				aadUserElement = new AADUserElement();
				groupsInDB = groupsInDB.stream()
							.map(String::toLowerCase)
							.collect(Collectors.toSet());
				
				for (GroupMapping groupMapping : aadCredentials.getGroupMapping()) {
					try {
						String groupName = groupMapping.getGroupName();
						String token = getAccessTokenForOneLogin(aadCredentials);
						logger.debug(groupName + "..group name");
						oktaUserElement = new OktaUserElement();
						oktaUserElement = mapper.readValue(userString,OktaUserElement.class);
						aadUserElement = new AADUserElement();
						BeanUtils.copyProperties(oktaUserElement, aadUserElement);
						aadUserElement = getUserFromOneLoginGroup(cloud.getCloudId(),
								aadCredentials, groupName, token, aadUserElement.getMail(), groupMapping.getGroupID());
						
					} catch (Exception e) {
						aadUserElement = null;
						logger.error("Error getting one login group id:", e);
					} 
				}
			} else {
				aadUserElement.setProductType("BOTH");
				for (CloudCustomisableDetails customisableDetails : cloud.getCloudCustomisableDetails()) {
					if (customisableDetails.getName().equalsIgnoreCase("Sync Enabled")) {
						aadUserElement.setSyncEnabled(true);
					}
					if (customisableDetails.getName().equalsIgnoreCase("Backup Enabled")) {
						aadUserElement.setBackupEnabled(true);
					}
					if ("OneDrive Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
						aadUserElement.setOnedriveBkpEnabled(true);
					}
					if ("Exchange Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
						aadUserElement.setExchangeBkpEnabled(true);
					}if ("Sharepoint Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
						aadUserElement.setSharePointBkpEnabled(true);
					}
					if ("GMAIL Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
						aadUserElement.setGmailBkpEnabled(true);
					}
					if ("GDRIVE Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
						aadUserElement.setGdriveBkpEnabled(true);
					}
				}
				aadUserElement.setBackupEnabled(true);
				aadUserElement.setSyncEnabled(true);
				aadUserElement.setOnedriveBkpEnabled(true);
				aadUserElement.setExchangeBkpEnabled(true);
				aadUserElement.setGmailBkpEnabled(true);
				aadUserElement.setGdriveBkpEnabled(true);
				aadUserElement.setPassword(accessToken);
				logger.debug(".......user mail id from okta/onelogin..."+aadUserElement.getMail());
			}
		} else {
			userString = getUserInfoFromGraph(cloud.getCloudId(), accessToken);
			aadUserElement = (AADUserElement) mapper.readValue(userString,
					AADUserElement.class);
			if (aadUserElement != null) {
				if (cloud.getGraphAADEnabled() == 0) {
					getUserProductType(cloud, aadUserElement, mapper, aadCredentials,
							accessToken);
				} else {
					getNewAADUserProductType(cloud.getCloudId(), aadUserElement, aadCredentials);
				}
				aadUserElement.setPassword(accessToken);
			} else {
				logger.debug("AAD element is empty");
			}
			
		}
		return aadUserElement;
	}

	public AADUserElement getNewAADUserProductType(int cloudId,
			AADUserElement aadUser, IdentityProviderSettings aadCredentials) {

		logger.debug("...........User " + aadUser.getUserName()
				+ " .........found in AAD");
		String productType = "";
		logger.debug(aadUser.getUserPrincipalName() + ".................."
				+ aadCredentials.toString());

		if (!CollectionUtils.isEmpty(aadCredentials.getGroupMapping())) {
			boolean bkpEnabled = false;
			boolean syncEnabled = false;
			boolean exchangeEnabled=false;
			boolean oneDriveEnabled=false;
			boolean sharePointEnabled=false;
			
			List<GroupMapping> groupWithNames = aadCredentials.getGroupMapping().stream()
						.filter(mapping-> !StringUtils.isEmpty(mapping.getGroupName()))
						.collect(Collectors.toList());
			
			if (!CollectionUtils.isEmpty(groupWithNames)) {
				List<String> usermemberof = getNewAADUserMemberInfo(cloudId,
						aadUser.getId(), aadCredentials);

				if (!CollectionUtils.isEmpty(usermemberof)) {
					for (String group : usermemberof) {
						logger.debug("User is memeber of ............"
								+ group.toLowerCase());
						for (GroupMapping mapping : aadCredentials
								.getGroupMapping()) {
							if (group.equalsIgnoreCase(mapping.getGroupName())) {
								String trype = mapping.getProductType();
								if (CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType().equalsIgnoreCase(trype)) {
									bkpEnabled = true;
									aadUser.setBackupEnabled(true);
								} else if (trype.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType())) {
									syncEnabled = true;
									aadUser.setSyncEnabled(true);
								}else if (trype.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.ODB.getProductType())) {
									oneDriveEnabled = true;
									aadUser.setOnedriveBkpEnabled(true);
								}else if (trype.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.EXCHANGE.getProductType())) {
									exchangeEnabled = true;
									aadUser.setExchangeBkpEnabled(true);
								}
								else if (trype.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SHAREPOINT.getProductType()))
								{
									sharePointEnabled = true;
									aadUser.setSharePointBkpEnabled(true);
								}
								else {
									bkpEnabled = true;
									syncEnabled = true;
									oneDriveEnabled=true;
									sharePointEnabled=true;
									aadUser.setBackupEnabled(true);
									aadUser.setSyncEnabled(true);
									aadUser.setExchangeBkpEnabled(true);
									aadUser.setOnedriveBkpEnabled(true);
									aadUser.setSharePointBkpEnabled(true);
								}
							}
						}
					}
				}
			} else {
				if(!aadCredentials.getGroupMapping().isEmpty()) {
					productType = aadCredentials.getGroupMapping().get(0).getProductType();
				}
			}
			for (GroupMapping mapping : aadCredentials.getGroupMapping()) {
				if("".equals(mapping.getGroupName())) {
					if (CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType().equalsIgnoreCase(mapping.getProductType())) {
						bkpEnabled = true;
					} else if (mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType())) {
						syncEnabled = true;
					} else if (mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.ODB.getProductType())) {
						oneDriveEnabled=true;
					}else if (mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.EXCHANGE.getProductType())) {
						exchangeEnabled=true;
					}
					else {
						bkpEnabled = true;
						syncEnabled = true;
						oneDriveEnabled = true;
						exchangeEnabled = true;
					}
				} 
			}

			if (bkpEnabled && syncEnabled && oneDriveEnabled && exchangeEnabled) {
				productType = "BOTH";
			} else if (bkpEnabled) {
				productType = "BACKUP";
			} else if (syncEnabled) {
				productType = "SYNC";
			} else if(oneDriveEnabled)
			{
				productType="ODB";
			}
			else if(exchangeEnabled)
			{
				productType="MAIL";
			}
			
			aadUser.setBackupEnabled(bkpEnabled);
			aadUser.setSyncEnabled(syncEnabled);
			aadUser.setOnedriveBkpEnabled(oneDriveEnabled);
			aadUser.setExchangeBkpEnabled(exchangeEnabled);
			aadUser.setSharePointBkpEnabled(sharePointEnabled);
			aadUser.setProductType(productType);
			if (StringUtils.isEmpty(productType)) {
				logger.debug("..user not part of any product...."
						+ aadUser.getUserName());
				return null;
			} else if (!StringUtils.isEmpty(productType)) {
				return aadUser;
			}
		}
		if (aadUser != null) {
			logger.debug(aadUser.getProductType()
					+ "...prod ..AAD User Element ...." + aadUser.toString());
		}

		return aadUser;
	}

	/*
	 * Reads identity-provider credential records through aadDao and turns them into element objects
	 * for callers, flagging whether the cloud still needs authorization. It also fetches user details
	 * from an OIDC userinfo endpoint with a bearer token, going through a proxy when one is
	 * configured, and works out which mapped group names a user belongs to across the configured
	 * tenants. Proxy settings come from settingsDao first and from the per-cloud registry otherwise,
	 * so settingsDao must be set before any proxy-dependent call.
	 */

	// ------------------------------NEW----AAD_GRAPH----API-------------------------------------//

	private List<String> getNewAADUserMemberInfo(int cloudId, String userId,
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
				// Membership is an exact, case-sensitive match on userId. A group that matches
				// in two tenants is added twice.
				if (!CollectionUtils.isEmpty(groupMembersInfo) && groupMembersInfo.contains(userId)) {
					userMemeberOf.add(groupName);
				}
			}
		}
		logger.debug(userId + "...user-groups...." + userMemeberOf.size());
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

	/*
	 * Reconciles a cloud's local user records with the members of its mapped Azure AD groups.
	 * syncNewUserAttributes gathers AAD users, either through a stored access token or by querying
	 * each tenant with client credentials via syncAADNewGroupChanges, which resolves every mapped
	 * group to its members. It drops duplicate principals and indexes users by lowercased principal
	 * name and by mail. It then removes guests who now appear in AAD, copies AAD entitlements onto
	 * matching users within per-service license limits, blocks or soft-blocks users no longer present,
	 * and creates records for AAD users with no local match.
	 */ 

	@Override
	public void syncNewUserAttributes(Cloud cloud) {



		int cloudId = cloud.getCloudId();
		
		CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
		
		IdentityProviderSettings aadCredentials = aadDao.getAADCredentials(cloudId);

		AADAuthorizationToken authToken = aadDao.getAADAuthorizationtoken(cloudId);

		// A stored token with a non-empty access token selects the token-based path; otherwise
		// each tenant is queried with the client id and secret.
		boolean legacyTokenWay = authToken != null && !StringUtils.isEmpty(authToken.getAccess_token());

		if (aadCredentials != null) {
			List<AADUserElement> aadUserElements = new ArrayList<>();
			
			if (legacyTokenWay) {
				
				aadUserElements = syncNewGroupChanges(cloud, aadCredentials, authToken);
				
			} else {
				List<String> tenants = new ArrayList<>();

				// Handle for Multi Tenant AAD.
				if (cloud.getMultiTenantAADEnabled() == 1) {
					if (!CollectionUtils.isEmpty(aadCredentials.getTenants())) {
						tenants.addAll(aadCredentials.getTenants());
					} else {
						tenants.add(aadCredentials.getTenentId());
					}
				} else {
					tenants.add(aadCredentials.getTenentId());
				}
				for (String tenantId : tenants) {
					logger.debug("..processing tenantId..."+tenantId);
					List<AADUserElement> aadUserElementsList = syncAADNewGroupChanges(cloud, aadCredentials, tenantId);
					// Results from all tenants are appended, so the same principal can appear more
					// than once here; duplicates are removed further down.
					aadUserElements.addAll(aadUserElementsList);
				}
             }
			
			// An empty result ends the run before any local user is touched, so a failed or empty
			// fetch never blocks or removes anyone.
			if (CollectionUtils.isEmpty(aadUserElements)) {
				logger.debug("....no users to sync check the group....");
				return;
				
			}
			// Credentials are read again and the run stops if no group name is mapped. With
			// many-to-many mapping the names are not filtered for emptiness, so a mapping with an
			// empty name still counts.
			aadCredentials = aadDao.getAADCredentials(cloudId);
			Set<String> groupsInDB = aadCredentials.getGroupMapping().stream().map(GroupMapping::getGroupName).filter(group ->  !StringUtils.isEmpty(group)).collect(Collectors.toSet());
			if(aadCredentials.isManyToManyMappingEnabled()) {
				
				groupsInDB = new HashSet<>();
				List<GroupMapping> GroupMappingList = aadCredentials.getGroupMapping();
				if(!CollectionUtils.isEmpty(GroupMappingList)) {
					groupsInDB = GroupMappingList.stream().map(aadPolicy -> aadPolicy.getGroupName()).collect(Collectors.toSet());
				}
			}
			if(CollectionUtils.isEmpty(groupsInDB)) {
				logger.debug("Group name is empty after collection so retun..");
				return;
			}
	
			
			List<AADUserElement> result = new ArrayList<>();
			
			Set<String> seenPrincipalNames = new HashSet<>();
			// Duplicates are detected by exact, case-sensitive principal name and the first
			// occurrence wins; this matters because toMap below throws on a repeated key.
			aadUserElements.removeAll(Collections.singleton(null));
			for (AADUserElement item : aadUserElements) {
			    if (item!=null && seenPrincipalNames.add(item.getUserPrincipalName())) {
			    	logger.debug(item.getId()+"....AADUserElement....."+item.getUserPrincipalName());
			        result.add(item);
			    }
			}
			logger.debug(aadUserElements.size()+"...overall list before and after.."+result.size());
			aadUserElements = result;
			
			// Keys are lowercased so lookups against local user names ignore case.
			Map<String, AADUserElement> aadMap = aadUserElements.stream().collect(Collectors.toMap(aaduser -> aaduser.getUserPrincipalName().toLowerCase(), aaduser -> aaduser));
			
			Map<String, AADUserElement> aadMapWithEmail = new HashMap<>();
			try{
				// Only users with a mail are indexed. If two users share a mail, toMap throws, the
				// catch logs it and the map stays empty, so guests are then matched by principal
				// name alone.
				aadMapWithEmail = aadUserElements.stream().filter(aaduser -> aaduser.getMail()!=null).collect(Collectors.toMap(aaduser -> aaduser.getMail().toLowerCase(), aaduser -> aaduser));
				logger.debug("after convert to aadMapWithEmail..."+aadMapWithEmail.size());
			}catch(Exception e) {
				logger.error("error getting the mail add:",e);
			}
			
			List<User> allUsers = userDao.getAllUsers(cloudId);
			
			List<User> guestUsers = new ArrayList<>();
			
			Map<String, User> userMap = new HashMap<>();
			for (User user : allUsers) {
				if( !user.isLocalUser() && !user.isGuest()){
					String userName = user.getUserName();
					if (!StringUtils.isEmpty(user.getAadLoginId())) {
						userName = user.getAadLoginId();
					}
					logger.debug("....localusers....."+user.getUserName());
					userMap.put(userName.toLowerCase(), user);
				}else if(user.isGuest()){
					guestUsers.add(user);
				}
			}
			
			for (User user : guestUsers) {
				logger.debug("guest user..." + user.getUserName());
				logger.debug("guest user.mail.." + user.getEmailId());
				// A guest is removed when its user name matches an AAD principal name, or else
				// when it matches an AAD mail; a guest matching neither is left alone.
				if(!aadMap.containsKey(user.getUserName()) && !aadMap.containsKey(user.getUserName().toLowerCase())){
					
					if(aadMapWithEmail.containsKey(user.getUserName().toLowerCase()) || aadMapWithEmail.containsKey(user.getUserName())){
						logger.debug("removeUserbyID.........."+String.valueOf(user.getUserId()));
						userDao.removeUserbyID(cloudId, user.getUserId().toString());
					}
				}else{
					logger.debug("removeUserbyID.........."+String.valueOf(user.getUserId()));
					userDao.removeUserbyID(cloudId, user.getUserId().toString());
				}
			}
			
			logger.debug(aadMap.size()+".....map diff ..."+userMap.size());

			for (Map.Entry<String, User> user : userMap.entrySet()) {
				User existingUser = user.getValue();
				if (aadMap.containsKey(user.getKey())) {
					AADUserElement aadUserElement = aadMap.get(user.getKey());
					logger.debug(aadUserElement.isAccountEnabled()+"...already in user iteration..."+user.getKey());

					boolean anyChange=false;

					// Backup Updation check.
					if (!anyChange && aadUserElement.isBackupEnabled() != existingUser.isBackupEnabled()) {
					  anyChange = true;
					  boolean limitReached = checkBackupLimitReached(cloud, existingUser, aadUserElement);
					  if(limitReached) {
						  anyChange = false; 
					  }
					}

					// Sync updation check.
					if (!anyChange && aadUserElement.isSyncEnabled() != existingUser.isSyncEnabled()) {
						logger.debug("$#%#$%#$%#$%$#"+aadUserElement.getUserName()+",,,"+aadUserElement.isSyncEnabled()+"....."+existingUser.isSyncEnabled());
						anyChange = true;
						boolean limitReached = checkSyncLimitReached(cloud, existingUser, aadUserElement);
						if(limitReached) {
							anyChange = false; //If Limit is reached then no need of updating.
						}
					}

					// OneDrive update check.
					if (!anyChange && aadUserElement.isOnedriveBkpEnabled() != existingUser.isOnedriveBkpEnabled()) {
						anyChange = true;
						boolean limitReached = checkOneDriveLimitReached(cloud, existingUser, aadUserElement);
						if(limitReached) {
							anyChange = false;
						}
					}

					// Exchange update check.
					if (!anyChange && aadUserElement.isExchangeBkpEnabled() != existingUser.isExchangeBkpEnabled()) {
						anyChange = true;
						boolean limitReached = checkExchangeLimitReached(cloud, existingUser, aadUserElement);
						if(limitReached) {
							anyChange = false;
						}
					}

					// Sharepoint update check.
					if (!anyChange && aadUserElement.isSharePointBkpEnabled() != existingUser.isSharePointBkpEnabled()) {
						// SharePoint, Gmail and Drive differences mark a change with no limit
						// check at this stage; Gmail and Drive limits are applied inside the
						// update block.
						anyChange = true;
					}
					
					//GMAIL update check
					if (!anyChange && aadUserElement.isGmailBkpEnabled() != existingUser.isGmailBkpEnabled()) {
						anyChange = true;
						
					}
					
					//GDRIVE update check
					if (!anyChange && aadUserElement.isGdriveBkpEnabled() != existingUser.isGdriveBkpEnabled()) {
						anyChange = true;
					}
					
					// A soft-blocked user is always rewritten, which clears the soft block unless
					// AAD still reports the account disabled.
					if(existingUser.isSoftBlockEnabled()) {
						anyChange=true;
					}

					if (anyChange) {
						logger.debug("...inside anyChange...........");
						
						// check Sync Enabled
						if (aadUserElement.isSyncEnabled()) {
							int noOfSyncUsersAllowed = cloud.getNoOfSyncUsersAllowed();
							long totalSyncUsers = userDao.countOfPresentSyncUsers(cloud.getCloudId(),cloud.getCloudName(), true);
							// Sync is refused when the count already equals the allowance and this
							// user is not yet counted, or when the count exceeds it. With 10
							// allowed and 10 present, a new sync user is refused while an existing
							// one keeps sync; with 11 present, both are refused.
							if((noOfSyncUsersAllowed == totalSyncUsers && !existingUser.isSyncEnabled()) || (noOfSyncUsersAllowed < totalSyncUsers)) {
								logger.debug(" SYNC USER LIMIT REACHED........");
								aadUserElement.setSyncEnabled(false);
							}
						}				
						
						// check onedrive user information
						checkOneDriveLimitReached(cloud, existingUser, aadUserElement);
						// The OneDrive, Exchange, Gmail and Drive checks apply only when the
						// cloud's customisable details enable that license; otherwise the AAD
						// value is copied as is.
						if (aadUserElement.isOnedriveBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "OneDrive Backup Enabled")) {
							int noOfOneDriveUsersAllowed = cloud.getNoOfOneDriveUsersAllowed();
							long totalOdbBkpUsers = userDao.countOfPresentOnedriveUsers(cloud.getCloudId(), true);
							if((noOfOneDriveUsersAllowed == totalOdbBkpUsers && !existingUser.isOnedriveBkpEnabled()) || (noOfOneDriveUsersAllowed < totalOdbBkpUsers)) {
								logger.debug("onedrive  USER LIMIT REACHED........");
								aadUserElement.setOnedriveBkpEnabled(false);
							}
						}

						// check exchange user information
						if (aadUserElement.isExchangeBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "Exchange Backup Enabled")) {
							int noOfExchangeUsersAllowed = cloud.getNoOfExchangeUsersAllowed();
							long totalExchangekpUsers = userDao.countOfPresentExchangeUsers(cloud.getCloudId(), true);
							if((noOfExchangeUsersAllowed == totalExchangekpUsers && !existingUser.isExchangeBkpEnabled()) || (noOfExchangeUsersAllowed <totalExchangekpUsers)){
								logger.debug("exchange USER LIMIT REACHED........");
								aadUserElement.setExchangeBkpEnabled(false);
							}
						}
						
						// check gmail user information
						if(aadUserElement.isGmailBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "GMAIL Backup Enabled")){
							int noOfGmailUsersAllowed = cloud.getNoOfGmailUsersAllowed();
							long totalGmailBkpUsers = userDao.countOfPresentGmailBackupUsers(cloud.getCloudId(),cloud.getCloudName(), true);
							if((noOfGmailUsersAllowed == totalGmailBkpUsers && !existingUser.isGmailBkpEnabled()) || (noOfGmailUsersAllowed < totalGmailBkpUsers)) {
								logger.debug("Gmail USER LIMIT REACHED........");
								aadUserElement.setGmailBkpEnabled(false);
							}
						}
						
						// check Gdrive user information
						if(aadUserElement.isGdriveBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "GDRIVE Backup Enabled")){
							int noOfGdriveUsersAllowed = cloud.getNoOfGdriveUsersAllowed();
							long totalGdriveBkpUsers = userDao.countOfPresentGdriveBackupUsers(cloud.getCloudId(),cloud.getCloudName(), true);
							if(( noOfGdriveUsersAllowed == totalGdriveBkpUsers && !existingUser.isGdriveBkpEnabled()) || (noOfGdriveUsersAllowed < totalGdriveBkpUsers)) {
							logger.debug("Gdriev USER LIMIT REACHED........");
							aadUserElement.setGdriveBkpEnabled(false);
							}
						}
						
						// The earlier active flag is kept so the audit records the block or
						// unblock transition.
						boolean previStatus = existingUser.isActive();

						
						StringBuilder message = new StringBuilder();
						
						existingUser.setBackupEnabled(aadUserElement.isBackupEnabled());
						existingUser.setSyncEnabled(aadUserElement.isSyncEnabled());
						existingUser.setOnedriveBkpEnabled(aadUserElement.isOnedriveBkpEnabled());
						existingUser.setExchangeBkpEnabled(aadUserElement.isExchangeBkpEnabled());
						existingUser.setSharePointBkpEnabled(aadUserElement.isSharePointBkpEnabled());
						existingUser.setGmailBkpEnabled(aadUserElement.isGmailBkpEnabled());
						existingUser.setGdriveBkpEnabled(aadUserElement.isGdriveBkpEnabled());
						// The flag was just cleared, so the last test below always holds: a user
						// disabled in AAD is soft-blocked again whenever the cloud enables soft
						// block, and stays active.
						existingUser.setSoftBlockEnabled(false);
						
						if( !aadUserElement.isAccountEnabled() && cloudProperties !=null && cloudProperties.isSoftBlockEnabled() && !existingUser.isSoftBlockEnabled() ) {
							existingUser.setSoftBlockEnabled(true);
						}
						existingUser.setActive(true);
						// The user is saved before the device overview, device blocking and audit
						// steps, so those later steps act on the updated state.
						userDao.saveUser(cloud.getCloudId(),cloud.getCloudName() ,existingUser);
						deviceDao.updateUserStatusInDeviceBkpOverview(cloudId, existingUser.getUserName(), existingUser.isActive());
						blockDevice(existingUser, cloud.getCloudName(), cloudId);
					
						setAuditForAADBlockedOrUnblocked(cloud.getCloudId(),cloud.getCloudName(), existingUser.getUserName(), existingUser.isActive(), previStatus);

					}
					
				} else {

					// Users absent from all mapped groups land here, including users whose groups
					// were unmapped.
					logger.debug("...inside blocking existing user"+user.getKey());
					
					// With soft block enabled the user keeps entitlements and is only flagged; the
					// timestamp is set the first time, so later runs do not move it.
					if(cloudProperties !=null && cloudProperties.isSoftBlockEnabled()) {
						if(!existingUser.isSoftBlockEnabled()) {
							existingUser.setSoftBlockEnabled(true);
							existingUser.setSoftBlockedTime(System.currentTimeMillis());
							userDao.saveUser(cloud.getCloudId(),cloud.getCloudName() ,existingUser);
						}						
					}else {
						// Without soft block the user is deactivated and backup, sync and OneDrive
						// are switched off, while Exchange, SharePoint, Gmail and Drive flags are
						// left as they were.
						boolean previStatus = existingUser.isActive();

						existingUser.setBackupEnabled(false);
						existingUser.setSyncEnabled(false);
						existingUser.setOnedriveBkpEnabled(false);
						existingUser.setActive(false);
						
						userDao.saveUser(cloud.getCloudId(),cloud.getCloudName() ,existingUser);
						deviceDao.updateUserInfoInDeviceBkpOverview(cloud.getCloudId(), existingUser);
						
						setAuditForAADBlockedOrUnblocked(cloud.getCloudId(),cloud.getCloudName(), existingUser.getUserName(), existingUser.isActive(), previStatus);
						// The device status change and its audit come after the user is saved as
						// inactive.
						changeDeviceStatusAndAduit(cloud, existingUser);
					}
				}
			}

			// iterate aad users which are not present locally
			for (Map.Entry<String, AADUserElement> aadUser : aadMap.entrySet()) {
				// Only AAD users with no local key reach creation, so a user already present is
				// never recreated.
				if (userMap.containsKey(aadUser.getKey())) {
					continue;
				}
				logger.debug("...adding new user to user collection..."+aadUser.getKey());
				AADUserElement aadUserElement = aadMap.get(aadUser.getKey());
				updateOrCreateAADUserInfo(cloud, aadUserElement, aadCredentials);	
			}
			
		}else{
			// Reached only when no identity provider settings are stored for the cloud.
			logger.debug("Either aadCredentials or authToken or accessToken is Empty so no Sync");
		}

	}

/**
 * Collects the AAD users belonging to the cloud's mapped groups in one tenant using client
 * credentials. Group names are resolved to ids, each id to its member list, and each member to a
 * user element, skipping null lookups and members already gathered. Any exception discards the
 * partial result and returns an empty list, so one failing tenant adds no users while the caller
 * continues with the other tenants.
 */
private List<AADUserElement> syncAADNewGroupChanges(Cloud cloud, IdentityProviderSettings aadCredentials,
		String tenantId) {
	List<AADUserElement> aadUserElements = new ArrayList<>();
	
	Map<String, AADUserElement> aadMap = new HashMap<>();
	
	try {
		
		// An empty group mapping returns an empty list, which makes the caller stop without
		// touching local users.
		Set<String> groupsInDB = aadCredentials.getGroupMapping().stream().map(GroupMapping:: getGroupName).filter(group -> !StringUtils.isEmpty(group)).collect(Collectors.toSet());
		
		if (CollectionUtils.isEmpty(groupsInDB)) {
			logger.debug("Group name is empty so retun..");
			return aadUserElements;
		}
		// Lowercasing merges names that differ only by case, so each group is looked up once and
		// always in lowercase.
		groupsInDB = groupsInDB.stream().map(String::toLowerCase).collect(Collectors.toSet());
		
		List<String> userGroupMembers = new ArrayList<>();

		
		for (String groupName : groupsInDB) {
			logger.debug("..group nnmae.. " + groupName);
			String groupId = getNewGroupId(cloud.getCloudId(), groupName, aadCredentials.getClientId(),aadCredentials.getSecretKey(),tenantId);
			logger.debug("..group nnmae1.. " + groupName+"..groupId.."+groupId);
			List<String> groupMembersInfo = getNewGroupMembersInfoByGraph(cloud.getCloudId(), groupId, aadCredentials.getClientId(),aadCredentials.getSecretKey(),tenantId);
			// Members from several groups are appended, so a user in two mapped groups appears
			// twice in this list.
			userGroupMembers.addAll(groupMembersInfo);
		}
		
		logger.debug("...usermemberslist..." + userGroupMembers.size());

		for (String memberId : userGroupMembers) {
			logger.debug("Inside.....member..." + memberId);

			// A member already stored under the same lowercased key is not fetched again; entries
			// are stored under the lowercased principal name.
			if (aadMap.get(memberId.toLowerCase()) == null) {
				AADUserElement aadUser = getNewAADUserFromUserNameToSync(cloud.getCloudId(), memberId, aadCredentials.getClientId(),aadCredentials.getSecretKey(),tenantId);

				if (aadUser != null) {
					aadUserElements.add(aadUser);
					aadMap.put(aadUser.getUserPrincipalName().toLowerCase(), aadUser);
				}
			} else {
				logger.debug("user already present so leave...");
			}
		}
	} catch (Exception e) {
		logger.error(" Exception  :...........", e);
		logger.debug(" Exception  :..........." + e.getMessage());
		// The reset drops users gathered before the failure, so a partial group fetch never yields
		// a partial membership.
		aadUserElements = new ArrayList<>();
	}
	return aadUserElements;
}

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
	// Looks up Azure AD users and works out which products and policies they get from the group mappings.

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
							// Each mapping of this group with a non-empty product type turns on its
							// product flag and sets that product's policy to the mapping's policy
							// name. When several mappings hit the same product, the last one
							// processed wins.
							for (GroupMapping mapping : aadCredentials.getGroupMapping()) {
								String groupName = mapping.getGroupName();
								String type = mapping.getProductType();
								logger.debug(groupName + "...User is member of ............" + type);
								if (org.apache.commons.lang3.StringUtils.isNotEmpty(type) && group.equalsIgnoreCase(groupName)) {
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
					// Set again only by a page that is read and names a next one, so a page that
					// fails is requested again only within the retry limit.
					isSkipTokenAvailable = false;
					// Unknown properties are ignored so that extra Graph fields do not make
					// readValue throw.
					mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
					logger.debug(".....url...." + url);

					// httpBuilder is used to allow adding query params to url
					HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();

					Request request = new Request.Builder().url(httpBuilder.build()).build();
					
					Response response = okHttpClient.newCall(request).execute();
					int httpResponseCode = response.code();
					logger.debug(userName + "..........getAADUserFromUserName ........response code ......... "
							+ httpResponseCode);
					// A non-200 code leaves the paging flag cleared, so with no retry pending this
					// ends the loop and returns the names gathered so far.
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
							Object mail = object.get("mail");
							logger.debug(mail + "..objfound..." + object);

							if (mail != null) {
								logger.debug(mail + "..founduser..." + object);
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
							Object mail = object.get("mail");
							logger.debug(mail + "..objfound..." + object);

							if (mail != null) {
								logger.debug(mail + "..founduser..." + object);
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

	/*
	 * Keeps stored user records in line with group membership read from the Microsoft Graph directory.
	 * Graph lookups find a group's id with a filtered name query and read a group's member user ids
	 * page by page. Group delta pages are narrowed to the groups held in the database. Each member is
	 * then fetched and either collected, created or updated, or, if removed, has its backup, O365 and
	 * active flags reset. Per-cloud settings in the shared registry supply credentials and proxy
	 * details. A separate helper turns two group-to-product-type maps into audit text.
	 */

	/**
	 * Returns the ids of a group's user members, following every next-page link until Graph
	 * returns none. Members that are other directory objects, and users without a principal name,
	 * are skipped. A failure while paging is logged and the ids gathered so far are returned, so
	 * an empty list can mean no members or an error.
	 */
	private List<String> getNewGroupMembersInfoByGraph(int cloudId, String groupId, String clientId, String secretKey,
			String tenantId) {

		List<String> userMemberList = new ArrayList<>();

		GraphClientProvider provider = new GraphClientProvider(cloudId,registry);

		GraphServiceClient<Request> graphClient;
		try {
			// If the client cannot be built from the registry's stored credentials, it is built
			// once more from the supplied ones. The registry entry is left as it is, so the next
			// call, maybe for another tenant, uses its own. A second failure is not caught here and
			// reaches the caller.
			graphClient = provider.createGraphClient();
		} catch (IllegalArgumentException | AzureException ex) {

			// Retry with the supplied credentials
			graphClient = GraphServiceClient.builder()
					.httpClient(getOkHttpClient(cloudId, clientId, secretKey, tenantId)).buildClient();

		}


		try {

			// This call fetches the first page of the members collection.
			DirectoryObjectCollectionWithReferencesPage page = graphClient.groups(groupId).members()
					.buildRequest(new Option[0]).get();

			logger.debug("page is :" + page + ".." + page.getCount());
			while (page != null) {
				for (DirectoryObject directoryObject : page.getCurrentPage()) {
					if (directoryObject instanceof com.microsoft.graph.models.User) {
						com.microsoft.graph.models.User user = ((com.microsoft.graph.models.User) directoryObject);
						logger.debug("user:" + user.id + ".." + user.displayName + user.mail);
						if (user.userPrincipalName != null)
							userMemberList.add(user.id);
					}

				}

				// A null next-page builder marks the last page and ends the loop. Otherwise the
				// next page is fetched with the same empty option array.
				DirectoryObjectCollectionWithReferencesRequestBuilder next = page.getNextPage();
				page = next == null ? null : next.buildRequest(new Option[0]).get();
			}

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("ERROR trying to get AADUser From UserName ", e);
		}

		return userMemberList;
	}

	/**
	 * Finds a group's id by asking Graph for groups whose display name starts with the given name,
	 * then taking the first result whose name matches exactly, ignoring case. For example,
	 * searching "Sales" may return "Sales" and "Sales EU"; only "Sales" matches, so its id is
	 * returned. Returns an empty string when nothing matches, the response code is not 200, or
	 * every attempt throws.
	 */
	private String getNewGroupId(int cloudId, String groupName, String clientId, String secret, String tenantId) {

	    StringBuilder response = new StringBuilder();
	    CloseableHttpClient httpclient = null;
	    HttpGet httpGet = null;
	    CloseableHttpResponse result = null;
	    // An exception sets retry and bumps retryCount, and continue jumps to the loop test, so at
	    // most two attempts are made. A non-200 response reaches the return after the try and is
	    // not retried.
	    boolean retry = false;
	    int retryCount = 0;

	    // Built once before the loop, so both attempts share the same client and credentials.
	    OkHttpClient okHttpClient = getOkHttpClient(cloudId, clientId, secret, tenantId);
	    ObjectMapper mapper = new ObjectMapper();
	    mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	    do {
	        try {
	            // Single quotes inside an OData string literal are escaped by doubling them
	            String groupNameenc = URLEncoder.encode(("startswith(displayName, '"
	                    + (groupName == null ? null : groupName.replace("'", "''")) + "')"), "UTF-8");
	            // The whole filter, quotes and parentheses included, is URL-encoded as UTF-8
	            // before being appended. A name such as O'Brien therefore reaches Graph as the
	            // literal 'O''Brien' inside startswith.
	            String url = "https://graph.microsoft.com/v1.0/groups?$filter=" + groupNameenc;
	            logger.debug("url to get the user from aad:" + url);

	            Proxy proxy = settingsDao.getProxy(cloudId);
	            
	            // With no stored Proxy record and either the registry proxy host or port empty, a
	            // plain client is built. Otherwise the route planner uses the registry's host and
	            // port over http, not fields of the stored Proxy record.
	            if (proxy == null && ((StringUtils.isEmpty(registry.get(cloudId).getProxyHost())
					|| StringUtils.isEmpty(registry.get(cloudId).getProxyPort())))) {
	                httpclient = HttpClients.custom().build();
	            } else {
	                logger.debug("host :" + registry.get(cloudId).getProxyHost());
	                logger.debug("port :" + registry.get(cloudId).getProxyPort());
	                HttpHost proxyval = new HttpHost(registry.get(cloudId).getProxyHost(), registry.get(cloudId).getProxyPort(), "http");

	                DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
	                httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
	            }



	            // using okhttp client
	            HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();

	            Request request = new Request.Builder().url(httpBuilder.build()).build();
	            Response responseObj = okHttpClient.newCall(request).execute();
	            int httpResponseCode = responseObj.code();

	            logger.debug("getAADUserFromUserName ........response code ......... " + httpResponseCode);

	            if (httpResponseCode == 200) {

	                // The body is read line by line into response. Dropping the line breaks does
	                // not affect the JSON parse that follows.
	                InputStream inputStream = responseObj.body().byteStream();        
	                try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) 
	                {
	                    String inputLine;
	                    while ((inputLine = in.readLine()) != null) {
	                        response.append(inputLine);
	                    }
	                }

	                JSONObject jsonObject = new JSONObject(response.toString());
	                // optString yields an empty string when "value" is absent. Building a
	                // JSONArray from that throws, which also counts as a failed attempt.
	                String arr = jsonObject.optString("value");
	                logger.debug("..output....." + arr);
	                JSONArray jsonArray = new JSONArray(arr);

	                for (int i = 0; i < jsonArray.length(); i++) {
	                    JSONObject object = (JSONObject) jsonArray.get(i);
	                    Object displayName = object.get("displayName");
	                    logger.debug(displayName + "..objfound..." + object);
	                    // The Graph filter only matches a prefix, so exact equality is checked
	                    // here. Of several groups sharing a prefix, only the exact name is
	                    // accepted.
	                    if (displayName != null && groupName.equalsIgnoreCase((String)displayName)) {
	                        logger.debug(displayName + "..foundgroup..." + object);
	                        return (String) object.get("id");
	                    }
	                }
	                // An empty result here means the query succeeded but no group's name matched
	                // exactly.
	                return "";           

	            } else {
	                logger.debug("..........user not fount.........");
	            }

	        } catch (Exception e) {
	            logger.trace("" + e);
	            logger.error(" ERROR trying to get AADUser From UserName " + e.getMessage());
	            retry = true;
	            retryCount++;
	            continue;

	        } finally {
	            // Runs on every attempt, including on return and continue, passing that attempt's
	            // response and Apache client to the close helpers.
	            if (httpGet != null)
	                httpGet.releaseConnection();

	            closeResponse(result);
	            closeHttpClient(httpclient);
	        }
	        return "";
	    } while (retry && retryCount < 2);

	    return "";
	}


	/**
	 * Collects directory user details for members of groups tracked in the database. groupsInDB
	 * must hold lowercase names, because each delta item's display name is lowercased before the
	 * lookup. A null or empty set returns an empty list at once. Removed members and users the
	 * lookup does not find are left out. The list is not de-duplicated, so a user in two tracked
	 * groups appears twice.
	 */
	private List<AADUserElement> processNewGroupItems(Cloud cloud, Set<String> groupsInDB,
			GraphGroupDeltaPageTO groupDelta) {

		for (String group : groupsInDB) {
			logger.debug("...groupsindb....." + group);
		}

		if (CollectionUtils.isEmpty(groupsInDB)) {
			logger.debug("...emptyy groups...");
			return new ArrayList<>();
		}

		// Stream operation for getting all the group delta items
		List<GraphGroupDeltaItemTO> groupdeltaUserItemTOs = groupDelta.getItemList();
		// Items with no display name are dropped before lowercasing, which avoids calling
		// toLowerCase on null. For example, "Sales" becomes "sales" and matches if the set holds
		// "sales".
		groupdeltaUserItemTOs = groupdeltaUserItemTOs.stream().filter(
				p -> (!StringUtils.isEmpty(p.getDisplayName()) && groupsInDB.contains(p.getDisplayName().toLowerCase())))
				.collect(Collectors.toList());

		// If no groups are user created amd present in db then we just skip
		if (CollectionUtils.isEmpty(groupdeltaUserItemTOs)) {
			logger.debug("groupdeltaUserItemTOs is empty");
			return new ArrayList<>();
		}

		List<AADUserElement> aaduserElementList = new ArrayList<>();

		groupdeltaUserItemTOs.forEach(groupDeltaItems -> {
			logger.debug("Inside....groupDeltaItems...." + groupDeltaItems.getDisplayName());

			List<GroupDeltaUserItemTO> members = groupDeltaItems.getMembers();

			if (!CollectionUtils.isEmpty(groupDeltaItems.getMembers())) {

				members.forEach(member -> {

					logger.debug("Inside.....member..." + member);

					// Returning from the lambda only moves on to the next member; later members
					// are still processed.
					if(member.isRemoved())
					{
						logger.error("user is removed so don't add him/her/it..." + member.getId());
						return;
					}

					AADUserElement aadUser = getAADUserFromUserNameToSync(cloud, member.getId());

					if (aadUser != null) {
						logger.debug("....userandid details.." + aadUser.getUserName() + "..."
								+ aadUser.getDisplayName() + "....." + member.getId());
						aaduserElementList.add(aadUser);
						logger.debug(aadUser.getDisplayName() + "$$$" + aadUser.getUserName()
						+ "....aadUser....licenses:" + aadUser.isBackupEnabled() + ".isExchange:"
						+ aadUser.isOnedriveBkpEnabled());
					}
				});
			}
		});

		return aaduserElementList;

	}

	/**
	 * Applies a group delta to stored users, with the same lowercase group filter as
	 * processNewGroupItems. For each member the directory user is fetched first. A removed member
	 * with a known user has its flags reset by product type. A present member is created or
	 * updated with the given credentials. Members whose lookup returns null are ignored either
	 * way.
	 */
	private void processGroupItems(Cloud cloud, Set<String> groupsInDB, GraphGroupDeltaPageTO groupDelta,IdentityProviderSettings aadCredentials) {

		// Stream operation for getting all the group delta items 
		List<GraphGroupDeltaItemTO> groupdeltaUserItemTOs = groupDelta.getItemList();
		groupdeltaUserItemTOs = groupdeltaUserItemTOs.stream().filter(
				p -> (!StringUtils.isEmpty(p.getDisplayName()) && groupsInDB.contains(p.getDisplayName().toLowerCase())))
				.collect(Collectors.toList());

		// If no groups are user created amd present in db then there is nothing to process
		if (CollectionUtils.isEmpty(groupdeltaUserItemTOs)) {
			logger.debug("groupdeltaUserItemTOs is empty");
		}

		groupdeltaUserItemTOs.forEach(groupDeltaItems -> {
			logger.debug("Inside........" + groupDeltaItems.getDisplayName());

			List<GroupDeltaUserItemTO> members = groupDeltaItems.getMembers();
			members.forEach(member -> {
				logger.debug(member.getId() + "...Inside.....member..." + member);

				AADUserElement aadUser = getAADUserFromUserNameToSync(cloud,member.getId());
				// Product types map to (backup, sync, O365) flags, matched ignoring case: "" gives
				// all false, BACKUP backup only, SYNC sync only, O365 O365 only, BOTH all three.
				// Any other value leaves the stored user unchanged.
				if (member.isRemoved() && aadUser != null) {
					if (aadUser.getProductType().equalsIgnoreCase("")) {
						changeAADUserStatus(cloud, aadUser.getUserPrincipalName(), false, false, false);
					}

					else if (aadUser.getProductType().equalsIgnoreCase("BACKUP")) {
						changeAADUserStatus(cloud, aadUser.getUserPrincipalName(), true, false, false);
					}

					else if (aadUser.getProductType().equalsIgnoreCase("SYNC")) {
						changeAADUserStatus(cloud, aadUser.getUserPrincipalName(), false, true, false);
					}

					else if (aadUser.getProductType().equalsIgnoreCase("O365")) {
						changeAADUserStatus(cloud, aadUser.getUserPrincipalName(), false, false, true);
					}

					else if (aadUser.getProductType().equalsIgnoreCase("BOTH")) {
						changeAADUserStatus(cloud, aadUser.getUserPrincipalName(), true, true, true);
					}
				} else if (aadUser != null) {
					updateOrCreateAADUserInfo(cloud, aadUser,aadCredentials);
				}
			});
		});

	}

	/**
	 * Sets a stored user's backup and O365 flags and active state. It then saves the user,
	 * refreshes the device backup overview, records a block or unblock audit and passes the user
	 * to changeDeviceStatusAndAduit. A user found by neither user name nor login id is left alone.
	 * Any exception is logged and swallowed.
	 */
	private void changeAADUserStatus(Cloud cloud, String userName, boolean isBackupEnabled, boolean isSyncEnabled,
			boolean isO365Enabled) {

		try {

			User existingUser = userDao.getUserByUserNameOrAADLoginId(cloud.getCloudId(), userName);

			if (existingUser != null) {
				boolean previStatus = existingUser.isActive();
				existingUser.setBackupEnabled(isBackupEnabled);

				// Turning backup off always deactivates the user, whatever the O365 flag says.
				if (!isBackupEnabled)
				{
					existingUser.setActive(false);
				}

				// Reactivation happens only for a user who was inactive and now has backup or O365
				// on, and only while the counted users stay below the cloud's limit. With 10
				// allowed and 10 counted, the exception skips everything after it, so the user
				// stays inactive and is not saved. With 9 counted, the user becomes active.
				if((previStatus==false) && (isBackupEnabled || isO365Enabled ))
				{
					long countOfPresentUsers = userDao.countOfPresentUsers(cloud.getCloudId(), cloud.getCloudName(),true);

					int noOfUsersAllowed = cloud.getNoOfUsersAllowed();
			        if (noOfUsersAllowed<=countOfPresentUsers) {
			        	logger.debug(noOfUsersAllowed+"..User limit reached........."+countOfPresentUsers);
			            throw new Exception("User limit reached....");
			        }
			        existingUser.setActive(true);
				}

				existingUser.setOnedriveBkpEnabled(isO365Enabled);
				// The default OneDrive policy is set only when O365 is enabled; disabling O365
				// leaves any earlier policy name in place.
				if(isO365Enabled)
					existingUser.setOneDrivePolicyName(registry.get(cloud.getCloudId()).getPropertyFileValueDefaultOdbPolicy());

				userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), existingUser);
				
				deviceDao.updateUserInfoInDeviceBkpOverview(cloud.getCloudId(), existingUser);
				 
				// The audit compares the new active state with the one read before any change, so
				// it can tell a block from an unblock.
				setAuditForAADBlockedOrUnblocked(cloud.getCloudId(), cloud.getCloudName(), userName,
						existingUser.isActive(), previStatus);

				changeDeviceStatusAndAduit(cloud, existingUser);
			}
		} catch (Exception e) {
			logger.error(" Exception  :" + e);
			logger.debug(" Exception  :" + e.getMessage());
		}
	}

	/**
	 * Blocks each of the user's unblocked devices whose license is off, and reports whether any
	 * device was blocked. A device counts as backup type when its type is empty or BACKUP.
	 * Backup-type devices are blocked when the portal flag below is true. Other devices are
	 * checked by type: ONEDRIVE, OUTLOOK, Gmail and Google Drive are each blocked when the
	 * matching license flag is off. Errors are logged and the flag gathered so far is returned.
	 */
	private boolean blockDevice(User user, String cloudName, int cloudId) {

		boolean blockDevice=false;
		try {
			List<Device> list = deviceManagementService.getDevicesByUserName(cloudId, user.getUserName());

			// Examples: backup off, sync on, access type "WEB" gives true. Backup off, sync on,
			// empty access type gives false. Backup on always gives false.
			boolean isBackupAndSyncDisabledPortal = !user.isBackupEnabled() && ( !user.isSyncEnabled() ||
							( org.apache.commons.lang3.StringUtils.isNotEmpty(user.getSyncAccessType()) && 
									!user.getSyncAccessType().equals("WEBANDENDPOINT")));

			if (!CollectionUtils.isEmpty(list)) {

				for (Device device : list) {
					// Devices already blocked are skipped, so repeated runs neither block them
					// again nor write duplicate audit entries.
					if (device.isBlocked()) {
						continue;
					}

	 
					if (!(org.apache.commons.lang3.StringUtils.isEmpty(device.getDeviceType()) 
							|| device.getDeviceType().equalsIgnoreCase("BACKUP"))
							|| !isBackupAndSyncDisabledPortal) {
																		
							if (device.getDeviceType().equalsIgnoreCase("ONEDRIVE")
							&& (!user.isOnedriveBkpEnabled())){
								
							logger.debug("Onedrive license is disabled for endpoint");
							
							// Each branch sets the flag on the device object, has the device
							// service block it, then writes a DEVICE_BLOCK audit entry marked
							// AUTO.
							device.setBlocked(true);
							
							blockDevice=true;
							
							deviceManagementService.blockUnblockDevice(cloudId, cloudName, device, true);

							auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
							"blocked Asset:" + device.getDeviceName() + " of User:", "AUTO",
							user.getUserName(), "Portal", System.currentTimeMillis(),
							PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
							}
							else if (device.getDeviceType().equalsIgnoreCase("OUTLOOK")
								&& (!user.isExchangeBkpEnabled())) {
	
							logger.debug("Exchange license is disabled for endpoint");
			
							device.setBlocked(true);
			
							blockDevice=true;
			
							deviceManagementService.blockUnblockDevice(cloudId, cloudName, device, true);

							auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
							"blocked Asset:" + device.getDeviceName() + " of User:", "AUTO",
							user.getUserName(), "Portal", System.currentTimeMillis(),
							PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
							}
							else if (device.getDeviceType().equalsIgnoreCase(Device.TYPE.GMAIL.getProduct())
							&& (!user.isGmailBkpEnabled())) {
	
							logger.debug("Gmail license is disabled for endpoint");
			
							device.setBlocked(true);
			
							blockDevice=true;
			
							deviceManagementService.blockUnblockDevice(cloudId, cloudName, device, true);

							auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
							"blocked Asset:" + device.getDeviceName() + " of User:", "AUTO",
							user.getUserName(), "Portal", System.currentTimeMillis(),
							PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
							}
							else if (device.getDeviceType().equalsIgnoreCase(Device.TYPE.GOOGLEDRIVE.getProduct())
							&& (!user.isGdriveBkpEnabled())) {
	
							logger.debug("Gdrive license is disabled for endpoint");
			
							device.setBlocked(true);
			
							blockDevice=true;
			
							deviceManagementService.blockUnblockDevice(cloudId, cloudName, device, true);

							auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
							"blocked Asset:" + device.getDeviceName() + " of User:", "AUTO",
							user.getUserName(), "Portal", System.currentTimeMillis(),
							PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
							}
					}
					else {
						logger.debug("Backup and sync license is disabled for endpoint");
							
						blockDevice=true;

						device.setBlocked(true);
						deviceManagementService.blockUnblockDevice(cloudId, cloudName, device, true);

						auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
								"blocked Asset:" + device.getDeviceName() + " of User:", "AUTO",
								user.getUserName(), "Portal", System.currentTimeMillis(),
								PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
					}
				}
			}
		} catch (Exception e) {
			logger.error("error in blockDevice ", e);
			e.printStackTrace();
		}

		return blockDevice;
	}

	/**
	 * Builds audit text describing how a group-to-product-type map changed. The empty key stands
	 * for the entry not tied to any group; every other key is a group name. Lines come in a fixed
	 * order: group additions, empty-key addition, empty-key modification, empty-key removal, group
	 * modifications, group removals. Values pass through replaceKeyword before being written, and
	 * nothing changed yields an empty string.
	 */
	private String findAADGroupDifference(Map<String, String> existingAADGroupConfig,
			Map<String, String> newAADGroupConfig) {

		logger.debug("Existing AAD/IdP Group Config: " + existingAADGroupConfig);
		logger.debug("New AAD/IdP Group Config: " + newAADGroupConfig);

		StringBuilder groupConfigurationFieldChange = new StringBuilder();

		// Check for new addition
		for (Map.Entry<String, String> newEntry : newAADGroupConfig.entrySet()) {
			String key = newEntry.getKey();
			String newValue = newEntry.getValue();
			String oldValue = existingAADGroupConfig.get(key);

			// New Addition
			if (oldValue == null && key != null && !key.isEmpty()) {

				newValue = replaceKeyword(newValue);
				groupConfigurationFieldChange.append("Added IdP Group Configuration: ").append("Group Name:")
						.append("Product Type ( {").append(key).append(":").append(newValue).append("} )").append("\n");
			}
		}

		for (Map.Entry<String, String> newEntry : newAADGroupConfig.entrySet()) {
			String key = newEntry.getKey();
			String newValue = newEntry.getValue();

			// The empty-key entry is reported as added only when the old map has no such key at
			// all.
			if (!existingAADGroupConfig.containsKey(key) && ("").equals(key)) {

				newValue = replaceKeyword(newValue);
				groupConfigurationFieldChange.append("Added IdP Configuration: ")
						.append("Product Type ( {").append(newValue).append("} )")
						.append("\n");

			}
		}
		
		// Check for modification
		for (Map.Entry<String, String> newEntry : newAADGroupConfig.entrySet()) {
			String key = newEntry.getKey();
			String newValue = newEntry.getValue();
			String oldValue = existingAADGroupConfig.get(key);

			// new modification
			if (oldValue != null && !oldValue.equals(newValue) && key.isEmpty()) {

				newValue = replaceKeyword(newValue);
				oldValue = replaceKeyword(oldValue);
				groupConfigurationFieldChange.append("Modified IdP Configuration: ")
						.append(" Product Type ( {").append(oldValue).append(" => ").append(newValue)
						.append("} )").append("\n");
			}
		}

		// Check for removal
				for (Map.Entry<String, String> oldEntry : existingAADGroupConfig.entrySet()) {
					String key = oldEntry.getKey();

					// Removed
					if (("").equals(key) && !newAADGroupConfig.containsKey(key)) {

						String oldValue = replaceKeyword(oldEntry.getValue());
						groupConfigurationFieldChange.append("Removed IdP Configuration: ")
								.append(" Product Type ( {").append(oldValue).append("} )").append("\n");

					}
				}

		// Check for group modification
		for (Map.Entry<String, String> newEntry : newAADGroupConfig.entrySet()) {
			String key = newEntry.getKey();
			String newValue = newEntry.getValue();
			String oldValue = existingAADGroupConfig.get(key);

			if (oldValue != null && !oldValue.equals(newValue) && !key.isEmpty()) {

				newValue = replaceKeyword(newValue);
				oldValue = replaceKeyword(oldValue);
				groupConfigurationFieldChange.append("Modified IdP Group Configuration: ").append("Group Name:")
						.append(" Product Type ( {").append(key).append(":").append(oldValue).append(" => ").append(newValue)
						.append("} )").append("\n");

			}
		}
		
		// Check for removed
		for (Map.Entry<String, String> oldEntry : existingAADGroupConfig.entrySet()) {
			String key = oldEntry.getKey();

			// Removed
			if (!newAADGroupConfig.containsKey(key) && !key.isEmpty()) {

				String oldValue = replaceKeyword(oldEntry.getValue());
				groupConfigurationFieldChange.append("Removed IdP Group Configuration: ").append("Group Name:")
						.append(" Product Type ( {").append(key).append(":").append(oldValue).append("} )").append("\n");

			}
		}

		// Convert the StringBuilder to a String and return
		String responseString = groupConfigurationFieldChange.toString();
		return responseString;
	}

	/*
	 * Exchanges an OAuth authorization code for a user identity, and formats group-mapping settings
	 * into text for change descriptions. The public code-exchange method posts the code to the token
	 * endpoint, authenticating with HTTP Basic credentials built from the client id and secret. It
	 * then passes the returned access token to a private helper, which reads the subject claim from
	 * the JWT payload into an AADUserElement. A separate helper compares two settings objects' group
	 * mappings by id and lists added, removed and edited groups. Failures are logged and never thrown,
	 * so callers get null, an empty element or partial text instead.
	 */

    /**
     * Replaces product type keywords with their display names.
     */
    private String replaceKeyword(String value) {
        // Null passes through unchanged. Replacements run in sequence on substrings, not whole
        // words, so "BOTH" becomes "All" and any value containing "SP" is rewritten wherever it
        // appears.
        if (value != null) {
            value = value.replace("SP", "Sharepoint Online").replace("MAIL", "Microsoft Exchange")
                    .replace("ODB", "Onedrive for Business").replace("BOTH", "All").replace("BACKUP", "BluValt");
        }
        return value;
    }

    /**
     * Builds a key of product type, policy name and group name for a group mapping.
     */
    private String generateKey(GroupMapping policy) {
        // Fields are joined with "|", so product "SP", policy "Gold" and group "Finance" give
        // "SP|Gold|Finance"; a null field appears as the text "null".
        return policy.getProductType() + "|" + policy.getPolicyName() + "|" + policy.getGroupName();
    }

    /**
     * Builds one line per changed group, matching old and new mappings by id; returns an empty
     * string when nothing differs.
     */
    private String findManyToManyAADGroupDifference(IdentityProviderSettings existingAADCredentials, IdentityProviderSettings newAADCredentials) {
        StringBuilder changes = new StringBuilder();
        try {
            List<GroupMapping> existingList = existingAADCredentials.getGroupMapping();
            List<GroupMapping> newList = newAADCredentials.getGroupMapping();

            // Collectors.toMap throws on a duplicate id; the catch below then returns the text
            // built so far, which is empty at this point.
            Map<String, GroupMapping> existingMap = existingList.stream()
                    .collect(Collectors.toMap(GroupMapping::getId, policy -> policy));
            Map<String, GroupMapping> newMap = newList.stream()
                    .collect(Collectors.toMap(GroupMapping::getId, policy -> policy));

            // Takes the union of ids so that groups present on only one side are still reported.
            Set<String> allKeys = new HashSet<>();
            allKeys.addAll(existingMap.keySet());
            allKeys.addAll(newMap.keySet());

            for (String key : allKeys) {
                GroupMapping oldPolicy = existingMap.get(key);
                GroupMapping newPolicy = newMap.get(key);
                List<String> modifications = new ArrayList<>();

                // An id only in the new list is an added group, shown with an empty old side for
                // each field.
                if (oldPolicy == null) {
                    changes.append(" for Group :")
                            .append("Group Name ({ ").append("").append(" => " + newPolicy.getGroupName() + "}), ")
                            .append("Product Type ({ ").append("").append(" =>  " + newPolicy.getProductType() + "}), ")
                            .append("Policy Name ({ ").append("").append(" => " + newPolicy.getPolicyName() + " })\n");
                } else if (newPolicy == null) {
                    // An id only in the old list is a removed group, shown with an empty new side
                    // for each field.
                    changes.append(" for Group :" + oldPolicy.getGroupName())
                            .append("Group Name ({ ").append(oldPolicy.getGroupName()).append(" => }), ")
                            .append("Product Type ({ ").append(oldPolicy.getProductType()).append(" =>  }), ")
                            .append("Policy Name ({ ").append(oldPolicy.getPolicyName()).append(" =>  })\n");
                } else {
                    // Objects.equals treats two nulls as equal, so a field that is null on both
                    // sides is not reported as changed.
                    if (!Objects.equals(oldPolicy.getGroupName(), newPolicy.getGroupName())) {
                        modifications.add("Group Name ({ " + oldPolicy.getGroupName() + " => " + newPolicy.getGroupName() + " })");
                    }
                    if (!Objects.equals(oldPolicy.getProductType(), newPolicy.getProductType())) {
                        modifications.add("Product Type ({ " + oldPolicy.getProductType() + " => " + newPolicy.getProductType() + " })");
                    }
                    if (!Objects.equals(oldPolicy.getPolicyName(), newPolicy.getPolicyName())) {
                        modifications.add("Policy Name ({ " + oldPolicy.getPolicyName() + " => " + newPolicy.getPolicyName() + " })");
                    }
                    // An id whose three fields all match adds no line to the result.
                    if (!modifications.isEmpty()) {
                        changes.append(" for Group " + oldPolicy.getGroupName() + ":").append(String.join(", ", modifications)).append("\n");
                    }
                }
            }
            return changes.toString();
        } catch (Exception e) {
            logger.debug("error..." + e);
            return changes.toString();
        }

    }

    /**
     * Retrieves an {@link AADUserElement} for Crashplan using an access token.
     *
     * @param accessToken The access token used to authenticate the user.
     * @return AADUserElement object containing the user's information.
     */
    private AADUserElement getAADUserElementByAccessTokenForCrashplan(String accessToken) {
        String[] parts;
        String payload;
        JSONObject payloadJson;
        String userId;
        AADUserElement aadUserElement = new AADUserElement();
        try {
            // A JWT has three dot-separated base64url parts (header, payload, signature); any
            // other count goes to the catch and yields an element with no fields set.
            parts = accessToken.split("\\.");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Invalid JWT token");
            }

            // Only the middle part is decoded and read; the header and signature are not used
            // here.
            payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            // Parse the payload JSON to get the user ID
            payloadJson = new JSONObject(payload);
            // The "sub" claim supplies the user name, principal name and mail alike; if it is
            // missing, getString throws and those setters are skipped.
            userId = payloadJson.getString("sub");
            logger.debug(userId + "...userId from crashplan:" + userId);
            aadUserElement.setUserName(userId);
            aadUserElement.setUserPrincipalName(userId);
            aadUserElement.setMail(userId);
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Failed to decode access token: " + e.getMessage());
        }
        // Always returns a non-null element, even when decoding fails.
        return aadUserElement;
    }

    /**
     * Retrieves the AAD user for CrashPlan using the authorization code and Azure AD credentials.
     *
     * @param code           The authorization code received from the login process.
     * @param aadCredentials The Azure AD credentials, including client ID, secret key, and redirect URI.
     * @return AADUserElement object containing the user's information.
     */
    public AADUserElement getAADUserByCodeForCrashPlan(String code, IdentityProviderSettings aadCredentials) {
        // Stays null unless the token request returns 200 and its response contains an
        // access_token.
        AADUserElement aadUserElement = null;

        try {
            // The token endpoint is the configured redirect URI with "/api/v3/oauth/token"
            // appended, so a trailing slash in the setting produces a double slash.
            String loginUrl = aadCredentials.getEndpointRedirectURI() + "/api/v3/oauth/token";
            URL url = URI.create(loginUrl).toURL();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Client credentials travel in the Basic header rather than in the form body.
            connection.setRequestProperty("Authorization", getBasicAuthHeader(aadCredentials));
            connection.setDoOutput(true);

            // The code is URL-encoded so characters such as "&" or "=" cannot split the form
            // fields; a null code is sent as the text "null".
            String postData = "grant_type=authorization_code&code="
                    + URLEncoder.encode(String.valueOf(code), StandardCharsets.UTF_8.name())
                    + "&nonce=67b704cc7bb57e09e49a6c6f";
            // The body must be written before getResponseCode, which sends the request and reads
            // the status.
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = postData.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
            int responseCode = connection.getResponseCode();
            logger.debug(loginUrl + "..response code:" + responseCode);
            // Only status 200 is read as success; any other status reads the error stream and only
            // logs it.
            if (responseCode == 200) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        // Lines are trimmed and joined without separators, which is enough for
                        // parsing the JSON object.
                        response.append(responseLine.trim());
                    }
                    logger.debug("response received, length:" + response.length());
                    // A 200 response without an access_token throws here and is logged by the
                    // outer catch, leaving the result null.
                    String accessToken = new JSONObject(response.toString()).getString("access_token");
                    logger.debug("accessToken received");
                    aadUserElement = getAADUserElementByAccessTokenForCrashplan(accessToken);

                }
            } else {
                // getErrorStream can be null when the server sends no body; the resulting
                // exception is caught and logged below.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8))) {
                    StringBuilder errorResponse = new StringBuilder();
                    String errorLine;
                    while ((errorLine = br.readLine()) != null) {
                        errorResponse.append(errorLine.trim());
                    }
                    logger.error("Error: " + errorResponse.toString());
                }
            }
        } catch (Exception e) {
            logger.error("Error getting the access token from crashplan:", e);
            e.printStackTrace();
        }

        return aadUserElement;
    }

    /**
     * Generates a Basic Auth header string for the Azure AD credentials.
     *
     * @param aadCredentials The Azure AD credentials containing client ID and secret key.
     * @return The Basic Auth header string.
     */
    private String getBasicAuthHeader(IdentityProviderSettings aadCredentials) {
        // Produces "Basic " plus base64 of "clientId:secret" in UTF-8, the standard HTTP Basic
        // form.
        String auth = aadCredentials.getClientId() + ":" + aadCredentials.getSecretKey();
        return "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
    }

	/*
	 * Synchronises a cloud's users with the members of its Google Workspace groups, and stores
	 * service-account JSON files through the AAD DAO. The sync reads every mapped group through the
	 * Directory API and folds the members into one element per email, with product flags and policy
	 * names set. It then compares those elements with the cloud's stored users: matching users get
	 * updated flags within license limits and are re-enabled, users absent from every group are
	 * soft-blocked or fully disabled, and members not yet stored are created. Guest users who turn up
	 * in a synced group are deleted before that comparison.
	 *
	 * Helpers such as isLiecnseEnabled, blockDevice, changeDeviceStatusAndAduit,
	 * setAuditForAADBlockedOrUnblocked and updateOrCreateAADUserInfo are not declared here, so they
	 * come from UserValidateService or its ancestors.
	 */
	
	@Override
	public void syncGmailGroups(Cloud cloud) {
		int cloudId = cloud.getCloudId();
		CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
		IdentityProviderSettings aadCredentials = aadDao.getAADCredentials(cloudId);
		aadDao.getAADAuthorizationtoken(cloudId);
			boolean success = false;
			try {
				logger.debug("inside sync gmail groups .....");
				// The DAO is asked to place the service account JSON under this directory; the
				// same path is opened below, so if the copy fails the sync stops before any user
				// is touched.
				success = aadDao.getServiceAccountJson(cloudId, "/zallavia/Serviceaccount", "serviceaccount.json");
				if (!success) {
					logger.error("error getting the service account file..");
					return;
				}
				IdentityProviderSettings gworkspaceSettings = aadDao.getGworkspaceSettings(cloudId);
				logger.debug("syncGmailGroups admin email name:"+ gworkspaceSettings.getAdminMail());
				final NetHttpTransport HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
			Collection<String> scopes = new ArrayList<String>();
			// Both scopes are read-only, so the sync can list groups and users but never change
			// the directory.
			scopes.add("https://www.googleapis.com/auth/admin.directory.group.readonly");
			scopes.add("https://www.googleapis.com/auth/admin.directory.user.readonly");
			InputStream in = new FileInputStream("/zallavia/Serviceaccount/serviceaccount.json");
				GoogleCredentials credentials = GoogleCredentials
						.fromStream(in).createScoped(
								scopes).createDelegated(gworkspaceSettings.getAdminMail());
			HttpCredentialsAdapter credentialsAdapter = new HttpCredentialsAdapter(
						credentials);

				Directory service = new Directory.Builder(HTTP_TRANSPORT, JSON_FACTORY, credentialsAdapter)
						.setApplicationName("Directory API Service Account").build();

			// Accumulates one element per member email across all mapped groups; a user in several
			// groups ends with every matching product flag set.
			List<AADUserElement> totalUserList = new ArrayList<AADUserElement>();
			// With many-to-many mapping each group's own policy name is used; otherwise the
			// cloud-wide default from the registry is applied whatever the group.
			boolean isManyToManyEnabled = gworkspaceSettings.isManyToManyMappingEnabled();
			for (GroupMapping groupMap : gworkspaceSettings.getGroupMapping()) {
				try {

					Members membersPage = null;
						Directory.Members.List list = service.members().list(groupMap.getGroupName());
						// Pages through the group's members, repeating while the response reports
						// a next page token.
						do {
							logger.debug(groupMap.getGroupName() + "...Members of the group test'" + groupMap + "':");
							membersPage = list.execute();
							List<Member> memberList = membersPage.getMembers();
							if(memberList!=null && !memberList.isEmpty()) {
								logger.debug(groupMap.getGroupName() + "...Members of the group1 '" + groupMap + "':");
								for (Member member : memberList) {
									AADUserElement aadUser = new AADUserElement();
									// Merges repeat members: an existing element with the same
									// email (ignoring case) is taken out and reused, then added
									// back at the end. For example, a user in a GMAIL group and a
									// GOOGLEDRIVE group leaves with both gmail and gdrive backup
									// enabled in a single element.
									for (AADUserElement aadUser1 : totalUserList) {
										if (aadUser1.getMail().equalsIgnoreCase(member.getEmail())) {
											logger.debug("gmailuser...." + member.getEmail());
											aadUser = aadUser1;
											totalUserList.remove(aadUser1);
											break;
										}
									}
									logger.debug(groupMap.getProductType() + "...gmailuser1...." + member.getEmail());
									// User name, principal name and mail all hold the member
									// email, so later lookups by any of them use the same value.
									aadUser.setUserName(member.getEmail());
									aadUser.setUserPrincipalName(member.getEmail());
									aadUser.setMail(member.getEmail());
									// Each product type of the mapping sets its own flag and
									// policy; a mapping whose product type matches none of these
									// adds the member with no product enabled.
									if (groupMap.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GMAIL.getProductType())) {
										aadUser.setGmailBkpEnabled(true);
										if(isManyToManyEnabled) {
											aadUser.setDefaultGmailPolicy(groupMap.getPolicyName());
										}else {
											aadUser.setDefaultGmailPolicy(registry.get(cloud.getCloudId()).getDefaultGmailPolicy());
										}
									}
									if (groupMap.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GOOGLEDRIVE.getProductType())) {
										aadUser.setGdriveBkpEnabled(true);
										if(isManyToManyEnabled) {
											aadUser.setDefaultGdrivePolicy(groupMap.getPolicyName());
										}else {
											aadUser.setDefaultGdrivePolicy(registry.get(cloud.getCloudId()).getDefaultGdrivePolicyName());
										}
									}
									if (groupMap.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.EXCHANGE.getProductType())) {
										aadUser.setExchangeBkpEnabled(true);
										if(isManyToManyEnabled) {
											aadUser.setDefaultExchangePolicy(groupMap.getPolicyName());
										}else {
											aadUser.setDefaultExchangePolicy(registry.get(cloud.getCloudId()).getPropertyFileValueDefaultExchangePolicy());
										}
									}
									if (groupMap.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.ODB.getProductType())) {
										aadUser.setOnedriveBkpEnabled(true);
										if(isManyToManyEnabled) {
											aadUser.setDefaultOdbPolicy(groupMap.getPolicyName());
										}else {
											aadUser.setDefaultOdbPolicy(registry.get(cloud.getCloudId()).getPropertyFileValueDefaultOdbPolicy());
										}

									}
									if (groupMap.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType())) {
										aadUser.setBackupEnabled(true);
										if(isManyToManyEnabled) {
											aadUser.setDefaultPolicy(groupMap.getPolicyName());
										}else {
											aadUser.setDefaultPolicy(registry.get(cloud.getCloudId()).getPropertyFileValueDefaultBkpPolicy());
										}

									}
									if (groupMap.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType())) {
										aadUser.setSyncEnabled(true);
										if(isManyToManyEnabled) {
											aadUser.setDefaultSyncPolicy(groupMap.getPolicyName());
										}else {
											aadUser.setDefaultSyncPolicy(registry.get(cloud.getCloudId()).getPropertyFileValueDefaultSyncPolicy());
										}

									}
									// Fills every policy still blank with the cloud's default,
									// including products that stay disabled, so each element
									// carries a full set of policy names.
									if (StringUtils.isEmpty(aadUser.getDefaultGdrivePolicy())) {
										aadUser.setDefaultGdrivePolicy(registry.get(cloud.getCloudId()).getDefaultGdrivePolicyName());
									}
									if (StringUtils.isEmpty(aadUser.getDefaultGmailPolicy())) {
										aadUser.setDefaultGmailPolicy(registry.get(cloud.getCloudId()).getDefaultGmailPolicy());
									}
									if (StringUtils.isEmpty(aadUser.getDefaultOdbPolicy())) {
										aadUser.setDefaultOdbPolicy(registry.get(cloud.getCloudId()).getPropertyFileValueDefaultOdbPolicy());
									}
									if (StringUtils.isEmpty(aadUser.getDefaultExchangePolicy())) {
										aadUser.setDefaultExchangePolicy(registry.get(cloudId).getPropertyFileValueDefaultExchangePolicy());
									}
									if (StringUtils.isEmpty(aadUser.getDefaultSharepointPolicy())) {
										aadUser.setDefaultSharepointPolicy(registry.get(cloudId).getPropertyFileValueDefaultSpPolicy());
									}
									if (StringUtils.isEmpty(aadUser.getDefaultPolicy())) {
										aadUser.setDefaultPolicy(registry.get(cloudId).getPropertyFileValueDefaultBkpPolicy());
									}
									if (StringUtils.isEmpty(aadUser.getDefaultSyncPolicy())) {
										aadUser.setDefaultSyncPolicy(registry.get(cloudId).getPropertyFileValueDefaultSyncPolicy());
									}
									totalUserList.add(aadUser);
	
									list.setPageToken(membersPage.getNextPageToken());
	
								}

							}else {
								logger.debug("No members found in the group.");
							}
							
						} while (membersPage.getNextPageToken() != null);
					} catch (IOException e) {
						e.printStackTrace();
						logger.error(".error......", e);
					}
			}
			
			// Keyed by lowercased principal name; the merge above leaves one element per email, so
			// toMap does not meet duplicate keys here.
			Map<String, AADUserElement> map = totalUserList.stream().collect(Collectors
					.toMap(aaduser -> aaduser.getUserPrincipalName().toLowerCase(), aaduser -> aaduser));
			Map<String, AADUserElement> mapWithEmail = new HashMap<>();
			try {
				// A second index by lowercased mail; elements without a mail are skipped, and on
				// any failure the empty map stays in place.
				mapWithEmail = totalUserList.stream().filter(aaduser -> aaduser.getMail() != null).collect(Collectors
						.toMap(aaduser -> aaduser.getMail().toLowerCase(), aaduser -> aaduser));
				logger.debug("after convert to aadMapWithEmail..."+mapWithEmail.size());
			}catch(Exception e) {
				logger.error("error getting the mail add:",e);
			}
			List<User> all = userDao.getAllUsers(cloudId);
			List<User> guestUsers = new ArrayList<User>();
			Map<String, User> map1 = new HashMap<String, User>();
			// Splits stored users: directory users are keyed by lowercased AAD login id, falling
			// back to user name, and guests are set aside. Local users go into neither, so the
			// sync never changes them.
			for (User user : all) {

				if (!user.isLocalUser() && !user.isGuest()) {
					// Key the user by the AAD login id when one is set
					String userName = user.getUserName();
					if(!StringUtils.isEmpty(user.getAadLoginId())) {
						userName = user.getAadLoginId();
					}
					map1.put(userName.toLowerCase(), user);
				}else if(user.isGuest()){
					guestUsers.add(user);
				}
			}
			/**
			 * Below code to remove guest users that are present in the synced groups.
			 */
			for(User guestUser:guestUsers) {
				logger.debug("guest user..."+guestUser.getUserName());
				logger.debug("guest user.mail.."+guestUser.getEmailId());
				// The map's keys are lowercase, so the guest name is tried both as stored and
				// lowercased.
				if(map.containsKey(guestUser.getUserName()) || map.containsKey(guestUser.getUserName().toLowerCase())) {
					logger.debug("removeUserbyID.........."+String.valueOf(guestUser.getUserId()));
					userDao.removeUserbyID(cloudId, guestUser.getUserId().toString());
				}else {
					// Also remove the guest user if its user name matches a group member's mail
					if(mapWithEmail.containsKey(guestUser.getUserName().toLowerCase()) || mapWithEmail.containsKey(guestUser.getUserName()) ) {
						logger.debug("removeUserbyID.........."+String.valueOf(guestUser.getUserId()));
						userDao.removeUserbyID(cloudId, guestUser.getUserId().toString());
					}
				}
			}
			
			logger.debug(map.size() + ".....map diff ..." + map1.size());
			for (Map.Entry<String, User> user : map1.entrySet()) {
				User userN = user.getValue();

				// A stored user still present in some synced group is compared and possibly
				// updated; otherwise the user is blocked.
				if (map.containsKey(user.getKey())) {
					AADUserElement aaduser = map.get(user.getKey());
					logger.debug("...already in user iteration..." + user.getKey());
					boolean anyChange = false;

					// Any single differing product flag is enough, so later checks are skipped
					// once one differs.
					if (!anyChange && (aaduser.isGmailBkpEnabled() != userN.isGmailBkpEnabled())) {
						anyChange = true;
					}
					if (!anyChange && (aaduser.isGdriveBkpEnabled() != userN.isGdriveBkpEnabled())) {
						anyChange = true;
					}
					if (!anyChange && (aaduser.isOnedriveBkpEnabled() != userN.isOnedriveBkpEnabled())) {
						anyChange = true;
					}
					if (!anyChange && (aaduser.isExchangeBkpEnabled() != userN.isExchangeBkpEnabled())) {
						anyChange = true;
					}
					if (!anyChange && (aaduser.isSharePointBkpEnabled() != userN.isSharePointBkpEnabled())) {
						anyChange = true;
					}

					if (!anyChange && (aaduser.isBackupEnabled() != userN.isBackupEnabled())) {
						anyChange = true;
					}

					if (!anyChange && (aaduser.isSyncEnabled() != userN.isSyncEnabled())) {
						anyChange = true;
					}

					// A soft-blocked user is back in a group, so the user has to be re-enabled below
					if (userN.isSoftBlockEnabled()) {
						anyChange = true;
					}

					if (anyChange) {

						logger.debug("...inside anyChange...........");
						// Each product is kept only when licensed and within its user limit. With
						// 10 allowed and 10 present, a user not yet enabled for it is refused,
						// while an already enabled user keeps it; with 11 present, even enabled
						// users lose it.
						if (aaduser.isGmailBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "GMAIL Backup Enabled")) {
							int noOfGmailUsersAllowed = cloud.getNoOfGmailUsersAllowed();
							long totalGmailBkpUsers = userDao.countOfPresentGmailBackupUsers(cloud.getCloudId(), "",
									true);
							if ((noOfGmailUsersAllowed == totalGmailBkpUsers && !userN.isGmailBkpEnabled())
									|| (noOfGmailUsersAllowed < totalGmailBkpUsers)) {
								logger.debug("gmail  USER LIMIT REACHED........");
								aaduser.setGmailBkpEnabled(false);
							}
						}
						if (aaduser.isGdriveBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "GDRIVE Backup Enabled")) {
							int noOfGdriveUsersAllowed = cloud.getNoOfGdriveUsersAllowed();
							long totalGdriveBkpUsers = userDao.countOfPresentGdriveBackupUsers(cloud.getCloudId(), "",
									true);
							if ((noOfGdriveUsersAllowed == totalGdriveBkpUsers && !userN.isGdriveBkpEnabled())
									|| (noOfGdriveUsersAllowed < totalGdriveBkpUsers)) {
								logger.debug("gdrive USER LIMIT REACHED........");
								aaduser.setGdriveBkpEnabled(false);
							}
						}
						// Sync and plain backup have no license check here, only the user-count
						// limit.
						if (aaduser.isSyncEnabled()) {
							int noOfSyncUsersAllowed = cloud.getNoOfSyncUsersAllowed();
							long totalSyncUsers = userDao.countOfPresentSyncUsers(cloud.getCloudId(), cloud.getCloudName(), true);

							if ((noOfSyncUsersAllowed == totalSyncUsers && !userN.isSyncEnabled())
									|| (noOfSyncUsersAllowed < totalSyncUsers)) {
								logger.debug(" SYNC USER LIMIT REACHED........");
								aaduser.setSyncEnabled(false);
							}
						}
						if (aaduser.isOnedriveBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(),"OneDrive Backup Enabled")) {
							int noOfOneDriveUsersAllowed = cloud.getNoOfOneDriveUsersAllowed();
							long totalOdbBkpUsers = userDao.countOfPresentOnedriveUsers(cloud.getCloudId(), true);

							if ((noOfOneDriveUsersAllowed == totalOdbBkpUsers && !userN.isOnedriveBkpEnabled())
									|| (noOfOneDriveUsersAllowed < totalOdbBkpUsers)) {
								logger.debug("onedrive  USER LIMIT REACHED........");
								aaduser.setOnedriveBkpEnabled(false);
							}
						}
						if (aaduser.isExchangeBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "Exchange Backup Enabled")) {
							int noOfExchangeUsersAllowed = cloud.getNoOfExchangeUsersAllowed();
							long totalExchangekpUsers = userDao.countOfPresentExchangeUsers(cloud.getCloudId(), true);

							if ((noOfExchangeUsersAllowed == totalExchangekpUsers && !userN.isExchangeBkpEnabled())
									|| (noOfExchangeUsersAllowed < totalExchangekpUsers)) {
								logger.debug("exchange USER LIMIT REACHED........");
								aaduser.setExchangeBkpEnabled(false);
							}
						}
						if (aaduser.isBackupEnabled()) {
							int noOfBkpUsersAllowed = cloud.getNoOfBackupUsersAllowed();
							long totalBkpUsers = userDao.countOfPresentBackupUsers(cloud.getCloudId(),cloud.getCloudName(),
									true, true);

							if ((noOfBkpUsersAllowed == totalBkpUsers && !userN.isBackupEnabled())
									|| (noOfBkpUsersAllowed < totalBkpUsers)) {
								logger.debug(" BACKUP USER LIMIT REACHED........");
								aaduser.setBackupEnabled(false);
							}
						}

						// The status before the update lets the audit record whether the user
						// moved from blocked to active.
						boolean previStatus = userN.isActive();

						// The flags decided above, after limit checks, overwrite the stored ones;
						// soft block is cleared and the user made active in the same save.
						userN.setGmailBkpEnabled(aaduser.isGmailBkpEnabled());
						userN.setGdriveBkpEnabled(aaduser.isGdriveBkpEnabled());
						userN.setOnedriveBkpEnabled(aaduser.isOnedriveBkpEnabled());
						userN.setExchangeBkpEnabled(aaduser.isExchangeBkpEnabled());
						userN.setShareEnabled(aaduser.isSharePointBkpEnabled());
						userN.setBackupEnabled(aaduser.isBackupEnabled());
						userN.setSyncEnabled(aaduser.isSyncEnabled());
						userN.setSoftBlockEnabled(false);
						// Re-enable the user
						userN.setActive(true);

						// The user is saved before the device overview and device blocking are
						// updated, and the audit is written last.
						userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), userN);

						// add device policy update code
						deviceDao.updateUserStatusInDeviceBkpOverview(cloudId,userN.getUserName(), userN.isActive());
						blockDevice(userN, cloud.getCloudName(), cloudId);

						// add audit
						setAuditForAADBlockedOrUnblocked(cloud.getCloudId(), cloud.getCloudName(), userN.getUserName(),
								userN.isActive(), previStatus);
					}
				} else {
					logger.debug("...inside blocking existing user" + user.getKey());

					// When soft blocking is configured, the user is only marked and timestamped,
					// and only the first time; flags and active status stay as they are.
					if (cloudProperties != null && cloudProperties.isSoftBlockEnabled()) {
						if(!userN.isSoftBlockEnabled()) {
							userN.setSoftBlockEnabled(true);
							userN.setSoftBlockedTime(System.currentTimeMillis());
							userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), userN);
						}
						
					}else {
						// Without soft blocking, every product is switched off and the user
						// deactivated, followed by device overview, audit and device status
						// updates.
						boolean previStatus = userN.isActive();
						userN.setGmailBkpEnabled(false);
						userN.setGdriveBkpEnabled(false);
						userN.setOnedriveBkpEnabled(false);
						userN.setExchangeBkpEnabled(false);
						userN.setShareEnabled(false);
						userN.setBackupEnabled(false);
						userN.setSyncEnabled(false);
						userN.setActive(false);

						userDao.saveUser(cloud.getCloudId(),cloud.getCloudName(), userN);

					deviceDao.updateUserInfoInDeviceBkpOverview(cloud.getCloudId(), userN);

					// add audit details
						setAuditForAADBlockedOrUnblocked(cloud.getCloudId(), cloud.getCloudName(), userN.getUserName(),
								userN.isActive(), previStatus);

						// add device policy update
						changeDeviceStatusAndAduit(cloud, userN);
					}
					
				}
			}

			// Group members with no matching stored user are created, using the credentials read
			// at the start of the sync.
			for (Map.Entry<String, AADUserElement> aadUser : map.entrySet()) {

				if (!map1.containsKey(aadUser.getKey())) {
					logger.debug("...adding new user to user collection..." + aadUser.getKey());
					AADUserElement aadUserElement = map.get(aadUser.getKey());

					updateOrCreateAADUserInfo(cloud, aadUserElement, aadCredentials);
				}

			}

		} catch (IOException | GeneralSecurityException e) {
			// The missing-file case and any transport or credential setup failure are logged and
			// the method returns without throwing.
			logger.error("Service account json not found.", e);
		}
		
	}
	
	@Override
	public boolean saveServiceAccountFileInDb(int cloudId, String fileName, String filePath) {
		File f = null;
		try {
			long currentTime = System.currentTimeMillis();
			aadDao.saveJsonFile(cloudId, fileName, filePath, currentTime);
			f = new File(filePath + "/" + fileName);
			return true;
		} catch (Exception e) {
			logger.error("error to save file .." + e.getMessage());
			return false;
		} finally {
			if (f != null && f.exists()) {}
		}
	}

	/*
	 * Turns an identity-provider login or user lookup into an AADUserElement and decides whether a
	 * user may be accepted. For Google login, an authorization code is exchanged for an ID token and
	 * the token is checked to get the user's email. A Directory client, built from a service account
	 * acting for the workspace admin, then tests membership in each configured group and sets
	 * per-product backup flags and default policies. With no group mappings, the flags come from the
	 * cloud's license settings instead. isAADUserValid and the group-name helpers call the provider
	 * over an Apache HTTP client that goes through a proxy when configured, and they read per-cloud
	 * values from the shared registry.
	 *
	 * The unqualified calls not declared here (getUserInfoUrl, getAADUserGroupInfo,
	 * getGroupNamesFromApp, isLiecnseEnabled, closeResponse, closeHttpClient) come from the
	 * supertypes.
	 */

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
                        // match, ignoring case, returns true.
                        for(GroupMapping mapping : workspaceSettings.getGroupMapping()) {
                            String groupName = mapping.getGroupName();
                            if(groupName.equalsIgnoreCase(group))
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

	/*
	 * Reads directory data from an Okta-style REST API with an SSWS API token: the users of a group,
	 * the group IDs assigned to an app, and a group's ID by name. The instance method picks a direct
	 * or proxied HTTP client from per-cloud settings, parses the JSON reply with Jackson and maps each
	 * user's profile into an OktaUserElement. The two static helpers always use a default client with
	 * no proxy. Every method logs failures instead of throwing: the user lookup returns whatever list
	 * it has built, and the static lookups return null.
	 */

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

	/*
	 * Synchronizes a cloud's directory users with the members of the groups listed in its
	 * identity-provider group mapping. It reads the group IDs assigned to the app, fetches each mapped
	 * group's members, and merges them by mail into one element per person that carries product flags
	 * and policy names. It then reconciles that set against the stored users. Guests who match a
	 * member are removed. Matching users are updated under per-product seat caps. Users missing from
	 * every group are soft-blocked or fully blocked. Members with no stored user are created. Any
	 * failure outside the per-group and mail-map guards ends the sync, and saves already made remain.
	 */

	@Override
	public void syncOktaGroups(Cloud cloud) {
		int cloudId = cloud.getCloudId();

		CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);

		com.zallavia.pcbd.domain.IdentityProviderSettings aadCredentials = aadDao.getAADCredentials(cloudId);
		try {

			IdentityProviderSettings workspaceSettings = aadDao.getGworkspaceSettings(cloudId);
			// Mappings with an empty group name are dropped from this set; it only decides whether
			// any sync happens, while the loop below walks every mapping and matches on group ID.
			Set<String> groupsInDB = workspaceSettings.getGroupMapping().stream().map(GroupMapping::getGroupName)
					.filter(group -> !StringUtils.isEmpty(group)).collect(Collectors.toSet());

			List<AADUserElement> aadUserElements = new ArrayList<AADUserElement>();

			// Returning here, before any reconciliation, means no group names leaves every stored
			// user untouched instead of blocking them all.
			if (CollectionUtils.isEmpty(groupsInDB)) {
				logger.debug("Group name is empty so retun..");
				return;
			}
			// Only mappings whose group ID is in this list are synced; a mapping for a group not
			// assigned to the app contributes no members.
			List<String> groupIds = getGroupNamesFromApp(workspaceSettings.getTenentId(),
					workspaceSettings.getApiToken(), workspaceSettings.getClientId());
			// A failed lookup returns null: the sync ends before any stored user is blocked.
			if (groupIds == null) {
				logger.debug("Groups assigned to the app could not be read so retun..");
				return;
			}

			boolean isManyToManyEnabled = workspaceSettings.isManyToManyMappingEnabled();
			
			for (GroupMapping groupConfig : workspaceSettings.getGroupMapping()) {
				// Each group has its own try, so a failure in one group is logged and the other
				// groups still sync; that group's members are then absent from the maps built
				// below, and later passes treat them as not assigned.
				try {
					if (!groupIds.contains(groupConfig.getGroupID())) {
						logger.debug("Group name is not assigned to app so skip sync");
						continue;
					}
					List<OktaUserElement> oktaUserElements = getUsersFromOktagroup(cloudId, aadCredentials,
							groupConfig.getGroupID());
					if (oktaUserElements != null && !oktaUserElements.isEmpty()) {
						logger.debug("Members of the group '" + groupConfig + "':");
						for (OktaUserElement member : oktaUserElements) {
							// reuse the element of a member already seen in another group
							AADUserElement aadUserElement = new AADUserElement();
							// Case-insensitive linear search by mail; a match is taken out and
							// re-added at the end, so each person appears once and flags from
							// several groups accumulate. For example, a member of a GMAIL group
							// and an ODB group ends with both flags true. Removing during
							// iteration is harmless because the loop breaks at once.
							for (AADUserElement aadUserElement1 : aadUserElements) {
								if (aadUserElement1.getMail().equalsIgnoreCase(member.getMail())) {
									aadUserElement = aadUserElement1;
									aadUserElements.remove(aadUserElement1);
									break;
								}
							}
							logger.debug(member.getMail());
							// User name, principal name and mail all take the member's mail, so
							// the principal-name map and the mail map below share the same keys.
							aadUserElement.setUserName(member.getMail());
							aadUserElement.setUserPrincipalName(member.getMail());
							aadUserElement.setMail(member.getMail());

							// enable services
							if (groupConfig.getProductType()
									.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GMAIL.getProductType())) {
								aadUserElement.setGmailBkpEnabled(true);
								if (isManyToManyEnabled) {
									aadUserElement.setDefaultGmailPolicy(groupConfig.getPolicyName());
								} else {
									aadUserElement.setDefaultGmailPolicy(
											registry.get(cloud.getCloudId()).getDefaultGmailPolicy());

								}
							}

							if (groupConfig.getProductType()
									.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GOOGLEDRIVE.getProductType())) {
								aadUserElement.setGdriveBkpEnabled(true);
								if (isManyToManyEnabled) {
									aadUserElement.setDefaultGdrivePolicy(groupConfig.getPolicyName());
								} else {
									aadUserElement.setDefaultGdrivePolicy(
											registry.get(cloud.getCloudId()).getDefaultGdrivePolicyName());

								}

							}

							if (groupConfig.getProductType()
									.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.EXCHANGE.getProductType())) {
								aadUserElement.setExchangeBkpEnabled(true);
								if (isManyToManyEnabled) {
									aadUserElement.setDefaultExchangePolicy(groupConfig.getPolicyName());
								} else {

									aadUserElement.setDefaultExchangePolicy(registry.get(cloud.getCloudId())
											.getPropertyFileValueDefaultExchangePolicy());

								}

							}

							if (groupConfig.getProductType()
									.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.ODB.getProductType())) {
								aadUserElement.setOnedriveBkpEnabled(true);

								if (isManyToManyEnabled) {
									aadUserElement.setDefaultOdbPolicy(groupConfig.getPolicyName());
								} else {

									aadUserElement.setDefaultOdbPolicy(registry.get(cloud.getCloudId())
											.getPropertyFileValueDefaultOdbPolicy());

								}

							}

							if (groupConfig.getProductType()
									.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType())) {
								aadUserElement.setBackupEnabled(true);

								if (isManyToManyEnabled) {
									aadUserElement.setDefaultPolicy(groupConfig.getPolicyName());
								} else {
									aadUserElement.setDefaultPolicy(
											registry.get(cloud.getCloudId()).getPropertyFileValueDefaultBkpPolicy());

								}

							}

							if (groupConfig.getProductType()
									.equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType())) {
								aadUserElement.setSyncEnabled(true);

								if (isManyToManyEnabled) {
									aadUserElement.setDefaultSyncPolicy(groupConfig.getPolicyName());
								} else {
									aadUserElement.setDefaultSyncPolicy(registry.get(cloud.getCloudId())
											.getPropertyFileValueDefaultSyncPolicy());

								}

							}
							// Every product policy left empty is filled with the cloud default,
							// even for products not enabled, so each element carries a full policy
							// set; SharePoint is only ever set here, since no product branch above
							// handles it.
							if (org.apache.commons.lang3.StringUtils.isEmpty(aadUserElement.getDefaultGdrivePolicy())) {

								aadUserElement.setDefaultGdrivePolicy(
										registry.get(cloud.getCloudId()).getDefaultGdrivePolicyName());
							}

							if (org.apache.commons.lang3.StringUtils.isEmpty(aadUserElement.getDefaultGmailPolicy())) {

								aadUserElement.setDefaultGmailPolicy(
										registry.get(cloud.getCloudId()).getDefaultGmailPolicy());
							}
							if (org.apache.commons.lang3.StringUtils.isEmpty(aadUserElement.getDefaultOdbPolicy())) {

								aadUserElement.setDefaultOdbPolicy(
										registry.get(cloud.getCloudId()).getPropertyFileValueDefaultOdbPolicy());
							}

							if (org.apache.commons.lang3.StringUtils.isEmpty(aadUserElement.getDefaultExchangePolicy())) {

								aadUserElement.setDefaultExchangePolicy(registry.get(cloudId)
										.getPropertyFileValueDefaultExchangePolicy());
							}

							if (org.apache.commons.lang3.StringUtils.isEmpty(aadUserElement.getDefaultSharepointPolicy())) {

								aadUserElement.setDefaultSharepointPolicy(
										registry.get(cloudId).getPropertyFileValueDefaultSpPolicy());
							}

							if (org.apache.commons.lang3.StringUtils.isEmpty(aadUserElement.getDefaultPolicy())) {

								aadUserElement
										.setDefaultPolicy(registry.get(cloudId).getPropertyFileValueDefaultBkpPolicy());
							}
							if (org.apache.commons.lang3.StringUtils.isEmpty(aadUserElement.getDefaultSyncPolicy())) {

								aadUserElement.setDefaultSyncPolicy(
										registry.get(cloudId).getPropertyFileValueDefaultSyncPolicy());
							}
							// Adding the element back after the policy fill keeps the list holding
							// one current element per person.
							aadUserElements.add(aadUserElement);
						}
					} else {
						logger.debug("No members found in the group.");
					}
				} catch (Exception e) {
					logger.error(".error......", e);
				}
			}

			// Collectors.toMap throws on a duplicate key, which would end the whole sync via the
			// outer catch; the mail merge above is what keeps the lowercased principal names
			// distinct.
			Map<String, AADUserElement> aadMap = aadUserElements.stream()
					.collect(Collectors.toMap(aaduser -> aaduser.getUserPrincipalName().toLowerCase(), aaduser -> aaduser));

			Map<String, AADUserElement> aadMapWithEmail = new HashMap<String, AADUserElement>();
			// Built in its own try, so a failure leaves an empty map and the sync goes on;
			// elements with no mail are skipped.
			try {
				aadMapWithEmail = aadUserElements.stream()
						.filter(aaduser -> aaduser.getMail() != null)
						.collect(Collectors.toMap(aaduser -> aaduser.getMail().toLowerCase(),
								aaduser -> aaduser));

				logger.debug("after convert to aadMapWithEmail..." + aadMapWithEmail.size());
			} catch (Exception e) {
				logger.error("error getting the mail add:", e);
			}
		
		List<User>	 allUsers = userDao.getAllUsers(cloudId);

			List<User> guestUsers = new ArrayList<User>();

			Map<String, User> userMap = new HashMap<String, User>();
			// Directory users are keyed by lowercased login ID, or by user name when the login ID
			// is empty, to match the lowercased keys of the member map; guests are collected
			// apart, and local non-guest users are left out, so no later pass changes them.
			for (User user : allUsers) {
				if (!user.isLocalUser() && !user.isGuest()) {
					String userName = user.getUserName();
					if (!StringUtils.isEmpty(user.getAadLoginId())) {
						userName = user.getAadLoginId();
					}
					userMap.put(userName.toLowerCase(), user);
				} else {
					if (user.isGuest()) {
						guestUsers.add(user);
					}
				}

			}
			// TO REMOVE GUEST USERS

			
			for (User user : guestUsers) {
				logger.debug("guest user..." + user.getUserName());
				logger.debug("guest user.mail.." + user.getEmailId());

				// A guest whose user name matches a current member, in raw or lowercase form, is
				// deleted. Guests are not in the directory-user map, so that member is then
				// created as a regular user in the final pass.
				if (aadMap.containsKey(user.getUserName()) || aadMap.containsKey(user.getUserName().toLowerCase())) {
					logger.debug("removeUserbyID.........." + String.valueOf(user.getUserId()));
					userDao.removeUserbyID(cloudId, user.getUserId().toString());
				} else if (aadMapWithEmail.containsKey(user.getUserName().toLowerCase()) || aadMapWithEmail.containsKey(user.getUserName())) {
					logger.debug("removeUserbyID.........." + String.valueOf(user.getUserId()));
					userDao.removeUserbyID(cloudId, user.getUserId().toString());
				}

			}

			logger.debug(aadMap.size() + ".....map diff ..." + userMap.size());

			for (Map.Entry<String, User> user : userMap.entrySet()) {
				User existingUser = user.getValue();
				// The user is still in a mapped group, so their stored flags are compared with the
				// merged element.
				if (aadMap.containsKey(user.getKey())) {
					AADUserElement aadUserElement = aadMap.get(user.getKey());
					logger.debug("...already in user iteration..." + user.getKey());

					// The chain stops at the first product flag that differs; if none differ and
					// the user is not soft-blocked, nothing is saved.
					boolean anyChange = false;
					if (!anyChange)
						if (aadUserElement.isGmailBkpEnabled() != existingUser.isGmailBkpEnabled())
							anyChange = true;
					if (!anyChange)
						if (aadUserElement.isGdriveBkpEnabled() != existingUser.isGdriveBkpEnabled())
							anyChange = true;
					if (!anyChange)
						if (aadUserElement.isOnedriveBkpEnabled() != existingUser.isOnedriveBkpEnabled())
							anyChange = true;

					if (!anyChange)
						if (aadUserElement.isExchangeBkpEnabled() != existingUser.isExchangeBkpEnabled())
							anyChange = true;
					if (!anyChange)
						if (aadUserElement.isSharePointBkpEnabled() != existingUser.isSharePointBkpEnabled())
							anyChange = true;
					if (!anyChange)
						if (aadUserElement.isBackupEnabled() != existingUser.isBackupEnabled())
							anyChange = true;
					if (!anyChange)
						if (aadUserElement.isSyncEnabled() != existingUser.isSyncEnabled())
							anyChange = true;

					// A soft-blocked user who appears in a group again always gets a save, which
					// clears the soft block and reactivates them.
					if (existingUser.isSoftBlockEnabled()) {
						anyChange = true;
					}

					if (anyChange) {
						logger.debug("...inside anyChange...........");

						// Seat cap: with 10 allowed and 10 counted, a user not already enabled
						// loses the flag, while one already enabled keeps it; with 11 counted,
						// even an enabled user loses it. When the license check fails, the flag
						// passes through without a cap.
						if (aadUserElement.isGmailBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(),
								"GMAIL Backup Enabled")) {

							int noOfGmailUsersAllowed = cloud.getNoOfGmailUsersAllowed();

							long totalGmailBkpUsers = userDao.countOfPresentGmailBackupUsers(cloud.getCloudId(), "", true);

							if ((noOfGmailUsersAllowed == totalGmailBkpUsers && !existingUser.isGmailBkpEnabled())
									|| noOfGmailUsersAllowed < totalGmailBkpUsers) {
								logger.debug("gmail  USER LIMIT REACHED........");
								aadUserElement.setGmailBkpEnabled(false);

							}
						}

						if (aadUserElement.isGdriveBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(),
								"GDRIVE Backup Enabled")) {

							int noOfGdriveUsersAllowed = cloud.getNoOfGdriveUsersAllowed();
							long totalGdriveBkpUsers = userDao.countOfPresentGdriveBackupUsers(cloud.getCloudId(), "",
									true);

							if ((noOfGdriveUsersAllowed == totalGdriveBkpUsers
									&& !existingUser.isGdriveBkpEnabled())
									|| noOfGdriveUsersAllowed < totalGdriveBkpUsers) {
								logger.debug("gdrive USER LIMIT REACHED........");
								aadUserElement.setGdriveBkpEnabled(false);
							}
						}

						// Sync and backup caps are checked without a license check, unlike the
						// other products.
						if (aadUserElement.isSyncEnabled()) {
							int noOfSyncUsersAllowed = cloud.getNoOfSyncUsersAllowed();
							long totalSyncUsers = userDao.countOfPresentSyncUsers(cloud.getCloudId(),
									cloud.getCloudName(), true);

							if ((noOfSyncUsersAllowed == totalSyncUsers && !existingUser.isSyncEnabled())
									|| noOfSyncUsersAllowed < totalSyncUsers) {
								logger.debug(" SYNC USER LIMIT REACHED........");
								aadUserElement.setSyncEnabled(false);
							}
						}

						if (aadUserElement.isOnedriveBkpEnabled() && isLiecnseEnabled(
								cloud.getCloudCustomisableDetails(), "OneDrive Backup Enabled")) {
							int noOfOneDriveUsersAllowed = cloud.getNoOfOneDriveUsersAllowed();

							long totalOdbBkpUsers = userDao.countOfPresentOnedriveUsers(cloud.getCloudId(), true);

							if ((noOfOneDriveUsersAllowed == totalOdbBkpUsers
									&& !existingUser.isOnedriveBkpEnabled())
									|| noOfOneDriveUsersAllowed < totalOdbBkpUsers) {
								logger.debug("onedrive  USER LIMIT REACHED........");
								aadUserElement.setOnedriveBkpEnabled(false);
							}
						}
						if (aadUserElement.isExchangeBkpEnabled() && isLiecnseEnabled(
								cloud.getCloudCustomisableDetails(), "Exchange Backup Enabled")) {
							int noOfExchangeUsersAllowed = cloud.getNoOfExchangeUsersAllowed();
							long totalExchangekpUsers = userDao.countOfPresentExchangeUsers(cloud.getCloudId(), true);

							if ((noOfExchangeUsersAllowed == totalExchangekpUsers
									&& !existingUser.isExchangeBkpEnabled())
									|| noOfExchangeUsersAllowed < totalExchangekpUsers) {

								logger.debug("exchange USER LIMIT REACHED........");
								aadUserElement.setExchangeBkpEnabled(false);
							}
						}
						if (aadUserElement.isBackupEnabled()) {
							int noOfBkpUsersAllowed = cloud.getNoOfBackupUsersAllowed();
							long totalBkpUsers = userDao.countOfPresentBackupUsers(cloud.getCloudId(),
									cloud.getCloudName(), true, true);

							if ((noOfBkpUsersAllowed == totalBkpUsers && !existingUser.isBackupEnabled())
									|| noOfBkpUsersAllowed < totalBkpUsers) {
								logger.debug(" BACKUP USER LIMIT REACHED........");
								aadUserElement.setBackupEnabled(false);
							}
						}

						// The prior active state is captured before reactivation so the audit call
						// can compare old and new status.
						boolean previStatus = existingUser.isActive();
						existingUser.setGmailBkpEnabled(aadUserElement.isGmailBkpEnabled());
						existingUser.setGdriveBkpEnabled(aadUserElement.isGdriveBkpEnabled());

						existingUser.setOnedriveBkpEnabled(aadUserElement.isOnedriveBkpEnabled());
						existingUser.setExchangeBkpEnabled(aadUserElement.isExchangeBkpEnabled());
					  existingUser.setShareEnabled(aadUserElement.isSharePointBkpEnabled());
					  
					  existingUser.setBackupEnabled(aadUserElement.isBackupEnabled());
					  existingUser.setSyncEnabled(aadUserElement.isSyncEnabled());
					 
						// Every update clears the soft block and marks the user active, whatever
						// their previous state was.
						existingUser.setSoftBlockEnabled(false);
						existingUser.setActive(true);
						
						// The user is saved first; then the device overview status, device
						// blocking and the audit each use the saved active state.
						userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), existingUser); 
						deviceDao.updateUserStatusInDeviceBkpOverview(cloudId, existingUser.getUserName(),existingUser.isActive());
						blockDevice(existingUser, cloud.getCloudName(), cloudId);
						setAuditForAADBlockedOrUnblocked(cloud.getCloudId(), cloud.getCloudName(), existingUser.getUserName(),existingUser.isActive(), previStatus);
					}

				} else {
					logger.debug("...inside blocking existing user" + user.getKey());

					// Without a cloud soft-block setting, the user is fully blocked. With it, the
					// user is only marked, and the timestamp is set once, on the first sync that
					// finds them absent.
					if (cloudProperties != null && cloudProperties.isSoftBlockEnabled()) {

						// Skipping already soft-blocked users keeps the original soft-block time
						// and avoids a save on every sync.
						if (!existingUser.isSoftBlockEnabled()) {
							existingUser.setSoftBlockEnabled(true);
							existingUser.setSoftBlockedTime(System.currentTimeMillis());
							userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), existingUser);
						}

					} else {

						// Full block turns off every product flag and deactivates the user. The
						// save happens before the device overview, audit and device status
						// updates, which take the updated user.
						boolean previStatus = existingUser.isActive();
						existingUser.setGmailBkpEnabled(false);
						existingUser.setGdriveBkpEnabled(false);
						existingUser.setOnedriveBkpEnabled(false);
						existingUser.setExchangeBkpEnabled(false);
					 existingUser.setShareEnabled(false);
					 
					 existingUser.setBackupEnabled(false);
					 existingUser.setSyncEnabled(false);
					  
						existingUser.setActive(false);
						userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), existingUser);
						deviceDao.updateUserInfoInDeviceBkpOverview(cloud.getCloudId(),existingUser);
						setAuditForAADBlockedOrUnblocked(cloud.getCloudId(), cloud.getCloudName(), existingUser.getUserName(),existingUser.isActive(), previStatus);
						changeDeviceStatusAndAduit(cloud, existingUser);
					}

				}

			}

			// NEW USER

			for (Map.Entry<String, AADUserElement> aadUser : aadMap.entrySet()) {
				// A member whose lowercased mail matches no stored login ID or user name has no
				// record and is handed to the creation routine with the credentials.
				if (!userMap.containsKey(aadUser.getKey())) {

					logger.debug("...adding new user to user collection..." + aadUser.getKey());
					AADUserElement aadUserElement = aadMap.get(aadUser.getKey());

					updateOrCreateAADUserInfo(cloud, aadUserElement, aadCredentials);

				}

			}
		} catch (Exception e) {
			// Reached on errors outside the per-group and mail-map guards, such as missing
			// workspace settings or group mapping, or duplicate map keys; earlier saves and
			// removals are not undone.
			logger.error("error to sync okta groups", e);
		}

	}

	/*
	 * Checks a user against an identity provider's REST API and syncs a cloud's user records with the
	 * members of its mapped provider groups. The check looks the user up by name and, when group
	 * mappings exist, requires membership in one of them. The sync collects each mapped group's
	 * members into one list keyed by mail, then compares that list with the stored users. Stored users
	 * are updated and unblocked, soft-blocked or blocked, and provider members with no stored record
	 * are created. The steps run in a fixed order: build the member list, remove matching guests,
	 * reconcile existing users, then create new ones.
	 *
	 * Holds the DAOs the sync reads and writes; the sync keeps no state in fields between calls.
	 */

  /**
   * Returns true when the provider knows the user and, if group mappings are set, the user belongs
   * to a mapped group; every failure returns false.
   */
  public boolean checkIFokataUserIsValid(String userName,
      IdentityProviderSettings workspaceSettings, int cloudId) {
    // Encode the userName to ensure it's safe for URLs
    String encodedUserName = URLEncoder.encode(userName, StandardCharsets.UTF_8);
    // Define the API URL with the query parameter "q"
    String url = "https://" + workspaceSettings.getTenentId() + "/api/v1/users?q=" + encodedUserName;
    // Create an HTTP client and a GET request
    CloseableHttpClient client = HttpClients.createDefault();
    // The tenant id is used as the host name, so it must be a bare domain with no scheme.
    HttpGet request = new HttpGet(url);
    // Add Okta's authentication header
    request.setHeader("Authorization", "SSWS " + workspaceSettings.getApiToken());
    request.setHeader("Accept", "application/json");
  // Stays null unless the response yields a first user with an id.
  String userId = null;
    try {
      // Execute the request
      CloseableHttpResponse response = client.execute(request);
      int httpResponseCode = response.getStatusLine().getStatusCode();
      // With no group mappings, a 200 status alone makes the user valid and the body is never
      // read.
      if (CollectionUtils.isEmpty(workspaceSettings.getGroupMapping())) {
        if (httpResponseCode == 200) {
          return true;
        } else {
          return false;
        }
      } else {
        
        // Get the response body
        if (httpResponseCode == 200) {
          // The body is only read when group mappings exist, because only then is the user id
          // needed.
          String responseBody = EntityUtils.toString(response.getEntity());
          ObjectMapper objectMapper = new ObjectMapper();
          if (!StringUtils.isEmpty(responseBody)) {
            JsonNode rootNode = objectMapper.readTree(responseBody);

            // If the response contains users (like an array in the result)
            if (rootNode.isArray() && rootNode.size() > 0) {
              // The search can match several users, and only the first one in the array is
              // checked.
              JsonNode firstUser = rootNode.get(0); // Assuming you take the first user's ID

              // Extract the user ID
              userId = firstUser.get("id").asText();
              // A first user with no "id" field makes the get call return null, the asText call
              // throw, and the catch below return false.
              if (!StringUtils.isEmpty(userId)) {
                List<String> groupNames = getoktaGroupNamesfromUserId(cloudId, workspaceSettings, userId);
                for (GroupMapping group : workspaceSettings.getGroupMapping()) {
                  // Mapped names are lowercased before the lookup, so a match only happens when
                  // the returned list holds lowercase names; for example a mapping "Sales" matches
                  // only an entry "sales".
                  if (groupNames.contains(group.getGroupName().toLowerCase())) {
                    return true;
                  }
                }
              }
            }
          }
        }

        // Reached for a non-200 status, an empty body, an empty array, or no mapped group among
        // the user's groups.
        return false;
      }
    } catch (IOException e) {
      // Request and parse failures are logged, and the method falls through to return false.
      logger.error("Error to get okta GroupID:", e);
    } catch (Exception e) {
      logger.error("Error to get okta GroupID:", e);
    }
    return false;
  }

  @Override
  public void syncOneLoginGroups(Cloud cloud) {
    // Builds the set of provider users from the mapped groups, then reconciles it with the stored
    // users of this cloud.
    int cloudId = cloud.getCloudId();
    // May be null; the blocking step below then takes the hard-block path.
    CloudProperties cloudProperties =cloudDao.getCloudProperties(cloudId);
    IdentityProviderSettings aadCredentials = aadDao.getAADCredentials(cloudId);
    List<AADUserElement> aadUserElements = new ArrayList<>();
    Map<String, String> groupIds = new HashMap<>();
    try {
      // Mappings with empty names are dropped here only to decide whether there is anything to
      // sync; the loop below still visits every mapping.
      Set<String> groupsInDB = aadCredentials.getGroupMapping().stream().map(GroupMapping::getGroupName).filter(group -> !StringUtils.isEmpty(group)).collect(Collectors.toSet());
      if(CollectionUtils.isEmpty(groupsInDB)) {
        logger.debug("Group name is empty so retun..");
        return;
      }
      // A failure for one group is caught inside the loop, so the other groups are still synced.
      for (GroupMapping group : aadCredentials.getGroupMapping()) {
        try {
          // A new access token is requested for every group, not once per sync.
          String token = getAccessTokenForOneLogin(aadCredentials);
          String groupName = group.getGroupName();
          logger.debug(groupName + "..group name");
          String groupId = groupIds.get(groupName);
          // groupIds is never filled in this method, so the id is always looked up by name.
          if (StringUtils.isEmpty(groupId)) {
            logger.debug(groupName + "..group id is empty... so fetch now");
            groupId = getOneLoginGroupIdByName(aadCredentials, token, groupName);
          }
          logger.debug(groupName + "..One login group id:" + groupId);

          // A group whose id cannot be resolved is skipped, and its members count as absent unless
          // another group lists them.
          if (StringUtils.isEmpty(groupId)) {
            logger.debug("Group name is not assigned to app so skip sync");
            continue;
          }

          List<AADUserElement> oneLoginUsers = getUsersFromOneLoginGroup(cloudId, aadCredentials, groupId, token);

          if (oneLoginUsers != null && !oneLoginUsers.isEmpty()) {
            logger.debug("Members of the group '':");
            // Merges members by mail, ignoring case, so a user in several groups ends up as one
            // element. If a user is in groups A and B, the element built for A is taken out,
            // updated for B and added back.
            for (AADUserElement member : oneLoginUsers) {
              AADUserElement aadUserElement = new AADUserElement();
              for (AADUserElement aadUserElement1 : aadUserElements) {
                if (aadUserElement1.getMail().equalsIgnoreCase(member.getMail())) {
                  aadUserElement = aadUserElement1;
                  aadUserElements.remove(aadUserElement1);
                  break;
                }
              }
              logger.debug(member.getMail());
              aadUserElement.setUserName(member.getMail());
              aadUserElement.setUserPrincipalName(member.getMail());
              aadUserElement.setMail(member.getMail());
              // Runs with the element carried over from earlier groups, so the license flags for
              // every group the user is in are set on the same element.
              assignPoductLicenseByGroupType(aadCredentials, groupName, aadUserElement, cloudId);
              aadUserElements.add(aadUserElement);
            }
          } else {
            logger.debug("No members found in the group.");
          }

        } catch (Exception e) {
          logger.error(".error......", e);
        }
      }
      // Keys are lowercased principal names, which equal the mail. The merge above keeps mails
      // unique ignoring case, so toMap does not hit its duplicate-key exception.
      Map<String, AADUserElement> aadMap = aadUserElements.stream().collect(Collectors.toMap(aaduser -> aaduser.getUserPrincipalName().toLowerCase(), aaduser -> aaduser));
      Map<String, AADUserElement>  aadMapWithEmail = new HashMap<>();
      try {
        // A failure here leaves the map empty and only turns off the mail-based guest match below.
        aadMapWithEmail = aadUserElements.stream()
            .filter(aaduser -> aaduser.getMail() != null) // Filter out entries with null mail
            .collect(Collectors.toMap(aaduser -> aaduser.getMail().toLowerCase(), aaduser -> aaduser));
        logger.debug("after convert to aadMapWithEmail..." + aadMapWithEmail.size());
      } catch (Exception e) {
        logger.error("error getting the mail add:", e);
      }

      List<User> allUsers = userDao.getAllUsers(cloudId);
      List<User> guestUsers = new ArrayList<>();
      Map<String, User> userMap = new HashMap<>();
      // Keys non-local, non-guest users by their provider login id when set, otherwise by user
      // name, lowercased so they match the keys of aadMap. Guests go to a separate list and local
      // users are ignored.
      for (User user : allUsers) {
        if (!user.isLocalUser() && !user.isGuest()) {
          String userName = user.getUserName();
          if (!StringUtils.isEmpty(user.getAadLoginId())) {
            userName = user.getAadLoginId();
          }
          userMap.put(userName.toLowerCase(), user);
        } else if (user.isGuest()) {
          guestUsers.add(user);
        }
      }
      // Deletes each guest whose name matches a provider member by principal name or mail. Guests
      // never enter userMap, so the creation loop at the end then creates that member as a regular
      // user.
      for (User user : guestUsers) {
        logger.debug("guest user..." + user.getUserName());
        logger.debug("guest user.mail.." + user.getEmailId());
        if (aadMap.containsKey(user.getUserName()) || aadMap.containsKey(user.getUserName().toLowerCase())) {
          logger.debug("removeUserbyID.........." + user.getUserId());
          userDao.removeUserbyID(cloudId, user.getUserId().toString());
          continue; // Skip the rest of the current iteration
        } else if (aadMapWithEmail.containsKey(user.getUserName().toLowerCase()) || aadMapWithEmail.containsKey(user.getUserName())) {
          logger.debug("removeUserbyID.........." + user.getUserId());
          userDao.removeUserbyID(cloudId, user.getUserId().toString());
          continue; // Skip the rest of the current iteration
        }
      }
      logger.debug(aadMap.size() + ".....map diff ..." + userMap.size());
      for (Map.Entry<String, User> user : userMap.entrySet()) {
        // need to block the users if present in PCBD and not present on AAD
        User existingUser = user.getValue();
        // Present on both sides: the stored record is only rewritten when a flag differs or the
        // user is soft-blocked.
        if (aadMap.containsKey(user.getKey())) {
          AADUserElement aadUserElement = aadMap.get(user.getKey());
          logger.debug("...already in user iteration..." +user.getKey());
          boolean anyChange = false;
          // Each test runs only until the first difference; one difference is enough to rewrite
          // all flags.
          if (!anyChange && aadUserElement.isGmailBkpEnabled() != existingUser.isGmailBkpEnabled()) {
            anyChange = true;
          }

          if (!anyChange && aadUserElement.isGdriveBkpEnabled() != existingUser.isGdriveBkpEnabled()) {
            anyChange = true;
          }

          if (!anyChange && aadUserElement.isOnedriveBkpEnabled() != existingUser.isOnedriveBkpEnabled()) {
            anyChange = true;
          }

          if (!anyChange && aadUserElement.isExchangeBkpEnabled() != existingUser.isExchangeBkpEnabled()) {
            anyChange = true;
          }
          if (!anyChange && aadUserElement.isSharePointBkpEnabled() != existingUser.isSharePointBkpEnabled()) {
            anyChange = true;
          }
          if (!anyChange && aadUserElement.isBackupEnabled() != existingUser.isBackupEnabled()) {
            anyChange = true;
          }

          if (!anyChange && aadUserElement.isSyncEnabled() != existingUser.isSyncEnabled()) {
            anyChange = true;
          }
          // A soft-blocked user who is back in a mapped group is always rewritten, which clears
          // the soft block.
          if (existingUser.isSoftBlockEnabled()) {
            anyChange = true;
          }
          if (anyChange) {
            logger.debug("...inside anyChange.........."  );
            int noOfOneDriveUsersAllowed;
            long totalOdbBkpUsers;
            // Seat checks turn a flag off when the cloud is full. With 10 seats and 10 counted
            // users, a user not yet enabled is refused, while an enabled user, who is already in
            // the count, keeps the flag. With 11 counted, even an enabled user loses it.
            if (aadUserElement.isGmailBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "GMAIL Backup Enabled")) {
              noOfOneDriveUsersAllowed = cloud.getNoOfGmailUsersAllowed();
              totalOdbBkpUsers = userDao.countOfPresentGmailBackupUsers(cloud.getCloudId(), "", true);
              if ((noOfOneDriveUsersAllowed == totalOdbBkpUsers && !existingUser.isGmailBkpEnabled()) || noOfOneDriveUsersAllowed < totalOdbBkpUsers) {
                logger.debug("gmail  USER LIMIT REACHED........");
                aadUserElement.setGmailBkpEnabled(false);
              }
            }

            if (aadUserElement.isGdriveBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "GDRIVE Backup Enabled")) {
              int noOfGdriveUsersAllowed = cloud.getNoOfGdriveUsersAllowed();
              long totalGdriveBkpUsers = userDao.countOfPresentGdriveBackupUsers(cloud.getCloudId(), "", true);
              if ((noOfGdriveUsersAllowed == totalGdriveBkpUsers && !existingUser.isGdriveBkpEnabled()) || noOfGdriveUsersAllowed < totalGdriveBkpUsers) {
                logger.debug("gdrive USER LIMIT REACHED........");
                aadUserElement.setGdriveBkpEnabled(false);
              }
            }

            // Sync and backup seats are checked without a license test, unlike the mail and drive
            // products.
            if (aadUserElement.isSyncEnabled()) {
              int noOfSyncUsersAllowed = cloud.getNoOfSyncUsersAllowed();
              long totalSyncUsers = userDao.countOfPresentSyncUsers(cloud.getCloudId(), cloud.getCloudName(), true);
              if ((noOfSyncUsersAllowed == totalSyncUsers && !existingUser.isSyncEnabled()) || noOfSyncUsersAllowed < totalSyncUsers) {
                logger.debug(" SYNC USER LIMIT REACHED........");
                aadUserElement.setSyncEnabled(false);
              }
            }
            if (aadUserElement.isOnedriveBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "OneDrive Backup Enabled")) {
              noOfOneDriveUsersAllowed = cloud.getNoOfOneDriveUsersAllowed();
              totalOdbBkpUsers = userDao.countOfPresentOnedriveUsers(cloud.getCloudId(), true);
              if ((noOfOneDriveUsersAllowed == totalOdbBkpUsers && !existingUser.isOnedriveBkpEnabled()) || noOfOneDriveUsersAllowed < totalOdbBkpUsers) {
                logger.debug("onedrive  USER LIMIT REACHED........");
                aadUserElement.setOnedriveBkpEnabled(false);
              }
            }
            if (aadUserElement.isExchangeBkpEnabled() && isLiecnseEnabled(cloud.getCloudCustomisableDetails(), "Exchange Backup Enabled")) {
              int noOfExchangeUsersAllowed = cloud.getNoOfExchangeUsersAllowed();
              long totalExchangekpUsers = userDao.countOfPresentExchangeUsers(cloud.getCloudId(), true);
              if ((noOfExchangeUsersAllowed == totalExchangekpUsers && !existingUser.isExchangeBkpEnabled()) || noOfExchangeUsersAllowed < totalExchangekpUsers) {
                logger.debug("exchange USER LIMIT REACHED........");
                aadUserElement.setExchangeBkpEnabled(false);
              }

            }
            if (aadUserElement.isBackupEnabled()) {
              int noOfBkpUsersAllowed = cloud.getNoOfBackupUsersAllowed();
              long totalBkpUsers = userDao.countOfPresentBackupUsers(cloud.getCloudId(), cloud.getCloudName(), true, true);
              if ((noOfBkpUsersAllowed == totalBkpUsers && !existingUser.isBackupEnabled()) || noOfBkpUsersAllowed < totalBkpUsers) {
                logger.debug(" BACKUP USER LIMIT REACHED........");
                aadUserElement.setBackupEnabled(false);
              }
            }

            // Captured before activation so the audit can tell whether this sync unblocked the
            // user.
            boolean previStatus = existingUser.isActive();
            existingUser.setGmailBkpEnabled(aadUserElement.isGmailBkpEnabled());
            existingUser.setGdriveBkpEnabled(aadUserElement.isGdriveBkpEnabled());
            existingUser.setOnedriveBkpEnabled(aadUserElement.isOnedriveBkpEnabled());
            existingUser.setExchangeBkpEnabled(aadUserElement.isExchangeBkpEnabled());
            existingUser.setShareEnabled(aadUserElement.isSharePointBkpEnabled());
            existingUser.setBackupEnabled(aadUserElement.isBackupEnabled());
            existingUser.setSyncEnabled(aadUserElement.isSyncEnabled());
            existingUser.setSoftBlockEnabled(false);
            existingUser.setActive(true);
            // The save comes before the device and audit calls so they act on the updated record.
            userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), existingUser);
            deviceDao.updateUserStatusInDeviceBkpOverview(cloudId,existingUser.getUserName(), existingUser.isActive());
            blockDevice(existingUser, cloud.getCloudName(), cloudId);
            setAuditForAADBlockedOrUnblocked(cloud.getCloudId(), cloud.getCloudName(), existingUser.getUserName(), existingUser.isActive(), previStatus);
          }
        } else {
          // A stored user absent from every mapped group is soft-blocked when the cloud enables
          // it, and fully blocked otherwise.
          logger.debug("...inside blocking existing user"+ user.getKey());
          // soft block related changes
          if (cloudProperties != null  && cloudProperties.isSoftBlockEnabled()) {
            // The soft-block time is set only on the first sync that finds the user missing, so
            // later syncs do not reset it.
            if(!existingUser.isSoftBlockEnabled()) {
              existingUser.setSoftBlockEnabled(true);
              existingUser.setSoftBlockedTime(System.currentTimeMillis());
              userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), existingUser);
            }
          } else {
            // A hard block clears every product flag and deactivates the user, then updates
            // devices and writes the audit entry with the earlier status.
            boolean previStatus = existingUser.isActive();
            existingUser.setGmailBkpEnabled(false);
            existingUser.setGdriveBkpEnabled(false);
            existingUser.setOnedriveBkpEnabled(false);
            existingUser.setExchangeBkpEnabled(false);
            existingUser.setShareEnabled(false);
            existingUser.setBackupEnabled(false);
            existingUser.setSyncEnabled(false);
            existingUser.setActive(false);
            userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), existingUser);
            deviceDao.updateUserInfoInDeviceBkpOverview(cloud.getCloudId(),existingUser);
            setAuditForAADBlockedOrUnblocked(cloud.getCloudId(), cloud.getCloudName(), existingUser.getUserName(), existingUser.isActive(), previStatus);
            changeDeviceStatusAndAduit(cloud, existingUser);
          }
        }
      }
      // Provider members with no stored record are created. This includes guests deleted above,
      // because guests were never put in userMap.
      for (Map.Entry<String, AADUserElement> aadUser : aadMap.entrySet()) {
        if (userMap.containsKey(aadUser.getKey())) {
          continue;
        } else {
          logger.debug("...adding new user to user collection..." + aadUser.getKey());
          // need to add the new user to collection
          AADUserElement aadUserElement = aadMap.get(aadUser.getKey());
          updateOrCreateAADUserInfo(cloud, aadUserElement, aadCredentials);
        }
      }
    } catch (Exception e) {
      // Any error outside the per-group loop ends the whole sync, and it is only logged; steps
      // already saved stay saved.
      logger.error("error to sync okta groups", e);
    }
  }

	/*
	 * Looks up group members in an external identity provider's REST API and turns them into
	 * AADUserElement records. The tenant host comes from getTenentId. A caller first obtains a bearer
	 * token with getAccessTokenForOneLogin. It then resolves a group's id with
	 * getOneLoginGroupIdByName, and passes both to either the paged member listing or the single-user
	 * lookup by email. Each returned user is read as an OktaUserElement and its matching properties
	 * are copied into an AADUserElement. The single-user path then sets product flags and default
	 * policies from the group mappings and the per-cloud registry.
	 */

	/**
	 * Walks every group mapping and, for each whose name equals groupName ignoring case, enables
	 * the products its type names. The policy name is copied only when many-to-many mapping is on,
	 * and a later matching mapping overwrites an earlier one's policy. The default fill-in sits
	 * inside the loop, so with an empty mapping list no flags or defaults are set at all. Example:
	 * a single BACKUP mapping with many-to-many off sets backupEnabled, and every policy,
	 * including backup, comes from the registry.
	 */
	private void assignPoductLicenseByGroupType(IdentityProviderSettings aadCredentials, String groupName,
			AADUserElement aadUserElement, int cloudId) {
		for (GroupMapping mapping : aadCredentials.getGroupMapping()) {
			String gpName = mapping.getGroupName();
			if (gpName.equalsIgnoreCase(groupName)) {
				// These are separate ifs, not else-ifs, so each mapping is checked against every
				// product type, with case ignored.
				if (mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.BACKUP.getProductType())) {
					aadUserElement.setBackupEnabled(true);
					if (aadCredentials.isManyToManyMappingEnabled())
						aadUserElement.setDefaultPolicy(mapping.getPolicyName());
				}

				if (mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SYNC.getProductType())) {
					aadUserElement.setSyncEnabled(true);
					if (aadCredentials.isManyToManyMappingEnabled())
						aadUserElement.setDefaultSyncPolicy(mapping.getPolicyName());
				}
				if (mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GOOGLEDRIVE.getProductType())) {
					aadUserElement.setGdriveBkpEnabled(true);
					if (aadCredentials.isManyToManyMappingEnabled())
						aadUserElement.setDefaultGdrivePolicy(mapping.getPolicyName());
				}
				// "Gdrive" is accepted as another spelling for the Google Drive product and has
				// the same effect.
				if (mapping.getProductType().equalsIgnoreCase("Gdrive")) {
					aadUserElement.setGdriveBkpEnabled(true);
					if (aadCredentials.isManyToManyMappingEnabled())
						aadUserElement.setDefaultGdrivePolicy(mapping.getPolicyName());
				}
				if (mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.GMAIL.getProductType())) {
					aadUserElement.setGmailBkpEnabled(true);
					if (aadCredentials.isManyToManyMappingEnabled())
						aadUserElement.setDefaultGmailPolicy(mapping.getPolicyName());
				}
				if (mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.ODB.getProductType())) {
					aadUserElement.setOnedriveBkpEnabled(true);
					if (aadCredentials.isManyToManyMappingEnabled())
						aadUserElement.setDefaultOdbPolicy(mapping.getPolicyName());
				}
				if (mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.EXCHANGE.getProductType())) {
					aadUserElement.setExchangeBkpEnabled(true);
					if (aadCredentials.isManyToManyMappingEnabled())
						aadUserElement.setDefaultExchangePolicy(mapping.getPolicyName());
				}
				// "MAIL" is accepted as another spelling for the Exchange product.
				if (mapping.getProductType().equalsIgnoreCase("MAIL")) {
					aadUserElement.setExchangeBkpEnabled(true);
					if (aadCredentials.isManyToManyMappingEnabled())
						aadUserElement.setDefaultExchangePolicy(mapping.getPolicyName());
				}
				if (mapping.getProductType().equalsIgnoreCase(CPHelperConstant.ZALLAVIA_PRODUCT_TYPE.SHAREPOINT.getProductType())) {
					aadUserElement.setSharePointBkpEnabled(true);
					if (aadCredentials.isManyToManyMappingEnabled())
						aadUserElement.setDefaultSharepointPolicy(mapping.getPolicyName());
				}
				// Matched case-sensitively, unlike the other types. It turns on every product but
				// sets no policy names, so all policies then fall back to the registry defaults
				// below.
				if (mapping.getProductType().equals("BOTH")) {
					aadUserElement.setBackupEnabled(true);
					aadUserElement.setSyncEnabled(true);
					aadUserElement.setGdriveBkpEnabled(true);
					aadUserElement.setGmailBkpEnabled(true);
					aadUserElement.setOnedriveBkpEnabled(true);
					aadUserElement.setExchangeBkpEnabled(true);
					aadUserElement.setSharePointBkpEnabled(true);

				}
			}

			// fall back to the cloud's default policies where none was set by a mapping
			if (StringUtils.isEmpty(aadUserElement.getDefaultGdrivePolicy()))
				aadUserElement.setDefaultGdrivePolicy(registry.get(cloudId).getDefaultGdrivePolicyName());
			if (StringUtils.isEmpty(aadUserElement.getDefaultGmailPolicy()))
				aadUserElement.setDefaultGmailPolicy(registry.get(cloudId).getDefaultGmailPolicy());
			if (StringUtils.isEmpty(aadUserElement.getDefaultOdbPolicy()))
				aadUserElement.setDefaultOdbPolicy(registry.get(cloudId).getPropertyFileValueDefaultOdbPolicy());
			if (StringUtils.isEmpty(aadUserElement.getDefaultExchangePolicy()))
				aadUserElement.setDefaultExchangePolicy(registry.get(cloudId).getPropertyFileValueDefaultExchangePolicy());
			if (StringUtils.isEmpty(aadUserElement.getDefaultSharepointPolicy()))
				aadUserElement.setDefaultSharepointPolicy(registry.get(cloudId).getPropertyFileValueDefaultSpPolicy());
			// Backup and sync defaults are filled the same way as the others. A mapping processed
			// later can still replace them, because the mapping setters above run unconditionally.
			if (StringUtils.isEmpty(aadUserElement.getDefaultPolicy()))
				aadUserElement.setDefaultPolicy(registry.get(cloudId).getPropertyFileValueDefaultBkpPolicy());
			if (StringUtils.isEmpty(aadUserElement.getDefaultSyncPolicy()))
				aadUserElement.setDefaultSyncPolicy(registry.get(cloudId).getPropertyFileValueDefaultSyncPolicy());

		}
	}

	/**
	 * Collects all members of a group by requesting pages of up to 200 users, starting at page 1.
	 * Example: 450 members gives pages of 200, 200 and 50, then an empty page 4 ends the loop, for
	 * four requests in total. Unlike the single-user lookup, it neither applies group mappings nor
	 * sets userName.
	 */
	private List<AADUserElement> getUsersFromOneLoginGroup(int cloudId, IdentityProviderSettings aadCredentials,
			String groupId, String token) throws IOException, InterruptedException {

		List<AADUserElement> users = new ArrayList<>();
		int page = 1;
		boolean hasMore = true;
		Gson gson = new Gson();
		HttpClient client = HttpClient.newHttpClient();
		String USERS_URL = "https://" + aadCredentials.getTenentId() + "/api/2/users?group_id=";
		ObjectMapper mapper = new ObjectMapper();
		// Lets extra fields in each user object be ignored instead of failing the whole page.
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

		while (hasMore) {
			String url = USERS_URL + groupId + "&page=" + page + "&limit=200";
			HttpRequest req = HttpRequest.newBuilder().uri(URI.create(url))
					.header("Authorization", "bearer " + token)
					.GET()
					.build();
			logger.debug("url:" + url);
			HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());

			JsonNode root = mapper.readTree(res.body());
			// A body that is not a JSON array yields no users, and the check below then ends
			// paging.
			if (root != null && root.isArray()) {
				for (JsonNode node : root) {
					OktaUserElement oktaUserElement = new OktaUserElement();
					oktaUserElement = mapper.readValue(node.toString(), OktaUserElement.class);
					AADUserElement aadUserElement = new AADUserElement();
					// Copies only properties whose names and types match in both classes. Mail is
					// then reused as the principal name, since the provider's record is mapped by
					// its mail field.
					BeanUtils.copyProperties(oktaUserElement, aadUserElement);
					aadUserElement.setUserPrincipalName(aadUserElement.getMail());
					logger.debug("user mail in onelogin group:" + aadUserElement.getMail());
					users.add(aadUserElement);
				}
			}
			// stop on an empty page or on a response that is not a user list
			if (root == null || !root.isArray() || root.size() == 0)
				hasMore = false;
			else
				page++;
		}
		return users;
	}

	/**
	 * Queries the group filtered by email and uses only the first element returned. When nothing
	 * comes back, it returns a fresh empty AADUserElement rather than null, so callers must check
	 * its fields to detect "not found".
	 */
	private AADUserElement getUserFromOneLoginGroup(int cloudId, IdentityProviderSettings aadCredentials,
			String groupName, String token, String email, String groupId)
			throws IOException, InterruptedException {
		AADUserElement userElement = new AADUserElement();
		Gson gson = new Gson();
		HttpClient client = HttpClient.newHttpClient();
		String USERS_URL = "https://" + aadCredentials.getTenentId() + "/api/2/users?group_id=";
		ObjectMapper mapper = new ObjectMapper();
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

		String url = USERS_URL + groupId + "&email=" + email;
		HttpRequest req = HttpRequest.newBuilder().uri(URI.create(url))
				.header("Authorization", "bearer " + token)
				.GET()
				.build();
		logger.debug("url:" + url);
		HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
		logger.debug("response:" + res.body());
		JsonNode root = mapper.readTree(res.body());
		Iterator iterator = root.iterator();
		if (iterator.hasNext()) {
			JsonNode node = (JsonNode) iterator.next();
			OktaUserElement oktaUserElement = new OktaUserElement();
			oktaUserElement = mapper.readValue(node.toString(), OktaUserElement.class);
			AADUserElement aadUserElement = new AADUserElement();
			BeanUtils.copyProperties(oktaUserElement, aadUserElement);
			aadUserElement.setUserPrincipalName(aadUserElement.getMail());
			// Both the principal name and the user name are set to the mail address, so later
			// lookups can key on either.
			aadUserElement.setUserName(aadUserElement.getMail());
			logger.debug("user mail in onelogin group:" + aadUserElement.getMail());
			// Product flags and policies are applied only on this single-user path.
			assignPoductLicenseByGroupType(aadCredentials, groupName, aadUserElement, cloudId);
			logger.debug(aadUserElement.toString()+"...user mail in onelogin group:" + aadUserElement.getMail());
			return aadUserElement;
		}
		return userElement;
	}

	/**
	 * Performs a client-credentials token request, sending the group client id and secret as a
	 * JSON body to the tenant's token endpoint.
	 */
	private String getAccessTokenForOneLogin(IdentityProviderSettings aadCredentials)
			throws IOException, InterruptedException {
		String tenant_id = aadCredentials.getTenentId();
		HttpClient client = HttpClient.newHttpClient();
		Gson gson = new Gson();
		String url = "https://" + aadCredentials.getTenentId() + "/auth/oauth2/v2/token";
		logger.debug("Login url:" + url);
		JsonObject bodyJson = new JsonObject();
		bodyJson.addProperty("grant_type", "client_credentials");
		bodyJson.addProperty("client_id", aadCredentials.getGroupClientId());
		bodyJson.addProperty("client_secret", aadCredentials.getGroupClientSecret());
		String body = gson.toJson(bodyJson);
		HttpRequest req = HttpRequest.newBuilder().uri(URI.create(url))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body))
				.build();

		HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
		// If the response has no access_token key, get returns null and the next line throws a
		// NullPointerException.
		JsonObject json = gson.fromJson(res.body(), JsonObject.class);
		logger.debug("json keys:" + json.keySet());
		// toString on a Gson string element includes the JSON quotes, so they are stripped to
		// leave the bare token.
		String accessToken = json.get("access_token").toString().replace("\"", "");
		logger.debug("Access token received");
		return accessToken;
	}

	/**
	 * Scans the tenant's groups page by page and returns the id of the first group whose name
	 * matches ignoring case, as a string. It returns null only after the last page has been
	 * checked without a match.
	 */
	private String getOneLoginGroupIdByName(IdentityProviderSettings aadCredentials, String token, String groupName) throws Exception {
		logger.debug("get group id by name:"+groupName);
		HttpClient client = HttpClient.newHttpClient();
		Gson gson = new Gson();
		String url = "https://" + aadCredentials.getTenentId() + "/api/1/groups";
		while (url != null) {
			HttpRequest req = HttpRequest.newBuilder()
					.uri(URI.create(url))
					.header("Authorization", "bearer " + token)
					.GET()
					.build();
			logger.debug("URL string:"+req.uri().toString());
			HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
			JsonObject json = gson.fromJson(res.body(), JsonObject.class);
			// Assumes every page has a data array and that each group has name and id fields; a
			// missing one raises an exception instead of being skipped.
			for (JsonElement elem : json.getAsJsonArray("data")) {
				JsonObject group = elem.getAsJsonObject();
				if (groupName.equalsIgnoreCase(group.get("name").getAsString()))
					return group.get("id").getAsString();
			}
			JsonObject pagination = json.getAsJsonObject("pagination");
			// A JSON-null next_link marks the last page. A response without pagination also stops
			// the loop, but a pagination object lacking next_link entirely would throw here.
			if (pagination != null && !pagination.get("next_link").isJsonNull()) {
				url = pagination.get("next_link").getAsString(); // follow next link
			} else {
				url = null;
			}
		}
		return null; // group not found
	}

}
