package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Google account left out of backup.
 */
@Document
public class GmailBlackListUser {
}
