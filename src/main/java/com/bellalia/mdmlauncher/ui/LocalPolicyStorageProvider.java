package com.bellalia.mdmlauncher.ui;

import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.ConfigManager;

/**
 * Keeps the kiosk policy on this device.
 */
public class LocalPolicyStorageProvider {
	public void savePolicy(Policy policy) {
		ConfigManager.get().savePolicy(policy);
	}
}
