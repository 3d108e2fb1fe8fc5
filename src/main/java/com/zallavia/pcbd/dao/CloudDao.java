package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.mapping.MongoPersistentEntity;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.mongodb.client.result.DeleteResult;
import com.zallavia.paracloud.element.IdentityProviderSettingsElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.PaddleDetails;
import com.zallavia.pcbd.domain.SIEMCredentials;
import com.zallavia.pcbd.domain.SmtpCredentials;
import com.zallavia.pcbd.domain.VaultCredential;

/**
 * The clouds and their global records in the main database: the cloud itself, its properties, its
 * storage (cloud) credentials, SMTP and SIEM credentials, plus the Key Vault credential and the Paddle
 * details shared by all clouds. Records that belong to one cloud carry its cloudId.
 */
@Repository("cloudDao")
public class CloudDao extends BaseDao {

	private static final Logger logger = LogManager.getLogger(CloudDao.class);

	private static final String CLOUD_ID = "cloudId";
	private static final String IDENTITY = "identity";

	/** Adds a new cloud; a cloud without an id gets the next free cloudId. */
	public void createNewCloud(Cloud cloud) {
		if (cloud.getCloudId() == 0) {
			Cloud last = main().findOne(new Query().with(Sort.by(Sort.Direction.DESC, CLOUD_ID)), Cloud.class);
			int nextId = last == null ? 1 : last.getCloudId() + 1;
			MongoPersistentEntity<?> entity = main().getConverter().getMappingContext()
					.getRequiredPersistentEntity(Cloud.class);
			entity.getPropertyAccessor(cloud).setProperty(entity.getRequiredPersistentProperty(CLOUD_ID), nextId);
		}
		main().insert(cloud);
		logger.debug("created cloud " + cloud.getCloudId() + " " + cloud.getCloudName());
	}

	/** The cloud with this id, or null. */
	public Cloud getCloudById(int cloudId) {
		return main().findOne(query(where(CLOUD_ID).is(cloudId)), Cloud.class);
	}

	/** The cloud with this name, ignoring case, or null. */
	public Cloud getCloudByName(String cloudName) {
		if (cloudName == null) {
			return null;
		}
		return main().findOne(query(where("cloudName").regex(exactIgnoreCase(cloudName))), Cloud.class);
	}

	/** The cloud registered under this registration UUID, or null. */
	public Cloud getCloudByRegistrationUUId(String cloudRegistrationUUId) {
		if (cloudRegistrationUUId == null) {
			return null;
		}
		return main().findOne(query(where("cloudRegistrationUUId").is(cloudRegistrationUUId)), Cloud.class);
	}

	/** Every cloud, in cloudId order. */
	public List<Cloud> getAllClouds() {
		return main().find(new Query().with(Sort.by(Sort.Direction.ASC, CLOUD_ID)), Cloud.class);
	}

	/** Stores the cloud, replacing the stored cloud with the same cloudId. */
	public void saveCloud(Cloud cloud) {
		replace(cloud, query(where(CLOUD_ID).is(cloud.getCloudId())), null);
	}

	public CloudProperties getCloudProperties(int cloudId) {
		return main().findOne(query(where(CLOUD_ID).is(cloudId)), CloudProperties.class);
	}

	/** Stores the cloud's properties, replacing those stored before. */
	public void saveCloudProperties(int cloudId, CloudProperties cloudProperties) {
		replace(cloudProperties, query(where(CLOUD_ID).is(cloudId)), cloudId);
	}

	/**
	 * Sets the cloud's default policy names in its properties from the identity provider settings. New
	 * properties keep checking auth tokens, as a cloud without stored properties does.
	 */
	public void saveCloudPropertiesPolicy(int cloudId, IdentityProviderSettingsElement settings) {
		Update update = new Update().set("defaultBkpPolicyName", settings.getDefaultBkpPolicyName())
				.set("defaultExchangePolicyName", settings.getDefaultExchangePolicyName())
				.set("defaultGdrivePolicyName", settings.getDefaultGdrivePolicyName())
				.set("defaultGmailPolicyName", settings.getDefaultGmailPolicyName())
				.set("defaultOdbPolicyName", settings.getDefaultOdbPolicyName())
				.set("defaultSharepointPolicyName", settings.getDefaultSharepointPolicyName())
				.setOnInsert("validateAuthToken", true);
		main().upsert(query(where(CLOUD_ID).is(cloudId)), update, CloudProperties.class);
	}

