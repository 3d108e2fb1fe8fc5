package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Mail backup job of a device.
 */
@Document
public class MailBackupBatch {
}
