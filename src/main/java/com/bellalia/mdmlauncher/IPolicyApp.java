package com.bellalia.mdmlauncher;

import com.bellalia.kiosk.commons.entities.policies.Policy;

/**
 * The Application of an app that the kiosk launcher runs in: it is told of each policy applied
 * (null when the policy is lifted) and when the kiosk home screen starts.
 */
public interface IPolicyApp {

	void updatePolicy(Policy policy);

	void onKioskLaunched();
}
