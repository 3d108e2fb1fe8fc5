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

	public UserCloudAccessControl validateAccess(int cloudId, String provider, String deviceUUID, String miniCloudName);

	public UserCloudAccessControl validateAccessForUser(int cloudId, String userName, User userId, String miniCloudName);

	public boolean validateMiniCloudOperationAccessForUser(int cloudId, String provider, User user, String miniCloudName);

	public boolean validateMiniCloudOperationAccessForUser(int cloudId, String provider, String userName,
			String miniCloudName);

	public boolean validateMiniCloudOperationAccessForUserCmdLine(int cloudId, String provider, String userName,
			String miniCloudName);

	public MiniCloud createMiniCloud(int cloudId, String user, String serviceAccountId, MiniCloudElement cloudElement);

	public MiniCloudElementList getAllMiniClouds(int cloudId, String userName);

	public MiniCloudElementList getAllMiniCloudsForUser(int cloudId, String provider, ObjectId user);

	public List<User> getAllUserForMiniCloud(int cloudId, String userName, String miniCloudName);

	public boolean createAccessControlMapping(int cloudId, String userName, String provider,
			List<MiniCloudElement> miniCloudElements);

	public MiniCloudElementList getAllMiniCloudsForUser(int cloudId, String deviceUUID, String provider);

	public boolean isMiniCloud(int cloudId, String defaultCloud, String locationName);

	public MiniCloudElementList getAllActiveMiniCloudsForSync(int cloudId);

	public void updateOwnershipForMC(int cloudId, String userName, String miniCloudName);

	public void createAccessControlMapping(int cloudId, List<String> miniClouds, String user);

	public MiniCloud getMiniCloudByName(int cloudId, String miniCloudName);
	
	public List<MiniCloudGroupMapping> getGroupMappingsByMiniCloud(int cloudId, ObjectId _id);

	public void deleteUserAccessForMinicloud(int cloudId, ObjectId minicloudId);

	public boolean createExcelForMiniClouds(int cloudId, MiniCloudElementList cloudElementList, Cloud clouddetails,
			HttpServletResponse response);

	public OfficeBackupPolicy getOfficeBackupPolicy(int cloudId, String groupName, String providerName);

	public BackupPolicy getBackupPolicy(int cloudId, String groupName);

	public void updateMiniCloud(int cloudId, MiniCloudElement miniCloudElement, String groupName);

	public void deleteUserAccessForMinicloudExceptOwner(int cloudId, ObjectId _id, ObjectId objectId,
			String miniCloudName, String changeInOwner);

	public ConsolidatedImage getConsolidatedImageForMC(int cloudId, String container);

	public BackUpImage getBackUpImageForMC(int cloudId, String container, MiniCloud filteredMc);

	public List<ConsolidatedImage> getAllChildFilesOfFolder(int cloudId, String container, String path,
			boolean isSoftLink);

	public FileRevision getLatestRevisionForConsId(int cloudId, String consId);

	public void updateMiniCloudforQuota(int cloudId, String user, boolean status);

	public List<BackUpImage> getAllChildFilesOfFolderMC(int cloudId, String deviceName, String path, boolean isSoftLink,
			MiniCloud minicloud);

	public String savePstBatch(PstBatch pstBatch);
	
	public void savePstBatchDetail(PstBatchDetail pstBatchDetail);

	public String getDeviceIdForUserSite(int cloudId, String deviceUUID);
}
