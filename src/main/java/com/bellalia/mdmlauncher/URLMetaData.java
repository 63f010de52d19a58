package com.bellalia.mdmlauncher;

import android.graphics.Bitmap;

/**
 * A whitelisted site's title and icon.
 */
public class URLMetaData {
	private final String title;
	private final Bitmap bitmap;

	public URLMetaData(String title, Bitmap bitmap) {
		this.title = title;
		this.bitmap = bitmap;
	}

	public String getTitle() {
		return title;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
