/*
 * Setup state of one tenant as independent flags plus a tenant id string. Each flag has its own
 * getter and setter and defaults to false, so a new object reports nothing configured or
 * consented, and no setter changes any other flag.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Consent and setup state of a Microsoft tenant for a cloud.
 */
@Document
public class TenantConsentStatus {
	private boolean assetsConfigured;
	private boolean msAppConsented;
	private boolean ewsAppConsented;
	private boolean ssoAppConsented;
	/**
	 * Setting the tenant id does not touch tenantIdUpdated; the caller sets that flag separately.
	 */
	private String tenantId;
	private boolean tenantIdUpdated;

	public boolean isAssetsConfigured() {
		return assetsConfigured;
	}

	public void setAssetsConfigured(boolean assetsConfigured) {
		this.assetsConfigured = assetsConfigured;
	}

	public boolean isMsAppConsented() {
		return msAppConsented;
	}

	public void setMsAppConsented(boolean msAppConsented) {
		this.msAppConsented = msAppConsented;
	}

	public boolean isEwsAppConsented() {
		return ewsAppConsented;
	}

	public void setEwsAppConsented(boolean ewsAppConsented) {
		this.ewsAppConsented = ewsAppConsented;
	}

	public boolean isSsoAppConsented() {
		return ssoAppConsented;
	}

	public void setSsoAppConsented(boolean ssoAppConsented) {
		this.ssoAppConsented = ssoAppConsented;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public boolean isTenantIdUpdated() {
		return tenantIdUpdated;
	}

	public void setTenantIdUpdated(boolean tenantIdUpdated) {
		this.tenantIdUpdated = tenantIdUpdated;
	}

	/**
	 * Declared after the methods; placement does not affect mapping, and the flag starts false.
	 */
	private boolean deviceConfigured;

	public boolean isDeviceConfigured() {
		return deviceConfigured;
	}

	public void setDeviceConfigured(boolean deviceConfigured) {
		this.deviceConfigured = deviceConfigured;
	}
}
