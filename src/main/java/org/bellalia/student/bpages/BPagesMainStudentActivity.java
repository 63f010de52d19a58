/*
 * Full-screen page viewer that follows teacher commands only while visible. Between onStart and
 * onStop it observes incoming messages and a "usc_stop" broadcast that finishes it.
 * CommandBPagesOp messages are moved to the UI thread and turned into JavaScript calls on the
 * inherited web view, unless a video is playing. onResume makes that web view the thumbnail
 * capture target.
 */
package org.bellalia.student.bpages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.commands.CommandBPagesOp;
import org.bellalia.common.net.UscMessage;
import org.bellalia.common.ui.bpages.BPagesMainActivity;
import org.bellalia.student.StudentClassControler;
import org.bellalia.student.ThumbnailsEngine;

public class BPagesMainStudentActivity extends BPagesMainActivity {
	static Logger log = LoggerFactory.getLogger(BPagesMainStudentActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this precedes
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

	}

	protected void handleMessageArrived(final UscMessage data) {

		if (data.getData() instanceof CommandBPagesOp) {
			// The observer runs on the messaging thread, while the web view may only be touched on
			// the UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {

						handleCommandBPagesOp((CommandBPagesOp) data.getData());

					} catch (Exception e) {
						log.error("", e);
					}
				}
			});
		}
	}

	private void handleCommandBPagesOp(CommandBPagesOp opCommand) {

		if (StudentClassControler.get().getVideoManager().isVideoPlaying()) {
			return; // do not change page while video is playing
		}

		if (opCommand.op.equalsIgnoreCase("HOME")) {
			webView.loadUrl("javascript:api_home()");
		} else if (opCommand.op.equalsIgnoreCase("PREV")) {
			webView.loadUrl("javascript:api_prev()");
		} else if (opCommand.op.equalsIgnoreCase("NEXT")) {
			webView.loadUrl("javascript:api_next()");
		} else if (opCommand.op.equalsIgnoreCase("GOTO")) {
			// gotoVal is put straight into the script: 7 gives "javascript:api_pagenum(7)". Any
			// other op does nothing.
			webView.loadUrl("javascript:api_pagenum(" + opCommand.gotoVal + ")");
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Run on every resume, so thumbnails come from the activity most recently brought forward.
		ThumbnailsEngine.get().captureView = webView;

	}

	private Observer onMessage = new Observer() {
		@Override
		public void update(Observable o, Object arg) {
			UscMessage msg = ((UscMessage) arg);
			handleMessageArrived(msg);
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

		StudentClassControler.get().getConnectionManagerBase().getOnMessageArrived().addObserver(onMessage);
		// Observer and receiver are added here and removed in onStop, so commands are handled only
		// while visible.
		registerReceiver(receiver, new IntentFilter("usc_stop"));

	}

	@Override
	protected void onStop() {
		super.onStop();

		StudentClassControler.get().getConnectionManagerBase().getOnMessageArrived().deleteObserver(onMessage);
		unregisterReceiver(receiver);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

}
