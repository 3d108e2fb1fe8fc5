package com.zallavia.pcbd.dao;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.EWSAppSetting;

/**
 * The Exchange Web Services app setting of a cloud's office connector, kept in the cloud's own
 * database.
 */
@Repository("odbConnectorSettingDao")
public class ODBConnectorSettingDao extends BaseDao {

	public EWSAppSetting getEwsAppSettingDetail(int cloudId) {
		return cloud(cloudId).findOne(new Query(), EWSAppSetting.class);
	}
}
