/*
 * Holds one inclusion filter as three strings, its name, its type and the filter text, each stored
 * and returned as given with no check or parsing.
 */
package com.zallavia.paracloud.element;

/**
 * A file inclusion filter of a policy.
 */
public class InclusionFilterElement {
	private String filterName;
	private String filterType;
	/**
	 * All the filters are kept in one string; this class neither splits it nor checks its form.
	 */
	private String filters;

	public String getFilterName() {
		return filterName;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public String getFilters() {
		return filters;
	}

	public void setFilters(String filters) {
		this.filters = filters;
	}
}
