package org.bellalia.common.commands;

/**
 * I'm sending and Wake On Lan to this machine.
 * 
 */
public class CommandWol extends CommandBase {
	private static final long serialVersionUID = 1L;
}
