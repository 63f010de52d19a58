/*
 * Shows one teacher message on a dialog-style screen that sets no title of its own. The message is
 * looked up among the class controller's pending messages by the key extra of the launching
 * intent, or, after the activity is re-created, taken from the copy saved in its instance state.
 * The screen closes on OK, when no message can be found, or when a usc_stop broadcast arrives.
 */
package org.bellalia.student.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.commands.CommandSendMessage;
import org.bellalia.student.R;
import org.bellalia.student.StudentClassControler;

public class MessageDialogActivity2 extends Activity {
	static Logger log = LoggerFactory.getLogger(MessageDialogActivity2.class);

	private TextView textViewMessage;
	private CommandSendMessage commandSendMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mssage_dialog_layout);
		
		textViewMessage=(TextView)findViewById(R.id.textViewMessage);
		findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		
		// The launching intent must carry a key extra, which selects the message among the
		// controller's pending messages.
		Bundle extras = getIntent().getExtras();
		String key = extras.getString("key");
		commandSendMessage = (CommandSendMessage) StudentClassControler.get().readPenfingMessage(key);
		// Lookup order is pending messages first, then the copy saved before a re-creation; with
		// neither, the screen closes without showing anything.
		if (commandSendMessage==null)
		{
			log.error("null message :"+ key);
			
			// A first launch has no saved state, so an unknown key closes the screen at once.
			if (savedInstanceState == null)
			{
				finish();
				return;
			}
			commandSendMessage = (CommandSendMessage) savedInstanceState.getSerializable("commandSendMessage");
			if (commandSendMessage==null)
			{
				log.error("savedInstanceState, savedInstanceState  is null");
				finish();
				return;
			}
		}
		
		getString(R.string.teacher_message_title);
		textViewMessage.setText(commandSendMessage.getMessage());
		
		// Any broadcast with the action usc_stop closes this screen.
		registerReceiver(new BroadcastReceiver(){

			@Override
			public void onReceive(Context arg0, Intent arg1) {
				MessageDialogActivity2.this.finish();
				
			}}, new IntentFilter("usc_stop"));
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the shown message so that a re-created instance can still show it when the pending
		// lookup returns null.
		outState.putSerializable("commandSendMessage", commandSendMessage);
	}

}
