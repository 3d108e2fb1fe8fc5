/*
 * Keeps a cloud's settings in step across the database, Azure Key Vault and an in-memory per-cloud
 * registry. For multi-tenant clouds, storage credentials go to the vault first (except for the
 * azureblob provider), under names built from the cloud name, the zero-padded cloud id and the
 * container; the database row changes only after that vault step succeeds. Deleting credentials
 * follows the same vault-then-database order. Saving cloud properties merges the request with the
 * stored record, keeping a fixed set of fields at their stored values, and AES-encrypts the backup
 * passphrase. It then saves, pushes the saved values into the registry and the portal component
 * map, and returns a readable summary of what changed. SMTP saves write an audit entry when fields
 * differ, and the remaining methods copy between entities and element objects or pass straight to
 * the DAOs.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.azure.core.exception.ResourceNotFoundException;
import com.azure.core.util.polling.SyncPoller;
import com.azure.security.keyvault.secrets.SecretClient;
import com.azure.security.keyvault.secrets.models.DeletedSecret;
import com.zallavia.bluvault.udc.service.CloudSettingsService;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.helper.utils.ObjectDiffFinder;
import com.zallavia.helper.utils.SmtpDiffFinder;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.CloudAndHostMachineDataElement;
import com.zallavia.paracloud.element.CloudCredentialElement;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.CloudRegistrationElement;
import com.zallavia.paracloud.element.RwSampleFileElement;
import com.zallavia.paracloud.element.SmtpElement;
import com.zallavia.paracloud.util.JaxBSerializerHelper;
import com.zallavia.paracloud.util.ParacloudUtils;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.PortalPropertiesDao;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.PaddleDetails;
import com.zallavia.pcbd.domain.PortalProperties;
import com.zallavia.pcbd.domain.RwSampleFileInfo;
import com.zallavia.pcbd.domain.SmtpCredentials;

import jakarta.annotation.Resource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Apart from its injected collaborators and the passphrase key it keeps no fields, so results
 * depend only on the arguments and on what the DAOs, the registry and the vault return.
 */
@Service
public class CloudSettingsServiceImpl implements CloudSettingsService {

	private static Logger logger = LogManager.getLogger(CloudSettingsServiceImpl.class);

	/**
	 * Transformation name for both the Cipher and the SecretKeySpec. No mode or padding is given,
	 * so the JCE provider's default for AES applies, and encrypt and decrypt must agree on it for
	 * stored passphrases to read back.
	 */
	private static final String ALGO = "AES";

	// the key of the stored backup passphrases, from the settings
	@Value("${cloud.passphrase-key}")
	private String keyValue;

	/**
	 * Field-injected, and also replaceable through setCloudDao.
	 */
	@Autowired
	private CloudDao cloudDao;
	@Resource
	private PortalPropertiesDao portalPropertiesDao;

	@Resource
	private AuditHistoryDao auditHistoryDao;

	/**
	 * Per-cloud configuration looked up by cloud id. It supplies folder paths and the
	 * multi-tenancy flag, and initiateCloudProperties writes saved property values into it.
	 */
	@Autowired
	CloudConfigRegistry registry;

	// resolved at use: the Key Vault client is built lazily from the stored VaultCredential
	@Autowired
	private ObjectProvider<SecretClient> secretClient;

	/**
	 * Setter for the DAO, letting it be replaced without field injection.
	 */
	public void setCloudDao(CloudDao cloudDao) {
		this.cloudDao = cloudDao;
	}

	/**
	 * Fills in the element's local and public IP, sends the registration request and turns the
	 * response into an unsaved Cloud. Returns null when there is no response or the parsed name is
	 * null, and catches every exception so callers never see one.
	 */
	@Override
	public Cloud registerCloud(CloudAndHostMachineDataElement cloudAndHostMachineDataElement) {
		String publicIP = null;
		String responseData = null;
		String localIP = ParacloudUtils.getLocalIP();
		Cloud cloud = null;

		publicIP = ParacloudUtils.getPublicIP();

		// A null or empty local address falls back to the public one, so both fields end up set
		// whenever the public lookup succeeds.
		if (localIP == null || localIP.isEmpty()) {
			localIP = publicIP;
		}

		try {
			cloudAndHostMachineDataElement.setCloudLocalIP(localIP);
			cloudAndHostMachineDataElement.setCloudPublicIP(publicIP);

			// The sender shown here returns null, so this call leads straight to the null return
			// below.
			responseData = sendRegisterRequestToAmazon(cloudAndHostMachineDataElement);

			if (responseData == null) {
				logger.debug("Response null");
				return null;
			}
			cloud = createCloudElementFromResponseData(responseData);
			// The parser always returns a new Cloud, so in practice this only checks that the
			// response carried a cloud name.
			if (cloud == null || cloud.getCloudName() != null) {
				return cloud;
			} else {
				logger.debug("cloud name is null");
				return null;
			}

		} catch (Exception e) {
			// If the element setters or the parse threw, cloud is still null here, so the caller
			// gets null just as for a missing response.
			logger.debug("Exception  " + e);
			logger.error("Exception  " + e.getMessage());
			return cloud;
		}
	}

	/**
	 * Unlike registerCloud, this uses the public IP for both addresses and lets an IOException
	 * from the sender reach the caller. Only failures during parsing are caught.
	 */
	@Override
	public Cloud registerCloudWithAmazon(CloudAndHostMachineDataElement cloudAndHostMachineDataElement)
			throws IOException {
		String publicIP = ParacloudUtils.getPublicIP();
		String responseData = null;
		Cloud cloud = null;

		cloudAndHostMachineDataElement.setCloudPublicIP(publicIP);
		cloudAndHostMachineDataElement.setCloudLocalIP(publicIP);

		responseData = sendRegisterRequestToAmazon(cloudAndHostMachineDataElement);

		if (responseData == null) {
			return null;
		}
		try {
			cloud = createCloudElementFromResponseData(responseData);
			if (cloud == null || cloud.getCloudName() != null) {
				return cloud;
			} else {
				return null;
			}

		} catch (Exception e) {
			logger.debug("Exception  " + e);
			logger.error("Exception  " + e.getMessage());
			return cloud;
		}
	}

	/**
	 * Maps an unmarshalled registration reply onto a fresh Cloud. The device allowance is always
	 * set to 0 instead of being read from the reply, and the Cloud is not saved here.
	 */
	private Cloud createCloudElementFromResponseData(String responseData) {
		Cloud cloud = new Cloud();
		CloudRegistrationElement cloudRegElement = JaxBSerializerHelper
				.unmarshallCloudRegistrationElement(responseData);
		cloud.setCloudRegistrationUUId(cloudRegElement.getCloudUUID());
		cloud.setCloudSizeAllowed(cloudRegElement.getCloudSizeAllowed());
		cloud.setNoOfDevicesAllowed(0);
		cloud.setNoOfUsersAllowed(cloudRegElement.getTotalNoOfUsers());
		cloud.setStatusCode(cloudRegElement.getStatus());
		cloud.setValidityPeriod(cloudRegElement.getValidityPeriod());
		cloud.setCloudName(cloudRegElement.getCloudName());
		return cloud;
	}

	// No registration request is sent; there is never a response
	private String sendRegisterRequestToAmazon(CloudAndHostMachineDataElement cloudAndHostMachineDataElement)
			throws IOException {
		return null;
	}

