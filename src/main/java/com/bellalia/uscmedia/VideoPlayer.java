/*
 * Plays a GStreamer pipeline through native methods and forwards touches and menu keys to the
 * TouchClient singleton. onCreate merges intent extras and shared preferences into the arguments
 * of nativeInit, after rewriting the launch command, then registers receivers for remote seek,
 * restart and stop broadcasts. The surface callbacks hand the drawing Surface to native code and
 * release it again. Position, media size, keyframe and text reports arrive through private methods
 * that update the seek bar, progress spinner and surface view on the UI thread. Stopping the
 * activity finalizes the native pipeline and then kills the whole process.
 */
package com.bellalia.uscmedia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import org.freedesktop.gstreamer.GStreamer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import com.bellalia.screenstreamserver.TouchClient;

public class VideoPlayer extends ViewerActivity implements SurfaceHolder.Callback, SeekBar.OnSeekBarChangeListener {
	static Logger log = LoggerFactory.getLogger(VideoPlayer.class);
	

	
	public static Activity activity;
	/**
	 * Checked at the start of onCreate; while false, any new instance finishes at once.
	 */
	public static boolean running = true;
	
	private native void nativeFinalize();

	private static native long nativeGetTime(int type);

	private native void nativePause();

	private native void nativePlay();

	private native void nativeInit(String startLaunchCommand, int useSW,
			int logLevel, String net_clock_host, int net_clock_port,
			String net_clock_base_time, String debugStr,
			int detect_retransmission, int detect_retransmission_timeout,int detect_retransmission_delay,
			int detect_retransmission_delay_reorder,int latency,
			int buffer_mode,int protocols,int drop_until_key,int net_clock_base_time_wait,int session_id,int is_net_server,int show_progress_bar);

	private native void nativeRestart(String net_clock_base_time);

	private native void nativeSetPosition(int position);

	private native void nativeSurfaceInit(Object surface);

	private native void nativeSurfaceFinalize();

	private native void nativeStop();

	private static native boolean nativeClassInit();

	private long native_custom_data; // Native code will use this to keep
										// private data
	private int useSW = 0;
	private ProgressBar progressBar;
	private int duration;
	private int position;

	private int desired_position; // Position where the users wants to
									// seek to
	private boolean is_playing_desired;

	private boolean firstTime = true;

	private SurfaceView surfaceView;
	protected ProgressDialog progressDialog;
	private boolean is_local_media;
	private boolean mMessageReceiverRegistered = false;
	private String net_clock_host = "";
	private int net_clock_port = 0;
	private int session_id;
	
	static {
		// Both libraries must be loaded before nativeClassInit, which itself runs once per process
		// when the class is loaded.
		System.loadLibrary("radix_streamer");
		System.loadLibrary("videoplayer");
		nativeClassInit();
	}

