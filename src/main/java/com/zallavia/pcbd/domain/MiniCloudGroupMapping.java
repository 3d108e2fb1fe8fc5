package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A group given access to a mini cloud.
 */
@Document
public class MiniCloudGroupMapping {
	private Group group;
	private MiniCloud miniCloud;

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public void setMiniCloud(MiniCloud miniCloud) {
		this.miniCloud = miniCloud;
	}
}
