/*
 * Carries three results together: search index entries, shared file names and shared device paths.
 * Each list is kept by reference exactly as given, and plain getters and setters read or replace
 * it.
 */
package com.zallavia.bluvault.udc.dto;

import com.zallavia.pcbd.domain.SearchIndex;

import java.util.List;

public class ShareAndSearchDLTO {

	private List<SearchIndex> searchIndexs = null;
	private List<String> sharedFileNames = null;
	private List<String> sharedDevicePaths = null;
	
	/**
	 * The only constructor takes all three lists. None is checked, so any of them may be null, and
	 * the matching getter then returns null.
	 */
	public ShareAndSearchDLTO(List<SearchIndex> searchIndexs,List<String> sharedFileNames,List<String>sharedDevicePaths) {
		this.searchIndexs = searchIndexs;
		this.sharedFileNames = sharedFileNames;
		this.sharedDevicePaths = sharedDevicePaths;
	}
	
	public List<SearchIndex> getSearchIndexs() {
		return searchIndexs;
	}
	public void setSearchIndexs(List<SearchIndex> searchIndexs) {
		this.searchIndexs = searchIndexs;
	}
	public List<String> getSharedFileNames() {
		return sharedFileNames;
	}
	public void setSharedFileNames(List<String> sharedFileNames) {
		this.sharedFileNames = sharedFileNames;
	}
	public List<String> getSharedDevicePaths() {
		return sharedDevicePaths;
	}
	public void setSharedDevicePaths(List<String> sharedDevicePaths) {
		this.sharedDevicePaths = sharedDevicePaths;
	}
}
