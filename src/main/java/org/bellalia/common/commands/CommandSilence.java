/*
 * Carries silenceNow, hidesysBar and silenceText. Each constructor sets a longer prefix of these
 * three. Any value not given keeps its default, so hidesysBar stays true and silenceText stays
 * empty.
 */
package org.bellalia.common.commands;

public class CommandSilence extends CommandBase {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Defaults to true, so a command built with no arguments or with one boolean has hidesysBar
	 * set.
	 */
	boolean hidesysBar = true;
	String silenceText = "";
	
	
	public CommandSilence() {
	}
	
	public CommandSilence(boolean silenceNow) {
		this.silenceNow = silenceNow;
	}
	
	public CommandSilence(boolean silenceNow, boolean hidesysBar) {
		this.silenceNow = silenceNow;
		this.hidesysBar = hidesysBar;
	}

	public CommandSilence(boolean silenceNow,
			boolean hidesysBar, String silenceText) {
		this.silenceNow = silenceNow;
		this.hidesysBar = hidesysBar;
		this.silenceText = silenceText;
	}

	public String getSilenceText() {
		return silenceText;
	}

	public void setSilenceText(String silenceText) {
		this.silenceText = silenceText;
	}

	public boolean isHidesysBar() {
		return hidesysBar;
	}

	public void setHidesysBar(boolean hidesysBar) {
		this.hidesysBar = hidesysBar;
	}

	public boolean isSilenceNow() {
		return silenceNow;
	}

	public void setSilenceNow(boolean silenceNow) {
		this.silenceNow = silenceNow;
	}
	
	boolean silenceNow;

	/**
	 * Reports only silenceNow; hidesysBar and silenceText are left out.
	 */
	@Override
	public String toString() {
		return "CommandSilence [silenceNow=" + silenceNow + "]";
	}
}
