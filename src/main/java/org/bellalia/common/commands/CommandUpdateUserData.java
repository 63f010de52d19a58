/*
 * Command carrying one UserData object as its payload; the no-argument constructor leaves userData
 * null, and there is no setter.
 */
package org.bellalia.common.commands;

import org.bellalia.common.UserData;

/**
 * The student's changed profile (name, photo).
 */
public class CommandUpdateUserData extends CommandBase {
	private static final long serialVersionUID = 1L;

	UserData userData;

	public CommandUpdateUserData() {
	}

	public CommandUpdateUserData(UserData userData) {
		this.userData = userData;
	}

	public UserData getUserData() {
		return userData;
	}
}
