/*
 * Looks up the API gateway properties stored for one cloud id.
 */
package com.zallavia.bluvault.udc.service;

import com.zallavia.pcbd.domain.ApiGateWayProperties;

public interface ApiGateWayPropertiesService {

	ApiGateWayProperties getApiGateWayProperties(int cloudId);
	
}
