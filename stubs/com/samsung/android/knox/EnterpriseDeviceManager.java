package com.samsung.android.knox;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.multiuser.MultiUserManager;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import android.content.Context;
import android.os.Build;

/**
 * Part of the stand-in for the Samsung Knox SDK, which no registry serves: the device's management policies, kept in
 * memory. Only a Samsung device has them; elsewhere getInstance gives null.
 */
public class EnterpriseDeviceManager {
	private final ApplicationPolicy applicationPolicy;
	private final Firewall firewall = new Firewall();
	private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
	private final MultiUserManager multiUserManager = new MultiUserManager();
	private boolean adminRemovable = true;

	private EnterpriseDeviceManager(Context context) {
		applicationPolicy = new ApplicationPolicy(context);
	}

	public static EnterpriseDeviceManager getInstance(Context context) {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER) ? new EnterpriseDeviceManager(context) : null;
	}

	public boolean setAdminRemovable(boolean removable) {
		adminRemovable = removable;
		return true;
	}

	public ApplicationPolicy getApplicationPolicy() {
		return applicationPolicy;
	}

	public Firewall getFirewall() {
		return firewall;
	}

	public RestrictionPolicy getRestrictionPolicy() {
		return restrictionPolicy;
	}

	public MultiUserManager getMultiUserManager() {
		return multiUserManager;
	}
}
