package com.zallavia.pcbd.domain;

/**
 * Script a backup policy runs on the device, with its type and arguments.
 */
public class CalloutScript {
	private String scriptArgs;
	private String scriptName;
	private String scriptType;

	public String getScriptArgs() {
		return scriptArgs;
	}

	public String getScriptName() {
		return scriptName;
	}

	public String getScriptType() {
		return scriptType;
	}
}
