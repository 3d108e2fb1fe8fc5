package com.zallavia.helper.utils;

import com.zallavia.paracloud.element.MiniCloudElement;

/**
 * Lists, as audit text, the fields of the mini cloud that differ between the stored and the new copy.
 */
public class MCDiffFinder {

	/** The changed fields, e.g. name "old" => "new", joined by ", "; empty when nothing changed. */
	public String findDiff(MiniCloudElement oldElement, MiniCloudElement newElement) {
		return ObjectDiffFinder.describeChanges(oldElement, newElement);
	}
}
