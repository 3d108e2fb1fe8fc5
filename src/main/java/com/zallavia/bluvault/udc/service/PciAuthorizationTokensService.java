package com.zallavia.bluvault.udc.service;

import com.zallavia.pcbd.domain.CloudStorageType;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;

import java.util.List;

import org.bson.types.ObjectId;

public interface PciAuthorizationTokensService {

	/**
	 * Save the PCI authorization tokens for a user
	 */
	public void savePciAuthorizationTokens(int cloudId,
			String serviceAccountId,
			PciAuthorizationTokens pciAuthorizationTokens);

	public PciAuthorizationTokens getPciAuthorizationTokensForUserId(
			int cloudId, String customerId, ObjectId userId);
	
	public void saveCloudStorageType(int cloudId, String userName, CloudStorageType cloudStorageType);
	
	public CloudStorageType getCloudStorageTypeByName(int cloudId, String userName, String provider);
	
	public String getAccessTokenForOffice365(int cloudId, String userName, PciAuthorizationTokens pciAuthorizationTokens);
	
	public PciAuthorizationTokens getPciAuthorizationTokensForServiceAccount(int cloudId, String userName);

	public void updateAllUserTokens(int cloudId, String serviceAccount);

	public List<PciAuthorizationTokens> getAllPciAuthorizationTokens(int cloudId, String serviceAccount);

	public void deletePciAuthorizationTokensForUserId(int cloudId, String userName, ObjectId userId);
	
	public String getAccessTokenForODBBackup(int cloudId);

	public boolean updateTokenForODBBackup(int cloudId);
	
	void saveMSGTokens(int cloudId, MSGTokens msgTokens);
	
	public MSGTokens getMSGTokens(int cloudId);

	public MSGTokens getMSGTokensForUserId(int cloudId, ObjectId userId);
	
	public boolean checkOneDriveConn(int cloudId);

	public MSAppSetting getMSAppSettingsDetails(int cloud_id);

}
