/*
 * Surface view that draws the manager's paths and forwards single paths to its fragment as update
 * commands. The base class's sketch thread calls draw, and so onDraw, every frame. On each frame
 * onDraw either wipes the canvas while the manager's clear counter is above zero, or draws each
 * path not yet marked done. Surface creation also starts a named handler thread whose handler
 * turns SEND_PATH messages into a CommandWBUpdate for the fragment. Surface destruction quits that
 * thread after the base class stops the sketch thread.
 */
package com.bellalia.wb;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.commands.CommandWBUpdate;
import org.bellalia.common.model.SerializablePath;
import org.bellalia.common.tools.android.ResetEvent;
import org.bellalia.common.tools.android.ScreenShotTools;

public class WBView extends WBViewBase {
    static Logger log = LoggerFactory.getLogger(WBView.class);
    /**
     * Static and created set, so all WBView instances share one event: a new sketch thread waits
     * up to 1.5 seconds for the previous one to signal that it has left.
     */
    static ResetEvent wBViewSketchThreadResetEvent = new ResetEvent(true);
    public static Object surfaceCreatedObject = new Object();
    private Handler mBackgroundHandler = null;
    private static final int SEND_PATH = 1;
    private WBFragment wbActivity;
    private HandlerThread busThread;

    public WBView(final Context context, final WBManagerBase managerBase) {
        super(context, managerBase);
    }

    public void init(final WBFragment whiteBoardActivity) {
        // Must be called before any SEND_PATH message is handled, because the handler passes its
        // update to this fragment.
        this.wbActivity = whiteBoardActivity;
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        super.surfaceChanged(holder, format, width, height);
        // After a size change every path is marked undrawn, so onDraw paints all of them again
        // rather than only new ones.
        getWBManager().resetPaths();
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        super.surfaceCreated(holder);
        try {
            busThread = new HandlerThread(getWBManager().getHandlerName());
            busThread.start();
            mBackgroundHandler = new BackgroundHandler(busThread.getLooper());
        } catch (Exception e) {
            log.error("", e);
        }
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        try {
            busThread.quit();
        } catch (Exception e) {
            log.error("", e);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        try {
            // Each frame with clear above zero only wipes the surface to transparent and
            // decrements the counter, so clear = 4 gives four blank frames before paths are drawn
            // again.
            if (getWBManager().clear > 0) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                --getWBManager().clear;
                return;
            }
            for (SerializablePathAndroid gr : this.getWBManager().graphics) {
                // Paths already marked done are skipped, so each frame paints only new or reset
                // paths.
                if (!gr.isDrawDone()) {
                    gr.draw(canvas);
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    public void onStart() {
    }

    public Bitmap toBitmap() {
        // Paths are marked undrawn first so they are painted again.
        getWBManager().resetPaths();
        return ScreenShotTools.getBitmapFromView(this);
    }

    @Override
    protected ResetEvent getResetEvent() {
        return wBViewSketchThreadResetEvent;
    }

    class ShowProgressAsyncTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog dialog;

        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(context, "Loading", "Please wait...", true);
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                // Waits two seconds off the UI thread, then marks every path for redraw while the
                // dialog stays up.
                Thread.sleep(2000);
                getWBManager().resetPaths();
            } catch (Exception e) {
                log.error("", e);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            dialog.dismiss();
        }
    }

    private final class BackgroundHandler extends Handler {
        public BackgroundHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case SEND_PATH: {
                    // The message's Bundle must hold the path under the key "path"; each message
                    // wraps exactly one path into a new CommandWBUpdate.
                    SerializablePath toSend = (SerializablePath) msg.getData().getSerializable("path");
                    CommandWBUpdate commandWBUpdate = new CommandWBUpdate();
                    commandWBUpdate.getPaths().add(toSend);
                    wbActivity.update(commandWBUpdate);
                    break;
                }
            }
        }
    }
}
