/*
 * Checks a user against an identity provider's REST API and syncs a cloud's user records with the
 * members of its mapped provider groups. The check looks the user up by name and, when group
 * mappings exist, requires membership in one of them. The sync collects each mapped group's
 * members into one list keyed by mail, then compares that list with the stored users. Stored users
 * are updated and unblocked, soft-blocked or blocked, and provider members with no stored record
 * are created. The steps run in a fixed order: build the member list, remove matching guests,
 * reconcile existing users, then create new ones.
 */
package com.zallavia.bluvault.udc.service.impl;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.GroupMapping;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.User;

import jakarta.annotation.Resource;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Holds the DAOs the sync reads and writes; the sync keeps no state in fields between calls.
 */
public class AADManagementServiceImpl extends UserValidateService implements AADManagementService {

  private static Logger logger = LogManager.getLogger(AADManagementServiceImpl.class);

  /**
   * Supplies the provider credentials and group mappings for a cloud.
   */
  private AADDao aadDao;

  /**
   * Reads all users of a cloud and saves, counts or removes them during the sync.
   */
  private UserDao userDao;

  /**
   * Gives the cloud properties whose soft-block flag decides how missing users are blocked.
   */
  @Resource
  private CloudDao cloudDao;

  /**
   * Keeps the device backup overview in step with each user's active state.
   */
  @Resource
  private DeviceDao deviceDao;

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

          List<AADUserElement> oktaUserElements = getUsersFromOneLoginGroup(cloudId, aadCredentials, groupId, token);

          if (oktaUserElements != null && !oktaUserElements.isEmpty()) {
            logger.debug("Members of the group '':");
            // Merges members by mail, ignoring case, so a user in several groups ends up as one
            // element. If a user is in groups A and B, the element built for A is taken out,
            // updated for B and added back.
            for (AADUserElement member : oktaUserElements) {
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
              int noOfExchangeUsersAllowed = cloud.getNoOfGdriveUsersAllowed();
              long totalExchangekpUsers = userDao.countOfPresentGdriveBackupUsers(cloud.getCloudId(), "", true);
              if ((noOfExchangeUsersAllowed == totalExchangekpUsers && !existingUser.isGdriveBkpEnabled()) || noOfExchangeUsersAllowed < totalExchangekpUsers) {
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

}
