/*
 * Pulls directory data from the Graph REST API: members of the groups named in the
 * identity-provider group mappings, pages of the group delta feed, single-user lookups, and the
 * groups a user belongs to. Each request builds a fresh HTTP client, sends the cloud's stored
 * bearer token, and on an authorization failure calls the inherited getAccessTokenAndUpdateInDB
 * before trying again a bounded number of times. Tokens come from aadDao, local users from
 * userDao, and proxy settings from settingsDao together with the injected registry. Failures are
 * logged and turned into null or empty results rather than thrown to callers.
 */
package com.zallavia.bluvault.udc.service.impl;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.GraphGroupDeltaPageTO;
import com.zallavia.paracloud.element.GraphGroupInfo;
import com.zallavia.paracloud.element.GraphResponseForMemberOf;
import com.zallavia.paracloud.element.GroupMapping;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.dao.SettingsDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AADAuthorizationToken;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.Proxy;
import com.zallavia.pcbd.domain.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Shares the inherited token-refresh call and the getUserInfoUrl and getAADUserFromUserNameToSync
 * helpers with its parent type, and implements the public AADManagementService lookups on top of
 * the private Graph calls below.
 */
public class AADManagementServiceImpl extends UserValidateService implements AADManagementService {
  private static Logger logger = LogManager.getLogger(AADManagementServiceImpl.class);

  /**
   * Source of the stored authorization token for a cloud id; each public method reads it once
   * before making any request.
   */
  private AADDao aadDao;

  /**
   * Resolves local users by user name or AAD login id, which decides whether a directory lookup is
   * needed.
   */
  private UserDao userDao;

  /**
   * Only whether getProxy returns a record is checked; the proxy host and port themselves are
   * always read from registry.
   */
  private SettingsDao settingsDao;

  /**
   * Per-cloud configuration that supplies the proxy host and port used when building proxied
   * clients.
   */
  @Autowired
  CloudConfigRegistry registry;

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
        // A non-200 status goes to the loop test and keeps the names gathered so far; on the first
        // page with no retry pending, that ends the call.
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

}