	/** The cloud's storage credentials with this identity, or null. */
	public CloudCredentials getCloudCredentials(int cloudId, String identity) {
		return main().findOne(byIdentity(cloudId, identity), CloudCredentials.class);
	}

	public List<CloudCredentials> getAllCloudCredentials(int cloudId) {
		return main().find(query(where(CLOUD_ID).is(cloudId)).with(Sort.by(Sort.Direction.ASC, "_id")),
				CloudCredentials.class);
	}

	/** Stores the credentials, replacing the cloud's credentials with the same identity. */
	public void saveCloudCredentials(int cloudId, CloudCredentials cloudCredentials) {
		replace(cloudCredentials, byIdentity(cloudId, cloudCredentials.getIdentity()), cloudId);
	}

	/** Adds the credentials; false when the cloud already has credentials with this identity. */
	public boolean createCloudCredentials(int cloudId, CloudCredentials cloudCredentials) {
		if (main().exists(byIdentity(cloudId, cloudCredentials.getIdentity()), CloudCredentials.class)) {
			logger.debug("cloud credentials already exist for identity " + cloudCredentials.getIdentity());
			return false;
		}
		// none to replace: just checked
		replace(cloudCredentials, null, cloudId);
		return true;
	}

	/** Replaces the cloud's credentials with the same identity; false when there are none. */
	public boolean editCloudCredentials(int cloudId, CloudCredentials cloudCredentials) {
		String collection = main().getCollectionName(CloudCredentials.class);
		Document existing = main().findOne(byIdentity(cloudId, cloudCredentials.getIdentity()), Document.class,
				collection);
		if (existing == null) {
			logger.debug("no cloud credentials to edit for identity " + cloudCredentials.getIdentity());
			return false;
		}
		Document document = toStored(cloudCredentials, cloudId);
		document.putIfAbsent("_id", existing.get("_id"));
		main().save(document, collection);
		return true;
	}

	/** Removes the cloud's credentials with this identity; false when there were none. */
	public boolean deleteCloudCredentials(int cloudId, String identity) {
		DeleteResult result = main().remove(byIdentity(cloudId, identity), CloudCredentials.class);
		return result.getDeletedCount() > 0;
	}

	public SmtpCredentials getSmtpCredentials(int cloudId) {
		return main().findOne(query(where(CLOUD_ID).is(cloudId)), SmtpCredentials.class);
	}

	/** Stores the cloud's SMTP credentials, replacing those stored before. */
	public void saveSmtpCredentials(int cloudId, SmtpCredentials smtpCredentials) {
		replace(smtpCredentials, query(where(CLOUD_ID).is(cloudId)), cloudId);
	}

	/** Stores the SIEM credentials; credentials that carry an id replace the stored record with that id. */
	public void saveSIEMCredentials(int cloudId, SIEMCredentials siemCredentials) {
		replace(siemCredentials, null, cloudId);
	}

	/** The newest stored SIEM credentials. */
	public SIEMCredentials getSIEMCredentials() {
		return main().findOne(new Query().with(Sort.by(Sort.Direction.DESC, "_id")), SIEMCredentials.class);
	}

	/** Removes the SIEM credentials with this id; false when there were none. */
	public boolean deleteSIEMCredentialsFromDB(String id) {
		DeleteResult result = main().remove(query(where("_id").is(id)), SIEMCredentials.class);
		return result.getDeletedCount() > 0;
	}

	public VaultCredential getVaultCredential() {
		return main().findOne(new Query(), VaultCredential.class);
	}

	public PaddleDetails getPaddleDetails() {
		return main().findOne(new Query(), PaddleDetails.class);
	}

	private static Query byIdentity(int cloudId, String identity) {
		return query(where(CLOUD_ID).is(cloudId).and(IDENTITY).is(identity));
	}

	/**
	 * Writes the entity to its collection in the main database, tagged with cloudId when one is given.
	 * An entity without an id takes the id of the record that match finds, so that record is replaced.
	 */
	private void replace(Object entity, Query match, Integer cloudId) {
		String collection = main().getCollectionName(entity.getClass());
		Document document = toStored(entity, cloudId);
		if (document.get("_id") == null && match != null) {
			Document existing = main().findOne(match, Document.class, collection);
			if (existing != null) {
				document.put("_id", existing.get("_id"));
			}
		}
		main().save(document, collection);
	}

	/** The entity as it is written to the main database, tagged with cloudId when one is given. */
	private Document toStored(Object entity, Integer cloudId) {
		Document document = new Document();
		main().getConverter().write(entity, document);
		if (cloudId != null) {
			document.put(CLOUD_ID, cloudId);
		}
		return document;
	}
}
