/*
 * Declares the mini-cloud operations. These cover validating a user's access or operation rights,
 * creating and updating mini clouds, mapping users and groups to them, and reaching the images,
 * revisions, policies and PST batch records linked to them. Access checks come in two shapes:
 * those returning a UserCloudAccessControl and those returning a boolean. Callers identify the
 * user by name, by User object, or by ObjectId, depending on the method.
 */
package com.zallavia.bluvault.udc.service;

import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.MiniCloudElementList;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.MiniCloudGroupMapping;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PstBatch;
import com.zallavia.pcbd.domain.PstBatchDetail;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserCloudAccessControl;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.bson.types.ObjectId;

public interface MiniCloudAccessControlService {

	/**
	 * validateAccessForUser below is the same check keyed by a User object instead of a user name.
	 */
	public UserCloudAccessControl validateAccess(int cloudId, String cloudName, String userName, String miniCloudName);

	public UserCloudAccessControl validateAccessForUser(int cloudId, String cloudName, User user, String miniCloudName);

	public boolean validateMiniCloudOperationAccessForUser(int cloudId, String cloudName, User user, String miniCloudName);

	/**
	 * Overloads the method above with a String user name. A bare null third argument matches both
	 * overloads and fails to compile unless it is cast.
	 */
	public boolean validateMiniCloudOperationAccessForUser(int cloudId, String cloudName, String userName,
			String miniCloudName);

	/**
	 * Same parameter list as the String overload above, but a separate method for the command
	 * line.
	 */
	public boolean validateMiniCloudOperationAccessForUserCmdLine(int cloudId, String cloudName, String userName,
			String miniCloudName);

	public MiniCloud createMiniCloud(int cloudId, String userName, String cloudName, MiniCloudElement miniCloudElement);

	public MiniCloudElementList getAllMiniClouds(int cloudId, String cloudName);

	public MiniCloudElementList getAllMiniCloudsForUser(int cloudId, String cloudName, ObjectId userId);

	public List<User> getAllUserForMiniCloud(int cloudId, String cloudName, String miniCloudName);

	public boolean createAccessControlMapping(int cloudId, String cloudName, String userName,
			List<MiniCloudElement> miniCloudList);

	/**
	 * Overloads the ObjectId form. A null third argument is ambiguous between String and ObjectId
	 * and needs a cast.
	 */
	public MiniCloudElementList getAllMiniCloudsForUser(int cloudId, String cloudName, String userName);

	public boolean isMiniCloud(int cloudId, String cloudName, String miniCloudName);

	public MiniCloudElementList getAllActiveMiniCloudsForSync(int cloudId);

	public void updateOwnershipForMC(int cloudId, String userName, String miniCloudName);

	/**
	 * Shares a name with the boolean-returning createAccessControlMapping. This one maps several
	 * user names to one mini cloud by name and returns nothing.
	 */
	public void createAccessControlMapping(int cloudId, List<String> userNames, String miniCloudName);

	public MiniCloud getMiniCloudByName(int cloudId, String miniCloudName);
	
	public List<MiniCloudGroupMapping> getGroupMappingsByMiniCloud(int cloudId, ObjectId miniCloudId);

	public void deleteUserAccessForMinicloud(int cloudId, ObjectId miniCloudId);

	public boolean createExcelForMiniClouds(int cloudId, MiniCloudElementList cloudElementList, Cloud cloud,
			HttpServletResponse response);

	public OfficeBackupPolicy getOfficeBackupPolicy(int cloudId, String odbPolicyName, String policyType);

	public BackupPolicy getBackupPolicy(int cloudId, String policyName);

	public void updateMiniCloud(int cloudId, MiniCloudElement miniCloudElement, String userName);

	/**
	 * Takes both the ObjectId pair and the cloud and mini-cloud names, so callers must supply both
	 * identifier forms.
	 */
	public void deleteUserAccessForMinicloudExceptOwner(int cloudId, ObjectId mcId, ObjectId userId,
			String cloudName, String miniCloudName);

	public ConsolidatedImage getConsolidatedImageForMC(int cloudId, String miniCloudName);

	public BackUpImage getBackUpImageForMC(int cloudId, String fileName, MiniCloud miniCloud);

	public List<ConsolidatedImage> getAllChildFilesOfFolder(int cloudId, String userName, String filePath,
			boolean isFolder);

	public FileRevision getLatestRevisionForConsId(int cloudId, String consId);

	public void updateMiniCloudforQuota(int cloudId, String miniCloudName, boolean allowUpload);

	public List<BackUpImage> getAllChildFilesOfFolderMC(int cloudId, String userName, String filePath, boolean isFolder,
			MiniCloud miniCloud);

	/**
	 * savePstBatch and savePstBatchDetail take no cloud id. Only savePstBatch returns a String.
	 */
	public String savePstBatch(PstBatch pstBatch);
	
	public void savePstBatchDetail(PstBatchDetail pstBatchDetail);

	public String getDeviceIdForUserSite(int cloudId, String siteName);
}
