/*
 * Wraps PackageManager queries and privileged package actions (stop, uninstall, enable, disable,
 * usage stats) behind static helpers. For the actions it picks one path from the static flags in
 * ProcessTools (knox, vendorsdk, deviceOwner, root, system) and falls back to shell commands run
 * through ProcessTools.runAsRootSync. Package names are quoted with shellQuote before they reach a
 * shell. The last helpers decide whether a service should start in the foreground, using default
 * SharedPreferences keys and the API level.
 */
package org.bellalia.common.tools.android;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.bellalia.samsung.scmanager.KnoxManager;
import com.bellalia.scmanager.SCManagerClient;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.vendorsdk.VendorSdkManager;

public class PackageTools {

    static Logger log = LoggerFactory.getLogger(PackageTools.class);


    /**
     * Matches the exact, case-sensitive package name by scanning every installed application; the
     * flag 0 asks for no extra data.
     */
    public static boolean isPackageExists(Context context, String targetPackage){
        List<ApplicationInfo> packages;
        PackageManager pm;
        pm = context.getPackageManager();
        packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(targetPackage))
                return true;
        }
        return false;
    }

    /**
     * Unlike the overload above, the name match ignores case, and the installed versionCode must
     * be at least the one given: installed 12 and asked 10 gives true, asked 13 gives false.
     */
    public static boolean isPackageExists(Context context, String packageName, int versionCode) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for(int i=0; i< packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            if(packageInfo.packageName.equalsIgnoreCase(packageName) && packageInfo.versionCode >= versionCode)
                return true;
        }
        return false;
    }

    /**
     * Throws NameNotFoundException rather than returning a sentinel when the package is not
     * installed.
     */
    public static int getPackageVersion(Context context, String packageName) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
    }

    public static void kill(Context context, String packageName) throws Exception {
        try {
            // Keeps only the package part of a component-style string, so "com.a/.Main" becomes
            // "com.a"; a null name is caught here and only logged.
            int i = packageName.indexOf("/");
            if(i != -1)
                packageName = packageName.substring(0, i);
        } catch (Exception e) {
            log.error("", e);
        }
        // The own-package check runs on the trimmed name and ignores case.
        if(StringUtils.equalsIgnoreCase(context.getPackageName(), packageName))
            throw new Exception("Cannot stop own package");

        // Only the first matching flag is used, in the order knox, deviceOwner, root; when none is
        // set the method returns without doing anything.
        if (ProcessTools.knox) {
            KnoxManager.get().killPackage(packageName);
        } else if (ProcessTools.deviceOwner) {
            // Stops the app by turning it off and back on through DeviceAdminTools, and only when
            // it is not hidden.
            if(!DeviceAdminTools.isApplicationHidden(packageName)) {
                DeviceAdminTools.enableApp(packageName, false);
                DeviceAdminTools.enableApp(packageName, true);
            }
        } else if (ProcessTools.root) {
            ProcessTools.runAsRootSync("am force-stop " + shellQuote(packageName), "force-stop");
        }

    }

    public static void uninstallPackage(Context context, String packageName) throws Exception {
        uninstallPackage(context, packageName, null);
    }

    /**
     * The optional callback Intent is used only by the device-owner PackageInstaller path; the
     * other paths ignore it.
     */
    public static void uninstallPackage(Context context, String packageName, Intent callback) throws Exception {
        try {
            int i = packageName.indexOf("/");
            if(i != -1)
                packageName = packageName.substring(0, i);
        } catch (Exception e) {
            log.error("", e);
        }
        if(StringUtils.equalsIgnoreCase(context.getPackageName(), packageName))
            throw new Exception("Cannot uninstall own package");
        // Without root it only opens the system uninstall screen and returns at once, so the
        // vendorsdk, knox and deviceOwner branches below run only when ProcessTools.root is also
        // true.
        if (!ProcessTools.root) {
            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (ProcessTools.vendorsdk) {
            VendorSdkManager.get().vendorSdk.uninstallPackage(packageName);
        } else if (ProcessTools.knox) {
            if (!KnoxManager.get().uninstallPackage(packageName))
                throw new Exception("Uninstall " + packageName + " failed");
        } else {
            if (ProcessTools.deviceOwner) {
                // The device-owner path works only on API 21 through 25; API 26 and up and API
                // below 21 both throw.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    throw new Exception("Not supported for this version");
                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // With no callback, the result is broadcast with the bare action
                    // "uninstallAppIntent".
                    Intent uninstallAppIntent = callback == null ? new Intent("uninstallAppIntent") : callback;
                    PendingIntent callbackIntent = PendingIntent.getBroadcast(
                            context, 0, uninstallAppIntent, 0);
                    PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
                    packageInstaller.uninstall(packageName, callbackIntent.getIntentSender());
                    int x=0;
                    boolean ok = true;
                    // Poll up to 30 times, 6 seconds apart, until the package is gone
                    while((x++)<30){
                        // Completion is judged by the package disappearing, not by the broadcast
                        // result; this blocks the calling thread for up to 180 seconds.
                        ok = isPackageExists(context, packageName);
                        if(!ok)
                            break;
                        Thread.sleep(1000*6) ;
                    }
                    if(ok)
                        throw new Exception("Uninstall Failed");
                } else {
                    throw new Exception("Requires minimum sdk level 21");
                }
            } else {
                log.debug("uninstalling: " + packageName);
                // On API 23 and up with the system flag, removal goes through SCManagerClient with
                // no follow-up check; the shell path below re-checks that the package is gone.
                if(ProcessTools.system && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    SCManagerClient.get().uninstallPackage(context, packageName);
                } else {
                    // MultiUsersManager.multiUserCommandLine supplies the user arguments placed
                    // between "pm uninstall" and the quoted package name.
                    ProcessTools.runAsRootSync("pm uninstall " + MultiUsersManager.multiUserCommandLine() + " " + shellQuote(packageName), "uninstalling " + packageName);
                    if (isPackageExists(context, packageName))
                        throw new Exception("Uninstall Failed");
                }

            }
        }
    }

    /**
     * Has no own-package check and no component trimming; the branch order is knox, vendorsdk,
     * deviceOwner, then the root shell.
     */
    public static void disablePackageUser(String packageName) throws Exception {
        if (ProcessTools.knox) {
            KnoxManager.get().enablePackage(packageName, false);
        } else if (ProcessTools.vendorsdk) {
            VendorSdkManager.get().vendorSdk.disableApp(packageName,false);
        } else if (ProcessTools.deviceOwner) {
            DeviceAdminTools.enableApp(packageName, false);
        } else {
            ProcessTools.runAsRootSync("pm " + "disable-user".toLowerCase() + MultiUsersManager.multiUserCommandLine() + " " + shellQuote(packageName),  "disable-user " + packageName);
        }
    }

    /**
     * The Knox path sets the component state through the application policy; otherwise it runs pm
     * enable or pm disable on the quoted ComponentName string.
     */
    public static void enableComp(ComponentName packageCompName, Boolean enable) throws Exception {
        if (ProcessTools.knox) {
            KnoxManager.get().getmEDM().getApplicationPolicy().setApplicationComponentState(packageCompName, enable);
        } else {
            ProcessTools.runAsRootSync("pm " + (enable ? "enable" : "disable").toLowerCase() + MultiUsersManager.multiUserCommandLine() + " " + shellQuote(packageCompName.toString()),  "enabling " + packageCompName.toString());
        }
    }

    /**
     * Same trimming and branch order as disablePackageUser, but the flag picks enable or disable,
     * and the own package is refused only when disabling.
     */
    public static void enable(Context context, String packageName, Boolean enable) throws Exception {
        try {
            int i = packageName.indexOf("/");
            if (i != -1)
                packageName = packageName.substring(0, i);
        } catch (Exception e) {
            log.error("", e);
        }

        if (!enable && StringUtils.equalsIgnoreCase(context.getPackageName(), packageName))
            throw new Exception("Cannot disable own package");
        if (ProcessTools.knox)
            KnoxManager.get().enablePackage(packageName, enable);
        else if (ProcessTools.vendorsdk) {
            VendorSdkManager.get().vendorSdk.disableApp(packageName, enable);
        } else if (ProcessTools.deviceOwner) {
            DeviceAdminTools.enableApp(packageName, enable);
        } else {
            ProcessTools.runAsRootSync("pm " + (enable ? "enable" : "disable").toLowerCase() + MultiUsersManager.multiUserCommandLine() + " " + shellQuote(packageName), "enabling " + packageName);

        }
    }

    /**
     * Wraps the value in single quotes and turns each inner quote into '\'' so the shell reads it
     * as one literal word: O'x becomes 'O'\''x'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Same as kill, including its own-package check and branch order.
     */
    public static void stop(Context context, String packageName) throws Exception {
        kill(context, packageName);
    }

    /**
     * Needs root to grant PACKAGE_USAGE_STATS to this app first; the query then asks for daily
     * buckets from time 0 up to now.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static List<UsageStats> getUsageStats(Context context) throws Exception {
        if(!ProcessTools.root)
            throw new Exception("No permission");
        ProcessTools.runAsRootSync("pm grant " + MultiUsersManager.multiUserCommandLine() + " " + context.getPackageName() + " android.permission.PACKAGE_USAGE_STATS", "grant PACKAGE_USAGE_STATS");
        UsageStatsManager mUsageStatsManager = (UsageStatsManager) context
                .getSystemService(Context.USAGE_STATS_SERVICE);

        List<UsageStats> stats =
        mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                            0, System.currentTimeMillis());

        return stats;
    }


    /**
     * Returns "" when the package is unknown, otherwise the label from the app's resources.
     */
    public static String getAppLabel(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo pacInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // Sets a US-English configuration on the target app's Resources so labelRes resolves
            // to its US string.
            Locale locale = Locale.US;
            Configuration conf = new Configuration();
            conf.locale = locale;
            Resources res = pm.getResourcesForApplication(packageName);
            res.updateConfiguration(conf, context.getResources().getDisplayMetrics());
            String label = null;
            try {
                label = res.getString(pacInfo.labelRes);
            } catch (Resources.NotFoundException e) {
                label = pm.getApplicationLabel(pacInfo).toString();
            }

            return label;
        } catch (PackageManager.NameNotFoundException e) {
                return "";
        }
    }

    /**
     * Returns null when the package is not found; otherwise a 32x32 PNG of the icon, Base64
     * encoded with DEFAULT flags, so line breaks appear in the text.
     */
    public static String getPkgIcon(Context context, String packageName) {
        String pkgbase64 = null;
        Drawable icon = null;
        try {
            icon = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (icon != null) {
            Bitmap bitmap = BitmapTools.applicationIconToBitmap(icon);
            // Scales to exactly 32x32 without filtering, whatever the source aspect ratio.
            Bitmap smaller = Bitmap.createScaledBitmap(bitmap, 32, 32, false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            smaller.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] b = Base64.encode(baos.toByteArray(), Base64.DEFAULT);
            pkgbase64 = new String(b);
        }
        return pkgbase64;
    }

    /**
     * Adds every package name the query returns, with no further filter; GET_UNINSTALLED_PACKAGES
     * widens the query beyond the normally installed set.
     */
    public static ArrayList<String> getHiddenApps(Context context) {
        List<PackageInfo> hses;
        PackageManager pm = context.getPackageManager();
        hses = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        ArrayList<String> installedApps = new ArrayList<>();
        for(PackageInfo packageInfo : hses) {
            installedApps.add(packageInfo.packageName);
        }
        return installedApps;
    }

    public static ArrayList<String> getPackagesWithLauncherIcon(Context context) {
        PackageManager localPackageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        // Logged as-is so the flag value passed to queryIntentActivities shows in the debug log.
        int flags = 139264;
        log.debug("getPackagesWithLauncherIcon flags: " + flags);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launchables = localPackageManager.queryIntentActivities(intent,flags);
        ArrayList<String> launcherApps = new ArrayList<>();
        // A package with several launcher activities appears once per activity.
        for (ResolveInfo appInfo : launchables) {
            launcherApps.add(appInfo.activityInfo.packageName);
        }
        return launcherApps;
    }

    /**
     * Instance method, unlike the rest; true only when the package's first signature equals the
     * first signature of the "android" package, and false when either package is not found.
     */
    public boolean isSignedBySystem(PackageManager packageManager, String packageName) {
        PackageInfo sys= null;
        boolean isSigned = false;
        try {
            sys = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            PackageInfo androidPackageInfo = packageManager.getPackageInfo("android", PackageManager.GET_SIGNATURES);
            if ((sys != null) && (sys.signatures != null)
                    && (androidPackageInfo.signatures[0].equals(sys.signatures[0])))
                isSigned = true;
        } catch (PackageManager.NameNotFoundException e) {
            log.error("", e);
            isSigned = false;
        }
        return isSigned;
    }


    /**
     * The first block only reads privateFlags by reflection and logs it; the answer comes from
     * invoking ApplicationInfo's isPrivilegedApp reflectively, and any failure there gives false.
     */
    public static boolean isPrivilegedApp(ApplicationInfo ai) {
        try {
            Field f = android.content.pm.ApplicationInfo.class.getField("privateFlags");
            Object privateFlags = f.get(ai);
            log.debug("privateFlags: " + privateFlags);
        } catch (Exception e) {
            try {
                log.error("", e);
            } catch (Exception e2) {
                log.error("", e2);
                return false;
            }
        }

        try {
            Method m = ApplicationInfo.class.getDeclaredMethod("isPrivilegedApp");
            return (boolean) m.invoke(ai);
        } catch (Exception e2) {
            log.error("", e2);
            return false;
        }
    }



    public static boolean isAppInSystemPartition(PackageManager pm, String packageName) {
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            log.debug("ai.flags: " + ai.flags);
            // True for a system app and also for an updated system app; an unknown package gives
            // false.
            if ((ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0)
                return true;
         } catch (PackageManager.NameNotFoundException e) {
            log.error("", e);
            return false;
        }


        return false;

    }

    /**
     * Reads the stored "is_in_priv_app" preference and does not inspect the package itself; it is
     * false when unset or on error.
     */
    public static boolean isPrivApp(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_in_priv_app", false);
        } catch (Exception e) {
            log.error("", e);
        }
        return false;
    }

    /**
     * Logs the decision; if the call throws, the default true is returned.
     */
    public static boolean isStartForegroundService(Context context) {
        boolean res = true;

        try {
            res = _isStartForegroundService(context);
            try {
                log.debug("isStartForegroundService: " + res);
            } catch (Exception e) {
                log.error("", e);
            }

        } catch (Exception e) {
            log.error("", e);
        }

        return res;
    }

    /**
     * Checks run in order and the first match wins: either force flag gives true, the stored
     * priv-app flag gives false, and during OEM registration with the wizard still shown only
     * three hard-coded OEM names, compared ignoring case, give true.
     */
    public static boolean _isStartForegroundService(Context context) {
        try {
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("force_start_fg_service", false))
                return true;
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("service_is_foreground", false))
                return true;
            if (isPrivApp(context))
                return false;
            boolean showWizard = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_wizard", true);
            boolean isOemRegistration = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("do_oem_registration", false);
            if (isOemRegistration && showWizard) {
                String registredOem = PreferenceManager.getDefaultSharedPreferences(context).getString("oem_name", "");
                return StringUtils.equalsIgnoreCase(registredOem, "clevertouch")
                        || StringUtils.equalsIgnoreCase(registredOem, "boxlight")
                        || StringUtils.equalsIgnoreCase(registredOem, "promethean");
            }

        } catch (Exception e) {
            log.error("", e);
        }

        // Reached when no preference decided, or after an error: true on API 26 and up.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

}
