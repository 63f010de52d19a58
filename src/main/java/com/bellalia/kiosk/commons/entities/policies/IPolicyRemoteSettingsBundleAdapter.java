package com.bellalia.kiosk.commons.entities.policies;

/**
 * Hands a policy's remote settings on to whatever applies them, when the kiosk goes on or off.
 */
public interface IPolicyRemoteSettingsBundleAdapter {
	void handleRemoteSettingsBundle(Policy policy, boolean kioskOn);
}
