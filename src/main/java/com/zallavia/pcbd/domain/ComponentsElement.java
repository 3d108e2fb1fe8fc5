package com.zallavia.pcbd.domain;

/**
 * View of a component's settings exchanged with the component settings service.
 */
public class ComponentsElement {
	private String componentId;
	private String componentName;

	public String getComponentId() {
		return componentId;
	}

	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}
}
