package org.bellalia.commontools.ui.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;

/**
 * Picks a colour from a palette; the swatch of the current colour is framed.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorSelectedListener {
		void onColorSelected(int color);
	}

	static final int[] PALETTE = { Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE, Color.RED, 0xFFFF8800, Color.YELLOW,
			Color.GREEN, 0xFF008800, Color.CYAN, Color.BLUE, Color.MAGENTA };

	private final int initialColor;
	private final OnColorSelectedListener listener;

	public ColorPickerDialog(Context context, int initialColor, OnColorSelectedListener listener) {
		super(context);
		this.initialColor = initialColor;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GridLayout grid = new GridLayout(getContext());
		grid.setColumnCount(4);
		int size = (int) (48 * getContext().getResources().getDisplayMetrics().density);
		for (final int color : PALETTE) {
			View swatch = new View(getContext());
			swatch.setBackgroundColor(color);
			GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			params.width = size;
			params.height = size;
			int margin = color == initialColor ? size / 8 : size / 16;
			params.setMargins(margin, margin, margin, margin);
			swatch.setLayoutParams(params);
			swatch.setContentDescription(String.format("#%08X", color));
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onColorSelected(color);
					dismiss();
				}
			});
			grid.addView(swatch);
		}
		setContentView(grid);
	}
}
