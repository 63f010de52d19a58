/*
 * Declares a command type that adds no fields beyond serialVersionUID.
 */
package org.bellalia.common.commands;

public class CommandRefreshAppLockList extends CommandBase {

	private static final long serialVersionUID = 1L;

    public CommandRefreshAppLockList() {
    }
}
