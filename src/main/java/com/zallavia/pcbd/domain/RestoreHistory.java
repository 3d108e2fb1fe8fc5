package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Finished restore of a device.
 */
@Document
public class RestoreHistory {
	private String pstFileName;
	private boolean pstRestore;

	public String getPstFileName() {
		return pstFileName;
	}

	public boolean isPstRestore() {
		return pstRestore;
	}
}
