package com.bellalia.wb.shapes;

import org.bellalia.common.model.SerializablePoint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Triangle with two equal sides in the dragged box: the base along the end point's side, the apex
 * in the middle of the start point's side.
 */
public class ShapeTriangleEqual extends ShapeComplexBase {

	private static final long serialVersionUID = 1L;

	@Override
	void drawOp(Canvas canvas, SerializablePoint first, SerializablePoint last, Paint paint2) {
		Path path = new Path();
		path.moveTo((first.getX() + last.getX()) / 2, first.getY());
		path.lineTo(last.getX(), last.getY());
		path.lineTo(first.getX(), last.getY());
		path.close();
		canvas.drawPath(path, paint2);
	}
}