	private BroadcastReceiver seekReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A remote seek goes straight to the native pipeline; unlike onProgressChanged, it
			// does not broadcast player_position again.
			int extra = intent.getExtras().getInt("desired_position");
			log.debug("recieved : player_remote_position" + extra);
			nativeSetPosition(extra);
		}
	};

	private BroadcastReceiver player_restart = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The base time is passed to native code as a decimal string, e.g. 1234 becomes
			// "1234"; a missing extra gives "0".
			long extra = intent.getLongExtra("basetime", 0);
			VideoPlayer.this.nativeRestart(Long.toString(extra));
		}
	};
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// finish is posted to the surface view's queue so it runs on the UI thread; each
				// step has its own try, so a failure here still lets TouchClient be stopped.
				surfaceView.post(new Runnable() {
					@Override
					public void run() {
						VideoPlayer.this.finish();
					}
				});
			} catch (Exception ex) {
				log.error("", ex);
			}
			try {
				TouchClient.get().stop();
			} catch (Exception ex) {
				log.error("", ex);
			}
		}
	};
	private long first_reconnect_time = 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The static reference is set before anything else, so it exists even when this instance
		// finishes early below.
		this.activity = this;
		super.onCreate(savedInstanceState);
		
		if (!running) {
			this.finish();
			return;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int media_debug_level = prefs.getInt("media_debug_level", 3);
		
		try {
			// If GStreamer cannot be initialized, the error is shown as a toast and the activity
			// ends before any native call.
			GStreamer.init(this);
		} catch (Exception e) {
			log.error("", e);
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}

		setContentView(R.layout.player);
		setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		initControl(findViewById(R.id.main_player_layout));
		ip = getIntent().getExtras().getString("host");

		surfaceView = (SurfaceView) findViewById(R.id.surface_video);
		surfaceView.setOnTouchListener(onTouchListener);
		SurfaceHolder sh = surfaceView.getHolder();
		sh.addCallback(this);
		SeekBar sb = (SeekBar) this.findViewById(R.id.seek_bar);
		sb.setOnSeekBarChangeListener(this);

		String launchCommand = null;
		if (getIntent() != null && getIntent().getExtras() != null)
			launchCommand = getIntent().getExtras().getString("launch_command");

		// -1 is what nativeInit receives for each of these when the intent carries no matching
		// extra.
		int latency = -1;
		int buffer_mode = -1;
		int drop_until_key = -1;
		int protocols = -1;
		if (getIntent() != null && getIntent().getExtras() != null) {
			// Only the value "false", in any letter case, disables going back; a missing extra
			// counts as "true".
			if (getIntent().getExtras()
					.getString("CAN_BACK", "true")
					.equalsIgnoreCase("false")) {
				this.canBack = false;
			} else {
				this.canBack = true;
			}

			if (getIntent().hasExtra("net_clock_host"))
				net_clock_host = getIntent().getExtras().getString(
						"net_clock_host", "");
			log.debug("net_clock_host :" + net_clock_host);

			// Bundle.getInt returns the 7000 default only when the extra exists but does not hold
			// an int.
			if (getIntent().hasExtra("net_clock_port"))
				net_clock_port = getIntent().getExtras().getInt(
						"net_clock_port", 7000);

			
			if (getIntent().hasExtra("latency"))
				latency = getIntent().getExtras().getInt(
						"latency", -1);
			
			
			if (getIntent().hasExtra("protocols"))
				protocols = getIntent().getExtras().getInt(
						"protocols", -1);
			
			if (getIntent().hasExtra("buffermode"))
				buffer_mode = getIntent().getExtras().getInt(
						"buffermode", -1);
			
			if (getIntent().hasExtra("drop_until_key"))
				drop_until_key = getIntent().getExtras().getInt(
						"drop_until_key", -1);

		}
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean force_cancel_drop_until_key = p.getBoolean("force_cancel_drop_until_key",false);
		// Forcing drop_until_key to 0 also hides the spinner, since that spinner is only hidden
		// otherwise when a keyframe is reported.
		if (force_cancel_drop_until_key) {
			// progressBar is not assigned yet at this point
			this.findViewById(R.id.progressBar1).setVisibility(View.GONE);
			drop_until_key = 0;
		}
		log.debug("launch_command: " + launchCommand);
		// Unescapes quotes and strips one enclosing pair, e.g. \"a ! b\" becomes "a ! b" and then
		// a ! b; the last character is removed whenever the first is a quote.
		launchCommand = launchCommand.replace("\\\"", "\"");
		if (launchCommand.charAt(0) == '"') {
			launchCommand = launchCommand.substring(1,
					launchCommand.length() - 1);
		}

		Log.d("Player3", "launch command: " + launchCommand);

		// Every autovideosink in the pipeline is replaced by an EGL sink that stretches the
		// picture to the surface instead of keeping the aspect ratio.
		launchCommand = launchCommand.replace("autovideosink",
				"eglglessink force-aspect-ratio=false");
		if (getIntent() != null && getIntent().getExtras() != null) {
			// Software decoding is chosen only for "true" in any letter case; the force_hw_decoder
			// preference below overrides it.
			String sw = getIntent().getExtras().getString("SW_DECODE", "false");
			if (sw != null && sw.equalsIgnoreCase("true")) {
				useSW = 1;
			} else {
				useSW = 0;
			}
		}
		
		boolean force_hw_decoder = p.getBoolean("force_hw_decoder",false);
		if (force_hw_decoder) {
			useSW = 0;
		}

		
		String player_debug_str = p.getString("player_debug_str","*:3");

		// Preference keys map to differently named native arguments; each is -1 when the
		// preference was never set.
		int detect_retransmission_timeout = p.getInt("rtx_retry_period",-1);
		int detect_retransmission_delay_max_wait = p.getInt("rtx_retry_timeout",-1);
		int detect_retransmission_delay_wait = p.getInt("rtx_delay",-1);
		int detect_retransmission_delay_reorder_wait = p.getInt("rtx_delay_reorder",-1);
		int net_clock_base_time_wait = getIntent().getExtras().getInt("net_clock_base_time_wait", 3);
		
		long net_clock_base_time = getIntent().getExtras().getLong(
				"net_clock_base_time", 0);
		
		session_id = getIntent().getExtras().getInt("session_id",0);
		
		int is_net_server = getIntent().getExtras().getInt("is_net_server", 0);
		// A missing extra counts as local media, which is the only case where seek bar moves are
		// applied and broadcast.
		int is_local_media_int = getIntent().getExtras().getInt("is_local_media_int", 1);
		int show_progress_bar = getIntent().getExtras().getInt("show_progress_bar", 0);
		

		boolean force_hide_progress_bar = p.getBoolean("force_hide_progress_bar",false);

		is_local_media = is_local_media_int==1;

		String net_clock_base_time_str = Long.toString(net_clock_base_time);
		
		try {
			ActivityTools.dumpIntent(getIntent());
		} catch (Exception ex) {
			log.error("", ex);
		}
		
		log.debug("net_clock_base_time_str " + net_clock_base_time_str
				+ " net_clock_base_time " + net_clock_base_time);
		
		// Arguments are positional and must stay in the order of the nativeInit declaration.
		nativeInit(launchCommand, useSW, media_debug_level, net_clock_host,
				net_clock_port, net_clock_base_time_str, player_debug_str,
				detect_retransmission_timeout, detect_retransmission_delay_max_wait,detect_retransmission_delay_wait,
				detect_retransmission_delay_reorder_wait,latency,
				buffer_mode, protocols,drop_until_key,net_clock_base_time_wait,session_id,is_net_server,show_progress_bar);
		registerReceiver(player_restart, new IntentFilter("player_restart"));
		
		this.asyncStartDaemons();
        registerReceiver( mMessageReceiver, new IntentFilter("usc_stop") );
        mMessageReceiverRegistered = true;
        
		progressBar = (ProgressBar) this.findViewById(R.id.progressBar1);
		// The seek bar stays visible only when show_progress_bar is non-zero and the preference
		// does not force it hidden.
		if (show_progress_bar == 0 || force_hide_progress_bar)
			this.findViewById(R.id.seek_bar).setVisibility(View.GONE);
		
		registerReceiver(seekReciever, new IntentFilter("player_remote_position"));
	}
		
	public void finalizeGst(){		
		// nativeFinalize runs on a daemon thread and the caller waits at most 3 s, so a hung
		// native shutdown cannot block the caller forever or keep the process alive.
		Thread th = new Thread(new Runnable() {			
			@Override
			public void run() {
				nativeFinalize();
				log.debug("nativeFinalize done");
			}
		});
		th.setDaemon(true);
		th.setName("nativeFinalize thread");
		th.start();
		try {
			th.join(3000); // wait at most 3 seconds
			log.debug("nativeFinalize thread done");
		} catch (Exception ex) {
			log.debug("nativeFinalize thread join error");
			log.error("", ex);
		}	
	}
	@Override
	protected void onResume() {
		super.onResume();
		log.debug("videoplayer_debug onResume");
		
	}
	@Override
	protected void onPause() {
		super.onPause();
		log.debug("videoplayer_debug onPause");
		
	}
	@Override
	protected void onStart() {
		log.debug("videoplayer_debug onstart");
		super.onStart();
	}
	@Override
	protected void onStop() {
		log.debug("videoplayer_debug onstop");
		super.onStop();
		// After finalizing, the process is killed, so the next launch loads the native libraries
		// again in a fresh process.
		sendBroadcast(new Intent("activity_stoped"));
		finalizeGst();
		finish();
		
		android.os.Process.killProcess(android.os.Process.myPid()) ; 
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
        try {
        	if (this.mMessageReceiverRegistered)
        		unregisterReceiver(this.mMessageReceiver);
        	
        } catch (Exception ex) {
        	log.error("", ex);
        }
	}
	
	private void onGStreamerInitialized() {
		try {
			Log.i("Player", "Gst initialized. Restoring state, playing:" + is_playing_desired);
			// Playback is always restarted with a pause followed by play; is_playing_desired is
			// only logged.
			nativePause();
			nativePlay();
		} catch (Exception e) {
			log.error("", e);
		}

	}

	private void onGstreamerKeyframeReady() {
		// Resetting the timestamp starts a new reconnect window in setMessage once frames arrive
		// again.
		first_reconnect_time = 0;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					progressBar.setVisibility(View.GONE);
				} catch (Exception ex) {
					log.error("", ex);
				}
			}
		});

		log.debug("key frame ready");
	}

	private void onGStreamerFailed() {
	}

	private void setCurrentPosition(int position, int duration) {
		try {
			final SeekBar sb = (SeekBar) this.findViewById(R.id.seek_bar);
			log.debug("setCurrentPosition: " + position + " duration: " + duration);
			// While the user holds the seek bar, updates are dropped entirely, so position and
			// duration keep their old values too.
			if (sb.isPressed()) {
				// The user is interacting with the seekbar: don't mess with
				// it
				log.debug("sb.isPressed");
				return;
			}
			final int fposition = position;
			final int fduration = duration;

			runOnUiThread(new Runnable() {
				public void run() {
					sb.setMax(fduration);
					sb.setProgress(fposition);
					// Enable seekbar now that we know the duration
					sb.setEnabled(fduration != 0);
				}
			});

			this.position = position;
			this.duration = duration;
		} catch (Exception ex) {
			log.error("", ex);
		}
	}

	private void setMessage(String message) {
		log.debug("message from native: " + message);
		
		// "restart" finalizes the pipeline and kills the process without finishing the activity
		// first.
		if (message.equalsIgnoreCase("restart")){
			finalizeGst();
			
			android.os.Process.killProcess(android.os.Process.myPid()) ; 
		} else if (message.equalsIgnoreCase("EOS")){//end of video
			Intent intent = new Intent("player_eos");
			intent.putExtra("session_id", session_id);
			VideoPlayer.this.sendBroadcast(intent);
		}else if (message.equalsIgnoreCase("connection_failed_restarting")){
			// Reconnect reports are rate-limited: the first one records the time, and later ones
			// broadcast only once more than 15 s have passed, e.g. reports at 0, 10 and 16 s give
			// one broadcast at 16 s and reset the window. A gap above 60 s resets it silently, so
			// that report broadcasts nothing.
			int step = 15000;//step wait time between reconnection attempt
			int timeeout = 60000;
			long start_time = System.currentTimeMillis();
			if (first_reconnect_time == 0)
				first_reconnect_time = start_time;
			long delta = start_time-first_reconnect_time;
			if (delta > timeeout){
				first_reconnect_time = 0;
				return;
			}else if (delta >step){
				first_reconnect_time = 0;
				sendBroadcast(new Intent("player_connection_failed_restarting"));
			}
		}
	}

	private void onMediaSizeChanged(int width, int height) {
		Log.i("GStreamer", "Media size changed to " + width + "x" + height);

		// The layout view must be a GStreamerSurfaceView; its media size fields are set here and
		// requestLayout on the UI thread makes it measure itself again.
		final GStreamerSurfaceView gsv = (GStreamerSurfaceView) this
				.findViewById(R.id.surface_video);

		gsv.media_width = width;
		gsv.media_height = height;
		runOnUiThread(new Runnable() {
			public void run() {
				gsv.requestLayout();
			}
		});
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// The native side receives the Surface again on every change, not only on the first one.
		this.nativeSurfaceInit(holder.getSurface());
		log.debug("surfaceChanged " + format);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		log.debug("surfaceCreated ");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		nativeSurfaceFinalize();
		log.debug("surfaceDestroyed ");
	}

	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@SuppressWarnings("deprecation")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touches are consumed without being sent when either flag is false.
			if (!canBack || !control)
				return true;
			// 0 - for down,for move 2, for up 1
			int action;
			// The code sends 1 for down, 2 for move and 3 for up; any other action, such as cancel
			// or a second pointer, is logged and consumed.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				action = 1;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				action = 2;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				action = 3;
			} else {
				log.warn("unkown action: " + event.getAction());
				return true;
			}

			// TouchClient gets its coordinate space lazily from the current surface size the first
			// time it is still 0 wide.
			if (TouchClient.get().width == 0) {
				Point size = getSurfaceSize();
				TouchClient.get().width = size.x;
				TouchClient.get().height = size.y;
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Batched move samples are written oldest first, before the current point, so the
				// remote side sees the whole path.
				int hs = event.getHistorySize();
				for (int i = 0; i < hs; i++) {
					TouchClient.get().write((byte) action,
							event.getHistoricalX(i), event.getHistoricalY(i));
				}
			}

			TouchClient.get()
					.write((byte) action, event.getX(), event.getY());

			return true;
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Static wrapper so other classes can read the native clock selected by clockId without
	 * holding an instance.
	 */
	public static long getClockTime(int clockId) {
		return nativeGetTime(clockId);
	}

	@Override
	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
		// Only user drags are handled; progress set in setCurrentPosition also fires this callback
		// and is ignored here.
		if (!fromUser) {
			// We're not interested in programmatically generated changes to
			// the progress bar's position.
			return;
		}
		desired_position = progress;
		// For non-local media the desired position is only recorded; nothing is broadcast and no
		// seek is made.
		if (is_local_media){
			Intent intent = new Intent("player_position");
			intent.putExtra("desired_position", desired_position);
			VideoPlayer.this.sendBroadcast(intent);		
			nativeSetPosition(desired_position);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar sb) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar sb) {
	}

	@Override
	public Point getSurfaceSize() {
		// Returns the view's current size, which is 0 by 0 until the surface view has been laid
		// out.
		return new Point(surfaceView.getWidth(), surfaceView.getHeight());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (TouchClient.get().width == 0) {
			Point size = getSurfaceSize();
			TouchClient.get().width = size.x;
			TouchClient.get().height = size.y;
		}
		// Each item sends a pair of type 10 writes with 0 then 1 and the item's code; the method
		// returns true for every item, including unmatched ones.
		if (item.getItemId() == R.id.menu_home) {
			TouchClient.get().write((byte) 10, 0, 3);
			TouchClient.get().write((byte) 10, 1, 3);
		}
		if (item.getItemId() == R.id.menu_history) {
			TouchClient.get().write((byte) 10, 0, 187); // MULTITASK
			TouchClient.get().write((byte) 10, 1, 187);
		}
		if (item.getItemId() == R.id.menu_back) {
			TouchClient.get().write((byte) 10, 0, 4);
			TouchClient.get().write((byte) 10, 1, 4);
		}
		if (item.getItemId() == R.id.menu_menu) {
			TouchClient.get().write((byte) 10, 0, 82);
			TouchClient.get().write((byte) 10, 1, 82);
		}
		return true;
	}

}
