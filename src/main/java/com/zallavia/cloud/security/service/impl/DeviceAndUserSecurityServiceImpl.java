/*
 * Answers seat-limit and device-session questions for a cloud with integer status codes. Each
 * validate…Restrictions method reads one live count from UserDao or DeviceDao and pairs it with
 * the matching allowance on the given Cloud. It then lets seat turn that pair into a code, so
 * every seat check follows one rule. validateDevice goes from a session token to its stored
 * authorization record, then to the device and user that record names, and reports the first step
 * that fails.
 */
package com.zallavia.cloud.security.service.impl;

import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.cloud.security.to.DeviceStatusTo;
import com.zallavia.pcbd.dao.AuthorizationDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;

import jakarta.annotation.Resource;


import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Seat checks against the counts of users (not deleted) per product and of active SharePoint sites.
 * A new seat is refused once the count has reached the number the licence allows; a cloud whose
 * licence is unlimited (isUnlimited 1) has no seat limits. Codes: 1500 allowed, 1525 user limit
 * reached (all users, sync users, backup users), 1535 Office 365 (Exchange, OneDrive) user limit
 * reached, 1536 SharePoint site limit reached, 1537 Google (Gmail, Google Drive) user limit reached.
 */
@Service
public class DeviceAndUserSecurityServiceImpl implements DeviceAndUserSecurityService {

	private static final Logger logger = LogManager.getLogger(DeviceAndUserSecurityServiceImpl.class);

	private static final int ALLOWED = 1500;
	/**
	 * Only validateDevice returns these codes. 1509 means the token, its record, the device or the
	 * user cannot be resolved. 1520 means the device or user is barred. 1521 means the session has
	 * expired.
	 */
	private static final int INVALID = 1509;
	private static final int BLOCKED = 1520;
	private static final int SESSION_EXPIRED = 1521;
	private static final int USER_LIMIT_REACHED = 1525;
	private static final int OFFICE_USER_LIMIT_REACHED = 1535;
	private static final int SITE_LIMIT_REACHED = 1536;
	private static final int GOOGLE_USER_LIMIT_REACHED = 1537;

	@Resource
	private UserDao userDao;

	@Resource
	private DeviceDao deviceDao;

	@Resource
	private AuthorizationDao authorizationDao;

	@Override
	public int validateUserRestrictions(int cloudId, String cloudName, Cloud cloud) {
		// Both arguments are evaluated before seat runs. The count is therefore queried even for
		// an unlimited cloud, and a null cloud fails here with a NullPointerException.
		return seat(cloud, userDao.countOfPresentUsers(cloudId, cloudName, true), cloud.getNoOfUsersAllowed(),
				USER_LIMIT_REACHED, "users");
	}

	@Override
	public int validateSyncUserRestrictions(int cloudId, String cloudName, Cloud cloud) {
		return seat(cloud, userDao.countOfPresentSyncUsers(cloudId, cloudName, true), cloud.getNoOfSyncUsersAllowed(),
				USER_LIMIT_REACHED, "sync users");
	}

	@Override
	public int validateBackupUserRestrictions(int cloudId, String cloudName, Cloud cloud) {
		return seat(cloud, userDao.countOfPresentBackupUsers(cloudId, cloudName, true, true),
				cloud.getNoOfBackupUsersAllowed(), USER_LIMIT_REACHED, "backup users");
	}

	@Override
	public int validateExchangeUserRestrictions(int cloudId, Cloud cloud) {
		// Exchange and OneDrive share code 1535, so the result alone does not say which limit was
		// hit.
		return seat(cloud, userDao.countOfPresentExchangeUsers(cloudId, true), cloud.getNoOfExchangeUsersAllowed(),
				OFFICE_USER_LIMIT_REACHED, "Exchange users");
	}

	@Override
	public int validateOnedriveUserRestrictions(int cloudId, Cloud cloud) {
		return seat(cloud, userDao.countOfPresentOnedriveUsers(cloudId, true), cloud.getNoOfOneDriveUsersAllowed(),
				OFFICE_USER_LIMIT_REACHED, "OneDrive users");
	}

