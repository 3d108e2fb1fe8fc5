package com.zallavia.bluvault.udc.service.impl;
import com.zallavia.bluvault.sas.helper.BlobStorageHelper;
import com.zallavia.bluvault.sas.helper.ContainerNames;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.pcbd.dao.AuthorizationDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.User;
import jakarta.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

public class DeviceManagementServiceImpl implements DeviceManagementService {

    private static Logger logger = LogManager.getLogger(DeviceManagementServiceImpl.class);

    private UserDao userDao;

    private DeviceDao deviceDao;

    private AuthorizationDao authorizationDao;

    @Autowired
    CloudConfigRegistry registry;

    @Autowired
	private BlobStorageHelper blobStorageHelper;

    public static final String reportsLabel = ContainerNames.TYPE.REPORTS.getProductType();
    
    @Override
    public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(
            int cloudId, String deviceUUID) {
        return deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
    }
    
    @Override
    public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUIDAndPolicy(
            int cloudId, String deviceUUID, List<String> policyNames) {
        return deviceDao.getDeviceBkpOverviewForDeviceUUIDAndPolicy(cloudId, deviceUUID, policyNames);
    }

    @Override
    public List<DeviceBackupOverView> getAllDeviceBkpOverviewsForDeviceUUID(
            int cloudId, String deviceUUID) {
        return deviceDao.getAllDeviceBkpOverviewsForDeviceUUID(cloudId,
                deviceUUID);
    }
    
    @Override
    public List<DeviceBackupOverView> getAllDeviceBkpOverviewsForPolicyNames(
            int cloudId, List<String> managedBackupPolicies) {
        return deviceDao.getAllDeviceBkpOverviewsForPolicyNames(cloudId,
                managedBackupPolicies);
    }

    @Override
    public List<DeviceElement> getDevicesByUserNames(int cloudId,
            List<String> userNames) {
        List<DeviceElement> devList = new ArrayList<>();
        List<Device> devices = deviceDao.findDeviceByUserNames(cloudId,
                userNames);
        for (Device device : devices) {
            DeviceElement ue = new DeviceElement();
            BeanUtils.copyProperties(device, ue);
            // The id object is converted to its string form and set explicitly after the property
            // copy, along with the user and quarantine fields.
            ue.setDeviceId(device.getId().toString());
            ue.setUserId(device.getUserId());
            ue.setUserName(device.getUserName());
            ue.setQuarantineDevice(device.isQuarantineDevice());
            devList.add(ue);
        }
        return devList;
    }

    @Override
    public List<Device> getDevicesByUserName(int cloudId, String userName) {
        return deviceDao.getDevicesByUserName(cloudId, userName);

    }

    @Override
    public boolean createExcelForDevices(int cloudId, List<String> deviceNames,
            String policyType, User user, List<String> policyNames, Cloud cloud,
            HttpServletResponse response)
    {
        List<DeviceElement> devicesList = new ArrayList<>();
        List<DeviceElement> devicesListFromPagination = null;
        List<DeviceBackupOverView> deviceOverviews = null;

        // When no device names are given, pages are fetched from index 0 until the first empty
        // page. Overviews are reloaded on every pass, and only the last load is kept. A user who
        // is neither a read-only admin nor an admin gets no page, so the loop ends on its first
        // pass and nothing is exported.
        if (CollectionUtils.isEmpty(deviceNames))
        {
            int i = 0;
            while (true)
            {
                // Read-only admins see only devices and overviews for their own policy names. Full
                // admins get every device (null policy filter) and every overview.
                if (user.isReadOnlyAdmin()) {
                    devicesListFromPagination = getAllDevicesWithPagination(
                            cloudId, i, policyNames, policyType);
                    deviceOverviews = deviceDao
                            .getDeviceBkpOverviewForPolicyNames(cloudId,
                                    policyNames, policyType);
                } else if (user.isAdmin()) {
                    devicesListFromPagination = getAllDevicesWithPagination(
                            cloudId, i, null, policyType);
                    deviceOverviews = deviceDao.getAllOverviews(cloudId);
                }

                if (CollectionUtils.isEmpty(devicesListFromPagination)) {
                    break;
                } else {
                    devicesList.addAll(devicesListFromPagination);
                }
                i++;
            }
        } else {
            // Here deviceOverviews stays null, so each row's last-heard time falls back to an
            // empty overview.
            devicesList = getAllDevices(cloudId, deviceNames, policyType);
        }

        if (CollectionUtils.isEmpty(devicesList))
        {
            logger.debug("No Devices found.....");
            return false;
        } else {
            return createExcelForDevicesXlsx(cloudId, devicesList, deviceOverviews, policyType, cloud, response);
        }
    }

