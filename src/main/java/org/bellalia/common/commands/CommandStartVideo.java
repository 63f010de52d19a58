/*
 * Carries a url, a host, an int rotation and a public params string that starts empty; url is
 * package-visible with accessors, while host and rotationInt are public fields.
 */
package org.bellalia.common.commands;

public class CommandStartVideo extends CommandBase {

	private static final long serialVersionUID = 1L;
	public String params = "";

	public CommandStartVideo() {
	}
	String url;
	public String host;
	public int rotationInt;

	public CommandStartVideo(String url, String host, int rotationInt) {
		this.url = url;
		this.host = host;
		this.rotationInt = rotationInt;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return "CommandStartVideo [url=" + url + "]";
	}
}
