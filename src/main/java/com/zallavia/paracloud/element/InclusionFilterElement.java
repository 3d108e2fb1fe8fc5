package com.zallavia.paracloud.element;

public class InclusionFilterElement {
	private String filterName;
	private String filterType;
	private String filters;

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public void setFilters(String filters) {
		this.filters = filters;
	}
}
