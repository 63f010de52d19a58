package org.bellalia.common.commands;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the teacher to pass commandBase on to dest (all or the selected students when empty), and
 * to act on it itself when includeTeacher is set.
 */
public class CommandForwardCommand extends CommandBase {
	private static final long serialVersionUID = 1L;

	CommandBase commandBase;
	ArrayList<String> dest;
	boolean includeTeacher;

	public CommandForwardCommand() {
	}

	public CommandForwardCommand(CommandBase commandBase, ArrayList<String> dest, boolean includeTeacher) {
		this.commandBase = commandBase;
		this.dest = dest;
		this.includeTeacher = includeTeacher;
	}

	public CommandBase getCommandBase() {
		return commandBase;
	}

	public List<String> getDest() {
		return dest;
	}

	public boolean isIncludeTeacher() {
		return includeTeacher;
	}
}
