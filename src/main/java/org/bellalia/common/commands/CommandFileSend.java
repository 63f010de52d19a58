package org.bellalia.common.commands;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Sends a file from srcPath (under the sender's srcBaseDir) to destPath on the other side. With
 * withMd5 the other side answers "already there" when it holds the same file.
 */
public class CommandFileSend extends CommandFileTransfer {
	private static final long serialVersionUID = 1L;

	/** The id of the sender. */
	public String from;

	public CommandFileSend() {
	}

	public CommandFileSend(String srcPath, String destPath, String srcBaseDir, boolean withMd5) {
		super(srcPath, destPath);
		getSourceFullPath(srcBaseDir);
		calcSize();
		if (withMd5) {
			try {
				calcMd5sum();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
