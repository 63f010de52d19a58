package com.bellalia.mdmlauncher.ui;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A whitelisted site on the kiosk screen: its icon and title.
 */
public class BookmarkItemView extends LinearLayout {
	public ImageView installedAppItemViewImageView;
	public TextView installedAppItemViewTextView;

	public BookmarkItemView(Context context) {
		super(context);
		installedAppItemViewImageView = new ImageView(context);
		installedAppItemViewTextView = new TextView(context);
		addView(installedAppItemViewImageView);
		addView(installedAppItemViewTextView);
	}
}
