package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.ReplaceOptions;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.CloudStorageType;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;

/**
 * The external storage tokens of a cloud's users (one record per user, one of them possibly the
 * service account), the storage types, the cloud's Microsoft Graph tokens used for OneDrive backup and
 * its Microsoft app settings, all kept in the cloud's own database.
 */
@Repository("pciAuthorizationTokensDao")
public class PciAuthorizationTokensDao extends BaseDao {

	private static final String USER_ID = "userId";
	private static final String SERVICE_ACCOUNT = "serviceAccount";
	private static final String NAME = "name";
	private static final String ACCESS_TOKEN = "accessToken";
	private static final String REFRESH_TOKEN = "refreshToken";

	/** Stores the tokens as the user's, in place of the ones stored for the user before. */
	public void savePciAuthorizationTokens(int cloudId, String cloudName, PciAuthorizationTokens pciAuthorizationTokens) {
		MongoTemplate template = cloud(cloudId);
		if (pciAuthorizationTokens.getUserId() == null) {
			template.insert(pciAuthorizationTokens);
			return;
		}
		template.replace(query(where(USER_ID).is(pciAuthorizationTokens.getUserId())), pciAuthorizationTokens,
				ReplaceOptions.replaceOptions().upsert());
	}

	public PciAuthorizationTokens getPciAuthorizationTokensForUserId(int cloudId, String cloudName, ObjectId userId) {
		return cloud(cloudId).findOne(query(where(USER_ID).is(userId)), PciAuthorizationTokens.class);
	}

	public PciAuthorizationTokens getPciAuthorizationTokensForServiceAccount(int cloudId, String cloudName) {
		return cloud(cloudId).findOne(query(where(SERVICE_ACCOUNT).is(true)), PciAuthorizationTokens.class);
	}

	public List<PciAuthorizationTokens> getAllPciAuthorizationTokens(int cloudId, String cloudName) {
		return cloud(cloudId).findAll(PciAuthorizationTokens.class);
	}

	public void deletePciAuthorizationTokensForUserId(int cloudId, String cloudName, ObjectId userId) {
		cloud(cloudId).remove(query(where(USER_ID).is(userId)), PciAuthorizationTokens.class);
	}

	/** Stores the storage type unless one of that name is stored already. */
	public void saveCloudStorageType(int cloudId, String cloudName, CloudStorageType cloudStorageType) {
		MongoTemplate template = cloud(cloudId);
		if (!template.exists(query(where(NAME).is(cloudStorageType.getName())), CloudStorageType.class)) {
			template.insert(cloudStorageType);
		}
	}

	public CloudStorageType getCloudStorageTypeByName(int cloudId, String cloudName, String name) {
		return cloud(cloudId).findOne(query(where(NAME).is(name)), CloudStorageType.class);
	}

	public MSAppSetting getMSAppSettingsDetails(int cloudId) {
		return cloud(cloudId).findOne(new Query(), MSAppSetting.class);
	}

	/** Stores the cloud's Microsoft Graph tokens in place of the ones stored before. */
	public void saveMSGTokens(int cloudId, MSGTokens msgTokens) {
		cloud(cloudId).replace(new Query(), msgTokens, ReplaceOptions.replaceOptions().upsert());
	}

	public MSGTokens getMSGTokens(int cloudId) {
		return cloud(cloudId).findOne(new Query(), MSGTokens.class);
	}

	public MSGTokens getMSGTokensForUserId(int cloudId, ObjectId userId) {
		return cloud(cloudId).findOne(query(where(USER_ID).is(userId)), MSGTokens.class);
	}

	/** The access token of the cloud's Microsoft Graph tokens, which OneDrive backup uses; null without one. */
	public String getAccessTokenForODBBackup(int cloudId) {
		MSGTokens msgTokens = getMSGTokens(cloudId);
		return msgTokens != null ? msgTokens.getAccessToken() : null;
	}

	/**
	 * Gives the service account the access and refresh token of the cloud's Microsoft Graph tokens.
	 * False when there are no such tokens or no service account.
	 */
	public boolean updateTokenForODBBackup(int cloudId) {
		MSGTokens msgTokens = getMSGTokens(cloudId);
		if (msgTokens == null || StringUtils.isEmpty(msgTokens.getAccessToken())) {
			return false;
		}
		return cloud(cloudId).updateFirst(query(where(SERVICE_ACCOUNT).is(true)), new Update()
				.set(ACCESS_TOKEN, msgTokens.getAccessToken()).set(REFRESH_TOKEN, msgTokens.getRefreshToken()),
				PciAuthorizationTokens.class).getMatchedCount() > 0;
	}
}
