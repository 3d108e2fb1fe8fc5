package com.zallavia.cloud.security.service;

import com.zallavia.cloud.security.to.DeviceStatusTo;
import com.zallavia.pcbd.domain.Cloud;

/**
 * Seat checks of a cloud's licence (users per product, SharePoint sites) and the check of a device
 * session. The codes are those BaseController.checkLicense maps: 1500 allowed, 1525 user limit
 * reached (all users, sync users, backup users), 1535 Office 365 (Exchange, OneDrive) user limit
 * reached, 1536 SharePoint site limit reached, 1537 Google (Gmail, Google Drive) user limit reached.
 */
public interface DeviceAndUserSecurityService {

	int validateUserRestrictions(int cloudId, String cloudName, Cloud cloud);

	int validateSyncUserRestrictions(int cloudId, String cloudName, Cloud cloud);

	int validateBackupUserRestrictions(int cloudId, String cloudName, Cloud cloud);

	int validateExchangeUserRestrictions(int cloudId, Cloud cloud);

	int validateOnedriveUserRestrictions(int cloudId, Cloud cloud);

	int validateGmailUserRestrictions(int cloudId, Cloud cloud);

	int validateGdriveUserRestrictions(int cloudId, Cloud cloud);

	int validateSPUserRestrictions(int cloudId, Cloud cloud);

	/**
	 * Checks the device session of the token: 1500 with the token's user name when the token is known,
	 * not expired, and its device and user are neither removed nor blocked; 1509 for an unknown token
	 * or device, 1520 for a blocked device or user, 1521 for an expired token.
	 */
	DeviceStatusTo validateDevice(int cloudId, String cloudName, String token, Cloud cloud);
}
