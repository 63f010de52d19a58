package com.bellalia.uscmedia;

import android.content.Context;

/**
 * The student's media side: set up once the privileged access is known (isUSC: started by the
 * classroom app rather than a stand-alone media server).
 */
public class MediaServerManager {
	public static boolean isUSC;
	private Context context;

	public static class Holder {
		static final MediaServerManager INSTANCE = new MediaServerManager();
	}

	public static MediaServerManager get() {
		return Holder.INSTANCE;
	}

	public void init(Context context) {
		this.context = context;
	}
}
