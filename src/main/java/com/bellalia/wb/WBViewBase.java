/*
 * Base surface view that runs its own render loop on a separate thread. On surface creation it
 * starts a max-priority SketchThread and a named handler thread, then has the manager measure the
 * container. The thread draws the view onto the locked canvas in a loop until close clears its run
 * flag. Each thread first waits briefly on the subclass's reset event and clears it, then sets the
 * event again on exit, so that consecutive threads of one subclass take turns. The loop also calls
 * resetPaths at growing intervals, so every path is repainted from time to time.
 */
package com.bellalia.wb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ResetEvent;

public abstract class WBViewBase extends SurfaceView implements SurfaceHolder.Callback {
    Paint mPaint;
    static Logger log = LoggerFactory.getLogger(WBViewBase.class);

    SerializablePathAndroid path;


    public SketchThread mThread;
    public static Object surfaceCreatedObject = new Object();
    Context context;
    private HandlerThread busThread;
    private WBManagerBase managerBase;
    protected abstract ResetEvent getResetEvent();


    class SketchThread extends Thread {
        private WBViewBase mSketchView;
        private SurfaceHolder mSurfaceHolder;

        /**
         * Volatile because close sets it from another thread while the loop reads it every frame.
         */
        private volatile boolean mRun = false;

        public SketchThread(SurfaceHolder surfaceHolder, WBViewBase sketchView) {
            mSurfaceHolder = surfaceHolder;
            mSketchView = sketchView;
        }

        public void setRunning(boolean mRun) {
            this.mRun = mRun;
        }

        public boolean ismRun() {
            return mRun;
        }

        public SurfaceHolder getSurfaceHolder() {
            return mSurfaceHolder;
        }

        @Override
        public void run() {
            // Waits up to 1.5 seconds for a previous thread to signal that it has left, then
            // resets the event; a timeout does not stop the thread from starting.
            onEnterSketchThread();
            // The "wb_wait_on_start" preference, true when unset, adds a one-second pause before
            // the first frame.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wb_wait_on_start", true))

                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    log.error("", e);
                }
            Canvas c = null;

            long time = SystemClock.uptimeMillis();
            long timeoutToRestart = 1000;
            while (mRun) {
                c = null;
                try {
                    try {
                        long new_time = SystemClock.uptimeMillis();
                        // The interval doubles after each reset until it reaches 16 seconds:
                        // resets come 1, 2, 4, 8 and 16 seconds apart, then every 16 seconds.
                        if ((new_time - time) > timeoutToRestart) {
                            if (timeoutToRestart < 1000 * 16)
                                timeoutToRestart = timeoutToRestart * 2;
                            time = new_time;
                            getWBManager().resetPaths();
                        }
                        // The unlock sits in finally, so the surface is released even if drawing
                        // throws; a canvas that was never obtained is not posted.
                        c = mSurfaceHolder.lockCanvas();
                        synchronized (mSurfaceHolder) {
                            mSketchView.draw(c);
                        }
                    } finally {
                        if (c != null) {
                            mSurfaceHolder.unlockCanvasAndPost(c);
                        }
                    }
                } catch (Exception e) {
                    // After any failure the loop pauses one second before the next frame instead
                    // of retrying at once.
                    log.error("", e);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ee) {
                        log.error("", e);
                    }

                }
            }
            onLeaveSketchThread();
        }
    }

    public WBViewBase(Context context, WBManagerBase managerBase) {
        super(context);
        this.context = context;
        this.managerBase = managerBase;
        getHolder().addCallback(this);
        setFocusable(true);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The static lock serializes surface creation across all views of this class.
            synchronized (surfaceCreatedObject) {
                mThread = new SketchThread(getHolder(), this);
                mThread.setName(getWBManager().getHandlerName() + " SketchThread WBLayerView");
                mThread.setPriority(Thread.MAX_PRIORITY);
                busThread = new HandlerThread(getWBManager().getHandlerName() + " WBLayerView");
                busThread.start();
                getWBManager().calcRes();
                // A newly built thread is not running yet, so this always starts it.
                if (!mThread.ismRun()) {
                    mThread.setRunning(true);
                    mThread.start();
                }
            }
        }catch (Exception e)
        {
            log.error("", e);
        }


    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        close();
    }

    public void close() {
        // Only clears the run flag: the sketch thread finishes its current frame and exits on its
        // own, and it is not joined here.
        mThread.setRunning(false);
        try {
            busThread.quit();
        } catch (Exception e) {
            log.error("", e);
        }

    }

    public WBManagerBase getWBManager() {
        return managerBase;
    }

    /**
     * Setting the event lets the next sketch thread go ahead without waiting out its 1.5-second
     * timeout.
     */
    public void onLeaveSketchThread() {
        try {
            getResetEvent().set();
        } catch (Exception e) {
            log.error("", e);
        }
    }

    public void onEnterSketchThread() {
        try {
            ResetEvent resetEvent = getResetEvent();
            try {
                resetEvent.waitOne(1500);
            } catch (Exception e) {
                log.error("", e);
            }
            resetEvent.reset();
        } catch (Exception e) {
            log.error("", e);
        }
    }
}
