package com.bellalia.uscmedia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

/**
 * Asks the user for the screen capture (GetMediaProjectionActivity shows the request) and hands the
 * answer to GstStreamer: request code 100 for the screen stream, 101 for a single image.
 */
@TargetApi(21)
public class UscMediaProjectionManager {

	private Activity asking;

	public static class Holder {
		static final UscMediaProjectionManager INSTANCE = new UscMediaProjectionManager();
	}

	public static UscMediaProjectionManager get() {
		return Holder.INSTANCE;
	}

	public synchronized void createScreenCaptureIntent(String type, Activity activity) {
		asking = activity;
		MediaProjectionManager manager = (MediaProjectionManager) activity
				.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		activity.startActivityForResult(manager.createScreenCaptureIntent(), "IMAGE".equals(type) ? 101 : 100);
	}

	public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
		synchronized (this) {
			asking = null;
		}
		GstStreamer.get().onMediaProjectionResult(context, resultCode, data, requestCode);
	}

	/** A stream closed while the user is still asked takes the request away. */
	public synchronized void close() {
		if (asking != null) {
			asking.finish();
			asking = null;
		}
	}
}
