/*
 * Carries one long baseTime, zero after the no-argument constructor and otherwise set by the
 * constructor or setter.
 */
package org.bellalia.common.commands;

public class CommandPlayerRestart extends CommandBase {

	private static final long serialVersionUID = 1L;
	long baseTime;
	public CommandPlayerRestart() {
	}
	public long getBaseTime() {
		return baseTime;
	}
	public void setBaseTime(long baseTime) {
		this.baseTime = baseTime;
	}
	public CommandPlayerRestart(long baseTime) {
		this.baseTime = baseTime;
	}
}
