package com.samsung.android.knox;

/**
 * Part of the stand-in for the Samsung Knox SDK, which no registry serves: the app a rule is for ("*" for all).
 */
public class AppIdentity {
	private final String packageName;
	private final String signature;

	public AppIdentity(String packageName, String signature) {
		this.packageName = packageName;
		this.signature = signature;
	}
}
