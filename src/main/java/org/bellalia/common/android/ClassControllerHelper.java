/*
 * Android helper for a controller that is both a ClassControlerBase and an IClassConrollerAndroid.
 * It wires up platform services, elevated-permission setup, storage paths, the device id and
 * locks. init registers a receiver for "alert_message" broadcasts, starts ProcessTools and, on
 * system or Knox devices, their managers, and starts a daemon thread that initializes
 * MediaServerManager. Whichever source later reports high permission signals
 * highPermissionGrantedObserver, which runs highPermissionGranted on a new thread to grant runtime
 * permissions through root and set Knox admin removability. The constructor also publishes this
 * instance to ConnectivityChangeReciver and creates the WBManager that initFinal initializes.
 */
package org.bellalia.common.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

import ch.qos.logback.classic.Level;

import com.stericson.RootTools.RootTools;
import com.bellalia.samsung.scmanager.KnoxManager;
import com.bellalia.scmanager.SCManagerClient;
import com.bellalia.uscmedia.MediaServerManager;
import com.bellalia.wb.WBManagerBase;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.R;
import org.bellalia.common.tools.android.NetworkTools;
import org.bellalia.common.tools.android.PermissionTools;
import org.bellalia.common.tools.android.ProcessTools;

import radix.android.activationlib.AndroidMacAddresser;
import radix.android.tools.UITools;

public class ClassControllerHelper   {
	
	static Logger log = LoggerFactory.getLogger(ClassControllerHelper.class);
	
	static {
		// Runs once when the class loads. From then on every ClassControlerBase serializes bitmaps
		// with the Android JPEG/Base64 implementation.
		ClassControlerBase.bitmapSerializer = new BitmapSerializerAndroidImpl();
	}
	private boolean RootinitDoneObservableDone;
	Service service;
	/**
	 * The same object as the ClassControlerBase passed to the constructor. Methods cast it back to
	 * ClassControlerBase to reach members the interface lacks.
	 */
	private final IClassConrollerAndroid classControlerBase;

	
	public IClassConrollerAndroid getClassControlerBase() {
		return classControlerBase;
	}
	public Service getService() {
		return service;
	}
	public void setService(Service service) {
		this.service = service;
	}
	/**
	 * The cast throws ClassCastException if base does not implement IClassConrollerAndroid. The
	 * static assignment means the most recently built helper is the one connectivity broadcasts
	 * reach.
	 */
	public ClassControllerHelper(ClassControlerBase base) {
		classControlerBase = (IClassConrollerAndroid)base;
		this.wbManager =  new WBManager();
		ConnectivityChangeReciver.classControllerHelper=this;
	}
	/**
	 * Sets the logback root logger to TRACE, so every logger without its own level logs
	 * everything. The cast holds only when logback is the SLF4J backend.
	 */
	public void initAsyncOnce() {
		ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
		rootLogger.setLevel(Level.TRACE);
 	}

