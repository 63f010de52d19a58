package org.bellalia.common.commands;

/**
 * A message the teacher shows in a message box on the student.
 */
public class CommandSendMessage extends CommandBase {
	private static final long serialVersionUID = 1L;

	String message;

	public CommandSendMessage() {
	}

	public CommandSendMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
