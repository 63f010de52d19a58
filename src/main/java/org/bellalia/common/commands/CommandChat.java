package org.bellalia.common.commands;

/**
 * A chat line; senderID names the student the teacher relays it for.
 */
public class CommandChat extends CommandBase {
	private static final long serialVersionUID = 1L;

	String message;
	String senderID;

	public CommandChat() {
	}

	public CommandChat(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public String getSenderID() {
		return senderID;
	}

	public void setSenderID(String senderID) {
		this.senderID = senderID;
	}
}
