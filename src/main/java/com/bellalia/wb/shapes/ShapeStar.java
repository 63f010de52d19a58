/*
 * Draws a five-pointed star where ShapeCircle would put its circle, reusing its center, radius and
 * selector box.
 */
package com.bellalia.wb.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class ShapeStar extends ShapeCircle {

	private static final long serialVersionUID = 1L;

	@Override
	public void doDraw(Canvas canvas, Paint paint2, int radius, float cX,
			float cY) {
		final int numOfPt = 5; // 5 points
		// Inner vertices lie at a third of the radius, halfway (36 degrees) between outer points
		// 72 degrees apart. The first outer point is straight to the right of the center.
		double halfRadius = radius / 3.;
		double angle = Math.PI * 2 / numOfPt;
		double halfAngle = angle / 2.;
		// start point
		Path path = new Path();
		path.moveTo((float) (cX + radius * Math.cos(0)),
				(float) (cY + radius * Math.sin(0)));
		path.lineTo((float) (cX + halfRadius * Math.cos(0 + halfAngle)),
				(float) (cY + halfRadius * Math.sin(0 + halfAngle)));
		for (int i = 1; i < numOfPt; i++) {
			path.lineTo((float) (cX + radius * Math.cos(angle * i)),
					(float) (cY + radius * Math.sin(angle * i)));
			path.lineTo(
					(float) (cX + halfRadius
							* Math.cos(angle * i + halfAngle)),
					(float) (cY + halfRadius
							* Math.sin(angle * i + halfAngle)));
		}
		path.close();
		canvas.drawPath(path, paint2);
	}
}
