package org.bellalia.common;

/**
 * A line of the chat history; mine marks what this side wrote.
 */
public class ChatMessage {
	String message;
	boolean mine;
	boolean statusMessage;

	public ChatMessage(String message, boolean mine) {
		this.message = message;
		this.mine = mine;
	}

	public String getMessage() {
		return message;
	}

	public boolean isMine() {
		return mine;
	}

	public boolean isStatusMessage() {
		return statusMessage;
	}
}
