package com.zallavia.bluvault.udc.service;

import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.ComponentsElement;
import com.zallavia.pcbd.domain.MSAppSetting;

/**
 * interface for component settings
 *
 */
public interface ComponentSettingService {

	/**
	 * Every operation is scoped by cloudId, so the same component name can hold separate
	 * settings for each cloud.
	 */
	ComponentsElement getComponents(String componentName, int cloudId);

	/**
	 * Returns whether the update succeeded.
	 */
	boolean updateComponents(ComponentsElement componentsElement, int cloudId);

	boolean insertComponents(ComponentsElement componentsElement, int cloudId);
	
	MSAppSetting getMSAppSettingsDetails(int cloudId);
	
	Components getPrivacyGatewayComponents(int cloudId);

}
