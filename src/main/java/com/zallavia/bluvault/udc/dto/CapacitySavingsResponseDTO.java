package com.zallavia.bluvault.udc.dto;

/**
 * Result of a capacity-savings call to the gateway: HTTP status and message body.
 */
public class CapacitySavingsResponseDTO {
	private String message;
	private int status;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
