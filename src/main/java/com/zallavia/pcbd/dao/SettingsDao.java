package com.zallavia.pcbd.dao;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.GoogleDriveSettings;
import com.zallavia.pcbd.domain.Proxy;

/**
 * A cloud's connection settings kept in its own database: the outbound proxy and the Google Drive app
 * settings.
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
}
