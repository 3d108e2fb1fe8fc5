/*
 * Holds one sync policy's settings: its name, a refresh value, a filter type, a search algorithm
 * name, a device limit and a file size threshold.
 */
package com.zallavia.paracloud.element;

/**
 * A sync policy.
 */
public class SyncPolicyElement {

	private String policyName;

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	/**
	 * The refresh value is a string, and this class never parses it.
	 */
	private String policyRefresh;

	public String getPolicyRefresh() {
		return policyRefresh;
	}

	public void setPolicyRefresh(String policyRefresh) {
		this.policyRefresh = policyRefresh;
	}

	/**
	 * A primitive int, so a policy whose limit is never set reads as 0.
	 */
	private int noOfDevicesAllowed;

	public int getNoOfDevicesAllowed() {
		return noOfDevicesAllowed;
	}

	public void setNoOfDevicesAllowed(int noOfDevicesAllowed) {
		this.noOfDevicesAllowed = noOfDevicesAllowed;
	}

	/**
	 * A long that reads as 0 when never set; no unit is defined here.
	 */
	private long fileChunkableSize;

	public long getFileChunkableSize() {
		return fileChunkableSize;
	}

	public void setFileChunkableSize(long fileChunkableSize) {
		this.fileChunkableSize = fileChunkableSize;
	}

	private String filterType;

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	private String searchAlgoForPg;

	public String getSearchAlgoForPg() {
		return searchAlgoForPg;
	}

	public void setSearchAlgoForPg(String searchAlgoForPg) {
		this.searchAlgoForPg = searchAlgoForPg;
	}
}