	/**
	 * Creates the cloud's folders before the row is written: one under the fixed base directory
	 * and three whose paths the registry derives from the cloud name. The results of mkdirs are
	 * ignored, so existing folders are fine and a failed creation does not stop the save.
	 */
	@Override
	public void saveCloudToDatabase(Cloud cloud) {
		int cloudId = cloud.getCloudId();
		new File("/zallavia/" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + cloud.getCloudName()).mkdirs();

		// The registry must return an entry for this cloud id, because each of these lines asks it
		// for a path.
		new File(registry.get(cloudId).getPropertyFileValueDefaultUploadPath(cloud.getCloudName())).mkdirs();
		new File(registry.get(cloudId).getPropertyFileValueZallaviaBackupFolderBasePath(cloud.getCloudName())).mkdirs();
		new File(registry.get(cloudId).getPropertyFileValueZallaviaFolderBasePath(cloud.getCloudName())).mkdirs();
		// The database write happens only after all four folder calls have run.
		cloudDao.saveCloud(cloud);
	}

	@Override
	public void createNewCloud(Cloud cloud) {
		cloudDao.createNewCloud(cloud);
	}

	/**
	 * Writes the credentials to Key Vault first and saves the database row only when that step
	 * reports success. A vault failure leaves the database unchanged and the method returns false.
	 */
	@Override
	public boolean saveCloudCredentials(String cloudName, int cloudId, CloudCredentials cloudCredentials) {

		boolean isSaveSuccess = true;
		// Zero-pads the id to at least three digits for the secret names: 7 becomes "007", 42
		// becomes "042", and 1234 stays "1234".
		String formattedCloudId = String.format("%03d", cloudId);
		String containerName = cloudCredentials.getContainerName();
		isSaveSuccess = saveCloudCredentialsInKeyVault(cloudId, cloudName, cloudCredentials, formattedCloudId,
				containerName);
		if (isSaveSuccess)
			cloudDao.saveCloudCredentials(cloudId, cloudCredentials);

		return isSaveSuccess;
	}

	/**
	 * Returns true without touching the vault when the cloud is not multi-tenant or the provider
	 * is azureblob (compared ignoring case). Otherwise four secrets are written in turn; the first
	 * failure stops the rest, and any secrets already written stay in the vault.
	 */
	private boolean saveCloudCredentialsInKeyVault(int cloudId, String cloudName, CloudCredentials cloudCredentials,
			String formattedCloudId, String containerName) {
		try {
			// The braceless outer if takes the inner if as its whole body, so the return below
			// runs in every case that does not throw.
			if (registry.get(cloudId).isMultiTenancy())
				// azure blob credentials are not saved in the key vault
				if (!cloudCredentials.getProvider().equalsIgnoreCase("azureblob")){

				saveSecretSafely(getFormattedString(cloudName, formattedCloudId, containerName, "S3-ACCESS-ID"),
						cloudCredentials.getIdentity());
				saveSecretSafely(getFormattedString(cloudName, formattedCloudId, containerName, "S3-SECRET-KEY"),
						cloudCredentials.getCredential());
				saveSecretSafely(getFormattedString(cloudName, formattedCloudId, containerName, "S3-ENDPOINT-URL"),
						cloudCredentials.getEndPointUrl());
				// The bucket secret leaves out the container, so credentials with different
				// containers on the same cloud write to this one name, and the latest write
				// becomes its current value.
				saveSecretSafely(getFormattedString(cloudName, formattedCloudId, "S3-BUCKET-NAME"), containerName);

				}
			return true;
		} catch (RuntimeException e) {
			logger.error("error in save saveCloudCredentials", e);
			return false;
		}
	}

	/**
	 * Resolves the client from the provider on each call, so a client that cannot be built also
	 * fails here. Every failure is rethrown unchecked with the secret name, which callers rely on
	 * to stop and report false.
	 */
	private void saveSecretSafely(String secretName, String secretValue) {
		try {
			secretClient.getObject().setSecret(secretName, secretValue);
		} catch (Exception e) {
			throw new RuntimeException("Key Vault error while saving secret: " + secretName, e);
		}
	}

	private void recoverAndSaveSecret(String secretName, String secretValue) {
		try {
			secretClient.getObject().beginRecoverDeletedSecret(secretName).waitForCompletion();
			secretClient.getObject().setSecret(secretName, secretValue);
		} catch (Exception e) {
			throw new RuntimeException("Failed to recover soft-deleted secret: " + secretName, e);
		}
	}

	/**
	 * Builds the per-container secret name: cloud "acme", id "007", container "bkt" and key
	 * "S3-SECRET-KEY" give "acme-S3-SECRET-KEY-007-bkt".
	 */
	private String getFormattedString(String cloudName, String formattedCloudId, String containerName, String key) {
		return cloudName + "-" + key + "-" + formattedCloudId + "-" + containerName;
	}

	/**
	 * Builds the cloud-wide name without a container: "acme", "007" and "S3-BUCKET-NAME" give
	 * "acme-S3-BUCKET-NAME-007".
	 */
	private String getFormattedString(String cloudName, String formattedCloudId, String key) {
		return cloudName + "-" + key + "-" + formattedCloudId;
	}

	/**
	 * Copies each stored credential into an element by matching bean property names; an empty
	 * stored list gives an empty result.
	 */
	@Override
	public List<CloudCredentialElement> getAllCloudCredentials(int cloudId) {
		List<CloudCredentials> list = cloudDao.getAllCloudCredentials(cloudId);
		List<CloudCredentialElement> ccElementList = new ArrayList<>();
		for (CloudCredentials cc : list) {
			CloudCredentialElement element = new CloudCredentialElement();
			BeanUtils.copyProperties(cc, element);
			ccElementList.add(element);
		}
		return ccElementList;
	}

	/**
	 * For multi-tenant clouds, removes the vault secrets first and deletes the database row only
	 * if every vault step got through. A missing secret is tolerated; any other vault error
	 * returns false and keeps the row.
	 */
	@Override
	public boolean deleteCloudCredentials(String cloudName, int cloudId, String identity) {
		String formattedCloudId = String.format("%03d", cloudId);
		// The stored record supplies the container name for the secret names. If none is found on
		// a multi-tenant cloud, the dereference below throws inside the try and the method returns
		// false.
		CloudCredentials cloudCredentials = cloudDao.getCloudCredentials(cloudId, identity);

		// Deleting Credentials from KeyVault
		if (registry.get(cloudId).isMultiTenancy()) {
			try {
			deleteSecretIfExists(getFormattedString(cloudName, formattedCloudId, cloudCredentials.getContainerName(),
					"S3-ACCESS-ID"));
			deleteSecretIfExists(getFormattedString(cloudName, formattedCloudId, cloudCredentials.getContainerName(),
					"S3-SECRET-KEY"));
			deleteSecretIfExists(getFormattedString(cloudName, formattedCloudId, cloudCredentials.getContainerName(),
					"S3-ENDPOINT-URL"));
			deleteSecretIfExists(getFormattedString(cloudName, formattedCloudId, "S3-BUCKET-NAME"));
			} catch (RuntimeException e) {
				logger.error("error in remove CloudCredentials", e);
				return false;
			}

		}

		// Reached only when the vault step passed or was skipped; the DAO's result is returned as
		// is.
		return cloudDao.deleteCloudCredentials(cloudId, identity);
	}

	/**
	 * Deletes a secret and then purges it, waiting for the delete to finish first because a purge
	 * applies only to a secret already in the deleted state. A ResourceNotFoundException is logged
	 * and swallowed so absent secrets do not block credential removal. Every other failure is
	 * rethrown unchecked with the secret name.
	 */
	public void deleteSecretIfExists(String secretName) {
		try {
			SyncPoller<DeletedSecret, Void> poller = secretClient.getObject().beginDeleteSecret(secretName);
			poller.waitForCompletion(); // wait for async operation
			// Purging removes the soft-deleted copy for good, so the same name can be set again
			// later without first recovering it.
			secretClient.getObject().purgeDeletedSecret(secretName);
		} catch (ResourceNotFoundException e) {
			logger.error("error in remove CloudCredentials", e);
		} catch (Exception e) {
			logger.error("error in remove CloudCredentials", e);
			throw new RuntimeException("Key Vault error while deleting secret: " + secretName, e);
		}
	}

