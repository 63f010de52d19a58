/*
 * Base for every whiteboard shape. It keeps the geometry and stroke style in a serializable path
 * object and rebuilds the transient Android Paint from it. Shapes come from createShape, either
 * from a received path (beforeSubmit turns the stored paint into a Paint) or from a live Paint
 * (setPaint stores its color, width and stroke type). Each draw bumps drawCounter until isDrawDone
 * reports the shape finished, and moving or scaling resets it so the shape is drawn again.
 * calcSelectorRect caches the padded bounding box that hitTest, moveShape and scaleMethod read,
 * and moves and scaling are kept inside the container size held in WBManagerBase.
 */
package com.bellalia.wb.shapes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bellalia.wb.WBManagerBase;
import com.bellalia.wb.WBViewBase;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.model.SerializablePaint;
import org.bellalia.common.model.SerializablePath;
import org.bellalia.common.model.SerializablePoint;

public abstract class ShapeBase implements Serializable {

    static Logger log = LoggerFactory.getLogger(ShapeBase.class);
    ArrayList<ShapeBase> shapesToClear = new ArrayList<ShapeBase>();

    /**
     * Geometry, stroke style, shape type, owner and serial of the shape; this is the part that
     * gets serialized.
     */
    public SerializablePath serializablePath;

    /**
     * Draws since the last reset; negative after a forced reset (see resetDrawDone).
     */
    public int drawCounter = 0;

    public static final int DRAW_COUNTER_MAX = 4;
    protected static final float SELECTOR_OFFSET = 20;
    private static final long serialVersionUID = 1L;

    /**
     * Not serialized; beforeSubmit rebuilds it from serializablePath.serializablePaint.
     */
    public transient Paint paint;

    /**
     * Padded bounding box cached by calcSelectorRect. Being transient, it is null after
     * deserialization until calcSelectorRect runs.
     */
    protected transient Rect selectorRect = new Rect(0, 0, 0, 0);

    /**
     * Built by createThumbnail; once set it is returned on every later call.
     */
    private transient Bitmap thumbnail;

    public ShapeBase() {
        super();
        serializablePath = new SerializablePath();
        drawCounter = 0;
    }

    /**
     * Scales only the lineTo points in place and leaves moveTo as it is; returns this so calls can
     * be chained.
     */
    public ShapeBase updatePath(float scaleX, float scaleY) {
        for (SerializablePoint p : this.serializablePath.lineTo) {
            p.setX(p.getX() * scaleX);
            p.setY(p.getY() * scaleY);
        }
        return this;
    }

    public void moveTo(float x, float y) {
        serializablePath.moveTo = new SerializablePoint(x, y);
    }

    public void lineTo(float x, float y) {
        serializablePath.lineTo.add(new SerializablePoint(x, y));
    }

    public void draw(Canvas canvas) {
        drawCounter++;
    }

    /**
     * True after DRAW_COUNTER_MAX (4) draws since the last reset.
     */
    public boolean isDrawDone() {
        return drawCounter >= DRAW_COUNTER_MAX;
    }

    public void resetDrawDone() {
        resetDrawDone(false);
    }

    /**
     * A forced reset sets the counter to -6, so ten more draws pass before isDrawDone is true. A
     * plain reset sets a positive count back to 0 but leaves a negative one alone, so it never
     * shortens a pending forced redraw.
     */
    public void resetDrawDone(boolean forceDraw) {
        if (forceDraw) {
            drawCounter = DRAW_COUNTER_MAX * -1 - 2;
        } else if (drawCounter > 0) {
            drawCounter = 0;
        }
    }

