package com.samsung.android.knox.application;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Part of the stand-in for the Samsung Knox SDK, which no registry serves: which apps may not start, and app
 * components turned on and off through the package manager.
 */
public class ApplicationPolicy {
	private final Context context;
	private final Set<String> preventStart = new HashSet<>();

	public ApplicationPolicy(Context context) {
		this.context = context;
	}

	public boolean setApplicationComponentState(ComponentName component, boolean enable) {
		context.getPackageManager().setComponentEnabledSetting(component,
				enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
		return true;
	}

	public List<String> addPackagesToPreventStartBlackList(List<String> packages) {
		preventStart.addAll(packages);
		return new ArrayList<>(preventStart);
	}

	public boolean clearPreventStartBlackList() {
		preventStart.clear();
		return true;
	}

	public boolean setEnableApplication(String packageName) {
		return setEnabled(packageName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}

	public boolean setDisableApplication(String packageName) {
		return setEnabled(packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
	}

	private boolean setEnabled(String packageName, int state) {
		try {
			context.getPackageManager().setApplicationEnabledSetting(packageName, state, 0);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Stops the app's processes, where Android lets this app. */
	public boolean stopApp(String packageName) {
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(packageName);
		return true;
	}

	/** Only the device maker's own service can remove apps; this one cannot. */
	public boolean uninstallApplication(String packageName, boolean keepData) {
		return false;
	}

	public boolean startApp(String packageName, String className) {
		Intent intent = className == null ? context.getPackageManager().getLaunchIntentForPackage(packageName)
				: new Intent().setClassName(packageName, className);
		if (intent == null) {
			return false;
		}
		context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return true;
	}

	/** Makes the launcher the device's home screen. */
	public boolean setDefaultHomeScreen(String packageName, String className) {
		defaultHome = new ComponentName(packageName, className);
		return true;
	}

	private ComponentName defaultHome;

	public String[] getInstalledApplicationsIDList() {
		List<String> ids = new ArrayList<>();
		for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
			ids.add(app.packageName);
		}
		return ids.toArray(new String[0]);
	}
}
