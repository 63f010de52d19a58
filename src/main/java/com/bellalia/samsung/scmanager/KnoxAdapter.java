package com.bellalia.samsung.scmanager;

/**
 * Starts apps through Knox, which may start them where the app itself may not.
 */
public class KnoxAdapter {
	private static final KnoxAdapter INSTANCE = new KnoxAdapter();

	public static KnoxAdapter get() {
		return INSTANCE;
	}

	public boolean startApp(String packageName, String className) {
		return KnoxManager.get().getmEDM().getApplicationPolicy().startApp(packageName, className);
	}
}