    /**
     * Builds a fresh Paint from the stored color, width and stroke type. Dotted is 10 on and 10
     * off, dashed is 30 on and 10 off, and the effect keeps its type name so setPaint can read it
     * back. An unknown stroke type leaves the new Paint without a path effect.
     */
    public void beforeSubmit() {
        this.paint = new Paint();
        paint.setDither(true);
        paint.setColor(serializablePath.serializablePaint.color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(serializablePath.serializablePaint.width);
        if (serializablePath.serializablePaint.strokeType.equalsIgnoreCase("PATH_TYPE_SOLID")) {
            paint.setPathEffect(null);
        } else if (serializablePath.serializablePaint.strokeType.equalsIgnoreCase("PATH_TYPE_DOTED")) {
            paint.setPathEffect(new DashPathEffectWithType(new float[] { 10, 10 }, 0, "PATH_TYPE_DOTED"));
        } else if (serializablePath.serializablePaint.strokeType.equalsIgnoreCase("PATH_TYPE_DASH")) {
            paint.setPathEffect(new DashPathEffectWithType(new float[] { 30, 10 }, 0, "PATH_TYPE_DASH"));
        }
    }

    /**
     * Reverse of beforeSubmit. The path effect must be null or a DashPathEffectWithType, otherwise
     * the cast throws ClassCastException. The width is truncated to int, so 4.7 is stored as 4.
     */
    public void setPaint(Paint paint) {
        this.paint = paint;
        String strokeType;
        if (paint.getPathEffect() == null) {
            strokeType = "PATH_TYPE_SOLID";
        } else {
            strokeType = ((DashPathEffectWithType) paint.getPathEffect()).type;
        }
        this.serializablePath.serializablePaint = new SerializablePaint(paint.getColor(), (int) paint.getStrokeWidth(), strokeType);
    }

    /**
     * Recomputes the box, then draws it twice with 10/10 dashes: black at phase 0 and white at
     * phase 10. The white dashes fall in the black gaps, so the outline shows on both light and
     * dark backgrounds.
     */
    public void drawSelector(Canvas canvas) {
        calcSelectorRect();
        Paint selectorPaint = new Paint();
        selectorPaint.setStrokeWidth(3);
        selectorPaint.setColor(Color.BLACK);
        selectorPaint.setStyle(Paint.Style.STROKE);

        PathEffect effects = new DashPathEffect(new float[] { 10, 10 }, 0);
        selectorPaint.setPathEffect(effects);
        canvas.drawRect(selectorRect, selectorPaint);
        selectorPaint.setColor(Color.WHITE);
        effects = new DashPathEffect(new float[] { 10, 10 }, 10);
        selectorPaint.setPathEffect(effects);
        canvas.drawRect(selectorRect, selectorPaint);
    }

    /**
     * Bounding box of the lineTo points only, with moveTo ignored, widened by SELECTOR_OFFSET on
     * every side when asked. Points (100,50) and (300,200) with the offset give (80,30,320,220).
     * The maxima start at 0, so right and bottom are never below 0. With no points, left and top
     * are Float.MAX_VALUE cast to int, which is Integer.MAX_VALUE.
     */
    public Rect calcEnclosingRect(boolean addSelectorOffset) {
        float Xmax = 0;
        float Xmin = Float.MAX_VALUE;
        float Ymin = Float.MAX_VALUE;
        float Ymax = 0;
        for (SerializablePoint point : serializablePath.lineTo) {
            if (point.getX() > Xmax) {
                Xmax = point.getX();
            }
            if (point.getX() < Xmin) {
                Xmin = point.getX();
            }
            if (point.getY() > Ymax) {
                Ymax = point.getY();
            }
            if (point.getY() < Ymin) {
                Ymin = point.getY();
            }
        }
        float offset = 0;
        if (addSelectorOffset) {
            offset = SELECTOR_OFFSET;
        }

        Rect rect = new Rect((int) (Xmin - offset),
                (int) (Ymin - offset),
                (int) (Xmax + offset),
                (int) (Ymax + offset));
        return rect;
    }

    public void calcSelectorRect() {
        selectorRect = calcEnclosingRect(true);
    }

    /**
     * Uses the cached box from the last calcSelectorRect or drawSelector; coordinates are
     * truncated to int.
     */
    public boolean hitTest(float x, float y) {
        return this.selectorRect.contains((int) x, (int) y);
    }

    /**
     * Each axis is checked on its own against the cached box. If the step would push that edge
     * past 0 or the container size, the step on that axis becomes 0 rather than being shortened:
     * with right 1000, container width 1010 and dx 20, dx becomes 0. The applied delta is returned
     * so subclasses can move their own drawing data by the same amount.
     */
    public Point moveShape(int dx, int dy) {
        if (dx > 0) {
            if (selectorRect.right + dx > WBManagerBase.containerViewWidth) {
                dx = 0;
            }
        } else {
            if (selectorRect.left + dx < 0) {
                dx = 0;
            }
        }

        if (dy > 0) {
            if (selectorRect.bottom + dy > WBManagerBase.containerViewHeight) {
                dy = 0;
            }
        } else {
            if (selectorRect.top + dy < 0) {
                dy = 0;
            }
        }

        // Nothing moved, so the draw counter is left as it is.
        if (dx == 0 && dy == 0)
            return new Point(dx, dy);

        serializablePath.moveTo.setX(serializablePath.moveTo.getX() + dx);
        serializablePath.moveTo.setY(serializablePath.moveTo.getY() + dy);
        for (SerializablePoint point : serializablePath.lineTo) {
            point.setX(point.getX() + dx);
            point.setY(point.getY() + dy);
        }

        // Position changed, so the shape has to be drawn again.
        resetDrawDone();
        return new Point(dx, dy);
    }

    /**
     * Clamps the point into 0..container width and 0..container height.
     */
    protected void normalizePoint(SerializablePoint point) {
        if (point.getX() < 0) {
            point.setX(0);
        }
        if (point.getX() > WBManagerBase.containerViewWidth) {
            point.setX(WBManagerBase.containerViewWidth);
        }
        if (point.getY() < 0) {
            point.setY(0);
        }
        if (point.getY() > WBManagerBase.containerViewHeight) {
            point.setY(WBManagerBase.containerViewHeight);
        }
    }

    public void scale(float factor) {
        scaleMethod(factor);
        resetDrawDone();
    }

    /**
     * Moves only points lying on an edge of the cached box, where the point minus SELECTOR_OFFSET
     * equals left or top, or plus it equals right or bottom, after int truncation. Left and top
     * points are divided by the factor and right and bottom ones multiplied by it, so a factor
     * above 1 pushes both edges outward. With box left 80, right 320 and factor 1.1, x 100 becomes
     * about 90.9 and x 300 becomes 330. Each point is then clamped to the container.
     */
    public void scaleMethod(float factor) {
        for (SerializablePoint point : serializablePath.lineTo) {
            if ((int) (point.getX() - SELECTOR_OFFSET) == selectorRect.left) {
                point.setX(point.getX() / factor);
            } else if ((int) (point.getX()) + SELECTOR_OFFSET == selectorRect.right) {
                point.setX(point.getX() * factor);
            }
            if ((int) (point.getY()) - SELECTOR_OFFSET == selectorRect.top) {
                point.setY(point.getY() / factor);
            } else if ((int) (point.getY()) + SELECTOR_OFFSET == selectorRect.bottom) {
                point.setY(point.getY() * factor);
            }
            normalizePoint(point);
        }
    }

    /**
     * Rebuilds a shape received as a path: the type picks the class, the given path replaces the
     * fresh one, and beforeSubmit builds the Paint from it.
     */
    public static ShapeBase createShape(SerializablePath serializablePath) {
        ShapeBase shape = createShape(serializablePath.shapeType);
        shape.serializablePath = serializablePath;
        shape.beforeSubmit();
        return shape;
    }

    /**
     * Creates a shape for local drawing; setPaint stores the Paint's style into the new path.
     */
    public static ShapeBase createShape(String shapeType, Paint paint) {
        ShapeBase shape = createShape(shapeType);
        shape.setPaint(paint);
        return shape;
    }

    /**
     * Matching ignores case. The type must be one of the ten names listed here; otherwise shape
     * stays null and the last assignment throws NullPointerException.
     */
    private static ShapeBase createShape(String shapeType) {
        ShapeBase shape = null;
        if (shapeType.equalsIgnoreCase("CURVE")) {
            shape = new ShapeCurve();
        } else if (shapeType.equalsIgnoreCase("RECT")) {
            shape = new ShapeRect();
        } else if (shapeType.equalsIgnoreCase("CIRCLE")) {
            shape = new ShapeCircle();
        } else if (shapeType.equalsIgnoreCase("LINE")) {
            shape = new ShapeLine();
        } else if (shapeType.equalsIgnoreCase("TEXT")) {
            shape = new ShapeText();
        } else if (shapeType.equalsIgnoreCase("TRIANGLE_EQUAL")) {
            shape = new ShapeTriangleEqual();
        } else if (shapeType.equalsIgnoreCase("TRIANGLE")) {
            shape = new ShapeTriangle();

        } else if (shapeType.equalsIgnoreCase("ARROW")) {
            shape = new ShapeArrow();
        } else if (shapeType.equalsIgnoreCase("ELIPSE")) {
            shape = new ShapeElipse();
        } else if (shapeType.equalsIgnoreCase("STAR")) {
            shape = new ShapeStar();
        }
        shape.serializablePath.shapeType = shapeType;
        return shape;
    }

    /**
     * Renders the shape into a bitmap the size of its padded box, shifted so the box's top-left
     * corner sits at the origin. It then scales the bitmap to fit 150x150 keeping the aspect
     * ratio, so a 400x200 box becomes 150x75. The box must have non-zero width and height for
     * createBitmap.
     */
    public Bitmap createThumbnail() {
        if (thumbnail != null) {
            return thumbnail;
        }
        calcSelectorRect();
        Bitmap rawBitmap = Bitmap.createBitmap(selectorRect.width(), selectorRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rawBitmap);
        Matrix matrix = new Matrix();
        matrix.postTranslate(0 - selectorRect.left, 0 - selectorRect.top);
        canvas.setMatrix(matrix);
        draw(canvas);

        Matrix thumbnailMatrix = new Matrix();
        thumbnailMatrix.setRectToRect(new RectF(0, 0, rawBitmap.getWidth(), rawBitmap.getHeight()), new RectF(0, 0, 150, 150), Matrix.ScaleToFit.CENTER);
        thumbnail = Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.getWidth(), rawBitmap.getHeight(), thumbnailMatrix, true);
        // Cancels the increment made by the draw call above, so building a thumbnail does not
        // count as a screen draw.
        drawCounter--;
        return thumbnail;
    }

    public void setOwnerID(String ownerID) {
        this.serializablePath.setOwnerID(ownerID);
    }

    public void setSerialNum(int serialNum) {
        this.serializablePath.setSerialNum(serialNum);
    }

    /**
     * Owner id is compared ignoring case; the serial must match exactly.
     */
    public boolean is(String ownerID, int serialNum) {
        return this.serializablePath.ownerID.equalsIgnoreCase(ownerID) && this.serializablePath.serial == serialNum;
    }

    @Override
    public String toString() {
        return MessageFormat.format("ShapeBase [drawCounter={0} , type {1} ]", drawCounter, this.getClass().getName());
    }

    public void onDoubleTap(MotionEvent e, Context context, WBViewBase wbViewBase) {
        //Default implementation
    }
}
