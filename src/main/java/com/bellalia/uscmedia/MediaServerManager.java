package com.bellalia.uscmedia;

import android.content.Context;

import org.bellalia.common.tools.android.ProcessTools;

/**
 * The student's media side: set up once the privileged access is known (isUSC: started by the
 * classroom app rather than a stand-alone media server). With root it takes a viewer's touches
 * (touchServer).
 */
public class MediaServerManager {
	public static boolean isUSC;
	public TouchServer touchServer;

	public static class Holder {
		static final MediaServerManager INSTANCE = new MediaServerManager();
	}

	public static MediaServerManager get() {
		return Holder.INSTANCE;
	}

	public synchronized void init(Context context) {
		if (ProcessTools.root && touchServer == null) {
			touchServer = new TouchServer(context);
			touchServer.start();
		}
	}
}
