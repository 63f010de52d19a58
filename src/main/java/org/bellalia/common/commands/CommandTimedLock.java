/*
 * Data-only command pairing a seconds count with a CommandSilence; the constructors and setters
 * just store values, nothing checks that seconds is positive, and the one-argument constructor
 * leaves commandSilence null.
 */
package org.bellalia.common.commands;

public class CommandTimedLock extends CommandBase {
	private static final long serialVersionUID = 1L;
	int seconds;
	CommandSilence commandSilence;
	public CommandTimedLock() {
	}
	public CommandTimedLock(CommandSilence commandSilence, int seconds) {
		this.commandSilence = commandSilence;
		this.seconds = seconds;
	}
	public CommandSilence getCommandSilence() {
		return commandSilence;
	}
	public void setCommandSilence(CommandSilence commandSilence) {
		this.commandSilence = commandSilence;
	}
	public int getSeconds() {
		return seconds;
	}
	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}
	public CommandTimedLock(int seconds) {
		this.seconds = seconds;
	}
}
