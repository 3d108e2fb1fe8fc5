package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Gmail settings of a cloud.
 */
@Document
public class GmailProperties {
}
