/*
 * Draws a right triangle with corners at first, last and (first.x, last.y), so the right angle
 * lies in first's column at last's height.
 */
package com.bellalia.wb.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.bellalia.common.model.SerializablePoint;

public class ShapeTriangle extends ShapeComplexBase {

	private static final long serialVersionUID = 1L;

	@Override
	void drawOp(Canvas canvas, SerializablePoint first, SerializablePoint last,
			Paint paint2) {
		Path path = new Path();
		path.moveTo(first.getX(), first.getY());
		path.lineTo(last.getX(), last.getY());
		path.lineTo(first.getX(), last.getY());
		path.lineTo(first.getX(), first.getY());

		canvas.drawPath(path, paint2);
	}
}
