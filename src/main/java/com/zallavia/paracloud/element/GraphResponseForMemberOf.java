package com.zallavia.paracloud.element;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A page of a Microsoft Graph memberOf response: the groups and the link to the next page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphResponseForMemberOf {
	@JsonProperty("value")
	private List<GraphGroupInfo> groupInfo;
	@JsonProperty("@odata.nextLink")
	private String nextLink;

	public List<GraphGroupInfo> getGroupInfo() {
		return groupInfo;
	}

	public void setGroupInfo(List<GraphGroupInfo> groupInfo) {
		this.groupInfo = groupInfo;
	}

	public String getNextLink() {
		return nextLink;
	}

	public void setNextLink(String nextLink) {
		this.nextLink = nextLink;
	}
}
