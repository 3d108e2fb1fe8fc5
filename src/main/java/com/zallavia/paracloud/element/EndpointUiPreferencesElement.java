/*
 * Wraps one endpoint UI preference string; it holds no logic and reads as null until set.
 */
package com.zallavia.paracloud.element;

/**
 * A UI preference shown on the endpoints.
 */
public class EndpointUiPreferencesElement {
	private String endpointsUiPreferences;

	public String getEndpointsUiPreferences() {
		return endpointsUiPreferences;
	}

	public void setEndpointsUiPreferences(String endpointsUiPreferences) {
		this.endpointsUiPreferences = endpointsUiPreferences;
	}
}
