package com.bellalia.mdmlauncher.model;

import android.graphics.drawable.Drawable;

/**
 * One launchable app as the kiosk lists it.
 */
public class AppBasicData {
	private String appName;
	private String packageName;
	private String shortPackageName;
	private String launchClassName;
	private Drawable iconBitmap;
	private String iconHash;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getShortPackageName() {
		return shortPackageName;
	}

	public void setShortPackageName(String shortPackageName) {
		this.shortPackageName = shortPackageName;
	}

	public String getLaunchClassName() {
		return launchClassName;
	}

	public void setLaunchClassName(String launchClassName) {
		this.launchClassName = launchClassName;
	}

	public Drawable getIconBitmap() {
		return iconBitmap;
	}

	public void setIconBitmap(Drawable iconBitmap) {
		this.iconBitmap = iconBitmap;
	}

	public void setIconHash(String iconHash) {
		this.iconHash = iconHash;
	}
}
