package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Properties of the lite version of the product for a cloud.
 */
@Document
public class LiteVersion {
}
