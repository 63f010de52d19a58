package com.stericson.RootTools;

import java.io.File;

/**
 * Stand-in for the RootTools library, which no registry serves: whether this device has an su
 * binary, looked for where rooted devices keep it.
 */
public class RootTools {
	static final String[] SU_PLACES = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su",
			"/su/bin/su" };

	public static boolean isRootAvailable() {
		for (String place : SU_PLACES) {
			if (new File(place).exists()) {
				return true;
			}
		}
		return false;
	}
}
