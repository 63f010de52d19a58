/*
 * Keeps a list of blocked app package names, read from a comma-separated preference, and stops
 * those apps when they reach the foreground. On Knox devices at Lollipop or later, Start hands the
 * list to the Knox prevent-start blacklist and no polling runs. Otherwise a loop on the
 * controller's executor checks the foreground package every three seconds and stops matches
 * through Knox or a root shell. A teacher command rewrites the preference and reloads the list,
 * and a separate path builds a reply listing each launchable app with its label and a small Base64
 * PNG icon.
 */
package org.bellalia.student;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.bellalia.samsung.scmanager.KnoxManager;
import com.bellalia.scmanager.SCManagerClient;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.commands.CommandAppsLockReply;
import org.bellalia.common.commands.CommandSetBlocked;
import org.bellalia.common.model.AppLockData;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.ProcessTools;

public class AppsLockManager {
    static Logger log = LoggerFactory.getLogger(AppsLockManager.class);
    private static final long INTERVAL = 3000;

    /**
     * The instance is created the first time get() loads this holder class, and JVM class
     * initialisation makes that thread-safe without explicit locking.
     */
    public static class Holder {
        static final AppsLockManager INSTANCE = new AppsLockManager();
    }

    /**
     * Replaced as a whole by loadBlockedApps and read by loopMethod; both are synchronized on this
     * instance, so a scan never overlaps a reload.
     */
    private String[] currentBlockedApps;
    /**
     * -1 means not yet fetched; loopMethod retries the Knox query on each pass until it succeeds.
     */
    private int mdmVersoin = -1;

    public static AppsLockManager get() {
        return Holder.INSTANCE;
    }

    private AppsLockManager() {

    }

