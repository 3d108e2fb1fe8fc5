/*
 * Looks up group members in an external identity provider's REST API and turns them into
 * AADUserElement records. The tenant host comes from getTenentId. A caller first obtains a bearer
 * token with getAccessTokenForOneLogin. It then resolves a group's id with
 * getOneLoginGroupIdByName, and passes both to either the paged member listing or the single-user
 * lookup by email. Each returned user is read as an OktaUserElement and its matching properties
 * are copied into an AADUserElement. The single-user path then sets product flags and default
 * policies from the group mappings and the per-cloud registry.
 */
package com.zallavia.bluvault.udc.service.impl;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.GroupMapping;
import com.zallavia.paracloud.element.OktaUserElement;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class AADManagementServiceImpl extends UserValidateService implements AADManagementService {
	private static Logger logger = LogManager.getLogger(AADManagementServiceImpl.class);

	/**
	 * Looked up by cloudId to supply the cloud's default policy names when a group mapping does
	 * not set one.
	 */
	@Autowired
	CloudConfigRegistry registry;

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
