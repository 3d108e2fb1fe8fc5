package com.zallavia.paracloud.element;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A member of a group in a Microsoft Graph group delta page; removed when Graph marks it so.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupDeltaUserItemTO {
	private String id;
	private boolean removed;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isRemoved() {
		return removed;
	}

	/** Graph marks a removed member with an "@removed" object; its presence is what counts. */
	@JsonProperty("@removed")
	public void setRemoved(Object removedMarker) {
		this.removed = removedMarker != null;
	}
}
