package org.bellalia.common.commands;

public class CommandSyncedVideo extends CommandBase {
	private static final long serialVersionUID = 1L;
	
	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	/**
	 * Null until setParams is called; no constructor sets it.
	 */
	String params;
}
