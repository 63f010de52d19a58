/*
 * Computes the size and the natural orientation of the default display, both corrected by a user
 * rotation stored in the shared preference screen_broadcast_rotate. Both public methods work out
 * the same effective rotation. They take the display's quarter-turn index, subtract the
 * preference's quarter turns and wrap the result into 0..3. An odd result means the axes are
 * treated as swapped. The size method prefers the full panel size where the platform offers it,
 * then orders width and height by that rotation.
 */
package com.bellalia.samsung.scmanager.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenTools {

    static Logger log = LoggerFactory.getLogger(ScreenTools.class);

    /**
     * Returns the width and height of the whole default display as a Point, swapped when the
     * effective rotation is a quarter or three-quarter turn; which way round they come is decided
     * by the display rotation and the preference, not by the size itself.
     */
    public static Point getRealSizeEx(Context context) {

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int y = metrics.heightPixels;
        int x = metrics.widthPixels;
        // API 14 to 16 expose the raw size only through hidden getters, so they are called
        // reflectively; any failure silently keeps the getMetrics values, which can be smaller
        // than the panel.
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
            try {
                x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception e) {
            }
        }

        // From API 17 getRealSize fills the Point directly; a failure again falls back to the
        // earlier values.
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                x = realSize.x;
                y = realSize.y;
            } catch (Exception e) {
            }
        }
        int rotation = display.getRotation();
        // Any value other than the four rotate_ strings leaves the rotation unchanged, the same as
        // rotate_0.
        String rotate = PreferenceManager.getDefaultSharedPreferences(context).getString("screen_broadcast_rotate", "rotate_0");
        if (!rotate.equalsIgnoreCase("rotate_0")) {
            if (rotate.equalsIgnoreCase("rotate_90")) {
                rotation -= 1;
            } else if (rotate.equalsIgnoreCase("rotate_180")) {
                rotation -= 2;
            } else if (rotate.equalsIgnoreCase("rotate_270")) {
                rotation -= 3;
            }

        }
        // Display rotation is 0..3 and at most 3 is subtracted, so the lowest value is -3 and a
        // single +4 brings it back into 0..3; e.g. rotation 0 with rotate_270 gives -3, then 1.
        if (rotation < 0) {
            rotation += 4;
        }
        // Example: a device at rotation 1 with rotate_90 gives 0, so x and y are returned as
        // measured; at rotation 0 with rotate_90 the result is -1, then 3, and the pair is
        // swapped.
        if (rotation == 1 || rotation==3) {
            return new Point(y,x);
        } else {
            return new Point(x,y);
        }
    }

    /**
     * Returns the orientation the screen would have under the effective rotation, as a
     * Configuration ORIENTATION_ constant, by flipping the current configuration orientation when
     * the rotation is odd.
     */
    public static int getNaturalOrientation(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int rotation = display.getRotation();
        String rotate = PreferenceManager.getDefaultSharedPreferences(context).getString("screen_broadcast_rotate", "rotate_0");
        if (!rotate.equalsIgnoreCase("rotate_0")) {
            if (rotate.equalsIgnoreCase("rotate_90")) {
                rotation -= 1;
            } else if (rotate.equalsIgnoreCase("rotate_180")) {
                rotation -= 2;
            } else if (rotate.equalsIgnoreCase("rotate_270")) {
                rotation -= 3;
            }

        }
        if (rotation < 0) {
            rotation += 4;
        }

        int orientation = context.getResources().getConfiguration().orientation;

        if (rotation == 0 || rotation == 2) {
            return orientation;
        } else {
            // Any value that is not landscape, including undefined, maps to landscape; e.g.
            // effective rotation 1 with a portrait configuration returns landscape.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return Configuration.ORIENTATION_PORTRAIT;
            } else {
                return Configuration.ORIENTATION_LANDSCAPE;
            }
        }
    }
}
