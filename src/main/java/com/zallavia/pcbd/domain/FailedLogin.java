package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Record of a failed login attempt.
 */
@Document
public class FailedLogin {
}
