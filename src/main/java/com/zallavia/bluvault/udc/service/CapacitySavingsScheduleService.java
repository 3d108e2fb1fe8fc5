/*
 * Declares the capacity-savings job operations: one toggles a cloud's existing schedule for a list
 * of products, and the other initiates the job with an on/off toggle.
 */
package com.zallavia.bluvault.udc.service;

import com.zallavia.bluvault.udc.dto.CapacitySavingsResponseDTO;

import java.util.List;

public interface CapacitySavingsScheduleService {

	CapacitySavingsResponseDTO scheduleCapacitySavingsJob(int cloudId, Boolean resumeSchedule, String cloudName, List<String> productType);
	CapacitySavingsResponseDTO initiateCapacitySavingsJob(int cloudId, String cloudName, List<String> productType,
            Boolean toggleCapacitySavings);

}
