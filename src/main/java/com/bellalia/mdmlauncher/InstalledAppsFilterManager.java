package com.bellalia.mdmlauncher;

import android.content.Context;

import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.kiosk.commons.entities.policies.PolicySubCatagoryAppWhiteList;
import com.bellalia.mdmlauncher.model.AppBasicData;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps in the kiosk's app list only what the policy's app list allows: with a whitelist the
 * listed apps (by package or package/class), with a blacklist all but the listed ones.
 */
public class InstalledAppsFilterManager {
	private static PolicySubCatagoryAppWhiteList appWhiteList;

	public static class Holder {
		static final InstalledAppsFilterManager INSTANCE = new InstalledAppsFilterManager();
	}

	public static InstalledAppsFilterManager get() {
		return Holder.INSTANCE;
	}

	public static void setBlockRulesData(Context context, Policy policy) {
		appWhiteList = policy == null ? null : policy.getAppWhiteList();
	}

	public void filter(ArrayList<AppBasicData> apps) {
		PolicySubCatagoryAppWhiteList rules = appWhiteList;
		if (rules == null || PolicySubCatagoryAppWhiteList.BLOCK_TYPE_NONE.equalsIgnoreCase(rules.getBlockingType())) {
			return;
		}
		boolean white = PolicySubCatagoryAppWhiteList.BLOCK_TYPE_WHITE.equalsIgnoreCase(rules.getBlockingType());
		Iterator<AppBasicData> itr = apps.iterator();
		while (itr.hasNext()) {
			AppBasicData app = itr.next();
			boolean listed = rules.getAppList().contains(app.getShortPackageName())
					|| rules.getAppList().contains(app.getShortPackageName() + "/" + app.getLaunchClassName());
			if (listed != white) {
				itr.remove();
			}
		}
	}
}
