package com.zallavia.bluvault.udc.service.impl;
import com.zallavia.bluvault.sas.helper.BlobStorageHelper;
import com.zallavia.bluvault.sas.helper.ContainerNames;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.helper.utils.MD5Generator;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.O365BlackListUser;
import com.zallavia.pcbd.domain.OdbFolderNameTODeviceUUIDMapping;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserDeviceAccessControl;
import jakarta.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

public class DeviceManagementServiceImpl implements DeviceManagementService {

	private static Logger logger = LogManager.getLogger(DeviceManagementServiceImpl.class);

	private UserDao userDao;

	private DeviceDao deviceDao;

	private AuditHistoryDao auditHistoryDao;

	@Autowired
	private BlobStorageHelper blobStorageHelper;

	/**
	 * The container label for report uploads is resolved once, when the class loads.
	 */
	public static final String reportsLabel = ContainerNames.TYPE.REPORTS.getProductType();

	@Override
	public void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionByUser,
			String actionOnUser, String actionUsingObject, long timeStamp,int actionType) {

		AuditHistory audit = new AuditHistory();
		audit.setAction(action);
		audit.setActionByUserName(actionByUser);
		audit.setActionOnObject(actionOnUser);
		audit.setTimestamp(timeStamp);
		audit.setActionUsingObject(actionUsingObject);
		audit.setActionType(actionType);
		auditHistoryDao.saveAudit(cloudId, cloudName, audit);
	}

	@Override
	public List<DeviceElement> getUsersForDevice(int cloudId, String cloudName, String deviceName) {
		List<DeviceElement> deviceElements = new ArrayList<>();
		List<Device> devices = deviceDao.getAllUserByDeviceName(cloudId, deviceName);
		if (CollectionUtils.isEmpty(devices)) {
			logger.debug(" ******* DEVICE DOES NOT EXISTS...");
			return deviceElements;
		} else {
			for (Device d : devices) {
				DeviceElement deviceElement = new DeviceElement();
				BeanUtils.copyProperties(d, deviceElement);
				deviceElement.setDeviceId(d.getId().toString());
				deviceElement.setUserName(d.getUserName());
				deviceElements.add(deviceElement);
			}
		}
		return deviceElements;
	}
	@Override
	public Device getDeviceByUserNameAndDeviceName(int cloudId, String userName, String deviceName) {
		return deviceDao.getDeviceByUserNameAndDeviceName(cloudId, userName, deviceName);
	}
	
	@Override
	public void saveO365BlackListUser(int cloudId,O365BlackListUser o365BlackListUser) {
		deviceDao.saveO365BlackListUser(cloudId,o365BlackListUser);
	}

	@Override
	public boolean updateDeviceOwnership(Cloud cloud, String userNames, String deviceUUID,User logedInUser) {

		boolean isAllupdated = true;
		// get device -> get list of username
		List<String> newOwners = new ArrayList<>();
		if (StringUtils.isNotEmpty(userNames)) {
			// Names are lowercased before splitting so they compare with the lowercased existing
			// owner names. Duplicates in the input are kept.
			newOwners = new ArrayList<>(Arrays.asList(userNames.toLowerCase().split(",")));
		}
		// Trimming lets input like "a, b" match stored names. An empty or null input leaves an
		// empty list, which revokes every current owner.
		newOwners = newOwners.stream().map(String::trim).collect(Collectors.toList());

		int cloudId = cloud.getCloudId();
		Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);

		if (device == null) {
			return false;
		}
		// get list of usernames from userdeviceAccessContraol by deviceId
		List<UserDeviceAccessControl> userDeviceAccessControl = deviceDao.getUserDeviceAccessControl(cloudId,
				device.getId());

		long totalDeviceMappingCount = deviceDao.getCountDeviceAccessControl(cloudId);

		// Access rows without a user reference are dropped so the ID list has no nulls.
		List<String> existingOwnersIds = userDeviceAccessControl.stream()
				.filter(line -> Objects.nonNull(line.getUserFK())).map(line -> line.getUserFK().toString())
				.collect(Collectors.toList());
		List<User> existingOwnerList = userDao.getAllUsers(cloudId, "", existingOwnersIds);
		List<String> existingOwnerNameList = existingOwnerList.stream().filter(line -> Objects.nonNull(line.getUserName()))
						.map(line -> line.getUserName().toLowerCase()).collect(Collectors.toList());

		List<String> newAddingUserNames = new ArrayList<String>();
		newAddingUserNames.addAll(newOwners);
		// Removing current owners ensures only users without access get a new mapping, so no
		// duplicate access rows are created.
		if (!CollectionUtils.isEmpty(existingOwnerNameList)) {
			// newly adding user = (original ownerlist + newly added username list ==> not
			// present in DB)
			newAddingUserNames.removeAll(existingOwnerNameList);
		}

		// removing user List = (original ownerlist ==> not present in newly added
		// username list)
		List<String> existingRemovingUserNames = existingOwnerNameList;
		if (!CollectionUtils.isEmpty(newOwners)) {
			existingRemovingUserNames.removeAll(newOwners);
		}

		// remove UserDeviceAccessControl for the above existingRemovingUserNames list.
		for (String existingOwner : existingRemovingUserNames) {
			// Names that no longer resolve to a user are skipped silently, and no audit entry is
			// written for them.
			User user = userDao.getUserByName(cloudId, existingOwner.trim());
			if (user != null) {
				logger.debug("deleting access to " + user.getUserName());
				deviceDao.deleteUserDeviceAccess(cloudId, device.getId(), user.getUserId());
				saveStatisticToDatabase(cloudId, "", "revoke assigned asset", logedInUser.getUserName(), device.getDeviceName()+" to "+user.getUserName(), "Portal" ,
						System.currentTimeMillis(),PCActionTypes.MINI_CLOUD_ASSIGN.getActionTypeValue());
				// The running count is kept in step with each revoke so that the quota checks for
				// the additions below see the freed slots. Without it, additions could be refused
				// after owners were removed.
				totalDeviceMappingCount-=1;
			}
		}

		boolean officeProduct = false;
		// The device name alone decides whether the OneDrive/Office policy or the regular backup
		// policy is read. Any device whose name contains either product string counts as an Office
		// product.
		if(device.getDeviceName().contains("Microsoft Exchange") || device.getDeviceName().contains("Microsoft OneDrive")) {
			officeProduct = true;
		}
		
		// add usernames
		for (String newOwner : newAddingUserNames) {
			UserDeviceAccessControl accessControl = new UserDeviceAccessControl();
			User user = userDao.getUserByName(cloudId, newOwner.trim());
			if (user != null) {
				// This stays 0 when the user's policy is not found. The value is only logged here
				// and does not limit the assignment.
				int noOfDevicesAllowed = 0;
				if(officeProduct) {
					 OfficeBackupPolicy policy =  userDao.getOfficeBackupPolicyByPolicyName(cloudId,
							 user.getOneDrivePolicyName());
					if(policy!=null)
						noOfDevicesAllowed = policy.getNoOfDevicesAllowed();
				}else {
					BackupPolicy policy = userDao.getBackupPolicyByPolicyName(cloud.getCloudId(),
							user.getPolicyName());
					if(policy!=null)
						noOfDevicesAllowed = policy.getNoOfDevicesAllowed();
				}
				
				logger.debug(officeProduct+"...number of devices allowed ... "+noOfDevicesAllowed);

				deviceDao.getAllBackupDeviceByUserName(cloudId, user.getUserName());

				if(checkDeviceOwnershipIsAllowed(cloud,totalDeviceMappingCount)) {
					accessControl.setUserFK(user.getUserId());
					accessControl.setDeviceFK(device.getId());
					logger.debug("creating new access to " + user.getUserName());
					deviceDao.saveUserDeviceAccessControl(cloudId, accessControl);
					saveStatisticToDatabase(cloudId, "", "assigned asset", logedInUser.getUserName(), device.getDeviceName()+" to "+user.getUserName(), "Portal" ,
							System.currentTimeMillis(),PCActionTypes.MINI_CLOUD_ASSIGN.getActionTypeValue());
					// Each grant raises the running count, so later owners in the same call are
					// checked against the updated share.
					totalDeviceMappingCount+=1;
				}else {
					logger.debug("........device limit reached..........");
					// A refusal does not stop the loop; the remaining names are still tried, and
					// false only tells the caller that at least one name was not assigned.
					isAllupdated = false;
				}
			}
		}

		return isAllupdated;
	}

	/**
	 * Ownership may be granted while the mapping share stays strictly below the cloud's allowed
	 * percentage. Example: 3 mappings over 10 devices is 30%; with an allowed value of 50 the
	 * check passes, but at 5 mappings (50%) it fails because the comparison is strict.
	 */
	private  boolean checkDeviceOwnershipIsAllowed(Cloud cloud,long totalDeviceMappingCount) {
		boolean deviceOwnershipAllowed = false;
		int allowedDeviceOwnershipPer = cloud.getAllowedDeviceOwnershipPer();
		long allDeviceCount = deviceDao.getAllDeviceCount(cloud.getCloudId(), "ALL");
		logger.debug("******************  "+allDeviceCount);
		logger.debug("******************  "+totalDeviceMappingCount);
		logger.debug("******************  "+allowedDeviceOwnershipPer);
		logger.debug("******************  "+ ((float)totalDeviceMappingCount/allDeviceCount)*100);

		// A zero mapping count always passes, whatever the percentage setting, so the first
		// assignment in a cloud is never refused.
		if((totalDeviceMappingCount == 0) || (allowedDeviceOwnershipPer > ((float)totalDeviceMappingCount/allDeviceCount)*100))
			deviceOwnershipAllowed=true;

		return deviceOwnershipAllowed;
	}

	@Override
	public DeviceElement getUserDeviceAccessControl(int cloudId, String deviceUUID) {

		Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
		List<UserDeviceAccessControl> userDeviceAccessControl = deviceDao.getUserDeviceAccessControl(cloudId,
				device.getId());
		List<String> existingOwnersIds = userDeviceAccessControl.stream()
				.filter(line -> Objects.nonNull(line.getUserFK())).map(line -> line.getUserFK().toString())
				.collect(Collectors.toList());
		List<User> existingOwnerList = userDao.getAllUsers(cloudId, "", existingOwnersIds);

		DeviceElement devElement = new DeviceElement();
		BeanUtils.copyProperties(device, devElement);

		devElement.setOwnerList(existingOwnerList.stream().filter(line -> Objects.nonNull(line.getUserName()))
				.map(line -> line.getUserName()).collect(Collectors.toList()));

		return devElement;
	}

	@Override
	public List<DeviceElement> getUserDeviceAccessControlByUserId(int cloudId, ObjectId userId) {
		List<DeviceElement> deviceElements = new ArrayList<>();
		List<UserDeviceAccessControl> userDeviceAccessControl = deviceDao.getUserDeviceAccessControlByUserID(cloudId,
				userId);

		// Rows without a device reference are skipped before the devices are fetched by ID.
		List<String> existingOwnersIds = userDeviceAccessControl.stream()
				.filter(line -> Objects.nonNull(line.getDeviceFK())).map(line -> line.getDeviceFK().toString())
				.collect(Collectors.toList());

		List<Device> devices = deviceDao.getAllDevicesByIds(cloudId, existingOwnersIds);
		for (Device d : devices) {
			DeviceElement deviceElement = new DeviceElement();
			BeanUtils.copyProperties(d, deviceElement);

			deviceElement.setDeviceId(d.getId().toString());
			deviceElement.setUserName(d.getUserName());
			setLastSuccessfullbackup(cloudId, d.getUserName(), d, deviceElement);
			deviceElements.add(deviceElement);
		}
		return deviceElements;

	}

	@Override
	public List<UserDeviceAccessControl> getUserDeviceAccessControlbyDeviceId(int cloudId, ObjectId deviceId) {
		return deviceDao.getUserDeviceAccessControl(cloudId, deviceId);

	}

	@Override
	public List<DeviceElement> getUserDeviceAccessControlByUserName(int cloudId, String userName) {
		List<DeviceElement> deviceElements = new ArrayList<>();
		// Names are looked up in lowercase, so mixed-case input still matches.
		User user = userDao.getUserInfoByName(cloudId, userName.toLowerCase());
		if (user == null) {
			logger.debug("...usercheck null....."+userName.toLowerCase());
			// If there is no match, the lookup is retried with apostrophes HTML-escaped, as some
			// user names may be stored in that form.
			userName =  userName.replace("'", "&#39;");
			user = userDao.getUserInfoByName(cloudId, userName.toLowerCase());
		}
		List<UserDeviceAccessControl> userDeviceAccessControl = deviceDao.getUserDeviceAccessControlByUserID(cloudId,
				user.getUserId());

		List<String> existingOwnersIds = userDeviceAccessControl.stream()
				.filter(line -> Objects.nonNull(line.getDeviceFK())).map(line -> line.getDeviceFK().toString())
				.collect(Collectors.toList());

		List<Device> devices = deviceDao.getAllDevicesByIds(cloudId, existingOwnersIds);
		for (Device d : devices) {
			DeviceElement deviceElement = new DeviceElement();
			BeanUtils.copyProperties(d, deviceElement);

			deviceElement.setDeviceId(d.getId().toString());
			deviceElement.setUserName(d.getUserName());
			setLastSuccessfullbackup(cloudId, d.getUserName(), d, deviceElement);
			DeviceBackupOverView backupOverView = deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId,
					d.getDeviceUUID());
			deviceElement.setStorageUsedByDevice(formatFileSize(backupOverView.getStorageUtilized()));
			deviceElement.setCanAdminRestore(d.isCanAdminRestore());
			deviceElement.setDecoupled(d.isDecoupled());
			deviceElement.setQuarantineDevice(d.isQuarantineDevice());
			deviceElements.add(deviceElement);
		}
		return deviceElements;
	}

	@Override
	public void saveMailBackupBatch(int cloudId, MailBackupBatch backupBatch,EventHub eventHub) {
		deviceDao.saveMailBackupBatch(cloudId, backupBatch,eventHub);
	}

	@Override
	public MailBackupBatch getMailBackupBatch(int cloudId, String actionToDeviceUUID) {
		return deviceDao.getMailBackupBatch(cloudId, actionToDeviceUUID);
	}
	
    private void createUsersExcelBlockFail(int cloudId,List<DeviceElement> userList,Cloud cloud, HttpServletResponse response) {
		
		if(!CollectionUtils.isEmpty(userList)) {
			// Try-with-resources closes the workbook even when writing or upload fails.
			try(final XSSFWorkbook workbook = new XSSFWorkbook()) {
				List<List> recordToAdd = updateUserElementValuesToExcelForBlockFail(userList); 
				createExcelForUserXlsx(recordToAdd,workbook);
				writeExcelForUserXlsxForBlackFail(cloudId,workbook,cloud,response);
			}catch (Exception e) {
				logger.trace(" Exception  :" + e);
				logger.error(" Exception  :" + e.getMessage());
			}
		}
	}
    
	void writeExcelForUserXlsxForBlackFail(int cloudId,XSSFWorkbook workbook, Cloud cloud, HttpServletResponse response) {
		
		long millSec = System.currentTimeMillis();
		// The millisecond timestamp in the file name keeps repeated exports in the same cloud from
		// overwriting each other.
		String filePath = "/zallavia//reports/" + cloud.getCloudName() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ "Asset_Block_Fail_" + millSec + ".xlsx";

		File file = new File(filePath);
		// The parent directories must exist before the FileOutputStream opens, or the open fails.
		blobStorageHelper.createDirs(file.getParent());

		try (FileOutputStream fos = new FileOutputStream(file)) {
			
			XSSFCellStyle hsfstyle = workbook.createCellStyle();
			hsfstyle.setBorderBottom((short) 1);
			hsfstyle.setFillBackgroundColor((short) 245);
			// The workbook is written before setting permissions and uploading, so the uploaded
			// file is complete.
			workbook.write(fos);
			SetPermission(file, Paths.get(file.getAbsolutePath()));
			String url = blobStorageHelper.uploadreportsToBlob(cloud, filePath, reportsLabel, "Asset_Block_Fail",false,0L);
			
			// The caller receives the report location through this header rather than the response
			// body. On any failure the header is not set and the error is only logged.
			response.setHeader("signedUrl", url);
		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
		}
	}
	
	/**
	 * Row 0 is always the header. Each element then adds one row whose column order matches the
	 * header: asset, user, reason.
	 */
	private List<List> updateUserElementValuesToExcelForBlockFail(List<DeviceElement> userList) {
		List<List> recordToAdd = new ArrayList<>();
		// header row on excel
		List<String> headerRow = createHeaderRowForUserXlsxForBlockFail();
		recordToAdd.add(headerRow);
		for (DeviceElement userElement : userList){
			// first row on excel
			List<String> firstRow = loadDataOnRowForUserXlsxForBlackFail(userElement);
			recordToAdd.add(firstRow);
		}
		return recordToAdd;
	}

	List<String> createHeaderRowForUserXlsxForBlockFail() {
		List<String> headerRow = new ArrayList<>();
		headerRow.add("Asset Name");
		headerRow.add("User Name");
		headerRow.add("Reason");
		return headerRow;
	}
	
	List<String> loadDataOnRowForUserXlsxForBlackFail(DeviceElement userElement) {
		List<String> firstRow = new ArrayList<>();
		firstRow.add(userElement.getDeviceName());
		firstRow.add(userElement.getUserName());
		firstRow.add(userElement.getStatus());
		return firstRow;
	}
	
	void createExcelForUserXlsx(List<List> records,XSSFWorkbook workbook) throws Exception {
		
		XSSFSheet firstSheet = workbook.createSheet("FIRST SHEET");

		int rownum = 0;
		try {
			for (int j = 0; j < records.size(); j++) {
				XSSFRow row = firstSheet.createRow(rownum);
				List<String> rowData = records.get(j);
				
				for (int k = 0; k < rowData.size(); k++) {
					Cell cell = ((Row) row).createCell(k);
					cell.setCellValue(rowData.get(k));
					
					// Only the first row gets the bold, filled header style; data rows keep the
					// default style.
					if (rownum == 0) {
						XSSFCellStyle cellStyle = workbook.createCellStyle();
						cellStyle.setFillForegroundColor((short) 51);
						cellStyle.setFillPattern((short) 1);
						XSSFFont font = workbook.createFont();
						font.setFontName("Arial");
						font.setFontHeightInPoints((short) 10);
						font.setBoldweight((short) 10);
						cellStyle.setFont(font);
						// Setting style for header on excel
						cell.setCellStyle(cellStyle);
					}
				}
				// update row for excel
				rownum++;
			}
		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
		}
	}

	@Override
	public List<DeviceElement> getAllUserDeviceAccessControl(int cloudId) {
		List<DeviceElement> deviceElements = new ArrayList<>();
		List<Device> devices = deviceDao.getAllUserDeviceAccessControl(cloudId);

		if (!CollectionUtils.isEmpty(devices)) {
			for (Device d : devices) {
				DeviceElement deviceElement = new DeviceElement();
				BeanUtils.copyProperties(d, deviceElement);
				deviceElement.setDeviceId(d.getId().toString());
				deviceElement.setUserName(d.getUserName());
				deviceElement.setQuarantineDevice(d.isQuarantineDevice());
				setLastSuccessfullbackup(cloudId, d.getUserName(), d, deviceElement);
				deviceElements.add(deviceElement);
			}
		}
		return deviceElements;
	}
	
	// for reporting getDevices with pagination
	@Override
	public List<DeviceElement> getAllDevicesForReadOnlyWithPagination(int cloudId,int pagNum, List<String> policyNames) {
		List<DeviceElement> devElementList = new ArrayList<>();
		List<Device> deviceList = new ArrayList<>();
		// Paging applies to backup overviews, not devices. One overview UUID can map to several
		// devices, so the result may hold more entries than the page size.
		List<DeviceBackupOverView> deviceOverViewList = deviceDao.getAllOverViewWithPagination(cloudId,pagNum, policyNames);
		for (DeviceBackupOverView deviceBackupOverView : deviceOverViewList) {
			List<Device> allDevicesByUUID = deviceDao.getAllDevicesByUUID(cloudId, "", deviceBackupOverView.getDeviceUUID());
			deviceList.addAll(allDevicesByUUID);
		}
		for (Device device : deviceList) {
			DeviceElement ue = new DeviceElement();
			BeanUtils.copyProperties(device, ue);
			ue.setDeviceId(device.getId().toString());
			ue.setUserId(device.getUserId());
			ue.setUserName(device.getUserName());
			userDao.getUserByName(cloudId, device.getUserName());
			List<UserDeviceAccessControl> userDeviceAccessControl = deviceDao.getUserDeviceAccessControl(cloudId,
					device.getId());
			List<String> existingOwnersIds = userDeviceAccessControl.stream()
					.filter(line -> Objects.nonNull(line.getUserFK())).map(line -> line.getUserFK().toString())
					.collect(Collectors.toList());
			List<User> existingOwnerList = userDao.getAllUsers(cloudId, "", existingOwnersIds);
			ue.setOwnerList(existingOwnerList.stream().filter(line -> Objects.nonNull(line.getUserName()))
					.map(line -> line.getUserName()).collect(Collectors.toList()));
			// The assign option is shown only for blocked devices.
			if (device.isBlocked()) {
				ue.setShowAssignDevices(true);
			} else {
				ue.setShowAssignDevices(false);
			}

			devElementList.add(ue);
		}
		return devElementList;
	}

	@Override
	public long getAllReadOnlyAdminDeviceCount(int cloudId,List<String> policyNames, String policyType) {
		

		return deviceDao.getCountAllOverviews(cloudId,policyNames, policyType);
	}

	@Override
	public void updateDevice(int cloudId, Device device) {
		deviceDao.updateDevice(cloudId,device);
		
	}
	@Override
	public void saveOdbFolderNameTODeviceUUIDMapping(int cloudId, DeviceElement deviceElement) {
		
		OdbFolderNameTODeviceUUIDMapping odb = new OdbFolderNameTODeviceUUIDMapping();
		odb.setDeviceUUID(deviceElement.getDeviceUUID());
		odb.setUserName(deviceElement.getUserName());
		odb.setOdbFolderName(getUniqueODUserFolder(deviceElement.getDeviceUUID()));
		deviceDao.saveOdbFolderNameTODeviceUUIDMapping(cloudId,  odb);
		}

	/**
	 * The folder name is derived from the UUID's MD5 text: the first 8 bytes of that string are
	 * read as a signed long and printed in base 36. The result can start with '-', and the same
	 * UUID always gives the same name. An empty or null UUID gives an empty string.
	 */
	private static String getUniqueODUserFolder(String deviceUUID) {
		String convertedString = "";
		if(!StringUtils.isEmpty(deviceUUID)){
			String md5Val = MD5Generator.generateMD5OfString(deviceUUID);
			// ByteBuffer reads big-endian and needs at least 8 bytes, which a hex MD5 string
			// provides.
			Long value = ByteBuffer.wrap(md5Val.toString().getBytes()).getLong();
			convertedString = Long.toString(value, Character.MAX_RADIX);
		}
		return convertedString;
	}
	
	@Override
	public List<DeviceElement> getAllBlockedDevices(int cloudId) {
		return deviceDao.getAllBlockedDevices(cloudId);
	}
}
