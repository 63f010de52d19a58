/*
 * Shows a teacher message in a dialog that cannot be cancelled and closes when OK is pressed. The
 * message is looked up by the "key" intent extra in the controller's pending-message store each
 * time the activity starts. A missing key, a null message or any failure is logged and finishes
 * the activity. A "usc_stop" broadcast also finishes it.
 */
package org.bellalia.student.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.commands.CommandSendMessage;
import org.bellalia.student.R;
import org.bellalia.student.StudentClassControler;

public class TransparentMessageBoxActivity extends Activity {

	static Logger log = LoggerFactory.getLogger(TransparentMessageBoxActivity.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		try {
			// A failure in super.onCreate is logged and finish is requested, but the method still
			// goes on to register the receiver.
			super.onCreate(savedInstanceState);
		}
		catch (Exception e) {
			log.error("",e);
			finish();
		}
							
		registerReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		},
		new IntentFilter("usc_stop"));
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		try {
			// getExtras() returns null when the intent carries no extras; the resulting exception
			// falls to the catch below, which finishes.
			String key = getIntent().getExtras().getString("key");
			
			// The stored command is cast to CommandSendMessage; a command of another type throws
			// ClassCastException, which the same catch handles.
			CommandSendMessage messageCommand = (CommandSendMessage)StudentClassControler.get().readPenfingMessage(key);
			
			if (messageCommand == null) {
				log.error("null message :" + key);
				finish();
				return;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
						
			String title = getString(R.string.teacher_message_title);
			
			builder.setMessage(messageCommand.getMessage());
			builder.setTitle(title)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) {
			    	   finish();
			       }
			});
			
			// With cancel off, back presses and outside taps leave the dialog up, so OK is its
			// only way to finish the activity.
			builder.setCancelable(false);
			
			// Create the AlertDialog object
			AlertDialog dialog = builder.create();
			
			// Because this runs in onStart, coming back to the activity looks up the key again and
			// builds a new dialog.
			dialog.show();
		}		
		catch (Exception e) {
			log.error("",e);
			finish();
		}		
	}
}
