/*
 * Manages mini clouds, which are named areas inside a cloud, and the user and group access
 * mappings that control who may use them. Names are first resolved to MiniCloud, User or Group
 * records through the DAOs, and mappings are then saved or queried by their ids. Listing methods
 * turn stored records into MiniCloudElement objects, and the full listing also builds a
 * comma-separated "assigned users" string. That list can feed the Excel export chain, which builds
 * rows, fills a sheet, writes a local file, uploads it to blob storage and returns the signed link
 * in a response header. Updates and expirations write AuditHistory records, and the remaining
 * methods pass straight through to DAOs.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.sas.helper.BlobStorageHelper;
import com.zallavia.bluvault.sas.helper.ContainerNames;
import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.helper.utils.MCDiffFinder;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.MiniCloudElementList;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.dao.ConsolidatedImageDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.dao.MiniCloudDao;
import com.zallavia.pcbd.dao.OfficeBackupPolicyDao;
import com.zallavia.pcbd.dao.PersonDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserGroupDao;
import com.zallavia.pcbd.dao.UserMiniCloudMappingDao;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.Group;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.MiniCloudGroupMapping;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.Person;
import com.zallavia.pcbd.domain.PstBatch;
import com.zallavia.pcbd.domain.PstBatchDetail;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserCloudAccessControl;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class MiniCloudAccessControlServiceImpl implements MiniCloudAccessControlService {

	private static Logger logger = LogManager.getLogger(MiniCloudAccessControlServiceImpl.class);
	@Autowired
	private MiniCloudDao miniCloudDao;
	@Autowired
	private UserDao userDao;
	@Autowired
	private UserMiniCloudMappingDao userMiniCloudMappingDao;
	@Autowired
	private ConsolidatedImageDao consolidatedImageDao;
	@Autowired
	private SyncBackUpImageDAO syncBackUpImageDAO;
	/**
	 * Prefix for log lines and for the message of the rethrown upload exception.
	 */
	private final static String EXCEPTION = " Exception  :";
	@Autowired
	private UserGroupDao userGroupDao;
	@Autowired
	private PersonDao personDao;
	@Resource	
	private AuditHistoryDao auditHistoryDao;
	
	/**
	 * Used only by getOfficeBackupPolicy.
	 */
	@Resource
	private OfficeBackupPolicyDao oneDriveBackupPolicyDao;
	
	
	@Autowired
	private FileRevisionDao fileRevisionDao;

	/**
	 * These setters let the autowired DAOs be replaced by hand, for example with stubs.
	 */
	public void setFileRevisionDao(FileRevisionDao fileRevisionDao) {
		this.fileRevisionDao = fileRevisionDao;
	}

	public void setPersonDao(PersonDao personDao) {
		this.personDao = personDao;
	}

	public void setUserGroupDao(UserGroupDao userGroupDao) {
		this.userGroupDao = userGroupDao;
	}

	public void setConsolidatedImageDao(ConsolidatedImageDao consolidatedImageDao) {
		this.consolidatedImageDao = consolidatedImageDao;
	}
	
	public void setSyncBackUpImageDAO(SyncBackUpImageDAO syncBackUpImageDAO) {
		this.syncBackUpImageDAO = syncBackUpImageDAO;
	}

	public void setUserMiniCloudMappingDao(UserMiniCloudMappingDao userMiniCloudMappingDao) {
		this.userMiniCloudMappingDao = userMiniCloudMappingDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setMiniCloudDao(MiniCloudDao miniCloudDao) {
		this.miniCloudDao = miniCloudDao;
	}

	@Autowired
	CloudConfigRegistry registry;
    
	/**
	 * Used only by the Excel export, to create the report directory and upload the file.
	 */
	@Autowired
	private BlobStorageHelper blobStorageHelper;
	
	/**
	 * Returns null, saving nothing, when a mini cloud with the element's name already exists in
	 * this cloud. Otherwise it returns the record saved by the DAO.
	 */
	@Override
	public MiniCloud createMiniCloud(int cloudId, String userName,String cloudName,MiniCloudElement miniCloudElement) {
		

		MiniCloud miniCloudExisting = miniCloudDao.getMiniCloudByName(cloudId, cloudName, miniCloudElement.getMiniCloudName());

		if(miniCloudExisting != null){
			
			return null;
			
		}

		MiniCloud miniCloudNew = new MiniCloud();
		
		// Copies the properties whose names match. Owner and allowUpload are set afterwards, so
		// they override any copied values.
		BeanUtils.copyProperties(miniCloudElement,miniCloudNew);
		
		miniCloudNew.setOwner(userName);
		miniCloudNew.setAllowUpload(true);
		
		// The sync destination collection is chosen per cloudId, not per mini cloud.
		String destinationCollection =miniCloudDao.findDestinationCollection(cloudId); 
		miniCloudNew.setSyncDestinationCollection(destinationCollection);

		MiniCloud miniCloudSaved = miniCloudDao.saveMiniCloud(cloudId,cloudName, miniCloudNew);

		return miniCloudSaved;
	}

	/**
	 * Resolves both names to records, then looks up the mapping by user id and mini cloud id. A
	 * null result means no mapping, so callers treat it as no access.
	 */
	@Override
	public UserCloudAccessControl validateAccess(int cloudId,String cloudName, String userName, String miniCloudName) {

		User user = userDao.getUserInfoByName(cloudId, cloudName,userName);

		MiniCloud miniCloud = miniCloudDao.getMiniCloudByName(cloudId, cloudName,miniCloudName);

		// Null is returned when either the user or the mini cloud is not found.
		if (user == null || miniCloud == null)
			return null;

		UserCloudAccessControl u = userMiniCloudMappingDao.getMiniCloudByName(cloudId,cloudName, user.getUserId(), miniCloud.getId());

		return u;

	}

	/**
	 * Grants one user access to every mini cloud named in the list. Each resolved name gets a
	 * freshly built mapping saved, with no lookup for an existing one first.
	 */
	@Override
	public boolean createAccessControlMapping(int cloudId,String cloudName, String userName, List<MiniCloudElement> miniCloudList) {

		if(miniCloudList == null){
			logger.debug("mini list is nNULL.");
			return false;
		}
		User user = userDao.getUserInfoByName(cloudId,cloudName, userName);
		// False is returned when the user is not found, before any mapping is saved.
		if(user == null){
			return false;
		}
		logger.debug("$$$$$$$$$$$$$$$$$$$$$$$: "+user.getUserName());
		for (MiniCloudElement miniCloudElement : miniCloudList) {

			// A new mapping object for each entry, so every save gets its own record rather than a
			// reused instance.
			UserCloudAccessControl u = new UserCloudAccessControl();

			// Names with no matching mini cloud are skipped silently; the method still returns
			// true when every entry is skipped. False is returned only for a null list or an unknown user.
			MiniCloud miniCloud = miniCloudDao.getMiniCloudByName(cloudId, cloudName, miniCloudElement.getMiniCloudName());
			
			if(miniCloud == null){
				logger.debug("MINI CLOUD IS NULL");
				continue;
			}
			logger.debug("mini cloud here is : " + miniCloud.getMiniCloudName());

			u.setMiniCloudFK(miniCloud.getId());
			u.setUserFK(user.getUserId());

			userMiniCloudMappingDao.saveMiniCloud(cloudId,cloudName, u);
		}

		return true;
	}


	/**
	 * Replaces the access set of one mini cloud. Each name may be a user or a group. Groups get a
	 * group mapping and are also expanded into one user mapping per member. Every lookup here
	 * passes an empty cloud name.
	 */
	@Override
	public void createAccessControlMapping(int cloudId, List<String> userNames, String miniCloudName) {

		MiniCloud miniCloud = miniCloudDao.getMiniCloudByName(cloudId, "", miniCloudName);
		
		if(miniCloud == null){
			logger.debug("MINI CLOUD IS NULL");
			return;
		}
		
		// Both deletes run before the loop, so the given names replace the previous user and group
		// mappings instead of adding to them.
		miniCloudDao.deleteUserCloudAccessControlMappingForUser(cloudId,miniCloud);
		miniCloudDao.deleteGroupMappingForMC(cloudId, miniCloud);

		for(String userName : userNames){

			User user = userDao.getUserInfoByName(cloudId, "", userName);
			
			// A group is looked up only when no user has the name, so a name that matches both a
			// user and a group is treated as the user.
			Group group = null;
			
			if( user == null) {
				
				group = userGroupDao.getGroupByName(cloudId, userName);
			}
			
			if(user == null  && group == null){
				logger.debug("User IS NULL");
				continue;
			}
			
			// The owner gets no explicit mapping. The comparison ignores case, so "Alice" matches
			// an owner of "alice".
			if(user!= null && user.getUserName().equalsIgnoreCase(miniCloud.getOwner()))
				continue;
			

			if (user != null) {

				UserCloudAccessControl u = new UserCloudAccessControl();

				u.setMiniCloudFK(miniCloud.getId());
				u.setUserFK(user.getUserId());

				userMiniCloudMappingDao.saveMiniCloud(cloudId, "", u);
			}
			
			if(group != null){
				
				MiniCloudGroupMapping miniCloudGroupMapping = new MiniCloudGroupMapping();
				miniCloudGroupMapping.setGroup(group);
				miniCloudGroupMapping.setMiniCloud(miniCloud);
				userGroupDao.saveMCGroupMapping(cloudId,miniCloudGroupMapping);

				// removeAll needs the DAO to return a mutable list. Null members are dropped so
				// the loop can call getFullName safely.
				List<Person> ldapUserList = personDao.findUsersInGroup(cloudId,group.getGroupName());
				ldapUserList.removeAll(Collections.singleton(null));

				for(Person person :ldapUserList){

					logger.debug(" inside group ......... " + person.getFullName());
					// Members are matched to users by full name, not user name. Reusing the user
					// variable is harmless here because it is always null inside the group branch.
					// A user named directly and also in a listed group is saved twice. For
					// ["bob","eng"] with bob in eng, bob's mapping is saved once in each branch.
					user = userDao.getUserInfoByName(cloudId,"", person.getFullName());

					if(user  == null || user.getUserName().equalsIgnoreCase(miniCloud.getOwner()))
						continue;
					
					UserCloudAccessControl u = new UserCloudAccessControl();

					u.setMiniCloudFK(miniCloud.getId());
					u.setUserFK(user.getUserId());

					userMiniCloudMappingDao.saveMiniCloud(cloudId, "", u);
				}
			}
		}
		return;
	}

	/**
	 * Builds one element per mini cloud whose assignedUsers lists the mapped group names first,
	 * then directly mapped users. The owner and members of any mapped group are left out. For
	 * example, users owner, bob and carol plus group "eng" containing carol give "eng,bob".
	 */
	@Override
	public MiniCloudElementList getAllMiniClouds(int cloudId,String cloudName) {

		List<MiniCloud> clouds = miniCloudDao.getAllMiniCloud(cloudId,cloudName);

		List<MiniCloudElement> cloudElements = new ArrayList<MiniCloudElement>();
		MiniCloudElementList cloudElementList =  new MiniCloudElementList();

		for (MiniCloud cloud : clouds) {

			// Recreated for each mini cloud, so ids and names never carry over between entries.
			List<ObjectId> userIds = new ArrayList<ObjectId>();
			 StringBuilder assignedUsers= new StringBuilder("");
			 MiniCloudElement cloudElement = new MiniCloudElement();
			 BeanUtils.copyProperties(cloud, cloudElement);
			 // The element keeps the id as a hex string, while the record holds an ObjectId.
			 cloudElement.setId(cloud.getId().toString());
			
			 List<UserCloudAccessControl> accessControlMappingsByMiniCloud = userMiniCloudMappingDao.getAccessControlMappingsByMiniCloud(cloudId,
					 cloudName, cloud.getId());
			 for (UserCloudAccessControl accessControl : accessControlMappingsByMiniCloud) {
				 userIds.add(accessControl.getUserFK());                
				 }
			 List<MiniCloudGroupMapping> list =userMiniCloudMappingDao.getGroupMappingsByMiniCloud(cloudId, cloud.getId());
			 List<String> attachedUsersList = new ArrayList<String>();
			 // Skips the user query entirely when the mini cloud has no user mappings.
			 if (!CollectionUtils.isEmpty(userIds)) 
			 {
				 List<User> attachedUsers = userDao.getAllUsers(cloudId, userIds);
				 for (User user : attachedUsers) {
					 if(user.getUserName().equalsIgnoreCase(cloud.getOwner()))
						{
						continue;
						}
					logger.debug(cloud.getMiniCloudName()+" minicloud user iteration ....... "+user.getUserName());
					attachedUsersList.add(user.getUserName());
					
				 }
			}
			 
			 if (!CollectionUtils.isEmpty(list)) 
			 {
				 for (MiniCloudGroupMapping miniCloudGroupMapping : list)
				 {
					 
					// Null mappings are skipped, but getGroup() on a present mapping is assumed to
					// be non-null.
					if(miniCloudGroupMapping==null)
						continue;
					
				String groupName = miniCloudGroupMapping.getGroup().getGroupName();
				
				// The first entry goes in without a leading comma, and later ones are joined with
				// "," and no space.
				if(StringUtils.isEmpty(assignedUsers.toString()))
				{
					assignedUsers.append(groupName);
				}	
				else assignedUsers.append("," +groupName);
				
				List<Person> personList = personDao.findUsersInGroup(cloudId, groupName);
				personList.removeAll(Collections.singleton(null));
				
				for (Person person : personList) 
				 {
					 logger.debug(person.getFullName()+"  Remove user becoz he/she is part of group .." + groupName);
					 // List.remove(Object) drops only the first equal entry. It matches only when
					 // a member's full name equals a stored user name exactly, including case.
					 attachedUsersList.remove(person.getFullName()); 
				 }
				 
				}
			 } 
			 // Direct users that remain are appended after every group name, using the same comma
			 // rule.
			 for(String userName : attachedUsersList)
			 {
				  if(StringUtils.isEmpty(assignedUsers.toString()))
				 {
					 assignedUsers.append(userName);
				 }	else assignedUsers.append("," +userName);
				 
			 }
					
			 cloudElement.setAssignedUsers(assignedUsers.toString());
			 cloudElements.add(cloudElement);
		}
		cloudElementList.setMiniClouds(cloudElements);
		return cloudElementList;
	}
	/**
	 * Converts each active mini cloud to an element, copying properties and stringifying the id.
	 * No assigned users are computed.
	 */
	@Override
	public MiniCloudElementList getAllActiveMiniCloudsForSync(int cloudId) {


		List<MiniCloud> clouds = miniCloudDao.getAllActiveMiniCloudsForSync(cloudId);

		List<MiniCloudElement> cloudElements = new ArrayList<MiniCloudElement>();
		MiniCloudElementList cloudElementList =  new MiniCloudElementList();

		for (MiniCloud cloud : clouds) {

			MiniCloudElement cloudElement = new MiniCloudElement();
			BeanUtils.copyProperties(cloud, cloudElement);
			
			cloudElement.setId(cloud.getId().toString());
			
			cloudElements.add(cloudElement);
		}

		cloudElementList.setMiniClouds(cloudElements);
		return cloudElementList;
	}

	/**
	 * Follows the user's mappings to their mini clouds in mapping order. Mappings whose mini cloud
	 * is no longer found are skipped, so the result can be shorter than the mapping list.
	 */
	@Override
	public MiniCloudElementList getAllMiniCloudsForUser(int cloudId, String cloudName,ObjectId userId) {

		List<UserCloudAccessControl> cloudAccessControls = userMiniCloudMappingDao.getAccessControlMappingsByUser(cloudId,
				cloudName, userId);

		List<MiniCloudElement> cloudElements = new ArrayList<MiniCloudElement>();
		MiniCloudElementList cloudElementList =  new MiniCloudElementList();

		for (UserCloudAccessControl cloudAccessControl : cloudAccessControls) {

			MiniCloud miniCloud = miniCloudDao.getMiniCloudByID(cloudId, cloudName, cloudAccessControl.getMiniCloudFK());
			
			if(miniCloud == null)
				continue;
			
			MiniCloudElement cloudElement = new MiniCloudElement();
			BeanUtils.copyProperties(miniCloud, cloudElement);
			
			cloudElement.setId(miniCloud.getId().toString());
			
			cloudElements.add(cloudElement);
		}

		cloudElementList.setMiniClouds(cloudElements);
		return cloudElementList;
	}

	/**
	 * Like validateAccess, but takes an already resolved user, which must be non-null because its
	 * id is read.
	 */
	@Override
	public UserCloudAccessControl validateAccessForUser(int cloudId, String cloudName, User user, String miniCloudName) {

		MiniCloud miniCloud = miniCloudDao.getMiniCloudByName(cloudId, cloudName, miniCloudName);

		// Null is returned when no mini cloud has this name.
		if (miniCloud == null)
			return null;

		UserCloudAccessControl u = userMiniCloudMappingDao.getMiniCloudByName(cloudId,cloudName, user.getUserId(), miniCloud.getId());

		return u;
	}

	/**
	 * Returns true for names that are not mini clouds. Otherwise it returns true only when a
	 * mapping links this user to the mini cloud.
	 */
	@Override
	public boolean validateMiniCloudOperationAccessForUser(int cloudId, String cloudName, User user,
			String miniCloudName) {

		MiniCloud miniCloud = miniCloudDao.getMiniCloudByName(cloudId, cloudName, miniCloudName);
		
		//mini cloud can be folders too apart from minclouds so added handling here
		if(miniCloud == null)
			return true;
		
		UserCloudAccessControl u = userMiniCloudMappingDao.getMiniCloudByName(cloudId,cloudName,
				user.getUserId(), miniCloud.getId());

		if (u == null)
			return false;

		return true;
	}

	/**
	 * Throws BaseException for an unknown user instead of returning false, then delegates to the
	 * User overload.
	 */
	@Override
	public boolean validateMiniCloudOperationAccessForUser(int cloudId, String cloudName, String userName,
			String miniCloudName) {

		User user = userDao.getUserInfoByName(cloudId, cloudName, userName);
		if (user == null) {
			throw new BaseException("User not found");
		}

		return validateMiniCloudOperationAccessForUser(cloudId, cloudName, user, miniCloudName);
	}
	
	/**
	 * Stricter than validateMiniCloudOperationAccessForUser. It returns true only when the access
	 * check passes and the name really is a mini cloud. For a folder "docs" with no mini cloud of
	 * that name, the access check gives true, the list is empty, and the result is false.
	 */
	@Override
	public boolean validateMiniCloudOperationAccessForUserCmdLine(int cloudId, String cloudName, String userName,
			String miniCloudName) {
		
		boolean isValidMiniCloud = false;
		
		User user = userDao.getUserInfoByName(cloudId, cloudName, userName);
		if (user == null) {
			throw new BaseException("User not found");
		}
		isValidMiniCloud=validateMiniCloudOperationAccessForUser(cloudId, cloudName, user, miniCloudName);
		if(isValidMiniCloud){
			logger.debug("the parameter can be a minicloud or a folder, process=check if it is a valid minicloud");

			// This two-argument overload returns a list that is assumed to be non-null. An empty
			// list falls through to false.
			List<MiniCloud> miniClouds = miniCloudDao.getMiniCloudByName(cloudId, miniCloudName);
			if (miniClouds.size() > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Same as the ObjectId variant, but it resolves the user by name first and throws
	 * BaseException when none is found.
	 */
	@Override
	public MiniCloudElementList getAllMiniCloudsForUser(int cloudId, String cloudName,String userName) {

		User user = userDao.getUserInfoByName(cloudId, cloudName, userName);
		if (user == null) {
			throw new BaseException("User not found");
		}

		List<UserCloudAccessControl> cloudAccessControls = userMiniCloudMappingDao.getAccessControlMappingsByUser(cloudId,
				cloudName, user.getUserId());

		List<MiniCloudElement> cloudElements = new ArrayList<MiniCloudElement>();
		MiniCloudElementList cloudElementList =  new MiniCloudElementList();

		for (UserCloudAccessControl cloudAccessControl : cloudAccessControls) {

			MiniCloud miniCloud = miniCloudDao.getMiniCloudByID(cloudId, cloudName, cloudAccessControl.getMiniCloudFK());
			
			if(miniCloud == null)
				continue;
			
			MiniCloudElement cloudElement = new MiniCloudElement();
			BeanUtils.copyProperties(miniCloud, cloudElement);
			
			cloudElement.setId(miniCloud.getId().toString());
			cloudElements.add(cloudElement);
		}

		cloudElementList.setMiniClouds(cloudElements);
		return cloudElementList;
	}

	/**
	 * Returns null when the mini cloud is not found, but an empty list when it simply has no
	 * mappings. Users that cannot be resolved or are inactive are dropped.
	 */
	@Override
	public List<User> getAllUserForMiniCloud(int cloudId, String cloudName, String miniCloudName) {

		MiniCloud miniCloud = miniCloudDao.getMiniCloudByName(cloudId, cloudName, miniCloudName);
		List<User> users = new ArrayList<User>();
		if (miniCloud == null)
			return null;

		List<UserCloudAccessControl> accessControls = userMiniCloudMappingDao.getAccessControlMappingsByMiniCloud(cloudId,
				cloudName, miniCloud.getId());

		for (UserCloudAccessControl uca : accessControls) {
			// The user id is passed as the string form of the ObjectId.
			User user = userDao.getUserInfo(cloudId,String.valueOf(uca.getUserFK()));

			if (user != null && user.isActive())
				users.add(user);
		}

		return users;
	}

	@Override
	public boolean isMiniCloud(int cloudId, String cloudName, String miniCloudName) {

		MiniCloud miniCloud = miniCloudDao.getMiniCloudByName(cloudId, cloudName, miniCloudName);

		return (miniCloud != null);
	}

	@Override
	public void updateOwnershipForMC(int cloudId, String userName, String miniCloudName) {

		miniCloudDao.updateOwnershipForMC(cloudId, userName, miniCloudName);

	}

	@Override
	public MiniCloud getMiniCloudByName(int cloudId, String miniCloudName) {
		
		// An empty cloud name is passed, as in the other methods that take only cloudId.
		return miniCloudDao.getMiniCloudByName(cloudId, "", miniCloudName);
	}

	@Override
	public List<MiniCloudGroupMapping> getGroupMappingsByMiniCloud(int cloudId, ObjectId miniCloudId) {
		return userMiniCloudMappingDao.getGroupMappingsByMiniCloud(cloudId, miniCloudId);
	}

	@Override
	public void deleteUserAccessForMinicloud(int cloudId, ObjectId miniCloudId) {


		userMiniCloudMappingDao.deleteUserAccessForMinicloud(cloudId, miniCloudId);
	}
	
	/**
	 * Returns false without touching the response when the element list is null or empty.
	 * cloudElementList itself must be non-null.
	 */
	@Override
	public boolean createExcelForMiniClouds(int cloudId,MiniCloudElementList cloudElementList, Cloud cloud,HttpServletResponse response) {

		if (!CollectionUtils.isEmpty(cloudElementList.getMiniClouds())) {
				return createMiniCloudsExcelForXlsx(cloudId,cloudElementList, cloud, response);
			}
		return false;
	}
	
	/**
	 * Any failure, including the IllegalStateException rethrown by the upload step, is logged and
	 * turned into false. The try-with-resources closes the workbook on every path.
	 */
	private boolean createMiniCloudsExcelForXlsx(int cloudId, MiniCloudElementList cloudElementList, Cloud cloud, HttpServletResponse response) {
	    try (XSSFWorkbook workbook = new XSSFWorkbook()) {
	        
	        // Row 0 is the header, followed by one row per element in list order.
	        List<List> recordToAdd = updateMiniCloudElementValuesToExcel(cloudElementList);

	        createExcelForMiniCloudsXlsx(recordToAdd, workbook);
	        writeExcelForMiniCloudsXlsx(cloudId, workbook, cloud, response);

	        return true;
	    } catch (Exception e) {
	        logger.trace(EXCEPTION + e);
	        logger.error(EXCEPTION + e.getMessage());
	        return false;
	    }
	}

	/**
	 * Writes the workbook to a timestamped local file, uploads it to the cloud's container, and
	 * sets the response status to 200 on success.
	 */
	private void writeExcelForMiniCloudsXlsx(int cloudId, XSSFWorkbook workbook, Cloud cloud, HttpServletResponse response) {
	    try {
	        // The millisecond timestamp keeps report names from colliding across calls made in
	        // different milliseconds.
	        String fileName = "MiniClouds_" + System.currentTimeMillis() + ".xlsx";
	        String localPath = "/zallavia//reports/" + fileName; 
	        

	        File localFile = new File(localPath);
	        // The parent directory is created first because FileOutputStream fails when it is
	        // missing.
	        blobStorageHelper.createDirs(localFile.getParent());

	        // The inner try closes the stream before the upload, so the file on disk is complete
	        // when it is read.
	        try (FileOutputStream fos = new FileOutputStream(localFile)) {
	            workbook.write(fos);
	        }


	        // The container name is derived from the cloud's name.
	        String containerNameTemp = blobStorageHelper.checkPreConditionForCreateContainer(cloud.getCloudName());

	        String signedUrl = blobStorageHelper.uploadreportsToBlob(cloud, localPath, containerNameTemp, ContainerNames.TYPE.SYNCUPLOAD.getProductType(), false, 0L);
	        // The download link is returned in a response header rather than the body. On failure
	        // the status becomes 500 and the error is rethrown, so the caller reports failure.
	        response.setHeader("signedUrl", signedUrl);
	        response.setStatus(HttpServletResponse.SC_OK);
	        logger.debug("MiniCloud Excel uploaded and signed URL generated: " + signedUrl);

	    } catch (Exception e) {
	        logger.error(EXCEPTION + e.getMessage(), e);
	        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	        throw new IllegalStateException(EXCEPTION + e.getMessage(), e);
	    }
	}

	/**
	 * Each inner list is one sheet row of cell strings, with the header row at index 0.
	 */
	private List<List> updateMiniCloudElementValuesToExcel(MiniCloudElementList cloudElementList) {
		List<List> recordToAdd = new ArrayList<>();

		List<String> headerRow = createHeaderRowForMiniCloudXlsx();
		recordToAdd.add(headerRow);

		for (MiniCloudElement miniCloudElemenent : cloudElementList.getMiniClouds()) {
			List<String> dataRow = loadDataOnRowForMiniCloudXlsx( miniCloudElemenent);
			recordToAdd.add(dataRow);
		}
		return recordToAdd;
	}
	
	/**
	 * Three cells in header order. An empty or null assignedUsers becomes "", so every data row
	 * has three cells.
	 */
	private List<String> loadDataOnRowForMiniCloudXlsx(MiniCloudElement miniCloudElemenent) {

		List<String> dataRow = new ArrayList<>();

		dataRow.add(miniCloudElemenent.getMiniCloudName());
		dataRow.add(miniCloudElemenent.getOwner());
		if(StringUtils.isNotEmpty(miniCloudElemenent.getAssignedUsers()))
		{
			dataRow.add( miniCloudElemenent.getAssignedUsers());
		}	
		else dataRow.add("");


		return dataRow;
	}
	
	private List<String> createHeaderRowForMiniCloudXlsx() {

		List<String> headerRow = new ArrayList<>();

		headerRow.add("Mini Cloud Name");
		headerRow.add("Owner");
		headerRow.add("Assigned Users");

		return headerRow;
	}
	/**
	 * Writes each record to the next row of a new "Mini Clouds" sheet, with rownum kept equal to
	 * the record index. Errors while filling cells are logged and not rethrown, so the caller goes
	 * on to write whatever rows were created.
	 */
	void createExcelForMiniCloudsXlsx(List<List> records, XSSFWorkbook workbook) throws Exception {

		XSSFSheet firstSheet = workbook.createSheet("Mini Clouds");
		int rownum = 0;

		try {
			for (int j = 0; j < records.size(); j++) {
				XSSFRow row = firstSheet.createRow(rownum);
				List<String> record = records.get(j);

				for (int k = 0; k < record.size(); k++) {
					Cell cell = row.createCell(k);
					cell.setCellValue(record.get(k));

					// Only row 0 is styled. Each header cell gets its own new style and bold
					// 10-point Arial font.
					if (rownum == 0) {
						XSSFCellStyle cellStyle = workbook.createCellStyle();
						cellStyle.setFillForegroundColor((short) 51);
						cellStyle.setFillPattern((short) 1);
						XSSFFont font = workbook.createFont();
						font.setFontName("Arial");
						font.setFontHeightInPoints((short) 10);
						font.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);
						cellStyle.setFont(font);
						cell.setCellStyle(cellStyle);
					}

				}
				rownum++;
			}

		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
		}
	}
	@Override
	public OfficeBackupPolicy getOfficeBackupPolicy(int cloudId,String odbPolicyName,String policyType) {
		return oneDriveBackupPolicyDao.getOfficeBackupPolicy(cloudId,odbPolicyName,policyType);
	}
	@Override
	public BackupPolicy getBackupPolicy(int cloudId, String policyName) {

		return userDao.getBackupPolicyByPolicyName(cloudId,policyName);
	}
	/**
	 * Compares the stored mini cloud of the same name with the incoming values, saves the update,
	 * and writes an audit entry only when MCDiffFinder reports changed fields. If no stored mini
	 * cloud exists, the comparison is made against a blank element.
	 */
	@Override
	public void updateMiniCloud(int cloudId, MiniCloudElement miniCloudElement,String userName) {

		MiniCloudElement existingMiniCloudElement =new MiniCloudElement();
		MiniCloudElement tempMiniCloudElement = new MiniCloudElement();
		// The comparison uses this copy, while the original element is what gets passed to the DAO
		// update.
		BeanUtils.copyProperties(miniCloudElement, tempMiniCloudElement);
		MiniCloud existingMiniCloud = getMiniCloudByName(cloudId, miniCloudElement.getMiniCloudName());
		if (existingMiniCloud != null) 
		{
			BeanUtils.copyProperties(existingMiniCloud, existingMiniCloudElement);
		} 
		String changedFields= "";
		MCDiffFinder mcDiffFinder = new MCDiffFinder();
		changedFields = mcDiffFinder.findDiff(existingMiniCloudElement, tempMiniCloudElement);
		miniCloudDao.updateMiniCloud(cloudId, miniCloudElement);
		if (!StringUtils.isEmpty(changedFields)) {
			// The audit is saved with an empty cloud name and an empty action-on-object value.
			saveStatisticToDatabase(cloudId,"",
					" modified MiniCloud " + miniCloudElement.getMiniCloudName() + ". The changed fields are "
							+ changedFields,
					userName,"",
					PCActionTypes.BACKUP_POLICY_UPDATE.getActionTypeValue(), miniCloudElement.getMiniCloudName());
		}
	}
	/**
	 * Builds the audit from the defaults plus mini cloud flags. substring(4) drops the first four
	 * characters of the name, so "abcdSales" is stored as "Sales", and any name shorter than four
	 * characters throws StringIndexOutOfBoundsException.
	 */
	private void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionByUser,
			String actionOnUser, int actionType, String mcName) {
		AuditHistory audit = auditHistoryDefaultValue(action, actionByUser, actionType);
		audit.setActionOnObject(actionOnUser);
		audit.setMiniCloud(true);
		audit.setMcName(mcName.substring(4));
		auditHistoryDao.saveAudit(cloudId, cloudName, audit);
	}
	/**
	 * Fills the fields shared by these audits. The timestamp is epoch milliseconds and the source
	 * is always "Portal".
	 */
	private AuditHistory auditHistoryDefaultValue(String action, String actionByUser, int actionType) {
		AuditHistory audit = new AuditHistory();
		audit.setAction(action);
		audit.setActionByUserName(actionByUser);
		audit.setTimestamp(System.currentTimeMillis());
		audit.setActionUsingObject("Portal");
		audit.setActionType(actionType);
		return audit;
	}
	
	/**
	 * Deletes and audits only when the DAO reports at least one mapping for mcId apart from
	 * userId. When there are none, nothing is deleted and no expiration audit is written.
	 */
	@Override
	public void deleteUserAccessForMinicloudExceptOwner(int cloudId, ObjectId mcId,ObjectId userId,String cloudName,String miniCloudName) 
	{

		List<UserCloudAccessControl> list = userMiniCloudMappingDao.getAllUserAccessForMinicloudExceptOwner(cloudId,mcId,userId);

	if (!CollectionUtils.isEmpty(list)) {
		userMiniCloudMappingDao.deleteUserAccessForMinicloudExceptOwner(cloudId, mcId,userId);
		saveAuditForMCExpiration(cloudId,cloudName,miniCloudName);
	}
	}
	
	/**
	 * Records a mini cloud expiry. Both the acting user name and mcName are the name without its
	 * first four characters, so names shorter than four characters throw.
	 */
	private void saveAuditForMCExpiration(int cloudId, String cloudName,String miniCloudName) 
	{	    
		  AuditHistory audit = new AuditHistory();	    
		  audit.setActionByUserName(miniCloudName.substring(4));
		  audit.setTimestamp(System.currentTimeMillis()); 
		  audit.setActionUsingObject("Portal"); 
		  audit.setAction("MiniCloud expired");
		  audit.setMiniCloud(true);
		  audit.setMcName(miniCloudName.substring(4));
		  audit.setActionType(PCActionTypes.MINI_CLOUD_EXPIRED.getActionTypeValue());
		  audit.setMcName(miniCloudName.substring(4));
		  auditHistoryDao.saveAudit(cloudId, cloudName, audit);
	}

	@Override
	public ConsolidatedImage getConsolidatedImageForMC(int cloudId, String miniCloudName) {
		
		return fileRevisionDao.getConsolidatedImageForMC(cloudId, miniCloudName);
	}
	@Override
	public BackUpImage getBackUpImageForMC(int cloudId,String fileName, MiniCloud miniCloud) {
		
		return  syncBackUpImageDAO.getBackUpImageForMC(cloudId, fileName, miniCloud);
	}

	@Override
	public List<ConsolidatedImage> getAllChildFilesOfFolder(int cloudId, String userName, String filePath,
			boolean isFolder) {
		
		return fileRevisionDao.getAllChildFilesOfFolder(cloudId, userName, filePath, isFolder);
	}

	@Override
	public FileRevision getLatestRevisionForConsId(int cloudId, String consId) {
		
		// consId must be a valid hex ObjectId string, otherwise the ObjectId constructor throws
		// IllegalArgumentException.
		return fileRevisionDao.getLatestRevision(cloudId, "", new ObjectId(consId));
	}

	/**
	 * Sets the allowUpload flag that createMiniCloud turns on for new mini clouds.
	 */
	@Override
	public void updateMiniCloudforQuota(int cloudId, String miniCloudName,boolean allowUpload) {
		miniCloudDao.updateMiniCloudforQuota(cloudId, miniCloudName,allowUpload);
		
	}

	/**
	 * Unlike getAllChildFilesOfFolder, this reads backup images scoped to the given mini cloud.
	 */
	@Override
	public List<BackUpImage> getAllChildFilesOfFolderMC(int cloudId, String userName, String filePath,
			boolean isFolder, MiniCloud miniCloud) {

		return syncBackUpImageDAO.getAllChildFilesOfFolderMC(cloudId, userName, filePath, isFolder, miniCloud);
	}

	/**
	 * Returns whatever identifier the DAO produces for the saved batch.
	 */
	@Override
	public String savePstBatch(PstBatch pstBatch) {
		
		return userDao.savePstBatch(pstBatch);
	}

	@Override
	public void savePstBatchDetail(PstBatchDetail pstBatchDetail) {

		 userDao.savePstBatchDetail(pstBatchDetail);
	}
	/**
	 * Passes the site name straight to the DAO and returns its device id as is.
	 */
	@Override
	public String getDeviceIdForUserSite(int cloudId, String siteName) {
		return userDao.getDeviceIdForUserSite(cloudId,siteName);
	}

}
