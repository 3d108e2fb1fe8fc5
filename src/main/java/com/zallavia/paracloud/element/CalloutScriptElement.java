package com.zallavia.paracloud.element;

public class CalloutScriptElement {
	private String scriptArgs;
	private String scriptName;
	private String scriptType;

	public void setScriptArgs(String scriptArgs) {
		this.scriptArgs = scriptArgs;
	}

	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}

	public void setScriptType(String scriptType) {
		this.scriptType = scriptType;
	}
}
