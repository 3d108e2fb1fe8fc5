package com.zallavia.unified.client.exception;

/**
 * A call to the API gateway that failed: the HTTP status it answered with (0 when there was no answer),
 * the error code from its answer, and the message.
 */
public class UnifiedParacloudException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int statusCode;
	private final String errorCode;

	public UnifiedParacloudException(int statusCode, String errorCode, String message, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
		this.errorCode = errorCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
