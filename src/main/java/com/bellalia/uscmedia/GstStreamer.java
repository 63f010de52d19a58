/*
 * Captures the device screen through MediaProjection into an ImageReader and feeds raw RGBA frames
 * into a native GStreamer pipeline, which runs as an RTSP server or as a launch pipeline. It can
 * also take a one-off, downscaled screenshot as a Bitmap. One shared instance holds the
 * projection, virtual display, reader and last frame. init builds the pipeline text and starts the
 * native side, onMediaProjectionResult then sets up capture, and a paced thread pushes frames
 * until the helper's stopped flag is set. Rotation swaps in a reader of the new size while a flag
 * pauses the capture loop, and close tears everything down.
 */
package com.bellalia.uscmedia;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.system.ErrnoException;
import android.system.Os;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.bellalia.uscmedia.tools.GstStreamerHelper;

import java.nio.ByteBuffer;

import org.apache.commons.lang3.StringUtils;
import org.freedesktop.gstreamer.GStreamer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.ResetEvent;
import org.bellalia.common.tools.android.ScreenTools;

public class GstStreamer {

    /**
     * Passed as userData to the native start, push, caps and rotate calls.
     */
    public long native_custom_data; // Native code will use this to keep private data
    /**
     * True while onConfigurationChanged swaps the reader; the capture loop then sleeps in 50 ms
     * steps and does not touch imageReader.
     */
    private boolean rotating = false;
    /**
     * -1 until init reads it; in RTSP mode a portrait value selects the counterclockwise flip.
     */
    public int originalOrientation = -1;
    /**
     * Built lazily on the first screenshot and reused for every later single-image reader; it is
     * cast back to the listener type when registered.
     */
    Object onImageAvailableListener;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    MediaProjection mediaProjection;
    private String pipeline;

    /**
     * Screenshot capture uses its own reader, display and projection, so it never replaces the
     * streaming ones.
     */
    private ImageReader singleImageReader;
    private VirtualDisplay singleImageVirtualDisplay;
    private MediaProjection singleImagemediaProjection;

    /**
     * Percent of the real screen size used for screenshots; at 12, a 1080x2400 screen gives
     * 129x288, since 129.6 truncates to 129.
     */
    int imageCaptureScale = 12;

    /**
     * The last pushed frame, kept so it can be re-sent when no new image is ready, so the pipeline
     * still gets one frame per tick.
     */
    private int lastSize;
    private int lastStride;
    private byte[] lastArray;

    private Bitmap imageCaptureBitmap;

    /**
     * Set by the screenshot listener to wake the thread waiting in getBitmapMediaProjection.
     */
    private ResetEvent imageCaptureResetEvent;

    private int lastWidth;
    private int lastHeight;
    /**
     * Assigned in the static initializer, after the native libraries are loaded.
     */
    static Logger log;
    private GstStreamer() {

    }


    /**
     * The nested class is initialized on the first call to get, so the single instance is created
     * lazily and only once.
     */
    public static class Holder {
        static final GstStreamer INSTANCE = new GstStreamer();
    }

    public static GstStreamer get() {
        return Holder.INSTANCE;
    }

    public void setVirtualDisplay(VirtualDisplay virtualDisplay) {
        this.virtualDisplay = virtualDisplay;
    }

