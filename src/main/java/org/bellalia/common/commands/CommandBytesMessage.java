package org.bellalia.common.commands;

/**
 * A large message sent as a stream over the side channel; it is always written anew.
 */
public class CommandBytesMessage extends CommandFileTransfer {
	private static final long serialVersionUID = 1L;
}
