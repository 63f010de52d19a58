/*
 * Draws a circle inside the box spanned by two corner points. Its radius is half the shorter side,
 * and it sits in the corner at the first point. doDraw receives the center and radius, so a
 * subclass can draw another figure in the same place.
 */
package com.bellalia.wb.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.bellalia.common.model.SerializablePoint;

public class ShapeCircle extends ShapeComplexBase {

	private static final long serialVersionUID = 1L;

	@Override
	void drawOp(Canvas canvas, SerializablePoint first, SerializablePoint last,
			Paint paint2) {
		// Example: first (100,100) and last (300,200) give radius min(100,50) = 50 and center
		// (150,150).
		int radius = Math
				.min(Math.abs((int) ((last.getX() - first.getX()) / 2)), Math
						.abs((int) ((last.getY() - first.getY()) / 2)));
		float cX = 0, cY = 0;
		if (first.getX() < last.getX()) {
			cX = first.getX() + radius;
		} else {
			cX = first.getX() - radius;
		}
		if (first.getY() < last.getY()) {
			cY = first.getY() + radius;
		} else {
			cY = first.getY() - radius;
		}
		doDraw(canvas, paint2, radius, cX, cY);
	}

	public void doDraw(Canvas canvas, Paint paint2, int radius, float cX,
			float cY) {
		canvas.drawCircle(cX, cY, radius, paint2);

	}
	
	/**
	 * Doubles the radius to get the diameter, so in that example the square is (100,100)-(200,200)
	 * and the selector box is (80,80,220,220). Needs two stored points.
	 */
	@Override
	public void calcSelectorRect() {
		float Xmax=0, Xmin=0, Ymin=0 , Ymax=0 ;

		SerializablePoint first = serializablePath.lineTo.get(0);
		SerializablePoint last = serializablePath.lineTo.get(1);
		
		int radius = 2 *  Math
				.min(Math.abs((int) ((last.getX() - first.getX()) / 2)), Math
						.abs((int) ((last.getY() - first.getY()) / 2)));
		float cX = 0, cY = 0;
		if (first.getX() < last.getX()) {
			cX = first.getX() + radius;
		} else {
			cX = first.getX() - radius;
		}
		if (first.getY() < last.getY()) {
			cY = first.getY() + radius;
		} else {
			cY = first.getY() - radius;
		}

		Xmin = Math.min(first.getX(), cX);
		Ymin = Math.min(first.getY(), cY);
		Xmax = Math.max(first.getX(), cX);
		Ymax = Math.max(first.getY(), cY);
		
		
		selectorRect = new Rect((int) (Xmin - SELECTOR_OFFSET),
				(int) (Ymin - SELECTOR_OFFSET), (int) (Xmax + SELECTOR_OFFSET),
				(int) (Ymax + SELECTOR_OFFSET));
		
		//Repair the path
		first.setX(Xmin);
		// Together with the line above, stores the square's corners as the two points. Later draws
		// and moves then use the square, and the circle drawn from it is the same.
		first.setY(Ymin);
		last.setX(Xmax);
		last.setY(Ymax);
	}


}
