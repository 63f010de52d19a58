/*
 * Carries one params string, null until setParams is called; the class declares no constructors,
 * so only the default one exists.
 */
package org.bellalia.common.commands;

public class CommandSyncedVideo extends CommandBase {
	private static final long serialVersionUID = 1L;
	
	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	String params;
}
