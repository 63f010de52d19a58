package com.bellalia.uscmedia.tools;

/**
 * Shared state of the screen stream: stopped ends GstStreamer's capture loop, and is true until a
 * stream starts.
 */
public class GstStreamerHelper {

	public volatile boolean stopped = true;

	public static class Holder {
		static final GstStreamerHelper INSTANCE = new GstStreamerHelper();
	}

	public static GstStreamerHelper get() {
		return Holder.INSTANCE;
	}
}
