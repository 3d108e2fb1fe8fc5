package com.zallavia.bluvault.udc.service.impl;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.GroupMapping;
import com.zallavia.paracloud.element.OktaUserElement;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.dao.SettingsDao;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.Proxy;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class AADManagementServiceImpl extends UserValidateService
		implements AADManagementService {

	private static Logger logger = LogManager
			.getLogger(AADManagementServiceImpl.class);

	private AADDao aadDao;

	private SettingsDao settingsDao;

	@Autowired
	CloudConfigRegistry registry;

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

	public void closeResponseEntity(HttpResponse response) {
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

	
}
