/*
 * Read-only record of a finished restore; only the PST fields have getters, so the event id and
 * device UUID are reached only through the MongoDB mapping.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Finished restore of a device.
 */
@Document
public class RestoreHistory {
	private String pstFileName;
	private boolean pstRestore;
	private ObjectId restoreEventId;
	private String deviceUUID;

	public String getPstFileName() {
		return pstFileName;
	}

	public boolean isPstRestore() {
		return pstRestore;
	}
}
