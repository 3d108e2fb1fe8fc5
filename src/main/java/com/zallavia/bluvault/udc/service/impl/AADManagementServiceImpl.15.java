/*
 * Keeps stored user records in line with group membership read from the Microsoft Graph directory.
 * Graph lookups find a group's id with a filtered name query and read a group's member user ids
 * page by page. Group delta pages are narrowed to the groups held in the database. Each member is
 * then fetched and either collected, created or updated, or, if removed, has its backup, O365 and
 * active flags reset. Per-cloud settings in the shared registry supply credentials and proxy
 * details. A separate helper turns two group-to-product-type maps into audit text.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.azure.core.exception.AzureException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.graph.models.DirectoryObject;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.DirectoryObjectCollectionReferenceRequest;
import com.microsoft.graph.requests.DirectoryObjectCollectionWithReferencesPage;
import com.microsoft.graph.requests.DirectoryObjectCollectionWithReferencesRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.helper.GraphClientProvider;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.GraphGroupDeltaItemTO;
import com.zallavia.paracloud.element.GraphGroupDeltaPageTO;
import com.zallavia.paracloud.element.GroupDeltaUserItemTO;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.SettingsDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.Proxy;
import com.zallavia.pcbd.domain.User;

import jakarta.annotation.Resource;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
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

	/**
	 * Used to look up, count and save users per cloud id.
	 */
	private UserDao userDao;

	/**
	 * Supplies the stored Proxy record that is checked before the Apache client is built.
	 */
	private SettingsDao settingsDao;

	@Autowired
	private DeviceManagementService deviceManagementService;

	@Autowired
	private AuditHistoryService auditHistoryService;

	@Resource
	private DeviceDao deviceDao;

	/**
	 * Per-cloud configuration looked up by cloud id, holding Graph credentials, proxy host and
	 * port, and the default OneDrive policy name. It is shared state, because
	 * getNewGroupMembersInfoByGraph can overwrite its credentials.
	 */
	@Autowired
	CloudConfigRegistry registry;

	/**
	 * Returns the ids of a group's user members, following every next-page link until Graph
	 * returns none. Members that are other directory objects, and users without a principal name,
	 * are skipped. A failure while paging is logged and the ids gathered so far are returned, so
	 * an empty list can mean no members or an error.
	 */
	@SuppressWarnings("unchecked")
	private List<String> getNewGroupMembersInfoByGraph(int cloudId, String groupId, String clientId, String secretKey,
			String tenantId) {

		List<String> userMemberList = new ArrayList<>();

		GraphClientProvider provider = new GraphClientProvider(cloudId,registry);

		GraphServiceClient<Request> graphClient;
		try {
			// If the client cannot be built from the registry's stored credentials, the supplied
			// ones are written into this cloud's registry entry and the build is tried once more.
			// That change stays for later callers. A second failure is not caught here and reaches
			// the caller.
			graphClient = provider.createGraphClient();
		} catch (IllegalArgumentException | AzureException ex) {

			// Retry with the supplied credentials
			registry.get(cloudId).setMSClientId(clientId);
			registry.get(cloudId).setMSClientSecret(secretKey);
			registry.get(cloudId).setMSTenantId(tenantId);
			
			provider = new GraphClientProvider(cloudId,registry);
			graphClient = provider.createGraphClient();

		}


		try {

			// The casts through Object only adapt the Graph SDK's request and page types. This
			// call fetches the first page of the members collection.
			DirectoryObjectCollectionWithReferencesPage page = (DirectoryObjectCollectionWithReferencesPage) (Object) ((DirectoryObjectCollectionReferenceRequest) (Object) graphClient
					.groups(groupId).members().buildRequest(new Option[0])).get();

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
				DirectoryObjectCollectionWithReferencesRequestBuilder next = (DirectoryObjectCollectionWithReferencesRequestBuilder) (Object) page
						.getNextPage();
				page = next == null ? null
						: (DirectoryObjectCollectionWithReferencesPage) (Object) ((DirectoryObjectCollectionReferenceRequest) (Object) next
								.buildRequest(new Option[0])).get();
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
	private boolean blockDevice(User userElement, String cloudName, int cloudId) {

		boolean blockDevice=false;
		try {
			List<Device> list = deviceManagementService.getDevicesByUserName(cloudId, userElement.getUserName());

			// Examples: backup off, sync on, access type "WEB" gives true. Backup off, sync on,
			// empty access type gives false. Backup on always gives false.
			boolean isBackupAndSyncDisabledPortal = !userElement.isBackupEnabled() && ( !userElement.isSyncEnabled() ||
							( org.apache.commons.lang3.StringUtils.isNotEmpty(userElement.getSyncAccessType()) && 
									!userElement.getSyncAccessType().equals("WEBANDENDPOINT")));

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
							&& (!userElement.isOnedriveBkpEnabled())){
								
							logger.debug("Onedrive license is disabled for endpoint");
							
							// Each branch sets the flag on the device object, has the device
							// service block it, then writes a DEVICE_BLOCK audit entry marked
							// AUTO.
							device.setBlocked(true);
							
							blockDevice=true;
							
							deviceManagementService.blockUnblockDevice(cloudId, cloudName, device, true);

							auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
							"blocked Asset:" + device.getDeviceName() + " of User:", "AUTO",
							userElement.getUserName(), "Portal", System.currentTimeMillis(),
							PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
							}
							else if (device.getDeviceType().equalsIgnoreCase("OUTLOOK")
								&& (!userElement.isExchangeBkpEnabled())) {
	
							logger.debug("Exchange license is disabled for endpoint");
			
							device.setBlocked(true);
			
							blockDevice=true;
			
							deviceManagementService.blockUnblockDevice(cloudId, cloudName, device, true);

							auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
							"blocked Asset:" + device.getDeviceName() + " of User:", "AUTO",
							userElement.getUserName(), "Portal", System.currentTimeMillis(),
							PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
							}
							else if (device.getDeviceType().equalsIgnoreCase(Device.TYPE.GMAIL.getProduct())
							&& (!userElement.isGmailBkpEnabled())) {
	
							logger.debug("Gmail license is disabled for endpoint");
			
							device.setBlocked(true);
			
							blockDevice=true;
			
							deviceManagementService.blockUnblockDevice(cloudId, cloudName, device, true);

							auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
							"blocked Asset:" + device.getDeviceName() + " of User:", "AUTO",
							userElement.getUserName(), "Portal", System.currentTimeMillis(),
							PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
							}
							else if (device.getDeviceType().equalsIgnoreCase(Device.TYPE.GOOGLEDRIVE.getProduct())
							&& (!userElement.isGdriveBkpEnabled())) {
	
							logger.debug("Gdrive license is disabled for endpoint");
			
							device.setBlocked(true);
			
							blockDevice=true;
			
							deviceManagementService.blockUnblockDevice(cloudId, cloudName, device, true);

							auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
							"blocked Asset:" + device.getDeviceName() + " of User:", "AUTO",
							userElement.getUserName(), "Portal", System.currentTimeMillis(),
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
								userElement.getUserName(), "Portal", System.currentTimeMillis(),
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
}
