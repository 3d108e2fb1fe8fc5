package com.zallavia.paracloud.element;

import java.util.List;

public class GraphGroupDeltaPageTO {
	private List<GraphGroupDeltaItemTO> itemList;

	public List<GraphGroupDeltaItemTO> getItemList() {
		return itemList;
	}
}
