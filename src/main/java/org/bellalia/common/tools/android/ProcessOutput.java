package org.bellalia.common.tools.android;

/**
 * What a finished shell command printed, and its exit code.
 */
public class ProcessOutput {
	public int exitCode;
	public String stdout = "";
	public String stderr = "";
}
