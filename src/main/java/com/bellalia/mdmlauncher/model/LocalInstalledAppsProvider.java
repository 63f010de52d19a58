/*
 * Builds the list of apps the launcher can show, as AppBasicData entries holding a name, launch
 * activity, icon and a small Base64 icon string. getInstalledApps queries ACTION_MAIN activities,
 * limited to the launcher category unless system apps are wanted, merges Daydream activities on
 * Daydream headsets and sorts the result by label. It then appends disabled non-system apps and
 * packages named in the disabled_packages preference. Every entry passes through
 * addFromApplicationInfo, which resolves label and icon and uses alreadyAdded to give packages
 * with several launch activities distinct "package/activity" names.
 */
package com.bellalia.mdmlauncher.model;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.BitmapTools;
import org.bellalia.common.tools.android.daydream.DayDreamHelper;

public class LocalInstalledAppsProvider extends InstalledAppsProvider {

    static Logger log = LoggerFactory.getLogger(LocalInstalledAppsProvider.class);


    @Override
    public ArrayList<AppBasicData> getInstalledApps() {
        // By default system apps are left out: only activities in the launcher category are
        // listed.
        return getInstalledApps(false);
    }


    public ArrayList<AppBasicData> getInstalledApps(boolean getSysApps) {
        // final application manager
        final PackageManager pm = context.getPackageManager();
        final Intent main = new Intent(Intent.ACTION_MAIN, null);

        int getAllFlags = PackageManager.MATCH_ALL | PackageManager.GET_UNINSTALLED_PACKAGES;

        // When getSysApps is true no CATEGORY_LAUNCHER is added, so every ACTION_MAIN activity
        // matches, and MATCH_ALL also returns activities the default filtering would hide;
        // GET_UNINSTALLED_PACKAGES applies in both cases.
        int flags = (getSysApps ? getAllFlags : PackageManager.GET_UNINSTALLED_PACKAGES);

        if (!getSysApps) {
            main.addCategory(Intent.CATEGORY_LAUNCHER);
        }


        // final apps
        final List<ResolveInfo> apps = pm.queryIntentActivities(main, flags);

        // We also need apps visible in Daydream mode
        if (!getSysApps && DayDreamHelper.get().isDayDreamHeadset(context)) {
            // A Daydream activity is added only when its package is not already among the launcher
            // results; package names are compared ignoring case, so a package with both kinds of
            // activity appears once.
            final Intent dreamIntent = new Intent(Intent.ACTION_MAIN, null);
            dreamIntent.addCategory("com.google.intent.category.DAYDREAM");
            final List<ResolveInfo> dreamApps = pm.queryIntentActivities(dreamIntent, flags);
            for ( ResolveInfo dreamItem : dreamApps ) {
                boolean appSeen = false;
                for ( ResolveInfo item : apps ) {
                    if ( StringUtils.equalsIgnoreCase(dreamItem.activityInfo.packageName, item.activityInfo.packageName) ) {
                        appSeen = true;
                        break;
                    }
                }
                if ( !appSeen ) {
                    apps.add(dreamItem);
                }
            }
        }

        // sort the applications
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));


        // final list we are also using the same sort
        ArrayList<AppBasicData> applicationList= new ArrayList<AppBasicData>();
        // Entries are appended in the sorted order; the disabled apps added below come after them
        // and are not sorted.
        for (final ResolveInfo info : apps) {
            addFromApplicationInfo(pm,applicationList, info, info.activityInfo.applicationInfo);
        }

        // Also add disabled non-system applications (always hidden from launcher) and packages listed in the disabled packages preference
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference gives an empty set, so only apps that are actually disabled are
        // added below.
        Set<String> disabledPackages = sharedPreferences.getStringSet("disabled_packages", new HashSet<String>());
        List<ApplicationInfo> applications = pm.getInstalledApplications(0);
        for (final ApplicationInfo info : applications) {
            // An app counts as disabled only if it is not enabled and lacks FLAG_SYSTEM; a
            // disabled system app is listed only when its package is in the preference set.
            boolean disabled = (!info.enabled) && ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0);
            // These entries are built with a null ResolveInfo, so they get no launch class name
            // and their label and icon come from the ApplicationInfo alone.
            if ((disabled || disabledPackages.contains(info.packageName)) && (!alreadyAdded(applicationList, info.packageName))) {
                addFromApplicationInfo(pm, applicationList, null, info);
            }
        }

        return applicationList;
    }


    /**
     * Label order is the activity's label resource, then the activity's non-localized label, then
     * the application label; the icon is the activity's icon resource, else the application icon.
     * A null info skips both activity steps, and failed resource lookups are swallowed so the next
     * fallback applies.
     */
    private void addFromApplicationInfo(PackageManager pm,  ArrayList<AppBasicData> inAppsList, ResolveInfo info, ApplicationInfo appInfo) {


        AppBasicData appData = new AppBasicData();


        Drawable iconDrawable = null;
        String appName = "";

        // Attempt to get localized name
        if (info != null) {
            try {
                Resources res = pm.getResourcesForApplication(appInfo);
                appName = res.getString(info.activityInfo.labelRes);
            } catch (Exception e) {
            }
            if(StringUtils.isEmpty(appName)) {
                appName = (String) info.activityInfo.nonLocalizedLabel;
            }
        }
        if (StringUtils.isEmpty(appName)) {
            appName = (String) appInfo.loadLabel(pm);
        }
        if (info != null) {
            try {
                if (info.activityInfo.icon != 0) {
                    Resources res = pm.getResourcesForApplication(appInfo);
                    iconDrawable = res.getDrawable(info.activityInfo.icon);
                }
            } catch (Exception e) {}
        }
        if (iconDrawable == null) {
            iconDrawable = appInfo.loadIcon(pm);
        }



        appData.setAppName(appName);
        if (info != null) {
            appData.setLaunchClassName(info.activityInfo.name);
        }
        appData.setIconBitmap(iconDrawable);
        appData.setIconHash(getPkgIcon(appInfo.packageName,"",pm, iconDrawable));

        // alreadyAdded renames earlier entries of this package to "package/launchClass" before
        // this entry gets "package/activity"; e.g. for activities A and B of com.x the first entry
        // starts as "com.x", and when B is added it becomes "com.x/A" while B's entry is
        // "com.x/B".
        if(alreadyAdded(inAppsList, appInfo.packageName)) {
            // Add package name with component if already there's a package with same package name
            if (info != null) {
                appData.setPackageName(appInfo.packageName + "/" + info.activityInfo.name);
            }
        } else {
            appData.setPackageName(appInfo.packageName);
        }
        // The short name always stays the bare package, which is what alreadyAdded compares
        // against.
        appData.setShortPackageName(appInfo.packageName);


        inAppsList.add(appData);
    }

    /**
     * Returns true when any entry's short package name equals pkgName ignoring case, and for each
     * such entry rewrites its package name to short name plus "/" plus its launch class name.
     */
    private boolean alreadyAdded(ArrayList<AppBasicData> inAppsList, String pkgName) {
        boolean foundPkg = false;
        // Check if app is already in list, OR a previous app was added with same package name (NOTE, we update the package name of that previous app
        for(AppBasicData itemInList: inAppsList){
            if(itemInList.getShortPackageName().equalsIgnoreCase(pkgName)) {
                foundPkg = true;
                itemInList.setPackageName(itemInList.getShortPackageName() + "/" + itemInList.getLaunchClassName());
            }
        }
        return foundPkg;
    }

    /**
     * Encodes the icon as a 32x32 PNG in Base64 with DEFAULT flags, which wraps the output with
     * line breaks; returns defaultVal when no icon is passed and the package lookup fails.
     */
    private String getPkgIcon(String pkgName, String defaultVal, PackageManager pm, Drawable iconDrawable) {

        if (iconDrawable == null) {
            try {
                iconDrawable = pm.getApplicationIcon(pkgName);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        if(iconDrawable != null) {
            Bitmap bitmap = BitmapTools.applicationIconToBitmap(iconDrawable);

            // Passing false for the filter flag scales without bilinear filtering.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 32, 32, false);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] byteArray = bos.toByteArray();

            byte[] encodedByte = Base64.encode(byteArray, Base64.DEFAULT);
            return new String(encodedByte);
        }
        return defaultVal;

    }




}
