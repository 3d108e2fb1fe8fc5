/*
 * Wraps a list of mini clouds so it can be carried as one value.
 */
package com.zallavia.paracloud.element;

import java.util.List;

/**
 * List of mini clouds.
 */
public class MiniCloudElementList {
	private List<MiniCloudElement> miniClouds;

	public List<MiniCloudElement> getMiniClouds() {
		return miniClouds;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show here; a null list stays
	 * null.
	 */
	public void setMiniClouds(List<MiniCloudElement> miniClouds) {
		this.miniClouds = miniClouds;
	}
}
