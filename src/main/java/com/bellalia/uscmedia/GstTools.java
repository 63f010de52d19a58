/*
 * Loads the streamer and player native libraries and forwards clock-time reads to VideoPlayer.
 */
package com.bellalia.uscmedia;

public class GstTools {
    static {
        System.loadLibrary("radix_streamer");
        System.loadLibrary("videoplayer");
    }

    private static native long nativeGetTime(int clockId);

    public static long getClockTime(int useCamera) {
        return VideoPlayer.getClockTime(useCamera);
    }
}
