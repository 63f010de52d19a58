/*
 * Draws an arrow from first to last with its head at last. The shaft is stroked first. Two filled
 * barbs are then built by shrinking the shaft to a 50-pixel stub at last, turning two copies 10
 * degrees each way about last, and closing each copy on the point 50 pixels back along the shaft.
 */
package com.bellalia.wb.shapes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;

import org.bellalia.common.model.SerializablePoint;

public class ShapeArrow extends ShapeComplexBase {

    private static final long serialVersionUID = 1L;

    @Override
    void drawOp(Canvas canvas, SerializablePoint first, SerializablePoint last, Paint paint) {
        Path path = new Path();
        path.moveTo(last.getX(), last.getY());
        // The zero-length lineTo keeps the path starting at the head and running back toward
        // first.
        path.lineTo(last.getX(), last.getY());
        path.lineTo(first.getX(), first.getY());
        canvas.drawPath(path, paint);
        PathMeasure pathMeasure = new PathMeasure(path, false);
        float[] barbEnd = new float[] { 0, 0 };
        float scale = 50;
        // Ratio that shrinks the shaft to 50 pixels; for an arrow from (0,0) to (200,0) it is
        // 0.25.
        scale = scale / pathMeasure.getLength();

        // Point 50 pixels back along the shaft from last, (150,0) in that example.
        pathMeasure.getPosTan(scale * pathMeasure.getLength(), barbEnd, null);

        Matrix scaleMatrix = new Matrix();
        // Scaling about last keeps the head fixed, so the path becomes the stub from (200,0) to
        // (150,0).
        scaleMatrix.setScale(scale, scale, last.getX(), last.getY());
        path.transform(scaleMatrix);
        Path clockwiseBarb = new Path(path);
        Matrix matrix = new Matrix();
        matrix.setRotate(10, last.getX(), last.getY());
        clockwiseBarb.transform(matrix);
        clockwiseBarb.lineTo(barbEnd[0], barbEnd[1]);
        Path counterClockwiseBarb = new Path(path);
        matrix = new Matrix();
        matrix.setRotate(-10, last.getX(), last.getY());
        counterClockwiseBarb.transform(matrix);
        counterClockwiseBarb.lineTo(barbEnd[0], barbEnd[1]);

        // Copy, so the caller's stroke paint is left unchanged.
        Paint fillPaint = new Paint(paint);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(clockwiseBarb, fillPaint);
        canvas.drawPath(counterClockwiseBarb, fillPaint);
    }

}
