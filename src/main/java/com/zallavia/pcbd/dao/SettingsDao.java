package com.zallavia.pcbd.dao;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.GmailProperties;
import com.zallavia.pcbd.domain.GoogleDriveSettings;
import com.zallavia.pcbd.domain.MSGraphUserProperties;
import com.zallavia.pcbd.domain.Proxy;
import com.zallavia.pcbd.domain.SharePointProperties;
import com.zallavia.pcbd.domain.TenantConsentStatus;

/**
 * A cloud's connection settings kept in its own database: the outbound proxy, the Google Drive app
 * settings, and the Microsoft tenant consent, SharePoint, Graph user and Gmail settings (one record each).
 */
@Repository("settingsDao")
public class SettingsDao extends BaseDao {

	/** The cloud's proxy record; null when the cloud uses no proxy. */
	public Proxy getProxy(int cloudId) {
		return cloud(cloudId).findOne(new Query(), Proxy.class);
	}

	public GoogleDriveSettings getGoogleDriveSettings(int cloudId) {
		return cloud(cloudId).findOne(new Query(), GoogleDriveSettings.class);
	}

	/** The consent and setup state of the cloud's Microsoft tenant; null before any was saved. */
	public TenantConsentStatus getTenantConsentStatus(int cloudId) {
		return cloud(cloudId).findOne(new Query(), TenantConsentStatus.class);
	}

	/** Stores the state as the cloud's only tenant consent record and returns it. */
	public TenantConsentStatus saveTenantConsentStatus(int cloudId, TenantConsentStatus status) {
		cloud(cloudId).remove(new Query(), TenantConsentStatus.class);
		return cloud(cloudId).insert(status);
	}

	public SharePointProperties getSharePointProperties(int cloudId) {
		return cloud(cloudId).findOne(new Query(), SharePointProperties.class);
	}

	public GmailProperties getGmailProperties(int cloudId) {
		return cloud(cloudId).findOne(new Query(), GmailProperties.class);
	}

	public MSGraphUserProperties getMSGraphUserProperties(int cloudId) {
		return cloud(cloudId).findOne(new Query(), MSGraphUserProperties.class);
	}

	/** Stores the properties as the cloud's only Microsoft Graph user settings. */
	public void saveMSGraphUserProperties(int cloudId, MSGraphUserProperties properties) {
		cloud(cloudId).remove(new Query(), MSGraphUserProperties.class);
		cloud(cloudId).insert(properties);
	}
}
