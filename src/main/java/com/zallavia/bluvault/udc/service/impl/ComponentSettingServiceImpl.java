/*
 * Reads and writes per-cloud component settings by copying between the Components domain object
 * and the ComponentsElement view with Spring's BeanUtils, which copies the properties whose names
 * and types match. The DAO is supplied through its setter. Update and insert both look the
 * component up by name and cloud first, so an update only changes an existing record and an insert
 * only creates a missing one.
 */
package com.zallavia.bluvault.udc.service.impl;

import org.springframework.stereotype.Service;
import org.springframework.beans.factory.annotation.Autowired;
import com.zallavia.bluvault.udc.service.ComponentSettingService;
import com.zallavia.pcbd.dao.ComponentDao;
import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.ComponentsElement;
import com.zallavia.pcbd.domain.MSAppSetting;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;

@Service
public class ComponentSettingServiceImpl implements ComponentSettingService {

	private static Logger logger = LogManager.getLogger(ComponentSettingServiceImpl.class);
	@Autowired
	private ComponentDao componentDao;

	public ComponentDao getComponentDao() {
		return componentDao;
	}

	public void setComponentDao(ComponentDao componentDao) {
		this.componentDao = componentDao;
	}

	@Override
	public ComponentsElement getComponents(String componenetName, int cloudId) {
		ComponentsElement componentsElement = new ComponentsElement();
		logger.debug("componentName" + componenetName);
		logger.debug("cloudId" + cloudId);
		Components components = componentDao.getComponentProperties(componenetName, cloudId);
		// No stored record gives null, which the handler answers with 404.
		if (components == null) {
			return null;
		}
		// Only matching properties are copied; properties that exist on one side only keep their
		// defaults.
		BeanUtils.copyProperties(components, componentsElement);
		return componentsElement;
	}

	@Override
	public boolean updateComponents(ComponentsElement componentsElement, int cloudId) {
		Components components = new Components();
		BeanUtils.copyProperties(componentsElement, components);
		// Returns false and writes nothing when no component with this name exists for the cloud.
		if (componentDao.getComponentProperties(components.getComponentName(), cloudId) != null) {
			componentDao.updateComponentProperties(components, cloudId);
			return true;
		}
		return false;
	}

	@Override
	public boolean insertComponents(ComponentsElement componentsElement, int cloudId) {
		Components components = new Components();
		BeanUtils.copyProperties(componentsElement, components);
		// Returns false without writing when a component with this name already exists for the
		// cloud, so a second insert leaves the first record as it was.
		if (componentDao.getComponentProperties(components.getComponentName(), cloudId) == null) {
			componentDao.saveComponentProperties(components, cloudId);
			return true;
		}
		return false;
	}

	@Override
	public MSAppSetting getMSAppSettingsDetails(int cloudId) {
		return componentDao.getMSAppSettingsDetails(cloudId);
	}

	@Override
	public Components getPrivacyGatewayComponents(int cloudId) {
		return componentDao.getPrivacyGatewayComponents(cloudId);
	}

}
