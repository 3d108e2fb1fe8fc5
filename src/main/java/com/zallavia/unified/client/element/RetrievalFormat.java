package com.zallavia.unified.client.element;

/**
 * What a restore or download request asks the gateway for: a restore, an EML, PST exports, a folder or a
 * single small or large item.
 */
public enum RetrievalFormat {
	EML, EML_PST, FOLDER, FOLDER_PST, LARGE_FILE, RESTORE, SEARCH_PST, SMALL_FILE
}
