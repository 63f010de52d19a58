package org.bellalia.common.commands;

/**
 * I am asking for a back stream 
 * 
 */
public class StreamerCommand extends CommandBase {
	/**
	 * Has no fields of its own; the class type alone is the request.
	 */
	private static final long serialVersionUID = 1L;
}
