package com.zallavia.bluvault.sas.helper;

import com.azure.security.keyvault.secrets.SecretClient;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.sas.BlobSasPermission;
import com.azure.storage.blob.sas.BlobServiceSasSignatureValues;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCredentials;

import jakarta.annotation.Resource;

import java.io.File;
import java.time.OffsetDateTime;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Uploads exported files to Azure Blob storage and hands out read-only signed (SAS) links to them.
 * <p>
 * The storage account comes from the Key Vault secret "reports-storage-connection-string" (read
 * through secretClientForReportsUploadToBlob) for the reports container, and
 * "syncupload-storage-connection-string" (through secretClientForSyncUploadToBlob) for every other
 * container. Without the vault, or without the secret, the cloud's stored storage credentials of
 * provider "azureblob" are used: account name (identity), account key (credential) and, when given,
 * the blob endpoint URL.
 */
@Component
public class BlobStorageHelper {

	private static final Logger logger = LogManager.getLogger(BlobStorageHelper.class);

	private static final String CONNECTION_STRING_SECRET = "%s-storage-connection-string";
	private static final String AZURE_BLOB_PROVIDER = "azureblob";

	/** How long a signed link stays valid when the caller gives no validity. */
	private static final long DEFAULT_LINK_VALIDITY_MINUTES = 60;

	@Resource
	private CloudDao cloudDao;

	@Autowired(required = false)
	private SecretClient secretClientForReportsUploadToBlob;

	@Autowired(required = false)
	private SecretClient secretClientForSyncUploadToBlob;

	/** Creates the local directory and any missing parents; true when it exists afterwards. */
	public boolean createDirs(String path) {
		if (!StringUtils.hasText(path)) {
			return false;
		}
		File dir = new File(path);
		if (!dir.exists() && !dir.mkdirs()) {
			logger.error("could not create directory " + path);
		}
		return dir.isDirectory();
	}

	/**
	 * The container of the cloud's sync uploads (uploadreportsToBlob creates it when missing). Its name is
	 * the cloud name made valid for blob storage: lower case letters, digits and single hyphens, 3 to 63
	 * characters.
	 */
	public String checkPreConditionForCreateContainer(String cloudName) {
		return containerNameFor(cloudName);
	}

	/**
	 * Uploads the local file to the container as folder/cloud name/file name, replacing a blob of that
	 * name, and returns a read-only signed link to it, valid for linkValidityMinutes (60 when 0 or
	 * less). The local file is removed afterwards when deleteLocalFile is set.
	 */
	public String uploadreportsToBlob(Cloud cloud, String filePath, String containerName, String folder,
			boolean deleteLocalFile, long linkValidityMinutes) {
		File file = new File(filePath);
		if (!file.isFile()) {
			throw new IllegalArgumentException("No file to upload at " + filePath);
		}
		BlobContainerClient container = serviceClient(cloud, containerName).getBlobContainerClient(containerName);
		container.createIfNotExists();

		StringBuilder blobName = new StringBuilder();
		if (StringUtils.hasText(folder)) {
			blobName.append(folder.trim()).append('/');
		}
		if (cloud != null && StringUtils.hasText(cloud.getCloudName())) {
			blobName.append(cloud.getCloudName()).append('/');
		}
		blobName.append(file.getName());

		BlobClient blob = container.getBlobClient(blobName.toString());
		blob.uploadFromFile(file.getAbsolutePath(), true);
		long minutes = linkValidityMinutes > 0 ? linkValidityMinutes : DEFAULT_LINK_VALIDITY_MINUTES;
		BlobServiceSasSignatureValues sasValues = new BlobServiceSasSignatureValues(
				OffsetDateTime.now().plusMinutes(minutes), new BlobSasPermission().setReadPermission(true));
		String signedUrl = blob.getBlobUrl() + "?" + blob.generateSas(sasValues);
		logger.debug("uploaded " + filePath + " to " + containerName + "/" + blobName);

		if (deleteLocalFile && !file.delete()) {
			logger.error("could not remove uploaded file " + filePath);
		}
		return signedUrl;
	}

	private BlobServiceClient serviceClient(Cloud cloud, String containerName) {
		return new BlobServiceClientBuilder().connectionString(connectionString(cloud, containerName)).buildClient();
	}

	private String connectionString(Cloud cloud, String containerName) {
		boolean reports = ContainerNames.TYPE.REPORTS.getProductType().equals(containerName);
		ContainerNames.TYPE type = reports ? ContainerNames.TYPE.REPORTS : ContainerNames.TYPE.SYNCUPLOAD;
		SecretClient vault = reports ? secretClientForReportsUploadToBlob : secretClientForSyncUploadToBlob;
		if (vault != null) {
			String secretName = String.format(CONNECTION_STRING_SECRET, type.getProductType());
			try {
				String value = vault.getSecret(secretName).getValue();
				if (StringUtils.hasText(value)) {
					return value;
				}
			} catch (RuntimeException e) {
				logger.debug("no secret " + secretName + " in the key vault: " + e.getMessage());
			}
		}
		if (cloud != null) {
			for (CloudCredentials credentials : cloudDao.getAllCloudCredentials(cloud.getCloudId())) {
				if (AZURE_BLOB_PROVIDER.equalsIgnoreCase(credentials.getProvider())
						&& StringUtils.hasText(credentials.getIdentity())
						&& StringUtils.hasText(credentials.getCredential())) {
					return fromCredentials(credentials);
				}
			}
		}
		throw new IllegalStateException("No blob storage account configured for "
				+ (cloud == null ? "this cloud" : "cloud " + cloud.getCloudName()));
	}

	private static String fromCredentials(CloudCredentials credentials) {
		StringBuilder connection = new StringBuilder("AccountName=").append(credentials.getIdentity().trim())
				.append(";AccountKey=").append(credentials.getCredential().trim()).append(';');
		if (StringUtils.hasText(credentials.getEndPointUrl())) {
			String endpoint = credentials.getEndPointUrl().trim();
			String protocol = endpoint.toLowerCase(Locale.ROOT).startsWith("http://") ? "http" : "https";
			connection.insert(0, "DefaultEndpointsProtocol=" + protocol + ";").append("BlobEndpoint=").append(endpoint)
					.append(';');
		} else {
			connection.insert(0, "DefaultEndpointsProtocol=https;").append("EndpointSuffix=core.windows.net;");
		}
		return connection.toString();
	}

	private static String containerNameFor(String cloudName) {
		String name = (cloudName == null ? "" : cloudName).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]", "-")
				.replaceAll("-{2,}", "-").replaceAll("^-+|-+$", "");
		while (name.length() < 3) {
			name = name + (name.isEmpty() ? "cloud" : "-0");
		}
		if (name.length() > 63) {
			name = name.substring(0, 63).replaceAll("-+$", "");
		}
		return name;
	}
}
