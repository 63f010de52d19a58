/*
 * Hosts the settings fragment as the activity's whole content; replace leaves one fragment there
 * even when onCreate runs again.
 */
package org.bellalia.student.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * The student's settings screen (PrefsFragment).
 */
public class PrefsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
	}
}
