/*
 * Wraps one preference value as a single String with a getter and setter, null until set, and
 * nothing more.
 */
package com.zallavia.paracloud.element;

/**
 * A UI preference disabled on the endpoints.
 */
public class EndpointUiDisabledPreferencesElement {
	private String endpointDisabledUiPreferences;

	public String getEndpointDisabledUiPreferences() {
		return endpointDisabledUiPreferences;
	}

	public void setEndpointDisabledUiPreferences(String endpointDisabledUiPreferences) {
		this.endpointDisabledUiPreferences = endpointDisabledUiPreferences;
	}
}
