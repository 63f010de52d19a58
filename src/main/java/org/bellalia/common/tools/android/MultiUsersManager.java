package org.bellalia.common.tools.android;

import org.bellalia.commons.tools.UscObservable;

import android.os.Process;

/**
 * The Android user the app runs as, for shell commands that act per user; prefsLoadedFromObb tells
 * when settings shipped in the app's expansion file have been loaded.
 */
public class MultiUsersManager {
	private static final MultiUsersManager INSTANCE = new MultiUsersManager();

	public UscObservable prefsLoadedFromObb = new UscObservable();

	public static MultiUsersManager get() {
		return INSTANCE;
	}

	/** " --user N" for the user the app runs as, or "" for the first user. */
	public static String multiUserCommandLine() {
		int user = Process.myUid() / 100000;
		return user == 0 ? "" : " --user " + user;
	}
}
