/*
 * Holds the shared whiteboard state: the paths to draw, an undo stack, the background colour or
 * image, the brush paint and this device's resolution. init must run before any path method,
 * because it creates both lists. Undo, redo, clean and layer edits set clear to 4, which makes
 * WBView.onDraw wipe its canvas for four frames. They also call resetPaths, so every path is drawn
 * again afterwards. calcRes runs when the view's surface is created; it records the container size
 * and fixes the resolution once.
 */
package com.bellalia.wb;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.model.SerializablePoint;
import org.bellalia.commons.tools.UscObservable;

public class WBManagerBase {
    static Logger log = LoggerFactory.getLogger(WBManagerBase.class);

    public static final String CLEAR = "CLEAR";
    public static final String BACKCOLOR = "BACKCOLOR";
    public static final String BACKIMAGE = "BACKIMAGE";
    public static final String STOP_WB = "STOP_WB";
    public static final String START_WB = "START_WB";
    public static final String WB_ENABLED = "WB_ENABLED";
    public static final String WB_DISABLED = "WB_DISABLED";
    /**
     * Static, so the last measured container size is shared by every manager instance.
     */
    public static int containerViewWidth;
    public static int containerViewHeight;
    public WBFragment wbFragment;
    public WBView wbView;
    public WBLayerView wbLayerView;
    public List<SerializablePathAndroid> graphics;
    public List<SerializablePathAndroid> graphicsUndoList;
    public Bitmap backBitmap;
    public int default_back_color = Color.WHITE;
    public int backColor = default_back_color;
    public SerializablePoint myResolution;

    public View containerView;
    public UscObservable onBackChanged = new UscObservable();
    public boolean wbEnabled = false;
    public String ownerID = "";
    boolean notificationShowing = false;
    /**
     * Number of frames still to wipe; WBView.onDraw decrements it once per frame and draws no
     * paths while it is above zero.
     */
    public volatile int clear = 0;
    public UscObservable updated = new UscObservable();
    private Paint paint;
    /**
     * Read cursor for getNextSerializablePathAndroid; only clearGraphics sets it back to zero.
     */
    private int graphicsPos = 0;

    public boolean isNotificationShowing() {
        return notificationShowing;
    }

    public void setNotificationShowing(boolean notificationShowing) {
        this.notificationShowing = notificationShowing;
    }

    public String currentShape = "CURVE";

    public void setOwnerID(String ownerID) {
        this.ownerID = ownerID;
    }

    public void init() {
        graphics = new CopyOnWriteArrayList<SerializablePathAndroid>();
        graphicsUndoList = new CopyOnWriteArrayList<SerializablePathAndroid>();
        Random rnd = new Random();
        // Alpha is fixed at 255, so the random starting brush colour is fully opaque.
        brushColor = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
        setBrush(brushColor);
    }

    /**
     * Brush manipulation
     */
    int brushColor = Color.BLACK;

    public void setBrush(int color) {
        brushColor = color;
        // The Paint and its stroke settings are built on the first call only; later calls change
        // just the colour.
        if (paint == null) {
            paint = new Paint();
            paint.setDither(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(6);
        }
        paint.setColor(brushColor);
    }

    public void setMyResolution(int width, int height) {
        // The resolution is fixed on the first call; later calls, including those after a resize,
        // return here without rescaling anything.
        if (myResolution != null) return;
        int realWidth = width;
        int realHeight = height;
        // Stored as (longer side, shorter side) so it is the same in either orientation: a 1080 by
        // 1920 view gives (1920, 1080).
        myResolution = new SerializablePoint(Math.max(realWidth, realHeight), Math.min(realWidth, realHeight));
        for (SerializablePathAndroid gr : graphics) {
            SerializablePoint toRes = gr.srcResolution;
            // Each path is rescaled per axis by our size over its own source resolution; a path
            // drawn here has none and is already at our size.
            if (toRes == null) {
                continue;
            }
            float scaleX = myResolution.getX() / toRes.getX();
            float scaleY = myResolution.getY() / toRes.getY();
            gr.updatePath(scaleX, scaleY);
        }
    }

    public void addGraphic(SerializablePathAndroid sp) {
        graphics.add(sp);
    }

    void clearGraphics() {
        graphics.clear();
        graphicsPos = 0;
    }

    public SerializablePathAndroid getNextSerializablePathAndroid() {
        // Returns the paths one at a time in list order and null once the cursor passes the end;
        // paths added later come out on later calls.
        if (graphicsPos < graphics.size()) {
            return graphics.get(graphicsPos++);
        }
        return null;
    }

    public void clean() {
        clearGraphics();
        clear = 4;
    }

    public void setBackColor(int color) {
        backColor = color;
        // The background is either a colour or a bitmap: setting a colour drops the bitmap, and
        // setting a bitmap resets the colour to white.
        backBitmap = null;
    }

    public void setBackBitmap(Bitmap bitmap) {
        backBitmap = bitmap;
        backColor = Color.WHITE;
    }

    public void resetPaths() {
        resetPaths(false);
    }

    public void resetPaths(boolean value) {
        try {
            for (SerializablePathAndroid sp : graphics) {
                sp.resetDrawDone(value);
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    public void calcRes() {
        // containerView must be set before this call, or the call throws here.
        containerViewWidth = containerView.getWidth();
        containerViewHeight = containerView.getHeight();

        setMyResolution(containerViewWidth, containerViewHeight);
    }

    public Paint getCurrentPaint() {
        return paint;
    }

    public void undoLast()
    {
        try {
            // On an empty list this remove throws; the exception is logged below and neither list
            // changes.
            SerializablePathAndroid last = graphics.remove(graphics.size()-1);
            graphicsUndoList.add(last);
            clear=4;
            resetPaths();
        }

        catch (Exception e)
        {
            log.error("", e);
        }

    }

    public void redoLast()
    {
        try {
            // The undo list works as a stack: the most recently undone path comes back first and
            // is appended to the end of graphics.
            SerializablePathAndroid last = graphicsUndoList.remove(graphicsUndoList.size()-1);
            graphics.add(last);
            clear=4;
            resetPaths();
        }

        catch (Exception e)
        {
            log.error("", e);
        }

    }

    public void applyGraphic(SerializablePathAndroid serializablePathAndroid) {
        addGraphic(serializablePathAndroid);
    }

    public void setViews(WBLayerView layerView, WBView view) {
        wbLayerView = layerView;
        wbView = view;
    }



    /**
     * setViews must have been called first, because the path is handed to wbLayerView; it leaves
     * graphics, is marked for redraw and becomes that view's pending path.
     */
    public void doLayerEdit(SerializablePathAndroid pendingPath) {
        graphics.remove(pendingPath);
        pendingPath.resetDrawDone();
        wbLayerView.pendingPath = pendingPath;
        resetPaths();
        clear = 4;

    }

    public String getHandlerName() {
        return "WB BackgroundHandler";
    }
}