	/**
	 * Replaces the cloud's SMTP settings with the request and writes an audit entry describing the
	 * changed fields when there are any. The previous values are captured before the overwrite so
	 * the diff compares old against new.
	 */
	@Override
	public void saveSmtpCredentials(int cloudId, SmtpElement smtpElement, String userName) {

		// Loads the stored record, which is then overwritten in place by the request and saved
		// back.
		SmtpCredentials credentials = cloudDao.getSmtpCredentials(cloudId);
		SmtpElement previousSmtpElement = new SmtpElement();

		// With no stored settings, an empty record serves both as the base to overwrite and as the
		// previous state, so every field set in the request counts as changed.
		if (credentials == null) {
			credentials = new SmtpCredentials();
		}
		BeanUtils.copyProperties(credentials, previousSmtpElement);
		// smtpAuth is a String on the record and a boolean on the element, so the property copy
		// does not carry it across. Setting the previous value to the new one keeps it out of the
		// diff, so auth changes are never audited.
		previousSmtpElement.setSmtpAuth(smtpElement.getSmtpAuth());
		BeanUtils.copyProperties(smtpElement, credentials);
		// Stores the flag as its text form, "true" or "false", which getSmtpElement parses back.
		credentials.setSmtpAuth(String.valueOf(smtpElement.getSmtpAuth()));

		SmtpDiffFinder diffFinder = new SmtpDiffFinder();
		// An empty or null result from findDiff means nothing changed and no audit entry is
		// written.
		String changedFields = diffFinder.findDiff(previousSmtpElement, smtpElement);
		logger.debug(".......changedFields....." + changedFields);
		// The save happens whether or not anything changed; only the audit entry depends on the
		// diff.
		cloudDao.saveSmtpCredentials(cloudId, credentials);
		if (!StringUtils.isEmpty(changedFields)) {
			saveStatisticToDatabase(cloudId, "",
					" modified SMTP settings. The changed fields are " + changedFields, userName, "Portal",
					PCActionTypes.SMTP_EDIT.getActionTypeValue());
		}

	}

	/**
	 * Merges the request with the stored record, saves it, refreshes the registry and portal
	 * settings, and returns the text from findCloudPropertyDiff. A fixed set of fields is first
	 * copied from the stored values onto the request, so the request cannot change them and they
	 * do not appear as changes.
	 */
	@Override
	public String saveCloudProperties(int cloudId, CloudPropertyElement cloudPropertyElement) {
		CloudPropertyElement existingCloudPropertyElement = new CloudPropertyElement();
		// A cloud with no stored properties starts from an empty record, so every field in the
		// request is compared against defaults.
		CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
		if (cloudProperties == null) {
			cloudProperties = new CloudProperties();
		}
		// Held aside because the bean copy below overwrites it. It is put back after the copy, so
		// the request's value for this field is ignored.
		String searchExclusionExtName = cloudProperties.getSearchExclusionExtName();
		BeanUtils.copyProperties(cloudProperties, existingCloudPropertyElement);
		logger.debug(searchExclusionExtName + "cloud property azure vm>" + cloudProperties.getAzureVM());
		logger.debug("cloud property azure vm>" + cloudPropertyElement.getAzureVM());
		logger.debug("new cloud property ssl>" + cloudProperties.getSslAuthEnabled());
		logger.debug("bulk email delay>>" + cloudProperties.getBulkEmailDelay());

		// From here on each setter puts the stored value back into the request, overriding
		// whatever the caller sent for that field.
		cloudPropertyElement.setOnlySyncFromEndpoint(existingCloudPropertyElement.isOnlySyncFromEndpoint());
		cloudPropertyElement.setClamAvScanDelayInSec(existingCloudPropertyElement.getClamAvScanDelayInSec());
		cloudPropertyElement
				.setRansomwareDetectionPercentage(existingCloudPropertyElement.getRansomwareDetectionPercentage());
		cloudPropertyElement
				.setNoOfDaysToKeepRansomwareEvents(existingCloudPropertyElement.getNoOfDaysToKeepRansomwareEvents());
		cloudPropertyElement.setLogUnaccessedFiles(existingCloudPropertyElement.isLogUnaccessedFiles());
		cloudPropertyElement
				.setRansomwareDetectionFilesCount(existingCloudPropertyElement.getRansomwareDetectionFilesCount());
		cloudPropertyElement.setRestoreBlockedDevices(existingCloudPropertyElement.isRestoreBlockedDevices());
		cloudPropertyElement
				.setShowBackupCompletionReport(existingCloudPropertyElement.isShowBackupCompletionReport());
		cloudPropertyElement.setMultiTenancy(existingCloudPropertyElement.isMultiTenancy());
		cloudPropertyElement.setDnsPassword(existingCloudPropertyElement.getDnsPassword());
		cloudPropertyElement.setDnsUserName(existingCloudPropertyElement.getDnsUserName());
		cloudPropertyElement.setSuperAdminIPAddress(existingCloudPropertyElement.getSuperAdminIPAddress());
		cloudPropertyElement.setDaysToKeepServerLogs(existingCloudPropertyElement.getDaysToKeepServerLogs());
		cloudPropertyElement
				.setMaxSizeAllowedForscanInMB(existingCloudPropertyElement.getMaxSizeAllowedForscanInMB());
		cloudPropertyElement.setMaxItemsAllowedInPstExportWhileSearch(
				existingCloudPropertyElement.getMaxItemsAllowedInPstExportWhileSearch());
		cloudPropertyElement
				.setSizeAllowedForZipDownloadInMB(existingCloudPropertyElement.getSizeAllowedForZipDownloadInMB());
		cloudPropertyElement
				.setNoOfFilesAllowedForZipDownload(existingCloudPropertyElement.getNoOfFilesAllowedForZipDownload());
		cloudPropertyElement
				.setNoOfFoldersAllowedForZipDownload(existingCloudPropertyElement.getNoOfFoldersAllowedForZipDownload());
		// A stored count of 0 is treated as unset and replaced with 10; any other stored value,
		// such as 25, is kept. Because the stored side is still 0, the diff may list this field,
		// but it has no label and so is dropped from the summary.
		if (existingCloudPropertyElement.getNumOfHitsToDBForContentChunkCheck() == 0) {
			cloudPropertyElement.setNumOfHitsToDBForContentChunkCheck(10);
		} else {
			cloudPropertyElement.setNumOfHitsToDBForContentChunkCheck(
					existingCloudPropertyElement.getNumOfHitsToDBForContentChunkCheck());
		}
		cloudPropertyElement.setShowpreview(existingCloudPropertyElement.isShowpreview());
		cloudPropertyElement.setSuperAdminIPAddress(existingCloudPropertyElement.getSuperAdminIPAddress());
		cloudPropertyElement.setAllowAgentUpdateWithoutDeviceUUID(
				existingCloudPropertyElement.isAllowAgentUpdateWithoutDeviceUUID());
		cloudPropertyElement.setWaterMarkText(existingCloudPropertyElement.getWaterMarkText());
		cloudPropertyElement.setAddWaterMark(existingCloudPropertyElement.isAddWaterMark());
		cloudPropertyElement
				.setSolrMultiShardCloudNames(existingCloudPropertyElement.getSolrMultiShardCloudNames());
		cloudPropertyElement.setBlobFuseEnabled(existingCloudPropertyElement.isBlobFuseEnabled());
		cloudPropertyElement.setSmbEmailId(existingCloudPropertyElement.getSmbEmailId());
		cloudPropertyElement.setCppProvisioningEmailId(existingCloudPropertyElement.getCppProvisioningEmailId());
		cloudPropertyElement.seteCommerceId(existingCloudPropertyElement.geteCommerceId());
		cloudPropertyElement.setValidateAuthToken(existingCloudPropertyElement.isValidateAuthToken());
		// Copies the merged request onto the entity by property name. The passphrase arriving in
		// the request is plain text and is encrypted further down.
		BeanUtils.copyProperties(cloudPropertyElement, cloudProperties);

		// The diff runs on the two elements before encryption, so it compares the stored encrypted
		// passphrase with the new plain one; findCloudPropertyDiff decrypts the old side to tell
		// them apart.
		String changedFields = findCloudPropertyDiff(existingCloudPropertyElement, cloudPropertyElement);
		cloudProperties.setSearchExclusionExtName(searchExclusionExtName);
		// An empty passphrase is stored as given. A non-empty one is replaced by its encrypted
		// Base64 form; if encryption throws, the copied value is kept and the error is only
		// logged.
		if (!StringUtils.isEmpty(cloudProperties.getDbBackupPassword())) {
			try {
				cloudProperties.setDbBackupPassword(encrypt(cloudProperties.getDbBackupPassword()));
			} catch (Exception e) {
				logger.trace(" IOException  :" + e);
				logger.error(" IOException  :" + e.getMessage());
			}

		}
		// These fields are set on the entity after the copy, so the stored values are written back
		// regardless of what the request held.
		cloudProperties.setLocalSolr(existingCloudPropertyElement.isLocalSolr());
		cloudProperties.setSearchJobThreads(existingCloudPropertyElement.getSearchJobThreads());
		cloudProperties.setFailedSearchRecLimit(existingCloudPropertyElement.getFailedSearchRecLimit());
		cloudProperties.setPgOverLoadLimitFreqCheck(existingCloudPropertyElement.getPgOverLoadLimitFreqCheck());
		cloudProperties.setGraphAppName(existingCloudPropertyElement.getGraphAppName());
		cloudProperties.setDownloadRetentionDays(existingCloudPropertyElement.getDownloadRetentionDays());
		cloudProperties.setSmbEmailId(existingCloudPropertyElement.getSmbEmailId());
		cloudProperties.setCppProvisioningEmailId(existingCloudPropertyElement.getCppProvisioningEmailId());
		cloudProperties.seteCommerceId(existingCloudPropertyElement.geteCommerceId());
		// The save must come first, because initiateCloudProperties reads the record back from the
		// DAO instead of using this entity.
		cloudDao.saveCloudProperties(cloudId, cloudProperties);
		initiateCloudProperties(cloudId);
		// Uses the in-memory entity, which carries the encrypted passphrase and the restored
		// fields.
		updatePortalProperties(cloudId, cloudProperties);

		return changedFields;
	}

