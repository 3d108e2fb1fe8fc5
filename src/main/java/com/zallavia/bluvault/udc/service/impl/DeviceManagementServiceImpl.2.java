package com.zallavia.bluvault.udc.service.impl;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.element.BSDeviceInfoElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.UserAnouncement;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.dao.AuthorizationDao;
import com.zallavia.pcbd.dao.BackupBatchDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.ReleaseDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.GmailBackupPolicy;
import com.zallavia.pcbd.domain.LatestDeviceBackupInfo;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.Release;
import com.zallavia.pcbd.domain.Schedule;
import com.zallavia.pcbd.domain.User;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

public class DeviceManagementServiceImpl implements DeviceManagementService {
	private static Logger logger = LogManager.getLogger(DeviceManagementServiceImpl.class);

	private UserDao userDao;
	private DeviceDao deviceDao;
	private AuditHistoryDao auditHistoryDao;
	private AuthorizationDao authorizationDao;
	private BackupBatchDao backupBatchDao;
	private ReleaseDao releaseDao;

	@Autowired
	private DeviceAndUserSecurityService deviceAndUserSecurityService;
	@Autowired
	private LicenseService licenseService;

	@Override
	public void blockUnblockDevice(int cloudId, String cloudName, Device device, boolean toBlock) {
		if (device == null)
			throw new BaseException("Device doesn't exists.");
		deviceDao.blockUnblockDevice(cloudId, cloudName, device, toBlock);
		deviceDao.updateDeviceStatusInOverview(cloudId, device.getDeviceUUID(), toBlock);
		// for sharepoint block the user also
		if (device.getDeviceType().equals(Device.TYPE.SHAREPOINT.toString())) {
			// Passes the inverse of toBlock, so blocking the device disables the user and
			// unblocking enables them; the SharePoint token for the user's site is deleted in both
			// cases.
			userDao.blockOrUnblockUser(cloudId, device.getUserName(), !toBlock, false);
			User user = userDao.getUserInfoByName(cloudId, cloudName, device.getUserName());
			userDao.deleteSPToken(cloudId, user.getSiteId());
		}
		// Removing the auth tokens for this device UUID makes a blocked device authenticate again
		// once it is unblocked.
		if (toBlock) {
			User user = userDao.getUserByName(cloudId, device.getUserName());
			// Delete device auth tokens
			authorizationDao.deleteAuthTokenByUserAndUniqueID(cloudId, user, device.getDeviceUUID());
		}

		if (!toBlock) {
			logger.debug("....device type...." + device.getDeviceName() + "....." + device.getDeviceType());

			// check for site limit when unblocking sharepoint device
			if (device.getDeviceType().equals(Device.TYPE.SHAREPOINT.toString())) {
				Cloud cloud = licenseService.getCloudByCloudId(cloudId);
				int code = deviceAndUserSecurityService.validateSPUserRestrictions(cloudId, cloud);
				logger.debug("..user ste code...." + code);
				if (code == 1536) {
					sendEmailSP(cloud, "site-limit-reached", device.getDeviceName(), device.getUserName(), cloudName);
					logger.error("...device site limit reached...");
					throw new BaseException("site limit reached");
				}
			}
		}
	}

	@Override
	public DeviceElement registerUUID(int cloudId, String cloudName, String uuid) {
		DeviceElement devElement = new DeviceElement();
		Device device = new Device();
		device.setDeviceUUID(uuid);
		device.setLastModifiedTimestamp(System.currentTimeMillis());
		Device d = deviceDao.saveUUID(cloudId, cloudName, device);
		// A null result from the DAO is taken to mean the UUID is already registered.
		if (d == null)
			throw new BaseException("UUID already exists.");
		BeanUtils.copyProperties(d, devElement);
		return devElement;

	}

