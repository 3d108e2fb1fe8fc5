/*
 * Declares storage and retrieval of per-user and service-account authorization tokens, cloud
 * storage types, MSG tokens and app settings. It also declares methods that return Office 365 and
 * ODB access tokens or refresh them. Most methods are keyed by cloud id, with a cloud name or user
 * ObjectId where the lookup is per user.
 */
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
			String cloudName,
			PciAuthorizationTokens pciAuthorizationTokens);

	public PciAuthorizationTokens getPciAuthorizationTokensForUserId(
			int cloudId, String cloudName, ObjectId userId);
	
	public void saveCloudStorageType(int cloudId, String cloudName, CloudStorageType cloudStorageType);
	
	public CloudStorageType getCloudStorageTypeByName(int cloudId, String cloudName, String name);
	
	/**
	 * Returns the access token as a String, derived from the tokens object the caller supplies.
	 */
	public String getAccessTokenForOffice365(int cloudId, String cloudName, PciAuthorizationTokens pciAuthorizationTokens);
	
	public PciAuthorizationTokens getPciAuthorizationTokensForServiceAccount(int cloudId, String cloudName);

	public void updateAllUserTokens(int cloudId, String cloudName);

	public List<PciAuthorizationTokens> getAllPciAuthorizationTokens(int cloudId, String cloudName);

	public void deletePciAuthorizationTokensForUserId(int cloudId, String cloudName, ObjectId userId);
	
	/**
	 * getAccessTokenForODBBackup returns a token String, while updateTokenForODBBackup reports its
	 * outcome only as a boolean. Both take just the cloud id.
	 */
	public String getAccessTokenForODBBackup(int cloudId);

	public boolean updateTokenForODBBackup(int cloudId);
	
	void saveMSGTokens(int cloudId, MSGTokens msgTokens);
	
	public MSGTokens getMSGTokens(int cloudId);

	/**
	 * The per-user form of getMSGTokens, selected by user ObjectId.
	 */
	public MSGTokens getMSGTokensForUserId(int cloudId, ObjectId userId);
	
	public boolean checkOneDriveConn(int cloudId);

	public MSAppSetting getMSAppSettingsDetails(int cloudId);

}
