package org.bellalia.common.commands;

/**
 * Opens a shared web session at baseUrl and runs func(args) in its page.
 */
public class CommandSWebStartSession extends CommandBase {
	private static final long serialVersionUID = 1L;

	String baseUrl;
	String func;
	String[] args;

	public CommandSWebStartSession() {
	}

	public CommandSWebStartSession(String baseUrl, String func, String[] args) {
		this.baseUrl = baseUrl;
		this.func = func;
		this.args = args;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getFunc() {
		return func;
	}

	public String[] getArgs() {
		return args;
	}
}
