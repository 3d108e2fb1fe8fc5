package com.zallavia.unified.client.element;

public enum RetrievalFormat {
	EML, EML_PST, FOLDER, FOLDER_PST, LARGE_FILE, RESTORE, SEARCH_PST, SMALL_FILE
}