	/**
	 * Turns the element differences into one line of readable text, giving each known property a
	 * display label and leaving unknown ones out. The passphrase value is never shown; it only
	 * appears as a note that it changed.
	 */
	private String findCloudPropertyDiff(CloudPropertyElement existingCloudPropertyElement,
			CloudPropertyElement cloudPropertyElement) {
		StringBuilder changedFields = new StringBuilder();
		ObjectDiffFinder objectDiffFinder = new ObjectDiffFinder();

		// The changes field is read only after both calls have run on the same finder.
		objectDiffFinder.finder(existingCloudPropertyElement, cloudPropertyElement);
		objectDiffFinder.visiter(objectDiffFinder);

		List<Map<String, Object>> changes = new ArrayList<Map<String, Object>>(objectDiffFinder.changes);

		// Keyed by property name in a HashMap, so the order of entries in the result is not fixed,
		// and a name seen twice keeps its last text.
		Map<String, String> fieldChanges = new HashMap<String, String>();
		for (Map<String, Object> change : changes) {
			Set<String> keys = change.keySet();
			String propertyName = "";
			String newValue = "";
			String oldValue = "";
			// Each change map is scanned for keys containing propertyName, newValue or oldValue.
			// Null or empty values leave the old or new text as an empty string.
			for (String key : keys) {
				if (!StringUtils.isEmpty(change.get(key)) && key.contains("newValue")) {
					newValue = change.get(key).toString();
				}
				if (key.contains("propertyName")) {
					propertyName = change.get(key).toString();
				}
				if (!StringUtils.isEmpty(change.get(key)) && key.contains("oldValue")) {
					oldValue = change.get(key).toString();
				}
			}
			if (!StringUtils.isEmpty(propertyName)) {
				// A leading slash is dropped, so "/azureVM" becomes "azureVM" before the label
				// lookup.
				if (propertyName.startsWith("/")) {
					propertyName = propertyName.replaceFirst("/", "");
				}
				String value = "";
				// decrypt fails on any old value that is not Base64 AES text made with this key,
				// leaving value empty. Only the passphrase comparison uses this value.
				try {
					value = decrypt(oldValue);
				} catch (Exception e) {
					// old value is not an encrypted password
				}

				// Worked cases: if the stored text decrypts to "secret" and the new value is
				// "secret", nothing is recorded. If the new value is "other", the note " Password
				// has been changed" is recorded without either value.
				if (propertyName.equals("dbBackupPassword") && !value.equals(newValue)) {
					fieldChanges.put(propertyName, " Password has been changed");
					logger.debug("Actual Data" + propertyName + " has been changed");

				} else {
					// Every other property is recorded as its quoted old and new text, for example
					// "false" => "true".
					if (!propertyName.equals("dbBackupPassword")) {
						fieldChanges.put(propertyName, "\"" + oldValue + "\" => \"" + newValue + "\"");
						logger.debug("Actual Data" + propertyName + "\"" + oldValue + "\" => \"" + newValue + "\"");
					}
				}
			} else {
				logger.debug("field changes is empty ");
			}

		}

		// Chooses a label per property. Branches using contains match any name holding that text,
		// and the first matching branch wins, so a new entry must go above any shorter fragment
		// that would also match its name. Branches using equals match only the exact name.
		for (String field : fieldChanges.keySet()) {
			String key = field;
			if (key.contains("solrServerUrl")) {
				key = "Solr Server Url";
			} else if (key.contains("solrUrl")) {
				key = "Solr URL";
			} else if (key.contains("supportMail")) {
				key = "Server alert email ID";
			} else if (key.contains("emailToAdminOnly")) {
				key = "Emails To Admin Only";
			} else if (key.contains("canAdminRestoreAll")) {
				key = "Can Administrator restore other user's data";
			} else if (key.contains("defaultBkpPolicyName")) {
				key = "Default Backup Policy Name";
			} else if (key.contains("defaultSyncPolicyName")) {
				key = "Default Sync Policy Name";
			} else if (key.contains("defaultGuestSyncPolicyName")) {
				key = "Default Guest Sync Policy Name";
			} else if (key.contains("defaultO365PolicyName")) {
				key = "Default O365 Policy Name";
			} else if (key.contains("azureVM")) {
				key = "Azure VM";
			} else if (key.contains("localAD")) {
				key = "Local AD";
			} else if (key.contains("sslAuthEnabled")) {
				key = "SSl Auth Enabled";
			} else if (key.contains("reportRows")) {
				key = "Report Rows";
			} else if (key.contains("isCrawlEnabled")) {
				key = "Is Crawl Enabled";
			} else if (key.contains("isShareFileNameEnabled")) {
				key = "Is Share File Name Enabled";
			} else if (key.contains("maxCrawlHit")) {
				key = "Maximum Crawl Hit";
			} else if (key.contains("mongoReadPreference")) {
				key = "Mongo Read Preference";
			} else if (key.contains("emailBkpGroupName")) {
				key = "Email Backup Group Name";
			} else if (key.contains("emailSyncGroupName")) {
				key = "Email Sync Group Name";
			} else if (key.contains("bkpGroupEmail")) {
				key = "Backup Group Email";
			} else if (key.contains("syncGroupEmail")) {
				key = "Sync Group Email";
			} else if (key.contains("chunkUpdateMaxRetry")) {
				key = "Maximum Retry for Chunk Update";
			} else if (key.contains("clientMailName")) {
				key = "Signature string for end-user automated emails";
			} else if (key.contains("clientSupportMailName")) {
				key = "Administrator contact email ID";
			} else if (key.contains("adfsUrl")) {
				key = "ADFS URL";
			} else if (key.contains("isDomainCheckEnabled")) {
				key = "Is Domain Check Enabled";
			} else if (key.contains("bulkEmailDelay")) {
				key = "Bulk Email Delay (In Seconds)";
			} else if (key.contains("isEmailNotifierForRestoreEnabled")) {
				key = "Notify Through Email For Restores";
			} else if (key.contains("isEmailNotifierEnabledForFirstBackupCompletion")) {
				key = "Notify Through Email For First Backup Completion";
			} else if (key.contains("daysToWaitForNextBackup")) {
				key = "Fairness Algorithm";
			} else if (key.contains("canAdminChangeUserPassword")) {
				key = "Allow Admin To Change User Password";
			} else if (key.contains("canDelegatedAdminChangeUserPassword")) {
				key = "Allow Delegated Admin To Change User Password";
			} else if (key.contains("canUserChangePassword")) {
				key = "Allow User To Change Password";
			} else if (key.contains("passwordChangeEnforce")) {
				key = "Enforce Password Rules";
			} else if (key.contains("isAdminDeleteBackupFile")) {
				key = "Can Administrator delete other user's data";
			} else if (key.contains("softBlockEnabled")) {
				key = "Administration approval for blocked users";
			} else if (key.contains("overridePolicySettings")) {
				key = "Override Policy Settings for Admin Restore All";
			} else if (key.contains("allowEndUserTocontrolRestore")) {
				key = "Allow enduser To control Restore";
			} else if (key.contains("googleAuthenticator")) {
				key = "Multi-factor authentication";
			} else if (key.contains("enableRecaptcha")) {
				key = "Brute force password protection";
			} else if (key.contains("autoExpireUsers")) {
				key = "Allow automatic user-aging";
			} else if (key.contains("allowPasswordReset")) {
				key = "Allow reset password for Zallavia namespace users";
			} else if (key.equals("flipUsersTile")) {
				key = "Flip Users Tile for BluVault";
			} else if (key.equals("tile8ReportType")) {
				key = " Users Without any assets protected for BluVault";
			} else if (key.equals("totalCompletedBackups")) {
				key = "Active Users with full Backups Completed for BluVault";
			} else if (key.equals("flipTotalCompletedBackups")) {
				key = "Flip Total Completed Backups for BluVault";
			} else if (key.equals("flipTotalActualStorageUtilized")) {
				key = "Flip Total Actual Storage Utilized for BluVault";
			} else if (key.equals("totalActualStorageUtilized")) {
				key = "Total Actual Storage Utilized for BluVault";
			} else if (key.equals("flipNotProtectedTile")) {
				key = "flip ProtectedTile for BluVault";
			} else if (key.equals("activeUsers")) {
				key = "Active Users BluVault";
			} else if (key.equals("flipDevicesTile")) {
				key = "Flip Asset Tile BluVault";
			} else if (key.equals("activeDevices")) {
				key = "Active Asset";
			} else if (key.contains("onlyRansomewarepossibilities")) {
				key = "Only Ransomeware possibilities";
			} else if (key.contains("canUserRestoreDeletedFiles")) {
				key = "Allow user to Restore deleted files/mails";
			} else if (key.equals("activeUsersOnedrive")) {
				key = "Active Users for Onedrive";
			} else if (key.equals("activeDevicesOnedrive")) {
				key = "Active Asset for Onedrive";
			} else if (key.equals("flipUsersTileOnedrive")) {
				key = "Flip Users Tile for Onedrive";
			} else if (key.equals("flipDevicesTileOnedrive")) {
				key = "Flip Asset Tile for Onedrive";
			} else if (key.equals("totalCompletedBackupsOnedrive")) {
				key = "Total Completed Backups for Onedrive";
			} else if (key.equals("totalActualStorageUtilizedOnedrive")) {
				key = "Total Actual Storage Utilized for Onedrive";
			} else if (key.equals("flipTotalCompletedBackupsOnedrive")) {
				key = "Flip Total Completed Backups for Onedrive";
			} else if (key.equals("flipTotalActualStorageUtilizedOnedrive")) {
				key = "Flip Total Actual Storage Utilized for Onedrive";
			} else if (key.equals("totalActualStorageUtilizedSharepoint")) {
				key = "Total Actual Storage Utilized for Sharepoint";
			} else if (key.equals("flipTotalActualStorageUtilizedSharepoint")) {
				key = "Flip Total Actual Storage Utilized for Sharepoint";
			} else if (key.equals("activeUsersExchange")) {
				key = "Active Users for Exchange";
			} else if (key.contains("activeDevicesExchange")) {
				key = "Active Asset for Exchange";
			} else if (key.equals("flipUsersTileExchange")) {
				key = "Flip Users Tile for Exchange";
			} else if (key.equals("flipDevicesTileExchange")) {
				key = "Flip Asset Tile for Exchange";
			} else if (key.equals("totalCompletedBackupsExchange")) {
				key = "Total Completed Backups for Exchange";
			} else if (key.equals("totalActualStorageUtilizedExchange")) {
				key = "Total Actual Storage Utilized for Exchange";
			} else if (key.equals("flipTotalCompletedBackupsExchange")) {
				key = "Flip Total Completed Backups for Exchange";
			} else if (key.equals("flipTotalActualStorageUtilizedExchange")) {
				key = "Flip Total Actual Storage Utilized for Exchange";
			}

			else if (key.contains("complexPassword")) {
				key = "Complex Password";
			} else if (key.contains("eyeOption")) {
				key = "Password Visibility";
			} else if (key.contains("forceChangePasswordAtFirstTimeLogin")) {
				key = "Force change password at first time login";
			} else if (key.contains("forceSessionLogoutAfterChangepassword")) {
				key = "Force session logout after change password";
			} else if (key.contains("dbBackupPassword")) {
				key = "Passphrase to encrypt meta-data during automatic backups";
			} else if (key.contains("defaultExchangePolicyName")) {
				key = "Default Policy name for Microsoft Exchange users";
			} else if (key.contains("defaultOdbPolicyName")) {
				key = "Default Policy name for OneDrive for Business users";
			} else if (key.contains("defaultSharepointPolicyName")) {
				key = "Default Policy name for SharePoint Online";
			} else if (key.contains("autoBlockSoftBlockedUsers")) {
				key = "Auto Block Soft Blocked Users";
			} else if (key.contains("daysToBlockSoftBlockedUsers")) {
				key = "Auto-block users in a soft-blocked state after days";
			} else if (key.contains("portalSSOEnable")) {
				key = "Azure Active Directory Single SignOn from Portal";
			}

			else if (key.contains("flipTotalCompletedBackupsGmail")) {
				key = "Flip Total Completed Backups for Gmail";
			} else if (key.contains("flipTotalActualStorageUtilizedGmail")) {
				key = "Flip Total Actual Storage Utilized for Gmail";
			} else if (key.contains("activeUsersGmail")) {
				key = "Active Users for Gmail";
			} else if (key.contains("activeDevicesGmail")) {
				key = "Active Assets for Gmail";
			} else if (key.contains("totalCompletedBackupsGmail")) {
				key = "Total Completed Backups for Gmail";
			} else if (key.contains("totalActualStorageUtilizedGmail")) {
				key = "Total Actual Storage Utilized for Gmail";
			} else if (key.contains("flipUsersTileGmail")) {
				key = "Flip Users Tile for Gmail";
			} else if (key.contains("flipDevicesTileGmail")) {
				key = "Flip Assets Tile for Gmail";
			} else if (key.contains("canDelegatedAdminChangeUserPassword")) {
				key = "Allow Delegated Admin To Change User Password";
			} else if (key.contains("conversationalAI")) {
				key = "Conversational AI";
			} else if (key.contains("techsupportaccess")) {
				key = "Tech support access";
			} 
			
			else if (key.contains("flipUsersTileGdrive")) {
				key = "Flip Users Tile for Gdrive";
			} else if (key.contains("flipDevicesTileGdrive")) {
				key = "Flip Assets Tile for Gdrive";
			} else if (key.contains("flipTotalCompletedBackupsGdrive")) {
				key = "Flip Total Completed Backups for Gdrive";
			} else if (key.contains("flipTotalActualStorageUtilizedGdrive")) {
				key = "Flip Total Actual Storage Utilized for Gdrive";
			} else {
				key = "";
			}
			// Each kept entry is appended as " (Label values text), ". For azureVM going from
			// false to true this gives " (Azure VM values "false" => "true"), ".
			if (!StringUtils.isEmpty(key)) {
				changedFields.append(" (");
				changedFields.append(key);
				changedFields.append(" values ");
				changedFields.append(fieldChanges.get(field));
				changedFields.append(")");
				// Every label in the list is longer than one character, so the separator is
				// appended after each entry, including the last.
				if (key.length() > 1) {
					changedFields.append(", ");
				}

				logger.debug("changed fields *************** " + changedFields.toString());
			} else {
				logger.debug("Key is empty *******************");
			}
		}
		// Swaps the trailing ", " of the last entry for a single space. The length check skips
		// this on an empty builder, where the replace would fail.
		if (changedFields.length() > 0) {
			changedFields.replace(changedFields.length() - 2, changedFields.length(), " ");
		}

		// The replacement applies to the whole text, so any old or new value containing ALL USERS
		// is shown as ENABLED.
		String changedfiled = changedFields.toString().replace("ALL USERS", "ENABLED");
		logger.debug("the changed fields are " + changedfiled);

		return changedfiled;
	}

