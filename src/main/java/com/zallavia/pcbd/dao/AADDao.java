package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.FindAndReplaceOptions;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.AADAuthorizationToken;
import com.zallavia.pcbd.domain.IdentityProviderSettings;
import com.zallavia.pcbd.domain.MSAppSetting;

/**
 * Identity provider settings of a cloud (AAD, Okta, OneLogin, Google Workspace, CrashPlan), the AAD
 * authorization token, the Microsoft app settings and the Google service account file, all kept in the
 * cloud's own database.
 */
@Repository("aadDao")
public class AADDao extends BaseDao {

	private static final Logger logger = LogManager.getLogger(AADDao.class);

	private static final String LOGIN_MODE = "loginMode";
	private static final String CRASHPLAN = "Crashplan";
	private static final String GOOGLE = "Google";

	/** Collection that holds the uploaded Google service account JSON files. */
	private static final String SERVICE_ACCOUNT_COLLECTION = "serviceAccountFile";
	private static final String FILE_NAME = "fileName";
	private static final String CONTENT = "content";
	private static final String SAVED_TIME = "savedTime";

	/** The cloud's AAD credentials: its newest settings that are not the CrashPlan IdP record, else its newest. */
	public IdentityProviderSettings getAADCredentials(int cloudId) {
		Query notCrashPlan = query(where(LOGIN_MODE).not().regex(exactIgnoreCase(CRASHPLAN)))
				.with(Sort.by(Sort.Direction.DESC, "_id"));
		IdentityProviderSettings settings = cloud(cloudId).findOne(notCrashPlan, IdentityProviderSettings.class);
		if (settings == null) {
			settings = cloud(cloudId).findOne(new Query().with(Sort.by(Sort.Direction.DESC, "_id")),
					IdentityProviderSettings.class);
		}
		return settings;
	}

	/** One stored settings record by its id; null when none matches. */
	public IdentityProviderSettings getAADCredentials(int cloudId, String aadCredId) {
		if (aadCredId == null) {
			return null;
		}
		return cloud(cloudId).findById(aadCredId, IdentityProviderSettings.class);
	}

	public List<IdentityProviderSettings> getAllAADCredentials(int cloudId) {
		return cloud(cloudId).findAll(IdentityProviderSettings.class);
	}

	/** The settings stored for CrashPlan as identity provider (login mode "Crashplan"). */
	public IdentityProviderSettings getCrashPlanIDPCredentials(int cloudId) {
		return cloud(cloudId).findOne(query(where(LOGIN_MODE).regex(exactIgnoreCase(CRASHPLAN)))
				.with(Sort.by(Sort.Direction.DESC, "_id")), IdentityProviderSettings.class);
	}

	/** The Google Workspace settings; a cloud without a Google record gets its AAD credentials. */
	public IdentityProviderSettings getGworkspaceSettings(int cloudId) {
		IdentityProviderSettings settings = cloud(cloudId).findOne(
				query(where(LOGIN_MODE).regex(exactIgnoreCase(GOOGLE))).with(Sort.by(Sort.Direction.DESC, "_id")),
				IdentityProviderSettings.class);
		return settings != null ? settings : getAADCredentials(cloudId);
	}

	public void saveAADCredentials(int cloudId, IdentityProviderSettings credentials) {
		cloud(cloudId).save(credentials);
	}

	/** Removes every identity provider settings record of the cloud. */
	public void removeAADCredentials(int cloudId) {
		cloud(cloudId).remove(new Query(), IdentityProviderSettings.class);
	}

	public void deleteAADCredentials(int cloudId, String aadCredId) {
		if (aadCredId == null) {
			return;
		}
		cloud(cloudId).remove(query(where("_id").is(aadCredId)), IdentityProviderSettings.class);
	}

	public AADAuthorizationToken getAADAuthorizationtoken(int cloudId) {
		return cloud(cloudId).findOne(new Query(), AADAuthorizationToken.class);
	}

	/** Stores the cloud's single AAD authorization token, replacing the one already stored. */
	public void saveAADAuthorizationtoken(int cloudId, AADAuthorizationToken token) {
		cloud(cloudId).findAndReplace(new Query(), token, FindAndReplaceOptions.options().upsert());
	}

	public void updateRefreshToken(int cloudId, String refreshToken, String accessToken) {
		cloud(cloudId).updateFirst(new Query(),
				new Update().set("refresh_token", refreshToken).set("access_token", accessToken),
				AADAuthorizationToken.class);
	}

	public MSAppSetting getMSAppSettingsDetails(int cloudId) {
		return cloud(cloudId).findOne(new Query(), MSAppSetting.class);
	}

	/**
	 * Stores the service account JSON file found at filePath/fileName. The name must be a single file
	 * name, so nothing outside filePath is read.
	 */
	public void saveJsonFile(int cloudId, String fileName, String filePath, long currentTime) throws IOException {
		if (fileName == null || fileName.contains("/") || fileName.contains("\\") || ".".equals(fileName)
				|| "..".equals(fileName)) {
			throw new IllegalArgumentException("Invalid service account file name: " + fileName);
		}
		String content = Files.readString(Paths.get(filePath, fileName), StandardCharsets.UTF_8);
		Document file = new Document(FILE_NAME, fileName).append(CONTENT, content).append(SAVED_TIME, currentTime);
		cloud(cloudId).insert(file, SERVICE_ACCOUNT_COLLECTION);
	}

	/**
	 * Writes the newest stored service account JSON of the cloud to directory/fileName. False when
	 * nothing is stored or the file cannot be written.
	 */
	public boolean getServiceAccountJson(int cloudId, String directory, String fileName) {
		Document file = cloud(cloudId).findOne(new Query().with(Sort.by(Sort.Direction.DESC, SAVED_TIME)),
				Document.class, SERVICE_ACCOUNT_COLLECTION);
		if (file == null || file.getString(CONTENT) == null) {
			logger.debug("No service account file stored for cloud " + cloudId);
			return false;
		}
		try {
			Path dir = Paths.get(directory);
			Files.createDirectories(dir);
			Files.writeString(dir.resolve(new File(fileName).getName()), file.getString(CONTENT),
					StandardCharsets.UTF_8);
			return true;
		} catch (IOException e) {
			logger.error("Unable to write the service account file: " + e.getMessage());
			return false;
		}
	}
}
