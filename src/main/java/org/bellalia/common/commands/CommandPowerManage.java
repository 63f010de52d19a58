/*
 * The three COMMAND_ constants are candidate values for command, but the constructor accepts any
 * string; force, timeout and message_shutdown are public fields that default to false, zero and
 * null.
 */
package org.bellalia.common.commands;

public class CommandPowerManage extends CommandBase{

    private static final long serialVersionUID = 1L;
    public static final String COMMAND_LOGOFF = "COMMAND_LOGOFF";
    public static final String COMMAND_REBOOT = "COMMAND_REBOOT";
    public static final String COMMAND_SHUTDOWN = "COMMAND_SHUTDOWN";
    public boolean force;

    public CommandPowerManage() {
    }
    
    public CommandPowerManage(String command) {
        this.command = command;
    }
    
    public int timeout;
    public String message_shutdown;
    public String command;
}