	/**
	 * Returns null when the cloud has no stored properties; otherwise a copy of the record with
	 * the passphrase decrypted to plain text.
	 */
	@Override
	public CloudPropertyElement getCloudPropertyElement(int cloudId) {
		CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
		CloudPropertyElement cloudPropertyElement = null;
		if (cloudProperties != null) {
			cloudPropertyElement = new CloudPropertyElement();
			BeanUtils.copyProperties(cloudProperties, cloudPropertyElement);
		}

		// If decryption throws, the element keeps the encrypted text copied from the record and
		// the error is only logged.
		if (cloudProperties != null && !StringUtils.isEmpty(cloudProperties.getDbBackupPassword())) {
			try {
				cloudPropertyElement.setDbBackupPassword(decrypt(cloudProperties.getDbBackupPassword()));
			} catch (Exception e) {
				logger.trace(" IOException  :" + e);
				logger.error(" IOException  :" + e.getMessage());
			}
		}
		return cloudPropertyElement;
	}

	/**
	 * Returns null when no SMTP settings are stored for the cloud.
	 */
	@Override
	public SmtpElement getSmtpElement(int cloudId) {
		SmtpCredentials smtpCred = cloudDao.getSmtpCredentials(cloudId);
		SmtpElement smtpElement = null;
		if (smtpCred != null) {
			smtpElement = new SmtpElement();
			BeanUtils.copyProperties(smtpCred, smtpElement);
			// Boolean.parseBoolean gives true only for "true" in any letter case; null or any
			// other text gives false.
			smtpElement.setSmtpAuth(Boolean.parseBoolean(smtpCred.getSmtpAuth()));
		}
		return smtpElement;
	}

