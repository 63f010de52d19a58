/*
 * Puts the device into and out of a silenced state on teacher command. On most devices it adds two
 * full-screen opaque black overlay windows, and later removes them, through a dedicated looper
 * thread. On rooted devices below API 19 that hide the system bar and where ProcessTools.knox is
 * false, a background loop instead keeps bringing SilenceActivity back on top. Init must run
 * first, because it starts the looper thread and inflates the overlay views. State is shared
 * through the singleton's volatile isSilent flag and the static silenceText that the handler
 * reads, and losing the teacher connection lifts the silence after ten seconds.
 */
package org.bellalia.student;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.commands.CommandSilence;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.AdminTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.commons.tools.UscObservable;
import org.bellalia.student.ui.SilenceActivity;

public class SilenceManager {

	/**
	 * Holder idiom: the JVM creates INSTANCE only when get() first touches this class, and class
	 * initialization makes that creation thread-safe.
	 */
	public static class Holder {
		static final SilenceManager INSTANCE = new SilenceManager();
	}

	public static SilenceManager get() {
		return Holder.INSTANCE;
	}

	static Logger log = LoggerFactory.getLogger(SilenceManager.class);

	/**
	 * Volatile because silenceLoop polls it on an executor thread; clearing it there is what ends
	 * the loop.
	 */
	public volatile boolean isSilent = false;
	/**
	 * Written before message 1 is sent, then read on the looper thread to fill the overlay text
	 * views.
	 */
	public static volatile String silenceText = null;

	/**
	 * Only updated by a silence-on command, so an unsilence uses the value from the last
	 * silence-on to choose which restore path runs.
	 */
	private volatile boolean hidesysBar;

	private SilenceManager() {

	}

	void handleCommandSilence(CommandSilence silence) throws IOException {

		if (silence.isSilenceNow()) {
			// Set before the already-silenced check, so a duplicate silence-on still updates it
			// even though it is otherwise ignored.
			hidesysBar = silence.isHidesysBar();
		}

		if (silence.isSilenceNow()) {
			// A repeated silence-on is dropped so the overlays are not added a second time or a
			// second polling loop started; an unsilence always goes through, even when not silent.
			if (isSilent) {
				log.warn("allready silenced");
				return;
			}

			isSilent = silence.isSilenceNow();
			this.doSilence(isSilent, silence.getSilenceText());
		} else {
			isSilent = silence.isSilenceNow();
			this.doSilence(isSilent, silence.getSilenceText());
		}

	}

	public void doSilence(boolean isSilent, final String _silenceText) throws IOException {
		this.isSilent = isSilent;
		silenceText = _silenceText;

		if (isSilent) {
			// show the black overlay views, or on old rooted devices hiding the
			// system bar keep the silence activity on top
			if (!ProcessTools.root || ProcessTools.knox || !hidesysBar || Build.VERSION.SDK_INT >= 19) {

				// Window changes are posted as message 1 to the looper thread, so every overlay
				// add and remove happens on that one thread in arrival order.
				looperThread.mHandler.sendEmptyMessage(1);

			} else {

				// silenceLoop blocks until isSilent turns false, so it runs on the controller's
				// executor rather than the caller's thread.
				StudentClassControler.get().getThreadExecutor().execute(new Runnable() {

					@Override
					public void run() {
						try {
							silenceLoop(_silenceText);
						} catch (Exception e1) {
							log.error("", e1);
						}
					}
				});

			}
		} else {
			// Same condition as the silencing branch, so only the overlay path posts a removal;
			// the activity path ends on its own once silenceLoop sees isSilent false.
			if (!ProcessTools.root || ProcessTools.knox || !hidesysBar
					|| Build.VERSION.SDK_INT >= 19) {

				looperThread.mHandler.sendEmptyMessage(2);

			}

			if (ProcessTools.suRoot) {
				if (hidesysBar) {
					try {
						// Restores the system bar; a failure is only logged so the stop
						// notification below still fires.
						AdminTools.HideSystemBar(StudentClassControler.get().getAppContext(), false);
					} catch (Exception e) {
						log.error("", e);
					}
				}

			}

			// Fires on every stop request, including one arriving when nothing was silenced.
			onSilenceStop.notifyObservers();
		}
	}

