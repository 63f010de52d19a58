package com.bellalia.mdmlauncher.ui;

import android.content.Context;

import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.LauncherManager;
import com.bellalia.mdmlauncher.model.InstalledAppsProvider;

/**
 * Stores the kiosk policy it is given and has the launcher load it.
 */
public class KioskSettingsUIMananger {
	private InstalledAppsProvider installedAppsProvider;
	private LocalPolicyStorageProvider policyStorageProvider;

	public static class Holder {
		static final KioskSettingsUIMananger INSTANCE = new KioskSettingsUIMananger();
	}

	public static KioskSettingsUIMananger get() {
		return Holder.INSTANCE;
	}

	public void setInstalledAppsProvider(InstalledAppsProvider installedAppsProvider) {
		this.installedAppsProvider = installedAppsProvider;
	}

	public void setPolicyStorageProviderBase(LocalPolicyStorageProvider policyStorageProvider) {
		this.policyStorageProvider = policyStorageProvider;
	}

	public void init(Context context) {
		installedAppsProvider.init(context);
	}

	public void savePolicData(Policy policy) {
		policyStorageProvider.savePolicy(policy);
		LauncherManager.get().loadPolicyDataFromStorage("savePolicData");
	}
}
