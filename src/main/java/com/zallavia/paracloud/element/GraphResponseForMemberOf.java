package com.zallavia.paracloud.element;

import java.util.List;

public class GraphResponseForMemberOf {
	private List<GraphGroupInfo> groupInfo;
	private String nextLink;

	public List<GraphGroupInfo> getGroupInfo() {
		return groupInfo;
	}

	public String getNextLink() {
		return nextLink;
	}
}
