/*
 * Shows a row of width buttons above a row of stroke buttons. A tap changes the manager's current
 * paint in place and closes the dialog, so each opening applies one change. Width and path effect
 * are separate settings of the same Paint, so choosing one keeps the other.
 */
package com.bellalia.wb;

import com.bellalia.wb.shapes.DashPathEffectWithType;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Picks the width and the stroke (solid, dotted, dashed) of the brush.
 */
public class LineStyleSelectorView extends Dialog {
	/**
	 * One button per entry, labelled with the number and passed unchanged to setStrokeWidth.
	 */
	static final int[] WIDTHS = { 2, 6, 12, 20 };

	private final WBManagerBase wbManager;

	public LineStyleSelectorView(Activity activity, WBManagerBase wbManager) {
		super(activity);
		this.wbManager = wbManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout rows = new LinearLayout(getContext());
		rows.setOrientation(LinearLayout.VERTICAL);
		LinearLayout widths = new LinearLayout(getContext());
		for (final int width : WIDTHS) {
			Button button = new Button(getContext());
			button.setText(String.valueOf(width));
			button.setOnClickListener(v -> {
				wbManager.getCurrentPaint().setStrokeWidth(width);
				dismiss();
			});
			widths.addView(button);
		}
		rows.addView(widths);
		LinearLayout strokes = new LinearLayout(getContext());
		// A null effect gives the solid line, because setPathEffect(null) removes any dash
		// pattern.
		strokes.addView(strokeButton("───", null));
		// Each effect is built once, when the dialog is created, and the same object is set on
		// every tap of its button.
		strokes.addView(strokeButton("· · ·", new DashPathEffectWithType(new float[] { 10, 10 }, 0, "PATH_TYPE_DOTED")));
		strokes.addView(strokeButton("— —", new DashPathEffectWithType(new float[] { 30, 10 }, 0, "PATH_TYPE_DASH")));
		rows.addView(strokes);
		setContentView(rows);
	}

	private Button strokeButton(String label, final DashPathEffectWithType effect) {
		Button button = new Button(getContext());
		button.setText(label);
		// The paint is fetched at tap time, so the effect goes to whichever paint is current when
		// the button is pressed.
		button.setOnClickListener(v -> {
			Paint paint = wbManager.getCurrentPaint();
			paint.setPathEffect(effect);
			dismiss();
		});
		return button;
	}
}
