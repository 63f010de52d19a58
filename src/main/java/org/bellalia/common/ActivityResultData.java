package org.bellalia.common;

import android.content.Intent;

/**
 * What an activity's onActivityResult received, handed on to the views that asked.
 */
public class ActivityResultData {
	private final int requestCode;
	private final int resultCode;
	private final Intent data;

	public ActivityResultData(int requestCode, int resultCode, Intent data) {
		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public int getResultCode() {
		return resultCode;
	}

	public Intent getData() {
		return data;
	}
}
