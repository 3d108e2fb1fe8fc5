package com.zallavia.bluvault.udc.dto;

public class CapacitySavingsResponseDTO {
	private String message;
	private String status;

	public void setMessage(String message) {
		this.message = message;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
