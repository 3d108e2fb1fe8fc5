/*
 * Three strings describing a callout script, set and read back unchanged with no checks.
 * scriptArgs is one String, not a list, so splitting it into separate arguments is left to the
 * reader. All three fields start as null.
 */
package com.zallavia.paracloud.element;

/**
 * A callout script of a backup policy: name, type and arguments.
 */
public class CalloutScriptElement {
	private String scriptArgs;
	private String scriptName;
	private String scriptType;

	public String getScriptArgs() {
		return scriptArgs;
	}

	public void setScriptArgs(String scriptArgs) {
		this.scriptArgs = scriptArgs;
	}

	public String getScriptName() {
		return scriptName;
	}

	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}

	public String getScriptType() {
		return scriptType;
	}

	public void setScriptType(String scriptType) {
		this.scriptType = scriptType;
	}
}
