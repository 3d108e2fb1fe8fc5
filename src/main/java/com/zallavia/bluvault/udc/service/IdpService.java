/*
 * Declares a lookup of identity providers filtered by login modes and consent types.
 */
package com.zallavia.bluvault.udc.service;

import com.zallavia.pcbd.domain.IdpResponseDTO;

import java.util.List;

public interface IdpService {
	
	public  List<IdpResponseDTO> getIdps(List<String> loginModes, List<String> consentTypes);

}
