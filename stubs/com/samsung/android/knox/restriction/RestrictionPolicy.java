package com.samsung.android.knox.restriction;

/**
 * Part of the stand-in for the Samsung Knox SDK, which no registry serves: whether the user may change settings.
 */
public class RestrictionPolicy {
	private boolean settingsChanges = true;
	private boolean usbHostStorage = true;

	public boolean allowUsbHostStorage(boolean allow) {
		usbHostStorage = allow;
		return true;
	}

	public boolean allowSettingsChanges(boolean allow) {
		settingsChanges = allow;
		return true;
	}
}
