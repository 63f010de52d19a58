/*
 * Settings hub with five buttons. They open the general preferences activity, open the streamer
 * video preferences, show a password-change dialog, send the logs, and stop kiosk mode through the
 * launcher manager. The streamer button first stores the student controller in a static field of
 * VideoPrefsFragment before starting its activity. Failures from sending logs or from stopping the
 * kiosk are logged and shown as an error toast rather than thrown.
 */
package org.bellalia.student.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.bellalia.mdmlauncher.LauncherManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.CommonLogHelper;
import org.bellalia.common.tools.android.PasswordDialog;
import org.bellalia.common.ui.VideoPrefsActivity;
import org.bellalia.common.ui.VideoPrefsFragment;
import org.bellalia.student.R;
import org.bellalia.student.StudentClassControler;

import radix.android.tools.UITools;

public class SettingsAcitivity extends AppCompatActivity {

	static Logger log = LoggerFactory.getLogger(SettingsAcitivity.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.settings_layout);
        
        findViewById(R.id.buttonGeneralSettings).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent prefsIntent = new Intent(SettingsAcitivity.this, PrefsActivity.class);
				startActivity(prefsIntent);
			}
		});
        
        findViewById(R.id.buttonStreamerSettings).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Assigned before startActivity so the value is in place by the time the video
				// preferences activity runs; being static, it holds whatever controller was
				// assigned last.
				VideoPrefsFragment.classControlerBase = StudentClassControler.get();
				Intent prefsIntent = new Intent(SettingsAcitivity.this, VideoPrefsActivity.class);
				startActivity(prefsIntent);
			}
		});
        
        findViewById(R.id.buttonSetPassword).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				PasswordDialog passwordDialog = new PasswordDialog(SettingsAcitivity.this, SettingsAcitivity.this.getString(R.string.change_password), true, true);
				passwordDialog.show();
			}
		});
        
        findViewById(R.id.buttonSendLogs).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		        try {		            
		            // The logs are gathered from the controller's temporary storage directory and
		            // labelled with the student app name string.
		            CommonLogHelper.get().sendLogs(SettingsAcitivity.this, StudentClassControler.get().getStorageTempDir(), getString(R.string.student_app_name));	            
		        } catch (Exception e) {
		            log.error("",e);
		            // The application context is used for the toast, so it does not depend on this
		            // activity still being shown.
		            UITools.AlertToastError(getApplicationContext(), e);
		        }
			}
		});
        
        findViewById(R.id.buttonPolicySettings).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				try {
					LauncherManager.get().stopKiosk();
				}
				catch (Exception e) {
			        log.error("",e);
			        // Same handling as the log button: the exception is logged, then shown, and
			        // the activity stays open.
			        UITools.AlertToastError(getApplicationContext(), e);
				        
				}
			}
		});
	}
}