	@Override
	public DeviceElement updateInfo(int cloudId, String cloudName, DeviceElement deviceElement, User user) {
		DeviceElement devElement = new DeviceElement();
		// Block state and overview status are both taken from the element as sent; nothing is read
		// back from the stored device.
		deviceDao.blockUnblockDevice(cloudId, cloudName, deviceElement.getDeviceUUID(), deviceElement.isBlocked());
		deviceDao.updateDeviceStatusInOverview(cloudId, deviceElement.getDeviceUUID(), deviceElement.isBlocked());
		BeanUtils.copyProperties(deviceElement, devElement);
		return devElement;

	}

	/**
	 * Parses "dd-MM-yyyy HH:mm:ss" in the default time zone. Null or empty input returns the
	 * current time, while text that fails to parse returns 0.
	 */
	public static long getDayInMilliSeconds(String createdDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		Date date = null;
		long getMili = 0l;
		if (createdDate != null && !createdDate.isEmpty()) {
			try {
				date = sdf.parse(createdDate);
			} catch (Exception e) {
				logger.trace(" Exception  :" + e);
				logger.error(" Exception  :" + e.getMessage());
			}
			if (date != null) {
				getMili = date.getTime();
			}
		} else {
			getMili = System.currentTimeMillis();
		}

		return getMili;
	}

	@Override
	public List<DeviceElement> getDevicesForUser(int cloudId, String cloudName, String userName) {
		List<DeviceElement> deviceElements = new ArrayList<DeviceElement>();
		List<Device> devices = deviceDao.getAllDeviceByUserName(cloudId, userName);
		if (CollectionUtils.isEmpty(devices)) {
			logger.debug(" ******* DEVICE DOES NOT EXISTS...");
			return deviceElements;
		}
		for (Device d : devices) {
			DeviceElement deviceElement = new DeviceElement();
			BeanUtils.copyProperties(d, deviceElement);
			deviceElement.setDeviceId(d.getId().toString());
			deviceElement.setUserName(d.getUserName());
			setLastSuccessfullbackup(cloudId, userName, d, deviceElement);
			deviceElement.setDeviceType(d.getDeviceType());
			logger.debug(" ******* ......" + d.isCanAdminRestore());
			deviceElement.setCanAdminRestore(d.isCanAdminRestore());
			deviceElement.setQuarantineDevice(d.isQuarantineDevice());

			// check for un usual activity
			long UADcount = auditHistoryDao.getUnusualActivityCount(cloudId, cloudName, deviceElement.getDeviceName(), userName, true, false,
					true);
			if (UADcount > 0)
				deviceElement.setUnusualActivity(true);

			deviceElements.add(deviceElement);
		}
		return deviceElements;
	}

	@Override
	public List<Device> getAllDevicesForUser(int cloudId, String cloudName, String userName) {
		List<Device> devices = deviceDao.getAllActiveDeviceByUserName(cloudId, userName);
		// Gives null, not an empty list, when the DAO finds nothing, so callers must check for
		// null.
		if (devices == null) {
			logger.debug(" ******* DEVICE DOES NOT EXISTS for user ..." + userName);
			return null;
		}
		return devices;
	}

