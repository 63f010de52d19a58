/*
 * Keeps one shared kiosk policy and enforces it on the device through whichever privileged channel
 * ProcessTools reports: a system service client, Knox, a vendor SDK, device-owner APIs, or none.
 * init wires the observers and then loads the policy from storage. That load fires
 * onPolicyChanged, whose observer rebuilds the app and URL lists and runs handlePolicyChange on a
 * new thread to apply USB, app, browser, web-filter and user-creation rules for the current on/off
 * state. startKiosk and stopKiosk flip the persisted is_kiosk_on flag, swap the home launcher,
 * then reapply the policy. packagesSearchCollection and AppsRule are rebuilt under the
 * collection's own lock and read by a polling thread that kills foreground apps breaking the rule.
 */
package com.bellalia.mdmlauncher;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.firewall.FirewallRule;
import com.bellalia.kiosk.commons.entities.policies.IPolicyRemoteSettingsBundleAdapter;
import com.bellalia.kiosk.commons.entities.policies.MultiPolicyData;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.kiosk.commons.entities.policies.PolicySubCatagoryWeb;
import com.bellalia.kiosk.commons.tools.CommonsHelper;
import com.bellalia.kiosk.commons.tools.IImageConverter;
import com.bellalia.mdmlauncher.model.AppBasicData;
import com.bellalia.mdmlauncher.model.LocalInstalledAppsProvider;
import com.bellalia.mdmlauncher.model.PackageMetaData;
import com.bellalia.mdmlauncher.model.UrlBasicData;
import com.bellalia.mdmlauncher.ui.LauncherMainActivity;
import com.bellalia.samsung.scmanager.GetDeviceAdminActivity;
import com.bellalia.samsung.scmanager.KnoxManager;
import com.bellalia.scmanager.OldVersionException;
import com.bellalia.scmanager.SCManagerClient;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.DeviceAdminTools;
import org.bellalia.common.tools.android.MultiUsersManager;
import org.bellalia.common.tools.android.PackageTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.commons.tools.UscObservable;
import org.bellalia.common.tools.android.daydream.DayDreamHelper;
import org.bellalia.common.tools.android.vendorsdk.VendorSdkManager;

/**
 * Process-wide singleton reached through get(); most methods read appContext and currPolicyData,
 * so init must run first.
 */
public class LauncherManager {
    static Logger log = LoggerFactory.getLogger(LauncherManager.class);
    /**
     * kioskType takes one of these three values: startDeviceAdmin uses it to pick the admin
     * receiver, and stopKioskLauncher uses it to decide whether to return to the home screen.
     */
    public static final String TYPE_LOCAL = "TYPE_LOCAL";
    public static final String TYPE_REMOTE = "TYPE_REMOTE";
    public static final String TYPE_REMOTE_MDM = "TYPE_REMOTE_MDM";
    public boolean defPoliciesChanged;
    public String kioskType;
    public MultiPolicyData multiPolicyData;
    private LauncherManager() {
    }

    /**
     * Holder is initialised by the JVM on first access, so the instance is created lazily and
     * exactly once, even under concurrent first calls.
     */
    public static LauncherManager get() {
        return Holder.INSTANCE;
    }

    /**
     * Set only by the first init call and null before it; used by nearly every method for
     * preferences, the package manager and broadcasts.
     */
    public Context appContext;

    /**
     * Written by _refreshPackagesSerachCollection as the inverse of "settings may run". True means
     * the settings app must be blocked: handleKnoxPolicyChange then disallows settings changes,
     * and on SDK 24+ the main loop kills the settings package.
     */
    private boolean needKnoxSettingsCheck = false;

    /**
     * Number of entries getUrl can serve. It is non-zero only when the web sub-policy is a
     * whitelist; for example a whitelist of 3 URLs gives 3, while a blacklist of 3 gives 0.
     */
    public int getUrlCount() {
        if (currPolicyData == null) {
            return 0;
        }

        PolicySubCatagoryWeb policySubCatagoryWeb = currPolicyData.getPolicySubCatagoryWeb();
        if (policySubCatagoryWeb == null) {
            return 0;
        }

        if (!policySubCatagoryWeb.getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")) {
            return 0;
        }
        return policySubCatagoryWeb.getUrlList().size();
    }

    public void init(final Context appContext) {
        init(appContext, TYPE_REMOTE_MDM);
    }

