/*
 * Binds one group entry of a Graph delta page through Jackson, skipping any JSON keys it does not
 * declare.
 */
package com.zallavia.paracloud.element;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A group of a Microsoft Graph group delta page, with its changed members.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphGroupDeltaItemTO {
	private String displayName;
	@JsonProperty("members@delta")
	private List<GroupDeltaUserItemTO> members;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public List<GroupDeltaUserItemTO> getMembers() {
		return members;
	}

	public void setMembers(List<GroupDeltaUserItemTO> members) {
		this.members = members;
	}
}
