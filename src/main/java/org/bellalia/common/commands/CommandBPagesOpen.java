package org.bellalia.common.commands;

/**
 * Opens the branded pages on the student.
 */
public class CommandBPagesOpen extends CommandBase {
	private static final long serialVersionUID = 1L;
}
