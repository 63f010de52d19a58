/*
 * Draws the ellipse inscribed in the box with corners first and last; the RectF takes its top from
 * last and its bottom from first.
 */
package com.bellalia.wb.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.bellalia.common.model.SerializablePoint;

public class ShapeElipse extends ShapeComplexBase {

	private static final long serialVersionUID = 1L;

	@Override
	void drawOp(Canvas canvas, SerializablePoint first, SerializablePoint last,
			Paint paint2) {
		RectF re = new RectF(first.getX(), last.getY(), last.getX(), first.getY());
		canvas.drawOval(re, paint2);
	}

}
