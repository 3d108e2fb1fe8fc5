package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Progress of a running restore.
 */
@Document
public class RestoreProgressEvents {
}
