/*
 * Read-only revision record. Its consolidatedImage is stored inline in the revision document, so
 * it holds the image fields as they were when the revision was saved.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Revision of a synced file, pointing at its consolidated image.
 */
@Document
public class FileRevision {
	private ConsolidatedImage consolidatedImage;
	private long size;
	private String userName;
	private String fSPath;

	public ConsolidatedImage getConsolidatedImage() {
		return consolidatedImage;
	}

	public long getSize() {
		return size;
	}

	public String getUserName() {
		return userName;
	}

	public String getfSPath() {
		return fSPath;
	}
}
