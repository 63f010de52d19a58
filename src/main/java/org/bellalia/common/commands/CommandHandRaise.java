/*
 * Carries a single raise flag; the no-argument constructor delegates to the boolean one with true,
 * so a command built without arguments has raise set to true.
 */
package org.bellalia.common.commands;

public class CommandHandRaise extends CommandBase {

	
	private static final long serialVersionUID = 1L;
	
	private boolean raise = false;
	
	public CommandHandRaise(boolean raise) {
		this.raise = raise;
	}

	public boolean isRaise() {
		return raise;
	}

	public void setRaise(boolean raise) {
		this.raise = raise;
	}
	
	public CommandHandRaise() {
		this(true);
	}

	@Override
	public String toString() {
		return "CommandHandRaise [raise=" + raise + "]";
	}
}
