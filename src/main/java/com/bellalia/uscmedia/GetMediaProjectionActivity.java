/*
 * Asks the user for screen-capture permission. onCreate reads the "type" extra, defaulting to
 * "STREAM", and passes it with this activity to UscMediaProjectionManager, which starts the
 * request. The result comes back through onActivityResult and is forwarded to the manager before
 * the activity finishes.
 */
package com.bellalia.uscmedia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This is just a barebone activity to get the projection callback
 * <p>
 * 
 * 
 *
 */
@SuppressLint("NewApi")
public class GetMediaProjectionActivity extends Activity {
	
	static Logger log = LoggerFactory.getLogger(GetMediaProjectionActivity.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			String type = "STREAM";
			if (getIntent() != null && getIntent().getExtras() != null)
				type = getIntent().getExtras().getString("type", "STREAM");
			UscMediaProjectionManager.get().createScreenCaptureIntent(type, this);
		} catch (Exception e) {
			log.error("", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The application context is passed because this activity finishes immediately afterwards.
		UscMediaProjectionManager.get().onActivityResult(getApplicationContext(), requestCode, resultCode, data);
		finish();
	}
}
