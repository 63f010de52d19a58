/*
 * Turns any drawable into a bitmap, reusing the one a BitmapDrawable already holds.
 */
package org.bellalia.common.tools.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Bitmaps of drawables.
 */
public class BitmapTools {

	/** An app's icon as a bitmap, whatever kind of drawable it is. */
	public static Bitmap applicationIconToBitmap(Drawable icon) {
		if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
			return ((BitmapDrawable) icon).getBitmap();
		}
		// Drawables with no intrinsic size report -1, and createBitmap rejects sizes below 1, so
		// such a drawable is drawn onto a 1x1 bitmap.
		int width = Math.max(1, icon.getIntrinsicWidth());
		int height = Math.max(1, icon.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		icon.setBounds(0, 0, width, height);
		icon.draw(canvas);
		return bitmap;
	}
}
