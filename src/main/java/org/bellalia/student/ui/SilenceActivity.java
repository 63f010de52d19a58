/*
 * Full-screen silence screen that wakes the device, shows over the lock screen and keeps the
 * display on, optionally hiding the system bar. It finishes when SilenceManager's silence-stop
 * observable notifies. Until then it consumes the back and home keys. The text shown comes from
 * the static SilenceManager.silenceText, and a null or empty text hides the label.
 */
package org.bellalia.student.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.AdminTools;
import org.bellalia.student.R;
import org.bellalia.student.SilenceManager;
import org.bellalia.student.StudentClassControler;

public class SilenceActivity extends Activity {
	
	static Logger log = LoggerFactory.getLogger(SilenceActivity.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// These flags make the activity visible and lit even when the device was asleep or locked.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// The system bar is hidden by default, also with no "hidesysbar" extra. Only one other than
		// "true" keeps it visible.
		boolean bnHideSystemBar = true;
		
		if (getIntent() != null && getIntent().getExtras() != null) {
			// The comparison ignores case, so "TRUE" or "True" also hide the bar.
			bnHideSystemBar = getIntent().getExtras().getString("hidesysbar", "true").equalsIgnoreCase("true");
		}
		
		// A new observer is added on each onCreate; update ignores its arguments and finishes this
		// instance.
		SilenceManager.get().getOnSilenceStop().addObserver(new Observer() {

			@Override
			public void update(Observable o, Object arg) {
				finish();
			}
		});
		
		if (bnHideSystemBar) {
		    try {
		    	// The controller's application context is passed; if the call throws, the bar
		    	// stays as it was and the error is only logged.
		    	AdminTools.HideSystemBar(StudentClassControler.get().getAppContext(), true);
		    }
		    catch(Exception e) {
		    	log.error(""	,e);
		    }
		}
		
		setContentView(R.layout.silence_layout);
		
		TextView txvWarning = (TextView)findViewById(R.id.textView1);
		
		// isEmpty treats null and "" alike, so either one removes the warning view from the
		// layout.
		if (StringUtils.isEmpty(SilenceManager.silenceText)) {
			txvWarning.setVisibility(View.GONE);
		}
		else {
			txvWarning.setText(SilenceManager.silenceText);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key so the default handling, which would close the activity
		// on back, never runs; other keys fall through to super.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
		      return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_HOME) {
			return true;
		}
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

}