    private boolean createExcelForDevicesXlsx(
            int cloudId,
            List<DeviceElement> devicesList,
            List<DeviceBackupOverView> deviceOverviews,
            String policyType,
            Cloud cloud,
            HttpServletResponse response)
    {
        if (!devicesList.isEmpty())
        {
            try (XSSFWorkbook workbook = new XSSFWorkbook()) {
                List<List> recordToAdd = updateDeviceElementValuesToExcel(
                        cloudId, devicesList, deviceOverviews, policyType);

                createExcelForDevicesXlsx(recordToAdd, workbook);

                return writeExcelForDevicesXlsx(cloudId, workbook, cloud, response);
            } catch (Exception e) {
                logger.trace(" Exception  :"+e);
                logger.error(" Exception  :"+e.getMessage());
                return false;
            }
        } else {
            return false;
        }
    }

    private List<List> updateDeviceElementValuesToExcel(int cloudId,
            List<DeviceElement> devicesList,
            List<DeviceBackupOverView> deviceBkpOverViewList,
            String policyType) {

        List<List> recordToAdd = new ArrayList<List>();

        List<String> headerRow = createHeaderRowForDevicesXlsx(policyType);

        recordToAdd.add(headerRow);

        for (DeviceElement deviceElement : devicesList) {
            DeviceBackupOverView deviceBkpOverView = new DeviceBackupOverView();
            // no overviews are loaded when specific devices are exported
            if (deviceBkpOverViewList != null) {
                // This takes the first overview whose non-empty UUID equals the device's UUID.
                // With no match, an empty overview is used, which leaves the last-heard column
                // blank.
                deviceBkpOverView = deviceBkpOverViewList
                        .stream()
                        .filter(deviceBkp -> !StringUtils.isEmpty(deviceBkp
                                .getDeviceUUID())
                                && deviceBkp.getDeviceUUID().equals(
                                        deviceElement.getDeviceUUID()))
                        .findFirst().orElse(new DeviceBackupOverView());
            }

            String lastTimeHeard = "";

            if (deviceBkpOverView != null) {
                lastTimeHeard = getLastHeardTime(deviceBkpOverView);
            }

            // If no last-heard time can be derived, the agent installation date is used instead.
            // It is read as epoch milliseconds; a non-numeric value is logged and the cell stays
            // empty.
            if (StringUtils.isEmpty(lastTimeHeard)
                    && (!StringUtils.isEmpty(deviceBkpOverView
                            .getEpaInstallationDate()))) {
                try {
                    long lastHeard = Long.parseLong(deviceBkpOverView
                            .getEpaInstallationDate());
                    lastTimeHeard = getDate(lastHeard);
                } catch (Exception e) {
                    logger.error("...unable to parse date ..."
                            + deviceBkpOverView.getEpaInstallationDate());
                }
            }

            List<String> firstRow = loadDataOnRowForDevicesXlsx(cloudId,
                    deviceElement,
                    lastTimeHeard);

            recordToAdd.add(firstRow);
        }

        return recordToAdd;
    }