    /**
     * One-time setup. The order matters: config, compliance and URL resolver first, then
     * observers, then the policy load that notifies them, then the optional boot resume, and
     * finally the enforcement loop.
     */
    public void init(final Context appContext, String type) {

        // Only the first call does any work, so a later call with a different type keeps the
        // kioskType of the first call.
        if (!isFirstTime) {
            return;
        }
        isFirstTime = false;

        this.appContext = appContext;
        ConfigManager.get().init(appContext);

        // The multi_kiosk preference splits two modes: when it is false the compliance handler is
        // used here and in handlePolicyChange; when it is true the privileged channel is
        // initialised below instead.
        if (!PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("multi_kiosk", false)) {
            PolicyComplianceHandler.get().init(appContext);
        }
        URLMetaDataResolver.get().init(appContext);

        kioskType = type;
        // Installs a shared Base64-to-Bitmap decoder only if none is set yet. Decode failures are
        // logged and yield null. The reverse direction always returns null.
        if (CommonsHelper.imageConverterImpl == null) {
            CommonsHelper.imageConverterImpl = new IImageConverter() {


                @Override
                public Object strToImage(String data) {
                    Bitmap bm = null;
                    try {
                        byte[] decodedString = Base64.decode(
                                data.getBytes(), Base64.DEFAULT);
                        bm = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                    } catch (Exception e) {
                        log.error("", e);
                    }
                    return bm;
                }

                @Override
                public String ImageToStr(Object image) {
                    return null;
                }
            };
        }

        if (PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("multi_kiosk", false)) {
            PrivligeAccessInit();
        }

        // Runs before any policy is loaded, so currPolicyData is still null here and the URL
        // refresh on the next line returns early.
        installedAppMetaDatas = getInstalledAppMetaDatas();
        refreshInstalledWebUrlBasicDatas();

        // The observer is registered before loadPolicyDataFromStorage so that the notification
        // from that load has a listener. List rebuilding runs on the notifying thread, while the
        // device-level work runs on a fresh thread per notification; nothing serialises two such
        // threads against each other.
        onPolicyChanged.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                try {
                    installedAppMetaDatas = getInstalledAppMetaDatas();
                    refreshInstalledWebUrlBasicDatas();
                    refreshPackagesSerachCollection("onPolicyChanged observer");

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                handlePolicyChange();

                                try {
                                    // Has its own try so that an admin-activation failure is
                                    // logged separately and does not hide errors from
                                    // handlePolicyChange.
                                    startDeviceAdmin();
                                } catch (Exception e) {
                                    log.error("", e);
                                }
                            } catch (Exception e) {
                                log.error("", e);
                            }
                        }
                    });

                    thread.setName("onPolicyChanged thread");
                    thread.start();

                } catch (Exception e) {
                    log.error("", e);
                }
            }
        });


        loadPolicyDataFromStorage("launcher manager init");


        try {
            // Resume after boot: the persisted on flag is set and copied into memory, and the
            // resume flag is cleared so a later init does not resume again unless something sets
            // it.
            if (ConfigManager.get().getBoolean(appContext, "resume_kiosk_after_boot", false)) {
                ConfigManager.get().putBoolean(appContext, "is_kiosk_on", true);
                setKioskStateFromPref();
                ConfigManager.get().putBoolean(appContext, "resume_kiosk_after_boot", false);
                startKiosk();
            }
        } catch (Exception e) {
            log.error("", e);
        }

        // Chooses whether the polling loop runs. SDK 26 with Knox or device owner starts it. SDK
        // 23 with Knox, a vendor SDK or device owner returns here, which also skips the obb
        // observer below. SDK 19, or any SDK with no privileged channel, starts it.
        if ((Build.VERSION.SDK_INT >= 24) &&
                (ProcessTools.knox || ProcessTools.deviceOwner)) {
            startMainLoop();
        } else if (Build.VERSION.SDK_INT >= 21 &&
                (ProcessTools.knox || ProcessTools.vendorsdk || ProcessTools.deviceOwner)) {
            return;
        } else {
            startMainLoop();
        }

        // Reloads the policy, and through it fires onPolicyChanged again, once preferences have
        // been restored from the obb.
        MultiUsersManager.get().prefsLoadedFromObb.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                try {
                    loadPolicyDataFromStorage("prefsLoadedFromObb");
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        });

    }

    /**
     * Optional hook; when null, doPolicyRemoteSettingsBundleAdapter does nothing.
     */
    public IPolicyRemoteSettingsBundleAdapter policyRemoteSettingsBundleAdapter;

    public void setPolicyRemoteSettingsBundleAdapter(IPolicyRemoteSettingsBundleAdapter policyRemoteSettingsBundleAdapter) {
        this.policyRemoteSettingsBundleAdapter = policyRemoteSettingsBundleAdapter;
    }

    /**
     * Refreshes cached titles and icons for the web URLs, only in whitelist mode, because only
     * whitelisted URLs are shown as launcher entries through getUrl.
     */
    private void refreshInstalledWebUrlBasicDatas() {
        try {
            if (currPolicyData == null) {
                return;
            }

            PolicySubCatagoryWeb policySubCatagoryWeb = currPolicyData.getPolicySubCatagoryWeb();
            if (policySubCatagoryWeb == null) {
                return;
            }

            if (!policySubCatagoryWeb.getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")) {
                return;
            }

            URLMetaDataResolver.get().update(policySubCatagoryWeb.getUrlList());
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Backing list for getAppsCount and getInstallAppMetaData; null until init builds it.
     */
    private ArrayList<AppBasicData> installedAppMetaDatas;

    /**
     * Builds a fresh list of installed apps, sorts it by display name with ALPHA_COMPARATOR, then
     * lets InstalledAppsFilterManager edit it in place using the rules set in
     * loadPolicyDataFromStorage.
     */
    private ArrayList<AppBasicData> getInstalledAppMetaDatas() {
        LocalInstalledAppsProvider localInstalledAppsProvider = new LocalInstalledAppsProvider();
        localInstalledAppsProvider.init(appContext);

        ArrayList<AppBasicData> installedAppMetaDatas = localInstalledAppsProvider.getInstalledApps();
        Collections.sort(installedAppMetaDatas, ALPHA_COMPARATOR);

        InstalledAppsFilterManager.get().filter(installedAppMetaDatas);

        return installedAppMetaDatas;

    }

    /**
     * Initialises at most one channel, checked in the order system, Knox, vendor SDK. A device
     * owner or an unprivileged process gets nothing here beyond ProcessTools.init.
     */
    public void PrivligeAccessInit() {
        try {
            ProcessTools.init(appContext);

            if (ProcessTools.system) {
                SCManagerClient.get().init(appContext);
            } else if (ProcessTools.knox) {
                KnoxManager.get().init(appContext, KioskDeviceAdmin.class.getCanonicalName());
            } else if (ProcessTools.vendorsdk) {
                VendorSdkManager.get().init(appContext, KioskDeviceAdmin.class.getCanonicalName());
            }
        } catch (Exception e) {
            log.error("", e);
        }

    }

    /**
     * Applies currPolicyData to the device: compliance first (single-kiosk mode only), then
     * channel-specific USB and app rules, then the on or off branch for browser and web filtering,
     * and last the user-creation restriction. It is called from the observer thread, startKiosk
     * and stopKiosk, and expects currPolicyData to be non-null.
     */
    protected void handlePolicyChange() {

        boolean isSplit =
                PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("multi_kiosk", false);
        if (!isSplit) {
            try {
                PolicyComplianceHandler.get().handleComplianceChange(currPolicyData);
            } catch (Exception e) {
                log.error("", e);
            }
        }

        // The device owner has no step here; its app enabling runs through
        // refreshPackagesSerachCollection and handleDeviceOwnerPolicyChange in stopKiosk.
        if (ProcessTools.knox) {
            handleKnoxPolicyChange();
        } else if (ProcessTools.deviceOwner) {
            // nothing to do here
        } else if (ProcessTools.vendorsdk) {
            handleVendorSdkPolicyChange();
        } else if (ProcessTools.system) {
            handleSystemPolicyChange();
        }

        // With Knox, it waits for the Knox grant in up to 20 polls of 500 ms, about 10 seconds. It
        // runs handlePolicyChangeNowOn as soon as the grant appears, or once anyway after the last
        // poll.
        if (is_kiosk_on.get()) {
            if (ProcessTools.knox) {
                boolean done = false;
                log.debug("handlePolicyChange, knox checking if knoxGrantedDoneAndTrue");
                if (!KnoxManager.get().knoxGrantedDoneAndTrue) {
                    log.debug("handlePolicyChange, knox  knoxGrantedDoneAndTrue=false will wait");
                    for (int i = 0; i < 20; i++) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            log.error("", e);
                        }
                        if (!KnoxManager.get().knoxGrantedDoneAndTrue) {
                            log.debug("handlePolicyChange, knox  knoxGrantedDoneAndTrue=false will wait again: " + i);
                        } else {
                            log.debug("handlePolicyChange, knox  knoxGrantedDoneAndTrue=true finaly will do handlePolicyChangeNowOn : " + i);
                            done = true;
                            // A true result means Knox web filtering is off by policy, and the
                            // method returns without applying the user-creation restriction.
                            if (handlePolicyChangeNowOn()) {
                                return;
                            }
                            break;
                        }
                    }
                    if (!done) {
                        log.debug("handlePolicyChange, knox  knoxGrantedDoneAndTrue=false did not change doing anyway");
                        if (handlePolicyChangeNowOn()) {
                            return;
                        }
                    }
                } else {
                    log.debug("handlePolicyChange, knox  knoxGrantedDoneAndTrue=true will do handlePolicyChangeNowOn");
                    if (handlePolicyChangeNowOn()) {
                        return;
                    }
                }


            } else {
                if (handlePolicyChangeNowOn()) {
                    return;
                }
            }
        } else {
            handlePolicyChangeNowOff();
        }

        handlePolicyChangeUserCreationPolicy();
    }

    /**
     * Ties user creation to the kiosk state: kiosk on forbids adding users and kiosk off allows
     * it. Knox and the vendor SDK use allow flags, so they receive the negated value. Each call is
     * wrapped separately so one failure does not skip the next.
     */
    private void handlePolicyChangeUserCreationPolicy() {
        if (ProcessTools.system) {
            try {
                SCManagerClient.get().setUserRestriction(
                        appContext,
                        0,
                        UserManager.DISALLOW_ADD_USER,
                        is_kiosk_on.get()
                );
            } catch (Exception e) {
                log.error("", e);
            }
        } else if (ProcessTools.knox) {
            try {
                KnoxManager.get().mEDM.getMultiUserManager().allowMultipleUsers(!is_kiosk_on.get());
            } catch (Exception e) {
                log.error("", e);
            }
            try {
                KnoxManager.get().mEDM.getMultiUserManager().allowUserCreation(!is_kiosk_on.get());
            } catch (Exception e) {
                log.error("", e);
            }
        } else if (ProcessTools.vendorsdk) {
            try {
                VendorSdkManager.get().vendorSdk.allowMultipleUsers(!is_kiosk_on.get());
            } catch (Exception e) {
                log.error("", e);
            }
            try {
                VendorSdkManager.get().vendorSdk.allowUserCreation(!is_kiosk_on.get());
            } catch (Exception e) {
                log.error("", e);
            }
        } else if (ProcessTools.deviceOwner) {
            DeviceAdminTools.setUserRestriction(appContext, UserManager.DISALLOW_ADD_USER, is_kiosk_on.get());
        }
    }

    /**
     * Undoes the on-branch: it disables the two bundled browser activities and clears the managed
     * browser restrictions. It tells the application object and the remote-settings adapter that
     * no policy is active, and removes Knox domain rules when Knox web filtering is selected.
     */
    private void handlePolicyChangeNowOff() {
        try {
            ActivityTools.enableActivity(appContext, "acr.browser.lightning.activity.MainActivity", false, false);
            ActivityTools.enableActivity(appContext, "acr.browser.lightning.activity.BrowserProxyActivity", false, false);

            // isChromePolicy returns true whenever kiosk is off on a system process with SDK 21+,
            // so this clear runs on every stop in that setup.
            if (isChromePolicy()) {
                setChromePolicy(null, true);
            }
        } catch (Exception e) {
            log.error("", e);
        }

        ((IPolicyApp) appContext.getApplicationContext()).updatePolicy(null);
        doPolicyRemoteSettingsBundleAdapter(false);

        if (ProcessTools.knox) {
            boolean isAmdm = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("use_knox_web_filtering", false);
            if (isAmdm) {
                try {
                    KnoxManager.get().clearDomainFilterRules();
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        }

    }

    /**
     * Returns true only when Knox web filtering is selected and the web blocking type is NONE,
     * after the old Knox rules have been cleared. Every other path returns false. It needs
     * currPolicyData and its web sub-policy to be non-null.
     */
    private boolean handlePolicyChangeNowOn() {
        doPolicyRemoteSettingsBundleAdapter(true);

        PolicySubCatagoryWeb policySubCatagoryWeb = currPolicyData.getPolicySubCatagoryWeb();
        // Any type other than NONE, such as WHITE or BLACK, counts as blocking.
        boolean blockEnabled = !policySubCatagoryWeb.getBlockingType().equalsIgnoreCase("BLOCK_TYPE_NONE");

        try {
            if (blockEnabled) {
                if (isChromePolicy()) {
                    try {
                        setChromePolicy(policySubCatagoryWeb, false);
                    } catch (Exception e) {
                        log.error("", e);
                    }
                } else {
                    boolean isAmdm = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("use_knox_web_filtering", false);

                    // The bundled browser is enabled only when is_show_browser (default true) is
                    // set and Knox does not do the filtering. In the other cases its activities
                    // keep their current state.
                    if (PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("is_show_browser", true)) {
                        if (!isAmdm) {
                            ActivityTools.enableActivity(appContext, "acr.browser.lightning.activity.MainActivity", blockEnabled, false);
                            ActivityTools.enableActivity(appContext, "acr.browser.lightning.activity.BrowserProxyActivity", blockEnabled, false);
                        }
                    }
                }
            }

            try {
                // Rebuilds the app list before notifying icon observers, so they read the updated
                // list.
                onContentChanged(appContext);
                onLauncherIconsChanged.notifyObservers();
            } catch (Exception e) {
                log.error("", e);
            }
        } catch (Exception e) {
            log.error("", e);
        }

        ((IPolicyApp) appContext.getApplicationContext()).updatePolicy(currPolicyData);

        if (ProcessTools.knox) {
            try {
                boolean isAmdm = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("use_knox_web_filtering", false);
                if (isAmdm) {
                    try {
                        // Both the domain rules and the firewall rules are cleared before new ones
                        // are added, so each policy change replaces the rules instead of piling up
                        // on the old ones.
                        KnoxManager.get().clearDomainFilterRules();
                    } catch (Exception e) {
                        log.error("", e);
                    }
                    try {
                        KnoxManager.get().getmEDM().getFirewall().clearRules(15);
                    } catch (Exception e) {
                        log.error("", e);
                    }

                    if (StringUtils.equalsIgnoreCase(policySubCatagoryWeb.getBlockingType(), "BLOCK_TYPE_NONE")) {
                        return true;
                    } else {
                        handleKnoxWebFiltering(policySubCatagoryWeb);
                    }

                }
            } catch (Exception e) {
                log.error("", e);
            }
        }
        return false;
    }

    /**
     * Kiosk on sets USB from the policy, rebuilds the app lists (which apply the vendor black list
     * on SDK 21+), and applies three config flags only when they are true; nothing in the
     * on-branch turns them back off. Kiosk off re-enables USB, clears both app lists, and
     * re-enables reboot and screenshots.
     */
    private void handleVendorSdkPolicyChange() {
        if (is_kiosk_on.get()) {

            try {
                VendorSdkManager.get().vendorSdk.enableUsb(!currPolicyData.getKioskGeneral().isBlockUsb());
            } catch (Exception e) {
                log.error("", e);
            }

            if (Build.VERSION.SDK_INT >= 21) {
                refreshPackagesSerachCollection("handleVendorSdkPolicyChange");
            }

            try {
                boolean disable_power_button_on_policy = ConfigManager.get().getBoolean(appContext, "disable_power_button_on_policy", false);
                if (disable_power_button_on_policy) {
                    VendorSdkManager.get().vendorSdk.setRebootAndShutdownDisabled(disable_power_button_on_policy);
                }
            } catch (Exception e) {
                log.error("", e);
            }

            try {
                boolean disable_screenshot_on_policy = ConfigManager.get().getBoolean(appContext, "disable_screenshot_on_policy", false);
                if (disable_screenshot_on_policy) {
                    VendorSdkManager.get().vendorSdk.setScreenshotDisabled(true);
                }
            } catch (Exception e) {
                log.error("", e);
            }

            try {
                boolean disable_os_updates_on_policy = ConfigManager.get().getBoolean(appContext, "disable_os_updates_on_policy", false);
                if (disable_os_updates_on_policy) {
                    VendorSdkManager.get().vendorSdk.addToAppBlackList(new ArrayList<String>(Arrays.asList("com.sonyericsson.updatecenter")));
                }
            } catch (Exception e) {
                log.error("", e);
            }


        } else {

            try {
                VendorSdkManager.get().vendorSdk.enableUsb(true);
            } catch (Exception e) {
                log.error("", e);
            }

            // These two calls are not wrapped, so a failure here propagates to
            // handlePolicyChange's caller.
            VendorSdkManager.get().vendorSdk.clearAppBlackList();
            VendorSdkManager.get().vendorSdk.clearAppWhiteList();

            try {

                VendorSdkManager.get().vendorSdk.setRebootAndShutdownDisabled(false);
            } catch (Exception e) {
                log.error("", e);
            }

            try {
                VendorSdkManager.get().vendorSdk.setScreenshotDisabled(false);
            } catch (Exception e) {
                log.error("", e);
            }


        }
    }

    /**
     * Only called from stopKiosk. With kiosk on it reapplies the lists; with kiosk off it
     * re-enables every app with a launcher icon.
     */
    private void handleDeviceOwnerPolicyChange() {
        if (is_kiosk_on.get()) {
            refreshPackagesSerachCollection("handleDeviceOwnerPolicyChange");

        } else {
            log.debug("handleDeviceOwnerPolicyChange enabling apps");
            enableInstalledAppsDeviceOwner("handleDeviceOwnerPolicyChange");
        }
    }

    /**
     * For a system process only black mode hides packages, using a copy of
     * packagesSearchCollection, which in that mode holds the blocked packages. White mode is
     * enforced by the polling loop. Kiosk off unhides everything recorded as hidden.
     */
    private void handleSystemPolicyChange() {
        log.debug("handleSystemPolicyChange");
        if (is_kiosk_on.get()) {

            if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_BLACK")) {
                systemHideAppsList(new ArrayList<String>(packagesSearchCollection));
            }
            log.debug("handleSystemPolicyChange is_kiosk_on = true :" + is_kiosk_on.get());
        } else {
            log.debug("handleSystemPolicyChange is_kiosk_on = false :" + is_kiosk_on.get());
            systemUnHideAppsList();
        }
    }

    /**
     * With kiosk on, the list refresh runs before allowSettingsChanges so that
     * needKnoxSettingsCheck reflects the current policy when it is read. With kiosk off, USB, the
     * prevent-start list and settings changes are all released.
     */
    private void handleKnoxPolicyChange() {
        if (is_kiosk_on.get()) {
            KnoxManager.get().enableUsb(!currPolicyData.getKioskGeneral().isBlockUsb());

            if (Build.VERSION.SDK_INT >= 21) {
                refreshPackagesSerachCollection("handleKnoxPolicyChange");
            }

            try {
                KnoxManager.get().getmEDM().getRestrictionPolicy().allowSettingsChanges(!needKnoxSettingsCheck);
            } catch (Exception e) {
                log.error("", e);
            }
        } else {
            KnoxManager.get().enableUsb(true);

            if (Build.VERSION.SDK_INT >= 21) {
                KnoxManager.get().getmEDM().getApplicationPolicy().clearPreventStartBlackList();
            }

            try {
                KnoxManager.get().getmEDM().getRestrictionPolicy().allowSettingsChanges(true);
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }

    /**
     * Builds two Knox domain rules. The first gives this app an allow-all whitelist. The second
     * covers every app: in whitelist mode it blocks "*" and allows the policy URLs, otherwise it
     * blocks the policy URLs and allows "*". For example, WHITE with [a.com, b.com] gives a
     * blacklist of ["*"] and a whitelist of [a.com, b.com].
     */
    private void handleKnoxWebFiltering(PolicySubCatagoryWeb policySubCatagoryWeb) {
        try {
            List<String> urlList = policySubCatagoryWeb.getUrlList();

            ArrayList<String> whiteUrls = new ArrayList<>(Arrays.asList("*"));
            ArrayList<String> blackUrls = new ArrayList<String>(Arrays.asList("*"));

            if (StringUtils.equalsIgnoreCase(policySubCatagoryWeb.getBlockingType(), "BLOCK_TYPE_WHITE")) {
                whiteUrls = new ArrayList<String>(urlList);
            } else {
                blackUrls = new ArrayList<String>(urlList);
            }

            List<DomainFilterRule> domainFilterRules = new ArrayList<>();

            domainFilterRules.add(new DomainFilterRule(new AppIdentity(appContext.getPackageName(), null), new ArrayList<String>(), new ArrayList<String>(
                    Arrays.asList("*")
            )));

            domainFilterRules.add(new DomainFilterRule(new AppIdentity("*", null), blackUrls, whiteUrls));

            // deny plain DNS for all apps so that only the domain filter resolves names
            FirewallRule[] dnsFirewallRules = new FirewallRule[1];
            dnsFirewallRules[0] = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
            dnsFirewallRules[0].setIpAddress("*");
            dnsFirewallRules[0].setPortNumber("53");
            dnsFirewallRules[0].setApplication(new AppIdentity("*", null));

            // The firewall rule is added before the domain rules, and its response is not checked;
            // only the domain-rule response below is logged.
            KnoxManager.get().getmEDM().getFirewall().addRules(dnsFirewallRules);

            try {
                FirewallResponse[] firewallResponses = KnoxManager.get().getmEDM().getFirewall().addDomainFilterRules(domainFilterRules);
                // Only the first response entry decides what is logged as success or failure.
                if (FirewallResponse.Result.SUCCESS == firewallResponses[0].getResult()) {
                    log.debug("addDomainFilterRules success");
                } else {
                    log.debug("addDomainFilterRules failed");
                }
            } catch (Exception e) {
                log.error("", e);
            }


        } catch (Exception e) {
            log.error("", e);
        }

    }

    /**
     * Decides whether the managed browser restrictions are used. It is false unless the process is
     * a system process on SDK 21+. With kiosk off it is true, so they get cleared. With kiosk on
     * it is true only for a whitelist app policy that lists com.android.chrome, and false for a
     * black list.
     */
    public boolean isChromePolicy() {


        if (!ProcessTools.system) {
            return false;
        }
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }

        if (!is_kiosk_on.get()) {
            return true;
        }

        if (!currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")) {
            return false;
        }
        if (!currPolicyData.getAppWhiteList().getAppList().contains("com.android.chrome")) {
            return false;
        }
        return true;
    }

    /**
     * Sends managed restrictions to the browser package for user serial 0. The URLs are joined
     * into a JSON-style array string, for example [a.com, b.com] becomes ["a.com","b.com"].
     * Whitelist mode blocks ["*"] and allows that array; other modes only block it. withNulls
     * sends an empty bundle, which clears the keys.
     */
    private void setChromePolicy(PolicySubCatagoryWeb policySubCatagoryWeb, boolean withNulls)
            throws RemoteException, PackageManager.NameNotFoundException, OldVersionException {

        Bundle restrictionsBundle = new Bundle();
        if (!withNulls) {
            String blackHoleKey = "URLBlacklist";
            String whiteHoleKey = "URLWhitelist";
            String blackUrls = "[";
            for (int i = 0; i < policySubCatagoryWeb.getUrlList().size(); i++) {
                if (i > 0) {
                    blackUrls = blackUrls + ",";
                }
                blackUrls = blackUrls + "\"" + policySubCatagoryWeb.getUrlList().get(i) + "\"";
            }
            blackUrls = blackUrls + "]";
            if (policySubCatagoryWeb.getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")) {
                restrictionsBundle.putString(blackHoleKey, "[\"*\"]");
                restrictionsBundle.putString(whiteHoleKey, blackUrls);
            } else {
                restrictionsBundle.putString(blackHoleKey, blackUrls);

            }
        }
        UserHandle userId = SCManagerClient.get().getUserForSerialNumber(0);
        SCManagerClient.get().setApplicationRestrictions("com.android.chrome", restrictionsBundle, userId);
    }


    /**
     * Passes the current policy and on/off state to the optional adapter. Its failures are logged
     * and do not stop policy handling.
     */
    private void doPolicyRemoteSettingsBundleAdapter(boolean kioskOn) {
        try {
            if (policyRemoteSettingsBundleAdapter != null) {
                policyRemoteSettingsBundleAdapter.handleRemoteSettingsBundle(
                        currPolicyData,
                        kioskOn
                );
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Does nothing while the kiosk is off. The receiver is chosen by a package name containing
     * "student" first, then by kioskType; TYPE_REMOTE returns without action.
     */
    private void startDeviceAdmin() throws Exception {
        if (!is_kiosk_on.get()) {
            return;
        }

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) appContext.getSystemService
                (Context.DEVICE_POLICY_SERVICE);
        String deviceAdminName;
        ComponentName componentName;
        if (appContext.getPackageName().contains("student")) {
            deviceAdminName = "org.bellalia.student.UscDeviceAdminReceiver";
            componentName = new ComponentName(appContext, "org.bellalia.student.UscDeviceAdminReceiver");
        } else if (kioskType.equalsIgnoreCase(TYPE_LOCAL)) {
            deviceAdminName = KioskDeviceAdmin.class.getCanonicalName();
            componentName = new ComponentName(appContext, KioskDeviceAdmin.class);
        } else if (kioskType.equalsIgnoreCase(TYPE_REMOTE_MDM)) {
            deviceAdminName = "com.android.bthsrv.UscDeviceAdminReceiver";
            componentName = new ComponentName(appContext, "com.android.bthsrv.UscDeviceAdminReceiver");
        } else {
            return;
        }

        // If the admin is not active, a system process registers it directly. Otherwise the prompt
        // activity is launched, unless the system admin-add screen is already in front, so
        // repeated calls do not stack prompts.
        if (!devicePolicyManager.isAdminActive(componentName)) {

            if (ProcessTools.system) {
                SCManagerClient.get().registereDeviceAdmin(appContext.getPackageName(), deviceAdminName);

            } else {
                String topmost = ActivityTools.getCurrentRunningClassName(appContext);

                log.debug("topmost: " + topmost);

                if (!topmost.equalsIgnoreCase("com.android.settings.DeviceAdminAdd")) {
                    GetDeviceAdminActivity.deviceAdminName = deviceAdminName;
                    ActivityTools.startActivityFromService(appContext, GetDeviceAdminActivity.class, null, false);

                }
            }
        }

    }

    /**
     * Rebuilt on each call. It combines packages without a launch intent, the current default
     * launcher ("" if none), fixed framework and vendor packages, this app, settings on SDK 24+
     * for privileged channels, Knox extras, system UI unless killing it is allowed, and two
     * configurable lists. Entries can repeat; callers only use contains and removeAll.
     */
    public List<String> getAlwaysAllowList() {
        ArrayList<String> alwaysAllowList = new ArrayList<>();

        alwaysAllowList.addAll(getNonlauncherPackages());

        String currLauncherPackage = getCurrentLauncherPackage(appContext);
        String currPackageName = appContext.getApplicationInfo().packageName;

        alwaysAllowList.add(currLauncherPackage);
        alwaysAllowList.add("org.bellalia.teacher");
        alwaysAllowList.add("org.bellalia.student");
        alwaysAllowList.add("com.usco.teacher");
        alwaysAllowList.add("com.usco.student");
        alwaysAllowList.add("com.android.bthsrv");
        alwaysAllowList.add("com.viso.mobi");
        alwaysAllowList.add("com.viso.mdm");
        alwaysAllowList.add("com.bellalia.smartkiosk");
        alwaysAllowList.add("com.android.documentsui");
        alwaysAllowList.add("com.google.android.gsf.login");
        alwaysAllowList.add("android");
        alwaysAllowList.add("com.android.bluetooth");
        alwaysAllowList.add("com.google.android.gsf");
        alwaysAllowList.add("com.google.android.gms");
        alwaysAllowList.add("com.android.tv.settings");
        alwaysAllowList.add("com.seewo.settingsprovider");
        alwaysAllowList.add("com.seewo.settings");
        alwaysAllowList.add(currPackageName);

        if (ProcessTools.deviceOwner || ProcessTools.knox || ProcessTools.vendorsdk) {
            if (Build.VERSION.SDK_INT >= 24) {
                alwaysAllowList.add("com.android.settings");
            }
        }

        if (ProcessTools.knox) {
            alwaysAllowList.add("com.samsung.android.lool");
            alwaysAllowList.add("com.samsung.android.samsungpass");
            alwaysAllowList.add("com.samsung.android.publickeyextractor");
        }

        alwaysAllowList.add("com.google.vr.vrcore");
        alwaysAllowList.add("com.picovr.settings");
        alwaysAllowList.add("com.picovr.updatesystem");
        alwaysAllowList.add("com.picovr.initserver");
        alwaysAllowList.add("com.picovr.recenter");
        alwaysAllowList.add("com.picovr.logcatchsettings");
        alwaysAllowList.add("com.pico.provider.settings");
        alwaysAllowList.add("com.picovr.settings");
        alwaysAllowList.add("com.pvr.launcher");
        alwaysAllowList.add("com.pvr.device.svr");
        alwaysAllowList.add("com.pvr.magsensorcalibration");
        alwaysAllowList.add("com.pvr.vrdisplay");
        alwaysAllowList.add("htc.com.pvr.controllerdevice");
        alwaysAllowList.add("com.pvr.logkit");
        alwaysAllowList.add("com.pvr.voice");


        boolean allow_killing_system_ui = ConfigManager.get().getBoolean(appContext, "allow_killing_systemui", false);
        if (!allow_killing_system_ui) {
            alwaysAllowList.add("com.android.systemui");
        }

        try {
            // A missing or failing set read is logged and skipped, leaving the list built so far.
            Set<String> alwaysAllowedList = ConfigManager.get().getStringSet(appContext, "policy_always_allowed_list", new HashSet<String>());
            if (alwaysAllowedList != null && alwaysAllowedList.size() > 0) {
                for (String pck : alwaysAllowedList) {
                    log.debug("allowing package: " + pck);
                }
            }
            alwaysAllowList.addAll(alwaysAllowedList);
        } catch (Exception e) {
            log.error("", e);
        }

        try {
            // Comma-separated extras; StringUtils.split drops empty tokens, so "a,,b" adds a and
            // b.
            String alwaysAllowedList = ConfigManager.get().getString(appContext, "policy_always_allowed_list_from_prefs", "");
            if (StringUtils.isNotEmpty(alwaysAllowedList)) {
                String[] esplited = StringUtils.split(alwaysAllowedList, ",");
                for (String item : esplited) {
                    alwaysAllowList.add(item);
                }
            }

        } catch (Exception e) {
            log.error("", e);
        }

        return alwaysAllowList;
    }

    /**
     * Logs any failure, so callers such as the policy observer continue with the previous
     * collection.
     */
    protected void refreshPackagesSerachCollection(final String from) {
        try {

            _refreshPackagesSerachCollection(from);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Rebuilds packagesSearchCollection, whose meaning depends on the rule. In WHITE mode it holds
     * the allowed packages: the always-allow list plus the policy list. In BLACK or NONE mode it
     * holds the blocked packages, minus the always-allow list in BLACK mode. It then applies the
     * channel-specific lists and fills fullNamePackagesCollection.
     */
    protected void _refreshPackagesSerachCollection(final String from) {
        List<String> packagesSearchCollectionTmp = new ArrayList<String>();
        List<String> allowList = getAlwaysAllowList();

        currPolicyData.getAppWhiteList().getAlwaysAllowListFromPolicy();


        // Means "settings may run". In white mode it is true only if settings is listed; in black
        // mode it is false when settings is listed, because listing it there blocks it.
        boolean settingsWasInList = true;

        if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")) {

            packagesSearchCollectionTmp.addAll(allowList);


            settingsWasInList = false;
            for (String packageName : currPolicyData.getAppWhiteList().getAppList()) {
                packagesSearchCollectionTmp.add(packageName);
                if (StringUtils.equalsIgnoreCase(packageName, "com.android.settings")) {
                    settingsWasInList = true;
                }

                try {
                    if ((ProcessTools.knox && (Build.VERSION.SDK_INT >= 21)
                            || (ProcessTools.deviceOwner))) {
                        // An activity-level entry such as "com.x/com.x.Main" also allows the bare
                        // package "com.x", because these channels work at package level.
                        if (packageName.contains("/")) {
                            packagesSearchCollectionTmp.add(StringUtils.split(packageName, "/")[0]);
                        }
                    }

                } catch (Exception e) {
                    log.error("", e);
                }
            }

            // In white mode the installer packages are allowed only when installs are not blocked.
            if (!currPolicyData.getKioskGeneral().isBlockInstall()) {
                packagesSearchCollectionTmp.add("com.android.packageinstaller");
                packagesSearchCollectionTmp.add("com.google.android.packageinstaller");
            } else {
                packagesSearchCollectionTmp.remove("com.android.packageinstaller");
                packagesSearchCollectionTmp.remove("com.google.android.packageinstaller");
            }


        } else {


            // In black mode, blocking installs adds the installers to the blocked set and strips
            // them from allowList, so the removeAll below does not take them out again.
            if (currPolicyData.getKioskGeneral().isBlockInstall()) {
                packagesSearchCollectionTmp.add("com.android.packageinstaller");
                packagesSearchCollectionTmp.add("com.google.android.packageinstaller");
                allowList.remove("com.android.packageinstaller");
                allowList.remove("com.google.android.packageinstaller");
            } else {
                packagesSearchCollectionTmp.remove("com.android.packageinstaller");
                packagesSearchCollectionTmp.remove("com.google.android.packageinstaller");
            }

            settingsWasInList = true;

            for (String packageName : currPolicyData.getAppWhiteList().getAppList()) {
                packagesSearchCollectionTmp.add(packageName);

                if (StringUtils.equalsIgnoreCase(packageName, "com.android.settings")) {
                    settingsWasInList = false;
                }
            }
        }

        this.needKnoxSettingsCheck = !settingsWasInList;


        // The lock covers the rule, the contents and the channel lists together, so the polling
        // loop, which locks the same set, never sees a half-built collection.
        synchronized (packagesSearchCollection) {

            this.AppsRule = currPolicyData.getAppWhiteList().getBlockingType();
            packagesSearchCollection.clear();
            packagesSearchCollection.addAll(packagesSearchCollectionTmp);


            if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_BLACK")) {
                // Always-allow packages are removed first and always-block preferences are added
                // after, so an always-block entry wins even over an always-allow one.
                packagesSearchCollection.removeAll(allowList);

                String alwaysBlockedList = ConfigManager.get().getString(appContext, "policy_always_block_list_from_prefs", "");
                if (StringUtils.isNotEmpty(alwaysBlockedList)) {
                    String[] esplited = StringUtils.split(alwaysBlockedList, ",");
                    for (String item : esplited) {
                        packagesSearchCollection.add(item);
                    }
                }
            }


            if ((ProcessTools.knox && Build.VERSION.SDK_INT >= 21)) {
                refreshAppsCollectionKnox();
            } else if (ProcessTools.vendorsdk) {
                refreshAppsCollectionVendorSDK();
            } else if (ProcessTools.deviceOwner) {
                refreshAppsCollectionDeviceOwner("_refreshPackagesSerachCollection " + from);
            }

            // Records the packages that have "package/Class" entries. For example
            // "com.x/com.x.Main" adds "com.x", so the polling loop then matches the running
            // activity as "com.x/com.x.Main".
            fullNamePackagesCollection.clear();
            for (String packageFullName : packagesSearchCollection) {
                if (packageFullName.contains("/")) {
                    String[] esplited = StringUtils.split(packageFullName, "/");
                    fullNamePackagesCollection.add(esplited[0]);
                }
            }
        }
    }

    /**
     * Unhides every package recorded as hidden by policy using root pm commands. Successes leave
     * the record; failures stay in it for the next attempt. It shares the instance lock with
     * systemHideAppsList.
     */
    private synchronized void systemUnHideAppsList() {
        log.debug("systemUnHideAppsList");
        Set<String> hidedPackagesList = ConfigManager.get().getStringSet(appContext, "packages_hidden_by_policy", new HashSet<String>());
        Set<String> newPackagesListToHide = new HashSet<>();

        for (String packageName : hidedPackagesList) {
            try {
                String cmd = "pm unhide " + quoteShellArg(packageName);
                ProcessTools.runAsRootSync(cmd, "unhide");
            } catch (Exception e) {
                newPackagesListToHide.add(packageName);
                log.error("", e);
            }
        }

        ConfigManager.get().putStringSet(appContext, "packages_hidden_by_policy", newPackagesListToHide);
    }

    /**
     * Hides the given packages, minus the always-allow list and the two settings packages. The
     * record is saved before any pm command runs, so a package whose hide failed is still recorded
     * and later unhidden.
     */
    private synchronized void systemHideAppsList(ArrayList<String> packages) {
        log.debug("systemHideAppsList");
        Set<String> newPackagesListToHide = new HashSet<>(packages);
        newPackagesListToHide.removeAll(getAlwaysAllowList());
        newPackagesListToHide.remove("com.android.settings");
        newPackagesListToHide.remove("com.seewo.settings");

        // Packages hidden by an earlier policy stay in the set until the kiosk unhides them.
        Set<String> hiddenPackages = new HashSet<>(ConfigManager.get().getStringSet(appContext, "packages_hidden_by_policy", new HashSet<String>()));
        hiddenPackages.addAll(newPackagesListToHide);
        ConfigManager.get().putStringSet(appContext, "packages_hidden_by_policy", hiddenPackages);

        for (String packageName : newPackagesListToHide) {
            try {
                String cmd = "pm hide " + quoteShellArg(packageName);
                ProcessTools.runAsRootSync(cmd, "hide");
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }

    /**
     * Wraps the argument in single quotes and turns each embedded quote into '\'' so the shell
     * sees one literal word; for example ab'c becomes 'ab'\''c'.
     */
    private static String quoteShellArg(String arg) {
        return "'" + StringUtils.replace(arg, "'", "'\\''") + "'";
    }

    /**
     * The prevent-start list is cleared on every call, so with kiosk off it stays empty. With
     * kiosk on, BLACK blocks the collection, and WHITE blocks every installed app that is not in
     * the collection.
     */
    private void refreshAppsCollectionKnox() {
        KnoxManager.get().getmEDM().getApplicationPolicy().clearPreventStartBlackList();

        if (is_kiosk_on.get()) {

            if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_BLACK")) {
                addPackagesToPreventStartBlackList(new ArrayList<String>(packagesSearchCollection));

            } else if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")) {
                String[] installedApps = KnoxManager.get().getmEDM().getApplicationPolicy().getInstalledApplicationsIDList();
                ArrayList<String> blockList = new ArrayList<>();
                for (String installedPackage : installedApps) {
                    if (!packagesSearchCollection.contains(installedPackage)) {
                        blockList.add(installedPackage);
                    }
                }

                addPackagesToPreventStartBlackList(blockList);
            }
        }
    }

    /**
     * Same scheme with the vendor SDK lists, both cleared first. The installer package is never
     * put on the black list, and white mode also disables the other launchers.
     */
    private void refreshAppsCollectionVendorSDK() {
        VendorSdkManager.get().vendorSdk.clearAppBlackList();
        VendorSdkManager.get().vendorSdk.clearAppWhiteList();

        if (is_kiosk_on.get()) {

            if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_BLACK")) {
                // Removes from the shared collection itself; the caller holds its lock, and the
                // polling loop will no longer kill the installer in black mode either.
                packagesSearchCollection.remove("com.google.android.packageinstaller");
                VendorSdkManager.get().vendorSdk.addToAppBlackList(new ArrayList<String>(packagesSearchCollection));

            } else if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")) {

                List<ApplicationInfo> applicationInfos = appContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
                ArrayList<String> blockList = new ArrayList<>();

                for (ApplicationInfo applicationInfo : applicationInfos) {
                    if (!packagesSearchCollection.contains(applicationInfo.packageName)) {
                        blockList.add(applicationInfo.packageName);
                    }
                }
                blockList.remove("com.google.android.packageinstaller");
                VendorSdkManager.get().vendorSdk.addToAppBlackList(blockList);

                try {
                    disableLaunchers();
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        }
    }

    /**
     * First re-enables all launcher-icon apps, so the previous policy's disables are undone, then
     * disables by rule. In white mode the block list comes from that re-enabled list, so when it
     * is empty (multi_kiosk or compliance lockdown) nothing is disabled.
     */
    private void refreshAppsCollectionDeviceOwner(String src) {

        log.debug("refreshAppsCollectionDeviceOwner enabling apps");
        ArrayList<String> allApps = enableInstalledAppsDeviceOwner("refreshAppsCollectionDeviceOwner from " + src);

        if (is_kiosk_on.get()) {

            if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_BLACK")) {
                packagesSearchCollection.remove("com.google.android.packageinstaller");
                DeviceAdminTools.enableApps(new ArrayList<String>(packagesSearchCollection), false, "refreshAppsCollectionDeviceOwner BLOCK_TYPE_BLACK");

            } else if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")) {


                ArrayList<String> blockList = new ArrayList<>();

                for (String packageName : allApps) {
                    if (!packagesSearchCollection.contains(packageName)) {
                        blockList.add(packageName);
                    }
                }
                blockList.remove("com.google.android.packageinstaller");
                DeviceAdminTools.enableApps(blockList, false, "refreshAppsCollectionDeviceOwner BLOCK_TYPE_WHITE " + src);

                try {
                    disableLaunchers();
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        }
    }

    /**
     * Returns the launcher-icon packages it enabled, or an empty list when multi_kiosk or
     * compliance lockdown skipped the step.
     */
    private ArrayList<String> enableInstalledAppsDeviceOwner(String from) {
        ArrayList<String> allApps = new ArrayList<String>();
        boolean is_multi_kiosk = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("multi_kiosk", false);
        if (!is_multi_kiosk) {
            try {
                boolean compliance_lockdown = ConfigManager.get().getBoolean(appContext, "compliance_lockdown", false);
                if (!compliance_lockdown) {
                    allApps = PackageTools.getPackagesWithLauncherIcon(appContext);
                    DeviceAdminTools.enableApps(allApps, true, "enableInstalledAppsDeviceOwner " + from);
                }

            } catch (Exception e) {
                log.error("", e);
            }
        }
        return allApps;

    }

    /**
     * On SDK 24+ with show_student_icon set, the browser package is kept off the list and the flag
     * records it; the polling loop then sends the user home instead. The flag is only assigned in
     * this branch.
     */
    public void addPackagesToPreventStartBlackList(ArrayList<String> packages) {
        if (Build.VERSION.SDK_INT >= 24) {
            if (PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("show_student_icon", false)) {
                wasChromeSupposedToBeBlocked = packages.remove("com.android.chrome");
            }
        }

        log.debug("addPackagesToPreventStartBlackList: " + ArrayUtils.toString(packages));
        KnoxManager.get().getmEDM().getApplicationPolicy().addPackagesToPreventStartBlackList(packages);
    }

    /**
     * Returns the first listed launcher that is the system default, or "" when none is.
     * getLaunchers leaves this app out, so this app is never returned.
     */
    private String getCurrentLauncherPackage(Context context) {
        List<PackageMetaData> launchers = getLaunchers();

        for (PackageMetaData launcher : launchers) {
            if (ActivityTools.isLauncherDefault(context, launcher.getPackageName())) {
                return launcher.getPackageName();
            }
        }
        return "";
    }

    /**
     * Daemon thread polling every 300 ms for the whole process lifetime. Each pass reads the
     * foreground package and class and kills or redirects according to AppsRule. Exceptions are
     * logged per pass so the loop keeps running.
     */
    private void startMainLoop() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(300);
                    } catch (Exception e) {
                        log.error("", e);
                    }

                    try {
                        if (!is_kiosk_on.get()) {
                            continue;
                        }

                        if (currPolicyData == null) {
                            continue;
                        }

                        // With no app rule, the only check is blocked installs: a foreground
                        // installer package is killed.
                        if (AppsRule.equalsIgnoreCase("BLOCK_TYPE_NONE")) {
                            if (!currPolicyData.getKioskGeneral().isBlockInstall()) {
                                continue;
                            }

                            String[] pckAndClass = ActivityTools.getCurrentRunningPckAndClass(appContext, false);

                            String currRunningAppPackageName = pckAndClass[0];
                            String currRunningAppClassName = pckAndClass[1];

                            if (currRunningAppPackageName.equalsIgnoreCase("com.android.packageinstaller")) {
                                PackageTools.kill(appContext, currRunningAppPackageName);
                            }

                            if (currRunningAppPackageName.equalsIgnoreCase("com.google.android.packageinstaller")) {
                                PackageTools.kill(appContext, currRunningAppPackageName);
                            }
                            continue;
                        }

                        // On SDK 24+ with Knox or device owner, apps are blocked by the channel
                        // lists, so the loop only handles settings and the browser. It skips even
                        // the foreground query when neither needs checking.
                        if ((Build.VERSION.SDK_INT >= 24) &&
                                (ProcessTools.knox || ProcessTools.deviceOwner)) {
                            if (!needKnoxSettingsCheck && !wasChromeSupposedToBeBlocked) {
                                continue;
                            }
                        }

                        String[] pckAndClass = ActivityTools.getCurrentRunningPckAndClass(appContext, false);


                        String currRunningAppPackageName = pckAndClass[0];
                        String currRunningAppClassName = pckAndClass[1];


                        if ((Build.VERSION.SDK_INT >= 24) &&
                                (ProcessTools.knox || ProcessTools.deviceOwner)) {

                            if (needKnoxSettingsCheck &&
                                    StringUtils.equalsIgnoreCase(currRunningAppPackageName, "com.android.settings")) {
                                PackageTools.kill(appContext, currRunningAppPackageName);
                            }


                            if (wasChromeSupposedToBeBlocked &&
                                    StringUtils.equalsIgnoreCase(currRunningAppPackageName, "com.android.chrome")) {
                                // The browser is sent behind the home screen rather than killed,
                                // since it was kept off the Knox prevent-start list.
                                Intent startMain = new Intent(Intent.ACTION_MAIN);
                                startMain.addCategory(Intent.CATEGORY_HOME);
                                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                appContext.startActivity(startMain);
                            }

                            continue;
                        }

                        if (fullNamePackagesCollection.contains(currRunningAppPackageName)) {
                            currRunningAppPackageName += "/" + currRunningAppClassName;
                        }

                        synchronized (packagesSearchCollection) {
                            if (AppsRule.equalsIgnoreCase("BLOCK_TYPE_BLACK")) {
                                if (packagesSearchCollection.contains(currRunningAppPackageName)) {
                                    log.warn("blocking " + currRunningAppPackageName);
                                    PackageTools.kill(appContext, currRunningAppPackageName);
                                    continue;
                                }
                            } else {
                                // In white mode anything not in the collection is killed, except
                                // the system admin-add screen, so the prompt from startDeviceAdmin
                                // can still be completed.
                                if (!packagesSearchCollection.contains(currRunningAppPackageName)) {
                                    if (
                                            currRunningAppPackageName.equalsIgnoreCase("com.android.settings")
                                                    && currRunningAppClassName.equalsIgnoreCase("com.android.settings.DeviceAdminAdd")) {
                                        continue;
                                    }
                                    log.warn("blocking " + currRunningAppPackageName);
                                    PackageTools.kill(appContext, currRunningAppPackageName);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        log.error("", ex);
                    }
                } // end of while true
            }
        });
        thread.setDaemon(true);
        thread.setName("main loop");
        thread.start();

    }

    /**
     * In-memory copy of the persisted "is_kiosk_on" value; only changeKioskState and
     * setKioskStateFromPref write it.
     */
    private AtomicBoolean is_kiosk_on = new AtomicBoolean(false);
    /**
     * Null until loadPolicyDataFromStorage, which always leaves a non-null policy behind.
     */
    public Policy currPolicyData;
    /**
     * Copied from the app policy inside the collection lock; volatile because the polling loop
     * also reads it outside that lock.
     */
    public volatile String AppsRule = "BLOCK_TYPE_NONE";
    /**
     * Doubles as its own lock for rebuilds and polling-loop checks. Its contents are allowed or
     * blocked packages depending on AppsRule.
     */
    public HashSet<String> packagesSearchCollection = new HashSet<String>();
    public HashSet<String> fullNamePackagesCollection = new HashSet<String>();

    /**
     * onPolicyChanged drives the rebuild and apply cycle; the others are fired by stopKiosk,
     * handlePolicyChangeNowOn and stopKioskLauncher for outside listeners.
     */
    public UscObservable onPolicyChanged = new UscObservable();
    public UscObservable onStopPolicy = new UscObservable();
    public UscObservable onLauncherIconsChanged = new UscObservable();
    public UscObservable onKioskLauncherStopped = new UscObservable();
    public UscObservable onPrePolicyReplaceEvent = new UscObservable();

    public boolean isFirstTime = true;
    private boolean wasChromeSupposedToBeBlocked;

    /**
     * Orders apps by display name with the default-locale Collator, a locale-aware order rather
     * than raw character codes.
     */
    public static final Comparator<AppBasicData> ALPHA_COMPARATOR = new Comparator<AppBasicData>() {
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(AppBasicData object1, AppBasicData object2) {
            return sCollator.compare(object1.getAppName(), object2.getAppName());
        }
    };

    /**
     * Rebuilds the filtered, sorted app list, but only while the kiosk is on; errors are logged.
     */
    public void onContentChanged(Context context) {
        try {
            if (!is_kiosk_on.get()) {
                return;
            }

            LocalInstalledAppsProvider localInstalledAppsProvider = new LocalInstalledAppsProvider();
            localInstalledAppsProvider.init(context == null ? appContext : context);

            ArrayList<AppBasicData> installedAppMetaDatas = localInstalledAppsProvider.getInstalledApps();

            this.installedAppMetaDatas = getInstalledAppMetaDatas();
        } catch (Exception e) {
            log.error("", e);
        }
    }

    public static class Holder {
        static final LauncherManager INSTANCE = new LauncherManager();
    }

    /**
     * Lists installed packages that have no launch intent, which getAlwaysAllowList then always
     * allows. On a DayDream headset the DayDream launch apps are taken out, so policy can block
     * them. A null package list is treated as empty.
     */
    public ArrayList<String> getNonlauncherPackages() {

        List<ApplicationInfo> all = appContext
                .getPackageManager().getInstalledApplications(0);

        if (all == null) {
            all = new ArrayList<ApplicationInfo>();
        }

        ArrayList<String> nonLauncherPackages = new ArrayList<String>();


        for (int i = 0; i < all.size(); i++) {
            String packageName = all.get(i).packageName;
            if (appContext.getPackageManager().getLaunchIntentForPackage(packageName) == null) {
                nonLauncherPackages.add(packageName);
                continue;
            }
        }

        if (DayDreamHelper.get().isDayDreamHeadset(appContext)) {
            List<ResolveInfo> dayDreamPackages = DayDreamHelper.get().getDayDreamLaunchApps(appContext);
            for (ResolveInfo resolveInfo : dayDreamPackages) {
                nonLauncherPackages.remove(resolveInfo.activityInfo.packageName);
            }

        }

        return nonLauncherPackages;
    }

    /**
     * Both accessors need init to have built the list; pos must be below getAppsCount.
     */
    public int getAppsCount() {
        return installedAppMetaDatas.size();
    }

    public AppBasicData getInstallAppMetaData(int pos) {

        return installedAppMetaDatas.get(pos);
    }

    /**
     * Builds the display entry for whitelist URL pos, valid for 0 to getUrlCount()-1. It uses the
     * resolver's cached title and icon, or else the URL itself as title and an icon fetched by
     * getBitmapFromUrl.
     */
    public UrlBasicData getUrl(int pos) {
        if (currPolicyData == null) {
            return null;
        }

        PolicySubCatagoryWeb policySubCatagoryWeb = currPolicyData.getPolicySubCatagoryWeb();
        if (policySubCatagoryWeb == null) {
            return null;
        }

        if (!policySubCatagoryWeb.getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")) {
            return null;
        }

        String url = policySubCatagoryWeb.getUrlList().get(pos);
        UrlBasicData basicData = new UrlBasicData();
        basicData.setUrl(url);

        URLMetaData urlMetaData = URLMetaDataResolver.get().getUrlMetaData(url);
        if (urlMetaData != null) {
            basicData.setTitle(urlMetaData.getTitle());
            basicData.setFavIcon(urlMetaData.getBitmap());
        } else {
            basicData.setTitle(url);
            basicData.setFavIcon(URLMetaDataResolver.get().getBitmapFromUrl(url));
        }

        return basicData;


    }

    /**
     * Lists the HOME activities other than this app's own and any FallbackHome placeholder; this
     * is the set disableLaunchers turns off.
     */
    public List<PackageMetaData> getLaunchers() {
        PackageManager pm = appContext.getPackageManager();
        List<PackageMetaData> laucnhers = new ArrayList<PackageMetaData>();

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);

        CollectionUtils.filter(resolveInfos, new Predicate<ResolveInfo>() {
            @Override
            public boolean evaluate(ResolveInfo resolveInfo) {

                if (appContext.getApplicationInfo().packageName.equalsIgnoreCase(resolveInfo.activityInfo.packageName)) {
                    return false;
                }
                if (StringUtils.equalsIgnoreCase(resolveInfo.activityInfo.name, "com.android.settings.FallbackHome")) {
                    return false;
                }
                if (StringUtils.equalsIgnoreCase(resolveInfo.activityInfo.name, "com.android.tv.settings.system.FallbackHome")) {
                    return false;
                }
                // Catches any FallbackHome variant, including the two exact names checked above.
                if (StringUtils.containsIgnoreCase(resolveInfo.activityInfo.name, "FallbackHome")) {
                    return false;
                }

                return true;
            }
        });

        for (ResolveInfo resolveInfo : resolveInfos) {
            PackageMetaData launcher = new PackageMetaData(resolveInfo.activityInfo.packageName,
                    resolveInfo.activityInfo.name);
            laucnhers.add(launcher);
        }

        return laucnhers;
    }

    /**
     * Records the current default home activity. The package "android" means the system chooser
     * answered, so no default is set, and empty values are saved. The launcher list is saved even
     * when this lookup fails.
     */
    public void storeLaunchers(List<PackageMetaData> launchers) throws Exception {

        try {
            PackageManager pm = appContext.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);


            ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            String currentHomePackage = resolveInfo.activityInfo.packageName;

            if (StringUtils.isEmpty(currentHomePackage) ||
                    StringUtils.equalsIgnoreCase(currentHomePackage, "android")
                    ) {
                log.debug("no default launcher found");
                ConfigManager.get().putString(appContext, "saved_default_launcher_package", "");
                ConfigManager.get().putString(appContext, "saved_default_launcher_class", "");
            } else {
                log.debug("Current launcher Package Name:" + currentHomePackage + " , class: " + resolveInfo.activityInfo.name);
                ConfigManager.get().putString(appContext, "saved_default_launcher_package", currentHomePackage);
                ConfigManager.get().putString(appContext, "saved_default_launcher_class", resolveInfo.activityInfo.name);
            }
        } catch (Exception e) {
            log.error("", e);
        }

        ConfigManager.get().saveObj(appContext, "", "launchers", launchers);

    }

    /**
     * Reads back the list saved by storeLaunchers. It expects a map holding the list under
     * "java.util.ArrayList", with each item flat or nested under the class-name key. It returns
     * null when nothing was saved or reading fails; unreadable items are skipped.
     */
    public List<PackageMetaData> loadLaunchers() throws Exception {

        try {
            HashMap<String, Object> restored = (HashMap<String, Object>) ConfigManager.get().getObj
                    (appContext, "", "launchers", HashMap.class);

            if (restored == null) {
                return null;
            }
            List<PackageMetaData> laucnhersData = new ArrayList<PackageMetaData>();
            List packageMetaDatas = (List) restored.get("java.util.ArrayList");
            for (Object item : packageMetaDatas) {
                try {
                    HashMap packageMetaData = (HashMap) item;
                    String packageName = (String) packageMetaData.get("packageName");
                    String className = (String) packageMetaData.get("className");

                    if (StringUtils.isEmpty(packageName)) {
                        HashMap inner = (HashMap) packageMetaData.get("com.bellalia.mdmlauncher.model.PackageMetaData");
                        packageName = (String) inner.get("packageName");
                        className = (String) inner.get("className");
                    }

                    PackageMetaData packageMetaDataObj = new PackageMetaData();
                    packageMetaDataObj.setClassName(className);
                    packageMetaDataObj.setPackageName(packageName);

                    laucnhersData.add(packageMetaDataObj);
                } catch (Exception e) {
                    log.error("", e);
                }
            }
            return laucnhersData;
        } catch (Exception e) {
            log.error("", e);
        }
        return null;
    }

    /**
     * Skipped on DayDream headsets or when is_disable_launchers is false. A device owner just
     * makes this app's activity the persistent preferred home. Otherwise every other launcher is
     * disabled, or hidden for one package on SDK 28+ system processes.
     */
    public void disableLaunchers() throws Exception {

        if (!isDisableLaunchers(appContext)) {
            return;
        }

        if (ProcessTools.deviceOwner) {
            setDefaultLauncher();
            return;
        }

        List<PackageMetaData> launchers = getLaunchers();
        if (launchers == null || launchers.size() == 0) {
            return;
        }

        // The list and the default are stored before anything is disabled, because after that the
        // package manager would no longer resolve the old default home.
        storeLaunchers(launchers);

        saveBackupLauncher();

        for (PackageMetaData launcher : launchers) {

            if ((Build.VERSION.SDK_INT >= 28) && ProcessTools.system && StringUtils.equalsIgnoreCase(launcher.getPackageName(), "com.tblenovo.launcher")) {
                ProcessTools.hidePackage("com.tblenovo.launcher", true);
            } else {
                ProcessTools.enablePackage(appContext, launcher.getComponentName(), false);
            }
        }

    }

    private void setDefaultLauncher() {

        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        DeviceAdminTools.addPersistentPreferredActivity(appContext, filter,
                new ComponentName(appContext.getPackageName(), LauncherMainActivity.class.getCanonicalName()));
    }

    private void clearDefaultLauncher() {
        DeviceAdminTools.clearPackagePersistentPreferredActivities(appContext, appContext.getPackageName());
    }

    private void saveBackupLauncher() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);


            ResolveInfo resolveInfo = appContext.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (resolveInfo != null) {
                String backupLauncher = resolveInfo.activityInfo.packageName + "/" + resolveInfo.activityInfo.name;
                ConfigManager.get().putString(appContext, "backup_launcher", backupLauncher);
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Reverses disableLaunchers. With no saved list it enables the backup launcher, or on Knox the
     * stock launcher package. With a saved list it re-enables every saved launcher, then on Knox
     * restores the saved default explicitly.
     */
    public void enableLaunchers() throws Exception {

        if (!isDisableLaunchers(appContext)) {
            return;
        }

        if (ProcessTools.deviceOwner) {
            clearDefaultLauncher();
            return;
        }

        List<PackageMetaData> launchers = loadLaunchers();
        if (launchers == null) {
            String backup_launcher = ConfigManager.get().getString(appContext, "backup_launcher", "");
            if (StringUtils.isNotEmpty(backup_launcher)) {
                ProcessTools.enablePackage(appContext, backup_launcher, true);
            } else if (ProcessTools.knox) {

                ProcessTools.enablePackage(appContext, "com.sec.android.app.launcher", true);
            }
        } else {
            String savedDefaultLauncherPackage = ConfigManager.get().getString(appContext, "saved_default_launcher_package", "");
            String savedDefaultLauncherClass = ConfigManager.get().getString(appContext, "saved_default_launcher_class", "");
            Boolean haveDefaultLauncherToEnable = false;
            // Knox does not use the single-launcher path because the default is restored through
            // KnoxManager after the loop.
            if (StringUtils.isNotEmpty(savedDefaultLauncherPackage) &&
                    StringUtils.isNotEmpty(savedDefaultLauncherClass)) {
                if (!ProcessTools.knox) {
                    haveDefaultLauncherToEnable = true;
                }
            }

            for (PackageMetaData launcher : launchers) {

                // when a default launcher was saved, only that one is re-enabled
                if (haveDefaultLauncherToEnable) {
                    if (!StringUtils.equalsIgnoreCase(savedDefaultLauncherPackage, launcher.getPackageName()) ||
                            !StringUtils.equalsIgnoreCase(savedDefaultLauncherClass, launcher.getClassName())
                            ) {
                        continue;
                    }

                    if ((Build.VERSION.SDK_INT >= 28) && ProcessTools.system && StringUtils.equalsIgnoreCase(launcher.getPackageName(), "com.tblenovo.launcher")) {
                        ProcessTools.hidePackage("com.tblenovo.launcher", false);
                    } else {

                        ProcessTools.enablePackage(appContext, launcher.getComponentName(), true);
                    }

                } else {
                    if ((Build.VERSION.SDK_INT >= 28) && ProcessTools.system && StringUtils.equalsIgnoreCase(launcher.getPackageName(), "com.tblenovo.launcher")) {
                        ProcessTools.hidePackage("com.tblenovo.launcher", false);
                    } else {

                        ProcessTools.enablePackage(appContext, launcher.getComponentName(), true);
                    }
                }
            }
            if (StringUtils.isNotEmpty(savedDefaultLauncherPackage) &&
                    StringUtils.isNotEmpty(savedDefaultLauncherClass) &&
                    ProcessTools.knox
                    ) {
                //restore default launcher for knox
                KnoxManager.get().setDefaultLauncher(savedDefaultLauncherPackage, savedDefaultLauncherClass);
            }
        }

    }

    /**
     * Loads the "local" policy, else the first stored one, else a new empty policy with id
     * "local". It then strips empty URLs, updates the app filter rules, refreshes the kiosk flag
     * and notifies onPolicyChanged. A failure in URL stripping is logged and does not stop the
     * load.
     */
    public void loadPolicyDataFromStorage(String from) {
        try {
            log.debug("loadPolicyDataFromStorage from " + from);
            currPolicyData = ConfigManager.get().getPolicy("local");

            if (currPolicyData == null) {
                List<Policy> allPolicyData = ConfigManager.get().getAllPolicies();

                if (allPolicyData != null && allPolicyData.size() > 0) {
                    currPolicyData = allPolicyData.get(0);
                }
            }

            if (currPolicyData == null) {
                currPolicyData = new Policy();
                currPolicyData.setPolicyId("local");
            }

            try {
                List<String> urlList = currPolicyData.getPolicySubCatagoryWeb().getUrlList();
                Iterator<String> itr = urlList.iterator();
                while (itr.hasNext()) {
                    String item = itr.next();
                    if (StringUtils.isEmpty(item)) {
                        itr.remove();
                        continue;
                    }
                }
            } catch (Exception e) {
                log.error("", e);
            }

            InstalledAppsFilterManager.setBlockRulesData(appContext, currPolicyData);

            setKioskStateFromPref();

            onPolicyChanged.notifyObservers();
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    /**
     * Copies the persisted on flag into memory; synchronized with changeKioskState so the two
     * writers do not interleave.
     */
    private synchronized void setKioskStateFromPref() {
        is_kiosk_on.set(ConfigManager.get().getBoolean(appContext, "is_kiosk_on", false));
    }

    public void stopKiosk() {

        stopKiosk(false);
    }

    /**
     * Turning off: afterBoot true keeps the resume-after-boot flag. The state flips first so
     * handlePolicyChange takes its off branch. Launchers are restored before that step for most
     * channels, but after it for a device owner, once its apps are re-enabled.
     */
    public void stopKiosk(boolean afterBoot) {

        if (!afterBoot) {
            ConfigManager.get().putBoolean(appContext, "resume_kiosk_after_boot", false);
        }

        try {
            changeKioskState(false);

            if (!ProcessTools.deviceOwner) {
                if (isDisableLaunchers(appContext)) {
                    stopKioskLauncher();
                }
            }

            try {
                boolean is_multi_kiosk = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("multi_kiosk", false);
                if (!is_multi_kiosk) {
                    PolicyComplianceHandler.get().stopComplianceCheck();
                }

            } catch (Exception e) {
                log.error("", e);
            }
            handlePolicyChange();


            if (ProcessTools.deviceOwner) {
                try {
                    handleDeviceOwnerPolicyChange();
                } catch (Exception e) {
                    log.error("", e);
                }

                if (isDisableLaunchers(appContext)) {
                    stopKioskLauncher();
                }
            }


            LauncherMainActivity.isFirstLaunch = true;


        } catch (Exception e) {
            log.error("", e);
        }


        onStopPolicy.notifyObservers();
    }

    /**
     * Launcher swapping is on by default and always off on DayDream headsets.
     */
    private boolean isDisableLaunchers(Context context) {
        boolean is_disable_launchers = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_disable_launchers", true);
        return !DayDreamHelper.get().isDayDreamHeadset(context) && is_disable_launchers;
    }

    /**
     * Persists before updating memory, so a later setKioskStateFromPref reads the same value.
     */
    private synchronized void changeKioskState(boolean val) {
        ConfigManager.get().putBoolean(appContext, "is_kiosk_on", val);
        is_kiosk_on.set(val);
    }

    /**
     * Broadcasts stop_kiosk, restores the other launchers, and disables this app's home activity.
     * Unless this is a remote MDM kiosk with a pending policy refresh (default true), it then
     * opens the home screen in the background, with stop_kiosk broadcast before and one second
     * after.
     */
    @SuppressLint("StaticFieldLeak")
    private void stopKioskLauncher() {
        appContext.sendBroadcast(new Intent("stop_kiosk"));

        try {
            enableLaunchers();
        } catch (Exception e) {
            log.error("", e);
        }


        try {
            enablePackage(LauncherMainActivity.class.getCanonicalName(), false, true);
        } catch (Exception e) {
            log.error("", e);
        }

        boolean is_policy_refresh_pending = ConfigManager.get().getBoolean(appContext, "is_policy_refresh_pending", true);

        if (!kioskType.equalsIgnoreCase(TYPE_REMOTE_MDM) || !is_policy_refresh_pending) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        appContext.sendBroadcast(new Intent("stop_kiosk"));
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(startMain);
                        Thread.sleep(1000);
                        appContext.sendBroadcast(new Intent("stop_kiosk"));
                    } catch (Exception e) {
                        log.error("", e);
                    }
                    return null;
                }
            }.execute();
        }

        try {
            onKioskLauncherStopped.notifyObservers();
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * With sdkMethod, toggles a component of this app by class name through PackageManager without
     * killing the app, and logs failures. Otherwise it delegates to ProcessTools.
     */
    protected void enablePackage(String packageName, boolean state, boolean sdkMethod) throws Exception {
        if (sdkMethod) {
            try {

                appContext.getPackageManager().setComponentEnabledSetting(
                        new ComponentName(appContext, packageName),
                        state ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            } catch (Exception e) {
                log.error("", e);
            }
        } else {
            ProcessTools.enablePackage(appContext, packageName, state);
        }
    }

    /**
     * The collection is rebuilt while the kiosk is still off, so channel lists are only cleared
     * here; handlePolicyChange applies them after the state flips. A white list installs this app
     * as home; any other rule restores the other launchers.
     */
    public void startKiosk() {
        try {
            LauncherMainActivity.isFirstLaunch = true;

            log.debug("startKiosk");
            try {
                refreshPackagesSerachCollection("startKiosk");
            } catch (Exception e) {
                log.error("", e);
            }

            changeKioskState(true);

            if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")) {
                startKioskLauncher();
            } else {
                stopKioskLauncher();
            }

            handlePolicyChange();
        } catch (Exception e) {
            log.error("", e);
        }
    }


    /**
     * Disables the other launchers, enables this app's home activity, then fires HOME so it comes
     * to the front. A system process also clears recent tasks.
     */
    private void startKioskLauncher() {

        if (!isDisableLaunchers(appContext)) {
            return;
        }

        log.debug("startKioskLauncher");
        try {
            disableLaunchers();
        } catch (Exception e) {
            log.error("", e);
        }

        try {
            enablePackage(LauncherMainActivity.class.getCanonicalName(), true, true);
        } catch (Exception e) {
            log.error("", e);
        }


        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(startMain);

        if (ProcessTools.system) {
            SCManagerClient.get().removeRecents();
        }

    }

    /**
     * Re-sends the current policy and on/off state to the adapter on demand, outside the normal
     * policy-change path.
     */
    public void doPolicyRemoteSettingsBundleAdapterCheck() {
        try {
            doPolicyRemoteSettingsBundleAdapter(is_kiosk_on.get());
        } catch (Exception e) {
            log.error("", e);
        }
    }
}
