/*
 * Exposes REST endpoints for portal and agent clients. They queue, list and remove per-device
 * event-hub actions, start, stop and pause backups, create and cancel restore events, and pass
 * retrieval, download and mail-folder requests to a remote API gateway. Most handlers follow one
 * order: validate the cloud license, take the canonical cloud name and id from it, decode the
 * userName header, authorize the token, then act and set the HTTP status on the response. Most
 * state changes write an audit entry. A process-wide poll counter kept in MemoryStore limits how
 * many event polls run at once. Gateway calls first exchange the cloud's API gateway credentials
 * for a bearer token.
 */
package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.mem.MemoryStore;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.EventHubManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigConstant;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.EventHubElement;
import com.zallavia.pcbd.domain.GmailBackupPolicy;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.User;
import com.zallavia.unified.client.element.BackupEvent;
import com.zallavia.unified.client.element.DriveFolderRequestDTO;
import com.zallavia.unified.client.element.DriveFolderResponseDTO;
import com.zallavia.unified.client.element.RestoreEventDto;
import com.zallavia.unified.client.element.RetrievalFormat;
import com.zallavia.unified.client.element.SignedUrlDTO;
import com.zallavia.unified.client.exception.UnifiedParacloudException;
import com.zallavia.unified.client.service.BackupService;
import com.zallavia.unified.client.service.RestoreService;
import com.zallavia.unified.client.service.impl.RestoreServiceImpl;
import com.zallavia.unified.client.token.AzureTokenGenerator;
import com.zallavia.unified.client.token.CachedTokenGenerator;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class EventHubContoller extends BaseController {

  private static Logger logger = LogManager.getLogger(EventHubContoller.class);

  private static final String EXCEPTION = " Exception  :";

  /**
   * View name for the JSON view. Only the event-polling and delete handlers set it; the
   * restore-event handlers return a ModelAndView without a view name.
   */
  protected static final String JSONVIEW = "jsonview";

  /**
   * Request header whose absence marks a poll as coming from an agent. Only such polls make
   * getEvents record the device's last-heard time.
   */
  private static final String CLIENT_TYPE = "clientType";
  /**
   * MemoryStore key for the single in-flight poll counter. The key is not scoped by cloud, so
   * every cloud shares one count, even though each poll compares it with its own cloud's limit.
   */
  private static final String CRAWL_LIMIT = "crawlLimit";
  /**
   * Event-hub action name for a queued backup start. It is used to detect a start that is already
   * queued and to purge queued starts after a pause or stop.
   */
  private static final String START_BACKUP = "START_BACKUP";

  /**
   * SimpleDateFormat pattern for notification timestamps, applied in the JVM default time zone and
   * locale.
   */
  public static final String DD_MMM_YYYY_HH_MM_SS = "dd-MMM-yyyy HH:mm:ss";

  @Autowired
  private EventHubManagementService eventHubManagementService;

  @Autowired
  private LicenseService licenseService;

  @Autowired
  private DeviceManagementService deviceManagementService;

  @Autowired
  private AuthorizationService authorizationService1;

  @Autowired
  private AuditHistoryService auditHistoryService;

  /**
   * Used directly by saveAuditHistory for download audits; every other audit in this controller
   * goes through auditHistoryService.
   */
  @Autowired
  private AuditHistoryDao auditHistoryDao;

  @Autowired
  private UserManagementService userManagementService;

  @Autowired
  private CloudMailService cloudMailService;

  /**
   * Client for the gateway's backup endpoint, called only from multiTenancyBackupInitiate.
   */
  @Autowired
  private BackupService backupService;

  /**
   * Batch error codes. updateEventsByDevice never sends the stop and pause codes as they are; it
   * replaces them with 1209 and 1208. The restore-stop handler passes the stop code through
   * unchanged.
   */
  private static final String STOP_BACKUP_ERROR_CODE = "1207";
  private static final String PAUSE_BACKUP_ERROR_CODE = "1992";
  private static final String STOP_MAIL_RESTORE_ERROR_CODE = "1993";
  private static final String PAUSE_MAIL_RESTORE_ERROR_CODE = "1994";
  /**
   * HTTP 507 Insufficient Storage. A gateway failure carrying this status is passed on to the
   * client instead of being turned into 500.
   */
  private static final int SC_INSUFFICIENT_ASSET_STORAGE_CODE = 507;

  /**
   * Queues or removes actions for one device or a list of devices. The body must name a device
   * UUID or a non-empty UUID list, otherwise the reply is 406. The acting user is read from the
   * token details. updateEvents forwards the raw path cloud name, not the license's canonical
   * name, to the per-device logic, which uses it for audits and saves. Any exception ends with
   * 500.
   */
  @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/eventHub/events/", method = RequestMethod.POST)
  public void editAction(@PathVariable("cloudName") String cloudName1,
      @RequestBody EventHubElement eventHubElement, HttpServletRequest request,
      HttpServletResponse response) {
    String cloudName = cloudName1;

    logger.debug(
        "calling versions/{versionNumber}/clouds/{cloudName}/eventHub/events/...  to edit action");
    try {

      CloudLicenseTo cl = licenseService.validateLicense(cloudName);

      if (!checkLicense(cl, response)) {
        return;
      }
      // From here on cloudName holds the license's canonical name; cloudName1 keeps the path value
      // unchanged.
      cloudName = cl.getCloud().getCloudName();
      int cloudId = cl.getCloud().getCloudId();

      User currentUser = new User();

      // Both credentials come from headers. The token is used for authorization and, below, to
      // look up the acting user.
      String token = request.getHeader("token");
      String userName = request.getHeader("userName");

      if (StringUtils.isNotEmpty(userName)) {
        // The userName header is passed through decodeBase64UTFString before authorization; every
        // handler here does the same before calling performAuthorization.
        userName = decodeBase64UTFString(userName);
      }

      // performAuthorization receives an empty User and the response. On false the handler returns
      // without setting a status of its own.
      if (!performAuthorization(cloudId, cloudName, token, currentUser, response, userName)) {
        return;
      }

      // The request is rejected only when both forms are empty; downstream, a single UUID takes
      // precedence over the list.
      if (StringUtils.isEmpty(eventHubElement.getActionToDeviceUUID())
          && CollectionUtils.isEmpty(eventHubElement.getActionToDeviceUUIDs())) {
        logger.debug("deviceUUID is null ");
        response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
        return;
      }
      // The acting user's name comes from the token's details, not from the userName header.
      String actionByUserName = authorizationService1.getTokenDetailsForToken(cloudId, cloudName,
          token).getUser().getUserName();

      updateEvents(cloudName1, eventHubElement, request, response, cloudName, cl, cloudId,
          currentUser, actionByUserName);
      logger.debug(
          "end of calling versions/{versionNumber}/clouds/{cloudName}/eventHub/events/...  to edit action");

    } catch (Exception e) {
      e.printStackTrace();
      logger.trace(EXCEPTION + e);
      logger.error(EXCEPTION + e.getMessage());
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Maps an event-hub action name and direction to an audit label and action type, then records
   * one entry. The checks are independent ifs. A name that matches none of them leaves actionname
   * null, so nothing is recorded. With isDeletedSupportAction true, FULL_BACKUP, START_BACKUP,
   * STOP_BACKUP and PAUSE_BACKUP produce no entry; CANCEL_BACKUP ignores the flag. Example:
   * SETUP_LOGS with true records "requested DisableSetup Logs of" with the SETUP_LOGS type.
   */
  private void addAuditHistory(String cloudName, CloudLicenseTo cl, User currentUser,
      DeviceElement deviceElement, String actionFormPortal, boolean isDeletedSupportAction) {
    String actionname = null;
    int actionType = 0;

    if (actionFormPortal.equals(CPHelperConstant.EVENTHUB_ACTION.PULL_AGENTLOGS.toString())) {
      if (!isDeletedSupportAction) {
        actionname = "support logs for";
        actionType = PCActionTypes.PULL_AGENTLOGS_ENABLE.getActionTypeValue();
      } else {
        actionname = "Disable support logs for";
        actionType = PCActionTypes.PULL_AGENTLOGS_DISABLE.getActionTypeValue();
      }
    }
    if (actionFormPortal.equals(CPHelperConstant.EVENTHUB_ACTION.PULL_HISTORICAL_LOGS.toString())) {
      if (!isDeletedSupportAction) {
        actionname = "Historical logs for";
        actionType = PCActionTypes.PULL_HISTORICAL_LOGS_ENABLE.getActionTypeValue();
      } else {
        actionname = "Disable Historical logs for";
        actionType = PCActionTypes.PULL_HISTORICAL_LOGS_DISABLE.getActionTypeValue();
      }
    }
    // Here the label reverses the flag: adding the action records "has Disabled backup of" and
    // removing it records "has Enabled backup of". Both directions use the same action type.
    if (actionFormPortal.equals(CPHelperConstant.EVENTHUB_ACTION.STOP_BACKUP_WHILE_RESTORE.toString())) {
      if (!isDeletedSupportAction) {
        actionname = "has Disabled backup  of ";
        actionType = PCActionTypes.STOP_BACKUP_WHILE_RESTORE.getActionTypeValue();
      } else {
        actionname = "has Enabled backup of ";
        actionType = PCActionTypes.STOP_BACKUP_WHILE_RESTORE.getActionTypeValue();
      }
    }
    if (actionFormPortal.equals(CPHelperConstant.EVENTHUB_ACTION.FULL_BACKUP.toString())) {
      if (!isDeletedSupportAction) {
        actionname = "a Full backup of";
        actionType = PCActionTypes.START_BACKUP.getActionTypeValue();
      }
    }
    if (actionFormPortal.equals(CPHelperConstant.EVENTHUB_ACTION.START_BACKUP.toString())) {
      if (!isDeletedSupportAction) {
        actionname = "a Start backup of";
        actionType = PCActionTypes.START_BACKUP.getActionTypeValue();
      }
    }
    if (actionFormPortal.equals(CPHelperConstant.EVENTHUB_ACTION.CANCEL_BACKUP.toString())) {
      actionname = "cancel backup of";
      actionType = PCActionTypes.CANCEL_BACKUP.getActionTypeValue();
    }
    if (actionFormPortal.equals(CPHelperConstant.EVENTHUB_ACTION.STOP_BACKUP.toString())) {
      if (!isDeletedSupportAction) {
        actionname = "Stop backup of";
        actionType = PCActionTypes.STOP_BACKUP.getActionTypeValue();
      }
    }
    if (actionFormPortal.equals(CPHelperConstant.EVENTHUB_ACTION.PAUSE_BACKUP.toString())) {
      if (!isDeletedSupportAction) {
        actionname = "Pause backup of";
        actionType = PCActionTypes.PAUSE_BACKUP.getActionTypeValue();
      }
    }
    if (actionFormPortal.equals(CPHelperConstant.EVENTHUB_ACTION.DATABASES.toString())) {
      if (!isDeletedSupportAction) {
        actionname = "databases of ";
        actionType = PCActionTypes.DATABASES.getActionTypeValue();
      } else {
        actionname = "Disable databases of";
        actionType = PCActionTypes.DATABASES.getActionTypeValue();
      }
    }
    if (actionFormPortal.equals(CPHelperConstant.EVENTHUB_ACTION.SETUP_LOGS.toString())) {
      if (!isDeletedSupportAction) {
        actionname = "Setup Logs of ";
        actionType = PCActionTypes.SETUP_LOGS.getActionTypeValue();
      } else {
        actionname = "DisableSetup Logs of";
        actionType = PCActionTypes.SETUP_LOGS.getActionTypeValue();
      }
    }

    // SharePoint is matched against Device.TYPE.SHAREPOINT.toString(). Those entries name only the
    // site owner; all other devices record both the asset name and the user name.
    if (StringUtils.isNotEmpty(deviceElement.getDeviceType())
        && deviceElement.getDeviceType().equals(Device.TYPE.SHAREPOINT.toString())) {
      if (StringUtils.isNotEmpty(actionname)) {
        auditHistoryService.saveStatisticToDatabase(cl.getCloud().getCloudId(), cloudName,
            "requested " + actionname + " SharePoint Online site ", currentUser.getUserName(),
            deviceElement.getUserName(), "Portal",
            System.currentTimeMillis(), actionType);
      }
    } else {
      if (StringUtils.isNotEmpty(actionname)) {
        auditHistoryService.saveStatisticToDatabase(cl.getCloud().getCloudId(), cloudName,
            "requested " + actionname, currentUser.getUserName(),
            "asset name:" + deviceElement.getDeviceName() + ", user name:"
                + deviceElement.getUserName(),
            "Portal", System.currentTimeMillis(), actionType);
      }
    }
  }

  /**
   * Poll route that takes the device UUID as a query parameter. It delegates to the same private
   * getEvents as the path-variable route.
   */
  @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/eventHub/events/", method = RequestMethod.GET)
  public ModelAndView getEvents(@PathVariable("cloudName") String cloudName,
      HttpServletRequest request, HttpServletResponse response) {

    String deviceUUID = request.getParameter("deviceUUID");
    logger.debug(
        "...old api method versions/{versionNumber}/clouds/{cloudName}/eventHub/events/ ...."
            + deviceUUID);
    return getEvents(cloudName, deviceUUID, request, response);
  }

  @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/eventHub/events/{deviceUUID}", method = RequestMethod.GET)
  public ModelAndView editActions(@PathVariable("cloudName") String cloudName,
      @PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request,
      HttpServletResponse response) {

    return getEvents(cloudName, deviceUUID, request, response);
  }

  /**
   * Returns the actions pending for a device, wrapped in an EventHubElement under the JSON view.
   * The method first checks the auth token, then takes a slot in the shared poll counter, and must
   * release that slot on every exit. Each early return after the increment calls
   * decrementCrawlLimit. The catch block decrements only when crawlCounted shows the increment
   * happened. A null return leaves the status already set on the response in place.
   */
  private ModelAndView getEvents(String cloudName, String deviceUUID, HttpServletRequest request,
      HttpServletResponse response) {
    ModelAndView modelAndView = new ModelAndView();
    modelAndView.setViewName(JSONVIEW);
    String client = request.getHeader(CLIENT_TYPE);

    logger.debug(
        "calling versions/{versionNumber}/clouds/{cloudName}/eventHub/events/...  to get action of "
            + deviceUUID);

    int cloudId = 0;
    // Set only after incrementCrawlLimit, so an exception thrown earlier never releases a slot
    // that was not taken.
    boolean crawlCounted = false;
    try {

      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      cloudId = cl.getCloud().getCloudId();

      String token = request.getHeader("token");
      String userName = request.getHeader("userName");
      String azrToken = request.getHeader("azuretToken");

      // The token check runs before the counter is touched, so rejected callers never take a slot.
      if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
        return null;
      }
      // Reject the poll when too many event requests are already in progress
      synchronized (this) {
        // The check and the increment sit in one block synchronized on the controller, so two
        // polls cannot both pass on the same count. The comparison is strict. With a limit of 5
        // and a count of 5, the poll is admitted and the count becomes 6. Only a count of 6 or
        // more is refused with 500.
        if (getCurrentCrawlLimit(cloudId) > registry.get(cl.getCloud().getCloudId())
            .getMaxCrawlHitCount()) {
          logger.debug("@@@CRAWL_COUNT has exceeded " + " /eventHub/events/{deviceUUID}"
              + " the max limit of>>>:" + registry.get(cl.getCloud().getCloudId()).getMaxCrawlHitCount()
              + "..sleep for 20 secs...");
          response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          return null;
        }

        incrementCrawlLimit(cloudId);
        crawlCounted = true;
      }

      // The license is checked only after the slot is taken, so its failure path has to release
      // the slot.
      if (!checkLicense(cl, response)) {
        this.decrementCrawlLimit(cloudId);
        return null;
      }
      cloudName = cl.getCloud().getCloudName();

      // The headers are read again with the same values; only userName is decoded this time.
      token = request.getHeader("token");
      userName = request.getHeader("userName");

      if (StringUtils.isNotEmpty(userName)) {
        userName = decodeBase64UTFString(userName);
      }

      User user = new User();

      if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
        this.decrementCrawlLimit(cloudId);
        return null;
      }

      if (user != null) {
        // isSuspended is read from the User object that was handed to performAuthorization. A
        // suspended user gets 400 and the slot is released.
        if (user.isSuspended()) {
          logger.debug("User is suspended.....");
          response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
          this.decrementCrawlLimit(cloudId);
          return null;
        }
      }
      logger.debug(" ...events,,,," + deviceUUID);
      // An unknown device UUID gets 406 and releases the slot.
      Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName, deviceUUID);
      if (device == null) {
        response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
        this.decrementCrawlLimit(cloudId);
        logger.error("...invalid device.....");
        return null;
      }
      long currentmillis = System.currentTimeMillis();
      logger.debug("calling events1....");

      // With no backup overview, the poll still returns the view, but with no event element and no
      // explicit status.
      DeviceBackupOverView overView = deviceManagementService
          .getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
      if (overView != null) {
        String actionByUserName = user.getUserName();
        // Only agent polls, sent without a clientType header, refresh the last-heard time; portal
        // polls leave it unchanged.
        if (StringUtils.isEmpty(client)) {
          deviceManagementService.updateLastHeardTime(cloudId, overView.getId());
          logger.debug("[agentHeardTimeStamp][" + actionByUserName + "][" + deviceUUID + "]["
              + currentmillis + "]");
        }
        EventHub eventHub = new EventHub();
        eventHub.setActionBy(actionByUserName);
        eventHub.setActionToDeviceUUID(deviceUUID);
        String actionToUserName = overView.getUserName();

        logger.debug(actionToUserName + "...calling events2...." + actionByUserName);
        eventHub.setActionToUserName(actionToUserName);
        // The device overview's policy time and the user's policy-modified time are both passed to
        // getActionForDevice along with the EventHub filter.
        long devicePolicyUpdatedTime = overView.getPolicyUpdatedTime();
        long timeStampOfPolicyModified = user.getPolicyModifiedTime();

        List<String> actions = eventHubManagementService.getActionForDevice(cloudId, cloudName,
            eventHub, timeStampOfPolicyModified, devicePolicyUpdatedTime);
        EventHubElement eventHubElement = new EventHubElement();
        eventHubElement.setActions(actions);
        eventHubElement.setActionToDeviceUUID(deviceUUID);
        eventHubElement.setActionToUserName(eventHub.getActionToUserName());
        modelAndView.addObject(eventHubElement);
        response.setStatus(HttpServletResponse.SC_OK);
        this.decrementCrawlLimit(cloudId);
      } else {
        this.decrementCrawlLimit(cloudId);
      }

      return modelAndView;
    } catch (Exception e) {
      logger.trace(EXCEPTION + e);
      logger.error(EXCEPTION + e.getMessage());
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      if (crawlCounted) {
        this.decrementCrawlLimit(cloudId);
      }
      return null;
    }
  }

  /**
   * Removes queued actions for one device. The action header is a comma-separated list, split
   * without trimming, so "A, B" deletes "A" and " B". Each name is deleted on its own using one
   * EventHub whose action field is overwritten on each pass. With no header, deleteAllLogEvents
   * runs instead. The ModelAndView built here is never returned, and success leaves the status
   * unset.
   */
  @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/eventHub/events/", method = RequestMethod.DELETE)
  public void deleteAction(@PathVariable("cloudName") String cloudName,
      @RequestParam("deviceUUID") String deviceUUID, HttpServletRequest request,
      HttpServletResponse response) {
    ModelAndView modelAndView = new ModelAndView();
    modelAndView.setViewName(JSONVIEW);

    logger.debug(
        "calling versions/{versionNumber}/clouds/{cloudName}/eventHub/events/...  TO DELETE  ");
    try {
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);

      if (!checkLicense(cl, response)) {
        return;
      }
      cloudName = cl.getCloud().getCloudName();
      int cloudId = cl.getCloud().getCloudId();

      // A missing or empty action header leaves the list empty, which sends control to the
      // delete-all branch below.
      String actions = request.getHeader("action");
      List<String> list = new ArrayList<>();
      if (StringUtils.isNotEmpty(actions)) {
        list = Arrays.asList(actions.split(","));
      }

      String token = request.getHeader("token");
      String userName = request.getHeader("userName");

      if (StringUtils.isNotEmpty(userName)) {
        userName = decodeBase64UTFString(userName);
      }

      if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
        return;
      }

      String actionByUserName = authorizationService1.getTokenDetailsForToken(cloudId, cloudName,
          token).getUser().getUserName();
      // If getDeviceInfo yields null for this UUID, reading the user name throws and the catch
      // answers 500.
      DeviceElement deviceElement = deviceManagementService.getDeviceInfo(cloudId, cloudName,
          deviceUUID);
      String acctionToUserName = deviceElement.getUserName();

      EventHub eventHub = new EventHub();
      eventHub.setActionToDeviceUUID(deviceUUID);
      eventHub.setActionToUserName(acctionToUserName);
      eventHub.setActionBy(actionByUserName);

      for (String action : list) {
        eventHub.setAction(action);
        logger.debug("Deleteing action for user " + acctionToUserName + " for device " + deviceUUID
            + " action is " + action);
        eventHubManagementService.deleteAction(cloudId, cloudName, eventHub);
      }
      if (StringUtils.isEmpty(actions)) {
        logger.debug("action list is empty so delete all even actions");
        eventHubManagementService.deleteAllLogEvents(cloudId, cloudName, eventHub);
      }

    } catch (Exception e) {
      logger.trace(EXCEPTION + e);
      logger.error(EXCEPTION + e.getMessage());
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Reads the shared counter and treats a missing key as 0. cloudId only picks whose
   * brevity-logging flag controls the log line; the count itself is global.
   */
  private synchronized int getCurrentCrawlLimit(int cloudId) {
    int crawlLimit = 0;
    if (MemoryStore.get(CRAWL_LIMIT) != null)
      crawlLimit = (Integer) MemoryStore.get(CRAWL_LIMIT);

    this.printLogs("@@@CURRENT-Crawl count ............. " + crawlLimit,
        registry.get(cloudId).isBrevityLogging());

    return crawlLimit;
  }

  /**
   * Stores the count plus one by deleting and re-adding the key. This method, the read and the
   * decrement are all synchronized on the controller, so within this instance no update is lost
   * between the read and the write.
   */
  private synchronized void incrementCrawlLimit(int cloudId) {

    int crawlLimit = this.getCurrentCrawlLimit(cloudId);

    crawlLimit = crawlLimit + 1;

    MemoryStore.delete(CRAWL_LIMIT);

    MemoryStore.add(CRAWL_LIMIT, crawlLimit);

    this.printLogs("@@@INCREMENT Crawl count ............. " + crawlLimit,
        registry.get(cloudId).isBrevityLogging());

  }

  /**
   * Keeps the counter from going below 0. A decrement at 0 stores 0 again, so an extra release
   * cannot drive the count negative and later let more polls through than the limit allows.
   */
  private synchronized void decrementCrawlLimit(int cloudId) {
    int crawlLimit = this.getCurrentCrawlLimit(cloudId);

    if (crawlLimit > 0) {
      crawlLimit = crawlLimit - 1;
    }

    MemoryStore.delete(CRAWL_LIMIT);
    MemoryStore.add(CRAWL_LIMIT, crawlLimit);

    logger.debug("@@@DECREMENT Crawl count ............. " + crawlLimit);
  }

  /**
   * Returns the pending restore event for a device and the folder given in the destinationFolder
   * header. When there is no event, an empty RestoreEventsElement is returned with 200. The
   * content type is set to text/html before any check, so it holds on error paths too.
   */
  @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/restoreEvents/{deviceUUID}", method = RequestMethod.GET)
  public ModelAndView getRestoreEvents(@PathVariable("cloudName") String cloudName,
      @PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request,
      HttpServletResponse response) {
    ModelAndView modelAndView = new ModelAndView();
    response.setContentType("text/html; charset=UTF-8");
    logger.debug(
        "calling versions/{versionNumber}/clouds/{cloudName}/restoreEvents/...  to get restoreEvents of "
            + deviceUUID);
    try {
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        return null;
      }
      cloudName = cl.getCloud().getCloudName();
      int cloudId = cl.getCloud().getCloudId();
      String token = request.getHeader("token");
      String userName = request.getHeader("userName");

      if (StringUtils.isNotEmpty(userName)) {
        userName = decodeBase64UTFString(userName);
      }

      // The folder header is passed through as received and can be null; the service decides how a
      // missing folder is matched.
      String destinationFolder = request.getHeader("destinationFolder");

      User user = new User();

      if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
        return null;
      }

      if (user != null) {
        if (user.isSuspended()) {
          logger.debug("User is suspended.....");
          response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
          return null;
        }
      }
      Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName, deviceUUID);
      if (device == null) {
        response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
        logger.error("...invalid device.....");
        return null;
      }

      RestoreEventsElement restoreEventByUUIDAndFolder = null;

      restoreEventByUUIDAndFolder = eventHubManagementService
          .getRestoreEventByUUIDAndFolder(cloudId, deviceUUID, destinationFolder);
      logger.debug("User ................");
      if (restoreEventByUUIDAndFolder == null) {
        restoreEventByUUIDAndFolder = new RestoreEventsElement();
      } else {
        logger.debug(
            ".....restoreEventByUUIDAndFolder.getActionOnDeviceUUID()....."
                + restoreEventByUUIDAndFolder.getActionOnDeviceUUID());
        // The stored event may act on a different device than the one polling. In that case the OS
        // type and id reported are those of the device it acts on. If that lookup returns null,
        // the type and id stay unset and the log line prints an empty id.
        if (!deviceUUID.equalsIgnoreCase(restoreEventByUUIDAndFolder.getActionOnDeviceUUID())) {
          device = deviceManagementService.getDeviceProperties(cloudId, cloudName,
              restoreEventByUUIDAndFolder.getActionOnDeviceUUID());

        }
        if (device != null) {
          restoreEventByUUIDAndFolder.setActionOnDeviceType(device.getOsType());
          restoreEventByUUIDAndFolder.setDeviceId(device.getId().toString());
        }

      }
      response.setStatus(HttpServletResponse.SC_OK);
      logger.debug(
          (device != null ? device.getId().toString() : "") + "User ................"
              + restoreEventByUUIDAndFolder.getSuspendBackup());
      modelAndView.addObject(restoreEventByUUIDAndFolder);
      return modelAndView;
    } catch (Exception e) {
      logger.debug("EXCEPTION ................");
      logger.trace(EXCEPTION + e);
      logger.error(EXCEPTION + e.getMessage());
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    return null;
  }


  /**
   * Cancels a device's restore. OneDrive, Outlook and SharePoint devices, compared by product
   * string ignoring case, have their restore events deleted by device UUID; every other device by
   * the batchId header as given. Afterwards one audit entry is chosen: a SharePoint site, a PST
   * restore with its file name, or a plain cancellation. All three use the START_RESTORE type.
   */
  @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/restoreEvents/{deviceUUID}", method = RequestMethod.DELETE)
  public void deleteRestoreActions(@PathVariable("cloudName") String cloudName,
      @PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request,
      HttpServletResponse response) {

    logger.debug(
        "versions/{versionNumber}/clouds/{cloudName}/restoreEvents/{deviceUUID}   to delete restore... "
            + deviceUUID);
    try {
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);

      if (!checkLicense(cl, response)) {
        return;
      }
      cloudName = cl.getCloud().getCloudName();
      int cloudId = cl.getCloud().getCloudId();

      User currentUser = new User();

      String token = request.getHeader("token");
      String userName = request.getHeader("userName");

      if (StringUtils.isNotEmpty(userName)) {
        userName = decodeBase64UTFString(userName);
      }
      
      // The batchId header is used only for devices outside the OneDrive, Outlook and SharePoint
      // group.
      String batchId = request.getHeader("batchId");
      
      if (!performAuthorization(cloudId, cloudName, token, currentUser, response, userName)) {
        return;
      }

      Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName, deviceUUID);
      if (device == null) {
        response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
        logger.error("...invalid device.....");
        return;
      }
      // The history only shapes the audit text; when there is no history, a non-PST entry is
      // written.
      RestoreHistory restoreHistory = eventHubManagementService.getRestoreHistoryForUUID(cloudId,
          deviceUUID);
      boolean isPstRestore = false;
      String pstFileName = "";
      if (restoreHistory != null) {
        isPstRestore = restoreHistory.isPstRestore();
        pstFileName = restoreHistory.getPstFileName();
      }
      logger.debug("...pstfile details.." + pstFileName + "....." + isPstRestore);
      if (device.getDeviceType().equalsIgnoreCase(Device.TYPE.ONEDRIVE.getProduct())
          || device.getDeviceType().equalsIgnoreCase(Device.TYPE.OUTLOOK.getProduct())
          || device.getDeviceType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.getProduct())) {
        eventHubManagementService.deleteRestoreEventsByUUID(cloudId, deviceUUID);
        logger.debug("......restore events3....");
      } else {
    	  eventHubManagementService.deleteRestoreEventsByBatchId(cloudId, batchId);
          logger.debug("......restore events4....");
      }
      logger.debug(
          "LATEST ...versions/{versionNumber}/clouds/{cloudName}/restoreEvents/{deviceUUID}   to delete restore2... ");

      // This audit choice compares the device type with toString, not with the product string used
      // for the delete choice above.
      if (StringUtils.isNotEmpty(device.getDeviceType())
          && device.getDeviceType().equals(Device.TYPE.SHAREPOINT.toString())) {
        auditHistoryService.saveStatisticToDatabase(cl.getCloud().getCloudId(), cloudName,
            "requested cancelled restore of SharePoint Online site ", currentUser.getUserName(),
            device.getUserName(), "Portal", System.currentTimeMillis(),
            PCActionTypes.START_RESTORE.getActionTypeValue());

      } else if (isPstRestore) {
        auditHistoryService.saveStatisticToDatabase(cl.getCloud().getCloudId(), cloudName,
            "cancelled pst restore " + pstFileName + " ", currentUser.getUserName(),
            "asset name:" + device.getDeviceName(), "Portal",
            System.currentTimeMillis(), PCActionTypes.START_RESTORE.getActionTypeValue());

      } else {
        auditHistoryService.saveStatisticToDatabase(cl.getCloud().getCloudId(), cloudName,
            "cancelled restore for", currentUser.getUserName(),
            "asset name:" + device.getDeviceName(), "Portal",
            System.currentTimeMillis(), PCActionTypes.START_RESTORE.getActionTypeValue());

      }

      response.setStatus(HttpServletResponse.SC_OK);
    } catch (Exception e) {
      logger.trace(EXCEPTION + e);
      logger.error(EXCEPTION + e.getMessage());
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    logger.debug(
        "end of versions/{versionNumber}/clouds/{cloudName}/restoreEvents/{deviceUUID}   to delete restore... "
            + deviceUUID);
  }

  /**
   * Registers a restore event and audits it. The destination device must exist, otherwise 406; the
   * source device only feeds the audit text. The acting user from the token is stamped on the
   * element before updateRestoreEvents. A non-null result from that call is sent back with 417 and
   * no audit entry. On success the status is 200 and the returned view carries no object.
   */
  @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/restoreEvents/", method = RequestMethod.POST)
  public ModelAndView createRestoreActions(@PathVariable("cloudName") String cloudName,
      @RequestBody RestoreEventsElement restoreEventsElement, HttpServletRequest request,
      HttpServletResponse response) {
    ModelAndView modelAndView = new ModelAndView();

    logger.debug(
        "calling versions/{versionNumber}/clouds/{cloudName}/eventHub/events/...  to edit action");
    try {

      CloudLicenseTo cl = licenseService.validateLicense(cloudName);

      if (!checkLicense(cl, response)) {
        return null;
      }
      cloudName = cl.getCloud().getCloudName();
      int cloudId = cl.getCloud().getCloudId();

      User currentUser = new User();

      String token = request.getHeader("token");
      String userName = request.getHeader("userName");

      if (StringUtils.isNotEmpty(userName)) {
        userName = decodeBase64UTFString(userName);
      }

      if (!performAuthorization(cloudId, cloudName, token, currentUser, response, userName)) {
        return null;
      }
      Device sourceDevice = deviceManagementService.getDeviceProperties(cloudId, cloudName,
          restoreEventsElement.getActionOnDeviceUUID());

      Device destinationDevice = deviceManagementService.getDeviceProperties(cloudId, cloudName,
          restoreEventsElement.getDestinationDeviceUUID());

      if (destinationDevice == null) {
        response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
        logger.error("...invalid destinationDevice.....");
        return null;
      }

      String actionByUserName = authorizationService1.getTokenDetailsForToken(cloudId, cloudName,
          token).getUser().getUserName();

      restoreEventsElement.setActionBy(actionByUserName);
      RestoreEventsElement updateRestoreEvents = eventHubManagementService
          .updateRestoreEvents(cloudId, restoreEventsElement, destinationDevice.getUserName());
      if (updateRestoreEvents != null) {
        modelAndView.addObject(updateRestoreEvents);
        response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
        return modelAndView;
      }


      // constructActionOnUser catches its own errors, so a missing source device or file element
      // yields a shorter audit text rather than a failed request.
      String actionOnUser = constructActionOnUser(sourceDevice, destinationDevice,
          restoreEventsElement);
      auditHistoryService.saveStatisticToDatabase(cl.getCloud().getCloudId(), cloudName,
          "initiated restore for", currentUser.getUserName(), actionOnUser,
          "Portal", System.currentTimeMillis(),
          PCActionTypes.START_RESTORE.getActionTypeValue());

      response.setStatus(HttpServletResponse.SC_OK);
    } catch (Exception e) {
      logger.trace(EXCEPTION + e);
      logger.error(EXCEPTION + e.getMessage());
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    return modelAndView;
  }

  /**
   * Builds the audit text for a restore from brace groups: source, destination, source path, an
   * optional destination path and the restore properties. An empty file path is written as All
   * Drives. The destination path appears only for restores that are not in place. The before-date
   * appears only when non-zero, in Date.toString form. Example: path D:/docs with 4 threads gives
   * "{Restore Source Path: D:/docs} ... {Properties: [Number of Threads: 4] ...". Any exception is
   * logged and the text built so far is returned.
   */
  private String constructActionOnUser(Device sourceDevice, Device destinationDevice,
      RestoreEventsElement restoreEventsElement) {
    StringBuilder stringBuilder = new StringBuilder();
    try {
      stringBuilder.append("{Source - " + "[User: " + sourceDevice.getUserName() + "] "
          + "[Asset Name: " + sourceDevice.getDeviceName() + "]} ");
      stringBuilder.append("{Destination - " + "[User: " + destinationDevice.getUserName() + "] "
          + "[Asset Name: " + destinationDevice.getDeviceName() + "]} ");
      stringBuilder.append("{Restore " + "Source Path: ");
      if (restoreEventsElement.getFileElement().getFileCompletePath().isEmpty()) {
        stringBuilder.append("All Drives} ");
      } else {
        stringBuilder.append(restoreEventsElement.getFileElement().getFileCompletePath() + "} ");
      }
      if (!restoreEventsElement.isInPlaceRestore()) {
        stringBuilder.append(
            "{Restore " + "Destination Path: " + restoreEventsElement.getDestinationPath() + "} ");
      }
      stringBuilder.append("{Properties: ");
      stringBuilder.append("[Number of Threads: " + restoreEventsElement.getNoOfThreads() + "] ");
      stringBuilder.append("[Disallow new backups during this restore: "
          + restoreEventsElement.getSuspendBackup() + "] ");
      stringBuilder
          .append("[Restore all Versions: " + restoreEventsElement.isRestoreAllVersions() + "] ");
      stringBuilder.append("[In place Restore: " + restoreEventsElement.isInPlaceRestore() + "] ");
      stringBuilder
          .append("[Restore Deleted Files: " + restoreEventsElement.isRestoreDeletedFiles() + "] ");
      stringBuilder
          .append("[Overwrite Newer Files: " + restoreEventsElement.isOverwriteNewerFiles() + "] ");
      stringBuilder
          .append("[Scan Files for Malware: " + restoreEventsElement.isScanRestoreFiles() + "] ");
      if (restoreEventsElement.getRestoreDataBefore() != 0) {
        Date date = new Date(restoreEventsElement.getRestoreDataBefore());
        stringBuilder.append("[Restore Before: " + date + "]");
      }
      stringBuilder.append("}");
    } catch (Exception e) {
      logger.error("Failed to construct Audit History" + e.getMessage());
    }
    return stringBuilder.toString();
  }


  /**
   * Applies one request to one device. The isPauseBackup header wins over isStopBackup, and either
   * one ends the call. Otherwise the requested action list is compared with the actions already
   * stored for the device. New actions are saved or turned into backups, missing ones are deleted,
   * and an empty list clears everything. The policy name taken from the device's owner drives the
   * policy checks and batch creation.
   */
  private void updateEventsByDevice(String cloudName, EventHubElement eventHubElement,
      HttpServletRequest request, HttpServletResponse response, CloudLicenseTo cl, int cloudId,
      User currentUser, String actionByUserName, DeviceElement deviceElement,
      String acctionToUserName) {
    logger.debug(request.getHeader("isStopBackup") + "..... device type..... "
        + request.getHeader("isPauseBackup"));


    // The owner's details supply policy names; the lookup runs for every device kind, including
    // those that use no policy name.
    User deviceUser = userManagementService.getUserDetails(cloudId, cloudName,
        deviceElement.getUserName());

    boolean officeProduct = false;
    boolean gmail = false;
    boolean gdrive = false;

    // Office devices are recognized by product words in the device name, Gmail and Google Drive by
    // device type. The later odStatus choice uses device types instead.
    if (deviceElement.getDeviceName().contains("Microsoft Exchange")
        || deviceElement.getDeviceName().contains("Microsoft OneDrive")
        || deviceElement.getDeviceName().contains("Microsoft SharePoint")) {
      officeProduct = true;
    }

    if (deviceElement.getDeviceType().equalsIgnoreCase(Device.TYPE.GMAIL.getProduct())) {
      gmail = true;
    }

    if (deviceElement.getDeviceType().equalsIgnoreCase(Device.TYPE.GOOGLEDRIVE.getProduct())) {
      gdrive = true;
    }

    String policyName = "";
    String policyType = "";
    // When several tests match, the last assignment wins. A device name containing both Exchange
    // and OneDrive gets the OneDrive policy.
    if (officeProduct || gmail || gdrive) {
      if (deviceElement.getDeviceName().contains("Microsoft Exchange")) {
        policyName = deviceUser.getExchangePolicyName();
        policyType = "Exchange";
      }
      if (deviceElement.getDeviceName().contains("Microsoft SharePoint")) {
        policyName = deviceUser.getSpPolicyName();
        policyType = "Sharepoint";
      }
      if (deviceElement.getDeviceName().contains("Microsoft OneDrive")) {
        policyName = deviceUser.getOneDrivePolicyName();
        policyType = "ODB";
      }
      if (deviceElement.getDeviceType().equalsIgnoreCase(Device.TYPE.GMAIL.getProduct())) {
        policyName = deviceUser.getGmailPolicyName();
        policyType = "Gmail";
      }

      if (deviceElement.getDeviceType().equalsIgnoreCase(Device.TYPE.GOOGLEDRIVE.getProduct())) {
        policyName = deviceUser.getGdrivePolicyName();
        policyType = "Google Drive";
      }

    }

    // Pause path: the batch is marked with the pause action, an audit entry is written, any queued
    // START_BACKUP event is deleted, and 200 is returned. The error code sent is always 1208.
    if (Boolean.parseBoolean(request.getHeader("isPauseBackup"))) {

      logger.debug(actionByUserName + "..entering pause event..." + acctionToUserName);

      String errorCode = PAUSE_BACKUP_ERROR_CODE;

      if (PAUSE_BACKUP_ERROR_CODE.equalsIgnoreCase(errorCode)) {
        errorCode = "1208";
      }

      logger.debug("error code for action ... " + errorCode);
      eventHubManagementService.updateBackupBatchForStopAndPauseBkp(cloudId,
          eventHubElement.getActionToDeviceUUID(), errorCode,
          CPHelperConstant.EVENTHUB_ACTION.PAUSE_BACKUP.toString(), policyName);
      addAuditHistory(cloudName, cl, currentUser, deviceElement,
          CPHelperConstant.EVENTHUB_ACTION.PAUSE_BACKUP.toString(), false);
      eventHubManagementService.deleteEventHubForDeviceUUID(cloudId, deviceElement.getDeviceUUID(),
          START_BACKUP);
      response.setStatus(HttpServletResponse.SC_OK);
      logger.debug("...pause backup... " + eventHubElement.getActionToDeviceUUID());
      return;
    } else if (Boolean.parseBoolean(request.getHeader("isStopBackup"))) {

      // Stop path: the error code sent is always 1209. In multi-tenancy mode the stop goes to the
      // gateway through multiTenancyBackupInitiate, and any non-200 status it set, such as 507,
      // ends the call before cleanup and audit. Otherwise the batch is updated locally.
      String errorCode = STOP_BACKUP_ERROR_CODE;


      logger.debug(actionByUserName + "..entering StopBackup event..." + acctionToUserName);

      if (STOP_BACKUP_ERROR_CODE.equalsIgnoreCase(errorCode)) {
        errorCode = "1209";
      }

      logger.debug(officeProduct + "error code for action ... " + errorCode);
          logger.debug("CPHelperConstant.isMultiTenancy()"
              + registry.get(cloudId).isMultiTenancy());
      if (registry.get(cloudId).isMultiTenancy()) {
      logger.debug("CPHelperConstant.isMultiTenancy() inside");
      multiTenancyBackupInitiate(cloudName,eventHubElement.getActionToDeviceUUID(), false,response, errorCode, cloudId,CloudConfigConstant.propertyValueDBZallaVia);
      if (response.getStatus() != HttpServletResponse.SC_OK) {
        return;
      }
      
      }else {
      eventHubManagementService.updateBackupBatchForStopAndPauseBkp(cloudId,
          eventHubElement.getActionToDeviceUUID(), errorCode,
          CPHelperConstant.EVENTHUB_ACTION.STOP_BACKUP.toString(), policyName);
      }

      // Only for devices named as Office products: the batch is also removed from the OD server
      // under the policy name, and queued START_BACKUP events are purged.
      if (officeProduct) {
        logger.debug(officeProduct + "error code for action1 ... " + policyName);
        eventHubManagementService.deleteBatchFromOdServer(deviceElement.getDeviceUUID(),
            policyName);
        eventHubManagementService.deleteEventHubForDeviceUUID(cloudId,
            deviceElement.getDeviceUUID(), START_BACKUP);
      }

      addAuditHistory(cloudName, cl, currentUser, deviceElement,
          CPHelperConstant.EVENTHUB_ACTION.STOP_BACKUP.toString(), false);
      response.setStatus(HttpServletResponse.SC_OK);
      logger.debug("...stopped backup... " + eventHubElement.getActionToDeviceUUID());
      return;
    }


    logger.debug("... creating event hub....");
    // Template event that is copied for every new action, with the action field set on each copy.
    // OneDrive, Outlook and SharePoint device types start with odStatus STARTED.
    EventHub eventHub = new EventHub();
    eventHub.setActionBy(actionByUserName);
    eventHub.setActionStatus(CPHelperConstant.EVENTHUB_ACTION_STATUS.CREATED.toString());
    eventHub.setActionToUserName(acctionToUserName);
    eventHub.setActionToDeviceUUID(eventHubElement.getActionToDeviceUUID());
    if (Device.TYPE.ONEDRIVE.getProduct().equals(deviceElement.getDeviceType())
        || Device.TYPE.OUTLOOK.getProduct().equals(deviceElement.getDeviceType())
        || Device.TYPE.SHAREPOINT.getProduct().equals(deviceElement.getDeviceType())) {
      eventHub.setOdStatus(EventHub.ODSTATUS.STARTED.toString());
    }

    List<String> actionsFromDb =
        eventHubManagementService.getActionsByUserNameAndAction(cloudId, cloudName, eventHub);
    // A request holding only START_BACKUP while one is already stored gets 417, but processing
    // continues. The diff below drops that START_BACKUP from the additions, so no second start is
    // queued; any other stored actions are still deleted. The action list must be non-null,
    // because it is read here and copied below.
    if (eventHubElement.getActions().size() == 1 && eventHubElement.getActions().contains(START_BACKUP)
        && actionsFromDb.contains(START_BACKUP)) {
      logger.debug("The request for start backup is already queued in Event hub");
      response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
    }
    logger.debug("actions From Db" + actionsFromDb);

    // These are copied into effectively final locals so the forEach lambdas below can capture
    // them. policyNameFinal keeps the first policy choice even though policyName is reassigned
    // afterwards.
    Cloud cloudFinal = cl.getCloud();
    boolean officeProductFinal = officeProduct;
    boolean gmailFinal = gmail;
    boolean gdriveFinal = gdrive;
    String policyNameFinal = policyName;
    // actionsFromDb1 becomes the stored actions to delete and actionsFormReqst the requested
    // actions to add. Example: stored [A, B] and requested [B, C] give C to add and A to delete,
    // and B is left alone.
    List<String> actionsFromDb1 = new ArrayList<>();
    actionsFromDb1.addAll(actionsFromDb);
    List<String> actionsFormReqst = new ArrayList<>(eventHubElement.getActions());

    if (!CollectionUtils.isEmpty(eventHubElement.getActions())) {
      logger.debug("...inside if 1.....");
      actionsFromDb1.removeAll(actionsFormReqst);
      actionsFormReqst.removeAll(actionsFromDb);
      // The policy is chosen again for the active-policy check, whatever the office and Gmail
      // flags say. For Gmail and Google Drive, policyType now takes the Device.TYPE product
      // string.
      policyName = "";
      if (deviceElement.getDeviceName().contains("Microsoft Exchange")) {
        policyName = deviceUser.getExchangePolicyName();
        policyType = "Exchange";
      }
      if (deviceElement.getDeviceName().contains("Microsoft SharePoint")) {
        policyName = deviceUser.getSpPolicyName();
        policyType = "Sharepoint";
      }
      if (deviceElement.getDeviceName().contains("Microsoft OneDrive")) {
        policyName = deviceUser.getOneDrivePolicyName();
        policyType = "ODB";
      }

      if (deviceElement.getDeviceType().equalsIgnoreCase(Device.TYPE.GMAIL.getProduct())) {
        policyName = deviceUser.getGmailPolicyName();
        policyType = Device.TYPE.GMAIL.getProduct();
      }

      if (deviceElement.getDeviceType().equalsIgnoreCase(Device.TYPE.GOOGLEDRIVE.getProduct())) {
        policyName = deviceUser.getGdrivePolicyName();
        policyType = Device.TYPE.GOOGLEDRIVE.getProduct();
      }

      logger.debug(deviceUser.getUserName() + "...user not in active policy... " + policyName
          + "...." + policyType);
      // An existing but inactive Gmail or Google Drive policy answers 403 and stops before any
      // action is added or deleted. A missing policy lets the request through.
      if (policyType.equalsIgnoreCase(GmailBackupPolicy.TYPE.GMAIL.getProductType())
          || policyType.equalsIgnoreCase(GmailBackupPolicy.TYPE.GOOGLEDRIVE.getProductType())) {
        GmailBackupPolicy policy = eventHubManagementService.getGmailBackupPolicy(cloudId,
            cloudName, policyName, policyType);
        if (policy != null) {
          if (!policy.isActive()) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            logger.debug("...user not in active policy... " + policy.getPolicyName());
            return;
          }
        }
      }

      // The office policy lookup runs for every device kind with the chosen name and type. Again,
      // only an existing inactive policy blocks, with 403.
      OfficeBackupPolicy officeBackupPolicy = eventHubManagementService
          .getOfficeBackupPolicyForNameAndType(cloudId, policyName, policyType);
      if (officeBackupPolicy != null) {
        if (!officeBackupPolicy.isActive()) {
          response.setStatus(HttpServletResponse.SC_FORBIDDEN);
          logger.debug("...user not in active policy... " + officeBackupPolicy.getPolicyName());
          return;
        }
      }
      if (officeBackupPolicy == null) {
        logger.debug("... policy null... ");
      } else {
        logger.debug("... policy not null... " + officeBackupPolicy.getPolicyName());
      }

      // Each added action gets its own EventHub copy through BeanUtils.copyProperties. Devices
      // that are not Office, Gmail or Google Drive simply store the action. For those three kinds,
      // only FULL_BACKUP and START_BACKUP trigger work and other actions are not stored. Every
      // added action is still audited.
      actionsFormReqst.forEach(action -> {
        EventHub eventHubObj = new EventHub();
        BeanUtils.copyProperties(eventHub, eventHubObj);
        logger.debug("actions Form Reqst" + actionsFormReqst);
        logger.debug("action:" + action);
        eventHubObj.setAction(action);
        eventHubObj.setDeviceType(deviceElement.getDeviceType());
        if (!officeProductFinal && !gmailFinal && !gdriveFinal) {
          eventHubManagementService.saveAction(cloudId, cloudName, eventHubObj);
        } else if ((officeProductFinal || gmailFinal || gdriveFinal) && ("FULL_BACKUP"
            .equalsIgnoreCase(eventHubObj.getAction())
            || START_BACKUP.equalsIgnoreCase(eventHubObj.getAction()))) {

          boolean isFullBackup = false;
          if ("FULL_BACKUP".equalsIgnoreCase(eventHubObj.getAction())) {
            isFullBackup = true;
          }
          logger.debug(isFullBackup + "...overview1...." + eventHubObj.getAction());
          Device device = deviceManagementService.getDeviceByDeviceUUID(cloudId, "",
              deviceElement.getDeviceUUID());

          DeviceBackupOverView deviceBackupOverView =
              deviceManagementService.getDeviceBkpOverviewForDeviceUUID(cloudId,
                  deviceElement.getDeviceUUID());

          // A start request becomes a full backup when the device has no overview or no
          // first-backup start time.
          if (!isFullBackup && (deviceBackupOverView == null
              || StringUtils.isEmpty(deviceBackupOverView.getFirstBkpStartTime()))) {
            isFullBackup = true;
          }
          logger.debug(isFullBackup + "...overview...."
              + (deviceBackupOverView != null ? deviceBackupOverView.getLastBkpStatus() : null));
          // A device whose last backup status is PAUSED is resumed instead of starting a batch,
          // whichever kind was requested.
          if (deviceBackupOverView != null
              && !StringUtils.isEmpty(deviceBackupOverView.getLastBkpStatus())
              && deviceBackupOverView.getLastBkpStatus().equalsIgnoreCase("PAUSED")) {
            eventHubManagementService.resumeBackup(policyNameFinal, device, cloudFinal);
          } else {
            logger.debug("CPHelperConstant.isMultiTenancy()"
                + registry.get(cloudId).isMultiTenancy());
            // In multi-tenancy mode the start goes to the gateway and no EventHub row is stored;
            // otherwise the action row and a new batch are both saved locally. The gateway call
            // sets the response status itself, so with several devices a later device's outcome
            // replaces an earlier one.
            if (registry.get(cloudId).isMultiTenancy()) {
              multiTenancyBackupInitiate(cloudFinal.getCloudName(),
                  eventHubElement.getActionToDeviceUUID(), isFullBackup,response, null, cloudId,
                  CloudConfigConstant.propertyValueDBZallaVia);
              
            } else {
          	  eventHubManagementService.saveAction(cloudId, cloudName, eventHubObj);
          	  saveBatchDetails(cloudId, policyNameFinal, device, isFullBackup, cloudFinal);
            }
          }
        }
        logger.debug("....Before calling v3....");
        logger.debug("....eventhub...." + officeProductFinal + "......" + eventHubObj.getAction());
        
        addAuditHistory(cloudName, cl, currentUser, deviceElement, action, false);
      });
      // Removed actions are deleted one by one through the shared template, which overwrites its
      // action each time. Only log-type actions are audited, matched by substring: agent logs,
      // historical logs, databases and setup logs.
      actionsFromDb1.forEach(action -> {
          logger.debug("actions From Db1" + actionsFromDb1);
        eventHub.setAction(action);
        eventHubManagementService.deleteAction(cloudId, cloudName, eventHub);
        if (action.contains(CPHelperConstant.EVENTHUB_ACTION.PULL_AGENTLOGS.toString())
            || action.contains(CPHelperConstant.EVENTHUB_ACTION.PULL_HISTORICAL_LOGS.toString())
            || action.contains(CPHelperConstant.EVENTHUB_ACTION.DATABASES.toString())
            || action.contains(CPHelperConstant.EVENTHUB_ACTION.SETUP_LOGS.toString())) {
          addAuditHistory(cloudName, cl, currentUser, deviceElement, action, true);
        }
      });

    } else {
      // Empty request list: every stored action for the device is deleted. Each log-type action
      // that was stored gets a disable audit entry. If none was stored, the removal is audited as
      // a backup cancellation, even when nothing was stored at all.
      logger.debug("...inside else 1....." + actionsFromDb);
      eventHubManagementService.deleteAllActionByDeviceUUID(cloudId, eventHub);
      boolean isCancelBackup = true;

      if (actionsFromDb.contains(CPHelperConstant.EVENTHUB_ACTION.PULL_AGENTLOGS.toString())) {
        addAuditHistory(cloudName, cl, currentUser, deviceElement, "PULL_AGENTLOGS", true);
        isCancelBackup = false;
      }
      if (actionsFromDb.contains(CPHelperConstant.EVENTHUB_ACTION.PULL_HISTORICAL_LOGS.toString())) {
        addAuditHistory(cloudName, cl, currentUser, deviceElement, "PULL_HISTORICAL_LOGS", true);
        isCancelBackup = false;
      }
      if (actionsFromDb.contains(CPHelperConstant.EVENTHUB_ACTION.DATABASES.toString())) {
        addAuditHistory(cloudName, cl, currentUser, deviceElement, "DATABASES", true);
        isCancelBackup = false;
      }
      if (actionsFromDb.contains(CPHelperConstant.EVENTHUB_ACTION.SETUP_LOGS.toString())) {
        addAuditHistory(cloudName, cl, currentUser, deviceElement, "SETUP_LOGS", true);
        isCancelBackup = false;
      }
      if (isCancelBackup) {
        addAuditHistory(cloudName, cl, currentUser, deviceElement,
            CPHelperConstant.EVENTHUB_ACTION.CANCEL_BACKUP.toString(), true);
      }
    }
  }

  /**
   * Looks up device info and owner for each target and hands each device to updateEventsByDevice.
   * A single UUID's info is used directly. For a list, each UUID is processed in order and unknown
   * ones are skipped. The shared request element's actionToDeviceUUID is set to the current UUID,
   * because the per-device logic reads it from there. All devices share one response, so a status
   * set for one device stays unless a later device sets another.
   */
  private void updateEvents(String cloudName1, EventHubElement eventHubElement,
      HttpServletRequest request, HttpServletResponse response, String cloudName,
      CloudLicenseTo cl, int cloudId, User currentUser, String actionByUserName) {
    if (!StringUtils.isEmpty(eventHubElement.getActionToDeviceUUID())) {
      DeviceElement deviceElement = deviceManagementService.getDeviceInfo(cloudId, cloudName,
          eventHubElement.getActionToDeviceUUID());
      String acctionToUserName = deviceElement.getUserName();
      logger.debug("..... device type..... " + deviceElement.getDeviceType());
      updateEventsByDevice(cloudName1, eventHubElement, request, response, cl, cloudId, currentUser,
          actionByUserName, deviceElement, acctionToUserName);
    } else {
      for (String deviceUUID : eventHubElement.getActionToDeviceUUIDs()) {
        logger.debug(".....deviceUUID........" + deviceUUID);
        DeviceElement deviceElement =
            deviceManagementService.getDeviceInfo(cloudId, cloudName, deviceUUID);
        if (deviceElement != null) {
          String acctionToUserName = deviceElement.getUserName();
          logger.debug("..... acctionToUserName..... " + acctionToUserName);
          eventHubElement.setActionToDeviceUUID(deviceUUID);
          updateEventsByDevice(cloudName1, eventHubElement, request, response, cl, cloudId,
              currentUser, actionByUserName, deviceElement, acctionToUserName);
        } else {
          logger.debug("..................Device is null............");
        }
      }
    }
  }
  /**
   * Stops restores for the comma-separated deviceUUIDs header; the reply is 406 when the header is
   * absent. The entry "Global Search (Microsoft Exchange)" is looked up as a batch: its restore
   * events are deleted and the batch is marked with 1207. Other entries are looked up as devices.
   * Devices with an empty type, OneDrive, Outlook, Backup and SharePoint have restore events
   * deleted by UUID, the batch updated with 1207 and an audit entry written. Other entries are
   * skipped, and the reply is 200 either way.
   */
  @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/restore/stop", method = RequestMethod.POST)
  public void createRestoreActions(@PathVariable("cloudName") String cloudName,
      HttpServletRequest request, HttpServletResponse response) {

    logger.debug(
        "calling versions/{versionNumber}/clouds/{cloudName}/restore/stop...  to edit action");
    try {

      CloudLicenseTo cl = licenseService.validateLicense(cloudName);

      if (!checkLicense(cl, response)) {
        return;
      }
      cloudName = cl.getCloud().getCloudName();
      int cloudId = cl.getCloud().getCloudId();

      User currentUser = new User();

      String token = request.getHeader("token");
      String userName = request.getHeader("userName");

      if (StringUtils.isNotEmpty(userName)) {
        userName = decodeBase64UTFString(userName);
      }

      if (!performAuthorization(cloudId, cloudName, token, currentUser, response, userName)) {
        return;
      }


      // The header holds raw UUIDs separated by commas, with no decoding.
      String deviceUUIDsList = request.getHeader("deviceUUIDs");
      if (StringUtils.isEmpty(deviceUUIDsList)) {
        response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
        logger.error("...invalid device.....");
        return;
      }


      String actionByUserName = authorizationService1.getTokenDetailsForToken(cloudId, cloudName,
          token).getUser().getUserName();

      // Splitting keeps any spaces around entries, so " X" is looked up as written.
      String[] deviceUUIDs = deviceUUIDsList.split(",");
      for (String deviceUUID : deviceUUIDs) {
        logger.debug("....deviceUUID stop.........." + deviceUUID);
        DeviceElement deviceElement = null;
        // A Global Search entry with no matching batch is skipped without an audit entry.
        if (deviceUUID.equals("Global Search (Microsoft Exchange)")) {
          BackupBatch backupBatch = eventHubManagementService.getBackupBatch(cloudId, deviceUUID);
          if (backupBatch != null) {
            eventHubManagementService.deleteRestoreEventsByBatchId(cloudId,
                backupBatch.getId().toString());
            eventHubManagementService.updateBackupBatchForStopRestore(cloudId,
                "Global Search (Microsoft Exchange)", STOP_BACKUP_ERROR_CODE);
            String actionname = null;
            actionname = "Stop restore";
            auditHistoryService.saveStatisticToDatabase(cl.getCloud().getCloudId(), cloudName,
                "requested " + actionname, actionByUserName,
                "asset name:Global Search (Microsoft Exchange)",
                "Portal", System.currentTimeMillis(),PCActionTypes.STOP_RESTORE.getActionTypeValue());
          }
        } else {
          deviceElement = deviceManagementService.getDeviceInfo(cloudId, cloudName, deviceUUID);
          if (deviceElement == null) {
            logger.debug("..................Device is null............");
            continue;
          }

          String actionname = null;
          actionname = "Stop restore";
          // These audit entries name both the asset and its owner; the SharePoint branch below
          // names only the site.
          if (StringUtils.isEmpty(deviceElement.getDeviceType())
              || deviceElement.getDeviceType().equalsIgnoreCase(Device.TYPE.ONEDRIVE.getProduct())
              || deviceElement.getDeviceType().equalsIgnoreCase(Device.TYPE.OUTLOOK.getProduct())
              || deviceElement.getDeviceType().equalsIgnoreCase(Device.TYPE.BACKUP.getProduct())) {
            eventHubManagementService.deleteRestoreEventsByUUID(cloudId, deviceUUID);
            eventHubManagementService.updateBackupBatchForStopRestore(cloudId, deviceUUID,
                STOP_BACKUP_ERROR_CODE);

            auditHistoryService.saveStatisticToDatabase(cl.getCloud().getCloudId(), cloudName,
                "requested " + actionname, actionByUserName,
                "asset name:" + deviceElement.getDeviceName() + ", user Name:"
                    + deviceElement.getUserName(),
                "Portal", System.currentTimeMillis(),PCActionTypes.STOP_RESTORE.getActionTypeValue());
          } else if (deviceElement.getDeviceType()
              .equalsIgnoreCase(Device.TYPE.SHAREPOINT.getProduct())) {
            eventHubManagementService.deleteRestoreEventsByUUID(cloudId, deviceUUID);
            eventHubManagementService.updateBackupBatchForStopRestore(cloudId, deviceUUID,
                STOP_BACKUP_ERROR_CODE);

            auditHistoryService.saveStatisticToDatabase(cl.getCloud().getCloudId(), cloudName,
                "requested " + actionname, actionByUserName,
                "site name:" + deviceElement.getDeviceName(), "Portal",
                System.currentTimeMillis(),PCActionTypes.STOP_RESTORE.getActionTypeValue());
          }
        }
      }

      response.setStatus(HttpServletResponse.SC_OK);

    } catch (Exception e) {
      logger.trace(EXCEPTION + e);
      logger.error("exception e={}", e);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Passes the productType and status headers and the authorized user's name to
   * stopCapacitySavings, then replies 200.
   */
  @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/cp/stop", method = RequestMethod.POST)
  public void cpStop(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
      HttpServletResponse response) {

    logger.debug("calling versions/{versionNumber}/clouds/{cloudName}/cp/stop...."
        + request.getHeader("productType") + "...." + request.getHeader("status"));
    try {

      CloudLicenseTo cl = licenseService.validateLicense(cloudName);

      if (!checkLicense(cl, response)) {
        return;
      }
      cloudName = cl.getCloud().getCloudName();
      int cloudId = cl.getCloud().getCloudId();

      User currentUser = new User();

      String token = request.getHeader("token");
      String userName = request.getHeader("userName");

      if (StringUtils.isNotEmpty(userName)) {
        userName = decodeBase64UTFString(userName);
      }

      if (!performAuthorization(cloudId, cloudName, token, currentUser, response, userName)) {
        return;
      }


      String productType = request.getHeader("productType");

      // The result of this token-details lookup is discarded. The only effect visible here is an
      // exception, which ends with 500.
      authorizationService1.getTokenDetailsForToken(cloudId, cloudName, token).getUser()
          .getUserName();

      logger.debug("....deviceUUID stop.........." + productType);

      deviceManagementService.stopCapacitySavings(cloudId, productType,
          request.getHeader("status"), currentUser.getUserName());
      response.setStatus(HttpServletResponse.SC_OK);
    } catch (Exception e) {
      logger.trace(EXCEPTION + e);
      logger.error("exception e={}", e);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Public pass-through to the service. The start-backup caller in this controller ignores the
   * returned string.
   */
  public String saveBatchDetails(int cloudId, String policyName, Device device,
      boolean isFullBackup, Cloud cloudFinal) {
    return eventHubManagementService.saveBatchDetails(cloudId, policyName, device, isFullBackup,
        cloudFinal);

  }
  
  /**
   * Sends a backup start or stop for one device to the API gateway. Credentials and the gateway
   * URL come from the cloud's ApiGateWayProperties and are exchanged for a token through a
   * CachedTokenGenerator wrapped around a new AzureTokenGenerator on each call. The outcome is
   * reported only through the response status: 200 on success, 507 when the gateway exception
   * carries that status, otherwise 500. Nothing is thrown, so callers must read the status.
   * errorCode is null for starts and 1209 for stops.
   */
  public void multiTenancyBackupInitiate(String cloudName,String deviceUUID, Boolean isFullBackup,HttpServletResponse response, String errorCode,int cloudId,String hostName) {
	  try {
		  logger.debug("multiTenancyBackupInitiate--->inside");
		  logger.debug("multiTenancyBackupInitiate--->inside"+isFullBackup);
		  AzureTokenGenerator tokenGenerator = new AzureTokenGenerator();
		  CachedTokenGenerator cachedTokenGenerator = new CachedTokenGenerator(tokenGenerator);
		  ApiGateWayProperties apiGateWayProperties = eventHubManagementService.getApiGateWayProperties(cloudId);
      
		  String clientId = apiGateWayProperties.getClientId();
		  String clientSecret = apiGateWayProperties.getClientSecret();
		  String scope = apiGateWayProperties.getScope();
		  String tenantId = apiGateWayProperties.getTenantId();
		  String baseUrl = apiGateWayProperties.getGateWayUrl();
		  String token = cachedTokenGenerator.getToken(clientId, clientSecret, scope, tenantId);
      
		  BackupEvent requestDTO = new BackupEvent();
		  requestDTO.setDeviceUUID(deviceUUID);
		  requestDTO.setIsFullBackup(isFullBackup);
		  requestDTO.setCloudName(cloudName);
		  requestDTO.setHostName(hostName);
		  requestDTO.setErrorCode(errorCode);
		  requestDTO.setCloudId(cloudId);

      logger.debug("clientId" + clientId);
      logger.debug("scope" + scope);
      logger.debug("tenantId" + tenantId);
      logger.debug("requestDTOgetIsFullBackup" + requestDTO.getDeviceUUID());
      logger.debug("requestDTOgetIsFullBackup" + requestDTO.getCloudName());
      logger.debug("requestDTOgetIsFullBackup" + requestDTO.getErrorCode());
      backupService.initiateBackup(token, requestDTO, baseUrl);
      response.setStatus(HttpServletResponse.SC_OK);
	  } catch (UnifiedParacloudException e) {
    	    logger.error("UnifiedParacloudException during backup initiation: code={} message={}", e.getErrorCode(), e.getMessage());
    	    if (e.getStatusCode() == SC_INSUFFICIENT_ASSET_STORAGE_CODE) {
    	        response.setStatus(SC_INSUFFICIENT_ASSET_STORAGE_CODE);
    	        logger.error("Storage limit reached - responding with 507");
    	    } else {
    	        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    	    }
    	} catch (Exception e) {
    	    logger.error("Exception during backup initiation: {}", e.getMessage(), e);
    	    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    	}
  }
  
  /**
   * Forwards a retrieval (a restore, a download or a PST export) to the gateway, audits it and,
   * for a successful restore, mails a notification. The userName comes from the request body, is
   * decoded only for authorization, and is then replaced by the token owner's name for audit and
   * mail. Encoded folder and file paths are decoded in place before forwarding, so the gateway and
   * the audit see plain paths. The gateway's response is returned as it is, and audit entries are
   * written whatever its status.
   */
  @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/retrieve", method = RequestMethod.POST)
  public ResponseEntity<String> restore(@RequestBody RestoreEventDto restoreEventDto,
      HttpServletRequest request,HttpServletResponse response, @PathVariable("cloudName") String cloudName) {
	  try {	    
	      logger.debug("start of calling restoreEventDto");
	      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
	      if (!checkLicense(cl, response)) {
	        return null;
	      }
	      
	      cloudName = cl.getCloud().getCloudName();
	      int cloudId = cl.getCloud().getCloudId();
        // The cloud id and host name are stamped on the DTO before it is sent, replacing whatever
        // the client supplied.
        restoreEventDto.setCloudId(cloudId);
        restoreEventDto.setHostName(CloudConfigConstant.propertyValueDBZallaVia);
      String tokenHeader = request.getHeader("token");
      // Unlike the other handlers, the user name is taken from the body rather than from a header.
      String userName = restoreEventDto.getUserName();
      if (StringUtils.isNotEmpty(userName)) {
        userName = decodeBase64UTFString(userName);
      }
      if (!performAuthorization(cloudId, cloudName, tokenHeader, response, userName)) {
        return null;
      }
      userName = authorizationService1.getTokenDetailsForToken(cloudId, cloudName,
          tokenHeader).getUser().getUserName();

      AzureTokenGenerator tokenGenerator = new AzureTokenGenerator();
      CachedTokenGenerator cachedTokenGenerator = new CachedTokenGenerator(tokenGenerator);
      ApiGateWayProperties apiGateWayProperties = eventHubManagementService.getApiGateWayProperties(cloudId);

      String clientId = apiGateWayProperties.getClientId();
      String clientSecret = apiGateWayProperties.getClientSecret();
      String scope = apiGateWayProperties.getScope();
      String tenantId = apiGateWayProperties.getTenantId();
      String baseUrl = apiGateWayProperties.getGateWayUrl();
      String token = cachedTokenGenerator.getToken(clientId, clientSecret, scope, tenantId);
      
      RestoreService restoreService = new RestoreServiceImpl();
      String folderPath = null;    
      String fileCompletePath = null; 
      
      if (restoreEventDto != null) {
          if (restoreEventDto.getFolderPath() != null) {
        	  folderPath = decodeBase64UTFString(restoreEventDto.getFolderPath());
        	  restoreEventDto.setFolderPath(folderPath);
          }
          if (restoreEventDto.getFileElement() != null && restoreEventDto.getFileElement().getFileCompletePath() != null) {
        	  fileCompletePath = decodeBase64UTFString(restoreEventDto.getFileElement().getFileCompletePath());
        	  restoreEventDto.getFileElement().setFileCompletePath(fileCompletePath);
          }
      }
      ResponseEntity<String> backupResponse = restoreService.initiateRestore(token, restoreEventDto, baseUrl);
      String restoreBatchId = null;
      // The response body is taken as the restore batch id only on a 2xx. Otherwise it stays null
      // and the RESTORE audit shows "[BatchId: null]".
      if (backupResponse != null && backupResponse.getStatusCode().is2xxSuccessful()) {
          restoreBatchId = backupResponse.getBody();
          logger.info("Restore initiated with restoreBatchId: {}", restoreBatchId);
      }
      logger.info("----Setting audit------");
      Device sourceDevice = null;
      Device destinationDevice = null;

      sourceDevice = deviceManagementService.getDeviceProperties(cloudId, cloudName, restoreEventDto.getDeviceID());

      // A null restore type makes the switch below throw, which ends in 500 with no audit.
      RetrievalFormat restoreType = restoreEventDto.getRestoreType();

      // PST exports have no destination device
      if (restoreType != RetrievalFormat.FOLDER_PST && restoreType != RetrievalFormat.EML_PST) {
          destinationDevice = deviceManagementService.getDeviceProperties(cloudId, cloudName, restoreEventDto.getDestination());
      }

      // Set action details
      String actionOnUser = constructActionOnUser(sourceDevice, destinationDevice, restoreEventDto);
      // Download audits prefer the decoded file path and fall back to the folder path.
      String filePath = (restoreEventDto.getFileElement() != null && restoreEventDto.getFileElement().getFileCompletePath() != null)
              ? restoreEventDto.getFileElement().getFileCompletePath()
              : restoreEventDto.getFolderPath();

      // EML, small-file, large-file and folder downloads are saved through saveAuditHistory with
      // type 11. PST exports go through the statistics service with type 92. A restore uses
      // START_RESTORE with the batch id appended, for example "initiated in-place restore for
      // [BatchId: 42]". SEARCH_PST is recorded with the same text as EML_PST. A null source device
      // makes the download cases throw.
      switch (restoreType) {
      case EML:
          logger.info("----Setting audit: Downloaded eml");
          // The EML file name falls back to "download.eml" and is used only when the file path is
          // empty.
          String fileName = (restoreEventDto.getDestinationPath() != null) ? restoreEventDto.getDestinationPath() : "download.eml";
          saveAuditHistory(userName, "Downloaded eml", 11, filePath, fileName, sourceDevice.getDeviceName(), cloudId);
          break;
      case FOLDER_PST:
          logger.info("----Setting audit: Exported PST");
          auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "exported pst for", userName,
                  actionOnUser, "Portal", System.currentTimeMillis(), 92);
          break;
      case EML_PST:
          logger.info("----Setting audit: Exported EML PST");
          auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "exported eml pst for", userName,
                  actionOnUser, "Portal", System.currentTimeMillis(), 92);
          break;
      case SEARCH_PST:
          logger.info("----Setting audit: Exported EML PST");
          auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "exported eml pst for", userName,
                  actionOnUser, "Portal", System.currentTimeMillis(), 92);
          break;
      case RESTORE:
          logger.info("----Setting audit: RESTORE");
          String action = restoreEventDto.isInPlaceRestore() ? "initiated in-place restore for" : "initiated restore for";
          String actionWithrestoreBatchId = action + " [BatchId: " + restoreBatchId + "]";
          auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, actionWithrestoreBatchId, userName,
                  actionOnUser, "Portal", System.currentTimeMillis(), PCActionTypes.START_RESTORE.getActionTypeValue());
          break;
      case SMALL_FILE:
      case LARGE_FILE:
          logger.info("----Setting audit: Downloaded Small/Large item");
          saveAuditHistory(userName, "Downloaded Item", 11, restoreEventDto.getFolderPath(),
                  restoreEventDto.getDestination(), sourceDevice.getDeviceName(), cloudId);
          break;
      case FOLDER:
          logger.info("----Setting audit: Downloaded Folder");
          saveAuditHistory(userName, "Downloaded Folder", 11, restoreEventDto.getFolderPath(),
                  restoreEventDto.getDestination(), sourceDevice.getDeviceName(), cloudId);
          break;
      default:
          logger.warn("Unhandled restore type: " + restoreType);
          break;
      }

      logger.debug("end of calling restoreEventDto");
      logger.debug("end of calling restoreEventDto"+backupResponse);
      // Only an exact 200 for a RESTORE sends the initiated mail. A null gateway response throws
      // here and yields 500.
      if(backupResponse.getStatusCodeValue() == 200) {
    	  logger.debug("end of calling restoreEventDto111111111"+String.valueOf(restoreEventDto.getRestoreType()));
    	  if(restoreType == RetrievalFormat.RESTORE) {
    		  sendEmailNotifierForRestore(cl.getCloud(),cloudId,cloudName,restoreEventDto,"restore-initiated",userName);  		  
    	  }
      }
      return backupResponse;
	  } catch (Exception e) {
		  e.printStackTrace();
		  logger.trace(EXCEPTION + e);
		  logger.error(EXCEPTION + e.getMessage());
		  response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	  }
	  return null;
  }
  
  /**
   * Overload for gateway retrieval DTOs. A missing destination prints "{Destination - [N/A]}". The
   * source path prefers the file path, then the folder path, then All Drives, and a null
   * destination path prints N/A. Only the versions, in-place and deleted-file flags are listed,
   * plus the before-date when non-zero. A null source device throws at the first append, and the
   * empty text is returned after logging.
   */
  private String constructActionOnUser(Device sourceDevice, Device destinationDevice, RestoreEventDto restoreEventDto) {
	    StringBuilder stringBuilder = new StringBuilder();
	    try {
	        // Source Information
	        stringBuilder.append("{Source - [User: ").append(sourceDevice.getUserName()).append("] ")
	                     .append("[Asset Name: ").append(sourceDevice.getDeviceName()).append("]} ");

	        // Destination Information
	        if (destinationDevice != null) {
	            stringBuilder.append("{Destination - [User: ").append(destinationDevice.getUserName()).append("] ")
	                         .append("[Asset Name: ").append(destinationDevice.getDeviceName()).append("]} ");
	        } else {
	            stringBuilder.append("{Destination - [N/A]} ");
	        }

	        // Restore Source Path
	        stringBuilder.append("{Restore Source Path: ");
	        if (restoreEventDto.getFileElement() != null && restoreEventDto.getFileElement().getFileCompletePath() != null && !restoreEventDto.getFileElement().getFileCompletePath().isEmpty()) {
	            stringBuilder.append(restoreEventDto.getFileElement().getFileCompletePath());
	        } else if (restoreEventDto.getFolderPath() != null && !restoreEventDto.getFolderPath().isEmpty()) {
	            stringBuilder.append(restoreEventDto.getFolderPath());
	        } else {
	            stringBuilder.append("All Drives");
	        }
	        stringBuilder.append("} ");

	        // Restore Destination Path (Only if not in-place)
	        if (!restoreEventDto.isInPlaceRestore()) {
	            stringBuilder.append("{Restore Destination Path: ")
	                         .append(restoreEventDto.getDestinationPath() != null ? restoreEventDto.getDestinationPath() : "N/A")
	                         .append("} ");
	        }

	        // Restore Properties
	        stringBuilder.append("{Properties: ");
	        stringBuilder.append("[Restore all Versions: ").append(restoreEventDto.isRestoreAllVersions()).append("] ");
	        stringBuilder.append("[In place Restore: ").append(restoreEventDto.isInPlaceRestore()).append("] ");
	        stringBuilder.append("[Restore Deleted Files: ").append(restoreEventDto.isIncludeDeletedFiles()).append("] ");

	        if (restoreEventDto.getRestoreDataBefore() != 0) {
	            Date date = new Date(restoreEventDto.getRestoreDataBefore());
	            stringBuilder.append("[Restore Before: ").append(date).append("]");
	        }
	        stringBuilder.append("}");
	        
	    } catch (Exception e) {
	        logger.error("Failed to construct Audit History" + e.getMessage());
	    }
	    return stringBuilder.toString();
	 }

  /**
   * Writes a download audit directly through the DAO, and only when userName is non-empty. The
   * object text uses the file path unless it is empty or starts with "null", in which case it
   * falls back to the file name. Example: path Inbox/a.eml on asset X gives "Inbox/a.eml for asset
   * name : X". The asset name is also passed to saveAudit as its second argument.
   */
  private void saveAuditHistory(String userName, String action, int actionType, String filePath, String fileName, String assetName, int cloudId) {
      if (!StringUtils.isEmpty(userName)) {
          AuditHistory auditHistory = new AuditHistory();
          auditHistory.setAction(action);
          auditHistory.setActionByUserName(userName);

          if (!StringUtils.isEmpty(filePath) && !filePath.startsWith("null")) {
              auditHistory.setActionOnObject(filePath + " for asset name : " + assetName);
          } else {
              auditHistory.setActionOnObject(fileName + " for asset name : " + assetName);
          }

          auditHistory.setActionType(actionType);
          auditHistory.setActionUsingObject("Portal");
          auditHistory.setTimestamp(System.currentTimeMillis());
          logger.debug("Action type" + auditHistory.getActionType());
          auditHistoryDao.saveAudit(cloudId, assetName, auditHistory);
      }
  }

  /**
   * Fetches an EML download for the given id from the gateway and returns its response entity.
   * Failures come back as entities rather than as a status on the response: 403 for a license
   * failure, 401 for an authorization failure, 404 when the gateway raises
   * HttpClientErrorException.NotFound, and 500 otherwise.
   */
  @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/retrieve/eml/download/{id}", method = RequestMethod.GET)
  public ResponseEntity<String> singnedUrlEml(@PathVariable("id") String id, HttpServletRequest request,HttpServletResponse response, @PathVariable("cloudName") String cloudName) {
      try {
          logger.debug("start of calling singnedUrl" + id);
          CloudLicenseTo cl = licenseService.validateLicense(cloudName);
          if (!checkLicense(cl, response)) {
              return ResponseEntity.status(HttpServletResponse.SC_FORBIDDEN).body("License validation failed");
          }

          cloudName = cl.getCloud().getCloudName();
          int cloudId = cl.getCloud().getCloudId();
          String tokenHeader = request.getHeader("token");
          String userName = request.getHeader("userName");
          if (StringUtils.isNotEmpty(userName)) {
              userName = decodeBase64UTFString(userName);
          }

          if (!performAuthorization(cloudId, cloudName, tokenHeader, response, userName)) {
              return ResponseEntity.status(HttpServletResponse.SC_UNAUTHORIZED).body("Authorization failed");
          }

          AzureTokenGenerator tokenGenerator = new AzureTokenGenerator();
          CachedTokenGenerator cachedTokenGenerator = new CachedTokenGenerator(tokenGenerator);
          ApiGateWayProperties apiGateWayProperties = eventHubManagementService.getApiGateWayProperties(cloudId);

          String clientId = apiGateWayProperties.getClientId();
          String clientSecret = apiGateWayProperties.getClientSecret();
          String scope = apiGateWayProperties.getScope();
          String tenantId = apiGateWayProperties.getTenantId();
          String baseUrl = apiGateWayProperties.getGateWayUrl();
          String token = cachedTokenGenerator.getToken(clientId, clientSecret, scope, tenantId);

          RestoreService restoreService = new RestoreServiceImpl();
          return restoreService.downloadEml(token, id, baseUrl);
      } catch (HttpClientErrorException.NotFound ex) {
          logger.warn("Signed URL not found for ID: {}", id);
          return ResponseEntity.status(HttpServletResponse.SC_NOT_FOUND).body("Signed URL not found for ID: " + id);
      } catch (Exception e) {
          logger.error("Unexpected error: {}", e.getMessage(), e);
          return ResponseEntity.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).body("Internal server error");
      }
  }

  /**
   * Lists PST download entries for a user. The path userName is decoded only for authorization;
   * downloadPst receives the value as received, together with the canonical cloud name. Failures
   * return null with a status on the response.
   */
  @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/retrieve/pst/download/{userName}", method = RequestMethod.GET)
  public List<SignedUrlDTO> singnedUrlPst(@PathVariable("userName") String userName, HttpServletRequest request,HttpServletResponse response, @PathVariable("cloudName") String cloudName) {
	  try {
		  logger.debug("start of calling singnedUrl");
		  CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		  if (!checkLicense(cl, response)) {
			  return null;
		  }
      
		  cloudName = cl.getCloud().getCloudName();
		  int cloudId = cl.getCloud().getCloudId();
		  String tokenHeader = request.getHeader("token");
		  String decodeUserName = userName;
		  if (StringUtils.isNotEmpty(decodeUserName)) {
			  decodeUserName = decodeBase64UTFString(decodeUserName);
		  }
		  if (!performAuthorization(cloudId, cloudName, tokenHeader, response, decodeUserName)) {
			  return null;
		  }
		  AzureTokenGenerator tokenGenerator = new AzureTokenGenerator();
		  CachedTokenGenerator cachedTokenGenerator = new CachedTokenGenerator(tokenGenerator);
		  ApiGateWayProperties apiGateWayProperties = eventHubManagementService.getApiGateWayProperties(cloudId);

		  String clientId = apiGateWayProperties.getClientId();
		  String clientSecret = apiGateWayProperties.getClientSecret();
		  String scope = apiGateWayProperties.getScope();
		  String tenantId = apiGateWayProperties.getTenantId();
		  String baseUrl = apiGateWayProperties.getGateWayUrl();
		  String token = cachedTokenGenerator.getToken(clientId, clientSecret, scope, tenantId);
      
		  RestoreService restoreService = new RestoreServiceImpl();
		  // The encoded path value goes to the gateway here, not decodeUserName.
		  List<SignedUrlDTO> backupResponse = restoreService.downloadPst(token, userName, baseUrl,cloudName);
		  logger.debug("end of calling singnedUrl" + backupResponse);
		  logger.debug("end of calling singnedUrl" + userName);
		  return backupResponse;
	  } catch (Exception e) {
		  e.printStackTrace();
		  logger.trace(EXCEPTION + e);
		  logger.error(EXCEPTION + e.getMessage());
		  response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	  }
	  return null;
  }
  
  /**
   * Returns the mail folders the gateway reports for the request, after stamping the canonical
   * cloud name, host name and cloud id onto the request DTO. Failures return null with 500.
   */
  @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/retrieve/folders", method = RequestMethod.POST)
  public ResponseEntity<List<DriveFolderResponseDTO>> getMailFolders(@RequestBody DriveFolderRequestDTO requestDTO,
      HttpServletRequest request, HttpServletResponse response, @PathVariable("cloudName") String cloudName) {
	  try {
		  logger.debug("start of calling singnedUrl");
		  CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		  if (!checkLicense(cl, response)) {
			  return null;
		  }
      
		  cloudName = cl.getCloud().getCloudName();
		  int cloudId = cl.getCloud().getCloudId();
		  User currentUser = new User();
		  String tokenHeader = request.getHeader("token");
		  String userName = request.getHeader("userName");
		  if (StringUtils.isNotEmpty(userName)) {
			  userName = decodeBase64UTFString(userName);
		  }
		  if (!performAuthorization(cloudId, cloudName, tokenHeader, currentUser, response, userName)) {
			  return null;
		  }
		  requestDTO.setCloudName(cloudName);
		  requestDTO.setHostName(CloudConfigConstant.propertyValueDBZallaVia);
		  requestDTO.setCloudId(cloudId);
		  AzureTokenGenerator tokenGenerator = new AzureTokenGenerator();
		  CachedTokenGenerator cachedTokenGenerator = new CachedTokenGenerator(tokenGenerator);
		  ApiGateWayProperties apiGateWayProperties = eventHubManagementService.getApiGateWayProperties(cloudId);

		  String clientId = apiGateWayProperties.getClientId();
		  String clientSecret = apiGateWayProperties.getClientSecret();
		  String scope = apiGateWayProperties.getScope();
		  String tenantId = apiGateWayProperties.getTenantId();
		  String baseUrl = apiGateWayProperties.getGateWayUrl();
		  String token = cachedTokenGenerator.getToken(clientId, clientSecret, scope, tenantId);
      
		  RestoreService restoreService = new RestoreServiceImpl();
		  List<DriveFolderResponseDTO> labels = restoreService.getMailFolders(token, requestDTO, baseUrl);
		  logger.debug("end of calling singnedUrl" + labels);
		  return ResponseEntity.ok(labels);
	  } catch (Exception e) {
		  e.printStackTrace();
		  logger.trace(EXCEPTION + e);
		  logger.error(EXCEPTION + e.getMessage());
		  response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	  }
	  return null;
  }


    /**
     * Sends the restore-initiated mail to the source device's owner, with notifyAllAdmins set. The
     * source device comes from getDeviceID and the destination from getDestinationId, not the
     * getDestination value used for auditing. Any failure, including a missing device or user, is
     * logged and swallowed, so the restore response is unaffected. Counts, sizes, status and end
     * time stay at their defaults, so the mail carries an empty end time and status.
     */
    private void sendEmailNotifierForRestore(Cloud cloud,int cloudId,String cloudName,RestoreEventDto restoreEventDto,String action,String actionBy) {
        try {
            String sourceDeviceUUID = restoreEventDto.getDeviceID();
            Device sourceDevice = deviceManagementService.getDeviceByDeviceUUID(cloudId, cloudName, sourceDeviceUUID);
            UserElement user = userManagementService.getUserByUserName(cloud, sourceDevice.getUserName());
            String destinationDeviceUUID = restoreEventDto.getDestinationId();
            Device destinationDevice = deviceManagementService.getDeviceByDeviceUUID(cloudId, cloudName, destinationDeviceUUID);
            String emailId = user.getEmailId();
            // The recipient's user name is the source device owner, and the email address comes
            // from that owner's user record.
            String actionOn = sourceDevice.getUserName();
            NotifierEmailBodyElement notifierEmailBodyElement = new NotifierEmailBodyElement();
            notifierEmailBodyElement.setDeviceName(destinationDevice.getDeviceName());
            notifierEmailBodyElement.setRestoreFolder(restoreEventDto.getFolderPath());
            notifierEmailBodyElement.setBatchStartTimestamp(System.currentTimeMillis());
            notifierEmailBodyElement.setNotifyAllAdmins(true);
            notifierEmailBodyElement.setCloudId(cloudId);
            notifierEmailBodyElement.setCloudName(cloudName);
            notifierEmailBodyElement.setUserName(actionBy);
            notifierEmailBodyElement.setRestoreDeviceName(sourceDevice.getDeviceName());
            sendEmail(cloud, action, actionOn, actionBy, emailId, notifierEmailBodyElement, sourceDevice.getDeviceUUID());
        } catch (BaseException e) {
            logger.error("Base Exception.." + e.getMessage());
            logger.error("Base Exception.." + e);
        } catch (Exception e) {
            logger.error(" Exception.." + e.getMessage());
            logger.error(" Exception.." + e);
        }
    }
  
	/**
	 * Copies the body element onto EmailProps for one recipient, the owner named by actionOn.
	 * bodyData carries the source device name and fileName the restore folder. Times are formatted
	 * and given an offset suffix. Mail errors are logged, not raised.
	 */
	private void sendEmail(Cloud cloud, String action, String actionOn, String actionBy, String emailId,
			NotifierEmailBodyElement bodyElement, String deviceUUID) {

		EmailProps email = new EmailProps();
		email.setCloudName(cloud.getCloudName());
		List<EmailRecipent> emailRecipents = new ArrayList<>();
		email.setAction(action);
		email.setActionBy(actionBy);
		email.setActionOn(actionOn);
		email.setDeviceUUID(deviceUUID);
		email.setDeviceName(bodyElement.getDeviceName());
		email.setBodyData(bodyElement.getRestoreDeviceName());
		email.setFileName(bodyElement.getRestoreFolder());
		email.setToAdmins(bodyElement.isNotifyAllAdmins());
		email.setUserName(bodyElement.getUserName());
		email.setNoOfFilesRestored(bodyElement.getNoOfFilesBackedUp());
		email.setRestoreSize(bodyElement.getRestoreSize());
		if (StringUtils.isNotEmpty(bodyElement.getRestoreStatus())) {
			email.setRestoreStatus(bodyElement.getRestoreStatus().toLowerCase());
		} else {
			email.setRestoreStatus("");
		}
		String bkpStartTime = getDateFromTimeStamp(bodyElement.getBatchStartTimestamp());
		// A zero end timestamp means no end time, so the end field is sent as an empty string.
		String bkpEndTime = bodyElement.getBatchEndTimestamp() != 0
				? getDateFromTimeStamp(bodyElement.getBatchEndTimestamp()) : null;

		logger.error("bkpEndTime...." + bkpStartTime);
		logger.error("action...." + action + "......actionBy......." + actionBy);
		logger.error("status...." + bodyElement.getRestoreStatus());
		// The start time text is the formatted time followed by "(GMT+0000)" when the JVM zone has
		// zero offset. A null from a failed format gives an empty field.
		if (bkpStartTime != null) {
			email.setBatchStartTime(bkpStartTime + "(GMT" + gettimeZoneInUTC() + ")");
		} else {
			email.setBatchStartTime("");
		}
		if (bkpEndTime != null) {
			email.setBatchEndTime(bkpEndTime + "(GMT" + gettimeZoneInUTC() + ")");
		} else {
			email.setBatchEndTime("");
		}

		EmailRecipent emailRecipent = new EmailRecipent();
		emailRecipent.setUserName(actionOn);
		emailRecipent.setEmail(emailId);
		emailRecipents.add(emailRecipent);

		try {
			logger.debug(" @@@ Before sending mail ");
			email.setRecipents(emailRecipents);
			cloudMailService.sendMail(cloud, email);

		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());

		}
	}

	/**
	 * Returns the JVM default zone's RFC 822 offset, such as +0000 or -0500. The GMT calendar only
	 * supplies the current instant; the SimpleDateFormat has no zone set, so the default zone
	 * decides the digits.
	 */
	private String gettimeZoneInUTC() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"),
				Locale.getDefault());

		Date currentLocalTime = calendar.getTime();
		logger.debug("currentLocalTime" + currentLocalTime);
		DateFormat offsetFormat = new SimpleDateFormat("Z");

		String utcOffset = offsetFormat.format(currentLocalTime);
		logger.debug("GMT" + utcOffset);
		return utcOffset;
	}
  
  /**
   * Mutable holder for restore mail fields. As an inner class, each instance belongs to a
   * controller instance. Within this controller only sendEmailNotifierForRestore fills it, and
   * sendEmail reads it.
   */
  class NotifierEmailBodyElement {
	    private int cloudId;
	    private String cloudName;
	    private String userName;
	    private String deviceName;
	    private String restoreDeviceName;
	    private String restoreFolder;
	    /**
	     * sendEmail reads it as noOfFilesRestored; the restore notifier leaves it null.
	     */
	    private String noOfFilesBackedUp;
	    private String totalBackupSize;
	    private boolean notifyAllAdmins;
	    private long batchStartTimestamp;
	    /**
	     * Zero means no end time, and sendEmail then sends an empty end time.
	     */
	    private long batchEndTimestamp;
	    private String restoreSize;
	    private String restoreStatus;

	    public long getBatchEndTimestamp() {
	      return batchEndTimestamp;
	    }

	    public void setBatchEndTimestamp(long batchEndTimestamp) {
	      this.batchEndTimestamp = batchEndTimestamp;
	    }

	    public String getRestoreSize() {
	      return restoreSize;
	    }

	    public void setRestoreSize(String restoreSize) {
	      this.restoreSize = restoreSize;
	    }

	    public String getDeviceName() {
	      return deviceName;
	    }

	    public void setDeviceName(String deviceName) {
	      this.deviceName = deviceName;
	    }

	    public String getRestoreDeviceName() {
	      return restoreDeviceName;
	    }

	    public void setRestoreDeviceName(String restoreDeviceName) {
	      this.restoreDeviceName = restoreDeviceName;
	    }

	    public String getRestoreFolder() {
	      return restoreFolder;
	    }

	    public void setRestoreFolder(String restoreFolder) {
	      this.restoreFolder = restoreFolder;
	    }

	    public String getTotalBackupSize() {
	      return totalBackupSize;
	    }

	    public void setTotalBackupSize(String totalBackupSize) {
	      this.totalBackupSize = totalBackupSize;
	    }

	    public String getNoOfFilesBackedUp() {
	      return noOfFilesBackedUp;
	    }

	    public void setNoOfFilesBackedUp(String noOfFilesBackedUp) {
	      this.noOfFilesBackedUp = noOfFilesBackedUp;
	    }

	    public boolean isNotifyAllAdmins() {
	      return notifyAllAdmins;
	    }

	    public void setNotifyAllAdmins(boolean notifyAllAdmins) {
	      this.notifyAllAdmins = notifyAllAdmins;
	    }

	    public String getUserName() {
	      return userName;
	    }

	    public void setUserName(String userName) {
	      this.userName = userName;
	    }

	    public int getCloudId() {
	      return cloudId;
	    }

	    public void setCloudId(int cloudId) {
	      this.cloudId = cloudId;
	    }

	    public String getCloudName() {
	      return cloudName;
	    }

	    public void setCloudName(String cloudName) {
	      this.cloudName = cloudName;
	    }

	    public long getBatchStartTimestamp() {
	      return batchStartTimestamp;
	    }

	    public void setBatchStartTimestamp(long batchStartTimestamp) {
	      this.batchStartTimestamp = batchStartTimestamp;
	    }

	    public String getRestoreStatus() {
	      return restoreStatus;
	    }

	    public void setRestoreStatus(String restoreStatus) {
	      this.restoreStatus = restoreStatus;
	    }
}
	  


	/**
	 * Formats epoch milliseconds with DD_MMM_YYYY_HH_MM_SS in the JVM default zone and locale.
	 * Each call creates its own formatter, so no SimpleDateFormat instance is shared between
	 * threads. Returns null if formatting throws.
	 */
	private String getDateFromTimeStamp(long timestamp) {
		String formattedDate = null;
		try {
			logger.debug("timestamp" + timestamp);
			Date date = new Date(timestamp);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DD_MMM_YYYY_HH_MM_SS);
			formattedDate = simpleDateFormat.format(date);
		} catch (Exception e1) {
			logger.error("error....", e1);
			e1.printStackTrace();
		}
		return formattedDate;
	}
}
