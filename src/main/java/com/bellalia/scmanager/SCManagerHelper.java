/*
 * Looks up a matching SCManager build for this device. It reads the RSA modulus of the signing
 * certificate of the com.android.systemui package and sends it as a hex string to a remote
 * service, which answers with JSON. The nested entry under CertData's class name becomes the
 * result map: its name field feeds the result dialogs, and its name and url fields drive
 * installation. Checks run off the UI thread, either on a plain thread or in AsyncTasks that keep
 * the map in a field and show an AlertDialog from onPostExecute. The shared preference
 * last_certificate_check records the time of each completed server call.
 */
package com.bellalia.scmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.radix.CertData;
import com.bellalia.commons.tools.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.commons.tools.JsonTools;
import org.bellalia.common.tools.android.NetworkTools;
import org.bellalia.common.tools.android.PackageInstaller;
import org.bellalia.common.tools.android.ProcessTools;

public class SCManagerHelper {
	static Logger log = LoggerFactory.getLogger(SCManagerHelper.class);
    /**
     * Process-wide guard so that registerPackageInstalled adds its receiver at most once; nothing
     * shown here resets it.
     */
    private static boolean newPackageInstalledRegistered;

    /**
     * Starts the check on a thread named "check scmanager" and returns null at once; the result
     * map is discarded and exceptions are only logged, so the caller gets no outcome from this
     * call.
     */
    public static CertData checkCurrentDevice(final Context context) throws PackageManager.NameNotFoundException
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SCManagerHelper.checkSCManager(context);
                } catch (Exception e)
                {
                    log.error("",e);
                }
            }
        },"check scmanager").start();

        return null;
    }

    /**
     * Blocking network round trip, so it must not run on the UI thread. Returns the server's entry
     * for this certificate, or null when the server replies with an empty body.
     */
    public static Map checkSCManager(Context context) throws Exception {
        String cert=getCert(context);
        return checkSert(cert, context);
    }

    private static Map checkSert(String cert, Context context) throws Exception {
        long currentTs = Calendar.getInstance().getTimeInMillis();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Map map;

            // The timestamp is saved right after the request returns and before the reply is
            // examined, so an empty reply still counts as a completed check; a request that throws
            // leaves the old value in place.
            String rest = NetworkTools.get().sendStringToServer(cert, "https://util1.vendor.example/webtools/api/getscmanager", 60000, 60000);
            log.debug("ret: "+rest);
            pref.edit().putLong("last_certificate_check",currentTs).commit();
            if (StringUtils.isEmpty(rest)) {
                log.debug("cert not found in server");
                return null;
            } else {
                map = (Map) JsonTools.get().StrToObj(rest, Map.class);
                // The reply is a JSON object keyed by the CertData class name; only that inner
                // object is kept and returned.
                map=(Map) map.get(CertData.class.getName());
                Boolean fromAppStore = (Boolean) map.get("fromAppStore");
                String pkgName = (String) map.get("pkgName");
                log.debug("found scmanager: "+map.get("name"));
            }
        return map;
    }

    /**
     * Downloads the package named by the map into the app's data directory, keeping only the last
     * path segment of the name (e.g. name a/b/foo gives dataDir/foo.apk), then asks for
     * installation and starts listening for the package being added.
     */
    private static void installSCManager(Context context, Map map) throws Exception {
        String apkFile = context.getApplicationInfo().dataDir+"/"+new File(String.valueOf(map.get("name"))).getName()+".apk";
        NetworkTools.get().DownloadFile(map.get("url").toString(), apkFile);
        // Makes the downloaded file readable by other users before the install is requested.
        ProcessTools.chmod(context, apkFile, "644");
        PackageInstaller.InstallPackageWithResult(context,apkFile,null);
        registerPackageInstalled(context);
    }

    /**
     * The receiver is registered on the given context; the static flag blocks a second receiver
     * even if a different context is passed later.
     */
    private static void registerPackageInstalled(final Context context) {
        if (newPackageInstalledRegistered)
            return;
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        intentFilter.addDataScheme("package");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                try {
                    // Package broadcasts carry a package: URI, so removing the scheme prefix
                    // leaves the bare package name.
                    String pkgName = StringUtils.replace(intent.getData().toString(), "package:", "");
                    // Only the package that SCManagerClient reports triggers re-initialisation;
                    // ProcessTools is initialised before the client, and the root flag is set
                    // last.
                    if (pkgName.equalsIgnoreCase(SCManagerClient.get().getSCManagerPkgName(context))) {
                        ProcessTools.init(context);
                        SCManagerClient.get().init(context);
                        ProcessTools.changedToRoot = true;
                    }
                }catch (Exception e)
                {
                    log.error("",e);
                }
            }
        }, intentFilter);
        newPackageInstalledRegistered=true;
    }

    /**
     * Opens the store page for pkgName through the market: scheme and falls back to the same page
     * over https when no app handles that scheme; NEW_TASK is needed because the context need not
     * be an Activity.
     */
    private static void downloadFromPlay(Context context, String pkgName) {
        try {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(viewIntent);
        } catch (ActivityNotFoundException e) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName));
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(viewIntent);
        }
    }

    /**
     * Builds the certificate value sent to the server: only the first signature is used, parsed as
     * X.509, and its public key's modulus is written in base 16 with no prefix. It throws if the
     * package is missing or has no signature, or if its key is not RSA.
     */
    private static String getCert(Context context) throws Exception {
        PackageInfo pi=context.getPackageManager().getPackageInfo("com.android.systemui", PackageManager.GET_SIGNATURES);
        Signature signature = pi.signatures[0];
        byte[] byteArray = signature.toByteArray();
        CertificateFactory certificateFactory =
                CertificateFactory.getInstance("X.509");
        InputStream inputStream = new ByteArrayInputStream(byteArray);
        Certificate certificate =
                certificateFactory.generateCertificate(
                        inputStream);
        RSAPublicKey pub = (RSAPublicKey) certificate.getPublicKey();
        String certReq = pub.getModulus().toString(16);
        log.debug("modulus: "+certReq);
        return certReq;
    }

    /**
     * Runs a forced check in the background and shows the auto-detect dialog only when a map comes
     * back; a miss or an error shows nothing.
     */
    public static void checkCurrentDeviceNoProgress(final Context context) {
        new AsyncTask<Void, Void, Object>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask runs those two in
            // order, so the UI thread sees the stored value.
            public Map checkSCManager;

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Object doInBackground(Void... voids) {
                try {
                    // Setting the timestamp to 0 first marks the check as due; checkSert then
                    // overwrites it with the current time once the server answers.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_certificate_check",0).commit();
                    checkSCManager=SCManagerHelper.checkSCManager(context);
                } catch (Exception e) {
                    log.error("",e);
                }
                try {
                    return true;
                } catch (Exception e) {
                    log.error("",e);
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (checkSCManager!=null) {
                    String resultText = context.getString(R.string.auto_found_system_service_named, (String) checkSCManager.get("name"));
                    SCManagerHelper.showAutoFoundSCMDialog(context, true, resultText, checkSCManager);
                }
            }
        }.execute();
    }

    /**
     * Same forced check as above, but with a progress dialog over the activity and a result dialog
     * for every outcome.
     */
    public static void checkCurrentDeviceWithProgress(final Activity activity) {
        new AsyncTask<Void, Void, Object>() {
            ProgressDialog progressDialog;
            public Map checkSCManager;

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(activity, "", activity.getText(R.string.checking_for_system_service));
            }

            @Override
            protected Object doInBackground(Void... voids) {
                try {
                    PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("last_certificate_check", 0).commit();
                    // An exception here is logged and leaves checkSCManager null, which leads to
                    // the not-found dialog below.
                    checkSCManager=SCManagerHelper.checkSCManager(activity);
                } catch (Exception e) {
                    log.error("",e);
                }
                try {
                    return true;
                } catch (Exception e) {
                    log.error("",e);
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // Dismissed before a result dialog is chosen, so the progress indicator never
                // stays over the result.
                progressDialog.dismiss();
                if (result instanceof Exception) {
                    Exception e=(Exception) result;
                    showFoundSCMDialog(activity,false,e.getMessage(), checkSCManager);
                } else if (checkSCManager!=null) {
                    String resultText = activity.getString(R.string.found_system_service_named, (String) checkSCManager.get("name"));
                    SCManagerHelper.showFoundSCMDialog(activity,true,resultText, checkSCManager);
                } else {
                    showFoundSCMDialog(activity,false,activity.getString(R.string.system_service_not_found), checkSCManager);
                }
            }
        }.execute();

    }

    /**
     * Builds the auto-detect dialog. Title and icon follow success, a checkbox stores the
     * scmanager_auto_detect_dont_show_again preference, and the positive button opens the download
     * page only on success.
     */
    public static void showAutoFoundSCMDialog(final Context context, boolean success, String resultText, final Map checkSCManager) {
        int titleResource=0;
        int iconResource=0;
        if (success) {
            titleResource= R.string.system_service_found;
            iconResource= android.R.drawable.ic_dialog_info;
        }else {
            titleResource= R.string.system_service_not_found;
            iconResource= android.R.drawable.ic_dialog_alert;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(titleResource));
        builder.setMessage(resultText);

        LinearLayout ll=new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        CheckBox cb=new CheckBox(context);
        cb.setText(context.getString(R.string.dont_show_again));
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saved on every click with the current checked state, so unchecking the box
                // stores false again.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("scmanager_auto_detect_dont_show_again",((CheckBox)v).isChecked()).commit();
            }
        });

        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Offsets the checkbox 30 pixels from the left and top of its container.
        params.setMargins(30,30,0,0);

        ll.addView(cb,params);

        builder.setView(ll);

        builder.setIcon(iconResource);
        // Copied into a final local so that the anonymous listener can capture it.
        final boolean finalSuccess = success;
        builder.setPositiveButton(context.getString(R.string.button_download),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On failure the button only closes the dialog, which AlertDialog does by
                        // default after any button click.
                        if (finalSuccess) {
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/Downloads/download-links.html#link_scmanager"));
                            context.startActivity(viewIntent);
                        }
                    }
                });
        builder.setNegativeButton(context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * Result dialog for the manual check. Unlike the auto-detect variant it has no checkbox, and
     * its positive button is labelled ok; it still opens the download page only when success is
     * true.
     */
    public static void showFoundSCMDialog(final Context context,boolean success, String resultText, final Map checkSCManager) {
        int titleResource=0;
        int iconResource=0;

        if (success) {
            titleResource= R.string.system_service_found;
            iconResource= android.R.drawable.ic_dialog_info;
        }else {
            titleResource= R.string.system_service_not_found;
            iconResource= android.R.drawable.ic_dialog_alert;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(titleResource));
        builder.setMessage(resultText);
        builder.setIcon(iconResource);
        final boolean finalSuccess = success;
        builder.setPositiveButton(context.getString(R.string.ok),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (finalSuccess) {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/Downloads/download-links.html#link_scmanager"));
                    context.startActivity(viewIntent);
                    }
                }
        });
        builder.setNegativeButton(context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        }
                    });
        builder.create().show();
    }

}
