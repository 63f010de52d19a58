package org.bellalia.common.tools.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.bellalia.commons.tools.UscObservable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bellalia.scmanager.SCManagerClient;
import com.stericson.RootTools.RootTools;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Runs shell commands for the app, through su where the device grants root, and knows what access
 * this device gives the app: root (su, or system through the system-signed manager app), Knox,
 * device owner, a vendor SDK. init
 * finds it out once and tells onRootGranted and onRootInitDone.
 */
public class ProcessTools {
	static Logger log = LoggerFactory.getLogger(ProcessTools.class);

	public static boolean root;
	public static boolean suRoot;
	public static boolean system;
	public static boolean knox;
	public static boolean deviceOwner;
	public static boolean vendorsdk;
	public static boolean rootInitDone;
	public static boolean changedToRoot;
	public static UscObservable onRootGranted = new UscObservable();
	public static UscObservable onRootInitDone = new UscObservable();

	public static void init(Context context) {
		init(context, null);
	}

	public static void init(Context context, String adminReceiverClass) {
		// A system app, or one the system-signed manager app works for.
		system = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0
				|| SCManagerClient.get().getSCManagerVersion(context) >= 0;
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		deviceOwner = dpm != null && dpm.isDeviceOwnerApp(context.getPackageName());
		// Only an su where the device keeps one is asked (an su elsewhere is not the device's).
		suRoot = RootTools.isRootAvailable() && run(new String[] { "su", "-c", "id" }).exitCode == 0;
		root = suRoot || system;
		log.info("device access: " + getDeviceAccessType() + (adminReceiverClass == null ? "" : ", admin " + adminReceiverClass));
		if (root) {
			onRootGranted.notifyObservers();
		}
		doOnRootInitDone();
	}

	public static void doOnRootInitDone() {
		rootInitDone = true;
		onRootInitDone.notifyObservers();
	}

	public static String getDeviceAccessType() {
		return suRoot ? "root" : system ? "system" : knox ? "knox" : deviceOwner ? "device owner" : vendorsdk ? "vendor sdk" : "none";
	}

	public static String getABI(Context context) {
		return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
	}

	/** Runs the command as root where su is granted, else as the app. */
	public static ProcessOutput runAsRootSync(String command, String what) {
		log.debug(what + ": " + command);
		return run(new String[] { suRoot ? "su" : "sh", "-c", command });
	}

	/** Runs the program with its arguments, through su where root is granted. */
	public static ProcessOutput runAsRootSync(String[] command, String what) {
		log.debug(what + ": " + String.join(" ", command));
		return suRoot ? run(new String[] { "su", "-c", String.join(" ", command) }) : run(command);
	}

	public static ProcessOutput runAsRootGetOutput(String command) {
		return runAsRootSync(command, command);
	}

	public static ProcessOutput runNoRootsync(String command, String what) {
		log.debug(what + ": " + command);
		return run(new String[] { "sh", "-c", command });
	}

	/** Where the device keeps its programs (Android's PATH). */
	static final String[] DEVICE_PATH = { "/sbin", "/system/sbin", "/system/bin", "/system/xbin", "/vendor/bin" };

	/** A program named without a folder is the device's own, looked for along DEVICE_PATH. */
	static ProcessOutput run(String[] command) {
		ProcessOutput output = new ProcessOutput();
		try {
			String[] program = command.clone();
			if (!program[0].contains("/")) {
				String name = program[0];
				program[0] = "/system/bin/" + name;
				for (String folder : DEVICE_PATH) {
					if (new File(folder, name).isFile()) {
						program[0] = folder + "/" + name;
						break;
					}
				}
			}
			Process process = new ProcessBuilder(program).start();
			process.getOutputStream().close();
			output.stdout = IOUtils.toString(process.getInputStream(), "UTF-8");
			output.stderr = IOUtils.toString(process.getErrorStream(), "UTF-8");
			output.exitCode = process.waitFor(60, TimeUnit.SECONDS) ? process.exitValue() : -1;
		} catch (Exception e) {
			output.exitCode = -1;
			output.stderr = e.toString();
		}
		return output;
	}

	public static void chmod(Context context, String path, String mode) {
		chmod(context, path, mode, false);
	}

	public static void chmod(Context context, String path, String mode, boolean recursive) {
		runNoRootsync("chmod " + (recursive ? "-R " : "") + mode + " " + path, "chmod");
	}

	public static void chmodasRoot(Context context, String path, String mode, boolean recursive) {
		runAsRootSync("chmod " + (recursive ? "-R " : "") + mode + " " + path, "chmod");
	}

	public static boolean deleteFileNoRoot(Context context, String path) {
		return new File(path).delete();
	}

	/** Enables or disables a package, or a component given as "package/class". */
	public static void enablePackage(Context context, String packageOrComponent, boolean enable) {
		int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		try {
			if (packageOrComponent.contains("/")) {
				context.getPackageManager().setComponentEnabledSetting(ComponentName.unflattenFromString(packageOrComponent), state,
						PackageManager.DONT_KILL_APP);
			} else {
				context.getPackageManager().setApplicationEnabledSetting(packageOrComponent, state, 0);
			}
		} catch (Exception e) {
			runAsRootSync("pm " + (enable ? "enable " : "disable ") + packageOrComponent, "enable package");
		}
	}

	public static void hidePackage(String packageName, boolean hide) {
		runAsRootSync("pm " + (hide ? "hide " : "unhide ") + packageName, hide ? "hide" : "unhide");
	}

	/** The toybox binary where the device has one, else "toybox" from the path. */
	public static String getToyboxPath(Context context) {
		return new File("/system/bin/toybox").exists() ? "/system/bin/toybox" : "toybox";
	}

	public static String getMD5(Context context, String path) {
		if (!new File(path).isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(path)) {
			return DigestUtils.md5Hex(in);
		} catch (Exception e) {
			log.error("", e);
			return null;
		}
	}
}
