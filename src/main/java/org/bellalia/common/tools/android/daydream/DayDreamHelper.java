package org.bellalia.common.tools.android.daydream;

import java.util.List;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * Whether the device is a Daydream VR headset, and the VR apps it can launch.
 */
public class DayDreamHelper {
	static final String VR_CATEGORY = "com.google.intent.category.DAYDREAM";
	private static final DayDreamHelper INSTANCE = new DayDreamHelper();

	public static DayDreamHelper get() {
		return INSTANCE;
	}

	public boolean isDayDreamHeadset(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_VR_MODE_HIGH_PERFORMANCE);
	}

	public List<ResolveInfo> getDayDreamLaunchApps(Context context) {
		return context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(VR_CATEGORY), 0);
	}
}