    public void Start() {
        try {
            loadBlockedApps();
            // On Knox with Lollipop+ the blacklist policy blocks the apps, no polling needed
            if (ProcessTools.knox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                return;
            StudentClassControler.get().getThreadExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    loop();
                }
            });
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    synchronized private void loadBlockedApps() {
        try {
            // StringUtils.split drops empty tokens, so the trailing comma written by
            // handleCommandSetBlocked adds no blank entry: "a,b," gives [a, b], and "" gives an
            // empty array.
            currentBlockedApps = StringUtils.split(StudentClassControler.get().sharedPrefrencesAdapter.getString("blockedapps", ""), ",");
            if (ProcessTools.knox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Clearing first makes the Knox blacklist match the stored list exactly, so apps
                // removed from the preference may start again.
                KnoxManager.get().getmEDM().getApplicationPolicy().clearPreventStartBlackList();
                KnoxManager.get().getmEDM().getApplicationPolicy().addPackagesToPreventStartBlackList(Arrays.asList(currentBlockedApps));
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    private void loop() {
        while (true){
            try {
                loopMethod();
            } catch (Exception ex) {
                log.error("", ex);
            }
            try {
                Thread.sleep(INTERVAL);
            } catch (Exception ex) {
                log.error("", ex);
            }
        }

    }

    synchronized private void loopMethod() throws Exception {
        if (currentBlockedApps.length == 0)
            return;
        String currentRunningPackage = ActivityTools.getCurrentRunningPackage(StudentClassControler.get().getAppContext());
        if (ProcessTools.knox && mdmVersoin == -1) {
            try {
                mdmVersoin = KnoxManager.get().getMDMVersion();
            } catch (Exception ex) {
                log.error("", ex);
            }
        }
        for (int i = 0; i < currentBlockedApps.length; i++) {
            // Entries are compared case-insensitively with the foreground package name, so stored
            // values must be package names.
            if (currentBlockedApps[i].equalsIgnoreCase(currentRunningPackage)) {
                try {
                    if (ProcessTools.knox) {
                        KnoxManager.get().killPackage(currentRunningPackage);
                    } else {
                        // Without Knox, the app is stopped with "am force-stop" through a root
                        // shell; when ProcessTools.system is set, SCManagerClient then sets its
                        // enabled state to ENABLED without killing it.
                        ProcessTools.runAsRootSync("am force-stop " + currentRunningPackage, "force-stop");
                        if (ProcessTools.system) {
                            SCManagerClient.get().setComponentEnabledSetting(currentRunningPackage, "", PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                    PackageManager.DONT_KILL_APP);
                        }
                    }
                } catch (Exception ex) {
                    log.error("", ex);
                }
            }
        }
    }


    /**
     * Keeps only apps that have a launcher intent, and overwrites each ApplicationInfo.name with
     * its display label so callers read the label from that field.
     */
    public static List<ApplicationInfo> getAllInstalledApplications(Context context) {
        List<ApplicationInfo> installed = context.getPackageManager().getInstalledApplications(0);
        List<ApplicationInfo> rv = new ArrayList<ApplicationInfo>();

        for (int i = 0; i < installed.size(); i++) {
            if (context.getPackageManager().getLaunchIntentForPackage(installed.get(i).packageName) != null) {
                CharSequence label = context.getPackageManager().getApplicationLabel(installed.get(i));
                installed.get(i).name = (String) label;
                rv.add(installed.get(i));
            }
        }
        return rv;
    }

    @NonNull
    private Bitmap getBitmapFromDrawable(@NonNull Drawable drawable) {
        // Draws any drawable into an ARGB bitmap at its intrinsic size; it is used from Android O,
        // where app icons need not be BitmapDrawable.
        final Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

    /**
     * Returns an empty string when the package is unknown. Otherwise the icon is scaled to 32x32
     * without filtering, encoded as PNG (the quality argument has no effect on PNG), then
     * Base64-encoded, and Base64.DEFAULT adds line breaks.
     */
    private String getPkgIcon(String pkg, PackageManager packageManager) {
        Drawable appIcon = null;
        try {
            appIcon = packageManager.getApplicationIcon(pkg);
        } catch (PackageManager.NameNotFoundException e) {

        }
        String bb = "";
        if (appIcon != null) {
            Bitmap pp;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pp = getBitmapFromDrawable(appIcon);
            } else {
                BitmapDrawable bd = (BitmapDrawable) appIcon;
                pp = bd.getBitmap();
            }
            Bitmap scaled = Bitmap.createScaledBitmap(pp, 32, 32, false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] imageAsBytes = Base64.encode(baos.toByteArray(), Base64.DEFAULT);
            bb = new String(imageAsBytes);
        }
        return bb;
    }

    public CommandAppsLockReply getCommandAppsLockReply() {
        List<ApplicationInfo> allApps = AppsLockManager.getAllInstalledApplications(StudentClassControler.get().getAppContext());
        ArrayList<AppLockData> appLocks = new ArrayList<AppLockData>();
        for (ApplicationInfo applicationInfo : allApps) {
            String icon = getPkgIcon(applicationInfo.packageName, StudentClassControler.get().getAppContext().getPackageManager());
            // The package name goes in the first field and the label, copied into name by
            // getAllInstalledApplications, goes in the third; the second field stays empty.
            appLocks.add(new AppLockData(applicationInfo.packageName, "", applicationInfo.name, icon));
        }
        return new CommandAppsLockReply(appLocks);
    }

    public void handleCommandRefreshAppLockList() {
        CommandAppsLockReply commandAppsLockReply = getCommandAppsLockReply();
        StudentClassControler.get().sendToCurrentTeacher(commandAppsLockReply);
    }

    public void handleCommandSetBlocked(CommandSetBlocked cm) {
        String values = "";
        Iterator iterator = cm.getAppLockDatas().iterator();
        while (iterator.hasNext()) {
            // Each entry gets a trailing comma, so [a, b] is stored as "a,b,"; an empty command
            // stores "" and clears the block list on reload.
            values = values + ((AppLockData) iterator.next()).fullname + ",";
        }
        StudentClassControler.get().sharedPrefrencesAdapter.putString("blockedapps", values);
        loadBlockedApps();
    }
}
