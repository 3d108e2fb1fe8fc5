/*
 * Mutable holder for one sync policy group's settings, filled through setters and read back
 * through getters with no logic between them. Each getter returns the very object its setter
 * stored, so lists passed in or read out are shared rather than copied, and edits made through
 * either reference show up here. Nothing is checked. Reference fields start as null,
 * lastModifiedTimestamp and uiVersion start as 0, and any value, including null or an empty list,
 * is kept as given.
 */
package com.zallavia.paracloud.element;

import java.util.List;

/**
 * The sync policy sent to a device: filters, throttling, vault mappings and UI preferences.
 */
public class BluSyncGroupSyncPolicyElement {
	/**
	 * The field has the same name as its type. Java resolves the name to the class in type
	 * positions and to this field in expressions, which is why the accessors below compile. Under
	 * JavaBeans naming the property stays BSPrivacyGatewayMappingElement, because its first two
	 * letters are capitals.
	 */
	private BSPrivacyGatewayMappingElement BSPrivacyGatewayMappingElement;
	private List<BluVaultMappingElement> bluVaultMappingElements;
	private List<EndpointUiDisabledPreferencesElement> endpointUiDisabledPreferencesElementList;
	private List<EndpointUiPreferencesElement> endpointUiPreferencesElementList;
	/**
	 * Held as text rather than a number. No parsing or unit handling happens here, so a caller
	 * that needs a size must convert it and cope with null or non-numeric strings.
	 */
	private String fileChunkableSize;
	private InclusionFilterElement inclusionFilterElement;
	/**
	 * Stays 0 until set, so a reader can't tell an unset timestamp from an explicit 0. This class
	 * fixes no unit for it.
	 */
	private long lastModifiedTimestamp;
	private List<NetworkThrottlingElement> networkThrottlingElements;
	/**
	 * Also a String, with no format imposed; a value such as "60" stays text until a reader parses
	 * it.
	 */
	private String policyRefresh;
	private String policygroupName;
	private String searchAlgoForPg;
	private int uiVersion;

	public BSPrivacyGatewayMappingElement getBSPrivacyGatewayMappingElement() {
		return BSPrivacyGatewayMappingElement;
	}

	public void setBSPrivacyGatewayMappingElement(BSPrivacyGatewayMappingElement BSPrivacyGatewayMappingElement) {
		this.BSPrivacyGatewayMappingElement = BSPrivacyGatewayMappingElement;
	}

	public List<BluVaultMappingElement> getBluVaultMappingElements() {
		return bluVaultMappingElements;
	}

	public void setBluVaultMappingElements(List<BluVaultMappingElement> bluVaultMappingElements) {
		this.bluVaultMappingElements = bluVaultMappingElements;
	}

	public List<EndpointUiDisabledPreferencesElement> getEndpointUiDisabledPreferencesElementList() {
		return endpointUiDisabledPreferencesElementList;
	}

	public void setEndpointUiDisabledPreferencesElementList(List<EndpointUiDisabledPreferencesElement> endpointUiDisabledPreferencesElementList) {
		this.endpointUiDisabledPreferencesElementList = endpointUiDisabledPreferencesElementList;
	}

	public List<EndpointUiPreferencesElement> getEndpointUiPreferencesElementList() {
		return endpointUiPreferencesElementList;
	}

	public void setEndpointUiPreferencesElementList(List<EndpointUiPreferencesElement> endpointUiPreferencesElementList) {
		this.endpointUiPreferencesElementList = endpointUiPreferencesElementList;
	}

	public String getFileChunkableSize() {
		return fileChunkableSize;
	}

	public void setFileChunkableSize(String fileChunkableSize) {
		this.fileChunkableSize = fileChunkableSize;
	}

	public InclusionFilterElement getInclusionFilterElement() {
		return inclusionFilterElement;
	}

	public void setInclusionFilterElement(InclusionFilterElement inclusionFilterElement) {
		this.inclusionFilterElement = inclusionFilterElement;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public List<NetworkThrottlingElement> getNetworkThrottlingElements() {
		return networkThrottlingElements;
	}

	public void setNetworkThrottlingElements(List<NetworkThrottlingElement> networkThrottlingElements) {
		this.networkThrottlingElements = networkThrottlingElements;
	}

	public String getPolicyRefresh() {
		return policyRefresh;
	}

	public void setPolicyRefresh(String policyRefresh) {
		this.policyRefresh = policyRefresh;
	}

	public String getPolicygroupName() {
		return policygroupName;
	}

	public void setPolicygroupName(String policygroupName) {
		this.policygroupName = policygroupName;
	}

	public String getSearchAlgoForPg() {
		return searchAlgoForPg;
	}

	public void setSearchAlgoForPg(String searchAlgoForPg) {
		this.searchAlgoForPg = searchAlgoForPg;
	}

	public int getUiVersion() {
		return uiVersion;
	}

	public void setUiVersion(int uiVersion) {
		this.uiVersion = uiVersion;
	}
}
