/*
 * Carries a filename and an arguments string through accessors, plus a public params string that
 * starts empty.
 */
package org.bellalia.common.commands;

public class CommandRunCommand extends CommandBase
{
	
	public CommandRunCommand(String filename, String arguments) {
		this.filename = filename;
		this.arguments = arguments;
	}

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	private String filename;
	private String arguments;
	public String params = "";
	private static final long serialVersionUID = 1L;
	/**
	 * WINDOW_STATE_KEY and WINDOW_STATE_MAXIMIZE are string constants declared here; nothing in
	 * this class reads them.
	 */
	public static final String WINDOW_STATE_KEY = "window_state";
	public static final String WINDOW_STATE_MAXIMIZE = "window_state_maximaize";

	public CommandRunCommand() {
	}
	
	public String getArguments()
	{
		return this.arguments;
	}

	public void setArguments(String arguments)
	{
		this.arguments = arguments;
	}

}
