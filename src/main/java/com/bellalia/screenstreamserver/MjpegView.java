/*
 * Draws the latest frame held by the MjpegInputStream singleton onto a full-view surface, using a
 * background thread tied to the surface lifecycle. The surface callbacks create and start the
 * drawing thread when the surface appears, pass it the size on each change, and stop and join it
 * when the surface goes away. Creation and destruction both lock surfaceCreatedObject, so they
 * cannot interleave. Paint options come from the default shared preferences and are read once each
 * time a thread starts.
 */
package com.bellalia.screenstreamserver;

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

public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
	static Logger log = LoggerFactory.getLogger(MjpegViewThread.class);
	private MjpegViewThread thread;
	/**
	 * Static, so the lock is shared by surfaceCreated and surfaceDestroyed across all instances.
	 */
	public static Object surfaceCreatedObject = new Object();
	/**
	 * Destination rectangle covering the whole surface, into which each frame bitmap is scaled; it
	 * stays null until surfaceChanged first runs.
	 */
	private Rect myRect;
	
	private final Context context;

	public class MjpegViewThread extends Thread {
		private SurfaceHolder mSurfaceHolder;
		private boolean mRun = false;

		public MjpegViewThread(SurfaceHolder surfaceHolder, Context context) {
			mSurfaceHolder = surfaceHolder;
		}

		
		/**
		 * run holds the same holder lock while drawing, so the rectangle is replaced between
		 * frames and never during a draw.
		 */
		public void setSurfaceSize(int width, int height) {
			// synchronized to make sure these all change atomically
			synchronized (mSurfaceHolder) {
				myRect = new Rect(0, 0, width, height);
			}
		}

		@Override
		public void run() {
			Canvas c = null;
			Bitmap bm = null;
			Paint p = new Paint();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean disher = prefs.getBoolean("preference_screen_view_dither", false);
			boolean filter = prefs.getBoolean("preference_screen_view_filter", false);
			boolean anti = prefs.getBoolean("preference_screen_view_antialias", false);
			
			p.setFilterBitmap(filter);
			p.setAntiAlias(  anti );
			p.setDither( disher );
			while (mRun) {

				try {
					c = mSurfaceHolder.lockCanvas();
					synchronized (mSurfaceHolder) {
						try {
							bm = MjpegInputStream.get().getCurrent();
							if (bm != null) {
								c.drawColor(Color.BLACK);
								c.drawBitmap(bm, null, myRect, p);
							} else {
								log.debug("current is null");
								// No frame yet: wait 100 ms, and the finally block still posts the
								// canvas unchanged.
								Thread.sleep(100);
							}
						} catch (Exception e) {
							// Any failure getting or drawing a frame is logged and followed by a
							// 200 ms pause, so a lasting error does not spin the loop.
							try {
								log.error("", e);
								Thread.sleep(200);
							} catch (InterruptedException e1) {
								log.error("", e);
							}
						
						}
					}
				} finally {
					// Unlocking in finally posts the canvas even when drawing failed, so the
					// surface is not left locked for the next lockCanvas.
					if (c != null) {
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
				}

			}
		}

		public void setRunning(boolean run) {
			mRun = run;
		}
		public boolean ismRun() {
			return mRun;
		}
	}

	public MjpegView(Context context) {
		super(context);
		this.context = context;
		getHolder().addCallback(this);
		
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		thread.setSurfaceSize(width, height);
	}


	public void surfaceCreated(SurfaceHolder holder) {
		try {
			synchronized (surfaceCreatedObject) {
				// A second surfaceCreated keeps a thread that is still running instead of starting
				// a duplicate drawer.
				if (thread != null && thread.ismRun()) {
					log.debug(">> thread still here");
					return;
				}
				if( thread != null )
					thread.setRunning(false);
				
				thread = new MjpegViewThread(holder, context);
				thread.setRunning(true);

				thread.setName("screen view surface");
				thread.start();
			}
		} catch (Exception e) {
			log.error("", e);
		}

	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (surfaceCreatedObject) {
			boolean retry = true;
			// Clearing the flag ends the loop after its current frame, and join blocks until the
			// thread exits, retrying if interrupted, so no draw touches the surface after this
			// callback returns.
			thread.setRunning(false);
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

}
