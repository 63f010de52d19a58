/*
 * Handles screen sharing on Android. startVncServer streams this device's screen through
 * GstStreamer and a configurable pipeline, then launches a media-projection activity.
 * startScreenViewer opens a full-screen activity showing a remote stream, and the stop methods
 * close the streamer or the viewer. The single instance comes from get(), and init must run first
 * because the server, viewer and rotation methods read the app context and preferences from the
 * controller it stores. A viewer-shown flag, cleared by an observer on the viewer's stop signal,
 * keeps a second viewer from opening and also serves as the running check.
 */
package org.bellalia.common.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.WindowManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeoutException;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.R;
import org.bellalia.common.VncManagerBase;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.commons.tools.UscObservable;
import com.bellalia.screenstreamserver.ScreenViewActivity;
import com.bellalia.uscmedia.GetMediaProjectionActivity;
import com.bellalia.uscmedia.GstStreamer;

public class VncManager extends VncManagerBase {

	protected static final int SCREENSTREAMSERVER_VERSION = 8050109;

	static Logger log = LoggerFactory.getLogger("ScreenViewManager");

	 IClassConrollerAndroid classControlerBase;

	private ProgressDialog progressDialog;

	public static int VNC_DONE = 0;

	public static String vncServerName = "screenviewcserver";
	public static String vncServerName2 = "screenviewcserver2";
	

	String vncServerBaseDir = "/data/data/org.bellalia.screenview";
	String vncServerPath = "/data/data/org.bellalia.screenview/screenviewcserver";
	String vncServerPath2 = "/data/data/org.bellalia.screenview/screenviewcserver2";

	protected String viewerName = "screen.view.utils2";
	public String quality;

	private static boolean isFirstTime = true;
	public boolean Initializing = false;
	public boolean initDone = false;

	public UscObservable onInitializing = new UscObservable();
	public UscObservable onDoneInitializing = new UscObservable();

	private VncManager() {

	}

	public static VncManager get() {
		return Holder.INSTANCE;
	}

	public static class Holder {
		static final VncManager INSTANCE = new VncManager();
	}

	public synchronized void initScreenCaptureServerSync(ClassControlerBase base) {
	}

	@Override
	public synchronized  void init(ClassControlerBase base) {
		// Stores the controller, wakes a thread waiting on this instance's monitor, then marks
		// init as done. The method is synchronized because notify requires holding the monitor.
		this.classControlerBase = (IClassConrollerAndroid)base;
		this.notify();
		initDone = true;
	}


	/**
	 * Works out the device's natural orientation. The current display rotation (0..3) is reduced
	 * by the quarter turns named in the "screen_broadcast_rotate" preference; unknown values leave
	 * it unchanged. The result is then compared with the current configuration: 0 or 180 while
	 * landscape, or 90 or 270 while portrait, means the device is landscape by default.
	 */
	public int getDeviceDefaultOrientation() {
		WindowManager windowManager = (WindowManager) classControlerBase.getAppContext()
				.getSystemService(Context.WINDOW_SERVICE);

		Configuration config = classControlerBase.getAppContext().getResources().getConfiguration();
		int rotation = windowManager.getDefaultDisplay().getRotation();
		String defaultRotation = classControlerBase.getSharedPreferences().getString("screen_broadcast_rotate", "rotate_0");
		if (!defaultRotation.equalsIgnoreCase("rotate_0")) {
			if (defaultRotation.equalsIgnoreCase("rotate_90")) {
				rotation--;
			} else if (defaultRotation.equalsIgnoreCase("rotate_180")) {
				rotation = rotation - 2;
			} else if (defaultRotation.equalsIgnoreCase("rotate_270")) {
				rotation = rotation - 3;
			}
		}

		// Wraps a negative result back into 0..3. For example, rotation 1 with rotate_270 gives 1
		// - 3 = -2, and 4 + -2 = 2, which is ROTATION_180.
		if (rotation < 0)
			rotation = 4 + rotation;

		log.debug("default orientation check= current rotation: " + rotation + " current orientation: " + config.orientation);

		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			return Configuration.ORIENTATION_LANDSCAPE;
		}

