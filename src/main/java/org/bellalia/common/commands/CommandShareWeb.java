/*
 * Carries one url string, null after the no-argument constructor and otherwise set by the
 * constructor or setter.
 */
package org.bellalia.common.commands;

public class CommandShareWeb extends CommandBase {

	private static final long serialVersionUID = 1L;
	String url;
	
	public CommandShareWeb(String url) {
		this.url = url;
	}
	
	public CommandShareWeb() {
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
