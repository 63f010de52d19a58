package com.bellalia.mdmlauncher.model;

import android.content.Context;

import java.util.ArrayList;

/**
 * Source of the apps the kiosk settings and launcher list.
 */
public abstract class InstalledAppsProvider {
	protected Context context;

	public void init(Context context) {
		this.context = context;
	}

	public abstract ArrayList<AppBasicData> getInstalledApps();
}
