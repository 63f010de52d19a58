package org.bellalia.common.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * The screen streaming settings (VideoPrefsFragment).
 */
public class VideoPrefsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new VideoPrefsFragment()).commit();
	}
}