    public void setImageReader(ImageReader imageReader) {
        this.imageReader = imageReader;
    }

    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    /**
     * Full start that first tears down any earlier session through close.
     */
    @TargetApi(21)
    public void init(Context context,String pipelineDescription,float scale,int fps,boolean isRtsp) {
        init( context, pipelineDescription, scale, fps, isRtsp, false);
    }
    /**
     * Passing restart as true skips close and the handler-thread setup, keeping the projection,
     * display and reader. This is what onConfigurationChanged uses after finalizing the native
     * side.
     */
    @TargetApi(21)
    public void init(Context context,String pipelineDescription,float aScale,int aFps,boolean isRtsp,boolean restart) {

        log.debug("init GstStreamer: " + pipelineDescription + " " + aScale + " " + aFps + " rtsp: " + isRtsp);
        appContext = context;
        try {
            // Failure is only logged and init continues.
            Os.setenv("LD_LIBRARY_PATH", context.getApplicationInfo().dataDir, true);
        } catch (ErrnoException e) {
            log.error("", e);
        }
        // Adds akf=3 after each proxyh264enc before the text is stored, so a restart reuses the
        // edited text.
        pipelineDescription = StringUtils.replace(pipelineDescription, "proxyh264enc", "proxyh264enc akf=3");
        pipeline = pipelineDescription;
        scale = aScale;
        fps = aFps;
        this.isRtsp = isRtsp;
        // When restart is false, close below sets stopped back to true, so the flag stays true
        // until handleStreamResult clears it; until then onConfigurationChanged returns early.
        GstStreamerHelper.get().stopped=false;
        if(!restart)
            close();

        log.debug("in init");
        try {
            // An orcinit failure is only logged, but a GStreamer.init failure returns before any
            // native pipeline is built.
            orcinit();
        }catch (Exception e) {
            log.error("",e);
        }
        try {
            GStreamer.init(context);
        } catch (Exception e) {
            log.error("",e);
            return;
        }

        // Scaled pipeline size; at 1080x1920 with scale 0.5 this gives 540x960, and the int cast
        // truncates any fraction.
        sizeEx = ScreenTools.getCurrentRealSizeEx(context);
        sizeEx.x = (int) (sizeEx.x * scale);
        sizeEx.y = (int) (sizeEx.y * scale);
        originalOrientation = context.getResources().getConfiguration().orientation;

        String realPipeline = pipelineDescription;
        // Only RTSP in portrait gets a counterclockwise flip; every other case uses none.
        if(isRtsp && originalOrientation==Configuration.ORIENTATION_PORTRAIT) {
            realPipeline = StringUtils.replace(realPipeline, "{FLIP_METHOD}", "counterclockwise");
        }
        else {
            realPipeline = StringUtils.replace(realPipeline, "{FLIP_METHOD}", "none");
        }

        // The same scaled size is used for the reader in handleStreamResult, so the frames match
        // the sizes written into the pipeline.
        realPipeline = StringUtils.replace(realPipeline, "(WIDTH)", String.valueOf(sizeEx.x));
        realPipeline = StringUtils.replace(realPipeline, "(HEIGHT)", String.valueOf(sizeEx.y));

        // GStreamer debug levels come from preferences and default to *:3.
        String gstDebug = PreferenceManager.getDefaultSharedPreferences(context)
         .getString("gst_streamer_debug_str", "*:3");

        // The native pipeline is set up before either start call, and both start calls receive
        // native_custom_data.
        nativeInit(realPipeline, gstDebug);
        if(isRtsp)
            startRtspServer(native_custom_data);
        else
            startGstLaunch(native_custom_data);

        // A looper thread is started once to serve all later projection work, virtual display
        // callbacks, screenshot callbacks and stop posts. mHandler is assigned on that new thread,
        // so it can still be null just after init returns.
        if(!restart) {
            if (mHandler == null) {
                new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        mHandler = new Handler();
                        Looper.loop();
                    }
                }.start();
            }
        }
    }

    private Context appContext;
    private float scale;
    private int fps;
    public boolean isRtsp;
    private Point sizeEx;

    static {
        // Native libraries load only when the build fingerprint lacks generic; close skips
        // nativeFinalize on the same check.
        if(!Build.FINGERPRINT.contains("generic")) {
            try {
                System.loadLibrary("c++_shared");
                System.loadLibrary("radix_streamer");
                System.loadLibrary("videostreamer");
                nativeClassInit();
            }
            catch (Exception e) {
                Log.e("GstStreamer","",e);
            }
        }
        log= LoggerFactory.getLogger(GstStreamer.class);
    }

    private native void nativeInit(String pipeline,String debugStr) ;
    private native void nativeFinalize() ;
    private native void nativePlay();
    private native void nativePause();
    private static native boolean nativeClassInit();
    public static native void pushbuffer(long userData,byte[] data,
                                         int width,
                                         int height,
                                         int length,
                                         int stride);
    private static native void startRtspServer(long userData);
    private static native void startGstLaunch(long userData);
    public static native void orcinit();
    public static native void changecaps(long userData,int width,int height,int aScale);
    public static native void rotate(long userData,int rotation);

    /**
     * Sets the native pipeline playing once initialization is reported.
     */
    private void onGStreamerInitialized () {
        log.info("Gst initialized. Restoring state, playing:");
        nativePlay();
    }

    /**
     * Rebuilds the reader at the current screen size through onConfigurationChanged, with no
     * configuration and force false.
     */
    private void onGStreamerRestarted () {
        log.info("onGStreamerRestarted");
        GstStreamer.get().onConfigurationChanged(null, appContext, false);
    }

    /**
     * Copies bytes from position 0 up to the original's limit into a new direct buffer of the same
     * capacity, with the same byte order. Afterwards the copy reads from 0 and the original's
     * position sits at its limit.
     */
    public static ByteBuffer clone(ByteBuffer original) {
        ByteBuffer clone = ByteBuffer.allocateDirect(original.capacity());
        original.rewind();//copy from the beginning
        clone.put(original);
        clone.flip();
        clone.rewind();
        clone.order(original.order());
        return clone;
    }

    /**
     * Drops the frame unless handleStreamResult has set both the display and the reader. The copy
     * length is the buffer's capacity, so the buffer must be at position 0 with its limit at
     * capacity, or get throws BufferUnderflowException.
     */
    public synchronized void push(ByteBuffer buffer,int width,int height,int size,int stride) {
        if(virtualDisplay==null) {
            log.error("virtualDisplay is null");
            return;
        }

        buffer.remaining();
        buffer.capacity();


        if(imageReader==null) {
            log.error("imageReader is null");
            return;
        }
        // A fresh array per frame gives native code bytes that outlive the Image, which is closed
        // right after this returns.
        lastArray = new byte[buffer.capacity()];
        buffer.get(lastArray);
        lastWidth = width;
        lastHeight = height;
        lastSize = size;
        lastStride = stride;
        push();
    }

    /**
     * Re-sends the stored frame; after close or a forced restart lastArray is null and nothing is
     * sent.
     */
    private synchronized void push () {
        if(lastArray==null)
            return;
        pushbuffer(native_custom_data,lastArray,lastWidth,lastHeight,lastSize,lastStride);
    }

    /**
     * Stopping the projection is posted to the handler thread, while the display, reader and
     * native pipeline are released at once on the caller's thread. Clearing lastArray ends frame
     * repeats.
     */
    @TargetApi(21)
    public synchronized void close() {
        UscMediaProjectionManager.get().close();
        GstStreamerHelper.get().stopped=true;
        lastArray = null;
        try {
            // Without mHandler the projection is not stopped here.
            if(mHandler!=null && mediaProjection!=null)
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopMediaProjection();
                    }
                });
        }
        catch (Exception e) {
            log.error("",e);
        }

        try {
            if(virtualDisplay!=null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
        }
        catch (Exception e) {
            log.error("", e);
        }
        closeImageReader();

        if(!Build.FINGERPRINT.contains("generic")) {
            try {
                nativeFinalize();
            } catch (Exception e) {
                log.error("",e);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private synchronized void closeImageReader() {
        try {
            if(imageReader!=null) {
                imageReader.close();
                imageReader = null;
            }
        }
        catch (Exception e) {
            log.error("",e);
        }
    }

    /**
     * Runs on the handler thread, the same looper the projection callback was registered with.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private synchronized void stopMediaProjection() {
        if(mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }


    public void doRotate(int rotation) {
        rotate(native_custom_data, rotation);
    }
    /**
     * Turns the permission result into a projection. Request code 100 keeps it for streaming and
     * 101 uses it for one screenshot; any other code leaves it unused.
     */
    @TargetApi(21)
    public void onMediaProjectionResult(Context context,int resultCode, Intent data,int actReqCode) {
        try {
            MediaProjection mediaProjection
             = ((MediaProjectionManager) context.getSystemService(android.content.Context.MEDIA_PROJECTION_SERVICE))
             .getMediaProjection(resultCode, data);

            if (mediaProjection != null) {
                // Android 14 lets a capture start only once a callback is registered.
                mediaProjection.registerCallback(new MediaProjection.Callback() {}, mHandler);
                // 100: screen stream, 101: single image capture
                if (100 == actReqCode) {
                    this.mediaProjection = mediaProjection;
                    handleStreamResult(context);

                } else if (101 == actReqCode) {
                    handleImageResult(mediaProjection, context);
                }
            }
        }
        catch (Exception e) {
            log.error("",e);
        }
    }

    /**
     * Creates a small reader at imageCaptureScale percent and a virtual display that renders into
     * it. The listener runs on mHandler and fills imageCaptureBitmap.
     */
    @TargetApi(21)
    private void handleImageResult(MediaProjection mediaProjection, Context context) {
        int density = context.getResources().getDisplayMetrics().densityDpi;
        Point sizeEx = ScreenTools.getCurrentRealSizeEx(context);
        imageCaptureWidth = (int) (sizeEx.x * ((float)imageCaptureScale/100f));
        imageCaptureHeight = (int) (sizeEx.y * ((float)imageCaptureScale/100f));
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        d.getMetrics(metrics);
        singleImagemediaProjection = mediaProjection;
        singleImageReader = ImageReader.newInstance(imageCaptureWidth, imageCaptureHeight, PixelFormat.RGBA_8888,2);
        singleImageVirtualDisplay = mediaProjection
         .createVirtualDisplay(context.getPackageName() + "screencap",imageCaptureWidth, imageCaptureHeight, density,
          DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY |
                  DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, singleImageReader
                  .getSurface(), null, GstStreamer.get().mHandler);

        if(onImageAvailableListener==null)
            onImageAvailableListener = new ImageReader.OnImageAvailableListener() {

                @Override
                public void onImageAvailable(ImageReader aImageReader) {
                    GstStreamer.this.handleOnImageAvailableListener(aImageReader);
                }
            };
        singleImageReader.setOnImageAvailableListener((ImageReader.OnImageAvailableListener)
          onImageAvailableListener, GstStreamer.get().mHandler);
    }

    private int density ;
    private int flags;
    private int mWidth;
    private int mHeight;

    /**
     * Builds the streaming reader and display at the init scale, then starts the paced capture
     * thread. scale and fps must already be set by init, and fps must be positive because the loop
     * divides by it.
     */
    @TargetApi(21)
    private void handleStreamResult(Context context) {
        GstStreamer.get().setMediaProjection(mediaProjection );
        density = context.getResources().getDisplayMetrics().densityDpi;
        flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
        Point sizeEx = ScreenTools.getCurrentRealSizeEx(context);
        mWidth = (int) (sizeEx.x * scale);
        mHeight = (int) (sizeEx.y * scale);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        d.getMetrics(metrics);
        // Two buffered images let acquireLatestImage drop an older frame in favour of the newest.
        imageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888,2);
        VirtualDisplay virtualDisplay = mediaProjection.createVirtualDisplay(context.getPackageName() + "screenstream",
         mWidth, mHeight, density,
         flags, imageReader.getSurface(), null, GstStreamer.get().mHandler);
        GstStreamer.get().setVirtualDisplay(virtualDisplay);
        GstStreamer.get().setImageReader(imageReader);
        GstStreamerHelper.get().stopped=false;
        // Each pass sets its deadline at now plus 1000/fps. At fps 30 that is 33 ms: a 10 ms
        // capture then sleeps 23 ms, and a capture over 33 ms does not sleep at all.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long ts = 0;
                while(!GstStreamerHelper.get().stopped) {
                    ts = SystemClock.elapsedRealtime()+(1000/fps);
                    if(!rotating) {
                        captureImage();
                        long elapsed = SystemClock.elapsedRealtime();
                        long waitTime = ts-elapsed;

                        if(waitTime>0) {
                            try {
                                Thread.sleep(waitTime);
                            } catch (InterruptedException e) {
                                log.error("",e);
                            }
                        }
                    }
                    else {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            log.error("",e);
                        }
                    }


                }
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Sends the newest image, or repeats the last frame when none is ready. The image is closed in
     * finally, so the reader's two slots are always freed.
     */
    @TargetApi(19)
    private void captureImage() {
        Image image = null;
        try {
            image = imageReader.acquireLatestImage();
            if(image!=null) {
                Image.Plane[] planes = image.getPlanes();

                ByteBuffer buffer = planes[0].getBuffer();
                int rowStride = planes[0].getRowStride();
                // The row stride goes along because it can be larger than width times four bytes,
                // and size covers those padding bytes too.
                GstStreamer.get().push(buffer, mWidth, mHeight, buffer.capacity(), rowStride);
            }
            else {
                //its old frame.. so just push again..
                if(lastArray!=null)
                    push();
            }
        }
        catch (Exception e) {
            log.error("", e);
        } finally {
            if(image!=null)
                image.close();
        }
    }

    /**
     * Device rotated
     */
    @TargetApi(21)
    public synchronized void onConfigurationChanged(Configuration configuration, Context context, boolean force) {
        // The touch handler hears about the change even when streaming is stopped.
        try {
            if(MediaServerManager.get().touchServer!=null && MediaServerManager.get().touchServer.touchHandler!=null) {
                MediaServerManager.get().touchServer.touchHandler.onConfigurationChanged(context);
            }
        }
        catch (Exception e) {
            log.error("",e);
        }
        if(GstStreamerHelper.get().stopped)
            return;

        // Pauses the capture loop while imageReader is null or being replaced.
        rotating = true;

        // A forced change outside RTSP rebuilds the native pipeline through init with restart
        // true, which rereads the screen size for its width and height; RTSP keeps its pipeline.
        if(force&&!isRtsp) {
            lastArray = null;
            nativeFinalize();
            init(appContext,pipeline,scale,fps,isRtsp,true);
        }

        sizeEx = ScreenTools.getCurrentRealSizeEx(context);
        mWidth = (int) (sizeEx.x * scale);
        mHeight = (int) (sizeEx.y * scale);
        // The old surface is released and a new reader at the new size is attached to the same
        // resized display, so the projection is kept.
        imageReader.getSurface().release();
        imageReader = null;
        density = context.getResources().getDisplayMetrics().densityDpi;
        flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
        virtualDisplay.resize(mWidth, mHeight, density);
        imageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888,2);
        virtualDisplay.setSurface(imageReader.getSurface());

        rotating = false;
        log.debug("onConfigurationChanged " + mWidth + "x" + mHeight);

    }

    /**
     * Blocks for up to 10 s while the projection activity and listener produce a bitmap. Called on
     * the mHandler thread, it would hold up the listener and return null after the wait.
     */
    @TargetApi(19)
    public Bitmap getBitmapMediaProjection(Context context,int scale) throws Exception {
        this.imageCaptureScale = scale;
        Bundle clientData = new Bundle();
        clientData.putString("type","IMAGE");

        imageCaptureBitmap = null;
        imageCaptureResetEvent = new ResetEvent(false);

        ActivityTools.startActivityFromService(context, GetMediaProjectionActivity.class,clientData,false);

        // The wait result is ignored; on timeout the method returns null, since the bitmap was
        // cleared above.
        imageCaptureResetEvent.waitOne(10000);
        try {
            // The projection stop goes to the handler thread, while the display and reader are
            // released here.
            if(mHandler!=null && singleImagemediaProjection!=null)
                mHandler.post(new Runnable() {
                    @TargetApi(21)
                    @Override
                    public void run() {
                        if(singleImagemediaProjection != null) {
                            singleImagemediaProjection.stop();
                            singleImagemediaProjection = null;
                        }
                    }
                });
        }
        catch (Exception e) {
            log.error("",e);
        }

        try {
            if(singleImageVirtualDisplay!=null) {
                singleImageVirtualDisplay.release();
                singleImageVirtualDisplay = null;
            }
        }
        catch (Exception e) {
            log.error("", e);
        }
        try {
            if(singleImageReader!=null) {
                singleImageReader.close();
                singleImageReader = null;
            }
        }
        catch (Exception e) {
            log.error("",e);
        }
        return imageCaptureBitmap;
    }

    private int imageCaptureWidth;
    private int imageCaptureHeight;
    /**
     * Set by the looper thread that init starts.
     */
    public Handler mHandler;

    private void handleOnImageAvailableListener(ImageReader aImageReader) {
        captureImage(aImageReader);
    }

    /**
     * Example: width 129, pixel stride 4, row stride 576 give 60 padding bytes, which is 15
     * pixels, so the bitmap is 144 wide. If no image is ready, the exception is logged, and
     * finally still sets the event so the waiter wakes.
     */
    @TargetApi(19)
    private void captureImage(ImageReader imageReader) {
        Image image = null;
        try {
            image = imageReader.acquireLatestImage();
            Image.Plane[] planes = image.getPlanes();

            ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            int rowPadding = rowStride - pixelStride * imageCaptureWidth;
            int paddingEx = rowPadding/pixelStride;
            // Adding the padding to the width lets copyPixelsFromBuffer read each stored row in
            // place.
            imageCaptureBitmap = Bitmap.createBitmap(imageCaptureWidth + paddingEx, imageCaptureHeight, Bitmap.Config.ARGB_8888);
            imageCaptureBitmap.copyPixelsFromBuffer(buffer);
        } catch (Exception e) {
            log.error("", e);
        } finally {
            if (image != null)
                image.close();
            imageCaptureResetEvent.set();
        }
    }
}
