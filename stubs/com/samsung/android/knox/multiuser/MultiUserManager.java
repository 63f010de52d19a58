package com.samsung.android.knox.multiuser;

/**
 * Part of the stand-in for the Samsung Knox SDK, which no registry serves: whether the device may have more users.
 */
public class MultiUserManager {
	private boolean multipleUsers = true;
	private boolean userCreation = true;

	public boolean allowMultipleUsers(boolean allow) {
		multipleUsers = allow;
		return true;
	}

	public boolean allowUserCreation(boolean allow) {
		userCreation = allow;
		return true;
	}
}
