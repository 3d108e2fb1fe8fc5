/*
 * Works out a cloud's licence status code and serves cloud lookups by id and by name.
 * validateLicense resolves the name through getCloudDetails. licenceStatus then parses the
 * validity and size text with expiry and bytes and returns the first check that fails, in a fixed
 * order. cloudIdsByName is the only shared state: getCloudDetails fills it and drops stale
 * entries, reInitialiseCloudMappings rebuilds it, and updateCloudLicense re-keys a cloud after
 * saving it. Its keys are trimmed names lower-cased in the root locale.
 */
package com.zallavia.cloud.security.service.impl;

import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.LicenseElement;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudProperties;

import jakarta.annotation.Resource;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Licence checks over the clouds stored through CloudDao. A cloud's licence is its statusCode,
 * validityPeriod (the date the licence runs out), cloudSizeAllowed with cloudSizeUsed, and its device
 * allocation: noOfDevicesAllowed endpoint devices for each of its noOfUsersAllowed users, unless the
 * licence is unlimited (isUnlimited 1). A cloud missing any of the first three, or holding a value that
 * cannot be read, has no valid licence. Cloud names are matched ignoring case through a name to cloud id
 * mapping that reInitialiseCloudMappings reloads; the cloud itself is read afresh on every check.
 */
@Service
public class LicenseServiceImpl implements LicenseService {

	private static final Logger logger = LogManager.getLogger(LicenseServiceImpl.class);

	private static final int LICENSE_VALID = 1500;
	private static final int LICENSE_EXPIRED = 1501;
	private static final int TOTAL_SPACE_UTILIZED = 1502;
	private static final int DEVICE_ALLOCATION_EXCEEDED = 1503;
	private static final int CLOUD_BLOCKED = 1504;
	private static final int INVALID_LICENSE = 1509;

	private static final String STATUS_ACTIVE = "ACTIVE";
	private static final String STATUS_EXPIRED = "EXPIRED";
	/**
	 * Compared after the status is trimmed and upper-cased, so padded or lower-case values match.
	 */
	private static final List<String> STATUS_BLOCKED = List.of("BLOCKED", "SUSPENDED", "DISABLED", "INACTIVE");

	/** Endpoint devices: everything that is not an Office 365 or Google account (see DeviceDao). */
	private static final String ENDPOINT_DEVICES = "Backup";

	/** A size with an optional unit; a bare number is in GB. */
	private static final Pattern SIZE = Pattern.compile("^(\\d+(?:\\.\\d+)?)\\s*([KMGTP]?B)?$");

	/**
	 * These are tried in order once the epoch and date-time forms fail. The month-name form
	 * ignores case and reads English month abbreviations.
	 */
	private static final List<DateTimeFormatter> DAY_FORMATS = List.of(DateTimeFormatter.ISO_LOCAL_DATE,
			DateTimeFormatter.ofPattern("MM/dd/yyyy"),
			new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("dd-MMM-yyyy")
					.toFormatter(Locale.ENGLISH));

	/**
	 * A ConcurrentHashMap, so lookups, removals and reloads from concurrent requests need no extra
	 * locking. A miss only costs a name query.
	 */
	private final Map<String, Integer> cloudIdsByName = new ConcurrentHashMap<>();

	@Resource
	private CloudDao cloudDao;

	@Resource
	private DeviceDao deviceDao;

	@Override
	public CloudLicenseTo validateLicense(String cloudName) {
		CloudLicenseTo licence = new CloudLicenseTo();
		Cloud cloud = getCloudDetails(cloudName);
		if (cloud == null) {
			logger.debug("no cloud named " + cloudName);
			// An unknown name still gets a Cloud carrying that name, so callers can report which
			// cloud failed.
			Cloud unknown = new Cloud();
			unknown.setCloudName(cloudName);
			licence.setCloud(unknown);
			licence.setCloudLicenseStatus(INVALID_LICENSE);
			return licence;
		}
		licence.setCloud(cloud);
		licence.setCloudLicenseStatus(licenceStatus(cloud));
		return licence;
	}

