package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.udc.service.ApiGateWayPropertiesService;
import com.zallavia.pcbd.dao.EventHubDao;
import com.zallavia.pcbd.domain.ApiGateWayProperties;

import jakarta.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Reads the API gateway settings (base URL and client credentials) stored in the cloud's own
 * database; null when the cloud has none.
 */
@Service
public class ApiGateWayPropertiesServiceImpl implements ApiGateWayPropertiesService {

	private static final Logger logger = LogManager.getLogger(ApiGateWayPropertiesServiceImpl.class);

	@Resource
	private EventHubDao eventHubDao;

	@Override
	public ApiGateWayProperties getApiGateWayProperties(int cloudId) {
		ApiGateWayProperties apiGateWayProperties = eventHubDao.getApiGateWayProperties(cloudId);
		if (apiGateWayProperties == null) {
			logger.debug("no API gateway settings stored for cloud " + cloudId);
		}
		return apiGateWayProperties;
	}
}
