/*
 * No accessors, so only the MongoDB mapping reads or writes these; restoreEventId has the type of
 * RestoreEvents' id.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Progress of a running restore.
 */
@Document
public class RestoreProgressEvents {
	private String deviceUUID;
	private ObjectId restoreEventId;
	private String batchId;
}
