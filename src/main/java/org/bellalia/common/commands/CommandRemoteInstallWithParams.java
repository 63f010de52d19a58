/*
 * Adds a CommandRunCommand to the inherited ApkPath.
 */
package org.bellalia.common.commands;

public class CommandRemoteInstallWithParams extends CommandRemoteInstall{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Leaves ApkPath null; only the command is set.
	 */
	public CommandRemoteInstallWithParams(CommandRunCommand command) {
		commandRunCommand = command;
	}
	
	 CommandRunCommand commandRunCommand;
	 
	public CommandRunCommand getCommandRunCommand() {
		return commandRunCommand;
	}
	public void setCommandRunCommand(CommandRunCommand commandRunCommand) {
		this.commandRunCommand = commandRunCommand;
	}
	
	/**
	 * Sets ApkPath directly and pairs it with a blank CommandRunCommand, so getCommandRunCommand
	 * returns a non-null command after this constructor.
	 */
	public CommandRemoteInstallWithParams(String apkPath) {
		ApkPath = apkPath;
		commandRunCommand = new CommandRunCommand();
	}
	
}
