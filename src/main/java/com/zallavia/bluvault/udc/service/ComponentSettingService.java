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
	 * Every operation is scoped by customerId, so the same component name can hold separate
	 * settings for each customer.
	 */
	ComponentsElement getComponents(String componentName, int customerId);

	/**
	 * Returns whether the update succeeded.
	 */
	boolean updateComponents(ComponentsElement componentsElement, int customerId);

	boolean insertComponents(ComponentsElement componentsElement, int customerId);
	
	MSAppSetting getMSAppSettingsDetails(int customerId);
	
	Components getPrivacyGatewayComponents(int customerId);

}
