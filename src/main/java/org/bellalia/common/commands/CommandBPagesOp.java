package org.bellalia.common.commands;

/**
 * Moves the branded pages: op is HOME, PREV, NEXT or GOTO (to page gotoVal).
 */
public class CommandBPagesOp extends CommandBase {
	private static final long serialVersionUID = 1L;

	public String op;
	public int gotoVal;
}