	/**
	 * All steps share one try block, so an exception in an early step skips the rest and is only
	 * logged.
	 */
	public void init() {
		try {
		classControlerBase.getAppContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String message = intent.getStringExtra("message");
					String type = intent.getStringExtra("type");
					// A missing type extra throws NullPointerException, which is caught below.
					// Types other than "warn" are ignored.
					if (type.equalsIgnoreCase("warn")) {
						UITools.AlertToastWarn(classControlerBase.getAppContext(), message);
					}
				} catch (Exception e) {
					log.error("",e);
				}
			}
		}, new IntentFilter("alert_message"));
		log.debug("before ProcessTools.onRootGranted.addObserver");
		// The observer is attached before ProcessTools.init is called, so it is already in place
		// for anything init signals.
		ProcessTools.onRootGranted.addObserver(highPermissionGrantedObserver);
		log.debug("before ProcessTools.init");
		ProcessTools.init(classControlerBase.getAppContext(), "org.bellalia.student.UscDeviceAdminReceiver");
		// system is checked before knox. With neither flag set, only ProcessTools.onRootGranted
		// can trigger the observer.
		if (ProcessTools.system) {
			SCManagerClient.get().onServiceConnected.addObserver(highPermissionGrantedObserver);
			SCManagerClient.get().init(classControlerBase.getAppContext());
		} else if  (ProcessTools.knox) {
			KnoxManager.get().knoxGrantedObservable.addObserver(highPermissionGrantedObserver);
			KnoxManager.get().init(classControlerBase.getAppContext());
		}
		Thread initMediaMuxer = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Without root, doOnRootInitDone is called here, ahead of MediaServerManager
					// init, on this background thread rather than the caller's.
					if (!ProcessTools.root) {
						ProcessTools.doOnRootInitDone();
					}
					MediaServerManager.isUSC=true;
					MediaServerManager.get().init(classControlerBase.getAppContext());
				} catch (Exception e) {
					log.error("",e);
				}
			}
		});
		// Marked daemon so that this thread does not keep the JVM alive.
		initMediaMuxer.setDaemon(true);
		initMediaMuxer.setName("MediaServerManager init");
		initMediaMuxer.start();
		if (!ProcessTools.root) {//show dialog only if we do not have root  
			Activity activity = classControlerBase.getActivity();
			if (activity!=null) {
				activity.runOnUiThread(new Runnable() {
					 public void run() {
							try {
							// RootTools.isRootAvailable separates a device with no su from one
							// where su exists but access was refused. Each case gets its own long
							// orange toast.
							if (!RootTools.isRootAvailable()) {
								UITools.AlertToast(classControlerBase.getAppContext(), R.string.device_not_rooted_some_features_will_no_be_available,Color.rgb(255, 102, 0), Toast.LENGTH_LONG , Gravity.CENTER);
							} else {
								UITools.AlertToast(classControlerBase.getAppContext(), R.string.root_access_not_granted_some_features_will_no_be_available,Color.rgb(255, 102, 0), Toast.LENGTH_LONG , Gravity.CENTER);
							}
							} catch (Exception e) {
								log.error("",e);
							}
					 }
				});
			}
		}
		} catch (Exception e) {
			log.error("",e);
		}
	}
	/**
	 * One observer is shared by the ProcessTools, SCManagerClient and KnoxManager observables.
	 * Each notification starts a separate thread, so highPermissionGranted can run more than once,
	 * and in parallel.
	 */
	private Observer highPermissionGrantedObserver  = new Observer () {


		@Override
		public void update(Observable observable, Object data) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						highPermissionGranted();
					} catch (Exception e) {
						log.error("",e);
					}
				}
			});
			thread.setName("highPermissionGranted thread");
			thread.start();
			
		}
		
	};
	
	/**
	 * Returns early unless system or suRoot is set. The Knox step at the end therefore runs only
	 * when knox is set alongside one of them. The usage-access check runs only on API 21–22, and
	 * the media-projection app-op only on API 21+ with system.
	 */
	private void highPermissionGranted() {
		ProcessTools.doOnRootInitDone();
		if (!ProcessTools.system && !ProcessTools.suRoot) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			PermissionTools.checkAndGrantAppUsage(classControlerBase.getAppContext());
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ProcessTools.system) {
			try {
				SCManagerClient.get().appOpsSetModeALlowMediaProjection(classControlerBase.getAppContext());
			} catch (Exception e) {
				log.error("",e);
			}
		}
		
		// Runtime permissions exist only from API 23 (M), so older devices stop here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		
		if (ProcessTools.system || ProcessTools.suRoot) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(classControlerBase.getAppContext());
			// The skip flag works once: it is cleared at once, so only this grant pass is skipped.
			if (sharedPreferences.getBoolean("skip_permissions_in_pre_enroll", false)) {
				log.debug("in SkipPermissionsInOemRegistrationPreEnroll will not grant permissions ");
				sharedPreferences.edit().putBoolean("skip_permissions_in_pre_enroll", false).commit();
			} else {
				handleSystemAndRootPermissions();
			}
		}
		try {
			if ( ProcessTools.knox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(classControlerBase.getAppContext());
				// With the device-admin preference on, the admin is made non-removable; with it
				// off or missing, the admin is made removable.
				if (sharedPreferences.getBoolean("preference_device_admin", false)) {
					KnoxManager.get().getmEDM().setAdminRemovable(false);
				} else {
					KnoxManager.get().getmEDM().setAdminRemovable(true);
				}
			}
		} catch (Exception e) {
			log.error("",e);
		}

	}
	
	/**
	 * Each pm grant runs synchronously through root, with a label as the second argument. If one
	 * grant throws, the later grants in the block are skipped, but the steps after the try still
	 * run.
	 */
	private void handleSystemAndRootPermissions(){
		try {
			ProcessTools.runAsRootSync("pm grant " + classControlerBase.getAppContext().getPackageName() + " " + Manifest.permission.READ_EXTERNAL_STORAGE, "grant " + Manifest.permission.READ_EXTERNAL_STORAGE);
			ProcessTools.runAsRootSync("pm grant " + classControlerBase.getAppContext().getPackageName() + " " + Manifest.permission.WRITE_EXTERNAL_STORAGE, "grant " + Manifest.permission.WRITE_EXTERNAL_STORAGE);
			ProcessTools.runAsRootSync("pm grant " + classControlerBase.getAppContext().getPackageName() + " " + Manifest.permission.CAMERA, "grant " + Manifest.permission.WRITE_EXTERNAL_STORAGE);
		} catch (Exception e2) {
			log.error("",e2);
		}
		PermissionTools.handleUsageAndOverlayPermits(classControlerBase.getAppContext());
		ProcessTools.getToyboxPath(classControlerBase.getAppContext());
		try {
			// MediaServerManager init is called again here, after the grants above have been made.
			MediaServerManager.get().init(classControlerBase.getAppContext());
		} catch (Exception e) {
			log.error("",e);
		}
	}
	
	/**
	 * Hands the adapter its controller before asking it to initialize the preferences. The adapter
	 * must be a SharedPrefrencesAdapterImpl.
	 */
	public void initPrefs() {
		SharedPrefrencesAdapterImpl sharedPrefrencesAdapter = ((SharedPrefrencesAdapterImpl)((ClassControlerBase)classControlerBase).sharedPrefrencesAdapter);
		sharedPrefrencesAdapter.setClassControlerAndroid(((ClassControlerBase)classControlerBase));
		sharedPrefrencesAdapter.initPrefs();
	}

	/**
	 * Creates the app's files directory if it is missing, then returns its absolute path.
	 */
	public String getFilesDir() {
		ContextWrapper contextWrapper = new ContextWrapper(classControlerBase.getAppContext());
				File profilePic = contextWrapper.getFilesDir();
				if (!profilePic.exists()) {
					profilePic.mkdirs();	                  
				} 
		return profilePic.getAbsolutePath();
	}
	
	
	/**
	 * Lookup order: the stored editname_preference, then the controller's id field as the default,
	 * then the MAC with colons removed, then a random UUID. Only the UUID is written back, so an
	 * id taken from the MAC is recomputed on every call. Example: "aa:bb:cc:dd:ee:ff" gives
	 * "aabbccddeeff".
	 */
	public String getOrGenerateID() {
		SharedPreferences sharedPreferences = getSharedPreferences();
		String id = sharedPreferences.getString("editname_preference",((ClassControlerBase)classControlerBase).id);
		if (id==null) {
			id= StringUtils.replace(NetworkTools.get().getMac(classControlerBase.getAppContext()), ":", "");
			if (!StringUtils.isNotEmpty(id)) {
				id = UUID.randomUUID().toString();
				SharedPreferences prefs = getSharedPreferences();
				prefs.edit().putString("editname_preference", id).commit();
			}
		}
		return id;
	}
	private WifiManager.WifiLock _wifiLock;
	private PowerManager.WakeLock _wakeLock;
	/**
	 * Acts only when the controller is a teacher. It takes a Wi-Fi lock and a partial wake lock so
	 * that Wi-Fi and the CPU stay on, and keeps both in fields. Errors are logged, and a lock
	 * acquired before the error stays held.
	 */
	public void doWifiLock() {
		if (((ClassControlerBase)classControlerBase).isTeacher()) {
			try {
				WifiManager wm = (WifiManager)classControlerBase.getAppContext().getSystemService(Context.WIFI_SERVICE);
				if (wm != null) {
					_wifiLock = wm.createWifiLock(classControlerBase.getAppContext().getPackageName() +" wifi lock");
					_wifiLock.acquire();
				}
				PowerManager pm = (PowerManager) classControlerBase.getAppContext().getSystemService(Context.POWER_SERVICE);
				_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, classControlerBase.getAppContext().getPackageName() +" wake lock");
				if (!_wakeLock.isHeld()) {
					_wakeLock.acquire();
				}
			} catch (Exception e) {
				log.error("",e);
			}
		}
		
	}
	public SharedPreferences getSharedPreferences() {
		return ((SharedPrefrencesAdapterImpl)((ClassControlerBase)classControlerBase).sharedPrefrencesAdapter).getSharedPreferences();
	}
	
	/**
	 * On API 21+ the path is fixed under /mnt/sdcard; before that it uses the external storage
	 * directory. Both paths end in the package name.
	 */
	public String getStorageDefDir() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return "/mnt/sdcard/" + classControlerBase.getAppContext().getPackageName();
		} else {
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + classControlerBase.getAppContext().getPackageName();
		}
	}
	public void postInit() {
		ClassControlerBase classControlerBase = (ClassControlerBase) this.classControlerBase;
	}


	public void stopDeamons() {
		SCManagerClient.get().stop(classControlerBase.getAppContext());
	}
	WBManager wbManager;
	
	public void initFinal() {
		wbManager.init(((ClassControlerBase)classControlerBase));

	}
	public WBManagerBase getWBManger() {
		return wbManager;
	}
	/**
	 * A non-empty storage_dir preference wins. Otherwise a fixed Download/smartclass folder is
	 * chosen by API level, in the same way as getStorageDefDir.
	 */
	public String getStorageDownloadsDefDir() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(classControlerBase.getAppContext());
		String storageDir = sharedPreferences.getString("storage_dir", "");
		if (StringUtils.isNotEmpty(storageDir)) {
			return storageDir;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return "/mnt/sdcard/Download/smartclass";
		} else {
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/smartclass";
		}
	}
	/**
	 * Returns an empty string when pid was never stored.
	 */
	public String getPID() {
		String sysid = ((ClassControlerBase)classControlerBase).sharedPrefrencesAdapter.getString("pid","");
		return sysid;
	}
	/**
	 * Returns true at once when a MAC can be read. Otherwise it turns Wi-Fi on, polls up to 50
	 * times at 100 ms (about 5 s) on the calling thread, and reads the MAC again. If the MAC is
	 * still empty, it shows a non-cancelable dialog and returns false. The dialog's OK stops the
	 * service, finishes the activity and kills the process.
	 */
	public static boolean verifyWifi(final Activity activity, final Service service) {
		AndroidMacAddresser addresser = new AndroidMacAddresser(activity.getApplicationContext());
		if ((StringUtils.isEmpty(addresser.getMacAddress()))) {
			try {
				WifiManager mWifiManager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
				mWifiManager.setWifiEnabled(true);
				int i = 0;
				while (i<50 && !mWifiManager.isWifiEnabled()) {
					Thread.sleep(100);
					i++;
				}
				// The MAC is read again even if Wi-Fi never reported enabled within the wait.
				if (!(StringUtils.isEmpty(addresser.getMacAddress()))) {
					return true;
				}
			} catch (Exception e) {
				log.error("",e);
			}
			log.error("cannot find network card");
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.general_app_name)
			.setMessage(R.string.requires_active_network_card_please_enable_wifi_and_try_again)
			.setCancelable(false)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						service.stopSelf();
					} catch (Exception e) {
						log.error("",e);
					}
					activity.finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
			builder.create().show();
			return false;
		}
		return true;
	}


}
