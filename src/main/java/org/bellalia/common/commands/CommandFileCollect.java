package org.bellalia.common.commands;

/**
 * Asks the other side for its file at srcPath, to be written here at destPath.
 */
public class CommandFileCollect extends CommandFileTransfer {
	private static final long serialVersionUID = 1L;

	public CommandFileCollect() {
	}

	public CommandFileCollect(String srcPath, String destPath) {
		super(srcPath, destPath);
	}
}
