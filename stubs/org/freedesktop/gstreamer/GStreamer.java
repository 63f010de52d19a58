package org.freedesktop.gstreamer;

import android.content.Context;

/**
 * Stand-in for GStreamer's Android binding (a native media engine that no registry serves as a
 * Java package): its native libraries are not on this machine, so init always fails.
 */
public class GStreamer {
	public static void init(Context context) throws Exception {
		throw new Exception("GStreamer is not installed on this device");
	}
}
