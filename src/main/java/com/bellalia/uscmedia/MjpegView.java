/*
 * Draws the latest frame held by the MjpegInputStream singleton onto this surface from a
 * background thread. surfaceCreated starts a MjpegViewThread under a class-wide lock,
 * surfaceChanged records the destination rectangle through it, and surfaceDestroyed stops the
 * thread and waits for it to end. The thread and the view share myRect, which is written and read
 * while holding the SurfaceHolder's monitor, so a resize never lands in the middle of a draw.
 */
package com.bellalia.uscmedia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.bellalia.screenstreamserver.MjpegInputStream;

/**
 * SurfaceView that keeps drawing the current MJPEG frame on a background
 * thread while the surface exists.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
	static Logger log = LoggerFactory.getLogger(MjpegViewThread.class);
	private MjpegViewThread thread;
	private final Context context;
	/**
	 * Static, so the create and destroy calls of every MjpegView instance are serialized against
	 * one another.
	 */
	public static Object surfaceCreatedObject = new Object();
	/**
	 * Scaling target for each frame; the whole bitmap is stretched to the surface size last
	 * reported by surfaceChanged.
	 */
	private Rect myRect;

	public MjpegView(Context context) {
		super(context);
		this.context = context;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		thread.setSurfaceSize(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			synchronized (surfaceCreatedObject) {
				// A thread that is still running is kept, so a repeated create does not start a
				// second drawing loop.
				if (thread != null && thread.ismRun()) {
					log.debug(">> thread still here");
					return;
				}
				if (thread != null)
					thread.setRunning(false);
				thread = new MjpegViewThread(holder, context);
				thread.setRunning(true);
				thread.setName("screen view surface");
				thread.start();
			}
		} catch (Exception ex) {
			log.error("", ex);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry;
		synchronized (surfaceCreatedObject) {
			thread.setRunning(false);
			retry = true;
			// join is retried after an interruption, so this returns only once the loop has seen
			// mRun false and finished its current frame.
			while (retry) {
				try {
					thread.join();
					retry = false;
				} catch (InterruptedException e) {
					log.error("", e);
				}
			}
		}
	}

	
	public class MjpegViewThread extends Thread {
		private SurfaceHolder mSurfaceHolder;
		private volatile boolean mRun = false;

		public MjpegViewThread(SurfaceHolder surfaceHolder, Context context) {
			mSurfaceHolder = surfaceHolder;
		}

		public void setSurfaceSize(int width, int height) {
			synchronized (mSurfaceHolder) {
				myRect = new Rect(0, 0, width, height);
			}
		}

		@Override
		public void run() {
			Canvas c = null;
			Paint p = new Paint();

			// Paint flags are read once per thread start, so a preference change only takes effect
			// after the surface is recreated.
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			boolean dither = prefs.getBoolean(
					"preference_screen_view_dither", false);
			boolean filter = prefs.getBoolean(
					"preference_screen_view_filter", false);

			boolean antialias = prefs.getBoolean(
					"preference_screen_view_antialias", false);

			p.setFilterBitmap(filter);
			p.setAntiAlias(antialias);
			p.setDither(dither);

			while (mRun) {
				try {
					c = mSurfaceHolder.lockCanvas();
					synchronized (mSurfaceHolder) {
						try {
							Bitmap bp = MjpegInputStream.get().getCurrent();
							if (bp != null) {
								c.drawColor(Color.BLACK);
								c.drawBitmap(bp, null, myRect, p);
							} else {
								log.debug("current is null");
								// With no frame yet, the loop sleeps 100 ms instead of spinning;
								// the locked canvas is still posted by the finally block.
								Thread.sleep(100);
							}
						} catch (Exception ex) {
							log.error("", ex);
							try {
								Thread.sleep(200);
							} catch (InterruptedException ex2) {
								log.error("", ex);
							}
						}
					}
				} finally {
					if (c != null)
						mSurfaceHolder.unlockCanvasAndPost(c);
				}
			}

		}

		public void setRunning(boolean value) {
			mRun = value;
		}

		public boolean ismRun() {
			return mRun;
		}
	}

}
