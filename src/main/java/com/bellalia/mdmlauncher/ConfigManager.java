package com.bellalia.mdmlauncher;

import android.content.Context;

import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.model.DBPolicy;

import java.util.Collections;
import java.util.List;

import org.bellalia.common.tools.android.ConfigManagerBase;

/**
 * The kiosk's settings (default shared preferences) and its stored policies (DBPolicy).
 */
public class ConfigManager extends ConfigManagerBase {
	private Context context;

	public static class Holder {
		static final ConfigManager INSTANCE = new ConfigManager();
	}

	public static ConfigManager get() {
		return Holder.INSTANCE;
	}

	public void init(Context context) {
		this.context = context;
		init(context, context.getPackageName() + ".KIOSK_CONFIG");
	}

	/** "local" is the one policy stored, whatever its id. */
	public Policy getPolicy(String policyId) {
		return new DBPolicy(context).getPolicy(policyId);
	}

	public List<Policy> getAllPolicies() {
		return new DBPolicy(context).getAll();
	}

	/** The kiosk keeps one policy: saving replaces what was stored. */
	public void savePolicy(Policy policy) {
		new DBPolicy(context).savePolicies(Collections.singletonList(policy));
	}
}
