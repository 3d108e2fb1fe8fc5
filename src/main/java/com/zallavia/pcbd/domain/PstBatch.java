package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Batch of a PST export.
 */
@Document
public class PstBatch {
}
