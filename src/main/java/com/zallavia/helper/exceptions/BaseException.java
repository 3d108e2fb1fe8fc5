package com.zallavia.helper.exceptions;

/**
 * Failure of a request with a message and, when known, the HTTP status to answer with (0 when
 * none was given).
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int errorStatus;

	public BaseException(String message) {
		this(message, 0);
	}

	public BaseException(String message, int errorStatus) {
		super(message);
		this.errorStatus = errorStatus;
	}

	public int getErrorStatus() {
		return errorStatus;
	}

	/** The status as text for error answers, or null when no status was given. */
	public String getErrorCode() {
		return errorStatus > 0 ? String.valueOf(errorStatus) : null;
	}
}
