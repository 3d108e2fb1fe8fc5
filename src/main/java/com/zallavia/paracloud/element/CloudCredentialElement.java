/*
 * Ten independent string fields describing one cloud storage credential, each with a getter and
 * setter that pass the value through unchanged. No field depends on another and none is validated,
 * so a partly filled instance is possible. Unset fields read as null.
 */
package com.zallavia.paracloud.element;

/**
 * Cloud storage credentials as sent by and returned to the portal.
 */
public class CloudCredentialElement {
	private String cloudName;
	private String identity;
	/**
	 * Kept and returned as the same String given to the setter; this class applies no
	 * transformation to it.
	 */
	private String credential;
	private String endPointUrl;
	private String containerName;
	/**
	 * This and the next two client fields are plain strings; nothing here checks that they parse
	 * as URIs or URLs.
	 */
	private String clientRedirectUri;
	private String clientResourceUrl;
	private String clientTokenUrl;
	/**
	 * Separate from cloudName and storageDisplayName. The three name fields are set independently,
	 * and nothing keeps them consistent with each other.
	 */
	private String cloudCredentialName;
	private String storageDisplayName;

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getCredential() {
		return credential;
	}

	public void setCredential(String credential) {
		this.credential = credential;
	}

	public String getEndPointUrl() {
		return endPointUrl;
	}

	public void setEndPointUrl(String endPointUrl) {
		this.endPointUrl = endPointUrl;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getClientRedirectUri() {
		return clientRedirectUri;
	}

	public void setClientRedirectUri(String clientRedirectUri) {
		this.clientRedirectUri = clientRedirectUri;
	}

	public String getClientResourceUrl() {
		return clientResourceUrl;
	}

	public void setClientResourceUrl(String clientResourceUrl) {
		this.clientResourceUrl = clientResourceUrl;
	}

	public String getClientTokenUrl() {
		return clientTokenUrl;
	}

	public void setClientTokenUrl(String clientTokenUrl) {
		this.clientTokenUrl = clientTokenUrl;
	}

	public String getCloudCredentialName() {
		return cloudCredentialName;
	}

	public void setCloudCredentialName(String cloudCredentialName) {
		this.cloudCredentialName = cloudCredentialName;
	}

	public String getStorageDisplayName() {
		return storageDisplayName;
	}

	public void setStorageDisplayName(String storageDisplayName) {
		this.storageDisplayName = storageDisplayName;
	}
}
