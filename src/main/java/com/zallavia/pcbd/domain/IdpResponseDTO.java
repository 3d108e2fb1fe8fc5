package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Identity provider offered for sign-in or consent.
 */
@Document
public class IdpResponseDTO {
	private String loginMode;
	private String consentType;

	public String getLoginMode() {
		return loginMode;
	}

	public String getConsentType() {
		return consentType;
	}
}
