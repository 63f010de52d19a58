package org.bellalia.common.commands;

/**
 * Blocks (block true) or frees the student's network.
 */
public class CommandBlockNetwork extends CommandBase {
	private static final long serialVersionUID = 1L;

	boolean block;

	public CommandBlockNetwork() {
	}

	public CommandBlockNetwork(boolean block) {
		this.block = block;
	}

	public boolean isBlock() {
		return block;
	}
}
