package com.zallavia.helper.constant;

/**
 * Constants shared by the helpers.
 */
public final class GeneralHelperConstant {

	/** Separator between the parts of a path on the cloud's file system. */
	public static final String CLOUD_PATH_SEPARATOR = "/";

	private GeneralHelperConstant() {
	}
}