	/**
	 * Polls every 300 ms and, whenever the top activity is not SilenceActivity, relaunches it:
	 * with startActivity when not rooted, otherwise with a root "am start" shell command.
	 */
	void silenceLoop(String s) {
		while (true) {
			try {

				if (!isSilent) {
					log.info("Silence done exiting...");
					return;
				}

				ActivityManager am = (ActivityManager) StudentClassControler.get().getAppContext()
						.getSystemService(Context.ACTIVITY_SERVICE);

				String runningPackageName = ActivityTools.getCurrentRunningPackage(
						StudentClassControler.get().getAppContext());
				String runningClassName = ActivityTools.getCurrentRunningClassName(
						StudentClassControler.get().getAppContext());
				String packageName = StudentClassControler.get().getAppContext().getPackageName();

				if (isSilent) {
					if (!runningClassName.equalsIgnoreCase(SilenceActivity.class.getCanonicalName())) {
						if (!ProcessTools.root) {
							Intent in = new Intent(StudentClassControler.get().getAppContext(),
									SilenceActivity.class);
							// When our own app is on top, CLEAR_TASK is left out so its task is
							// not wiped; any other app's task gets the extra flag.
							if (runningPackageName
									.equalsIgnoreCase(StudentClassControler.get().getAppContext().getPackageName())) {
								in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							} else {
								in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							}
							// Sent as the string "true" or "false", not as a boolean extra.
							in.putExtra("hidesysbar", Boolean.toString(hidesysBar));

							StudentClassControler.get().getAppContext().startActivity(in);

						} else {

							String component = packageName + "/"
									+ SilenceActivity.class.getCanonicalName();
							// "(FLAGS)" is a placeholder filled below; with our own package on top
							// it becomes empty, giving "am start -a android.intent.action.MAIN  -n
							// <package>/<class> -e hidesysbar true".
							String cmd = "am start -a android.intent.action.MAIN (FLAGS) -n " + component
									+ " -e hidesysbar " + hidesysBar;
							String flagNewTask = "";

							if (!runningPackageName.equalsIgnoreCase(
									StudentClassControler.get().getAppContext().getPackageName())) {
								// we are not the owner of the top activity, so start
								// the silence activity in a new task above it
								flagNewTask = "-f 0x10008000";
							}

							cmd = StringUtils.replace(cmd, "(FLAGS)", flagNewTask);

							// Synchronous, so the next 300 ms wait starts only after the command
							// has returned.
							ProcessTools.runAsRootSync(cmd, "silencer");
						}
					}
				}
			} catch (Exception e) {
				log.error("", e);
			}
			// Kept outside the first try so a failed round still waits before retrying; an
			// interrupt is only logged and the loop continues.
			try {
				Thread.sleep(300L);
			} catch (InterruptedException e) {
				log.error("", e);
			}
		}

	}

	/**
	 * Each disconnect notification replaces this with a new Timer.
	 */
	protected static Timer timer;

