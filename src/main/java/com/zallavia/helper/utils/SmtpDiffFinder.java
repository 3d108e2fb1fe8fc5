package com.zallavia.helper.utils;

import com.zallavia.paracloud.element.SmtpElement;

/**
 * Lists, as audit text, the fields of the SMTP settings that differ between the stored and the new copy.
 */
public class SmtpDiffFinder {

	/** The changed fields, e.g. name "old" => "new", joined by ", "; empty when nothing changed. */
	public String findDiff(SmtpElement oldElement, SmtpElement newElement) {
		return ObjectDiffFinder.describeChanges(oldElement, newElement);
	}
}
