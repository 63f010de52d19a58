package com.bellalia.uscmedia;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;

import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.ScreenTools;

/**
 * Puts a viewer's touches on this screen: its pixels are scaled to the screen's current size and
 * given to the device's input command.
 */
public class TouchHandler {

	private final int viewerWidth;
	private final int viewerHeight;
	private Point screen;

	public TouchHandler(Context context, int viewerWidth, int viewerHeight) {
		this.viewerWidth = viewerWidth;
		this.viewerHeight = viewerHeight;
		onConfigurationChanged(context);
	}

	/** The screen turned: its size is read again. */
	public void onConfigurationChanged(Context context) {
		screen = ScreenTools.getCurrentRealSizeEx(context);
	}

	public void onTouch(int action, int x, int y) {
		String name = action == MotionEvent.ACTION_DOWN ? "DOWN" : action == MotionEvent.ACTION_UP ? "UP" : "MOVE";
		ProcessTools.runAsRootSync("input motionevent " + name + " " + x * screen.x / Math.max(1, viewerWidth) + " "
				+ y * screen.y / Math.max(1, viewerHeight), "touch");
	}
}
