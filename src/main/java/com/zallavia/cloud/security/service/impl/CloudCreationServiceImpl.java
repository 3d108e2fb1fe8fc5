/*
 * Resolves a developer key to its cloud: a null, empty or whitespace-only key returns null without
 * touching the database. Any other key is trimmed and passed to CloudDao's registration UUID
 * lookup.
 */
package com.zallavia.cloud.security.service.impl;

import com.zallavia.cloud.security.service.CloudCreationService;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.domain.Cloud;

import jakarta.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * A cloud's developer key is the registration UUID it was created with.
 */
@Service
public class CloudCreationServiceImpl implements CloudCreationService {

	private static final Logger logger = LogManager.getLogger(CloudCreationServiceImpl.class);

	@Resource
	private CloudDao cloudDao;

	@Override
	public Cloud validateCloudKey(String devKey) {
		if (!StringUtils.hasText(devKey)) {
			logger.debug("no developer key given");
			return null;
		}
		// Trimming lets a key padded with spaces or a trailing newline still match.
		return cloudDao.getCloudByRegistrationUUId(devKey.trim());
	}
}