	// Initializes Cloud Properties
	private void initiateCloudProperties(int cloudId) {
		logger.debug("Starting up ... !");
		// Reads the record back from the DAO, so the registry reflects exactly what was saved.
		// With no record, nothing in the registry changes.
		CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
		if (cloudProperties == null)
			return;
		CloudPropertyElement cloudPropertyElement = new CloudPropertyElement();
		BeanUtils.copyProperties(cloudProperties, cloudPropertyElement);
		logger.debug("cloud property element is not null inside initate cloud properties>>>");
		// Each value replaces what the registry entry for this cloud id held. Several flags and
		// numbers go through String.valueOf, so the entry receives their text form.
		registry.get(cloudId).setPropertyFileValueAdfsUrl(cloudPropertyElement.getAdfsUrl());
		registry.get(cloudId)
				.setPropertyFileValueAllowAdminToRestoreAll(String.valueOf(cloudPropertyElement.getCanAdminRestoreAll()));
		registry.get(cloudId)
				.setPropertyFileValueBkpEmailGroupName(cloudPropertyElement.getEmailBkpGroupName());
		registry.get(cloudId)
				.setPropertyFileValueBkpSupportEmail(cloudPropertyElement.getBkpGroupEmail());
		registry.get(cloudId)
				.setPropertyFileValueBkpSyncEmailGroupName(cloudPropertyElement.getEmailSyncGroupName());
		registry.get(cloudId)
				.setPropertyFileValueBkpSyncSupportEmail(cloudPropertyElement.getSyncGroupEmail());
		registry.get(cloudId)
				.setPropertyFileValueClientDownloadPath(cloudPropertyElement.getBlusyncDownloadPath());
		registry.get(cloudId)
				.setPropertyFileValueClientMailName(cloudPropertyElement.getClientMailName());
		registry.get(cloudId)
				.setPropertyFileValueClientSupportMailName(cloudPropertyElement.getClientSupportMailName());
		registry.get(cloudId)
				.setPropertyFileValueDefaultBkpPolicy(cloudPropertyElement.getDefaultBkpPolicyName());
		registry.get(cloudId)
				.setPropertyFileValueDefaultOdbPolicy(cloudPropertyElement.getDefaultOdbPolicyName());
		registry.get(cloudId)
				.setPropertyFileValueDefaultExchangePolicy(cloudPropertyElement.getDefaultExchangePolicyName());
		registry.get(cloudId).setPropertyFileDefaultSharepointPolicy(
				cloudPropertyElement.getDefaultSharepointPolicyName());
		registry.get(cloudId).setPropertyFileValueDefaultSyncPolicy(cloudPropertyElement.getDefaultSyncPolicyName());
		registry.get(cloudId).setPropertyFileValueEmailDomainCheck(
				String.valueOf(cloudPropertyElement.getIsDomainCheckEnabled()));
		registry.get(cloudId).setPropertyFileValueEmailsToadminsOnly(
				String.valueOf(cloudPropertyElement.getEmailToAdminOnly()));
		registry.get(cloudId).setPropertyFileValueIsCrawlEnabled(
				String.valueOf(cloudPropertyElement.getIsCrawlEnabled()));
		registry.get(cloudId).setPropertyFileValueIsShareFileNameEnabled(
				String.valueOf(cloudPropertyElement.getIsShareFileNameEnabled()));
		registry.get(cloudId).setPropertyFileValueMaxCrawlHit(String.valueOf(cloudPropertyElement.getMaxCrawlHit()));
		registry.get(cloudId).setPropertyFileValueMaxRetryChunkUpdate(
				String.valueOf(cloudPropertyElement.getChunkUpdateMaxRetry()));
		registry.get(cloudId).setPropertyFileValueMigrationOu(cloudPropertyElement.getAdGroupName());
		registry.get(cloudId)
				.setPropertyFileValueParacloudCloudnameFile(cloudPropertyElement.getCloudFileName());
		registry.get(cloudId).setPropertyFileValueParacloudMountPoint(cloudPropertyElement.getMntParacloudPath());
		registry.get(cloudId).setPropertyFileValueParacloudType(cloudPropertyElement.getCloudType());
		registry.get(cloudId).setPropertyFileValuePgWriteDelayLimit(
				String.valueOf(cloudPropertyElement.getEbmsWriteDelayLimit()));
		registry.get(cloudId)
				.setPropertyFileValueReadPreference(String.valueOf(cloudPropertyElement.getMongoReadPreference()));
		registry.get(cloudId)
				.setPropertyFileValueReplicaSafeLimit(String.valueOf(cloudPropertyElement.getWriteConcernLimit()));
		registry.get(cloudId)
				.setPropertyFileValueReportDisplayRecords(String.valueOf(cloudPropertyElement.getReportRows()));
		registry.get(cloudId).setPropertyFileValueScriptsBinDir(cloudPropertyElement.getScriptsBinDir());
		registry.get(cloudId).setPropertyFileValueSolrBaseUrl(cloudPropertyElement.getSolrUrl());
		registry.get(cloudId).setSolrServerUrl(cloudPropertyElement.getSolrServerUrl());
		registry.get(cloudId).setPropertyFileValueSslAuthEnabled(String.valueOf(cloudPropertyElement.getSslAuthEnabled()));
		registry.get(cloudId).setPropertyFileValueSupportMail(cloudPropertyElement.getSupportMail());
		registry.get(cloudId)
				.setPropertyFileValueSyncEmailGroupName(cloudPropertyElement.getEmailSyncGroupName());
		registry.get(cloudId)
				.setPropertyFileValueVideoThumbnailScript(cloudPropertyElement.getScriptsVideoThumbnail());
		registry.get(cloudId).setBulkEmailDelay(cloudPropertyElement.getBulkEmailDelay());
		registry.get(cloudId).setDaysToWaitForNextBackup(cloudPropertyElement.getDaysToWaitForNextBackup());
		registry.get(cloudId).setCanUserChangePassword(cloudPropertyElement.isCanUserChangePassword());
		registry.get(cloudId).setCanAdminChangeUserPassword(cloudPropertyElement.isCanAdminChangeUserPassword());
		registry.get(cloudId).setPasswordChangeEnforce(cloudPropertyElement.isPasswordChangeEnforce());
		registry.get(cloudId).setHideStorageSizeInCloud(cloudPropertyElement.isHideStorageSizeInCloud());
		registry.get(cloudId).setHideStorageSizeOnServer(cloudPropertyElement.isHideStorageSizeOnServer());
		// An expiry of 0 minutes is taken as unset and becomes 2; any other value, such as 15, is
		// passed through.
		registry.get(cloudId).setAccessCodeExpiryTimeInMins(
				(cloudPropertyElement.getAccessCodeExpiryTimeInMins() == 0) ? 2
						: cloudPropertyElement.getAccessCodeExpiryTimeInMins());
		registry.get(cloudId).setDefaultGmailPolicy(cloudPropertyElement.getDefaultGmailPolicyName());
		logger.debug("end of initiating properties... !");
	}

