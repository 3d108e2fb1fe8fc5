/*
 * Renews an Azure AD OAuth access token from a stored refresh token, and provisions or updates a
 * portal user from a directory user record while capping each service by per-cloud licence counts.
 * The token method posts a refresh_token grant to the tenant's token endpoint and writes both
 * returned tokens to the DAO and to the caller's token object. The user method builds a new User
 * and tries the inherited createUser. A BaseException with status 1200 instead sends it down an
 * update path that changes flags, activation, soft block, devices and audit for the existing
 * record.
 */
package com.zallavia.bluvault.udc.service.impl;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.MigrationStatusDao;
import com.zallavia.pcbd.dao.PortalPropertiesDao;
import com.zallavia.pcbd.dao.SettingsDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AADAuthorizationToken;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.MigrationStatus;
import com.zallavia.pcbd.domain.PortalProperties;
import com.zallavia.pcbd.domain.Proxy;
import com.zallavia.pcbd.domain.User;

import jakarta.annotation.Resource;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class AADManagementServiceImpl extends UserValidateService implements AADManagementService
{

	private static Logger logger = LogManager.getLogger(AADManagementServiceImpl.class);

	 /**
	  * Supplies the tenant, client id and secret for a cloud, and persists renewed tokens.
	  */
	 private AADDao aadDao;

	 /**
	  * Used both for the per-service licence counts and for creating, looking up and saving users.
	  */
	 private UserDao userDao;

	 private MigrationStatusDao migrationStatusDao;

	 private SettingsDao settingsDao;

	 @Resource
	 private PortalPropertiesDao portalPropertiesDao;

	@Resource
	private CloudDao cloudDao;
	@Resource
	private DeviceDao deviceDao;


	
	/**
	 * Per-cloud configuration that supplies the proxy host and port and the default policy values.
	 */
	@Autowired
	CloudConfigRegistry registry;

	/**
	 * Returns null on HTTP 400, returns the passed object unchanged on any exception, and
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
			// Only 400 is treated as an expired grant; every other status goes on to body parsing.
			if (httpResponseCode == 400)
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
	
	
}
