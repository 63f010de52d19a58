/*
 * Carries one int level. The no-argument constructor leaves it at 0.
 */
package org.bellalia.common.commands;

/**
 * The student's battery level, in percent.
 */
public class CommandBatteryChange extends CommandBase {
	private static final long serialVersionUID = 1L;

	int level;

	public CommandBatteryChange() {
	}

	public CommandBatteryChange(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}
}
