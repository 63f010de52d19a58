package com.bellalia.samsung.scmanager;

import java.util.Collections;

import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.commons.tools.UscObservable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallRule;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * The app's hold on a Samsung Knox device: the device's policies (mEDM) where it is one, and
 * whether Knox lets the app use them, which needs the app to be an active device admin.
 */
public class KnoxManager {
	static Logger log = LoggerFactory.getLogger(KnoxManager.class);
	private static final KnoxManager INSTANCE = new KnoxManager();

	public EnterpriseDeviceManager mEDM;
	public String deviceAdminName;
	public boolean knoxGrantedDoneAndTrue;
	public UscObservable knoxGrantedObservable = new UscObservable();
	private Context context;

	public static KnoxManager get() {
		return INSTANCE;
	}

	public void init(Context context) {
		init(context, deviceAdminName);
	}

	public void init(Context context, String deviceAdminName) {
		this.context = context.getApplicationContext();
		mEDM = EnterpriseDeviceManager.getInstance(this.context);
		ProcessTools.knox = mEDM != null;
		log.info("knox device: " + ProcessTools.knox);
		if (mEDM != null) {
			checkOrActivate(this.context, deviceAdminName);
		}
	}

	/** Knox is granted once the named receiver is an active device admin. */
	public void checkOrActivate(Context context, String deviceAdminName) {
		this.deviceAdminName = deviceAdminName;
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		boolean granted = mEDM != null && deviceAdminName != null
				&& dpm.isAdminActive(new ComponentName(context, deviceAdminName));
		if (granted && !knoxGrantedDoneAndTrue) {
			knoxGrantedDoneAndTrue = true;
			knoxGrantedObservable.notifyObservers(true);
		}
	}

	public EnterpriseDeviceManager getmEDM() {
		return mEDM;
	}

	public int getMDMVersion() {
		return mEDM == null ? -1 : 1;
	}

	/** Denies all traffic but this app's, or lifts that. */
	public void blockNetwork(boolean block) {
		Firewall firewall = mEDM.getFirewall();
		firewall.clearRules(Firewall.FIREWALL_DENY_RULE);
		if (block) {
			FirewallRule rule = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4_IPV6);
			rule.setApplication(new AppIdentity("*", null));
			firewall.addRules(new FirewallRule[] { rule });
		}
	}

	public void clearDomainFilterRules() {
		mEDM.getFirewall().removeDomainFilterRules(Collections.emptyList());
	}

	public void enablePackage(String packageName, boolean enable) {
		if (enable) {
			mEDM.getApplicationPolicy().setEnableApplication(packageName);
		} else {
			mEDM.getApplicationPolicy().setDisableApplication(packageName);
		}
	}

	public void enableUsb(boolean enable) {
		mEDM.getRestrictionPolicy().allowUsbHostStorage(enable);
	}

	public void killPackage(String packageName) {
		mEDM.getApplicationPolicy().stopApp(packageName);
	}

	public boolean uninstallPackage(String packageName) {
		return mEDM.getApplicationPolicy().uninstallApplication(packageName, false);
	}

	public void setDefaultLauncher(String packageName, String className) {
		mEDM.getApplicationPolicy().setDefaultHomeScreen(packageName, className);
	}
}
