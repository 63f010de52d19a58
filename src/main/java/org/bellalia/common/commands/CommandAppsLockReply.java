/*
 * Carries the student's app list in a serializable command.
 */
package org.bellalia.common.commands;

import java.util.ArrayList;

import org.bellalia.common.model.AppLockData;

/**
 * The student's installed apps, in answer to CommandRefreshAppLockList.
 */
public class CommandAppsLockReply extends CommandBase {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null with the no-argument constructor. getAppLocks returns this same list, not a copy.
	 */
	ArrayList<AppLockData> appLocks;

	public CommandAppsLockReply() {
	}

	public CommandAppsLockReply(ArrayList<AppLockData> appLocks) {
		this.appLocks = appLocks;
	}

	public ArrayList<AppLockData> getAppLocks() {
		return appLocks;
	}
}
