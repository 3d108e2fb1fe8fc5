package com.zallavia.paracloud.element;

import java.util.List;

public class GraphGroupDeltaItemTO {
	private String displayName;
	private List<GroupDeltaUserItemTO> members;

	public String getDisplayName() {
		return displayName;
	}

	public List<GroupDeltaUserItemTO> getMembers() {
		return members;
	}
}
