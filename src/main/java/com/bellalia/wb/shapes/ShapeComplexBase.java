/*
 * Base for shapes defined by two points, the first and the latest. lineTo and beforeSubmit cut the
 * point list down to those two, and draw hands them with the shape's paint to the subclass's
 * drawOp.
 */
package com.bellalia.wb.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.bellalia.common.model.SerializablePoint;

public abstract class ShapeComplexBase extends ShapeBase {

	private static final long serialVersionUID = 1L;

	@Override
	public void lineTo(float x, float y) {
		super.lineTo(x, y);
		// Once a second point exists, every new point replaces the previous last one, so while
		// dragging the list stays [start, current].
		if (serializablePath.lineTo.size() > 1) {
			SerializablePoint first = serializablePath.lineTo
					.get(0);
			SerializablePoint last = serializablePath.lineTo
					.get(serializablePath.lineTo.size() - 1);
			serializablePath.lineTo.clear();
			serializablePath.lineTo.add(first);
			serializablePath.lineTo.add(last);
		}
	}

	/**
	 * Needs at least one point; with just one, first and last are the same point.
	 */
	public void drawComplexShape(Canvas canvas) {
		SerializablePoint first = serializablePath.lineTo
				.get(0);
		SerializablePoint last = serializablePath.lineTo
				.get(serializablePath.lineTo.size() - 1);
		drawOp(canvas, first, last, paint);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		drawComplexShape(canvas);
	}

	abstract void drawOp(Canvas canvas, SerializablePoint first,
			SerializablePoint last, Paint paint2);

	@Override
	public void beforeSubmit() {
		super.beforeSubmit();
		// A path passed to createShape may hold more points; this trims them to two and needs a
		// non-empty list.
		SerializablePoint first = serializablePath.lineTo
				.get(0);
		SerializablePoint last = serializablePath.lineTo
				.get(serializablePath.lineTo.size() - 1);
		serializablePath.lineTo.clear();
		serializablePath.lineTo.add(first);
		serializablePath.lineTo.add(last);

	}

}
