package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.MSAppSetting;

/**
 * The settings records of a cloud's named components (one per name) and its Microsoft app settings,
 * kept in the cloud's own database.
 */
@Repository("componentDao")
public class ComponentDao extends BaseDao {

	/** Name of the privacy gateway component. */
	private static final String PRIVACY_GATEWAY_COMPONENT = "PrivacyGateway";

	private static final String COMPONENT_NAME = "componentName";

	public Components getComponentProperties(String componentName, int cloudId) {
		return cloud(cloudId).findOne(query(where(COMPONENT_NAME).is(componentName)), Components.class);
	}

	public void saveComponentProperties(Components components, int cloudId) {
		cloud(cloudId).insert(components);
	}

	/** Replaces the stored component of the same name. */
	public void updateComponentProperties(Components components, int cloudId) {
		cloud(cloudId).replace(query(where(COMPONENT_NAME).is(components.getComponentName())), components);
	}

	public Components getPrivacyGatewayComponents(int cloudId) {
		return getComponentProperties(PRIVACY_GATEWAY_COMPONENT, cloudId);
	}

	public MSAppSetting getMSAppSettingsDetails(int cloudId) {
		return cloud(cloudId).findOne(new Query(), MSAppSetting.class);
	}
}
