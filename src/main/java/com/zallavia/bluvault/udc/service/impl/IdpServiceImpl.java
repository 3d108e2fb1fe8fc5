/*
 * Passes IDP lookups straight to DefaultIdpSettingsDao after logging the two filter lists. Both
 * lists go through unchanged, and the DAO's result is returned as is.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.udc.service.IdpService;
import com.zallavia.pcbd.dao.DefaultIdpSettingsDao;
import com.zallavia.pcbd.domain.IdpResponseDTO;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IdpServiceImpl implements IdpService {
	private static final Logger log = LoggerFactory.getLogger(IdpServiceImpl.class);
	private static org.apache.logging.log4j.Logger logger = LogManager.getLogger(IdpServiceImpl.class);

	@Autowired
	private DefaultIdpSettingsDao defaultIdpSettingsDao;

	@Override
	public List<IdpResponseDTO> getIdps(List<String> loginModes, List<String> consentTypes) {
		logger.info("Service: fetching IDPs for loginModes={}, consentTypes={}",
				loginModes, consentTypes);
		 // Nothing here checks for null or empty filters; whatever the DAO does with such lists
		 // applies directly, and its exceptions propagate to the caller.
		 return defaultIdpSettingsDao.getIdps(loginModes, consentTypes);
	}

}
