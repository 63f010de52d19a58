/*
 * Carries one start flag, false after the no-argument constructor and otherwise chosen by the
 * boolean constructor or setStart; toString shows that flag.
 */
package org.bellalia.common.commands;

public class CommandStartVncServer extends CommandBase {

	private static final long serialVersionUID = 1L;

	public boolean isStart() {
		return start;
	}

	public void setStart(boolean start) {
		this.start = start;
	}

	boolean start;

	public CommandStartVncServer(boolean start) {
		this.start = start;
	}
	
	public CommandStartVncServer() {
	}
	
	@Override
	public String toString() {
		return "CommandStartVncServer [start=" + start + "]";
	}

	
}