	@Override
	public int validateGmailUserRestrictions(int cloudId, Cloud cloud) {
		// Here the cloud name comes from the Cloud itself rather than from a parameter.
		return seat(cloud, userDao.countOfPresentGmailBackupUsers(cloudId, cloud.getCloudName(), true),
				cloud.getNoOfGmailUsersAllowed(), GOOGLE_USER_LIMIT_REACHED, "Gmail users");
	}

	@Override
	public int validateGdriveUserRestrictions(int cloudId, Cloud cloud) {
		return seat(cloud, userDao.countOfPresentGdriveBackupUsers(cloudId, cloud.getCloudName(), true),
				cloud.getNoOfGdriveUsersAllowed(), GOOGLE_USER_LIMIT_REACHED, "Google Drive users");
	}

	@Override
	public int validateSPUserRestrictions(int cloudId, Cloud cloud) {
		return seat(cloud, deviceDao.countActiveDevicesOfType(cloudId, Device.TYPE.SHAREPOINT.getProduct()),
				cloud.getNoOfSitesAllowed(), SITE_LIMIT_REACHED, "SharePoint sites");
	}

	/**
	 * A seat is free only while present is below allowed, because the check asks whether one more
	 * fits. With 10 allowed, 9 present gives 1500 and 10 present gives the limit code. An
	 * allowance of 0 or less refuses every seat, and only isUnlimited equal to 1 skips the
	 * comparison.
	 */
	private static int seat(Cloud cloud, long present, long allowed, int limitCode, String what) {
		if (cloud.getIsUnlimited() == 1) {
			return ALLOWED;
		}
		if (present >= allowed) {
			logger.debug("cloud " + cloud.getCloudId() + ": " + present + " " + what + " of " + allowed + " allowed");
			return limitCode;
		}
		return ALLOWED;
	}

	@Override
	public DeviceStatusTo validateDevice(int cloudId, String cloudName, String token, Cloud cloud) {
		// The status is attached before any check, so every early return still carries the cloud.
		DeviceStatusTo deviceStatus = new DeviceStatusTo();
		CloudLicenseTo status = new CloudLicenseTo();
		status.setCloud(cloud);
		deviceStatus.setStatus(status);

		AuthorizationTokens stored = StringUtils.hasText(token)
				? authorizationDao.getTokenDetailsForToken(cloudId, cloudName, token)
				: null;
		// The record's uniqueId is what locates the device, so a record without one cannot be
		// checked further.
		if (stored == null || stored.getUser() == null || !StringUtils.hasText(stored.getUniqueId())) {
			status.setCloudLicenseStatus(INVALID);
			return deviceStatus;
		}
		// Set before the expiry test so that an expired session still reports whose session it
		// was.
		deviceStatus.setUserName(stored.getUser().getUserName());
		if (AuthorizationServiceImpl.isExpired(stored)) {
			status.setCloudLicenseStatus(SESSION_EXPIRED);
			return deviceStatus;
		}
		// Device and user are re-read from their own tables, so one deleted or blocked after the
		// token was stored is still caught.
		Device device = deviceDao.getDeviceFromDbInfoByUUID(cloudId, cloudName, stored.getUniqueId());
		User user = userDao.getUserInfoByName(cloudId, cloudName, stored.getUser().getUserName());
		// Missing or deleted records are tested before the barred states, so a deleted device that
		// is also blocked reports 1509.
		if (device == null || device.isDeleted() || user == null) {
			status.setCloudLicenseStatus(INVALID);
			return deviceStatus;
		}
		// A blocked device, an inactive user and a suspended user all give 1520.
		if (device.isBlocked() || !user.isActive() || user.isSuspended()) {
			status.setCloudLicenseStatus(BLOCKED);
			return deviceStatus;
		}
		deviceStatus.setUserName(user.getUserName());
		status.setCloudLicenseStatus(ALLOWED);
		return deviceStatus;
	}
}
