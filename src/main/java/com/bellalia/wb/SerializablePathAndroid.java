package com.bellalia.wb;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import org.bellalia.common.model.SerializablePath;
import org.bellalia.common.model.SerializablePoint;

import com.bellalia.wb.shapes.ShapeBase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

/**
 * A graphic of the board: the shape it draws, who owns it with which serial number, and, for one
 * that came from the other side, the screen size it was drawn at (srcResolution). It can be
 * cloned; the shape's drawing state that is not serialized (its paint, a curve's Path) is rebuilt
 * after a clone or on arrival.
 */
public class SerializablePathAndroid implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final AtomicInteger serials = new AtomicInteger();

	private ShapeBase shape;
	public SerializablePoint srcResolution;

	public SerializablePathAndroid() {
	}

	/** A graphic received from the other side. */
	public SerializablePathAndroid(SerializablePath serializablePath) {
		shape = ShapeBase.createShape(serializablePath);
		shape.updatePath(1, 1);
	}

	public void newShape(String shapeType, Paint paint) {
		shape = ShapeBase.createShape(shapeType, paint);
	}

	public ShapeBase getShape() {
		return shape;
	}

	public SerializablePath getPath() {
		return shape.serializablePath;
	}

	public void setOwner(String ownerID) {
		shape.setOwnerID(ownerID);
	}

	/** Gives the graphic the next serial number of this device. */
	public void setSerialNum() {
		shape.setSerialNum(serials.incrementAndGet());
	}

	public boolean is(String ownerID, int serialNum) {
		return shape.is(ownerID, serialNum);
	}

	public void moveTo(float x, float y) {
		shape.moveTo(x, y);
	}

	public void lineTo(float x, float y) {
		shape.lineTo(x, y);
	}

	public void updatePath(float scaleX, float scaleY) {
		shape.updatePath(scaleX, scaleY);
	}

	public void draw(Canvas canvas) {
		shape.draw(canvas);
	}

	public void drawSelector(Canvas canvas) {
		shape.drawSelector(canvas);
	}

	public boolean hitTest(float x, float y) {
		return shape.hitTest(x, y);
	}

	public Point moveShape(int dx, int dy) {
		return shape.moveShape(dx, dy);
	}

	public void scale(float factor) {
		shape.scale(factor);
	}

	public boolean isDrawDone() {
		return shape.isDrawDone();
	}

	public void resetDrawDone() {
		shape.resetDrawDone();
	}

	public void resetDrawDone(boolean forceDraw) {
		shape.resetDrawDone(forceDraw);
	}

	public void beforeSubmit() {
		shape.beforeSubmit();
	}

	public void onDoubleTap(MotionEvent e, Context context, WBViewBase wbViewBase) {
		shape.onDoubleTap(e, context, wbViewBase);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		shape.beforeSubmit();
		shape.updatePath(1, 1);
	}
}
