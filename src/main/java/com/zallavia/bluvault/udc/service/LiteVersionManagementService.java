/*
 * Declares a single per-cloud lookup that returns the LiteVersion properties for a cloud id.
 */
package com.zallavia.bluvault.udc.service;

import com.zallavia.pcbd.domain.LiteVersion;

public interface LiteVersionManagementService {

	public LiteVersion getLiteVersionProperties(int cloudId);

}
