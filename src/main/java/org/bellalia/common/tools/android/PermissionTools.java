package org.bellalia.common.tools.android;

import java.util.ArrayList;
import java.util.List;

import org.bellalia.common.R;
import org.bellalia.common.android.RequestPermitsActivity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * The permissions the app asks the user for: the runtime ones, usage access (to see which app is
 * in front) and drawing over other apps.
 */
public class PermissionTools {
	static final String[] RUNTIME_PERMITS = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA };

	public static void checkAndAddPermit(Context context, List<String> permits, String permit) {
		if (ContextCompat.checkSelfPermission(context, permit) != PackageManager.PERMISSION_GRANTED) {
			permits.add(permit);
		}
	}

	/** Asks for those of the permissions that are not granted yet. */
	public static void checkAndRequest(Activity activity, String... permits) {
		ArrayList<String> missing = new ArrayList<>();
		for (String permit : permits) {
			checkAndAddPermit(activity, missing, permit);
		}
		if (!missing.isEmpty()) {
			ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 0);
		}
	}

	/**
	 * Asks for the missing runtime permissions through RequestPermitsActivity, which then asks for
	 * usage access and drawing over apps.
	 */
	public static void handleUsageAndOverlayPermits(Context context) {
		ArrayList<String> missing = new ArrayList<>();
		for (String permit : RUNTIME_PERMITS) {
			checkAndAddPermit(context, missing, permit);
		}
		if (missing.isEmpty()) {
			return;
		}
		context.startActivity(new Intent(context, RequestPermitsActivity.class).putExtra("permits", missing.toArray(new String[0]))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public static boolean hasUsageAccess(Context context) {
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
				context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
	}

	public static boolean canDrawOverlays(Context context) {
		return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
	}

	public static void checkAndRequestUserStatsPermit(Activity activity, String appName) {
		if (!hasUsageAccess(activity)) {
			ask(activity, appName, R.string.permit_usage_access, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
		}
	}

	public static void checkAndRequestOverlayPermit(Activity activity, String appName) {
		if (!canDrawOverlays(activity)) {
			ask(activity, appName, R.string.permit_overlay,
					new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName())));
		}
	}

	public static void handleUserStatsPermit(final Activity activity, final String appName, Handler handler) {
		handler.post(() -> checkAndRequestUserStatsPermit(activity, appName));
	}

	public static void handleOverlayPermit(final Activity activity, final String appName, Handler handler) {
		handler.post(() -> checkAndRequestOverlayPermit(activity, appName));
	}

	/** Where the app runs as system or root it grants itself usage access. */
	public static void checkAndGrantAppUsage(Context context) {
		if (!hasUsageAccess(context)) {
			ProcessTools.runAsRootSync("appops set " + context.getPackageName() + " GET_USAGE_STATS allow", "grant usage access");
		}
	}

	/** Tells the user what the setting is for, then opens it. */
	private static void ask(final Activity activity, String appName, int why, final Intent settings) {
		new AlertDialog.Builder(activity).setTitle(appName).setMessage(why)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					try {
						activity.startActivity(settings);
					} catch (Exception e) {
						// the device has no such settings screen
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
