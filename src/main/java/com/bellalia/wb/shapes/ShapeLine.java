package com.bellalia.wb.shapes;

import org.bellalia.common.model.SerializablePoint;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A straight line from the drag start point to the end point.
 */
public class ShapeLine extends ShapeComplexBase {

	private static final long serialVersionUID = 1L;

	@Override
	void drawOp(Canvas canvas, SerializablePoint first, SerializablePoint last, Paint paint2) {
		canvas.drawLine(first.getX(), first.getY(), last.getX(), last.getY(), paint2);
	}
}