	/**
	 * Must be called once before any silence command. The overlay views are inflated with the
	 * controller's app context, not the passed context, which only reaches LooperThread.
	 */
	public static void Init(Context context) {

		looperThread = new LooperThread(context);
		// As a daemon, the looper thread does not keep the JVM alive on its own.
		looperThread.setDaemon(true);
		looperThread.setName("locker looper");
		looperThread.start();

		silenceView = LayoutInflater.from(StudentClassControler.get().getAppContext()).inflate(R.layout.silence_layout,
				null);
		silenceView.setBackgroundColor(Color.BLACK);
		silenceView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false means the listener does not consume the touch.
				return false;
			}
		});

		silenceView2 = LayoutInflater.from(StudentClassControler.get().getAppContext()).inflate(R.layout.silence_layout,
				null);
		silenceView2.setBackgroundColor(Color.BLACK);
		silenceView2.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		// Subscribes to disconnect notifications from the controller.
		StudentClassControler.get().onDisconnected.addObserver(onConnectedChanged);
	}

	static LooperThread looperThread;

	/**
	 * mHandler stays null until run() has prepared the looper and built the handler, so messages
	 * can only be posted after that point.
	 */
	public static class LooperThread extends Thread {
		public Handler mHandler;
		private final Context c;

		public LooperThread(Context c) {
			this.c = c;
		}

		@SuppressLint("HandlerLeak")
		@Override
		public void run() {
			Looper.prepare();

			// The no-argument Handler binds to the looper just prepared on this thread, so
			// handleMessage runs here.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// process incoming messages here

					if (msg.what == 1) {
						try {
							// API 26 and up use TYPE_APPLICATION_OVERLAY for both windows; older
							// versions use a system alert window and a system overlay window.
							int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
									? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
									: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
							WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(
									WindowManager.LayoutParams.MATCH_PARENT,
									WindowManager.LayoutParams.MATCH_PARENT, type,
									WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
											| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
									PixelFormat.OPAQUE);
							int type2 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
									: WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
							WindowManager.LayoutParams localLayoutParams2 = new WindowManager.LayoutParams(
									WindowManager.LayoutParams.MATCH_PARENT,
									WindowManager.LayoutParams.MATCH_PARENT, type2,
									WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
											| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
									PixelFormat.OPAQUE);
							Context context = StudentClassControler.get().getAppContext();
							WindowManager localWindowManager = (WindowManager) context
									.getSystemService(Context.WINDOW_SERVICE);

							TextView tv = (TextView) silenceView.findViewById(R.id.textView1);

							// A null or empty text hides the label, leaving a plain black screen.
							if (StringUtils.isEmpty(silenceText)) {
								tv.setVisibility(View.GONE);
							} else {
								tv.setVisibility(View.VISIBLE);
								tv.setText(silenceText);
							}

							TextView tv2 = (TextView) silenceView2.findViewById(R.id.textView1);

							if (StringUtils.isEmpty(silenceText)) {
								tv2.setVisibility(View.GONE);
							} else {
								tv2.setVisibility(View.VISIBLE);
								tv2.setText(silenceText);
							}

							// Any failure here, such as a view that is already attached, is only
							// logged.
							localWindowManager.addView(silenceView, localLayoutParams);
							localWindowManager.addView(silenceView2, localLayoutParams2);
						} catch (Exception e) {
							log.error("", e);
						}
					}

					if (msg.what == 2) {
						try {
							Context context = StudentClassControler.get().getAppContext();
							WindowManager localWindowManager = (WindowManager) context
									.getSystemService(Context.WINDOW_SERVICE);

							// Removing a view that was never added throws
							// IllegalArgumentException, for example on an unsilence with no prior
							// silence, and that case is ignored.
							localWindowManager.removeView(silenceView);
							localWindowManager.removeView(silenceView2);
						} catch (IllegalArgumentException e) {
							// ignore
						} catch (Exception e) {
							log.warn("", e);
						}

					}

				}
			};

			// Blocks for the thread's whole life, dispatching posted messages.
			Looper.loop();
		}
	}

	public UscObservable getOnSilenceStop() {
		return onSilenceStop;
	}

	public void setOnSilenceStop(UscObservable onSilenceStop) {
		this.onSilenceStop = onSilenceStop;
	}

	public UscObservable getUnLockRequired() {
		return unLockRequired;
	}

	public void setUnLockRequired(UscObservable unLockRequired) {
		this.unLockRequired = unLockRequired;
	}

	public UscObservable getOnLockRequired() {
		return this.onLockRequired;
	}

	public void setOnLockRequired(UscObservable onLockRequired) {
		this.onLockRequired = onLockRequired;
	}

	static View silenceView;
	static View silenceView2;

	/**
	 * Created once per instance; the setters below can swap them, and observers registered on the
	 * old object are then no longer reached.
	 */
	private UscObservable onSilenceStop = new UscObservable();
	private UscObservable onLockRequired = new UscObservable();
	private UscObservable unLockRequired = new UscObservable();

	/**
	 * Each notification seen while disconnected schedules a 10-second check, and silence is lifted
	 * only if the device is still disconnected then. Example: disconnect at 0 s and reconnect at 4
	 * s, the task runs at 10 s, finds a teacher and does nothing.
	 */
	private static Observer onConnectedChanged = new Observer() {
		@Override
		public void update(Observable o, Object arg) {

			try {

				if (!StudentClassControler.get().isConnectedToATeacher()) {

					timer = new Timer();
					log.debug("disconnected from teacher, starting silence stop countdown");

					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							if (!StudentClassControler.get().isConnectedToATeacher()) {
								try {
									log.debug("silence stop countdown done, stoping silence");
									// Passes through handleCommandSilence, so the unsilence runs
									// on the Timer thread.
									SilenceManager.get().handleCommandSilence(new CommandSilence(false));
								} catch (Exception e) {
									log.error("", e);
								}
							}
						}
					}, 10000L);
				}

			} catch (Exception e) {
				log.error("", e);
			}

		}
	};
}
