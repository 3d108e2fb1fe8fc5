/*
 * Wraps a single list of credential holders. The getter returns the same list the setter received,
 * so a change made through either reference is seen by both. The list is null until set.
 */
package com.zallavia.paracloud.element;

import java.util.List;

/**
 * List of cloud storage credentials.
 */
public class CloudCredentialListElement {
	private List<CloudCredentialElement> cloudCredentialElements;

	public List<CloudCredentialElement> getCloudCredentialElements() {
		return cloudCredentialElements;
	}

	public void setCloudCredentialElements(List<CloudCredentialElement> cloudCredentialElements) {
		this.cloudCredentialElements = cloudCredentialElements;
	}
}
