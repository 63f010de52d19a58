/*
 * Reads a stream line by line on its own thread until it ends, logging each line prefixed with the
 * name at the given level; start() must be called before any reading happens.
 */
package org.bellalia.commons.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamGobbler extends Thread {
	static Logger log = LoggerFactory.getLogger(StreamGobbler.class);

	InputStream is;
	private final String level;
	String name;

	public StreamGobbler(String level, InputStream is, String name) {
		this.level = level;
		this.is = is;
		this.name = name;
	}

	@Override
	public void run() {
		try {
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			// A level other than info, error, warn or debug still drains the stream but logs
			// nothing.
			while ((line = br.readLine()) != null) {
				if (level.equalsIgnoreCase("info")) {
					log.info(name + " " + line);
				} else if (level.equalsIgnoreCase("error")) {
					log.error(name + " " + line);
				} else if (level.equalsIgnoreCase("warn")) {
					log.warn(name + " " + line);
				} else if (level.equalsIgnoreCase("debug")) {
					log.debug(name + " " + line);
				}
			}
		} catch (IOException ioe) {
			// A read error ends the thread after printing the trace.
			ioe.printStackTrace();
		}
	}
}
