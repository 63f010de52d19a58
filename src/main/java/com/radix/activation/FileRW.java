package com.radix.activation;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Keeps the activation state in files of one folder.
 */
public class FileRW {
	protected final File dir;

	public FileRW(String dir) {
		this.dir = new File(dir);
	}

	/** The file's text, or null where there is none. */
	public String read(String name) throws IOException {
		File file = new File(dir, name);
		return file.isFile() ? FileUtils.readFileToString(file, "UTF-8") : null;
	}

	public void write(String name, String text) throws IOException {
		FileUtils.writeStringToFile(new File(dir, name), text, "UTF-8");
	}
}
