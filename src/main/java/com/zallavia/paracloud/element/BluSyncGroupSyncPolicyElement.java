package com.zallavia.paracloud.element;

import java.util.List;

public class BluSyncGroupSyncPolicyElement {
	private BSPrivacyGatewayMappingElement BSPrivacyGatewayMappingElement;
	private List<BluVaultMappingElement> bluVaultMappingElements;
	private List<EndpointUiDisabledPreferencesElement> endpointUiDisabledPreferencesElementList;
	private List<EndpointUiPreferencesElement> endpointUiPreferencesElementList;
	private String fileChunkableSize;
	private InclusionFilterElement inclusionFilterElement;
	private int lastModifiedTimestamp;
	private List<NetworkThrottlingElement> networkThrottlingElements;
	private String policyRefresh;
	private String policygroupName;
	private String searchAlgoForPg;
	private int uiVersion;

	public void setBSPrivacyGatewayMappingElement(BSPrivacyGatewayMappingElement BSPrivacyGatewayMappingElement) {
		this.BSPrivacyGatewayMappingElement = BSPrivacyGatewayMappingElement;
	}

	public void setBluVaultMappingElements(List<BluVaultMappingElement> bluVaultMappingElements) {
		this.bluVaultMappingElements = bluVaultMappingElements;
	}

	public void setEndpointUiDisabledPreferencesElementList(List<EndpointUiDisabledPreferencesElement> endpointUiDisabledPreferencesElementList) {
		this.endpointUiDisabledPreferencesElementList = endpointUiDisabledPreferencesElementList;
	}

	public void setEndpointUiPreferencesElementList(List<EndpointUiPreferencesElement> endpointUiPreferencesElementList) {
		this.endpointUiPreferencesElementList = endpointUiPreferencesElementList;
	}

	public void setFileChunkableSize(String fileChunkableSize) {
		this.fileChunkableSize = fileChunkableSize;
	}

	public void setInclusionFilterElement(InclusionFilterElement inclusionFilterElement) {
		this.inclusionFilterElement = inclusionFilterElement;
	}

	public void setLastModifiedTimestamp(int lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public void setNetworkThrottlingElements(List<NetworkThrottlingElement> networkThrottlingElements) {
		this.networkThrottlingElements = networkThrottlingElements;
	}

	public void setPolicyRefresh(String policyRefresh) {
		this.policyRefresh = policyRefresh;
	}

	public void setPolicygroupName(String policygroupName) {
		this.policygroupName = policygroupName;
	}

	public void setSearchAlgoForPg(String searchAlgoForPg) {
		this.searchAlgoForPg = searchAlgoForPg;
	}

	public void setUiVersion(int uiVersion) {
		this.uiVersion = uiVersion;
	}
}
