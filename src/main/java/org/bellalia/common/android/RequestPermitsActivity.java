/*
 * Asks the user for the runtime permissions named in the launching intent's "permits" extra. When
 * the answer comes back, it hands off to the usage-stats and overlay permission helpers and closes
 * itself.
 */
package org.bellalia.common.android;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.R;
import org.bellalia.common.tools.android.PermissionTools;

public class RequestPermitsActivity extends FragmentActivity {
	static Logger log = LoggerFactory.getLogger(RequestPermitsActivity.class);
	private static final int PERMITS_REQUEST_CODE = 203;

	@TargetApi(23)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry a String array under "permits". The request code links
		// the result callback back to this request.
		ActivityCompat.requestPermissions(this, ((String[]) this.getIntent().getExtras().get("permits")), PERMITS_REQUEST_CODE);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Results for any other request code are ignored and leave the activity open.
		if (requestCode == PERMITS_REQUEST_CODE) {
			log.debug("onRequestPermissionsResult done");
			PermissionTools.handleUserStatsPermit(this, this.getString(R.string.student_app_name), new Handler(Looper.getMainLooper()));
			PermissionTools.handleOverlayPermit(this, this.getString(R.string.student_app_name), new Handler(Looper.getMainLooper()));
			this.finish();
		}
	}
}
