package com.zallavia.helper.exceptions;

/**
 * Thrown when a user cannot be added because the cloud's licence allows no more users; answered
 * with status 417, as a licence limit is.
 */
public class UserLimitReachedException extends BaseException {

	private static final long serialVersionUID = 1L;

	private static final int LIMIT_EXCEEDED = 417;

	public UserLimitReachedException(String message) {
		super(message, LIMIT_EXCEEDED);
	}
}
