/*
 * A dialog that shows a grid of shape buttons and stores the chosen shape as a string code in the
 * manager's currentShape field. The constructor inflates the layout and marks the button for the
 * current code as pressed. It then gives every direct child of the gridShapes grid the same touch
 * listener. That listener clears the pressed state of all the grid's children, presses the touched
 * one and writes its code, so the next shape drawn uses it.
 */
package com.bellalia.wb;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bellalia.wblib.R;

import java.util.ArrayList;

public class ShapeSelectorView extends Dialog {

	ArrayList<ShapeMetaData> shapes = new ArrayList<>();

	private ImageButton imageViewCurve;
	private GridView gridView;
	private ShapeListAdapter shapeListAdapter;
	private Context context;
	private WBManagerBase wbManagerBase;
	/**
	 * Runs on every touch event a grid child gets (down, move and up) and returns true, which
	 * consumes them. gridLayout is assigned in the constructor before any child gets this
	 * listener, so it is set by the time this runs.
	 */
	private View.OnTouchListener onTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			int nr = gridLayout.getChildCount();

			for (int i = 0; i < nr; i++) {
				gridLayout.getChildAt(i).setPressed(false);
			}
			view.setPressed(true);


			// Each id maps to one shape code, and these codes must match the strings the
			// constructor compares against. A child whose id matches none of them is still shown
			// pressed but leaves currentShape unchanged.
			if (view.getId() == R.id.imageViewCurve)
				wbManagerBase.currentShape = "CURVE";
			if (view.getId() == R.id.imageViewArrow)
				wbManagerBase.currentShape = "ARROW";
			if (view.getId() == R.id.imageViewEllipse)
				wbManagerBase.currentShape="ELIPSE" ;
			if (view.getId() == R.id.imageViewLine)
				wbManagerBase.currentShape="LINE" ;
			if (view.getId() == R.id.imageViewSquere)
				wbManagerBase.currentShape="RECT" ;
			if (view.getId() == R.id.imageViewStar)
				wbManagerBase.currentShape="STAR" ;
			if (view.getId() == R.id.imageViewTraingleEqual)
				wbManagerBase.currentShape="TRIANGLE_EQUAL" ;
			if (view.getId() == R.id.imageViewTriangle)
				wbManagerBase.currentShape="TRIANGLE" ;



				return true;
		}
	};
	private GridLayout gridLayout;

	public ShapeSelectorView(Context context, WBManagerBase wbManagerBase) {
		super(context);
		this.context = context;
		this.wbManagerBase=wbManagerBase;

		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wb_shape_selector_layout);
		// Calling equals on the literal handles a null currentShape. Then, or for a code with no
		// button such as "TEXT", no button starts pressed.
		if ("CURVE".equals(wbManagerBase.currentShape))
			findViewById(R.id.imageViewCurve).setPressed(true);
		if ("ARROW".equals(wbManagerBase.currentShape))
			findViewById(R.id.imageViewArrow).setPressed(true);
		if ("LINE".equals(wbManagerBase.currentShape))
			findViewById(R.id.imageViewLine).setPressed(true);
		if ("RECT".equals(wbManagerBase.currentShape))
			findViewById(R.id.imageViewSquere).setPressed(true);
		if ("TRIANGLE".equals(wbManagerBase.currentShape))
			findViewById(R.id.imageViewTriangle).setPressed(true);
		if ("TRIANGLE_EQUAL".equals(wbManagerBase.currentShape))
			findViewById(R.id.imageViewTraingleEqual).setPressed(true);
		if ("STAR".equals(wbManagerBase.currentShape))
			findViewById(R.id.imageViewStar).setPressed(true);
		if ("ELIPSE".equals(wbManagerBase.currentShape))
			findViewById(R.id.imageViewEllipse).setPressed(true);

		// Only direct children of the grid get the listener; views nested deeper inside them get
		// none.
		gridLayout = (GridLayout) findViewById(R.id.gridShapes);
		int nr = gridLayout.getChildCount();

		for (int i = 0; i < nr; i++) {
			gridLayout.getChildAt(i).setOnTouchListener(onTouch);
		}
	}

	/**
	 * The item count comes from the shapes list. getItem and getItemId return the fixed values
	 * null and 0, and getView sets the image only on a newly created ImageView.
	 */
	class ShapeListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return shapes.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View imageView = convertView;
			if (convertView == null) {

				imageView = new ImageView(context);
				((ImageView) imageView).setImageResource(shapes.get(position).res);
			}
			return (ImageView) imageView;
		}
	}

	/**
	 * Pairs a drawable resource id with a shape code string.
	 */
	class ShapeMetaData {

		public ShapeMetaData(int res, String shapeType) {
			this.res = res;
			this.shapeType = shapeType;
		}

		int res;

		public int getRes() {
			return res;
		}

		public void setRes(int res) {
			this.res = res;
		}

		public String getShapeType() {
			return shapeType;
		}

		public void setShapeType(String shapeType) {
			this.shapeType = shapeType;
		}

		String shapeType;
	}

}