    private String getLastHeardTime(DeviceBackupOverView deviceBkp) {
        String lastHeardDate = "";
        // This returns "" unless at least one of the four timestamps is present. Otherwise it
        // picks the later of the agent's last access and the last backup end text, then raises the
        // result to the last successful backup end if that is later still.
        if (deviceBkp.getLastHeardTime() > 0
                || StringUtils.isNotEmpty(deviceBkp.getLastBkpEndTime())
                || deviceBkp.getLastSuccessfulBackupEndTime() != 0
                || StringUtils.isNotEmpty(deviceBkp.getFirstBkpEndTime())) {
            String lastAccessTime = getDateInFormat(deviceBkp
                    .getLastHeardTime());

            if (StringUtils.isEmpty(deviceBkp.getLastBkpEndTime()))

            {
                lastHeardDate = lastAccessTime;
            } else {
                // A non-positive last-heard time means the agent was never heard from, so the
                // backup end text is used as it stands.
                if (deviceBkp.getLastHeardTime() <= 0l) {
                    lastHeardDate = deviceBkp.getLastBkpEndTime();

                } else {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "dd-MMM-yyyy HH:mm:ss");
                        Date bkpEndTime = sdf.parse(deviceBkp
                                .getLastBkpEndTime());
                        // Both values must parse with the pattern above. If either fails, the
                        // error is logged and lastHeardDate stays "", so only the
                        // successful-backup check below can fill it.
                        Date lastAgentAccessTime = sdf.parse(lastAccessTime);

                        if (bkpEndTime.compareTo(lastAgentAccessTime) > 0) {
                            lastHeardDate = deviceBkp.getLastBkpEndTime();
                        } else {
                            lastHeardDate = lastAccessTime;
                        }
                    } catch (Exception e) {
                        logger.error("...unable to process date...... "+e.getMessage());
                        logger.trace(" Exception  :"+e);
                    }
                }
            }

            // getTime returns 0 for an empty or unparsable string, so any non-zero successful
            // backup end then wins. For example, "" gives 0, and 0 < 1700000000000 selects the
            // successful backup time.
            long lastHeardDateTime = getTime(lastHeardDate);

