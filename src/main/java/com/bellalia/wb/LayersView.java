/*
 * Builds a scrolling column with one thumbnail per graphic in the manager's list. A tap stores
 * that graphic in selectedSerializablePathAndroid and dismisses the dialog. The field is set only
 * by a tap, so it stays null if the dialog closes some other way.
 */
package com.bellalia.wb;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Lists the board's graphics as thumbnails, newest first; the one tapped is selected for editing
 * and the list closes.
 */
public class LayersView extends Dialog {
	private final WBManagerBase wbManager;
	public SerializablePathAndroid selectedSerializablePathAndroid;

	public LayersView(Activity activity, WBManagerBase wbManager) {
		super(activity);
		this.wbManager = wbManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout list = new LinearLayout(getContext());
		list.setOrientation(LinearLayout.VERTICAL);
		// Walks the list from the last index down to 0, so the latest graphic is at the top. With
		// three graphics the order is 2, 1, 0, and an empty list gives an empty scroll view.
		for (int i = wbManager.graphics.size() - 1; i >= 0; i--) {
			// Each click listener captures the graphic of its own iteration, so every thumbnail
			// selects the one it shows.
			final SerializablePathAndroid graphic = wbManager.graphics.get(i);
			ImageView thumbnail = new ImageView(getContext());
			thumbnail.setImageBitmap(graphic.getShape().createThumbnail());
			thumbnail.setOnClickListener(v -> {
				selectedSerializablePathAndroid = graphic;
				dismiss();
			});
			list.addView(thumbnail);
		}
		ScrollView scroll = new ScrollView(getContext());
		scroll.addView(list);
		setContentView(scroll);
	}
}
