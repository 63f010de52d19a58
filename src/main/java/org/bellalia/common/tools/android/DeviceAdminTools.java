/*
 * Wraps DevicePolicyManager calls for an app running as device owner, plus an install path built
 * on PackageInstaller sessions. isDeviceOwner sets the shared static deviceAdmin component and
 * mDpm manager that many other methods use, and registers mInstallReceiver, so call it first.
 * installPackage streams an APK into a session, records per-session data in
 * sessionDataConcurrentHashMap and commits with a broadcast PendingIntent. mInstallReceiver then
 * looks that session up, may delete the source file, and rebroadcasts the status. Several helpers
 * fetch their own DevicePolicyManager from a Context but still act for the static deviceAdmin.
 */
package org.bellalia.common.tools.android;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;

import com.bellalia.samsung.scmanager.KnoxManager;
import com.bellalia.scmanager.SCManagerClient;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceAdminTools {
    /**
     * Admin component passed to the policy calls below; set by isDeviceOwner, or by resetPassword
     * with a fallback when still null.
     */
    public static ComponentName deviceAdmin;
    static Logger log = LoggerFactory.getLogger(DeviceAdminTools.class);
    public static final String ACTION_INSTALL_COMPLETE = "com.viso.mdm.INSTALL_COMPLETE";

    /**
     * Maps installer session id to the data given to installPackage, so mInstallReceiver can find
     * the file and extras when the result broadcast for that id arrives.
     */
    static ConcurrentHashMap<Integer, InstallSessionData> sessionDataConcurrentHashMap = new ConcurrentHashMap<>();
    /**
     * Assigned only in isDeviceOwner, so the methods that read it depend on that call having run.
     */
    private static DevicePolicyManager mDpm;

    /**
     * Builds the admin component from this app's package name plus adminPackageName as the class
     * name, and caches the policy manager. Returns true only when that admin is active and this
     * app is device owner; the install receiver is registered only on that path. Returns false
     * below FROYO.
     */
    public static boolean isDeviceOwner(Context context, String adminPackageName) {
        deviceAdmin = new ComponentName(context.getPackageName(), adminPackageName);
        mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            if (!mDpm.isAdminActive(deviceAdmin))
                return false;

            if (!mDpm.isDeviceOwnerApp(context.getPackageName()))
                return false;

            // Install results arrive as broadcasts, so the receiver must be registered before
            // installPackage commits a session.
            context.registerReceiver(mInstallReceiver, new IntentFilter(ACTION_INSTALL_COMPLETE));
            return true;
        } else {
            return false;
        }
    }

    public static void registerInstallRecv(Context context) {
        context.registerReceiver(mInstallReceiver, new IntentFilter(ACTION_INSTALL_COMPLETE));
    }

    public static IAFWHelper iafwHelper;
    /**
     * The flag reads inverted: remove=true calls addUserRestriction and false calls
     * clearUserRestriction. Nothing happens below Lollipop.
     */
    public static void setUserRestriction(Context context, String userRestriction, boolean remove) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (remove) {
                mDpm.addUserRestriction(deviceAdmin, userRestriction);
            } else {
                mDpm.clearUserRestriction(deviceAdmin, userRestriction);
            }
        }
    }

    public static boolean isApplicationHidden(String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return mDpm.isApplicationHidden(deviceAdmin, packageName);
        }

        return false;
    }

    public static void enableApp(String packageName, boolean isEnable) {
        enableApp(packageName, isEnable, "unknown");
    }

    /**
     * Enabling means un-hiding. With isEnable true the call proceeds only if the package is
     * currently hidden; otherwise it just logs. Disabling always hides. E.g. enableApp(p, false)
     * calls setApplicationHidden(p, true), while enableApp(p, true) on a visible app changes
     * nothing.
     */
    public static void enableApp(String packageName, boolean isEnable, String caller) {
        log.debug("enable app : " + packageName
                + " isEnable : " + isEnable + " caller: "+caller);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!isEnable || mDpm.isApplicationHidden(deviceAdmin, packageName)) {
                boolean res = mDpm.setApplicationHidden(deviceAdmin, packageName, isEnable == false);
                log.debug(packageName + " setApplicationHidden result: " + res);
            } else {
                log.error(packageName + " its show but not hidden");
            }
        } else {
            log.error(packageName + " wont hide wrong version");
        }
    }

    /**
     * Catches each package's exception on its own so one failure does not stop the rest; an empty
     * list does nothing.
     */
    public static void enableApps(ArrayList<String> freeApps, boolean enable, String caller) {
        for (String pkg : freeApps) {
            try {
                enableApp(pkg, enable, caller);
            } catch (Exception ex) {
                log.error("", ex);
            }
        }
    }

    /**
     * Toggles the status bar through setStatusBarDisabled from Marshmallow on; does nothing on
     * older versions.
     */
    public static void setSystemUIDisabled(boolean disabled, boolean disableHome, boolean disableRecentTasks, boolean disabled1) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mDpm.setStatusBarDisabled(deviceAdmin, disabled);
        }
    }

    public static void setMasterVolumeMuted(Context context, boolean disabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mDpm.setMasterVolumeMuted(deviceAdmin, disabled);
        }
    }

    /**
     * Per-session record: the APK path, whether to delete it once the result arrives, and the
     * extras to copy into the result broadcast.
     */
    static class InstallSessionData {
        String filePath;
        Boolean isDelete;
        private Bundle extras;

        public InstallSessionData(String filePath, Boolean isDelete, Bundle extras) {
            this.filePath = filePath;
            this.isDelete = isDelete;
            this.extras = extras;
        }
    }

    /**
     * The stream overload closes the input after copying. Session data is stored only after commit
     * returns a real id, and an id of -1 is never stored.
     */
    public static void installPackage(Context context, String filePath, Bundle extras, boolean isDelete) throws Exception {
        File file = new File(filePath);
        InputStream in = FileUtils.openInputStream(file);

        int packageInstalerSessionId = installPackage(context, in);

        if (packageInstalerSessionId != -1) {
            sessionDataConcurrentHashMap.put(packageInstalerSessionId, new InstallSessionData(filePath, isDelete, extras));
        }
    }

    /**
     * Copies the APK into a new full-install session in 64 KB chunks, fsyncs, closes both streams,
     * then commits with an IntentSender that broadcasts the outcome and returns the session id.
     * Throws below Lollipop.
     */
    public static int installPackage(Context context, InputStream in) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new Exception("Requires sdk 21");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            int sessionId = packageInstaller.createSession(params);

            PackageInstaller.Session session = packageInstaller.openSession(sessionId);

            // Writes the whole stream as a single entry named COSU from offset 0; length -1 tells
            // the installer the size is unknown.
            OutputStream out = session.openWrite("COSU", 0, -1);
            byte[] buffer = new byte[65536];

            int c;
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            // fsync runs before close so the written bytes reach storage before the session is
            // committed.
            session.fsync(out);
            in.close();
            out.close();
            session.commit(createIntentSender(context, sessionId));
            return sessionId;
        }
        return -1;
    }

    private static IntentSender createIntentSender(Context context, int sessionId) {
        // Using the session id as the request code keeps each session's PendingIntent distinct;
        // with flags 0, an equal request code and an equal intent, the system would hand back the
        // earlier one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, new Intent(ACTION_INSTALL_COMPLETE), 0);
        return pendingIntent.getIntentSender();
    }


    /**
     * Handles a commit result. It reads the status (failure if absent), the package name and the
     * session id, and deletes the source file when that session asked for it. It then broadcasts
     * device_owner_install_result with the session's extras plus result. Sessions not in the map
     * still get a broadcast, only without extras.
     */
    private static BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ACTION_INSTALL_COMPLETE.equals(intent.getAction())) {
                return;
            }

            int result = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
            // A missing session id becomes -1, which matches no entry because installPackage never
            // stores -1.
            Integer sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
            log.debug("PackageInstallerCallback: result=" + result + " packageName="
                    + packageName);
            InstallSessionData installSessionData = sessionDataConcurrentHashMap.get(sessionId);

            // Deletion errors are logged and swallowed so the result broadcast below still goes
            // out.
            if (installSessionData != null && installSessionData.isDelete) {
                try {
                    ProcessTools.deleteFileNoRoot(context, installSessionData.filePath);
                } catch (Exception ex) {
                    log.error("", ex);
                }
            }

            Intent i = new Intent("device_owner_install_result");
            if (installSessionData != null)
                i.putExtras(installSessionData.extras);
            i.putExtra("result", result);

            context.sendBroadcast(i);

            if (result == PackageInstaller.STATUS_SUCCESS) {
                log.debug("install success");
            } else {
                log.error("install failed: " + result);
            }
        }
    };

    /**
     * Gives up device-owner status for this app from Lollipop on.
     */
    public static void removeDeviceOwner(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDpm.clearDeviceOwnerApp(context.getPackageName());
        }
    }

    public static void setSecureSetting(String setting, String value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDpm.setSecureSetting(deviceAdmin, setting, value);
        }
    }

    public static void setApplicationRestrictions(String packageName, Bundle bundle) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDpm.setApplicationRestrictions(deviceAdmin, packageName, bundle);
        }
    }

    public static Bundle getApplicationRestrictions(String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return mDpm.getApplicationRestrictions(deviceAdmin, packageName);
        }
        return null;
    }

    public static void setPermissionGrantState(String packageName, String permission, int permissionGrantState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mDpm.setPermissionGrantState(deviceAdmin, packageName, permission, permissionGrantState);
        }
    }

    public static void setPermissionPolicy(int policy) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mDpm.setPermissionPolicy(deviceAdmin, policy);
        }
    }

    /**
     * Reads column 1 of the first row from the gservices provider as a decimal long and returns it
     * in hex, e.g. "255" gives "ff". Returns null when there is no cursor or no row, or fewer than
     * two columns. Also null when the value is null or not a number, since Long.parseLong throws
     * NumberFormatException for both.
     */
    public static String getGsfAndroidId(Context context) {
        final String GSF_ID_URI = "content://com.google.android.gsf.gservices";
        final String ID_KEY = "android_id";
        Uri URI = Uri.parse(GSF_ID_URI);
        final String[] PARAMS = {ID_KEY};
        Cursor c = context.getContentResolver().query(URI, null, null,
                PARAMS, null);
        if (c == null) {
            return null;
        }
        try {
            if (!c.moveToFirst() || c.getColumnCount() < 2) {
                return null;
            }
            return Long.toHexString(Long.parseLong(c.getString(1)));
        } catch (NumberFormatException e) {
            return null;
        } finally {
            c.close();
        }
    }

    /**
     * Calls enableSystemApp per package, logging each failure and continuing. It uses the
     * deviceAdmin argument rather than the static field.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void allowAllSystemApps(Context context, ComponentName deviceAdmin) {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // system-only packages, including uninstalled and disabled ones
        for (PackageInfo packageInfo : context.getPackageManager().getInstalledPackages(PackageManager.MATCH_SYSTEM_ONLY | PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS
                | PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.MATCH_DISABLED_COMPONENTS)) {

            try {
                log.debug("AFW!! Package name: " + packageInfo.packageName + " enabled=" + packageInfo.applicationInfo.enabled);
                mDevicePolicyManager.enableSystemApp(deviceAdmin, packageInfo.packageName);
                log.debug("AFW!! after Package name: " + packageInfo.packageName + " done");

            } catch (Exception ex) {
                log.error("", ex);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void allowSystemApp(Context context, ComponentName deviceAdmin, String packageName) {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDevicePolicyManager.enableSystemApp(deviceAdmin, packageName);
    }

    /**
     * Hands management of app restrictions to managingPackage from Nougat on; nothing happens
     * below.
     */
    public static void setApplicationRestrictionsManagingPackage(Context context, ComponentName deviceAdmin, String managingPackage) throws PackageManager.NameNotFoundException {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            mDevicePolicyManager.setApplicationRestrictionsManagingPackage(deviceAdmin, managingPackage);
        }
    }

    /**
     * Only logs: the number of restriction keys for packageName, then each key with its value.
     */
    public static void getApplicationRestrictions(Context context, ComponentName deviceAdmin, String packageName) {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle managedRestrictions = mDevicePolicyManager.getApplicationRestrictions(deviceAdmin, packageName);
            log.debug("applicationRestrictions found " + managedRestrictions.keySet().size());
            for (String key : managedRestrictions.keySet()) {
                log.debug("applicationRestrictions {}", key + " : " + managedRestrictions.get(key));

            }
        }

    }

    /**
     * These password helpers fetch a DevicePolicyManager from the context on each call but act for
     * the static deviceAdmin, so that field must already be set.
     */
    public static int getPasswordQuality(Context context) {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return mDevicePolicyManager.getPasswordQuality(deviceAdmin);
    }

    /**
     * Integer arguments here and in the setters below are unboxed, so a null value throws
     * NullPointerException.
     */
    public static void setPasswordQuality(Context context, Integer quality) {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDevicePolicyManager.setPasswordQuality(deviceAdmin, quality);
    }

    public static boolean isActivePasswordSufficient(Context context) {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return mDevicePolicyManager.isActivePasswordSufficient();
    }

    public static void setPasswordMinimumLength(Context context, Integer number) {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDevicePolicyManager.setPasswordMinimumLength(deviceAdmin, number);
    }

    public static void setPasswordMinimumLetters(Context context, Integer number) {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDevicePolicyManager.setPasswordMinimumLetters(deviceAdmin, number);
    }

    public static void setPasswordMinimumLowerCase(Context context, Integer number) {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDevicePolicyManager.setPasswordMinimumLowerCase(deviceAdmin, number);
    }

    public static void setPasswordMinimumNonLetter(Context context, Integer number) {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDevicePolicyManager.setPasswordMinimumNonLetter(deviceAdmin, number);
    }

    public static void setPasswordMinimumNumeric(Context context, Integer number) {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDevicePolicyManager.setPasswordMinimumNumeric(deviceAdmin, number);
    }

    public static void setPasswordMinimumSymbols(Context context, Integer number) {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDevicePolicyManager.setPasswordMinimumSymbols(deviceAdmin, number);
    }

    public static void setPasswordMinimumUpperCase(Context context, Integer number) {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDevicePolicyManager.setPasswordMinimumUpperCase(deviceAdmin, number);
    }

    /**
     * Returns 32 seed bytes from a SHA1PRNG instance, or null if that algorithm is unavailable.
     */
    private static byte[] generateRandomPasswordToken() {
        try {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            byte[] token = random.generateSeed(32);
            return token;
        } catch (NoSuchAlgorithmException e) {
            log.error("", e);
        }
        return null;
    }

    /**
     * First ensures an admin component exists. The fallback is KnoxManager's admin name when
     * ProcessTools.knox is set and that name is non-empty, otherwise a fixed receiver class. From
     * Oreo on it turns the token id into bytes via SCManagerClient, then: throws when knox is set,
     * delegates to SCManagerClient when ProcessTools.system is set, or otherwise uses the token
     * with this admin. Older versions call plain resetPassword with flags.
     */
    public static boolean resetPassword(DevicePolicyManager dpm, Context context, String newPassword, int flags, String token) throws Exception {
        if (deviceAdmin == null) {
            log.error("deviceAdmin is null");
            if (ProcessTools.knox && StringUtils.isNotEmpty(KnoxManager.get().deviceAdminName)) {
                log.debug("using " + KnoxManager.get().deviceAdminName + " as device admin");
                deviceAdmin = new ComponentName(context, KnoxManager.get().deviceAdminName);
            } else {
                deviceAdmin = new ComponentName(context, "org.bellalia.student.UscDeviceAdminReceiver");
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            byte[] tokenBytes = SCManagerClient.get().getTokenBytesFromID(token);
            if (ProcessTools.knox) {
                throw new Exception("Set password not supported in this version");
            } else if (ProcessTools.system) {
                return SCManagerClient.get().resetPasswordWithToken(context, newPassword, tokenBytes, 0);
            } else {
                // resetPasswordWithToken needs a registered, active token; one is set only when
                // none is active, so an active token is kept as is.
                if (!dpm.isResetPasswordTokenActive(deviceAdmin)) {
                    dpm.setResetPasswordToken(deviceAdmin, tokenBytes);
                }

                return dpm.resetPasswordWithToken(deviceAdmin, newPassword, tokenBytes, 0);
            }
        } else {
            return dpm.resetPassword(newPassword, flags);
        }
    }

    /**
     * Replaces the lock-task allow list with exactly this one package.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void setLockTaskPackages(Context context, String packageName) {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDevicePolicyManager.setLockTaskPackages(deviceAdmin, new String[]{packageName});
    }

    /**
     * Makes componentName the persistent default handler for intents matching filter; no-op below
     * Lollipop.
     */
    public static void addPersistentPreferredActivity(Context context, IntentFilter filter, ComponentName componentName) {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDevicePolicyManager.addPersistentPreferredActivity(deviceAdmin, filter, componentName);
        }
    }

    /**
     * Removes every persistent preferred activity set for packageName by this admin.
     */
    public static void clearPackagePersistentPreferredActivities(Context context, String packageName) {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDevicePolicyManager.clearPackagePersistentPreferredActivities(deviceAdmin, packageName);
        }
    }

}
