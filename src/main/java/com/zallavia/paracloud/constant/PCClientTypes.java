package com.zallavia.paracloud.constant;

/**
 * Kinds of client that sign in and register devices, with the number stored on their tokens.
 * The endpoint agent is type 1, the web portal 2 and the command line client 3.
 */
public enum PCClientTypes {

	AGENT(1, "agent"), PORTAL(2, "portal"), COMMAND_LINE(3, "command line");

	private final int clientType;
	private final String clientName;

	PCClientTypes(int clientType, String clientName) {
		this.clientType = clientType;
		this.clientName = clientName;
	}

	/**
	 * Number of the client named by a clientType header: a client name ("portal", "command line",
	 * "command_line", "agent", in any case) or the number itself. Anything else is the agent, as a
	 * missing header is.
	 */
	public static int getClientType(String client) {
		if (client == null) {
			return AGENT.clientType;
		}
		String value = client.trim();
		for (PCClientTypes type : values()) {
			if (type.clientName.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)
					|| String.valueOf(type.clientType).equals(value)) {
				return type.clientType;
			}
		}
		return AGENT.clientType;
	}
}
