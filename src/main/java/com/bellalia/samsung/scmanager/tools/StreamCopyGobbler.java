/*
 * Background thread that copies bytes once between a stream and a file path, with the direction
 * set by the constructor used to build it: either an input stream is written into the file, or the
 * file is read into an output stream. Copy errors are logged and not rethrown, so callers only see
 * the thread finish.
 */
package com.bellalia.samsung.scmanager.tools;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamCopyGobbler extends Thread{
	InputStream is;
	String file;
    private OutputStream outputStream;
    static Logger log = LoggerFactory.getLogger(StreamCopyGobbler.class);

    /**
     * Direction: stream into the file at the given path, which FileOutputStream creates or
     * overwrites.
     */
    public StreamCopyGobbler(InputStream is, String file) {
		this.is= is;
		this.file= file;
	}

    /**
     * Direction: the file's contents into the given stream.
     */
    public StreamCopyGobbler(OutputStream outputStream, String file) {
        this.outputStream= outputStream;
        this.file= file;
    }

	public void run(){
		try {
            // outputStream is set only by the second constructor, so this null check selects the
            // direction.
            if (outputStream!=null) {
                IOUtils.copy(new FileInputStream(file), outputStream);
            } else {
                IOUtils.copy(is, new FileOutputStream(file));
            }
		} catch (Exception e) {
			log.error("",e);
		}
	}

}
