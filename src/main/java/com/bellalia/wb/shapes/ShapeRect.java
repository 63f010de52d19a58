/*
 * Draws an axis-aligned rectangle with the two stored points as opposite corners.
 */
package com.bellalia.wb.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.bellalia.common.model.SerializablePoint;

public class ShapeRect extends ShapeComplexBase {
	private static final long serialVersionUID = 1L;

	@Override
	void drawOp(Canvas canvas, SerializablePoint first, SerializablePoint last, Paint paint2) {
		canvas.drawRect(first.getX(), first.getY(), last.getX(), last.getY(), paint2);
	}


}
