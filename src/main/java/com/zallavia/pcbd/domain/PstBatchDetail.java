package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Item of a PST export batch.
 */
@Document
public class PstBatchDetail {
}