	private int licenceStatus(Cloud cloud) {
		String status = cloud.getStatusCode();
		// Both values are parsed before the status is read. An unreadable date or size therefore
		// gives 1509 even for a blocked or expired cloud.
		Long expiresAt = expiry(cloud.getValidityPeriod());
		Long sizeAllowed = bytes(cloud.getCloudSizeAllowed());
		if (!StringUtils.hasText(status) || expiresAt == null || sizeAllowed == null) {
			logger.debug("cloud " + cloud.getCloudId() + " has no readable licence");
			return INVALID_LICENSE;
		}
		status = status.trim().toUpperCase(Locale.ROOT);
		// Blocked states are checked before the date. A blocked cloud past its validity still
		// reports 1504, and any status outside the listed values gives 1509.
		if (STATUS_BLOCKED.contains(status)) {
			return CLOUD_BLOCKED;
		}
		if (STATUS_EXPIRED.equals(status)) {
			return LICENSE_EXPIRED;
		}
		if (!STATUS_ACTIVE.equals(status)) {
			return INVALID_LICENSE;
		}
		// The licence ends at the instant expiresAt itself. For a day-only validity, that is the
		// start of the next UTC day.
		if (System.currentTimeMillis() >= expiresAt) {
			return LICENSE_EXPIRED;
		}
		// The used size is compared as a byte count with the parsed allowance. Using exactly the
		// allowance already returns 1502.
		if (cloud.getCloudSizeUsed() >= sizeAllowed) {
			return TOTAL_SPACE_UTILIZED;
		}
		if (cloud.getIsUnlimited() != 1) {
			long devices = deviceDao.countActiveDevicesOfType(cloud.getCloudId(), ENDPOINT_DEVICES);
			// Negative settings count as 0. With 3 devices per user and 10 users, 30 devices are
			// allowed: 30 active passes and 31 returns 1503, because this check compares the
			// existing count rather than adding one.
			long devicesAllowed = Math.max(0, cloud.getNoOfDevicesAllowed()) * Math.max(0, cloud.getNoOfUsersAllowed());
			if (devices > devicesAllowed) {
				logger.debug("cloud " + cloud.getCloudId() + ": " + devices + " active devices, " + devicesAllowed
						+ " allowed");
				return DEVICE_ALLOCATION_EXCEEDED;
			}
		}
		return LICENSE_VALID;
	}