	/**
	 * Passes straight to the DAO; unlike saveCloudCredentials, no Key Vault secrets are written.
	 */
	@Override
	public boolean createCloudCredentials(int cloudId, CloudCredentials cloudCredentials) {
		return cloudDao.createCloudCredentials(cloudId, cloudCredentials);
	}

	/**
	 * Only the database record is changed here; the vault secrets are left as they are.
	 */
	@Override
	public boolean editCloudCredentials(int cloudId, CloudCredentials cloudCredentials) {
		return cloudDao.editCloudCredentials(cloudId, cloudCredentials);
	}

	/**
	 * Writes one audit record through the DAO for the given cloud, with the description from
	 * action and the acting user from actionByUser.
	 */
	private void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionByUser,
			String actionOnUser, int actionType) {
		AuditHistory audit = auditHistoryDefaultValue(action, actionByUser, actionType);
		auditHistoryDao.saveAudit(cloudId, cloudName, audit);
	}

	/**
	 * Builds the audit record with the current time in milliseconds since the epoch and a fixed
	 * source of "Portal".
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
	 * Copies the display and login flags from the saved entity into the cloud's portal component
	 * map and saves it. Nothing happens when there is no portal record or its map is null or
	 * empty, so this never creates one.
	 */
	private void updatePortalProperties(int cloudId, CloudProperties cloudProperties) {
		logger.debug("....updating........." + registry.get(cloudId).getPropertyValueComponentName());
		PortalProperties portalProperties = portalPropertiesDao.getPortalProperties(cloudId);
		if (portalProperties != null && (!CollectionUtils.isEmpty(portalProperties.getComponentsProperties()))) {
			Map<String, Object> componentsProperties = portalProperties.getComponentsProperties();
			// Entries are overwritten in the existing map, so keys not named here keep their
			// stored values.
			componentsProperties.put("eyeOption", cloudProperties.isEyeOption());
			componentsProperties.put("flipTotalCompletedBackups", cloudProperties.isFlipTotalCompletedBackups());
			componentsProperties.put("flipTotalActualStorageUtilized",
					cloudProperties.isFlipTotalActualStorageUtilized());
			componentsProperties.put("enableRecaptcha", cloudProperties.isEnableRecaptcha());
			componentsProperties.put("googleAuthenticator", cloudProperties.isGoogleAuthenticator());
			componentsProperties.put("totalCompletedBackups", cloudProperties.isTotalCompletedBackups());
			componentsProperties.put("totalActualStorageUtilized", cloudProperties.isTotalActualStorageUtilized());
			componentsProperties.put("complexPassword", cloudProperties.isComplexPassword());
			componentsProperties.put("portalSSOutEnable", cloudProperties.isPortalSSOutEnable());
			componentsProperties.put("useLocalPackage", componentsProperties.get("useLocalPackage"));
			componentsProperties.put("flipUsersTile", cloudProperties.isFlipUsersTile());
			componentsProperties.put("activeUsers", cloudProperties.isActiveUsers());
			componentsProperties.put("flipDevicesTile", cloudProperties.isFlipDevicesTile());
			componentsProperties.put("activeDevices", cloudProperties.isActiveDevices());
			componentsProperties.put("allowPasswordReset", cloudProperties.isAllowPasswordReset());
			componentsProperties.put("multifactorAuthWithAccessCode",
					cloudProperties.isMultifactorAuthWithAccessCode());
			componentsProperties.put("forceChangePasswordAtFirstTimeLogin",
					cloudProperties.isForceChangePasswordAtFirstTimeLogin());
			componentsProperties.put("forceSessionLogoutAfterChangepassword",
					cloudProperties.isForceSessionLogoutAfterChangepassword());
			componentsProperties.put("showSmtpSettings", cloudProperties.isShowSmtpSettings());
			componentsProperties.put("activeUsersOnedrive", cloudProperties.isActiveUsersOnedrive());
			componentsProperties.put("activeDevicesOnedrive", cloudProperties.isActiveDevicesOnedrive());
			componentsProperties.put("flipUsersTileOnedrive", cloudProperties.isFlipUsersTileOnedrive());
			componentsProperties.put("flipDevicesTileOnedrive", cloudProperties.isFlipDevicesTileOnedrive());
			componentsProperties.put("totalCompletedBackupsOnedrive",
					cloudProperties.isTotalCompletedBackupsOnedrive());
			componentsProperties.put("totalActualStorageUtilizedOnedrive",
					cloudProperties.isTotalActualStorageUtilizedOnedrive());
			componentsProperties.put("flipTotalCompletedBackupsOnedrive",
					cloudProperties.isFlipTotalCompletedBackupsOnedrive());
			componentsProperties.put("flipTotalActualStorageUtilizedOnedrive",
					cloudProperties.isFlipTotalActualStorageUtilizedOnedrive());
			componentsProperties.put("totalActualStorageUtilizedSharepoint",
					cloudProperties.isTotalActualStorageUtilizedSharepoint());
			componentsProperties.put("flipTotalActualStorageUtilizedSharepoint",
					cloudProperties.isFlipTotalActualStorageUtilizedSharepoint());
			componentsProperties.put("activeUsersExchange", cloudProperties.isActiveUsersExchange());
			componentsProperties.put("activeDevicesExchange", cloudProperties.isActiveDevicesExchange());
			componentsProperties.put("flipUsersTileExchange", cloudProperties.isFlipUsersTileExchange());
			componentsProperties.put("flipDevicesTileExchange", cloudProperties.isFlipDevicesTileExchange());
			componentsProperties.put("totalCompletedBackupsExchange",
					cloudProperties.isTotalCompletedBackupsExchange());
			componentsProperties.put("totalActualStorageUtilizedExchange",
					cloudProperties.isTotalActualStorageUtilizedExchange());
			componentsProperties.put("flipTotalCompletedBackupsExchange",
					cloudProperties.isFlipTotalCompletedBackupsExchange());
			componentsProperties.put("flipTotalActualStorageUtilizedExchange",
					cloudProperties.isFlipTotalActualStorageUtilizedExchange());
			componentsProperties.put("flipNotProtectedTile", cloudProperties.isFlipNotProtectedTile());
			// Unlike its neighbours, this value comes from a plain getter, not a boolean flag.
			componentsProperties.put("tile8ReportType", cloudProperties.getTile8ReportType());
			componentsProperties.put("flipUsersTileGmail", cloudProperties.isFlipUsersTileGmail());
			componentsProperties.put("flipDevicesTileGmail", cloudProperties.isFlipDevicesTileGmail());
			componentsProperties.put("flipTotalCompletedBackupsGmail",
					cloudProperties.isFlipTotalCompletedBackupsGmail());
			componentsProperties.put("flipTotalActualStorageUtilizedGmail",
					cloudProperties.isFlipTotalActualStorageUtilizedGmail());
			componentsProperties.put("activeUsersGmail", cloudProperties.isActiveUsersGmail());
			componentsProperties.put("activeDevicesGmail", cloudProperties.isActiveDevicesGmail());
			componentsProperties.put("totalCompletedBackupsGmail", cloudProperties.isTotalCompletedBackupsGmail());
			componentsProperties.put("totalActualStorageUtilizedGmail",
					cloudProperties.isTotalActualStorageUtilizedGmail());
			
			componentsProperties.put("flipTotalCompletedBackupsGdrive",
					cloudProperties.isFlipTotalCompletedBackupsGdrive());
			componentsProperties.put("flipDevicesTileGdrive", cloudProperties.isFlipDevicesTileGdrive());
			componentsProperties.put("flipUsersTileGdrive",cloudProperties.isFlipUsersTileGdrive());
			componentsProperties.put("flipTotalActualStorageUtilizedGdrive",
					cloudProperties.isFlipTotalActualStorageUtilizedGdrive());
			componentsProperties.put("totalCompletedBackupsGdrive", cloudProperties.isTotalCompletedBackupsGdrive());
			componentsProperties.put("activeDevicesGdrive", cloudProperties.isActiveDevicesGdrive());
			componentsProperties.put("activeUsersGdrive", cloudProperties.isActiveUsersGdrive());
			componentsProperties.put("totalActualStorageUtilizedGdrive",
					cloudProperties.isTotalActualStorageUtilizedGdrive());
			
			portalProperties.setComponentsProperties(componentsProperties);
			// The map was changed in place; setting it back and saving writes the merged map to
			// the store.
			portalPropertiesDao.savePortalProperties(cloudId, portalProperties);
			logger.debug("....update complete........." + registry.get(cloudId).getPropertyValueComponentName());
		}
	}

	/**
	 * Setter for the portal DAO, letting it be replaced without field injection.
	 */
	public void setPortalPropertiesDao(PortalPropertiesDao portalPropertiesDao) {
		this.portalPropertiesDao = portalPropertiesDao;
	}

	/**
	 * Encrypts the text with the AES key built from keyValue and returns it as standard Base64;
	 * decrypt reverses it with the same key. The text is turned into bytes with the platform
	 * default charset.
	 */
	public String encrypt(String data) throws Exception {
		Key key = generateKey();
		Cipher c = Cipher.getInstance(ALGO);
		c.init(Cipher.ENCRYPT_MODE, key);
		byte[] encVal = c.doFinal(data.getBytes());
		String encryptedValue = Base64.getEncoder().encodeToString(encVal);
		return encryptedValue;
	}

	public String decrypt(String encryptedData) throws Exception {
		Key key = generateKey();
		Cipher c = Cipher.getInstance(ALGO);
		c.init(Cipher.DECRYPT_MODE, key);
		// Non-Base64 input throws here, and a wrong key or damaged text throws in doFinal;
		// findCloudPropertyDiff relies on such failures to tell plain values from encrypted ones.
		byte[] decordedValue = Base64.getDecoder().decode(encryptedData);
		byte[] decValue = c.doFinal(decordedValue);
		// Rebuilt with the platform default charset, matching the getBytes call in encrypt.
		String decryptedValue = new String(decValue);
		return decryptedValue;
	}

	/**
	 * AES accepts only 16, 24 or 32 key bytes, so the UTF-8 form of keyValue must have one of
	 * these lengths or Cipher.init throws. A null setting fails here with a NullPointerException.
	 */
	private Key generateKey() throws Exception {
		Key key = new SecretKeySpec(keyValue.getBytes(StandardCharsets.UTF_8), ALGO);
		return key;
	}

	/**
	 * Copies each stored sample-file record into an element, turning its id into a string. Every
	 * record needs a non-null id, or toString throws.
	 */
	@Override
	public List<RwSampleFileElement> getRWSampleFilesCount(int cloudId) {
		List<RwSampleFileInfo> rwSampleFileinfoList = portalPropertiesDao.getRWSampleFilesCount(cloudId);
		List<RwSampleFileElement> rwSampleFileElementList = new ArrayList<>();
		for (RwSampleFileInfo rwSampleFile : rwSampleFileinfoList) {
			RwSampleFileElement rwSampleFileElement = new RwSampleFileElement();
			rwSampleFileElement.setFileName(rwSampleFile.getFileName());
			rwSampleFileElement.setMd5Checksum(rwSampleFile.getMd5Checksum());
			rwSampleFileElement.setTimestamp(rwSampleFile.getTimestamp());
			rwSampleFileElement.setId(rwSampleFile.getId().toString());

			rwSampleFileElementList.add(rwSampleFileElement);
		}
		return rwSampleFileElementList;
	}

	/**
	 * Passes the cloud id and the record id straight to the DAO.
	 */
	@Override
	public void removeRWSampleFilesCount(int cloudId, String id) {
		portalPropertiesDao.removeRWSampleFilesCount(cloudId, id);
	}

	/**
	 * Passes straight to the DAO; the result does not depend on any cloud id.
	 */
	@Override
	public PaddleDetails getPaddleDetails() {
		return cloudDao.getPaddleDetails();
	}

}
