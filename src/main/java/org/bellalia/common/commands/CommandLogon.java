/*
 * Declares a command type with no fields besides serialVersionUID.
 */
package org.bellalia.common.commands;

public class CommandLogon extends CommandBase {
	private static final long serialVersionUID = 1L;
}
