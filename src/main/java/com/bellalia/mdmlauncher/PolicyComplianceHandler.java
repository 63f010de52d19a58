package com.bellalia.mdmlauncher;

import android.content.Context;

import com.bellalia.kiosk.commons.entities.policies.Policy;

/**
 * Follows the policy the kiosk enforces for compliance; stopping the check lifts a compliance
 * lockdown, so the kiosk enables the apps again.
 */
public class PolicyComplianceHandler {
	private Context context;
	private Policy policy;

	public static class Holder {
		static final PolicyComplianceHandler INSTANCE = new PolicyComplianceHandler();
	}

	public static PolicyComplianceHandler get() {
		return Holder.INSTANCE;
	}

	public void init(Context context) {
		this.context = context;
	}

	public void handleComplianceChange(Policy policy) {
		this.policy = policy;
	}

	public void stopComplianceCheck() {
		policy = null;
		ConfigManager.get().putBoolean(context, "compliance_lockdown", false);
	}
}
