package org.bellalia.common.tools.android;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * The size of the whole screen, system bars included.
 */
public class ScreenTools {

	/** The full screen size in its natural orientation, the longer side first. */
	public static Point getRealSizeEx(Context context) {
		Point size = getCurrentRealSizeEx(context);
		return new Point(Math.max(size.x, size.y), Math.min(size.x, size.y));
	}

	/** The full screen size as the screen is turned now. */
	public static Point getCurrentRealSizeEx(Context context) {
		Point size = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
		return size;
	}
}
