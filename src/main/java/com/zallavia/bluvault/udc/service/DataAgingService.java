/*
 * Deletes user and device details for a cloud as described by a DeleteDto.
 */
package com.zallavia.bluvault.udc.service;

import com.zallavia.bluvault.udc.dto.DeleteDto;

public interface DataAgingService {

	void deleteDetailsFromUserAndDevice(int cloudId, DeleteDto deleteDto);

}
