package com.zallavia.paracloud.element;

import java.util.List;

public class CloudCredentialListElement {
	private List<CloudCredentialElement> cloudCredentialElements;

	public void setCloudCredentialElements(List<CloudCredentialElement> cloudCredentialElements) {
		this.cloudCredentialElements = cloudCredentialElements;
	}
}
