package com.zallavia.paracloud.constant;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Server-wide Microsoft application (client id, secret and tenant) used by the timer jobs' Graph
 * client, taken from the properties cloud.ms.client-id, cloud.ms.client-secret and
 * cloud.ms.tenant-id; unset until the bean is created or when the property is missing. Also holds
 * the user status set.
 */
@Component
public class PCHelperConstant {

	private static volatile String msClientId;
	private static volatile String msClientSecret;
	private static volatile String msTenantId;

	/** Status of a user as reported to the portal. */
	public enum USER_STATUS {
		ACTIVE, BLOCKED, DELETED
	}

	public static String getMSClientId() {
		return msClientId;
	}

	public static String getMSClientSecret() {
		return msClientSecret;
	}

	public static String getMSTenantId() {
		return msTenantId;
	}

	@Value("${cloud.ms.client-id:#{null}}")
	public void setMSClientId(String clientId) {
		msClientId = clientId;
	}

	@Value("${cloud.ms.client-secret:#{null}}")
	public void setMSClientSecret(String clientSecret) {
		msClientSecret = clientSecret;
	}

	@Value("${cloud.ms.tenant-id:#{null}}")
	public void setMSTenantId(String tenantId) {
		msTenantId = tenantId;
	}
}
