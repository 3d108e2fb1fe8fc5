/*
 * Binds one delta page through Jackson, keeping only the group list and ignoring every other key.
 */
package com.zallavia.paracloud.element;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One page of a Microsoft Graph group delta response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphGroupDeltaPageTO {
	/**
	 * Graph puts the entries under value, mapped here to itemList; a page without that key leaves
	 * the list null.
	 */
	@JsonProperty("value")
	private List<GraphGroupDeltaItemTO> itemList;

	public List<GraphGroupDeltaItemTO> getItemList() {
		return itemList;
	}

	public void setItemList(List<GraphGroupDeltaItemTO> itemList) {
		this.itemList = itemList;
	}
}
