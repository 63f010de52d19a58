package org.bellalia.common.commands;

/**
 * I'm sending and Wake On Lan to this machine.
 * 
 */
public class CommandWol extends CommandBase {
	/**
	 * Has no fields of its own; the class type alone carries the request.
	 */
	private static final long serialVersionUID = 1L;
}
