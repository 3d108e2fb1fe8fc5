package com.zallavia.paracloud.element;

public class EndpointUiDisabledPreferencesElement {
	private String endpointDisabledUiPreferences;

	public void setEndpointDisabledUiPreferences(String endpointDisabledUiPreferences) {
		this.endpointDisabledUiPreferences = endpointDisabledUiPreferences;
	}
}