	/**
	 * The instant the licence runs out: epoch milliseconds, an ISO date-time, or a day (ISO, MM/dd/yyyy
	 * or dd-MMM-yyyy) that is valid to its end in UTC; null when unreadable.
	 */
	private static Long expiry(String validity) {
		if (!StringUtils.hasText(validity)) {
			return null;
		}
		String value = validity.trim();
		// A string of only digits is read as epoch milliseconds. A digit run too long for a long
		// gives null instead of trying the date forms.
		if (value.chars().allMatch(Character::isDigit)) {
			try {
				return Long.parseLong(value);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		// Tried from most to least specific: an offset date-time, an instant, then a local
		// date-time read as UTC.
		try {
			return OffsetDateTime.parse(value).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			logger.trace("not an offset date-time: " + value);
		}
		try {
			return Instant.parse(value).toEpochMilli();
		} catch (DateTimeParseException e) {
			logger.trace("not an instant: " + value);
		}
		try {
			return LocalDateTime.parse(value).toInstant(ZoneOffset.UTC).toEpochMilli();
		} catch (DateTimeParseException e) {
			logger.trace("not a local date-time: " + value);
		}
		for (DateTimeFormatter format : DAY_FORMATS) {
			try {
				// Moving to the start of the following day keeps the licence valid through the
				// whole named day in UTC.
				return LocalDate.parse(value, format).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
			} catch (DateTimeParseException e) {
				logger.trace("not a day in " + format + ": " + value);
			}
		}
		return null;
	}

	/** The allowed size in bytes; null when unreadable. */
	private static Long bytes(String size) {
		if (!StringUtils.hasText(size)) {
			return null;
		}
		// Upper-casing lets units such as gb match. The pattern admits no sign or exponent, so
		// such values give null.
		Matcher matcher = SIZE.matcher(size.trim().toUpperCase(Locale.ROOT));
		if (!matcher.matches()) {
			return null;
		}
		String unit = matcher.group(2) == null ? "GB" : matcher.group(2);
		// The unit letter's position in BKMGTP is the power of 1024. A bare 20 is taken as GB,
		// power 3, giving 21474836480 bytes, and 1.5 TB is power 4, giving 1649267441664.
		int power = "BKMGTP".indexOf(unit.charAt(0));
		BigDecimal value = new BigDecimal(matcher.group(1)).multiply(BigDecimal.valueOf(1024).pow(power));
		// Sizes beyond Long.MAX_VALUE are capped there, and longValue drops any fraction, so 1.5 B
		// becomes 1 byte.
		return value.min(BigDecimal.valueOf(Long.MAX_VALUE)).longValue();
	}

	@Override
	public Cloud getCloudByCloudId(int cloudId) {
		return cloudDao.getCloudById(cloudId);
	}

	@Override
	public Cloud getCloudDetails(String cloudName) {
		if (!StringUtils.hasText(cloudName)) {
			return null;
		}
		String key = cloudName.trim().toLowerCase(Locale.ROOT);
		// A cached id is re-read and kept only if that cloud still bears the name. Otherwise the
		// entry is dropped and the name query decides.
		Integer cloudId = cloudIdsByName.get(key);
		if (cloudId != null) {
			Cloud cloud = cloudDao.getCloudById(cloudId);
			if (cloud != null && cloud.getCloudName() != null && cloud.getCloudName().equalsIgnoreCase(key)) {
				return cloud;
			}
			cloudIdsByName.remove(key);
		}
		Cloud cloud = cloudDao.getCloudByName(cloudName.trim());
		if (cloud != null) {
			// Only found clouds are cached, so an unknown name is queried again on every call.
			cloudIdsByName.put(key, cloud.getCloudId());
		}
		return cloud;
	}

	@Override
	public List<Cloud> getClouds() {
		return cloudDao.getAllClouds();
	}

	/** The cloud's stored properties; an empty element when none are stored. */
	@Override
	public CloudPropertyElement getCloudPropertyElement(int cloudId) {
		CloudPropertyElement element = new CloudPropertyElement();
		CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
		if (cloudProperties != null) {
			BeanUtils.copyProperties(cloudProperties, element);
		}
		return element;
	}

	@Override
	public LicenseElement getLicenceElementForCloud(String cloudName) {
		Cloud cloud = getCloudDetails(cloudName);
		if (cloud == null) {
			// Unlike validateLicense, an unknown name yields null here rather than a placeholder.
			return null;
		}
		LicenseElement licenseElement = new LicenseElement();
		licenseElement.setEnableMedia(cloud.getEnableMedia());
		licenseElement.setNoOfUsersAllowedWithBackup(cloud.getNoOfBackupUsersAllowed());
		licenseElement.setNoOfUsersAllowedWithSync(cloud.getNoOfSyncUsersAllowed());
		return licenseElement;
	}

	@Override
	public void reInitialiseCloudMappings() {
		// The new mapping is built separately, so a failing getAllClouds leaves the old one in
		// place. Between clear and putAll a lookup may miss and fall back to the name query. Where
		// two names differ only in case, the later cloud wins.
		Map<String, Integer> mappings = new ConcurrentHashMap<>();
		for (Cloud cloud : cloudDao.getAllClouds()) {
			if (cloud.getCloudName() != null) {
				mappings.put(cloud.getCloudName().trim().toLowerCase(Locale.ROOT), cloud.getCloudId());
			}
		}
		cloudIdsByName.clear();
		cloudIdsByName.putAll(mappings);
		logger.debug("cloud mappings reloaded: " + mappings.size() + " clouds");
	}

	@Override
	public void updateCloudLicense(Cloud cloud) {
		if (cloud == null) {
			return;
		}
		cloudDao.saveCloud(cloud);
		// Removing every key that points at this id drops a former name after a rename. The
		// current name is then added after the save.
		cloudIdsByName.values().removeIf(id -> id == cloud.getCloudId());
		if (cloud.getCloudName() != null) {
			cloudIdsByName.put(cloud.getCloudName().trim().toLowerCase(Locale.ROOT), cloud.getCloudId());
		}
	}
}
