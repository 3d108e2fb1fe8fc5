package com.zallavia.cloud.security.service;

import com.zallavia.pcbd.domain.Cloud;

/**
 * Checks the developer key that cloud set-up calls present.
 */
public interface CloudCreationService {

	/** The cloud registered under this key (its registration UUID), or null. */
	Cloud validateCloudKey(String devKey);
}
