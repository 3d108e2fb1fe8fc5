package com.zallavia.bluvault.udc.service;

import com.zallavia.paracloud.element.SIEMCredentialElement;
import com.zallavia.pcbd.domain.SIEMCredentials;

/**
 * @category This interface used to maintain 
 * SIEM credential properties   
 */
public interface SIEMSettingsService {  

	public void saveSIEMCredentials(int cloudId, SIEMCredentials siemCredentials);

	public SIEMCredentialElement getSIEMCredentials();

	boolean deleteSIEMCredentialsFromDB(String id);
}
