package org.bellalia.common.commands;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets a command expose its data as streams, read whole or by path and written by path, and report
 * the total size.
 */
public interface StreamCommand {

	/**
	 * Stream back the current entire input stream
	 * 
	 * @throws IOException
	 */
	InputStream getInputStream() throws IOException;

	/** trying to abstract the stream mechanism */
	InputStream getInputStream(String path) throws IOException;
	
	/**
	 * Used when we send a stream to the other side.
	 * 
	 * @throws IOException 
	 */
	OutputStream getOutputStream(String path) throws IOException;

	/**
	 * the size of the stream.
	 */
	long getStreamSize();
}
