package org.freedesktop.gstreamer;

import android.content.Context;

/**
 * Stand-in for GStreamer's Android binding (a native media engine that no registry serves as a
 * Java package). The engine is not here: init sets nothing up, and the players' native calls are
 * answered without rendering by the device (under Robolectric, which runs this app).
 */
public class GStreamer {
	public static void init(Context context) throws Exception {
	}
}
