/*
 * A transparent overlay surface that holds the one shape being drawn or edited before it is
 * committed to the manager. A touch down with no pending shape starts a new one of the manager's
 * current type. With one pending, a single-finger touch outside it commits it and a touch inside
 * starts moving it. Move events extend or translate the shape, and lifting commits curves at once.
 * A pinch scales the pending shape, and a double tap inside it is passed to the shape. Committing
 * sends a clone to applyGraphic and drops the live path, and onDraw erases and repaints only the
 * pending shape.
 */
package com.bellalia.wb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.bellalia.wb.shapes.ShapeCurve;

import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ResetEvent;

public class WBLayerView extends WBViewBase {
	/**
	 * Number of upcoming onDraw calls that only erase the surface and return. It is set to 4 when
	 * a shape starts or is committed, so for example the next four frames after a commit are
	 * blank.
	 */
	int clear = 0;
	private ScaleGestureDetector mScaleDetector;
	static Logger log = LoggerFactory.getLogger(WBLayerView.class);

	SerializablePathAndroid path;
	/**
	 * Swapped into path on the next onDraw, under the same lock as touch handling.
	 */
	protected SerializablePathAndroid pendingPath;
	Point startMovePoint;

	public boolean scaling;
    /**
     * Set when a new shape starts, so the next pinch restarts the scale factor at 1.
     */
    public boolean resetScale;


	public WBLayerView(Context context, WBManagerBase wbManagerBase) {

		super(context, wbManagerBase);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		gestureDoubleTap = new GestureDetector(context, new GestureDoubleTap());
	}

	private GestureDetector gestureDoubleTap;

	public class GestureDoubleTap extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (path == null)
				return false;

			// Acts only on a single-finger double tap inside the pending shape; otherwise the
			// event is not consumed and normal touch handling goes on.
			if (e.getPointerCount() == 1 && path.hitTest(e.getX(), e.getY()))
				path.onDoubleTap(e, context, WBLayerView.this);
			else
				return false;

			return true;
		}
	}

	public void onLeaving() {
		try {
			if (path != null)
				applyShape();
		} catch (Exception ex) {
			log.error("", ex);
		}


	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Uses the same lock as onDraw, so path is never swapped or cleared while it is being
		// drawn.
		synchronized(this) {

			if(!getWBManager().wbEnabled)
				return true;


			// The scale detector sees every event, including ones the double-tap detector then
			// consumes.
			mScaleDetector.onTouchEvent(event);
			if (gestureDoubleTap.onTouchEvent(event))
				return true;

			if (event.getAction() == MotionEvent.ACTION_DOWN) {


				// With a pending shape: a single-finger touch outside commits it, a touch inside
				// records the start point of a move, and a multi-finger down is ignored. Only with
				// no pending shape does a new one start.
				if (path != null && event.getPointerCount() == 1 && !path.hitTest(event.getX(), event.getY())) {
					applyShape();
					return true;
				} else if (path != null && event.getPointerCount() == 1 && path.hitTest(event.getX(), event.getY())) {
					startMovePoint = new Point((int) event.getX(), (int) event.getY());
					return true;
				} else if (path != null) {

					return true;
				}

				// Text mode is checked only when no shape is pending; the dialog takes the touch
				// point and this view.
				if ("TEXT".equals(getWBManager().currentShape)) {
					onTextShapeCreate(event);
					return true;
				}
				startMovePoint = null;
				resetScale=true;

				path = new SerializablePathAndroid();
				path.newShape(getWBManager().currentShape, getWBManager().getCurrentPaint());

				path.setOwner(getWBManager().ownerID);
                path.setSerialNum();
				// Starts the path with a zero-length segment at the touch point, before any move
				// events.
				path.moveTo(event.getX(), event.getY());
				path.lineTo(event.getX(), event.getY());


				// Blanks the next four frames of this surface.
				clear = 4;

			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (path == null)
					return true;
				if (scaling)
					return true;

				if (startMovePoint != null) {

					// Deltas are taken from the last point and that point is then moved on, so the
					// shape moves step by step. A move from (100,50) to (103.7,52.2) gives dx 3
					// and dy 2 after int truncation.
					int dx = (int) (event.getX() - startMovePoint.x);
					int dy = (int) (event.getY() - startMovePoint.y);
					startMovePoint = new Point((int) event.getX(), (int) event.getY());
					path.moveShape(dx, dy);


					return true;
				}
				path.lineTo(event.getX(), event.getY());

				// Marks the shape as needing a repaint, so onDraw does not skip it.
				path.resetDrawDone();


			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				scaling=false;
				if (path == null)
					return true;

				// After a move, lifting adds no point and the shape stays pending until a later
				// touch outside it.
				if (startMovePoint != null)
					return true;


				path.lineTo(event.getX(), event.getY());

				// Curves are committed as soon as the finger lifts; other shapes stay pending so
				// they can still be moved, scaled or double-tapped.
				if (path.getShape() instanceof ShapeCurve)
					applyShape();


			}

		}

		return true;
	}

	private void onTextShapeCreate(MotionEvent event) {
		SelectTextDialog selectTextDialog=new SelectTextDialog(context);
		selectTextDialog.setEvent(event.getX(),event.getY(),getWBManager(),this);
		selectTextDialog.show();

	}

	private void applyShape() {
		try {
			// The manager gets a deep copy, so nulling the live path below does not touch the
			// committed shape.
			SerializablePathAndroid p = SerializationUtils.clone(path);
			p.beforeSubmit();
			p.resetDrawDone();

			getWBManager().applyGraphic(p);
			path = null;
			clear = 4;
		} catch (Exception ex) {
			log.error("", ex);
		}

	}

	/**
	 * Static, so every instance of this view shares the same reset event.
	 */
	private static ResetEvent sketchThreadResetEvent = new ResetEvent(true);

	@Override
	protected ResetEvent getResetEvent() {
		return sketchThreadResetEvent;

	}



	@Override
	protected synchronized void onDraw(Canvas canvas) {


		if (canvas == null)
			return;
		try {


			// While the blank counter runs, each frame only erases the surface and counts down.
			if (clear > 0) {
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				clear--;
				return;
			}


			// While the manager's clear count is positive, each frame erases the surface and drops
			// the pending shape. That count is only read here, never lowered.
			if (getWBManager().clear > 0) {

				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

				path = null;

				return;
			}

			if (pendingPath != null) {
				path = pendingPath;
				pendingPath = null;
			}
			if (path == null)
				return;
			// Skips the redraw when the shape reports its drawing as already done.
			if (path.isDrawDone())
				return;


			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			path.draw(canvas);
			path.drawSelector(canvas);

		} catch (Exception ex) {
			log.error("", ex);
		}

	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		private float mScaleFactor = 1.f;

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			if(resetScale) {
				mScaleFactor = 1.f;
				resetScale=false;
			}

			scaling=true;

			// The path is scaled by this event's ratio of current to previous finger span: a span
			// going from 200 to 220 grows the shape by a factor of 1.1 for that event.
			mScaleFactor *= detector.getScaleFactor();
			float scale = detector.getCurrentSpan() / detector.getPreviousSpan();
			log.debug("scale: " +  detector.getPreviousSpan() + " " + detector.getCurrentSpan() + " " + mScaleFactor+" "+scale);

			// Don't let the object get too small or too large.
			mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));
			if(path!=null)
			path.scale(scale);

			return true;
		}
	}

}
