/*
 * Records one attempt in MongoDB, keyed by its own ObjectId and pointing at a batch through the
 * batchId text.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One attempt of a backup batch, linked to its batch by batchId.
 */
@Document
public class BackupAttempt {
	/**
	 * A String, while BackupBatch keys on an ObjectId, so matching the two needs a conversion such
	 * as ObjectId.toHexString(), which gives the 24-character hex form.
	 */
	private String batchId;
	private long batchStartTimestamp;
	private String errorCode;
	/**
	 * Null until the first save; Spring Data then generates an ObjectId and writes it back to this
	 * field.
	 */
	@Id
	private ObjectId id;
	private String status;

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public long getBatchStartTimestamp() {
		return batchStartTimestamp;
	}

	public void setBatchStartTimestamp(long batchStartTimestamp) {
		this.batchStartTimestamp = batchStartTimestamp;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
