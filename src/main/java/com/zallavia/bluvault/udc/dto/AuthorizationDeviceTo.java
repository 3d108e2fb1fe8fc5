/*
 * Pairs an AuthorizationTokens value with a Device so both can be passed or returned as one
 * object. It is a mutable holder with no logic of its own.
 */
package com.zallavia.bluvault.udc.dto;

import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Device;

public class AuthorizationDeviceTo {

	AuthorizationTokens authorizationTokens = null;
	
	Device device = null;
	
	/**
	 * Leaves both fields null until the setters fill them.
	 */
	public AuthorizationDeviceTo() {
		
	}
	
	public AuthorizationDeviceTo(AuthorizationTokens authorizationTokens, Device device) {
		this.authorizationTokens = authorizationTokens;
		this.device = device;
	}

	public AuthorizationTokens getAuthorizationTokens() {
		return authorizationTokens;
	}

	public void setAuthorizationTokens(AuthorizationTokens authorizationTokens) {
		this.authorizationTokens = authorizationTokens;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}
	
	
	
}
