/*
 * A command type that adds nothing beyond its serialVersionUID.
 */
package org.bellalia.common.commands;

public class CommandLock extends CommandBase {
	private static final long serialVersionUID = 1L;
}