            if (deviceBkp.getLastSuccessfulBackupEndTime() != 0) {
                long lstsuccessBkpEndTime = deviceBkp
                        .getLastSuccessfulBackupEndTime();
                if (lastHeardDateTime < lstsuccessBkpEndTime) {
                    lastHeardDate = getDateInFormat(lstsuccessBkpEndTime);
                }
            }

        }
        return lastHeardDate;
    }

    private List<String> loadDataOnRowForDevicesXlsx(int cloudId,
            DeviceElement deviceElement, String lastTimeHeard) {
        List<String> firstRow = new ArrayList<String>();

        firstRow.add(deviceElement.getDeviceName());

        String osVersionBits = "";

        if (!StringUtils.isEmpty(deviceElement.getOsVersion())) {
            if ((!StringUtils.isEmpty(deviceElement.getOsType()))
                    && deviceElement.getOsType().startsWith("Window")) {
                // For Windows, only the text inside the first parentheses is kept, with the
                // parentheses added back. For example, "10.0 (64-bit)" becomes "(64-bit)", which
                // is appended to the OS type.
                if (deviceElement.getOsVersion().contains("(")) {
                    osVersionBits = "("
                            + deviceElement.getOsVersion().substring(
                                    deviceElement.getOsVersion().indexOf("(") + 1,
                                    deviceElement.getOsVersion().indexOf(")"))
                            + ")";
                } else {
                    osVersionBits = deviceElement.getOsVersion();
                }
            } else {
                osVersionBits = deviceElement.getOsVersion();
            }

        }

        // The OS type and version are joined with no separator. For example, "Windows" +
        // "(64-bit)" gives "Windows(64-bit)".
        firstRow.add((deviceElement.getOsType() + osVersionBits));
        try {
            String deviceCreatedDate = deviceElement.getDeviceCreatedDate();

            if (!StringUtils.isEmpty(deviceCreatedDate)) {
                // The creation date is stored as epoch milliseconds in a string. If parsing fails,
                // the exception is caught and this column is not added, which shifts the later
                // cells one column left.
                long deviceCreatedDateInLong = Long.parseLong(deviceCreatedDate);
                firstRow.add(getDate(deviceCreatedDateInLong));
            } else {
                firstRow.add("");
            }

        } catch (Exception e) {
            logger.trace(" Exception  :"+e);
            logger.error(" Exception  :"+e.getMessage());
        }
        // Status precedence is Deleted, then Blocked, then Decoupled, then Active. A device
        // flagged both blocked and deleted shows as "Deleted".
        if (deviceElement.isDecoupled() && !deviceElement.isBlocked()
                && !deviceElement.isDeleted()) {
            firstRow.add("Decoupled");
        } else if (deviceElement.isBlocked() && !deviceElement.isDeleted()) {
            firstRow.add("Blocked");
        } else if (deviceElement.isDeleted()) {
            firstRow.add("Deleted");
        } else {
            firstRow.add("Active");
        }

        try {
            firstRow.add(deviceElement.getUserName());
        } catch (Exception e) {
            logger.trace(" Exception  :"+e);
            logger.error(" Exception  :"+e.getMessage());
        }
        if (!StringUtils.isEmpty(deviceElement.getClientVersion())) {
            firstRow.add(deviceElement.getClientVersion());
        } else {
            firstRow.add("-");
        }

        if (!StringUtils.isEmpty(lastTimeHeard)) {
            firstRow.add(lastTimeHeard);
        } else {
            firstRow.add("");
        }

        return firstRow;
    }

    /**
     * The order of these columns must match the order in which loadDataOnRowForDevicesXlsx adds
     * values to each row.
     */
    private List<String> createHeaderRowForDevicesXlsx(String policyType) {
        List<String> headerRow = new ArrayList<String>();
        headerRow.add("Asset Name");
        headerRow.add("Os Type");
        headerRow.add("Asset Creation Timestamp");
        headerRow.add("Asset Status");
        headerRow.add("User ID");
        headerRow.add("Agent Version");
        headerRow.add("Last Time Heard");
        return headerRow;
    }

    /**
     * Each inner list becomes one row, in list order; row 0 is the header. Any failure while
     * filling cells returns false, and the sheet may be left partly filled.
     */
    boolean createExcelForDevicesXlsx(List<List> recordToAdd, XSSFWorkbook workbook) throws Exception {
        XSSFSheet firstSheet = workbook.createSheet("DEVICE LIST");
        int rownum = 0;
        try {
            for (int j = 0; j < recordToAdd.size(); j++) {

                XSSFRow row = firstSheet.createRow(rownum);

                List<String> rowValues = recordToAdd.get(j);
                for (int k = 0; k < rowValues.size(); k++) {
                    Cell cell = row.createCell(k);
                    cell.setCellValue(rowValues.get(k));
                    // Only header cells are styled, and each header cell gets its own new style
                    // and font object.
                    if (rownum == 0) {
                        XSSFCellStyle cellStyle = workbook.createCellStyle();
                        cellStyle.setFillForegroundColor((short) 51);
                        cellStyle.setFillPattern((short) 1);
                        XSSFFont font = workbook.createFont();
                        font.setFontName("Arial");
                        font.setFontHeightInPoints((short) 10);
                        font.setBoldweight((short) 10);
                        cellStyle.setFont(font);
                        cell.setCellStyle(cellStyle);
                    }
                }
                rownum += 1;
            }
        } catch (Exception e) {
            logger.trace(" Exception  :"+e);
            logger.error(" Exception  :"+e.getMessage());
            return false;
        }
        return true;
    }

    boolean writeExcelForDevicesXlsx(int cloudId, XSSFWorkbook workbook, Cloud cloud, HttpServletResponse response){
    	
        long millSec=System.currentTimeMillis();
        // The millisecond timestamp keeps repeated exports for the same cloud from overwriting
        // each other's file.
        String filePath="/zallavia/"+"/reports/" + cloud.getCloudName()+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "Assets_"+millSec + ".xlsx";
    	
        File f = new File(filePath);
        // The parent directory is created before the stream opens, because FileOutputStream fails
        // if the directory is missing.
        blobStorageHelper.createDirs(f.getParent());

      try (FileOutputStream fos = new FileOutputStream(f)) {
          XSSFCellStyle hsfstyle = workbook.createCellStyle();
          hsfstyle.setBorderBottom((short) 1);
          hsfstyle.setFillBackgroundColor((short) 245);
          workbook.write(fos);
          // The file must be fully written before its permissions are changed and before the
          // upload reads it from filePath.
          SetPermission(f,Paths.get(f.getAbsolutePath()));
          
          String url=blobStorageHelper.uploadreportsToBlob(cloud, filePath, reportsLabel, "Assets_Export", false, 0);
          // The caller receives the uploaded report's link through the "signedUrl" response
          // header, not in the body.
          response.setHeader("signedUrl", url);
          
          return true;
      } catch (Exception e) {
          logger.trace(" Exception  :"+e);
          logger.error(" Exception  :"+e.getMessage());
      }
      return false;
    }
    
    /**
     * This keeps the file's existing POSIX permissions and adds owner read/write plus group and
     * others read. It works only on a file system that supports POSIX attributes; otherwise it
     * throws.
     */
    public void SetPermission(File folder ,Path permissionPath) throws IOException
    {
    	Set<PosixFilePermission> perms =  Files.readAttributes(Paths.get(folder.getAbsolutePath()), PosixFileAttributes.class).permissions();	        
        perms.add(PosixFilePermission.OWNER_WRITE);
        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.GROUP_READ);
        perms.add(PosixFilePermission.OTHERS_READ);
        Files.setPosixFilePermissions(permissionPath, perms);
        
    }

    @Override
    public List<Device> getAllBlockedAndUnblockedDeviceForUser(int cloudId,
                                                                  String cloudName, String userName) {
          List<Device> devices = deviceDao.getAllDeviceByUserName(cloudId, userName);

          // This returns null rather than an empty list when the DAO finds nothing.
          if (devices == null) {
                logger.debug(" ******* DEVICE DOES NOT EXISTS for user ..."
                            + userName);
                return null;
          }
          return devices;
    }

    /**
     * The pattern must match the format used when the dates were produced. This returns 0 for
     * empty input or when parsing fails.
     */
    private static long getTime(String strdate) {

		if (StringUtils.isEmpty(strdate)) {
			return 0;
		}
		long milliseconds = 0;
		SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		Date d;
		try {
			d = f.parse(strdate);
			milliseconds = d.getTime();
		} catch (ParseException e) {
			logger.trace(" Exception  :"+e);
			logger.error(" Exception  :"+e.getMessage());
		}
		return milliseconds;
  }
    
    
	@Override
	public boolean remoteWipe(int cloudId, String cloudName, Device device) {

		try {

			// Both flags are set on the caller's object before it is persisted, so the caller sees
			// them even if an update then fails.
			device.setBlocked(true);
			device.setRemoteWipeEnabled(true);
			Device deviceDetail = deviceDao.updateDeviceInfo(cloudId, cloudName, device);
			deviceDao.updatedeviceInfoInDeviceBkpOverview(cloudId, device);

			// The device's authorization token is removed only after both updates succeed. Any
			// exception returns false without undoing steps that already completed.
			deleteAuthorizationTokenForDeviceUUID(cloudId, cloudName, deviceDetail);

		} catch (Exception e) {
			logger.trace(" Exception  :"+e);
			logger.error(" Exception  :"+e.getMessage());
			return false;
		}
		return true;
	}

	private void deleteAuthorizationTokenForDeviceUUID(int cloudId, String cloudName, Device device) {

		AuthorizationTokens authorizationTokens = authorizationDao.getAuthorizationTokenForDevice(cloudId, cloudName,
				device.getDeviceUUID());
		logger.debug("@@@@Delete Authorization token Start");
		// If the device has no token, there is nothing to delete, and the end message is not
		// logged.
		if (authorizationTokens != null) {
			authorizationDao.deleteRowFromTable(cloudId, cloudName, authorizationTokens);
			
			
			logger.debug("@@@@Delete Authorization token End");
		}
	}



	@Override
	public boolean registerOneDriveBkpDevice(Cloud cloud, DeviceElement deviceElement) {
		boolean deviceCreated = false;
		try {
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceElement.getDeviceUUID());
			// An existing unblocked device counts as already registered and is left unchanged. A
			// blocked one is replaced by a freshly built record.
			if (device != null && !device.isBlocked()) {
				logger.debug("..... device already exists......");
				return true;
			}
			device = new Device();
			BeanUtils.copyProperties(deviceElement, device);
			// This rejects UUIDs containing "/" or "\" and the names "." and "..", because the
			// UUID is appended to the upload path as one folder name.
			if (!isSingleFolderName(device.getDeviceUUID())) {
				throw new BaseException("Invalid device UUID.");
			}
			String path = registry.get(cloudId).getPropertyFileValueDefaultUploadPath(cloudName)
					+ device.getDeviceUUID();				
			logger.debug(" ************* Device Management path "+path);
			// A local folder is created only when the cloud is not multi-tenant. The path is
			// stored on the device either way.
			if (!registry.get(cloudId).isMultiTenancy()) {
				File f = new File(path);
				if (!f.exists()) {
					boolean success = f.mkdirs();
					if (!success) {
						throw new BaseException("Failed to create the directory for device.");
					}
				}
			}
			device.setDeviceTempPath(path);
			device.setBlocked(false);
			device.setLastModifiedTimestamp(System.currentTimeMillis());
			device.setDecoupled(false);
			device.setDeviceType(Device.TYPE.ONEDRIVE.name());
			// the device UUID forms a single folder name below the upload path
			device.setUserName(deviceElement.getUserName());
			User user = userDao.getUserByName(cloudId, deviceElement.getUserName());
			String emailId = user.getEmailId();
			device.setDeviceName(emailId + " (" + deviceElement.getDeviceName() + ")");
			device.setDeviceCreatedDate(System.currentTimeMillis() + "");
			device.setOsType(Device.TYPE.ONEDRIVE.name());
			// The steps after registration run in sequence. If one of them fails, the method
			// returns false, but the registered device and any earlier steps remain in place.
			deviceDao.register(cloudId, cloudName, device);

			deviceDao.removeO365BlackListUser(cloudId, deviceElement.getUserName());

			saveLatestDeviceBkpInfo(cloudId, device.getDeviceUUID());

			saveDeviceBackupOverView(cloudId, device);

			saveOdbFolderNameTODeviceUUIDMapping(cloudId, deviceElement);

			deviceCreated = true;

		} catch (Exception e) {
			deviceCreated = false;

			logger.error("...... unable to create device ........");

		}

		return deviceCreated;
	}

	@Override
	public boolean registerOutlookBkpDevice(Cloud cloud, DeviceElement deviceElement) {
		boolean deviceCreated = false;
		try {
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceElement.getDeviceUUID());
			if (device != null && !device.isBlocked()) {
				logger.debug(deviceElement.getDeviceUUID()+"..... device already exists......" + device.getUserName());
				return true;
			}
			device = new Device();
			BeanUtils.copyProperties(deviceElement, device);
			// The same single-folder-name rule as OneDrive registration applies here.
			if (!isSingleFolderName(device.getDeviceUUID())) {
				throw new BaseException("Invalid device UUID.");
			}
			String path = registry.get(cloudId).getPropertyFileValueDefaultUploadPath(cloudName)
					+ device.getDeviceUUID();				
			logger.debug(" ************* Device Management path "+path);
			if (!registry.get(cloudId).isMultiTenancy()) {
				File f = new File(path);
				if (!f.exists()) {
					boolean success = f.mkdirs();
					if (!success) {
						throw new BaseException("Failed to create the directory for device.");
					}
				}
			}
			device.setDeviceTempPath(path);
			device.setBlocked(false);
			device.setLastModifiedTimestamp(System.currentTimeMillis());
			device.setDecoupled(false);
			// This follows the same steps as OneDrive registration, but the device and OS types
			// are set to OUTLOOK.
			device.setDeviceType(Device.TYPE.OUTLOOK.name());
			device.setUserName(deviceElement.getUserName());
			User user = userDao.getUserByName(cloudId, deviceElement.getUserName());
			String emailId = user.getEmailId();
			device.setDeviceName(emailId + " (" + deviceElement.getDeviceName() + ")");
			device.setDeviceCreatedDate(System.currentTimeMillis() + "");
			device.setOsType(Device.TYPE.OUTLOOK.name());
			deviceDao.register(cloudId, cloudName, device);

			deviceDao.removeO365BlackListUser(cloudId, deviceElement.getUserName());

			saveLatestDeviceBkpInfo(cloudId, device.getDeviceUUID());

			saveDeviceBackupOverView(cloudId, device);

			saveOdbFolderNameTODeviceUUIDMapping(cloudId, deviceElement);

			deviceCreated = true;

		} catch (Exception e) {
			e.printStackTrace();
			deviceCreated = false;

			logger.error("...... unable to create device ........");

		}

		return deviceCreated;
	}

	
	private static boolean isSingleFolderName(String name) {
		// A null name is accepted, so a null UUID passes this check.
		if (name == null) {
			return true;
		}
		return !name.contains("/") && !name.contains("\\") && !".".equals(name) && !"..".equals(name);
	}

	@Override
    public long getDeviceBackupOverviewCountByDeviceUUID(int cloudId, String deviceUUID) {
        return deviceDao.getDeviceBackupOverviewCountByDeviceUUID(cloudId, deviceUUID);
    }
    

}
