/*
 * Freehand stroke that keeps a transient Android Path in step with the serialized points; the Path
 * is what gets drawn.
 */
package com.bellalia.wb.shapes;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;

import org.bellalia.common.model.SerializablePoint;

public class ShapeCurve extends ShapeBase {

	private static final long serialVersionUID = 1L;
	transient Path path = new Path();

	@Override
	public void moveTo(float x, float y) {
		super.moveTo(x, y);
		path.moveTo(x, y);
	}

	@Override
	public void lineTo(float x, float y) {
		super.lineTo(x, y);
		path.lineTo(x, y);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		canvas.drawPath(path, paint);
	}

	@Override
	public ShapeBase updatePath(float scaleX, float scaleY) {
		Path path2 = new Path();
		path2.moveTo(serializablePath.moveTo.getX() * scaleX,
				serializablePath.moveTo.getY() * scaleY);
		for (SerializablePoint point : serializablePath.lineTo) {
			path2.lineTo(point.getX() * scaleX, point.getY() * scaleY);
		}
		this.path = path2;
		return super.updatePath(scaleX, scaleY);
	}

	@Override
	public void scale(float factor) {
		// Curves are not scaled
	}

	@Override
	public Point moveShape(int dx, int dy) {
		Point point = super.moveShape(dx, dy);
		// Offsets by the delta the base actually applied, which is 0 on an axis that hit the
		// container edge.
		path.offset(point.x, point.y);
		return point;
	}

}
