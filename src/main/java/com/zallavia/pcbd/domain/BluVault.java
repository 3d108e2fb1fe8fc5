package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * BluVault storage mapping sent to devices with their sync and backup policies.
 */
@Document
public class BluVault {
}