	@Override
	public Device getDeviceProperties(int cloudId, String cloudName, String deviceUUID) {
		return deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceUUID);
	}

	@Override
	public Device getDeviceByObjectId(int cloudId, String cloudName, ObjectId id) {
		return deviceDao.getDeviceById(cloudId, id);
	}

	@Override
	public Device getDeviceByDeviceUUID(int cloudId, String cloudName, String deviceUUID) {
		return deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceUUID);
	}

	@Override
	public Device getDeviceByName(int cloudId, String cloudName, String deviceName, String userName, String deviceUUID) {
		return deviceDao.getDeviceByName(cloudId, cloudName, deviceName, userName, deviceUUID);
	}

	@Override
	public List<DeviceElement> getDevicesByUser(int cloudId, String cloudName, User user) {

		List<DeviceElement> deviceElements = new ArrayList<DeviceElement>();
		if (user == null) {
			logger.debug(" ******* user DOES NOT EXISTS...");
			return deviceElements;
		}
		List<Device> devices = deviceDao.getAllDeviceByUser(cloudId, cloudName, user);
		if (CollectionUtils.isEmpty(devices)) {
			logger.debug(" ******* DEVICE DOES NOT EXISTS...");
			return deviceElements;
		}
		for (Device d : devices) {
			DeviceElement deviceElement = new DeviceElement();
			BeanUtils.copyProperties(d, deviceElement);
			deviceElement.setDeviceId(d.getId().toString());
			deviceElement.setUserName(d.getUserName());
			setLastSuccessfullbackup(cloudId, user.getUserName(), d, deviceElement);
			deviceElements.add(deviceElement);
		}
		return deviceElements;
	}

	@Override
	public UserAnouncement getDeviceAndClientDetailsForUser(int cloudId, String cloudName, String userName) {

		User user = userDao.getUserInfoByName(cloudId, cloudName, userName);
		UserAnouncement userAnouncement = new UserAnouncement();
		if (user == null) {
			throw new BaseException("user not found", 400);
		}
		if (user.isSyncEnabled()) {
			userAnouncement.setSync(1);
		}
		if (user.isBackupEnabled()) {
			userAnouncement.setBackup(1);
		}
		if (deviceDao.getDeviceCountOfUser(cloudId, cloudName, user) > 0) {
			userAnouncement.setClientDownloaded(1);
		}
		return userAnouncement;

	}

	@Override
	public List<Device> getActiveDeviceByName(int cloudId, String cloudName, String deviceName,
			String userName) {
		return deviceDao.getActiveDeviceByName(cloudId, cloudName, deviceName, userName);
	}

	@Override
	public List<Device> getActiveDeviceByNameAndUser(int cloudId, String cloudName, String deviceName,
			String userName) {
		return deviceDao.getActiveDeviceByNameAndUser(cloudId,cloudName, deviceName , userName);
	}

	@Override
	public void updateDeviceDecoupled(int cloudId, String cloudName, String deviceUUID) {
		deviceDao.updateDeviceDecoupled(cloudId, cloudName, deviceUUID);
		
	}

	@Override
	public void updateDeviceName(int cloudId, String deviceUUID, String deviceName) {
		deviceDao.updateDeviceName(cloudId, deviceUUID, deviceName);
		
	}
	
	@Override
	public Device getDeviceByName(int cloudId, String userName, String deviceName) {
		
		return deviceDao.getDeviceByNameAndUser(cloudId, userName, deviceName);
	}


	@Override
	public BSDeviceInfoElement getDeviceInfoForUserAndDeviceUUID(int cloudId, String cloudName, String userName,
			String deviceUUID, boolean isServiceAcct) {

		BSDeviceInfoElement bsDeviceInfoElement = new BSDeviceInfoElement();

		// Assumes the UUID matches a device, since device is dereferenced right away; the overview
		// may be missing and is null-checked.
		Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceUUID);
		DeviceBackupOverView overView = deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
		String deviceName = device.getDeviceName();
		// getTotalBackupSize for bd
		User user = userDao.getUserByName(cloudId, device.getUserName());
		// Index 1 holds the first backup time, 2 the storage used, and 3 to 5 the backup, Office
		// and Gmail policies, in that order. The policy blocks run in the same order, so a later
		// non-null policy overwrites the next-schedule and refresh values set by an earlier one.
		Object[] arr = backupBatchDao.getBSDeviceInfoElement(cloudId, cloudName, device, user);

		if (overView != null && overView.getLastSuccessfulBackupEndTime() > 0) {
			String lastSuccessfulBkp = getDateInFormat(overView.getLastSuccessfulBackupEndTime());
			bsDeviceInfoElement.setLastSuccessBackup(lastSuccessfulBkp);
		}
		if (arr[1] != null) {
			String firstSuccessfulBkp = getDateInFormat((Long) arr[1]);
			bsDeviceInfoElement.setDeviceBackedUpFrom(firstSuccessfulBkp);
		}
		long storageUsed = 0l;
		if (arr[2] != null) {
			storageUsed = (Long) arr[2];
		}

		LatestDeviceBackupInfo backupInfo = overView != null
				? deviceDao.getLatestDeviceBkpInfo(cloudId, overView.getDeviceUUID())
				: null;
		if (backupInfo != null) {
			bsDeviceInfoElement.setTotalSizeOfDataInCurrentBackupSet(formatFileSize(backupInfo.getStorageUtilized()));

			long LatestVersionsSize = 0l;
			// The current-version size adds up every latest-backup record for the device, while
			// the backup-set size comes from a single record.
			List<LatestDeviceBackupInfo> allBackupInfoList = deviceDao.getAllLatestDeviceBkpInfo(cloudId,
					overView.getDeviceUUID());
			for (LatestDeviceBackupInfo bkpInfo : allBackupInfoList) {
				LatestVersionsSize = LatestVersionsSize + bkpInfo.getLatestVersionsSize();
			}
			bsDeviceInfoElement.setTotalSizeOfDataInCurrentBackupLatestVersion(formatFileSize(LatestVersionsSize));
		}

		bsDeviceInfoElement.setStorageUsedByDevice(formatFileSize(storageUsed));
		bsDeviceInfoElement.setDeviceName(deviceName);
		bsDeviceInfoElement.setDeviceId(device.getId().toString());
		bsDeviceInfoElement.setOsType(device.getOsType());
		bsDeviceInfoElement.setDeviceUUID(deviceUUID);
		bsDeviceInfoElement.setOsVersion(device.getOsVersion());
		if (!StringUtils.isEmpty(device.getClientVersion())) {
			bsDeviceInfoElement.setProductVersion(device.getClientVersion());
		} else {
			// With no client version recorded, the first current release listed is reported
			// instead.
			List<Release> list = releaseDao.getAllCurrentVersions();
			if (!CollectionUtils.isEmpty(list)) {
				Release release = list.get(0);
				bsDeviceInfoElement.setProductVersion(release.getProductVersion());
			}
		}
		// Any OS type containing "window", in any case, counts as a Windows device.
		if (device.getOsType().toLowerCase().contains("window")) {
			bsDeviceInfoElement.setWindowsDevice(true);
		} else {
			bsDeviceInfoElement.setWindowsDevice(false);
		}

		if (arr[3] != null) {
			BackupPolicy backupPolicy = (BackupPolicy) arr[3];
			ArrayList<Schedule> schedules = backupPolicy.getSchedules();
			bsDeviceInfoElement.setNextScheduledBackup(getDate(getNextScheduledMinute(schedules)));
			bsDeviceInfoElement.setNextPolicyRefresh(backupPolicy.getPolicyRefresh());
		}
		if (arr[4] != null) {
			OfficeBackupPolicy backupPolicy = (OfficeBackupPolicy) arr[4];
			List<Schedule> schedules = backupPolicy.getSchedules();
			bsDeviceInfoElement.setNextScheduledBackup(getDate(getNextScheduledMinute(schedules)));
			bsDeviceInfoElement.setNextPolicyRefresh(backupPolicy.getPolicyRefresh());
		}
		if (arr[5] != null) {
			GmailBackupPolicy backupPolicy = (GmailBackupPolicy) arr[5];
			List<Schedule> schedules = backupPolicy.getSchedules();
			bsDeviceInfoElement.setNextScheduledBackup(getDate(getNextScheduledMinute(schedules)));
			bsDeviceInfoElement.setNextPolicyRefresh(backupPolicy.getPolicyRefresh());
		}
		bsDeviceInfoElement.setCreatedTimeStamp(device.getDeviceCreatedDate());

		return bsDeviceInfoElement;
	}

	private String getDateInFormat(Long deviceCreatedDate) {
		SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		Date dateD = new Date(deviceCreatedDate);
		return df2.format(dateD);
	}

	@Override
	public int getUIVersion() {

		return 1;
	}

	private static String getDate(long dateVal) {

		Date date = new Date(dateVal);
		SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		return df2.format(date);
	}

	/**
	 * Sizes use binary units, and the file's own labels treat size / 1024 as MB. For example,
	 * 3,221,225,472 gives 3072.00 MB (labelled "MB"), 3.00 GB and 0.00 TB, so the result is "3.00
	 * GB". Only a unit strictly above 1 is chosen, and anything not above 1 GB falls to MB,
	 * floored at 0.00 for zero or negative sizes.
	 */
	public static String formatFileSize(long size) {
		double m = size / 1024.0;
		double g = size / 1024.0 / 1024.0;
		double t = size / 1024.0 / 1024.0 / 1024.0;

		DecimalFormat dec = new DecimalFormat("0.00");

		String hrSize;
		if (t > 1) {
			hrSize = dec.format(t).concat(" TB");

		} else if (g > 1) {
			hrSize = dec.format(g).concat(" GB");

		} else {
			if (m <= 0) {
				m = 0.0;
			}

			hrSize = dec.format(m).concat(" MB");
		}
		return hrSize;
	}

	/****************************************************************************************************************
	 * Function getNextScheduledMinute() : Method takes Schedules as input and returns
	 * nearest next schedule date in milliseconds.
	 * 
	 * @param list
	 * @return next scheduled date in milliseconds
	 *****************************************************************************************************************/
	private static long getNextScheduledMinute(List<Schedule> list) {
		if (list != null && !list.isEmpty()) {
			NavigableSet<Date> dates = new TreeSet<Date>();
			for (Schedule scheduleTO : list) {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				try {
					// The schedule time is read as "HH:mm", so "21:30" gives hour 21 and minute
					// 30; a time in any other form throws ParseException, and that schedule adds
					// no dates.
					Date date1 = sdf.parse(scheduleTO.getTime());
					Calendar calendar = Calendar.getInstance();
					// Calendar.DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so each entry of the
					// schedule's day array is compared on that same scale.
					int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
					calendar.set(Calendar.SECOND, 0);
					int[] daysArray = getArrayInt(scheduleTO.getDayArray());
					for (int i = 0; i < daysArray.length; i++) {
						Calendar calendar1 = Calendar.getInstance();
						// A later weekday this week is pushed forward by the gap in days, e.g.
						// today Tuesday (3) and schedule Friday (6) moves the date 3 days ahead.
						if (daysArray[i] > dayOfWeek) {
							calendar1.add(Calendar.DAY_OF_MONTH, daysArray[i] - dayOfWeek);
							calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
							calendar1.set(Calendar.MINUTE, date1.getMinutes());
							calendar1.set(Calendar.SECOND, 0);
							dates.add(calendar1.getTime());
						} else if (daysArray[i] < dayOfWeek) {
							calendar1.add(Calendar.DAY_OF_MONTH, 7 - (dayOfWeek - daysArray[i]));
							calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
							calendar1.set(Calendar.MINUTE, date1.getMinutes());
							calendar1.set(Calendar.SECOND, 0);
							dates.add(calendar1.getTime());
						} else if (daysArray[i] == dayOfWeek) {
							calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
							calendar1.set(Calendar.MINUTE, date1.getMinutes());
							calendar1.set(Calendar.SECOND, 0);
							if (calendar.getTimeInMillis() > calendar1.getTimeInMillis()) {
								calendar1.add(Calendar.DAY_OF_MONTH, 7 - (dayOfWeek - daysArray[i]));
							}
							dates.add(calendar1.getTime());
						}
					}
				} catch (ParseException e) {
					logger.trace(" ParseException  :" + e);
					logger.error(" ParseException  :" + e.getMessage());
				}
			}
			// The next date strictly after now is used; when none is later, the earliest collected
			// date is taken.
			Date highestDateUpUntilNow = dates.higher(Calendar.getInstance().getTime());
			Date nextScheduleDate = null;
			if (highestDateUpUntilNow == null) {
				// If every schedule failed to parse, or its day array is empty, the set is empty
				// and Collections.min throws NoSuchElementException.
				nextScheduleDate = Collections.min(dates);
			} else {
				nextScheduleDate = highestDateUpUntilNow;
			}
			long nextScheduleMinute = 0L;
			Calendar currentTime = Calendar.getInstance();
			currentTime.set(Calendar.SECOND, 0);
			long timeDiff = nextScheduleDate.getTime() - currentTime.getTime().getTime();
			// A non-positive gap counts back from one day of 1440 minutes, e.g. 30 minutes in the
			// past gives 1410 minutes ahead.
			if (timeDiff <= 0) {
				nextScheduleMinute = 1440 - (TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff)));
			} else {
				nextScheduleMinute = TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff));
			}
			// A gap under one minute rounds down to zero, and the whole search runs again; it
			// keeps recursing for as long as the gap stays under a minute.
			if (nextScheduleMinute == 0) {
				nextScheduleMinute = getNextScheduledMinute(list);
			}
			Calendar calendar = Calendar.getInstance();
			// The result is now plus the whole minutes found, with seconds zeroed, rather than the
			// chosen date itself.
			calendar.add(Calendar.MINUTE, (int) nextScheduleMinute);
			calendar.set(Calendar.SECOND, 0);
			return calendar.getTimeInMillis();
		} else {
			return 0;
		}
	}

	private static int[] getArrayInt(List<Integer> list) {
		int[] dayArray = new int[list.size()];
		int i = 0;
		for (Integer arrayElement : list) {
			dayArray[i] = arrayElement;
			i++;
		}
		return dayArray;
	}

	@Override
	public Device getDeviceByNameForUserId(int cloudId, String cloudName, String deviceName, ObjectId userId,
			String deviceUUID) {

		return deviceDao.getDeviceByNameForUserId(cloudId, cloudName, deviceName, userId, deviceUUID);
	}

	/**
	 * Checks the sent public key against the device-certificate private key and returns the result
	 * of the pair check.
	 */
	@Override
	public boolean checkDeviceCertAuth(int cloudId, byte[] keyBytes){

		// Invalid key bytes are only logged, and the method then goes on with a null key.
		PublicKey publicKey =  getKeyFromBytes(keyBytes);
		RSAPublicKey rsaPublicKey = (RSAPublicKey)publicKey;
	
		String deviceCertPrivKeyPath = "NEED TO CLEAN API";
		PrivateKey privateKey = getPrivateKey(deviceCertPrivKeyPath);
		RSAPrivateCrtKey rsaPrivateCrtKey = (RSAPrivateCrtKey)privateKey;
		
		boolean isDeviceValid = validateRSAKeyPair(rsaPrivateCrtKey, rsaPublicKey);
		logger.debug("isDeviceValid....." + isDeviceValid);
		if(isDeviceValid) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads an X.509-encoded RSA public key and returns null when decoding fails.
	 */
	private PublicKey getKeyFromBytes(byte[] keyBytes){
		PublicKey publicKey =  null;
		try {
			 publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
		} catch (NoSuchAlgorithmException e) {
			logger.trace(" NoSuchAlgorithmException  :" + e);
			logger.error(" NoSuchAlgorithmException  :" + e.getMessage());
		} catch (InvalidKeySpecException e) {
			logger.trace(" InvalidKeySpecException  :" + e);
			logger.error(" InvalidKeySpecException  :" + e.getMessage());
		}
		
		return  publicKey;
	}

}
