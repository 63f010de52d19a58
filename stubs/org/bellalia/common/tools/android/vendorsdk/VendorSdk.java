package org.bellalia.common.tools.android.vendorsdk;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * Stand-in for the device vendor's enterprise SDK (Sony's), which no registry serves. It is there
 * only on that vendor's devices and keeps the restrictions it is given in memory; app changes go
 * through the package manager and the device's own uninstall screen.
 */
public class VendorSdk {
	private final Context context;
	private final Set<String> appBlackList = new HashSet<>();
	private final Set<String> appWhiteList = new HashSet<>();
	private boolean multipleUsers = true;
	private boolean userCreation = true;
	private boolean usb = true;
	private boolean rebootAndShutdownDisabled;
	private boolean screenshotDisabled;

	private VendorSdk(Context context) {
		this.context = context;
	}

	/** The SDK of this device's vendor, or null on another vendor's device. */
	public static VendorSdk forDevice(Context context, String deviceAdminClass) {
		return "sony".equalsIgnoreCase(Build.MANUFACTURER) ? new VendorSdk(context.getApplicationContext()) : null;
	}

	/** Asks the device to remove the app. */
	public void uninstallPackage(String packageName) {
		context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public void disableApp(String packageName, boolean enable) {
		context.getPackageManager().setApplicationEnabledSetting(packageName,
				enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
	}

	public void allowMultipleUsers(boolean allow) {
		multipleUsers = allow;
	}

	public void allowUserCreation(boolean allow) {
		userCreation = allow;
	}

	public void enableUsb(boolean enable) {
		usb = enable;
	}

	public void setRebootAndShutdownDisabled(boolean disabled) {
		rebootAndShutdownDisabled = disabled;
	}

	public void setScreenshotDisabled(boolean disabled) {
		screenshotDisabled = disabled;
	}

	public void addToAppBlackList(List<String> packages) {
		appBlackList.addAll(packages);
	}

	public void clearAppBlackList() {
		appBlackList.clear();
	}

	public void clearAppWhiteList() {
		appWhiteList.clear();
	}
}
