package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import org.bson.Document;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.ReplaceOptions;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.DeviceBackupOverView;

/**
 * Writes the backup overviews of a cloud's devices (one per device and policy), kept in the cloud's
 * own database.
 */
@Repository("backupOverViewDao")
public class BackupOverViewDao extends BaseDao {

	private static final String DEVICE_UUID = "deviceUUID";
	private static final String POLICY_NAME = "policyName";

	/**
	 * Saves the overview. One without an id replaces the stored overview of the same device and policy,
	 * or is added when there is none.
	 */
	public void saveDeviceBackupOverView(int cloudId, DeviceBackupOverView deviceBackupOverView) {
		MongoTemplate template = cloud(cloudId);
		if (deviceBackupOverView.getId() != null) {
			template.save(deviceBackupOverView);
			return;
		}
		Document overview = new Document();
		template.getConverter().write(deviceBackupOverView, overview);
		template.replace(query(where(DEVICE_UUID).is(overview.get(DEVICE_UUID)).and(POLICY_NAME)
				.is(overview.get(POLICY_NAME))), deviceBackupOverView, ReplaceOptions.replaceOptions().upsert());
	}
}
