package com.bellalia.wb.shapes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;

import org.bellalia.common.model.SerializablePoint;

/**
 * Draws the shaft from last to first, then a filled arrowhead at last.
 */
public class ShapeArrow extends ShapeComplexBase {

    private static final long serialVersionUID = 1L;

    @Override
    void drawOp(Canvas canvas, SerializablePoint first, SerializablePoint last, Paint paint) {
        Path path = new Path();
        path.moveTo(last.getX(), last.getY());
        path.lineTo(last.getX(), last.getY());
        path.lineTo(first.getX(), first.getY());
        canvas.drawPath(path, paint);
        PathMeasure pathMeasure2 = new PathMeasure(path, false);
        float[] posFlo2 = new float[] { 0, 0 };
        float scale2 = 50;
        // Ratio that shrinks the shaft to a 50-pixel head length; a 200-pixel shaft gives 0.25.
        scale2 = scale2 / pathMeasure2.getLength();

        // Point 50 pixels back from the tip along the shaft, where both barbs end.
        pathMeasure2.getPosTan(scale2 * pathMeasure2.getLength(), posFlo2, null);

        Matrix matrix22 = new Matrix();
        matrix22.setScale(scale2, scale2, last.getX(), last.getY());
        path.transform(matrix22);
        Path path1 = new Path(path);
        Matrix matrix = new Matrix();
        // Tilting the shortened shaft 10 degrees each way about the tip gives the two barb edges.
        matrix.setRotate((float) 10, last.getX(), last.getY());
        path1.transform(matrix);
        path1.lineTo(posFlo2[0], posFlo2[1]);
        Path path2 = new Path(path);
        matrix = new Matrix();
        matrix.setRotate(-(float) 10, last.getX(), last.getY());
        path2.transform(matrix);
        path2.lineTo(posFlo2[0], posFlo2[1]);

        // Fill plus stroke turns each barb path into a solid wedge.
        Paint paint2 = new Paint(paint);
        paint2.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(path, paint2);
        canvas.drawPath(path1, paint2);
        canvas.drawPath(path2, paint2);
    }

}
