package com.zallavia.helper.utils;

import com.zallavia.paracloud.element.IdentityProviderSettingsElement;

/**
 * Lists, as audit text, the fields of the identity provider settings that differ between the stored and the new copy.
 */
public class AAdCredentialsElementDiffFinder {

	/** The changed fields, e.g. name "old" => "new", joined by ", "; empty when nothing changed. */
	public String findDiff(IdentityProviderSettingsElement oldElement, IdentityProviderSettingsElement newElement) {
		return ObjectDiffFinder.describeChanges(oldElement, newElement);
	}
}