		return Configuration.ORIENTATION_PORTRAIT;

	}

	private String getRotation() {
		int rotaion = getRotationInt();
		// Gives the flag " -r 270" only when getRotationInt is positive, otherwise an empty
		// string.
		return rotaion > 0 ? " -r " + rotaion : "";
	}

	public int getRotationInt() {
		int orientation = getDeviceDefaultOrientation();
		int rotationInt = 0;

		// A portrait-default device gets 270 degrees; a landscape-default device gets 0.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			rotationInt = 270;
		}
		return rotationInt;
	}

	/** The student's screen to the teacher: the pipeline (a setting) streams what the capture gives. */
	@Override
	public void startVncServer() throws IOException {
		Context context = classControlerBase.getAppContext();
		// The pipeline falls back to the string resource of the same name when the preference is
		// unset. The streamer is configured before the projection activity is launched with type
		// STREAM.
		String pipeline = classControlerBase.getSharedPreferences().getString("screen_stream_pipeline",
				context.getString(R.string.screen_stream_pipeline));
		GstStreamer.get().init(context, pipeline, 0.5f, 15, true);
		Bundle type = new Bundle();
		type.putString("type", "STREAM");
		try {
			ActivityTools.startActivityFromService(context, GetMediaProjectionActivity.class, type, false);
		} catch (Exception e) {
			// Any failure to launch the projection activity is rethrown as IOException to fit this
			// method's signature.
			throw new IOException(e);
		}
	}

	public void startVncServer2() throws IOException {

	}

	@Override
	public void stopVncServer(final String serverName) throws Exception {
		// The server name is not used; the single streamer is closed whatever name is passed.
		GstStreamer.get().close();
	}

	@Override
	public void stopVncViewer() throws Exception {
		// Signals the viewer's stop observers, which include screenViewerStopped while a viewer is
		// shown.
		ScreenViewActivity.onStop.notifyObservers();

		// Without root, or with the knox flag set, the viewer is asked to close through a
		// "close_viewer" broadcast. With root, a player package is force-stopped through a root
		// shell instead.
		if ((!ProcessTools.root) || ProcessTools.knox) {
			classControlerBase.getAppContext().sendBroadcast(new Intent("close_viewer"));
		} else {
			ProcessTools.runAsRootSync("am force-stop org.videoplayer3", "close-video");
		}
	}

	public String getColorByQuality() {
		// quality must be non-null here. QUALITY_HIGH in any letter case maps to 24-bit colour;
		// every other value maps to 256 colours.
		if (quality.equalsIgnoreCase("QUALITY_HIGH")) {
			return "C24bit";
		} else {
			return "C256";
		}
	}

	@Override
	public void startVncViewer(String hostname, String title, boolean register, String sid, boolean multistream) throws Exception {

	}

	public void _startVncViewer(String hostname, String title, boolean register, String sid, boolean multistream) throws Exception {

	}

	public boolean hasBroadcast(Context context) {
		Boolean enabled = false, yes = false;
		enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_broadcast_enabled", true);
		// Broadcast is available only when the user preference (default true) is on, the
		// broadcast_enabled integer resource is non-zero, and root access is present.
		yes = (context.getResources().getInteger(R.integer.broadcast_enabled) != 0) ? true : false;
		return (enabled && yes && ProcessTools.root);
	}


	/**
	 * Shows the teacher's screen, streamed as MJPEG from ip:port, full screen; a forced viewer
	 * cannot be left with back. colorModel and scale are for VNC viewers; the MJPEG viewer shows
	 * frames as they come.
	 */
	public void startScreenViewer(String ip, String port, boolean forced, String colorModel, boolean scale, int rotate)
			throws Exception {
		// A call while a viewer is open returns at once, so only one viewer runs until its stop
		// signal arrives.
		if (screenViewerShown) {
			return;
		}
		screenViewerShown = true;
		// The observer is registered before the activity starts, so its stop cannot be missed.
		ScreenViewActivity.onStop.addObserver(screenViewerStopped);
		// rotate and CAN_BACK travel as strings, and CAN_BACK is the inverse of forced. NEW_TASK
		// is required because the start comes from the application context rather than an
		// activity.
		Intent intent = new Intent(classControlerBase.getAppContext(), ScreenViewActivity.class)
				.putExtra("ip", ip).putExtra("port", port).putExtra("rotate", String.valueOf(rotate))
				.putExtra("CAN_BACK", String.valueOf(!forced)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		classControlerBase.getAppContext().startActivity(intent);
	}

	/**
	 * True from startScreenViewer until the viewer's stop signal; isVncRunning reports it.
	 */
	private boolean screenViewerShown;
	private final Observer screenViewerStopped = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// Resets the flag and unregisters itself on the first stop, so each viewer start
			// registers exactly one observer.
			screenViewerShown = false;
			ScreenViewActivity.onStop.deleteObserver(this);
		}
	};

	public void showProgressDialog(Activity activity, String string, int timeout) {
		
	}

	public void stopProgressDialog() {
		

	}

	public boolean isVncRunning() {
		return screenViewerShown;

	}
	
	public boolean isInstalled(Context context) {
		return true;

	}
	private void installVncServer() throws FileNotFoundException, IOException, InterruptedException, RemoteException, TimeoutException {
	}

	public void installWithProgress(ClassControlerBase base, final Activity activity) {
		
	}


}
