package com.zallavia.helper.element;

/**
 * Error answer of a request: a response code and a message. The controllers fill in a new
 * instance for each error before adding it to the model.
 */
public class ErrorElement {

	private String responseCode;
	private String message;

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
