package org.bellalia.common.commands;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Base of every command teacher and student exchange, Java-serialized over TCP or as JSON over
 * UDP. properties stays null until a sender adds something to it.
 */
public class CommandBase implements Serializable {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("rawtypes")
	public HashMap properties;

	public CommandBase() {
	}

	/**
	 * Called after the command was read from JSON, to rebuild what JSON does not carry.
	 */
	public void postJsonDeserialize() throws IOException {
	}
}
